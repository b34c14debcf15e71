package dev.arbiter.pipeline;

import dev.arbiter.config.Messages;
import dev.arbiter.config.Mode;
import dev.arbiter.decision.Decision;
import dev.arbiter.decision.DecisionEngine;
import dev.arbiter.decision.PunishmentAction;
import dev.arbiter.filter.Advertising;
import dev.arbiter.filter.Cheating;
import dev.arbiter.filter.GameSpeak;
import dev.arbiter.filter.LanguageDetector;
import dev.arbiter.filter.PreFilter;
import dev.arbiter.filter.Spam;
import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceProvider;
import dev.arbiter.inference.InferenceResult;
import dev.arbiter.notify.DiscordNotifier;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.punishment.PunishmentProvider;
import dev.arbiter.review.ChatReview;
import dev.arbiter.rules.RuleEngine;
import dev.arbiter.rules.RuleEvaluation;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Bars;
import dev.arbiter.util.Durations;
import dev.arbiter.util.Messenger;
import dev.arbiter.util.Text;
import dev.arbiter.web.LiveFeed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Orchestrates every decision for one piece of text.
 *
 * <p>Pre-filters always run; the model runs inline when allowed and the
 * pre-filters were not conclusive. Scores are then adjusted, combined with
 * spam and language signals, judged by the rule engine and, if flagged,
 * turned into a decision that is logged, published and acted on per mode.
 */
public final class ModerationPipeline {

    /**
     * Highest word-list toxicity score that still caps the model's toxicity
     * score at the word list's own.
     */
    private static final double MILD_PROFANITY_CEILING = 0.45;

    /**
     * Cap on a model threat score that neither the word list nor a threat
     * at a person backs up.
     */
    private static final double GAMEPLAY_THREAT_CEILING = 0.3;

    /** Cap on an advertising score for a message that shares no address. */
    private static final double ADVERTISING_CEILING = 0.3;
    /**
     * This is the advertising score merged in for any message that shares an address.
     */
    private static final double ADVERTISING_ADDRESS_SCORE = 0.95;

    /** Cap on a cheating score the message itself does not back up. */
    private static final double CHEATING_CEILING = 0.3;

    /** Cap on quoted body in staff alerts. Long messages are clipped. */
    private static final int STAFF_MESSAGE_LIMIT = 120;
    private static final String STAFF_MESSAGE_PREFIX = "&8  \u25b8 &7";
    private static final String STAFF_WHERE_PREFIX = "&8  \u25b8 &7";
    private static final int CACHE_CAP = 2_000;

    private final PipelineSettings settings;
    private final PreFilter preFilter;
    private final Spam spam;
    private final LanguageDetector language;
    private final InferenceProvider inference;
    private final RuleEngine ruleEngine;
    private final DecisionEngine decisionEngine;
    private final PunishmentProvider punishment;
    private final NetworkPunishments punishments;
    private final ViolationStore store;
    private final Messages messages;
    private final LiveFeed feed;
    private final ChatReview review;
    private final java.util.function.Consumer<Runnable> mainThread;
    private final java.util.function.Consumer<String> notifier;
    private final DiscordNotifier discord;
    private final Logger logger;
    /**
     * Keyed by lowercased, stripped text. Only available model results are stored here.
     */
    private final Map<String, InferenceResult> cache = new ConcurrentHashMap<>();

    public ModerationPipeline(PipelineSettings settings, PreFilter preFilter, Spam spam,
                              LanguageDetector language, InferenceProvider inference,
                              RuleEngine ruleEngine,
                              DecisionEngine decisionEngine, PunishmentProvider punishment,
                              NetworkPunishments punishments, ViolationStore store,
                              Messages messages, LiveFeed feed, ChatReview review,
                              java.util.function.Consumer<Runnable> mainThread,
                              java.util.function.Consumer<String> notifier, DiscordNotifier discord,
                              Logger logger) {
        this.settings = settings;
        this.preFilter = preFilter;
        this.spam = spam;
        this.language = language;
        this.inference = inference;
        this.ruleEngine = ruleEngine;
        this.decisionEngine = decisionEngine;
        this.punishment = punishment;
        this.punishments = punishments;
        this.store = store;
        this.messages = messages;
        this.feed = feed;
        this.review = review;
        this.mainThread = mainThread;
        this.notifier = notifier;
        this.discord = discord;
        this.logger = logger;
    }

    public PipelineSettings settings() {
        return settings;
    }

    /** Evaluate a chat line. Returns true if the event should be cancelled. */
    public boolean evaluate(Player player, String message) {
        return evaluate(player, message, "chat", true);
    }

    /**
     * Evaluate a line from any source. Returns true to cancel it.
     * With {@code allowModel=false} only the pre-filters score the line.
     */
    public boolean evaluate(final Player player, final String message,
                            final String source, final boolean allowModel) {
        return evaluate(player, message, source, allowModel, "");
    }

    /**
     * The instant gate a command passes through before it is allowed to
     * execute. Returns true to block it.
     *
     * <p>Only the pre-filters, the address check and the cheating check
     * run. No model, no spam, no punishment, and nothing is recorded.
     */
    public boolean screen(Player player, String message) {
        // Short or exempt commands pass silently. Unlike evaluate, nothing is logged for them.
        if (message == null || message.strip().length() < settings.minLength()) return false;
        if (player.hasPermission(settings.exemptPermission())) return false;

        PreFilter.Scan scan = preFilter.scan(message);
        InferenceResult scored = scan.result();
        // Screening applies the same advertising and cheating adjustments as a full evaluation.
        // The model-only caps do not apply because the model never runs here.
        scored = weighAdvertising(message, scored);
        scored = capUnsupportedCheating(message, scored);
        return !ruleEngine.evaluate(scored).isClean();
    }

    /**
     * Evaluate a line from any source, log and publish it, and act on a
     * flag according to the mode.
     *
     * @param where a location for the staff alert, empty for none
     * @return true to cancel the event
     */
    public boolean evaluate(final Player player, final String message,
                            final String source, final boolean allowModel, final String where) {
        // The language verdict is taken before the skip checks because both the skip path and the
        // scored path log the detected language.
        LanguageDetector.Verdict lang = language.inspect(message);

        boolean exempt = player.hasPermission(settings.exemptPermission());
        boolean tooShort = message == null || message.strip().length() < settings.minLength();

        if (exempt || tooShort) {
            // Exempt or too short: logged and published, never scored.
            logAndPublish(player, message, null, source, lang.language(), null);
            return false;
        }

        // Pre-filters always run; a score at or above the short-circuit
        // threshold skips the model.
        PreFilter.Scan scan = preFilter.scan(message);
        InferenceResult preResult = scan.result();
        InferenceResult combined = preResult;
        // The threshold is compared with the highest score across all categories, so one strong
        // category is enough to skip the model.
        boolean shortCircuit = maxScore(preResult) >= settings.prefilterShortCircuit();

        // The model runs inline, only when enabled, allowed for this source
        // and the pre-filters were not conclusive.
        if (settings.useModel() && allowModel && !shortCircuit) {
            combined = InferenceResult.merge(preResult, classify(message));
            // These two caps only make sense against model output, so they run only when the model
            // ran.
            combined = capMildProfanity(preResult, combined);
            combined = capGameplayThreat(message, preResult, combined);
        }

        // This runs on every scored path, including a short-circuit and a model-disabled run. A
        // pre-filter advertising score above 0.3 is therefore cut back unless an address is
        // present.
        combined = weighAdvertising(message, combined);
        combined = capUnsupportedCheating(message, combined);

        // Spam is scored only for chat. Other sources never feed the spam tracker.
        if ("chat".equals(source)) {
            double spamScore = spam.score(player.getUniqueId(), message, System.currentTimeMillis());
            // A zero spam score is not merged, so it cannot add a SPAM entry to the result.
            if (spamScore > 0) {
                combined = InferenceResult.merge(combined,
                        InferenceResult.builder().put(Category.SPAM, spamScore).build());
            }
        }

        // Language scores are merged after every cap, so none of the caps above ever clip them.
        combined = InferenceResult.merge(combined, lang.scores());

        RuleEvaluation eval = ruleEngine.evaluate(combined);
        if (eval.isClean()) {
            // Clean: logged, published and submitted for review as not actioned.
            logAndPublish(player, message, null, source, lang.language(), null);
            review.submit(player.getUniqueId(), player.getName(), settings.serverId(), message, false);
            return false;
        }

        Decision decision = decisionEngine.decide(player.getUniqueId(), eval, System.currentTimeMillis());
        Label label = label(decision, scan);

        record(player, message, decision, label);
        logAndPublish(player, message, decision, source, lang.language(), label);
        boolean cancel = act(player, message, decision, label, source, where);
        // Only a MUTE or stronger action in ENFORCE counts as actioned for review. A warning, or
        // any action in monitor or dry run, is submitted as not actioned.
        boolean hardActioned = settings.mode() == Mode.ENFORCE
                && decision.action().isAtLeast(PunishmentAction.MUTE);
        review.submit(player.getUniqueId(), player.getName(), settings.serverId(), message, hardActioned);
        return cancel;
    }

    /**
     * The name a flag carries: the key for the log and the audit, and the
     * reason shown in the player notice.
     */
    record Label(String key, String playerReason) {}

    /** Which label a flag carries, from the decision and the pre-filter scan. */
    private Label label(Decision d, PreFilter.Scan scan) {
        return label(d.category(), scan.bannedPhrase(), preFilter.wordCategory());
    }

    /**
     * The filing, separated from the state it reads. A banned-phrase hit
     * in the word list's own category files as a caught word.
     */
    static Label label(Category top, boolean bannedPhrase, Category wordCategory) {
        // A decision with no category files under the generic "chat" label.
        if (top == null) {
            return new Label("chat", "chat");
        }
        // A banned phrase only files as a caught word when the top category is the word list's
        // own. A banned phrase under another top category keeps that category's label.
        if (bannedPhrase && top == wordCategory) {
            return new Label("word", "Inappropriate Language");
        }
        return new Label(top.key(), top.reason());
    }

    /**
     * Logs the line to the store and publishes it to the live feed, with
     * the flag details when there is a decision. Null or blank lines are
     * skipped.
     */
    private void logAndPublish(Player player, String message, Decision d,
                               String source, String language, Label label) {
        if (message != null && !message.isBlank()) {
            boolean flagged = d != null;
            // Hidden uses the same condition as cancellation in act, so the stored entry is marked
            // hidden exactly when the chat event is cancelled.
            boolean hidden = flagged && settings.mode() == Mode.ENFORCE && settings.hideFlagged();
            ViolationStore.ChatEntry entry = new ViolationStore.ChatEntry(
                    player.getUniqueId(), player.getName(), settings.serverId(),
                    message, System.currentTimeMillis(),
                    flagged, flagged ? d.action().name() : null,
                    flagged ? d.messageScore() : 0,
                    flagged ? d.totalPoints() : 0,
                    flagged ? (label == null ? null : label.key()) : null,
                    source == null ? "chat" : source, language, hidden);
            store.logChat(entry);
            feed.publish(entry);
        }
    }

    /** Cached by normalised text when enabled; only available results are stored. */
    private InferenceResult classify(String message) {
        if (!settings.cacheEnabled()) {
            return inference.classify(message);
        }
        // The key is lowercased and stripped, but the model still gets the raw message. So "Hello
        // " and "hello" share one cached result, whichever was classified first.
        String key = message.toLowerCase(java.util.Locale.ROOT).strip();
        InferenceResult cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        InferenceResult result = inference.classify(message);
        // Unavailable results are never stored, so a failed call is retried the next time the same
        // text is seen.
        if (result.available()) {
            // When the cap is reached the whole cache is dropped rather than evicting one entry,
            // so hit rates fall to zero after every clear.
            if (cache.size() >= CACHE_CAP) {
                cache.clear();
            }
            cache.put(key, result);
        }
        return result;
    }

    private void record(Player player, String message, Decision d, Label label) {
        String category = label.key();
        store.logDecision(new ViolationStore.AuditEntry(
                player.getUniqueId(), player.getName(), message,
                d.action().name(), d.durationSeconds(), d.messageScore(),
                d.totalPoints(), category, System.currentTimeMillis(), null));
    }

    /**
     * Notify, act (per mode) and report. The label key feeds the log and
     * staff alert; the label reason is what the player reads. Returns
     * whether to cancel the chat.
     */
    private boolean act(Player player, String message, Decision d, Label label,
                        String source, String where) {
        String category = label.key();
        String reason = label.playerReason();
        // Every mode other than MONITOR and DRY_RUN logs as "applied", whether or not a punishment
        // follows.
        String verb = settings.mode() == Mode.MONITOR
                ? "would flag (monitor)"
                : settings.mode() == Mode.DRY_RUN
                        ? "would " + d.action().name().toLowerCase()
                        : "applied " + d.action().name().toLowerCase();
        logger.info(String.format(java.util.Locale.ROOT,
                "%s: %s %s [%s] score=%.2f total=%.2f",
                player.getName(), verb, category, d.instant() ? "instant" : "ladder",
                d.messageScore(), d.totalPoints()));

        if (settings.noticeStaff()) {
            String quoted = quotedForStaff(message);
            String alert = messages.get("staff.flagged",
                    "player", player.getName(), "category", category, "action", d.action().name().toLowerCase(),
                    "mode", settings.mode().name().toLowerCase(), "progress", staffProgress(d),
                    "message", quoted, "source", source == null ? "chat" : source,
                    "where", where == null || where.isBlank() ? "" : STAFF_WHERE_PREFIX + where);
            // The alert text is built here, and only its delivery is handed to the main thread.
            mainThread.accept(() -> notifier.accept(alert));
        }

        boolean enforce = settings.mode() == Mode.ENFORCE;
        // Cancellation depends only on mode and the hide flag, not on whether the decision is
        // actionable. A flagged line can be hidden without any punishment.
        boolean cancel = enforce && settings.hideFlagged();

        // In ENFORCE a non-actionable decision falls through to the player notice. Other modes
        // notice the player only when observation notices are enabled.
        if (enforce && d.actionable()) {
            mainThread.accept(() -> applyPunishment(player, d, category, reason));
        } else if (settings.noticePlayer() && (enforce || settings.noticeInObservation())) {
            // No punishment applied: notice the player instead, if configured.
            String progress = buildProgress(d);
            String notice = messages.get("notice.flagged", "category", reason, "progress", progress);
            // A blank notice template turns off both the chat notice and the action bar for this
            // path.
            if (!notice.isBlank()) {
                mainThread.accept(() -> {
                    Messenger.send(player, notice);
                    showBar(player, d);
                });
            }
        }
        return cancel;
    }

    /** "Next penalty" block: bar, points, percent. */
    private String buildProgress(Decision d) {
        return buildProgress(d.totalPoints(), d.nextThreshold(), d.nextAction());
    }

    private String buildProgress(double points, double nextThreshold, PunishmentAction nextAction) {
        // This guard also prevents a division by zero below. With no next tier, the block is
        // empty.
        if (nextThreshold <= 0 || nextAction == PunishmentAction.NONE) {
            return "";
        }
        String bar = Bars.build(points, nextThreshold, 10);
        String next = Text.titleCase(nextAction.name().toLowerCase(java.util.Locale.ROOT));
        // The percentage is clamped while the point counts are not. For example, 12 points toward
        // a threshold of 10 shows "12/10 points" and 100%, while 7 toward 10 shows 70%.
        long pct = Math.round(100.0 * Math.min(1.0, points / nextThreshold));
        return "&7Next penalty: &f" + next + " &8(&7" + Math.round(points)
                + "&8/&7" + Math.round(nextThreshold) + " points&8)\n"
                + "&7[" + bar + "&7] &f" + pct + "%";
    }

    /** One-line bar with no header, so it slots into a single staff row. */
    private static String staffProgress(Decision d) {
        return staffProgress(d.totalPoints(), d.nextThreshold(), d.nextAction());
    }

    /**
     * This is the same guard as buildProgress, but with an 8-segment bar and no percentage, so it
     * fits one staff line.
     */
    private static String staffProgress(double points, double nextThreshold, PunishmentAction nextAction) {
        if (nextThreshold <= 0 || nextAction == PunishmentAction.NONE) {
            return "";
        }
        String bar = Bars.build(points, nextThreshold, 8);
        String next = Text.titleCase(nextAction.name().toLowerCase(java.util.Locale.ROOT));
        return "&8[" + bar + "&8] &7" + Math.round(points)
                + "&8/&7" + Math.round(nextThreshold) + " &8\u2192 &c" + next;
    }

    /** The escalation bar for a player's current standing. */
    public String progressFor(java.util.UUID uuid) {
        DecisionEngine.Standing s = decisionEngine.standing(uuid, System.currentTimeMillis());
        return buildProgress(s.points(), s.nextThreshold(), s.nextAction());
    }

    /**
     * Alert staff about a flag raised in review, with the player's current
     * standing. Nothing is applied to the player.
     */
    public void alertReview(java.util.UUID uuid, String name, String message,
                            String category, String action) {
        if (!settings.noticeStaff()) return;
        DecisionEngine.Standing s = decisionEngine.standing(uuid, System.currentTimeMillis());
        // Review alerts always report the mode as "ai" and the source as chat, with no location.
        String alert = messages.get("staff.flagged",
                "player", name, "category", category, "action", action,
                "mode", "ai", "source", "chat", "where", "",
                "progress", staffProgress(s.points(), s.nextThreshold(), s.nextAction()),
                "message", quotedForStaff(message));
        mainThread.accept(() -> notifier.accept(alert));
    }

    /** Sanitised, clipped quote of the message for staff alerts; empty when disabled. */
    private String quotedForStaff(String message) {
        if (!settings.noticeStaffMessage()) return "";
        String clean = Text.sanitizeAndClip(message, STAFF_MESSAGE_LIMIT);
        // A message that sanitises to nothing gets no prefix either, so the alert line stays
        // empty.
        return clean.isEmpty() ? "" : STAFF_MESSAGE_PREFIX + clean;
    }

    /** Action-bar countdown toward the next escalation tier. */
    private void showBar(Player player, Decision d) {
        // hasNext must pass before percent is called, because percent divides by the next
        // threshold.
        if (!settings.actionBar() || !hasNext(d)) {
            return;
        }
        String bar = Bars.build(d.totalPoints(), d.nextThreshold(), 10);
        String next = Text.titleCase(d.nextAction().name().toLowerCase(java.util.Locale.ROOT));
        Messenger.actionBar(player, "&7[" + bar + "&7] &f" + percent(d) + "% &8\u2192 &c" + next);
    }

    private static boolean hasNext(Decision d) {
        return d.nextThreshold() > 0 && d.nextAction() != PunishmentAction.NONE;
    }

    /**
     * This assumes nextThreshold is above zero. It is only reached after hasNext.
     */
    private static long percent(Decision d) {
        return Math.round(100.0 * Math.min(1.0, d.totalPoints() / d.nextThreshold()));
    }

    private void applyPunishment(Player player, Decision d, String category, String reason) {
        String durationText = Durations.formatWords(d.durationSeconds());
        String progress = buildProgress(d);
        // Identity for the network-wide records.
        java.util.UUID uuid = player.getUniqueId();
        String name = player.getName();
        switch (d.action()) {
            case WARN -> {
                punishment.warn(player, messages.get("punishment.warn", "category", reason, "progress", progress));
                showBar(player, d);
            }
            case MUTE -> {
                String text = messages.get("punishment.mute",
                        "category", reason, "duration", durationText, "progress", progress);
                // The network mute is recorded first. The local mute is applied even when the
                // network mute cannot be held against an address.
                if (!punishments.mute(uuid, name, d.durationSeconds(),
                        "Arbiter: " + category, "arbiter")) {
                    warnUnenforceable(name, "mute");
                }
                punishment.mute(player, d.durationSeconds(), text);
            }
            case KICK -> punishment.kick(player,
                    messages.get("punishment.kick", "category", reason, "progress", progress));
            case TEMPBAN -> {
                String text = messages.get("punishment.tempban",
                        "category", reason, "duration", durationText, "progress", progress);
                // The network ban is written before the local ban, and only a warning is logged if
                // it cannot be held against an address.
                banNetwork(uuid, name, d.durationSeconds(), category, text);
                punishment.ban(player, d.durationSeconds(), text);
            }
            case BAN -> {
                // BAN passes 0 as the duration to both bans, and its message carries neither a
                // duration nor progress.
                String text = messages.get("punishment.ban", "category", reason);
                banNetwork(uuid, name, 0, category, text);
                punishment.ban(player, 0, text);
            }
            // NONE and any other action change nothing here.
            default -> {
            }
        }
        // Every action except NONE is published and reported, including WARN and KICK.
        if (d.action() != PunishmentAction.NONE) {
            feed.publish(LiveFeed.FeedEvent.punishment(uuid, player.getName(),
                    settings.serverId(), d.action().name(), d.durationSeconds(),
                    category, null, "arbiter"));
            discord.punished(d.action().name(), player.getName(), uuid,
                    reason, d.durationSeconds(), "Chat moderation");
        }
    }

    /** Ban across the network; warns when the ban cannot be held against an address. */
    private void banNetwork(java.util.UUID uuid, String name, long durationSeconds,
                            String category, String text) {
        if (!punishments.ban(uuid, name, durationSeconds, "Arbiter: " + category, text, "arbiter")) {
            warnUnenforceable(name, "ban");
        }
    }

    private void warnUnenforceable(String name, String action) {
        logger.warning("The " + action + " on " + name + " is not held against an address, so it will not"
                + " follow them to another account. This server sees no usable player addresses"
                + " \u2014 behind a proxy, that means IP forwarding is off at one end or the other.");
    }

    private static double maxScore(InferenceResult result) {
        // Starting at 0 means an empty result scores 0, and no negative score can count toward the
        // short-circuit.
        double max = 0;
        for (Category c : Category.values()) {
            max = Math.max(max, result.score(c));
        }
        return max;
    }

    // A mild word-list toxicity hit caps the combined toxicity at the word
    // list's score; no hit or a severe one keeps the combined score.
    private static InferenceResult capMildProfanity(InferenceResult preResult, InferenceResult combined) {
        double pre = preResult.score(Category.TOXICITY);
        // The window is (0, MILD_PROFANITY_CEILING]. A word-list toxicity of 0.4 with a model
        // score of 0.9 ends at 0.4. A word-list score of 0.6, or of 0, leaves the model's 0.9 as
        // it is.
        if (pre <= 0 || pre > MILD_PROFANITY_CEILING) {
            return combined;
        }
        // The cap uses the pre-filter score, not the merged one, so the model can never raise
        // toxicity above what the word list saw.
        return combined.cappedAt(Category.TOXICITY, pre);
    }

    // A high threat score with no word-list threat and no threat at a person
    // is treated as gameplay talk and capped.
    private static InferenceResult capGameplayThreat(String message, InferenceResult preResult,
                                                     InferenceResult combined) {
        // A threat score at or below the ceiling is left untouched. Only higher scores are checked
        // for support.
        if (combined.score(Category.THREATS) <= GAMEPLAY_THREAT_CEILING) {
            return combined;
        }
        // Any word-list threat hit, or a threat aimed at a person, keeps the full model score.
        if (preResult.score(Category.THREATS) > 0 || GameSpeak.threatensPerson(message)) {
            return combined;
        }
        return combined.cappedAt(Category.THREATS, GAMEPLAY_THREAT_CEILING);
    }

    /**
     * A message that shares an address scores high for advertising;
     * otherwise the advertising score is capped.
     */
    private static InferenceResult weighAdvertising(String message, InferenceResult combined) {
        // An address merges a high advertising score even when nothing else flagged advertising.
        if (Advertising.sharesAddress(message)) {
            return InferenceResult.merge(combined,
                    InferenceResult.builder().put(Category.ADVERTISING, ADVERTISING_ADDRESS_SCORE).build());
        }
        return combined.cappedAt(Category.ADVERTISING, ADVERTISING_CEILING);
    }

    /**
     * A cheating score above the ceiling is capped unless the message
     * itself promotes cheating.
     */
    private static InferenceResult capUnsupportedCheating(String message, InferenceResult combined) {
        // The text is checked for cheating promotion only when the score is above the ceiling.
        if (combined.score(Category.CHEATING) <= CHEATING_CEILING || Cheating.promotes(message)) {
            return combined;
        }
        return combined.cappedAt(Category.CHEATING, CHEATING_CEILING);
    }
}
