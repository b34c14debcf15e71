/*
 * Runs greedy text generation for a chat model through ONNX Runtime. load reads layer and head
 * sizes from a JSON config, builds the tokenizer with marker ids derived from the end-of-sequence
 * id, and opens a session. generate encodes the system prompt and turns as chat markup, then
 * loops: each step feeds the new tokens, their positions, an all-ones mask and every layer's
 * cached keys and values. It picks the highest logit at the last position and replaces the cache
 * with the returned present tensors. It stops at the end marker or the token cap and decodes the
 * collected ids; generate is synchronized, so calls on one instance run one at a time.
 */
package dev.arbiter.inference.chat;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Loads and drives a chat model with a raw ONNX Runtime session. Generation
 * manages its own key/value cache: each step feeds only the newly-appended
 * tokens plus the per-layer cache.
 */
public final class LocalChatModel implements AutoCloseable {

    /**
     * Stands for the empty cache at the first step, where pastLen is 0 and the shape [1, kvHeads,
     * 0, headDim] holds no elements.
     */
    private static final float[] EMPTY = new float[0];

    private final OrtEnvironment env;
    private final OrtSession session;
    private final BytePairTokenizer tok;
    /**
     * layers, kvHeads and headDim fix the cache tensor shape for every step.
     */
    private final int layers;
    private final int kvHeads;
    private final int headDim;

    private LocalChatModel(OrtEnvironment env, OrtSession session, BytePairTokenizer tok,
                           int layers, int kvHeads, int headDim) {
        this.env = env;
        this.session = session;
        this.tok = tok;
        this.layers = layers;
        this.kvHeads = kvHeads;
        this.headDim = headDim;
    }

    /** Loads the model + tokenizer from the given paths. */
    public static LocalChatModel load(Path modelOnnx, Path vocabJson, Path merges,
                                      Path configJson, Logger logger) throws Exception {
        JsonObject cfg = JsonParser.parseString(Files.readString(configJson)).getAsJsonObject();
        int layers = cfg.get("num_hidden_layers").getAsInt();
        int kvHeads = cfg.get("num_key_value_heads").getAsInt();
        int heads = cfg.get("num_attention_heads").getAsInt();
        // Without head_dim the size is hidden_size / heads by integer division, e.g. 896 / 14 =
        // 64.
        int headDim = cfg.has("head_dim") ? cfg.get("head_dim").getAsInt()
                : cfg.get("hidden_size").getAsInt() / heads;
        int eos = cfg.has("eos_token_id") ? cfg.get("eos_token_id").getAsInt() : 2;

        // The start marker falls back to eos - 1 and the end marker to eos, unless the vocabulary
        // holds its own marker strings.
        BytePairTokenizer tok = BytePairTokenizer.load(vocabJson, merges, eos - 1, eos);

        OrtEnvironment env = OrtEnvironment.getEnvironment();
        OrtSession session;
        // The options are only read while the session is made, so they are released right after.
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            opts.setInterOpNumThreads(1);
            opts.setIntraOpNumThreads(2);
            session = env.createSession(modelOnnx.toString(), opts);
        }
        logger.fine("Chat model loaded (" + layers + " layers, " + kvHeads + " kv-heads). inputs="
                + session.getInputNames() + " outputs=" + session.getOutputNames());
        return new LocalChatModel(env, session, tok, layers, kvHeads, headDim);
    }

    /**
     * Generates a reply for the given system prompt and conversation turns.
     *
     * @param system  the system prompt
     * @param turns   conversation turns as {role, content} pairs
     * @param maxNewTokens hard cap on generated tokens
     */
    public synchronized String generate(String system, List<String[]> turns, int maxNewTokens)
            throws OrtException {
        int[] cur = buildPrompt(system, turns);
        float[][] pastK = new float[layers][];
        float[][] pastV = new float[layers][];
        Arrays.fill(pastK, EMPTY);
        Arrays.fill(pastV, EMPTY);
        int pastLen = 0;
        List<Integer> generated = new ArrayList<>();

        // A cap of zero or less skips the loop and returns an empty string.
        for (int step = 0; step < maxNewTokens; step++) {
            int seq = cur.length;
            // Example with a 20-token prompt: step 0 has seq 20, pastLen 0 and total 20; step 1
            // has seq 1, pastLen 20, total 21 and position id 20.
            int total = pastLen + seq;
            Map<String, OnnxTensor> inputs = new HashMap<>();
            try {
                long[] ids = new long[seq];
                long[] pos = new long[seq];
                for (int i = 0; i < seq; i++) {
                    ids[i] = cur[i];
                    pos[i] = pastLen + i;
                }
                long[] mask = new long[total];
                Arrays.fill(mask, 1L);

                inputs.put("input_ids",
                        OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[]{1, seq}));
                inputs.put("attention_mask",
                        OnnxTensor.createTensor(env, LongBuffer.wrap(mask), new long[]{1, total}));
                inputs.put("position_ids",
                        OnnxTensor.createTensor(env, LongBuffer.wrap(pos), new long[]{1, seq}));
                // The cache arrays from the previous step hold exactly kvHeads * pastLen * headDim
                // floats, matching this shape.
                long[] kvShape = {1, kvHeads, pastLen, headDim};
                for (int l = 0; l < layers; l++) {
                    inputs.put("past_key_values." + l + ".key",
                            OnnxTensor.createTensor(env, FloatBuffer.wrap(pastK[l]), kvShape));
                    inputs.put("past_key_values." + l + ".value",
                            OnnxTensor.createTensor(env, FloatBuffer.wrap(pastV[l]), kvShape));
                }

                int nextId;
                // flat4d copies the present tensors into new arrays before the result is closed,
                // so the cache outlives the result.
                try (OrtSession.Result res = session.run(inputs)) {
                    nextId = argmax(lastRow(res, seq));
                    for (int l = 0; l < layers; l++) {
                        pastK[l] = flat4d(res.get("present." + l + ".key").orElseThrow());
                        pastV[l] = flat4d(res.get("present." + l + ".value").orElseThrow());
                    }
                }
                pastLen = total;

                // The end marker ends generation and is not added to the reply.
                if (nextId == tok.imEnd) break;
                generated.add(nextId);
                // Later steps feed only the newest token, because everything earlier is in the
                // cache.
                cur = new int[]{nextId};
            } finally {
                // Input tensors are closed on every step, including when the run throws.
                inputs.values().forEach(OnnxTensor::close);
            }
        }
        return tok.decode(generated).trim();
    }

    /**
     * Each message becomes im_start, "role\ncontent", im_end, "\n"; each turn gives its role in
     * t[0] and its content in t[1].
     */
    private int[] buildPrompt(String system, List<String[]> turns) {
        List<Integer> ids = new ArrayList<>();
        appendMessage(ids, "system", system);
        for (String[] t : turns) {
            appendMessage(ids, t[0], t[1]);
        }
        // Open the assistant turn for the model to complete.
        ids.add(tok.imStart);
        ids.addAll(tok.encode("assistant\n"));
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    private void appendMessage(List<Integer> ids, String role, String content) {
        ids.add(tok.imStart);
        ids.addAll(tok.encode(role + "\n" + content));
        ids.add(tok.imEnd);
        ids.addAll(tok.encode("\n"));
    }

    /** @return the logits row for the final token: [vocab] */
    private static float[] lastRow(OrtSession.Result res, int seq) throws OrtException {
        // Logits are [1][seq][vocab]; row seq - 1 scores the token that follows the last fed
        // token.
        float[][][] logits = (float[][][]) res.get("logits").orElseThrow().getValue();
        return logits[0][seq - 1];
    }

    /**
     * Strict comparison keeps the lowest index on ties; an empty array yields 0.
     */
    private static int argmax(float[] v) {
        int best = 0;
        for (int i = 1; i < v.length; i++) {
            if (v[i] > v[best]) best = i;
        }
        return best;
    }

    /** Flattens [1][heads][seq][headDim] into a row-major float[]. */
    private static float[] flat4d(OnnxValue value) throws OrtException {
        float[][][][] a = (float[][][][]) value.getValue();
        // Row-major order matches how the flat array is wrapped with kvShape on the next step,
        // e.g. for [1][2][3][4] element [0][h][s][d] lands at h*12 + s*4 + d.
        if (a.length == 0 || a[0].length == 0) return EMPTY;
        int d1 = a[0].length, d2 = a[0][0].length, d3 = a[0][0][0].length;
        float[] out = new float[d1 * d2 * d3];
        int k = 0;
        for (float[][] x : a[0])
            for (float[] y : x)
                for (float z : y) out[k++] = z;
        return out;
    }

    @Override
    public void close() {
        // Any exception from closing the session is swallowed, so close never throws.
        try {
            session.close();
        } catch (Exception ignored) {
        }
    }
}
