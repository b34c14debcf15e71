package dev.arbiter.chat;

import dev.arbiter.config.Messages;
import dev.arbiter.pipeline.ModerationPipeline;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;

import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Routes player chat into the {@link ModerationPipeline}.
 *
 * <p>The handler runs at {@link EventPriority#HIGH} and ignores already-cancelled events, so it plays
 * politely alongside other chat plugins.
 */
public final class ChatListener implements Listener {

    /**
     * Fetched per message, so a rebuilt pipeline is used without re-registering this listener.
     */
    private final Supplier<ModerationPipeline> pipeline;
    private final NetworkPunishments punishments;
    private final Supplier<Messages> messages;

    public ChatListener(Supplier<ModerationPipeline> pipeline, NetworkPunishments punishments, Supplier<Messages> messages) {
        this.pipeline = pipeline;
        this.punishments = punishments;
        this.messages = messages;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // A muted player's chat never reaches anyone, so short-circuit before the pipeline.
        if (punishments.muted(player)) {
            // Cancelling also hides the message from later handlers that ignore cancelled events.
            event.setCancelled(true);
            long remaining = punishments.muteRemaining(player);
            // A remaining time of zero or less leaves the duration placeholder empty instead of
            // printing a length.
            String left = remaining > 0 ? Durations.formatWords(remaining) : "";
            Messenger.send(player, messages.get().get("mute.blocked", "duration", left));
            return;
        }
        // A true result means the message is withheld, so it reaches no recipient.
        if (pipeline.get().evaluate(player, event.getMessage())) {
            event.setCancelled(true);
        }
    }
}
