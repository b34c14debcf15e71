package dev.arbiter.chat;

import dev.arbiter.config.Messages;
import dev.arbiter.pipeline.ModerationPipeline;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;

/**
 * Screens the three ways a player writes arbitrary text that reaches the server other than chat: configured
 * commands, signs and written books. Each feeds the same {@link ModerationPipeline} the chat listeners use,
 * so text is judged by one set of rules wherever it appears.
 *
 * <p>The command set is swappable at runtime through {@link #configure}.
 */
public final class WritingListener implements Listener {

    /** Monitored commands whose first argument is already the text, not a target. */
    private static final Set<String> UNTARGETED = Set.of("r", "reply", "me");

    private final Supplier<ModerationPipeline> pipeline;
    private final NetworkPunishments punishments;
    private final Supplier<Messages> messages;
    private final Consumer<Runnable> async;
    private final Consumer<Runnable> mainThread;

	/**
	 * Replaced as a whole by configure and never changed in place. Each toggle is its own
	 * volatile, so a reader may briefly see a new set alongside old toggles.
	 */
	private volatile Set<String> commands = Set.of();
	private volatile boolean skipFirstArg = true;
	private volatile boolean signs = true;
	private volatile boolean books = true;

    public WritingListener(Supplier<ModerationPipeline> pipeline, NetworkPunishments punishments, Supplier<Messages> messages,
                           Consumer<Runnable> async, Consumer<Runnable> mainThread) {
        this.pipeline = pipeline;
        this.punishments = punishments;
        this.messages = messages;
        this.async = async;
        this.mainThread = mainThread;
    }

    /**
     * Swap in the configured command list and toggles. Written with volatiles so the set can be replaced
     * while other threads read it safely.
     */
    public void configure(List<String> cmds, boolean skipFirstArg, boolean signs, boolean books) {
        // Entries are lowercased, trimmed and stripped of one leading slash, so " /MSG " is stored
        // as "msg". Null and blank entries are skipped, and duplicates collapse.
        Set<String> set = new HashSet<>();
        for (String c : cmds) {
            if (c == null || c.isBlank()) continue;
            set.add(c.toLowerCase(Locale.ROOT).trim().replaceFirst("^/", ""));
        }
        this.commands = set;
        this.skipFirstArg = skipFirstArg;
        this.signs = signs;
        this.books = books;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        // Read once, so this whole event uses a single set even if configure runs at the same
        // moment.
        Set<String> cmds = commands;
        if (cmds.isEmpty()) return;
        String raw = e.getMessage();
        // Needs a slash plus at least one more character.
        if (raw == null || raw.length() < 2 || raw.charAt(0) != '/') return;
        // "/msg Bob hello there" splits into [msg, Bob, hello, there]. With skipFirstArg the
        // screened text is "hello there".
        String[] parts = raw.substring(1).trim().split("\\s+");
        if (parts.length == 0 || !cmds.contains(parts[0].toLowerCase(Locale.ROOT))) return;
        int skip = skipFirstArg && !UNTARGETED.contains(parts[0].toLowerCase(Locale.ROOT)) ? 2 : 1;
        // If nothing is left after the skipped words, there is nothing to screen.
        if (parts.length <= skip) return;
        String text = String.join(" ", Arrays.copyOfRange(parts, skip, parts.length));
        Player player = e.getPlayer();
        // The mute only blocks configured commands that carry text. Every other command still goes
        // through.
        if (blockedByMute(player)) {
            e.setCancelled(true);
            return;
        }
        if (pipeline.get().evaluate(player, text, "command", false)) {
            e.setCancelled(true); // stop a command containing a violation going through
        }
    }

    /** Whether a muted player's writing is blocked, printing a reminder if so. */
    private boolean blockedByMute(Player player) {
        if (!punishments.muted(player)) return false;
        long rem = punishments.muteRemaining(player);
        Messenger.send(player, messages.get().get("mute.blocked", "duration", rem > 0 ? Durations.formatWords(rem) : ""));
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Player player = e.getPlayer();
        // The mute check runs before the signs toggle, so muted players cannot write signs even
        // when sign screening is off.
        if (blockedByMute(player)) { e.setCancelled(true); return; }
        if (!signs) return;

        String text = signText(e.getLines());
        if (text.isBlank()) return;
        String where = describe(e.getBlock().getLocation());

        // Fast path, on this thread, on what the player just typed. Cancels only if the screen already flags it.
        ModerationPipeline pipe = pipeline.get();
        String joined = tightlyJoined(e.getLines());
        // The spaced reading is tried first. The tight join is screened only if it differs
        // ignoring case, so "ba" over "d" is also read as "bad".
        String offending = pipe.screen(player, text) ? text
                : (!joined.equalsIgnoreCase(text) && pipe.screen(player, joined) ? joined : null);
        if (offending != null) {
            e.setCancelled(true);
            // Evaluate this sign for punishment asynchronously at cancellation.
            async.accept(() -> pipeline.get().evaluate(player, offending, "sign", true, where));
            return;
        }

        // Not cancelled: deep-check off this thread. A confirmed hit clears the sign.
        deepCheckSign(player, e.getBlock().getLocation(), e.getSide(), text, where);
    }

    /** Human-readable place of a sign for alerts. */
    private static String describe(Location l) {
        return "on a sign at " + l.getWorld().getName() + " " + l.getBlockX() + ", " + l.getBlockY() + ", " + l.getBlockZ();
    }

    /** Async deep-check of an uncancelled sign; on a confirmed hit, blanks the sign on the main thread. */
    private void deepCheckSign(Player player, Location location, Side side, String text, String where) {
        async.accept(() -> {
            // The screen found nothing. Only a confirmed hit here clears the sign, after the text
            // has already been placed.
            if (pipeline.get().evaluate(player, text, "sign", true, where)) {
                // block state changes belong on the main thread
                mainThread.accept(() -> clearSign(location, side));
            }
        });
    }

    /** Blanks every line of the written side of the sign at {@code location} (a read-modify-setLine-update). */
    private static void clearSign(Location location, Side side) {
        BlockState state = location.getBlock().getState();
        // If the block is no longer a sign by the time this runs, nothing is changed.
        if (state instanceof Sign sign) {
            for (int i = 0; i < 4; i++) sign.getSide(side).setLine(i, "");
            // Forced update without physics, applied even if the block state changed since it was
            // read.
            sign.update(true, false);
        }
    }

    /** Cap on screened sign text; anything past it is ignored. */
    private static final int MAX_SIGN_LENGTH = 512;

    /** Plain text of a sign's lines, joined with spaces. */
    private static String signText(String[] lines) { return clip(render(lines, " ")); }

    /**
     * Same lines joined with no space, so a word split across lines is read whole. Treated as a second
     * reading alongside the spaced one.
     */
    private static String tightlyJoined(String[] lines) { return clip(render(lines, "")); }

    /** Strip colours, drop blank lines, and join the rest with the given separator. */
    private static String render(String[] lines, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            // A null line is read as empty. Colour codes are removed before the blank test.
            String plain = line == null ? "" : ChatColor.stripColor(line);
            if (!plain.isBlank()) {
                // A separator goes only between non-blank lines, never at the start.
                if (sb.length() > 0) sb.append(separator);
                sb.append(plain);
            }
        }
        return sb.toString().trim();
    }

    private static String clip(String text) {
        // Text over 512 characters is cut to its first 512; shorter text is returned unchanged.
        return text.length() <= MAX_SIGN_LENGTH ? text : text.substring(0, MAX_SIGN_LENGTH);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent e) {
        // The mute check runs before the books toggle, so muted players cannot edit books even
        // when book screening is off.
        if (blockedByMute(e.getPlayer())) { e.setCancelled(true); return; }
        if (!books || e.getNewBookMeta() == null) return;
        StringBuilder sb = new StringBuilder();
        // A space after each page keeps the last word of one page from fusing with the first word
        // of the next.
        for (String page : e.getNewBookMeta().getPages()) sb.append(page).append(' ');
        String text = sb.toString().trim();
        if (text.isBlank()) return;
        if (pipeline.get().evaluate(e.getPlayer(), text, "book", false)) e.setCancelled(true);
    }
}
