package dev.arbiter.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
        try (Console console = Servers.start(dir)) {
            assertNotNull(console.await("Storage +SQLITE", Servers.WAIT));
            console.line("join Steve 8.8.8.8");
            assertEquals(List.of("Steve", "8.8.8.8"),
                    Servers.row(Servers.sqlite(dir), "SELECT name, ip FROM arbiter_player_net"));
        }
    }

    @Test
    void mysqlWhenStorageTypeIsMysql() throws Exception {
        try (var c = java.sql.DriverManager.getConnection(Servers.MYSQL);
             var tables = c.createStatement().executeQuery("SHOW TABLES")) {
            while (tables.next()) {
                c.createStatement().execute("DROP TABLE " + tables.getString(1));
            }
        }
        try (Console console = Servers.start(dir, "storage.type", "mysql", "storage.mysql.host", "127.0.0.1",
                "storage.mysql.user", "arbiter", "storage.mysql.password", "arbiter")) {
            assertNotNull(console.await("Storage +MYSQL", Servers.WAIT));
            console.line("join Steve 8.8.8.8");
            assertEquals(List.of("Steve", "8.8.8.8"), Servers.row(Servers.MYSQL, "SELECT name, ip FROM arbiter_player_net"));
        }
    }
}
