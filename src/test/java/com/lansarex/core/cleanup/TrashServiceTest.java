/*
 * Tests TrashService.free, which takes items with their scanned sizes and a library folder,
 * reports progress through a callback and polls a stop supplier. Moved files are listed in order
 * with their freed bytes, clashing names in the trash get a numbered suffix, and items that are
 * inside the library, changed in size, folders or gone are skipped with a reason. A file on a
 * different file store from the trash is refused, and on Linux the default service writes into the
 * freedesktop trash with a .trashinfo file.
 */
package com.lansarex.core.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.cleanup.TrashService.SkippedItem;
import com.lansarex.core.cleanup.TrashService.TrashDirectory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashServiceTest {
    @TempDir
    Path dir;

    @Test
    void movesIntoFolderKeepingClashingNames() throws Exception {
        Path trash = Files.createDirectories(dir.resolve("trash"));
        Files.writeString(trash.resolve("a.jpg"), "old");
        Path a = Files.writeString(dir.resolve("a.jpg"), "abc");
        Path b = Files.writeString(dir.resolve("b.jpg"), "12345");
        List<String> progress = new ArrayList<>();
        // The first item is given as x/../a.jpg, yet moved lists the normalised a, and a stop
        // supplier of false never stops the run.
        var result = new TrashService(new TrashDirectory(trash)).free(
                List.of(new LibraryItem(dir.resolve("x/../a.jpg"), 3), new LibraryItem(b, 5)),
                dir.resolve("library"), progress::add, () -> false);
        assertEquals(List.of(a, b), result.moved());
        // Freed bytes are the scanned sizes summed: 3 + 5 = 8, and progress is called once for
        // each of the two items.
        assertEquals(8, result.freedBytes());
        assertEquals(2, progress.size());
        assertEquals("old", Files.readString(trash.resolve("a.jpg")));
        // The trash already holds a.jpg, so the incoming file becomes "a (2).jpg" and the old one
        // is untouched.
        assertEquals("abc", Files.readString(trash.resolve("a (2).jpg")));
        assertTrue(Files.notExists(a) && Files.exists(trash.resolve("b.jpg")));
    }

    @Test
    void skipsWhatIsNotAsScannedAndStops() throws Exception {
        Path library = Files.createDirectories(dir.resolve("library"));
        Path inside = Files.writeString(library.resolve("in.jpg"), "abc");
        Path changed = Files.writeString(dir.resolve("changed.jpg"), "abcd");
        Path folder = Files.createDirectories(dir.resolve("folder"));
        Path last = Files.writeString(dir.resolve("last.jpg"), "abc");
        // Expected outcomes: in.jpg sits inside the library, changed.jpg is 4 bytes against 3
        // scanned, folder is a directory and gone.jpg does not exist.
        List<LibraryItem> items = List.of(new LibraryItem(inside, 3), new LibraryItem(changed, 3),
                new LibraryItem(folder, 0), new LibraryItem(dir.resolve("gone.jpg"), 3), new LibraryItem(last, 3));
        List<String> seen = new ArrayList<>();
        var result = new TrashService(new TrashDirectory(dir.resolve("trash"))).free(
                items, library, seen::add, () -> seen.size() == 4);
        assertEquals(List.of(new SkippedItem(inside, "inLibrary"), new SkippedItem(changed, "changed"),
                new SkippedItem(folder, "folder"), new SkippedItem(dir.resolve("gone.jpg"), "gone")),
                result.skipped());
        assertTrue(result.moved().isEmpty() && Files.exists(last));
    }

    @Test
    void fileOnAnotherDriveThanTheTrashIsRefused() throws Exception {
        Path shm = Path.of("/dev/shm");
        // Runs only where /dev/shm exists on a different file store from the temp folder.
        Assumptions.assumeTrue(Files.isDirectory(shm)
                && !Files.getFileStore(shm).equals(Files.getFileStore(dir)));
        Path file = Files.createTempFile(shm, "lansarex", ".jpg");
        try {
            assertEquals("otherDrive", new TrashService(new TrashDirectory(dir.resolve("trash"))).trashSkipReason(file));
        } finally {
            // The file lies outside the TempDir, so it is removed here by hand.
            Files.delete(file);
        }
    }

    @Test
    void freedesktopTrashGetsFileAndTrashInfo() throws Exception {
        // Linux only, with XDG_DATA_HOME unset, so the trash sits under the home folder at
        // .local/share/Trash.
        Assumptions.assumeTrue(System.getProperty("os.name").equals("Linux") && System.getenv("XDG_DATA_HOME") == null);
        Path home = Files.createDirectories(Path.of(System.getProperty("user.home")));
        // nanoTime keeps the name unique between runs, and the spaces test the escaping in the
        // info file.
        String name = "my photo " + System.nanoTime() + ".jpg";
        Path file = Files.writeString(Files.createTempDirectory(home, "source").resolve(name), "abc");
        var result = TrashService.defaultService().free(List.of(new LibraryItem(file, 3)), dir, path -> {}, () -> false);
        assertEquals(List.of(file), result.moved());
        Path trash = home.resolve(".local/share/Trash");
        String info = Files.readString(trash.resolve("info/" + name + ".trashinfo"));
        // Path= holds the raw URI path of the parent folder followed by the name with each space
        // written as %20.
        assertTrue(info.startsWith("[Trash Info]\nPath=" + file.getParent().toUri().getRawPath() + name.replace(" ", "%20") + "\n"));
        assertTrue(info.contains("\nDeletionDate=2"));
        assertEquals("abc", Files.readString(trash.resolve("files/" + name)));
    }
}
