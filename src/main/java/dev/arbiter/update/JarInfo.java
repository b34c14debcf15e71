package dev.arbiter.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The jar this copy of Arbiter was loaded from, and its bytes as they were then, so
 * {@link JarReloader} can tell a different jar on disk and put this one back.
 */
public final class JarInfo {

    private static File jar;
    private static byte[] loaded;

    private JarInfo() {
    }

    public static void rememberLoaded(File file) {
        jar = file;
        try {
            loaded = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            loaded = null;
        }
    }

    static File jar() {
        return jar;
    }

    static byte[] loaded() {
        return loaded;
    }
}
