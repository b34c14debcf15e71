package dev.arbiter.web;

import dev.arbiter.store.ViolationStore;

/** The seam through which new activity reaches live panel views. */
public interface LiveFeed {
    /** Publishes a chat judgement. */
    void publish(ViolationStore.ChatEntry entry);

    /** Publishes a punishment or revocation. */
    void publish(FeedEvent event);

    /** One thing that changed outcomes, delivered the moment it happens. */
    record FeedEvent(String kind, java.util.UUID uuid, String name, String server, String action,
                     long durationSeconds, String category, String reason, String actor, long timestamp) {
        /**
         * The event is stamped with wall-clock time in epoch milliseconds. The stamp is taken when
         * the event is created, not when it is delivered.
         */
        public static FeedEvent punishment(java.util.UUID uuid, String name, String server,
                                           String action, long durationSeconds, String category,
                                           String reason, String actor) {
            return new FeedEvent(PUNISHMENT, uuid, name, server, action, durationSeconds, category,
                    reason, actor, System.currentTimeMillis());
        }

        public static FeedEvent revoked(java.util.UUID uuid, String name, String server,
                                        String action, String reason, String actor) {
            // A revocation carries a zero duration and is always filed under the category "staff".
            return new FeedEvent(REVOKED, uuid, name, server, action, 0, "staff", reason, actor,
                    System.currentTimeMillis());
        }
    }

    /**
     * These are the only kind values the factories produce. As interface fields they are
     * implicitly public, static and final.
     */
    String PUNISHMENT = "punishment";
    String REVOKED = "revoked";

    /** A feed that delivers nothing. */
    LiveFeed NOOP = new LiveFeed() {
        // Both overloads discard their argument, so callers can publish without checking whether a
        // feed exists.
        @Override public void publish(ViolationStore.ChatEntry entry) {}
        @Override public void publish(FeedEvent event) {}
    };
}
