/*
 * Tests FolderCheck on a fresh temp folder: check and inspect both sort a bad target into an
 * IssueKind, and only check creates a folder that is missing. A file, or any path below a file, is
 * NOT_FOLDER; over-long names or paths are TOO_LONG; a missing folder under a mounted-volume
 * parent is NO_DRIVE.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.cleanup.FolderCheck.IssueKind;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderCheckTest {
    @TempDir
    Path dir;

    @Test
    void fileOrFileAboveIsNotAFolder() throws Exception {
        Path file = Files.writeString(dir.resolve("notes.txt"), "x");
        assertEquals(IssueKind.NOT_FOLDER, FolderCheck.check(file).kind());
        // A path below a file is reported with the file itself as the issue path, not the path
        // asked about.
        var below = FolderCheck.inspect(file.resolve("photos"));
        assertEquals(IssueKind.NOT_FOLDER, below.kind());
        assertEquals(file, below.path());
    }

    @Test
    void overLongNameOrPathIsTooLong() {
        assertEquals(IssueKind.TOO_LONG, FolderCheck.check(dir.resolve("a".repeat(256))).kind());
        // Each of the 25 levels is a 200-character name plus a separator, 5025 characters in all,
        // so no single name is too long and only the whole path trips the check.
        var deep = FolderCheck.check(dir.resolve(("b".repeat(200) + "/").repeat(25)));
        assertEquals(IssueKind.TOO_LONG, deep.kind());
        assertEquals("File name too long", deep.detail());
    }

    @Test
    void newFolderIsCreatedAndLeftEmpty() throws Exception {
        Path folder = dir.resolve("new/library");
        // inspect leaves the missing folder uncreated, while check creates it; Files.list below
        // would throw if check had not made it.
        assertNull(FolderCheck.inspect(folder));
        assertTrue(Files.notExists(folder));
        assertNull(FolderCheck.check(folder));
        try (var left = Files.list(folder)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void missingMountedDriveIsNoDrive() throws Exception {
        Path media = Path.of("/media");
        // Runs only where /media is a plain folder on the root file store, so a missing folder
        // under it stands for a drive that is not mounted.
        Assumptions.assumeTrue(Files.isDirectory(media)
                && Files.getFileStore(media).equals(Files.getFileStore(Path.of("/"))));
        Path drive = media.resolve("lansarex-missing-" + System.nanoTime());
        var issue = FolderCheck.check(drive.resolve("photos"));
        assertEquals(IssueKind.NO_DRIVE, issue.kind());
        // The issue names the missing drive folder, one level above photos, and check must not
        // create it.
        assertEquals(drive, issue.path());
        assertTrue(Files.notExists(drive));
    }
}
