package dev.arbiter.inference;

import dev.arbiter.inference.onnx.OnnxInferenceProvider;

import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Builds the configured provider, wrapped so it degrades to the local
 * classifier when it has no result.
 */
public final class InferenceProviders {

    private InferenceProviders() {}

    /**
     * Creates the configured provider with the bundled local classifier behind
     * it, or the local classifier alone when that is what was configured.
     */
    public static InferenceProvider build(String providerType, Path modelDir, int onnxMaxLen, Logger log) {
        InferenceProvider primary = create(providerType, modelDir, onnxMaxLen, log);
        // The local provider is not wrapped, which avoids a local->local chain. This also covers
        // an unknown key and a failed ONNX load, since both return the local provider.
        if (primary instanceof LocalInferenceProvider) {
            return primary;
        }
        return new FallbackInferenceProvider(primary, new LocalInferenceProvider());
    }

    private static InferenceProvider create(String providerType, Path modelDir, int onnxMaxLen, Logger log) {
        // Null means local. Case and surrounding spaces are ignored, so " ONNX " selects onnx; the
        // warning quotes the string as given.
        String key = providerType == null ? "local" : providerType.toLowerCase(Locale.ROOT).trim();

        return switch (key) {
            case "onnx" -> onnx(modelDir, onnxMaxLen, log);
            case "local" -> new LocalInferenceProvider();
            default -> {
                log.warning("Unknown inference provider '" + providerType + "', using local");
                yield new LocalInferenceProvider();
            }
        };
    }

    private static InferenceProvider onnx(Path modelDir, int maxLen, Logger log) {
        try {
            // The catch covers a missing runtime too, not just a missing model.
            return OnnxInferenceProvider.load(modelDir, maxLen, log);
        } catch (Throwable t) {
            log.warning("ONNX model load failed (" + t.getMessage() + "). "
                    + "Put model.onnx + vocab.txt in " + modelDir + ". Falling back to local.");
            return new LocalInferenceProvider();
        }
    }
}
