/* Stand-in for Bukkit's PlayerLoginEvent: a player logging in, which a handler may refuse. */
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;

public final class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_BANNED }

    private final InetAddress address;
    private final InetAddress realAddress;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player, InetAddress address, InetAddress realAddress) {
        super(player);
        this.address = address;
        this.realAddress = realAddress;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InetAddress getRealAddress() {
        return realAddress;
    }

    public Result getResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    /** Refuses the login with the result and the kick screen's text. */
    public void disallow(Result result, String message) {
        this.result = result;
        kickMessage = message;
    }
}
