/*
 * Runs one server through config reloads and jar swaps. It edits mode and rereads the config. It
 * then replaces the jar on disk three times: with a copy set to another version, with a jar whose
 * main class is absent, and with bytes that are not a zip. After each, it checks that the plugin
 * reports the swap, the rollback or the refusal, and still answers commands. put() writes each
 * replacement beside the jar and moves it over; rewrite() copies the running jar with a new
 * version line.
 */
package dev.arbiter;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Job 4: /arbiter reload rereads the files; /arbiter reload jar swaps, verifies and rolls back. */
class ReloadIT {
    @Test
    void reloadRereadsTheFilesAndSwapsTheJarOnDisk(@TempDir Path dir) throws Exception {
        try (Console console = Arbiter.start(dir)) {
            // The built jar's file name comes from the arbiter.jar system property; the copy of
            // that name under plugins/ is the one replaced.
            Path jar = dir.resolve("plugins").resolve(Path.of(System.getProperty("arbiter.jar")).getFileName());
            Arbiter.set(dir, "mode", "enforce");
            console.line("arbiter reload");
            Arbiter.expect(console, "Configuration reloaded\\. Mode: Enforce\\.");
            console.line("arbiter reload jar");
            // Nothing has changed yet, so a jar reload reports the disk jar as the running one.
            Arbiter.expect(console, "The jar on disk is the one running\\.");

            put(jar, out -> rewrite(jar, out, "1.0.1"));
            console.line("arbiter reload");
            Arbiter.expect(console, "A different jar is on disk \\(1\\.0\\.1\\)");
            console.line("arbiter reload jar");
            Arbiter.expect(console, "Now running 1\\.0\\.1\\. Verified running\\.");
            // A command answered after the swap shows the 1.0.1 jar is serving.
            console.line("arbiter consent");
            Arbiter.expect(console, "terms were accepted by CONSOLE");

            // Only a plugin.yml, naming a main class the jar lacks, so 9.9 fails to start and the
            // 1.0.1 jar has to be put back.
            put(jar, out -> {
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    zip.putNextEntry(new ZipEntry("plugin.yml"));
                    zip.write("name: Arbiter\nmain: dev.arbiter.Missing\nversion: 9.9\n".getBytes(StandardCharsets.UTF_8));
                }
            });
            console.line("arbiter reload jar");
            Arbiter.expect(console, "9\\.9 did not start .*, so the previous jar was put back");
            Arbiter.expect(console, "Still on 1\\.0\\.1\\. Nothing was lost\\.");

            // Not a zip at all, so it is refused as unloadable, and the running plugin is never
            // disabled.
            put(jar, out -> out.write("not a jar".getBytes(StandardCharsets.UTF_8)));
            console.line("arbiter reload jar");
            Arbiter.expect(console, "The jar on disk is not a plugin that can be loaded\\.");
            Arbiter.expect(console, "Still on 1\\.0\\.1, still moderating\\. Nothing was disabled\\.");
            // Marking first keeps the earlier consent reply from satisfying this expect.
            console.mark();
            console.line("arbiter consent");
            Arbiter.expect(console, "terms were accepted by CONSOLE");
        }
    }

    /**
     * Lets the writing lambdas throw IOException, which OutputStream and ZipOutputStream writes
     * declare.
     */
    private interface Writer {
        void to(OutputStream out) throws IOException;
    }

    /** Replaces the jar as an upload would: written beside it, then moved over it. */
    private static void put(Path jar, Writer content) throws IOException {
        // A fixed sibling name, overwritten by each call and consumed by the move.
        Path next = jar.resolveSibling("upload.tmp");
        try (OutputStream out = Files.newOutputStream(next)) {
            content.to(out);
        }
        // The jar already exists, so the move needs REPLACE_EXISTING or it throws.
        Files.move(next, jar, REPLACE_EXISTING);
    }

    /** The running jar with another version in its plugin.yml. */
    private static void rewrite(Path jar, OutputStream out, String version) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar)); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Copies every entry in order under a fresh ZipEntry, so none of the old entry's size
            // fields carry over to the rewritten plugin.yml.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                byte[] bytes = in.readAllBytes();
                // (?m) makes ^ match at each line start, so the first "version: ..." line becomes,
                // for example, "version: 1.0.1". Every other entry is copied byte for byte.
                zip.write(entry.getName().equals("plugin.yml")
                        ? new String(bytes, StandardCharsets.UTF_8).replaceFirst("(?m)^version: .*", "version: " + version)
                                .getBytes(StandardCharsets.UTF_8) : bytes);
            }
        }
    }
}
