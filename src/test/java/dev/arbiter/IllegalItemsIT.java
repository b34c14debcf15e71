/*
 * Checks the handling of items beyond the item policy. With the delete action and a linked staff
 * account, items are taken when the player leaves, recorded with ids, queued or handed back
 * through the panel's return endpoint, counted and then purged by command. With the default
 * action, the player is only reported, both on leaving and on joining again. Items are given by
 * console lines, and record ids are read straight from SQLite.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Items past the policy, taken at join or leave, and handed back from the panel. */
class IllegalItemsIT {
    @TempDir
    Path dir;

    @Test
    void deletedRecordedReturnedAndPurged() throws Exception {
        Platform platform = Platform.start(0);
        // Deleting rather than reporting is switched on, and the platform is needed to link Mod's
        // panel token.
        try (Console console = Arbiter.start(dir, "items.action", "delete", "central.url", platform.url())) {
            String token = Access.account(platform);
            console.line("join Mod 9.9.9.9");
            Access.link(console, platform, "Mod", token);
            String db = Access.sqlite(dir);

            // Taken when he leaves, then queued for his next join.
            console.line("join Steve 8.8.8.8");
            console.line("give Steve DIAMOND_SWORD sharpness:20");
            console.line("quit Steve");
            Arbiter.expect(console, "\\[Mod\\] .*Steve left with 1 illegal item\\(s\\) \\(Deleted\\): "
                    + "Diamond Sword \\(Sharpness level 20");
            Object first = Access.row(db, "SELECT id FROM arbiter_deleted_items").get(0);
            // Steve is offline, so the return is queued and handed over on his next join.
            assertTrue(Access.post(dir, "/api/items/return?ids=" + first, token).contains("queued"));
            console.line("join Steve 8.8.8.8");
            Arbiter.expect(console, "\\[Steve\\] .*Staff returned 1 item to you: Diamond Sword");

            // The returned sword passes the scan; a new stack is taken, and given back at once.
            console.line("give Steve DIAMOND_SWORD 5");
            console.line("quit Steve");
            Arbiter.expect(console, "\\[Mod\\] .*Steve left with 1 illegal item\\(s\\) \\(Deleted\\): "
                    + "Diamond Sword \\(a stack of 5");
            console.line("join Steve 8.8.8.8");
            Object second = Access.row(db, "SELECT id FROM arbiter_deleted_items WHERE amount = 5").get(0);
            // Steve is online now, so the answer says returned rather than queued.
            assertTrue(Access.post(dir, "/api/items/return?ids=" + second, token).contains("returned"));
            console.mark();
            console.line("quit Steve");
            // The given-back stack is not taken again when he leaves.
            assertNull(console.await("Steve left with", Duration.ofSeconds(1)));

            console.line("arbiter items");
            // Returning an item does not remove its record, so both are still counted until the
            // purge.
            Arbiter.expect(console, "\\[console\\] .*Illegal items on record: 2\\.");
            console.line("arbiter items purge confirm");
            Arbiter.expect(console, "\\[console\\] .*Forgot 2 illegal item record\\(s\\)\\.");
        } finally {
            platform.stop();
        }
    }

    @Test
    void reportedAgainWhenTheyJoinWithIt() throws Exception {
        // The default item action only reports, so the sword stays with Steve and is reported
        // again on his next join.
        try (Console console = Arbiter.start(dir)) {
            console.line("join Steve 8.8.8.8");
            console.line("give Steve DIAMOND_SWORD sharpness:20");
            console.line("quit Steve");
            Arbiter.expect(console, "Steve left carrying 1 illegal item\\(s\\): Diamond Sword");
            console.line("join Steve 8.8.8.8");
            Arbiter.expect(console, "Steve joined carrying 1 illegal item\\(s\\): Diamond Sword \\(Sharpness level 20");
        }
    }
}
