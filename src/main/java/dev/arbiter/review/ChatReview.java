package dev.arbiter.review;

import java.util.UUID;

/**
 * Second-pass review of a player's message against written rules.
 */
public interface ChatReview {

    /**
     * Submit a message for review. {@code actioned} is true when the message was
     * already acted on.
     */
    void submit(UUID uuid, String name, String server, String message, boolean actioned);

    /**
     * Accepts every message and does nothing, for use when review is off.
     */
    ChatReview NOOP = (uuid, name, server, message, actioned) -> {};
}
