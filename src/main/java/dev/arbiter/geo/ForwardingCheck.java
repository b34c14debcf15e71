package dev.arbiter.geo;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Tells an admin whether their proxy is forwarding player addresses.
 *
 * <p>A backend that never sees the player's address sees the proxy's private
 * address instead, and nobody can be placed on the map. This counts logins by
 * whether their reported address is public and whether it differs from the
 * socket address, and warns once when every player so far has been unplaceable.
 */
public final class ForwardingCheck {

    public enum State {
        /** No player has been seen yet, so there is nothing to judge. */
        UNKNOWN,
        /** Public addresses arrive and no rewriting has been seen. */
        OK,
        /** At least one reported address differed from the socket, so a proxy is forwarding. */
        FORWARDED,
        /** Only private addresses and no forwarding seen: a proxy that is not forwarding. */
        NOT_FORWARDED
    }

    private final AtomicLong located = new AtomicLong();
    private final AtomicLong unlocatable = new AtomicLong();
    /** Logins where the reported address and the socket address differ. */
    private final AtomicLong forwarded = new AtomicLong();
    private final AtomicBoolean warned = new AtomicBoolean();

    /** How many unplaceable players before the advice is logged. */
    private static final int WARN_AFTER = 5;

    /**
     * Records one login and returns whether its reported address is public and
     * can be used to place the player on the map.
     */
    public boolean record(InetAddress reported, InetAddress socket, Logger logger) {
        // Only true when both addresses are present and unequal. A null socket address never
        // counts as forwarding.
        boolean rewritten = socket != null && reported != null && !socket.equals(reported);
        if (rewritten) {
            forwarded.incrementAndGet();
        }
        if (reported == null || !CountryDatabase.isPublic(reported)) {
            unlocatable.incrementAndGet();
            // Warns only when this login was not rewritten, no login has ever been rewritten or
            // located, and at least five were unplaceable. compareAndSet makes it fire at most
            // once per instance, so the fifth private login with nothing else seen logs the
            // advice, and one placed player stops it for good.
            if (!rewritten && forwarded.get() == 0 && located.get() == 0
                    && unlocatable.get() >= WARN_AFTER && warned.compareAndSet(false, true)) {
                for (String line : ADVICE) {
                    logger.warning(line);
                }
            }
            return false;
        }
        located.incrementAndGet();
        return true;
    }

    private static final String[] ADVICE = {
            "Every player so far has connected from a private address, so Arbiter cannot place anyone on the map.",
            "  That is what a backend behind a proxy looks like when the proxy is not forwarding player IPs.",
            "  BungeeCord: ip_forward: true in the proxy's config.yml, and bungeecord: true in this server's spigot.yml.",
            "  Velocity:   modern forwarding in the proxy's velocity.toml, and proxies.velocity.enabled in paper-global.yml.",
            "  Until then the map stays empty rather than showing your whole playerbase in one place."
    };

    /**
     * UNKNOWN holds only until the first record call, and FORWARDED takes precedence over OK.
     */
    public State state() {
        long good = located.get();
        if (good == 0 && unlocatable.get() == 0) {
            return State.UNKNOWN;
        }
        // Any rewritten address shows the proxy is forwarding.
        if (forwarded.get() > 0) {
            return State.FORWARDED;
        }
        return good > 0 ? State.OK : State.NOT_FORWARDED;
    }

    /**
     * Null means there is nothing to report. The count covers every unplaceable login so far; one
     * is worded as "player", anything else as "players".
     */
    public String advice() {
        long missing = unlocatable.get();
        return switch (state()) {
            case UNKNOWN -> null;
            case OK -> missing == 0 ? null
                    : missing + " " + (missing == 1 ? "player" : "players")
                            + " connected from a private address, so they are counted but not placed on the map.";
            case FORWARDED -> missing == 0 ? null
                    : missing + " " + (missing == 1 ? "player" : "players")
                            + " connected from a private address and cannot be placed. "
                            + "Your proxy is forwarding correctly, so these are players on your local network.";
            case NOT_FORWARDED -> "Every player is connecting from a private address, so none can be placed. "
                    + "This is a proxy that is not forwarding player IPs: turn on ip_forward (BungeeCord) "
                    + "or modern forwarding (Velocity) and trust it on this server, "
                    + "and the map fills in from the next login.";
        };
    }
}
