/*
 * Reports on a timer, on a daemon thread of its own. Chat lines are queued from any thread through
 * publish. On each tick, send drains the queue and adds the server name, mode, version, head count
 * and the network rows from the store. It posts all of this as one report through CentralClient.
 * The reporting starts in the constructor and stops only at shutdown.
 */
package dev.arbiter.central;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arbiter.store.ViolationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Sends this server's live stats and its chat to the hosted platform's network page, every
 * interval, on a thread of its own.
 */
public final class CentralReporter {

    /** Chat lines held between reports; past this, new lines are dropped. */
    private static final int MAX_BUFFERED = 1000;

    private final ViolationStore store;
    private final Supplier<String> serverName;
    private final Supplier<String> mode;
    private final String version;
    private final IntSupplier online;
    private final LongSupplier onlineCutoffMillis;
    private final CentralClient client;
    private final Logger logger;
    /**
     * A bounded queue: offer returns false instead of waiting when the queue holds MAX_BUFFERED
     * lines, which is how publish drops overflow without blocking.
     */
    private final BlockingQueue<ViolationStore.ChatEntry> chat = new ArrayBlockingQueue<>(MAX_BUFFERED);
    /**
     * A daemon thread, so a pending report never keeps the JVM from exiting.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Arbiter platform reporter");
        thread.setDaemon(true);
        return thread;
    });

    public CentralReporter(ViolationStore store, Supplier<String> serverName, Supplier<String> mode,
                           String version, IntSupplier online, LongSupplier onlineCutoffMillis,
                           int intervalSeconds, CentralClient client, Logger logger) {
        this.store = store;
        this.serverName = serverName;
        this.mode = mode;
        this.version = version;
        this.online = online;
        this.onlineCutoffMillis = onlineCutoffMillis;
        this.client = client;
        this.logger = logger;
        // The constructor starts reporting. The first report goes one interval after construction,
        // and later ones go every interval, measured from start to start.
        timer.scheduleAtFixedRate(this::send, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /** Buffers a chat line for the next report; never blocks. */
    public void publish(ViolationStore.ChatEntry entry) {
        chat.offer(entry);
    }

    public void shutdown() {
        // Interrupts a report in progress and cancels later ones. Chat still buffered is never
        // sent.
        timer.shutdownNow();
    }

    private void send() {
        List<ViolationStore.ChatEntry> lines = new ArrayList<>();
        // drainTo moves every buffered line out of the queue, so each line goes into at most one
        // report. Lines published while this runs wait for the next tick.
        chat.drainTo(lines);
        JsonObject report = new JsonObject();
        report.addProperty("p_name", serverName.get());
        report.addProperty("p_mode", mode.get());
        report.addProperty("p_version", version);
        report.addProperty("p_online", online.getAsInt());
        // Every server of the network seen since the cutoff, with its head count.
        JsonArray network = new JsonArray();
        for (ViolationStore.ServerOnline server : store.onlineNow(onlineCutoffMillis.getAsLong())) {
            JsonObject row = new JsonObject();
            row.addProperty("server", server.server());
            row.addProperty("players", server.players());
            network.add(row);
        }
        report.add("p_network", network);
        // The chat entries are written with Gson's default reflection, field by field.
        report.add("p_chat", new Gson().toJsonTree(lines));
        // The drained lines are not put back into the queue, so a report that fails loses its chat
        // for good.
        if (!client.report(report)) {
            logger.fine("Platform report not delivered; " + lines.size() + " chat line(s) dropped.");
        }
    }
}
