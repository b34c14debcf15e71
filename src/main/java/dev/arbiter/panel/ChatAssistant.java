package dev.arbiter.panel;

import dev.arbiter.inference.chat.LocalChatModel;
import dev.arbiter.util.Downloads;

import java.io.File;
import java.util.List;

/**
 * Owns the optional on-device review model, an ONNX chat model run locally.
 *
 * <p>{@link #ready} reports whether the model is loaded; until it is, {@link #generate} fails fast.
 *
 * <p>The model and its tokenizer live in the plugin's {@code chat-model/} folder and are
 * downloaded once on demand.
 */
public final class ChatAssistant {
    /** Public model the chat assistant runs on, a small ONNX instruct model, ~500MB. */
    private static final String CHAT_BASE =
            "https://huggingface.co/onnx-community/Qwen2.5-0.5B-Instruct/resolve/main/";
    private static final String CHAT_MODEL_URL = CHAT_BASE + "onnx/model_quantized.onnx";
    private static final String CHAT_VOCAB_URL = CHAT_BASE + "vocab.json";
    private static final String CHAT_MERGES_URL = CHAT_BASE + "merges.txt";
    private static final String CHAT_CONFIG_URL = CHAT_BASE + "config.json";

    private final PanelHost host;
    /** The loaded chat model, or null until the one-time download + load has finished. */
    private volatile LocalChatModel chatModel;
    private volatile boolean chatLoading;

    public ChatAssistant(PanelHost host) {
        this.host = host;
    }

    // ── model lifecycle ──────────────────────────────────────────────────────

    /** Whether the chat model is loaded and ready to generate. */
    public boolean ready() {
        return chatModel != null;
    }

    /**
     * Generate a reply. Heavy (model forward passes) — call it off the server thread. Fails
     * fast if the {@linkplain #ready() model} is not loaded.
     *
     * @param system    the system prompt
     * @param turns     [role,text] pairs, oldest → newest
     * @param maxTokens hard cap on reply length
     */
    public String generate(String system, List<String[]> turns, int maxTokens) throws Exception {
        // Read the volatile field once so the null check and the call use the same instance.
        LocalChatModel m = chatModel;
        if (m == null) {
            throw new IllegalStateException("model not loaded");
        }
        return m.generate(system, turns, maxTokens);
    }

    /** Release the model's native inference state; {@link #ready} is false afterwards. */
    public void close() {
        LocalChatModel m = chatModel;
        chatModel = null;
        if (m != null) {
            m.close();
        }
    }

    /**
     * Kick off the one-time model download + load on the async pool. Returns at once; the model
     * comes up in the background. A no-op once {@link #ready} or while a load is running.
     */
    public synchronized void ensureLoaded() {
        // Runs under the monitor, so two callers cannot both pass this check and start two
        // downloads.
        if (chatModel != null || chatLoading) {
            return;
        }
        chatLoading = true;
        host.runAsync(() -> {
            try {
                File dir = new File(host.dataFolder(), "chat-model");
                File model = new File(dir, "model.onnx");
                File vocab = new File(dir, "vocab.json");
                File merges = new File(dir, "merges.txt");
                File config = new File(dir, "config.json");
                // A missing file of any of the four triggers a download of all four, so files left
                // behind by an earlier failed attempt are fetched again.
                if (!(model.isFile() && vocab.isFile() && merges.isFile() && config.isFile())) {
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IllegalStateException("could not create " + dir);
                    }
                    host.logger().info("Downloading the AI-review model (~500MB, first run only)…");
                    Downloads.to(CHAT_CONFIG_URL, config);
                    Downloads.to(CHAT_VOCAB_URL, vocab);
                    Downloads.to(CHAT_MERGES_URL, merges);
                    // The large model file is fetched last, after the three small files.
                    Downloads.to(CHAT_MODEL_URL, model);
                }
                host.logger().info("Loading the AI-review model…");
                // The volatile write makes the loaded model visible to ready() and generate() on
                // other threads.
                chatModel = LocalChatModel.load(model.toPath(), vocab.toPath(), merges.toPath(), config.toPath(),
                        host.logger());
                host.logger().info("AI-review model ready.");
            } catch (Throwable t) {
                host.logger().warning("AI-review model load failed: " + t);
            } finally {
                // Clearing the flag lets a later ensureLoaded() retry after a failed load.
                chatLoading = false;
            }
        });
    }
}
