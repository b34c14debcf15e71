/*
 * Starts the plugin with metrics.enabled and checks the console line reporting metrics on. It also
 * checks that plugins/bStats/config.yml was written with enabled true and a serverUuid.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Job 6: bStats starts when metrics.enabled is on (nothing can be sent from here). */
class MetricsIT {
    @Test
    void bStatsStarts(@TempDir Path dir) throws Exception {
        try (Console console = Arbiter.start(dir, "metrics.enabled", true)) {
            // expect takes a regex, so the parentheses are escaped, and " +" allows any run of
            // spaces before On.
            Arbiter.expect(console, "Metrics +On \\(bStats\\)");
            YamlConfiguration bstats = YamlConfiguration.loadConfiguration(dir.resolve("plugins/bStats/config.yml").toFile());
            assertTrue(bstats.getBoolean("enabled", false));
            assertNotNull(bstats.getString("serverUuid"));
        }
    }
}
