package dev.arbiter.web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.arbiter.store.ViolationStore;

/**
 * The live feed's events as one-line JSON. Each carries its own {@code type}, since the stream
 * sends bare {@code data:} lines, and other servers republish the text unchanged.
 */
final class WebJson {
    static final Gson GSON = new Gson();

    private WebJson() {}

    /** {@code type} "chat" and the entry's fields. */
    static String chatEntry(ViolationStore.ChatEntry entry) {
        return typed("chat", entry);
    }

    /** {@code type} "punishment" or "revoked" (the event's kind) and the event's fields. */
    static String feedEvent(LiveFeed.FeedEvent event) {
        return typed(event.kind(), event);
    }

    private static String typed(String type, Object record) {
        JsonObject o = GSON.toJsonTree(record).getAsJsonObject();
        o.addProperty("type", type);
        return o.toString();
    }
}
