package dev.arbiter.review;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Asks a model whether a message breaks one of the configured rules.
 *
 * Messages that were already actioned never reach the model, and the queue is
 * bounded, so when it is full new messages are dropped rather than waited on.
 */
public final class AiReviewer implements ChatReview {

    /** What the reviewer needs from a model. */
    public interface Generator {
        boolean ready();

        /** Generate one reply. */
        String generate(String system, List<String[]> messages, int maxTokens) throws Exception;
    }

    /** Where a confirmed violation goes. */
    public interface Sink {
        void violation(UUID uuid, String name, String message, String rule, String reason, String action);
    }

    /**
     * The context is the ring as it stood before this message was added, so the judged message
     * never appears in its own context.
     */
    private record Job(UUID uuid, String name, String server, String message, List<String> context) {}

    private final Generator gen;
    private final Sink sink;
    private final Logger logger;

    private final ArrayBlockingQueue<Job> queue;
    /** Recent messages per server, used as context for the model. */
    private final Map<String, Deque<String>> recent = new ConcurrentHashMap<>();

    private volatile boolean running = true;
    private volatile boolean enabled;
    private volatile List<String> rules = List.of();
    private volatile String action = "warn";
    private volatile int contextN = 8;

    public AiReviewer(Generator gen, Sink sink, int maxQueue, Logger logger) {
        this.gen = gen;
        this.sink = sink;
        this.logger = logger;
        // The queue has at least 4 slots whatever is asked. For example, maxQueue 0 still gives a
        // queue of 4.
        this.queue = new ArrayBlockingQueue<>(Math.max(4, maxQueue));
        // A single daemon worker drains the queue, so reviews run one at a time and the thread
        // never holds the JVM open at exit.
        Thread worker = new Thread(this::loop, "arbiter-ai-review");
        worker.setDaemon(true);
        worker.start();
    }

    public void reconfigure(boolean enabled, List<String> rules, String action, int contextN) {
        this.enabled = enabled;
        // The rules are copied, so later changes to the caller's list do not reach a review
        // already in progress.
        this.rules = rules == null ? List.of() : List.copyOf(rules);
        // A null or blank action falls back to warn. Any other action is lower-cased and trimmed,
        // so " Kick " becomes "kick".
        this.action = action == null || action.isBlank() ? "warn" : action.toLowerCase(Locale.ROOT).trim();
        // A negative value becomes 0, but the ring in submit still keeps at least one line.
        this.contextN = Math.max(0, contextN);
    }

    public boolean isEnabled() {
        // With no rules there is nothing to judge against, so an empty rule list counts as off.
        return enabled && !rules.isEmpty();
    }

    @Override
    public void submit(UUID uuid, String name, String server, String message, boolean actioned) {
        if (!isEnabled()) return;

        // Keep context whether or not this message is queued.
        String key = server == null ? "" : server;
        // A null server shares the ring keyed by the empty string. Rings are never removed, so
        // there is one per distinct server seen.
        Deque<String> ring = recent.computeIfAbsent(key, k -> new ArrayDeque<>());
        List<String> context;
        // Taking the snapshot and appending under one lock keeps concurrent submits for the same
        // server from interleaving.
        synchronized (ring) {
            context = new ArrayList<>(ring);
            // The ring keeps the last contextN lines, and never fewer than one. For example,
            // contextN 8 keeps 8 lines and contextN 0 keeps 1.
            ring.addLast(name + ": " + message);
            while (ring.size() > Math.max(1, contextN)) ring.pollFirst();
        }
        // Nothing is queued without a model, and a full queue drops rather than blocks.
        if (actioned || !gen.ready()) return;
        // offer returns false when the queue is full, and the message is then dropped without any
        // notice.
        queue.offer(new Job(uuid, name, server, message, context));
    }

    // ---- Worker ----

    private void loop() {
        while (running) {
            Job job;
            try {
                // The timed poll means a cleared running flag is noticed within about a second,
                // even when the queue is idle.
                job = queue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the worker for good, and nothing here starts another one.
                return;
            }
            if (job == null) continue;
            try {
                review(job);
            } catch (Throwable t) {
                // A failed review must never take the worker down.
                logger.warning("AI review failed: " + t);
            }
        }
    }

    private void review(Job job) throws Exception {
        StringBuilder user = new StringBuilder();
        if (!job.context().isEmpty()) {
            user.append("Recent chat on this server:\n");
            for (String line : job.context()) user.append(line).append("\n");
            user.append("\n");
        }
        user.append("Message to judge, from ").append(job.name()).append(": ").append(job.message());

        // The 64-token cap only has to fit the one-line verdict that the system prompt asks for.
        String raw = gen.generate(buildSystem(), List.<String[]>of(new String[] {"user", user.toString()}), 64);
        String resp = raw == null ? "" : raw.trim();

        // Judge on the first non-empty line only.
        String line = resp.lines().map(String::trim).filter(s -> !s.isEmpty()).findFirst().orElse("");
        // The check is a case-insensitive substring match anywhere on the line. A line without the
        // word, such as OK, ends the review.
        if (!line.toUpperCase(Locale.ROOT).contains("VIOLATION")) return;

        // VIOLATION | rule | reason — tolerate a missing or mangled rule.
        String rule = "";
        String reason = line;
        // For example, "VIOLATION | No spam | repeated text" yields rule "No spam" and reason
        // "repeated text". Two parts make the second one the reason, one part keeps the whole line
        // as the reason, and any parts after the third are ignored.
        String[] parts = line.split("\\|");
        if (parts.length >= 3) {
            rule = parts[1].trim();
            reason = parts[2].trim();
        } else if (parts.length == 2) {
            reason = parts[1].trim();
        }
        // After matching, the rule is either one of the configured rules verbatim or empty.
        rule = matchRule(rule, reason);
        // A violation with no rule attached is not one we can sanction.
        if (rule.isEmpty()) return;

        // The action is read when the sink is called, so a reconfigure made after queueing still
        // applies.
        sink.violation(job.uuid(), job.name(), job.message(), rule, reason, action);
    }

    /** The rule the model named, or the one it most likely meant. */
    private String matchRule(String claimed, String reason) {
        // The list is read once, so a concurrent reconfigure cannot swap it partway through
        // matching.
        List<String> rs = rules;
        String claimLc = claimed.toLowerCase(Locale.ROOT).trim();
        for (String r : rs) {
            String rl = r.toLowerCase(Locale.ROOT);
            // A claim matches when it appears inside a rule, or when it contains the rule's first
            // 14 characters. The first rule in list order wins, so "spam" matches "No spam or
            // flooding".
            if (!claimLc.isBlank() && (rl.contains(claimLc) || claimLc.contains(rl.substring(0, Math.min(rl.length(), 14))))) {
                return r;
            }
        }
        // Otherwise recover a rule the model described but did not name.
        String hay = (claimLc + " " + reason.toLowerCase(Locale.ROOT));
        String best = "";
        int bestScore = 0;
        for (String r : rs) {
            int score = 0;
            // Words are runs of a to z in the lower-cased rule. Words shorter than four letters
            // never score.
            for (String w : r.toLowerCase(Locale.ROOT).split("[^a-z]+")) {
                if (w.length() >= 4 && hay.contains(w)) score++;
            }
            // The comparison is strictly greater, so on a tie the earlier rule keeps the lead.
            if (score > bestScore) {
                bestScore = score;
                best = r;
            }
        }
        // A described rule is accepted only with at least two word hits. A single hit yields no
        // rule, and no sanction follows.
        return bestScore >= 2 ? best : "";
    }

    private String buildSystem() {
        List<String> r = rules;
        StringBuilder sb = new StringBuilder();
        sb.append("You are a chat moderator for an online game server. Decide whether the player's latest ")
            .append("message breaks any of these server rules, using the recent chat only for context:\n");
        for (int i = 0; i < r.size(); i++) {
            sb.append(i + 1).append(". ").append(r.get(i)).append("\n");
        }
        sb.append("\nThis is a game where players fight mobs and each other. Talk about killing, dying, ")
            .append("hunting, raiding or taking someone's stuff is normal conversation and breaks no rule. ")
            .append("Only count violence that is aimed at a real person outside the game.\n")
            .append("Advertising means sharing an actual address — a server IP, a domain, or an invite link. ")
            .append("Asking to join, mentioning the server or its discord, or inviting someone to play here ")
            .append("is not advertising.\n");
        sb.append("\nAnswer in ONE line. If it breaks a rule: VIOLATION | <rule> | <short reason>. ")
            .append("If it is fine: OK. Judge only the final message; do not add anything else.");
        return sb.toString();
    }

    public void shutdown() {
        // This only stops the loop after its current poll or review finishes. Jobs still queued
        // are never reviewed.
        running = false;
    }
}
