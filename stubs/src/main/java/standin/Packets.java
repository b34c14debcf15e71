/* The stand-in server's network: what its console players send and are sent, handed to the packet layer. */
package standin;

import dev.arbiter.libs.packetevents.api.PacketEvents;
import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.event.ProtocolPacketEvent;
import dev.arbiter.libs.packetevents.api.protocol.entity.type.EntityTypes;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType.Play;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.arbiter.libs.packetevents.api.protocol.player.User;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Packets pass through the packet layer's listeners on the server thread. The client's own answer
 * to a ping (a pong) comes from the packet layer's player manager.
 */
final class Packets {
    private Packets() {
    }

    /** The lines {@code move NAME X Y Z [YAW PITCH]}, {@code look NAME YAW PITCH}, {@code swing NAME},
     *  {@code attack NAME TARGET} and {@code tp NAME X Y Z}. */
    static void act(Server server, String verb, Player player, String[] args) {
        switch (verb) {
            case "move", "tp" -> {
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), Double.parseDouble(args[0]),
                        Double.parseDouble(args[1]), Double.parseDouble(args[2]));
                if (verb.equals("tp")) {
                    PlayerTeleportEvent event = new PlayerTeleportEvent(player);
                    server.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        return;
                    }
                }
                player.teleport(to);
                if (verb.equals("tp")) {
                    placed(player);
                } else if (args.length < 5) {
                    receive(player, Play.Client.PLAYER_POSITION, position(player));
                } else {
                    receive(player, Play.Client.PLAYER_POSITION_AND_ROTATION, position(player),
                            Float.parseFloat(args[3]), Float.parseFloat(args[4]));
                }
                for (Player other : others(server, player)) {
                    send(other, Play.Server.ENTITY_RELATIVE_MOVE, player.getEntityId(), to.getX() - from.getX(),
                            to.getY() - from.getY(), to.getZ() - from.getZ());
                }
            }
            case "look" -> {
                float yaw = Float.parseFloat(args[0]);
                float pitch = Float.parseFloat(args[1]);
                receive(player, Play.Client.PLAYER_ROTATION, yaw, pitch);
                for (Player other : others(server, player)) {
                    send(other, Play.Server.ENTITY_ROTATION, player.getEntityId(), yaw, pitch);
                }
            }
            case "swing" -> receive(player, Play.Client.ANIMATION);
            case "attack" -> {
                Player target = server.getPlayer(args[0]);
                if (target == null) {
                    server.getConsoleSender().sendMessage(args[0] + " is not online");
                    return;
                }
                receive(player, Play.Client.ATTACK, target.getEntityId());
                // The hit: everyone sees the target flinch; the target is knocked away from the attacker.
                for (Player viewer : server.getOnlinePlayers()) {
                    send(viewer, Play.Server.HURT_ANIMATION, target.getEntityId());
                }
                double dx = target.getLocation().getX() - player.getLocation().getX();
                double dz = target.getLocation().getZ() - player.getLocation().getZ();
                double length = Math.max(1.0E-4, Math.hypot(dx, dz));
                send(target, Play.Server.ENTITY_VELOCITY, target.getEntityId(),
                        new Vector3d(dx / length * 0.4, 0.4, dz / length * 0.4));
                send(target, Play.Server.UPDATE_HEALTH, (float) target.getHealth());
            }
        }
    }

    /** A player came on: placed at spawn, and each sees the other's entity spawn. */
    static void joined(Server server, Player player) {
        if (player == null) {
            return;
        }
        placed(player);
        for (Player other : others(server, player)) {
            send(other, Play.Server.SPAWN_ENTITY, player.getEntityId(), player.getUniqueId(), EntityTypes.PLAYER, position(player));
            send(player, Play.Server.SPAWN_ENTITY, other.getEntityId(), other.getUniqueId(), EntityTypes.PLAYER, position(other));
        }
    }

    /** A player went off: the others see the entity go. */
    static void left(Server server, Player player) {
        for (Player other : others(server, player)) {
            send(other, Play.Server.DESTROY_ENTITIES, (Object) new int[] {player.getEntityId()});
        }
    }

    /** The server puts the player where it stands, and the client confirms with its position. */
    private static void placed(Player player) {
        Vector3d at = position(player);
        send(player, Play.Server.PLAYER_POSITION_AND_LOOK, at.getX(), at.getY(), at.getZ());
        receive(player, Play.Client.PLAYER_POSITION, at);
    }

    private static List<? extends Player> others(Server server, Player player) {
        return server.getOnlinePlayers().stream().filter(p -> p != player).toList();
    }

    private static Vector3d position(Player player) {
        Location at = player.getLocation();
        return new Vector3d(at.getX(), at.getY(), at.getZ());
    }

    private static void receive(Player from, PacketTypeCommon type, Object... values) {
        fire(new PacketReceiveEvent(new User(from.getUniqueId()), type, values));
    }

    private static void send(Player to, PacketTypeCommon type, Object... values) {
        fire(new PacketSendEvent(new User(to.getUniqueId()), type, values));
    }

    private static void fire(ProtocolPacketEvent event) {
        if (PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().getEventManager().callEvent(event);
        }
    }
}
