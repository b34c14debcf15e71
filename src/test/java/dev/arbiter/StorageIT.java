/*
 * Checks both storage backends by starting the plugin and reading back the row a single join
 * writes to arbiter_player_net. The first test uses SQLite at the path Access.sqlite gives. The
 * second uses MySQL on loopback with fixed test credentials, starting from a database dropped and
 * created again.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** The store the plug-in keeps its records in: SQLite in its folder, or MySQL when configured. */
class StorageIT {
    @TempDir
    Path dir;

    @Test
    void sqliteInTheDataFolderByDefault() throws Exception {
        try (Console console = Arbiter.start(dir)) {
            // The + lets any run of spaces separate the label from the store type.
            Arbiter.expect(console, "Storage +SQLITE");
            console.line("join Steve 8.8.8.8");
            assertEquals(List.of("Steve", "8.8.8.8"),
                    Access.row(Access.sqlite(dir), "SELECT name, ip FROM arbiter_player_net"));
        }
    }

    @Test
    void mysqlWhenStorageTypeIsMysql() throws Exception {
        // Each run starts from an empty database. DROP DATABASE without IF EXISTS requires the
        // database to be there already.
        Access.sql(Access.MYSQL, "DROP DATABASE arbiter", "CREATE DATABASE arbiter");
        try (Console console = Arbiter.start(dir, "storage.type", "mysql", "storage.mysql.host", "127.0.0.1",
                "storage.mysql.user", "arbiter", "storage.mysql.password", "arbiter")) {
            Arbiter.expect(console, "Storage +MYSQL");
            console.line("join Steve 8.8.8.8");
            assertEquals(List.of("Steve", "8.8.8.8"), Access.row(Access.MYSQL, "SELECT name, ip FROM arbiter_player_net"));
        }
    }
}
