package dev.arbiter.inference;

/**
 * A message classifier.
 *
 * <p>Built-in providers are selected by key in {@link InferenceProviders}.
 */
public interface InferenceProvider extends AutoCloseable {

    /** Short identifier, e.g. "local" or "onnx". */
    String id();

    /** Classifies a single message. */
    InferenceResult classify(String message);

    /** Releases model sessions. Default no-op. */
    @Override
    default void close() {}
}
