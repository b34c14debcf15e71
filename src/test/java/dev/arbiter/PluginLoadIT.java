package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** The built plug-in jar in the stand-in server's plugins folder. */
class PluginLoadIT {
    @Test
    void theServerSaysWhyThePluginCannotLoad(@TempDir Path dir) throws Exception {
        Path jar = Path.of(System.getProperty("arbiter.jar"));
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()));
        try (Console console = Console.start(dir)) {
            assertNotNull(console.await("\\[SEVERE\\] Could not load 'Arbiter-.*\\.jar' in folder 'plugins': "
                    + "Cannot find main class 'dev\\.arbiter\\.ArbiterPlugin'", Duration.ofSeconds(10)));
        }
    }
}
