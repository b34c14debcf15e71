package dev.arbiter.inference;

/**
 * Tries its primary provider and falls back to another when the primary reports
 * no result available. Typically ONNX → local.
 *
 * <p>{@code close()} closes both providers, the fallback even when closing the
 * primary throws.
 */
public final class FallbackInferenceProvider implements InferenceProvider {

    private final InferenceProvider primary;
    private final InferenceProvider fallback;

    public FallbackInferenceProvider(InferenceProvider primary, InferenceProvider fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public String id() {
        // For example "onnx->local".
        return primary.id() + "->" + fallback.id();
    }

    @Override
    public InferenceResult classify(String message) {
        InferenceResult result = primary.classify(message);
        // The fallback runs only when the primary reports unavailable. An available result with no
        // scores is returned as it is, and exceptions from the primary propagate.
        return result.available() ? result : fallback.classify(message);
    }

    @Override
    public void close() {
        try {
            primary.close();
        } finally {
            fallback.close();
        }
    }
}
