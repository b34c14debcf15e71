/*
 * Turns each chat judgement or feed event into one JSON string and hands that string both to the
 * local web event stream and to the relay consumer given at construction.
 */
package dev.arbiter.web;

import dev.arbiter.store.ViolationStore;

/** Publishes live feed events locally and to other servers in the same network. */
public final class NetworkLiveFeed implements LiveFeed {
    private final WebEvents events;
    private final java.util.function.Consumer<String> relay;

    public NetworkLiveFeed(WebEvents events, java.util.function.Consumer<String> relay) {
        this.events = events;
        this.relay = relay;
    }

    @Override
    public void publish(ViolationStore.ChatEntry entry) {
        broadcast(WebJson.chatEntry(entry));
    }

    @Override
    public void publish(FeedEvent event) {
        broadcast(WebJson.feedEvent(event));
    }

    /**
     * Local delivery runs first, so an exception from the relay leaves local views already
     * updated.
     */
    private void broadcast(String json) {
        events.publishRaw(json);
        relay.accept(json);
    }
}
