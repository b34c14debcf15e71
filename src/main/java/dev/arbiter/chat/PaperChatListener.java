/*
 * Screens chat sent through Paper's component-based chat event, with the same flow as the plain
 * chat listener. A muted sender's message is cancelled, and the sender is told how much of the
 * mute remains. Any other message is flattened to plain text and handed to the moderation
 * pipeline, which cancels the message when it reports a hit.
 */
package dev.arbiter.chat;

import dev.arbiter.config.Messages;
import dev.arbiter.pipeline.ModerationPipeline;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.function.Supplier;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Routes Paper chat into the {@link ModerationPipeline}.
 *
 * <p>Same contract as {@link ChatListener}; only the event it subscribes to and the text it reads differ.
 */
public final class PaperChatListener implements Listener {

    /**
     * The pipeline and messages are fetched from their suppliers on every event, so each message
     * uses whatever they return at that moment.
     */
    private final Supplier<ModerationPipeline> pipeline;
    private final NetworkPunishments punishments;
    private final Supplier<Messages> messages;

    public PaperChatListener(Supplier<ModerationPipeline> pipeline, NetworkPunishments punishments, Supplier<Messages> messages) {
        this.pipeline = pipeline;
        this.punishments = punishments;
        this.messages = messages;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (punishments.muted(player)) {
            event.setCancelled(true);
            long remaining = punishments.muteRemaining(player);
            // A remaining time of zero or less leaves the duration placeholder empty rather than
            // formatting it.
            String left = remaining > 0 ? Durations.formatWords(remaining) : "";
            Messenger.send(player, messages.get().get("mute.blocked", "duration", left));
            return;
        }
        // Flatten the component to plain text for screening.
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // When evaluate returns false, the event is left untouched for later handlers.
        if (pipeline.get().evaluate(player, message)) {
            event.setCancelled(true);
        }
    }
}
