package dev.arbiter.web;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live server-sent events for the panel. This fans state-change notices out to
 * every connected client.
 */
public final class WebEvents {

    /**
     * A concurrent set lets stream handlers register and unregister while a publish is iterating.
     */
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();

    /** A single open {@code text/event-stream} connection. */
    static final class Client {
        private final OutputStream out;

        Client(OutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized so a send and a ping on the same stream never interleave their bytes; the
         * blank line ends the SSE event.
         */
        synchronized void send(String data) throws IOException {
            out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** An SSE comment line — keeps the connection warm without data. */
        synchronized void ping() throws IOException {
            out.write(":ping\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * A failed write does not remove the client; it stays registered until unregister is
         * called.
         */
        void trySend(String data) {
            try {
                send(data);
            } catch (IOException ignored) {
                // a failed send to a dropped client is ignored
            }
        }
    }

    /**
     * Publishes a pre-built JSON payload verbatim to every connected client. No-op
     * without listeners.
     */
    public void publishRaw(String json) {
        if (clients.isEmpty()) return;
        // Iteration is weakly consistent, so clients joining or leaving mid-loop cause no
        // ConcurrentModificationException.
        for (Client c : clients) c.trySend(json);
    }

    Client register(OutputStream out) {
        Client c = new Client(out);
        clients.add(c);
        return c;
    }

    void unregister(Client c) {
        clients.remove(c);
    }

    /** Number of currently-connected stream clients. */
    public int clientCount() {
        return clients.size();
    }
}
