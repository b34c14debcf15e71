/*
 * Loads an ONNX text classifier from a directory and scores messages against moderation
 * categories. load checks for the model and vocabulary files, builds the tokenizer, reads optional
 * label names (falling back to six defaults), maps each label to a Category and opens a session.
 * classify tokenizes the message, builds input tensors that match the input names the model
 * declares, runs the session, and turns each logit into a sigmoid probability keyed by that
 * label's category. classify is synchronized, so concurrent callers take turns on the one shared
 * session and tokenizer, and close releases the session before the environment.
 */
package dev.arbiter.inference.onnx;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceProvider;
import dev.arbiter.inference.InferenceResult;

import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class OnnxInferenceProvider implements InferenceProvider {
    /**
     * Labels used when labels.txt is absent or empty; their order must match the model's output
     * columns, because logit i is paired with label i.
     */
    private static final String[] DEFAULT_LABELS =
            {"toxic", "severe_toxic", "obscene", "threat", "insult", "identity_hate"};

    private final OrtEnvironment env;
    private final OrtSession session;
    private final WordPieceTokenizer tokenizer;
    /**
     * One entry per output column, at the same index as the logits; a null entry marks a label
     * with no category, and classify skips it.
     */
    private final Category[] labelCategories;
    /**
     * Input names the model declares, read once at construction; classify uses them to decide
     * which optional tensors to build, and inputName uses them to resolve the actual keys.
     */
    private final Set<String> inputNames;
    private final Logger logger;

    private OnnxInferenceProvider(OrtEnvironment env, OrtSession session, WordPieceTokenizer tokenizer,
                                  Category[] labelCategories, Logger logger) {
        this.env = env;
        this.session = session;
        this.tokenizer = tokenizer;
        this.labelCategories = labelCategories;
        this.inputNames = session.getInputNames();
        this.logger = logger;
    }

    /**
     * Requires model.onnx and vocab.txt in dir or throws IllegalStateException; maxLen goes to the
     * tokenizer, and I/O or session-creation failures propagate to the caller.
     */
    public static OnnxInferenceProvider load(Path dir, int maxLen, Logger logger) throws Exception {
        Path model = dir.resolve("model.onnx");
        Path vocab = dir.resolve("vocab.txt");
        if (!Files.isRegularFile(model) || !Files.isRegularFile(vocab)) {
            throw new IllegalStateException("model.onnx and/or vocab.txt not found in " + dir);
        }
        WordPieceTokenizer tokenizer = WordPieceTokenizer.load(vocab, maxLen);

        String[] labels = DEFAULT_LABELS;
        Path labelsFile = dir.resolve("labels.txt");
        if (Files.isRegularFile(labelsFile)) {
            List<String> lines = Files.readAllLines(labelsFile);
            // If the file has lines but every one is blank, labels ends up empty, so no categories
            // exist and classify puts no scores.
            if (!lines.isEmpty()) {
                labels = lines.stream().map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
            }
        }
        Category[] categories = new Category[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // Unrecognised label names map to null and are later ignored.
            categories[i] = mapLabel(labels[i]);
        }

        OrtEnvironment env = OrtEnvironment.getEnvironment();
        OrtSession session = env.createSession(model.toString(), new OrtSession.SessionOptions());
        logger.fine("ONNX model loaded from " + dir + " (" + labels.length + " labels)");
        return new OnnxInferenceProvider(env, session, tokenizer, categories, logger);
    }

    @Override
    public String id() {
        return "onnx";
    }

    @Override
    public synchronized InferenceResult classify(String message) {
        // Null or blank input returns EMPTY without running the model.
        if (message == null || message.isBlank()) {
            return InferenceResult.EMPTY;
        }
        WordPieceTokenizer.Encoded enc = tokenizer.encode(message);
        // A batch of one message: 128 encoded tokens give shape {1, 128}, which all input tensors
        // share.
        long[] shape = {1, enc.inputIds().length};

        // Tensors are collected here so the finally block can close every one created, even if a
        // later step throws.
        Map<String, OnnxTensor> inputs = new HashMap<>();
        try {
            inputs.put(inputName("input_ids"), OnnxTensor.createTensor(env, LongBuffer.wrap(enc.inputIds()), shape));
            // The attention mask is sent only when some model input name contains "attention".
            if (inputNames.stream().anyMatch(n -> n.contains("attention"))) {
                inputs.put(inputName("attention_mask"),
                        OnnxTensor.createTensor(env, LongBuffer.wrap(enc.attentionMask()), shape));
            }
            if (inputNames.stream().anyMatch(n -> n.contains("token_type"))) {
                inputs.put(inputName("token_type_ids"),
                        OnnxTensor.createTensor(env, LongBuffer.wrap(new long[enc.inputIds().length]), shape));
            }
            try (OrtSession.Result output = session.run(inputs)) {
                // Reads the first output as a [batch][labels] float matrix and takes row 0, the
                // only row in the batch.
                float[] logits = ((float[][]) output.get(0).getValue())[0];
                InferenceResult.Builder builder = InferenceResult.builder();
                // Stops at the shorter of the logits and the label list, so a count mismatch drops
                // the extra entries instead of indexing out of range.
                for (int i = 0; i < logits.length && i < labelCategories.length; i++) {
                    if (labelCategories[i] != null) {
                        // A logit of 2.0 becomes about 0.88 and a logit of 0 becomes 0.5.
                        builder.put(labelCategories[i], sigmoid(logits[i]));
                    }
                }
                return builder.build();
            }
        } catch (Throwable t) {
            logger.warning("ONNX classify failed: " + t.getMessage());
            return InferenceResult.EMPTY;
        } finally {
            inputs.values().forEach(OnnxTensor::close);
        }
    }

    /**
     * Resolution order: an exact name match, then the first name containing the role's keyword
     * ("attention", "token_type", otherwise "input"), then the role itself; for example,
     * "input_ids" resolves to "input_ids:0" when that is the declared name.
     */
    private String inputName(String role) {
        for (String name : inputNames) {
            if (name.equals(role)) {
                return name;
            }
        }
        String needle = role.contains("attention") ? "attention"
                : role.contains("token_type") ? "token_type" : "input";
        return inputNames.stream().filter(n -> n.contains(needle)).findFirst().orElse(role);
    }

    @Override
    public void close() {
        // Each close is wrapped separately, so a failure closing the session still lets the
        // environment close.
        try {
            session.close();
        } catch (Exception ignored) {
        }
        try {
            env.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The logistic function maps any logit into the range 0 to 1.
     */
    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    /**
     * Matching is case-insensitive and several names share a category, so "obscene" and "insult"
     * both become TOXICITY; any other name gives null.
     */
    private static Category mapLabel(String label) {
        return switch (label.toLowerCase()) {
            case "toxic", "severe_toxic", "toxicity", "obscene", "insult" -> Category.TOXICITY;
            case "harassment" -> Category.HARASSMENT;
            case "identity_hate", "identity_attack", "hate" -> Category.HATE;
            case "threat", "threats" -> Category.THREATS;
            case "sexual_explicit", "sexual" -> Category.SEXUAL;
            case "self_harm", "self-harm" -> Category.SELF_HARM;
            case "spam" -> Category.SPAM;
            default -> null;
        };
    }
}
