/* A player on the stand-in server (Bukkit's Player), who joins at the world's spawn. */
package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;

/**
 * A player held in memory, with its fields and fixed values as its only state; op status,
 * permissions, messages and kicks are passed to the GameServer.
 */
final class OnlinePlayer implements Player {
    static final AtomicInteger ENTITY_IDS = new AtomicInteger();

    private final GameServer server;
    private final UUID id;
    private final String name;
    private final InetSocketAddress address;
    private volatile Location location;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final PlayerInventory inventory;
    private final Inventory enderChest;
    private volatile int ping;

    OnlinePlayer(GameServer server, UUID id, String name, InetSocketAddress address, World world,
            PlayerInventory inventory, Inventory enderChest) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.address = address;
        // Every player starts at 0.5, 64, 0.5 in the given world, not at that world's spawn or at
        // a saved position as on Bukkit.
        this.location = new Location(world, 0.5, 64, 0.5);
        this.inventory = inventory;
        this.enderChest = enderChest;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public int getPing() {
        return ping;
    }

    /** The round trip the stand-in connection reports, in milliseconds. */
    void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public boolean isOp() {
        return server.isOp(id);
    }

    /** Granted by the console, else the default its plug-in declares (op when undeclared). */
    @Override
    public boolean hasPermission(String node) {
        return server.isGranted(id, node) || switch (server.getPluginManager().permissionDefault(node)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !isOp();
            default -> isOp();
        };
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public void sendActionBar(Component message) {
        server.print(name + " actionbar", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void kickPlayer(String message) {
        server.print(name + " kicked", message);
        server.quit(this);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** Nothing on the stand-in server gives a player an effect. */
    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return List.of();
    }

    @Override
    public double getHealth() {
        // Always 20 here, where Bukkit reports the player's current health.
        return 20;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    @Override
    public float getWalkSpeed() {
        return 0.2f;
    }

    @Override
    public boolean isFlying() {
        return false;
    }

    @Override
    public boolean getAllowFlight() {
        return false;
    }

    @Override
    public boolean isGliding() {
        return false;
    }

    @Override
    public boolean isRiptiding() {
        return false;
    }

    @Override
    public boolean isHandRaised() {
        return false;
    }

    @Override
    public boolean isSneaking() {
        return false;
    }

    @Override
    public boolean isSprinting() {
        return false;
    }

    /** The attribute's vanilla base value. */
    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        double base = switch (attribute) {
            case MOVEMENT_SPEED -> 0.1;
            case JUMP_STRENGTH -> 0.42;
            case GRAVITY -> 0.08;
            case SCALE -> 1;
            case STEP_HEIGHT -> 0.6;
        };
        // A fixed default per attribute, whereas Bukkit's instance also reflects the player's
        // modifiers.
        return () -> base;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /** Moves the player; the stand-in's console fires the events and packets that go with it. */
    @Override
    public boolean teleport(Location to) {
        // Only moves the player and always returns true, whereas Bukkit also fires
        // PlayerTeleportEvent and can refuse the move.
        location = to;
        return true;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** The other online players whose position lies within the distances on each axis. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        // Only other online players are counted, whereas Bukkit's result includes every kind of
        // nearby entity.
        for (Player other : server.getOnlinePlayers()) {
            Location at = other.getLocation();
            if (other != this && at.getWorld() == getWorld() && Math.abs(at.getX() - location.getX()) <= x
                    && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) {
                near.add(other);
            }
        }
        return near;
    }

    @Override
    public BoundingBox getBoundingBox() {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        return new BoundingBox(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }
}
