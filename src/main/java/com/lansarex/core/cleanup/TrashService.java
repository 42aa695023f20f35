package com.lansarex.core.cleanup;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Moves originals that are safely in the library to the trash: the system's own trash through
 * java.awt.Desktop, the freedesktop trash in the user's data folder, or a plain folder.
 */
public final class TrashService {
    private static final DateTimeFormatter DELETION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** The trash folder, or null for the system's own trash. */
    private final TrashDirectory directory;
    /** Whether the folder is a freedesktop trash: the file goes to files/, its origin to info/<name>.trashinfo. */
    private final boolean freedesktop;

    /** A folder that serves as the trash. */
    public record TrashDirectory(Path path) {}

    /** A file that was not moved, with the suffix of its free.skip.* text. */
    public record SkippedItem(Path path, String reason) {}

    /** What a move did. */
    public record FreeResult(List<Path> moved, List<SkippedItem> skipped, long freedBytes) {}

    /** A service that moves files straight into the given folder. */
    public TrashService(TrashDirectory directory) {
        this(directory, false);
    }

    private TrashService(TrashDirectory directory, boolean freedesktop) {
        this.directory = directory;
        this.freedesktop = freedesktop;
    }

    /** Whether the platform's trash is the Recycle Bin (Windows). */
    public static boolean usesRecycleBin() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * The platform's trash: the system's own (the Recycle Bin on Windows) where java.awt.Desktop can
     * move to it, else the freedesktop trash in $XDG_DATA_HOME or ~/.local/share.
     */
    public static TrashService defaultService() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            return new TrashService(null, false);
        }
        String data = System.getenv("XDG_DATA_HOME");
        Path home = data == null || data.isBlank()
                ? Path.of(System.getProperty("user.home"), ".local", "share") : Path.of(data);
        return new TrashService(new TrashDirectory(home.resolve("Trash")), true);
    }

    /** Why this trash can't take the file (a free.skip.* suffix), or null when it can. */
    public String trashSkipReason(Path path) {
        if (directory == null) {
            return null;
        }
        Path trash = directory.path().toAbsolutePath();
        while (trash != null && !Files.isDirectory(trash)) {
            trash = trash.getParent();
        }
        try {
            return trash != null && Files.getFileStore(path).equals(Files.getFileStore(trash)) ? null : "otherDrive";
        } catch (IOException unreadable) {
            // fileSkipReason tells what is wrong with the file itself.
            return null;
        }
    }

    /** Why the file itself can't be moved (a free.skip.* suffix), or null when it can. */
    public static String fileSkipReason(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return "gone";
        }
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            return "folder";
        }
        // Moving a file away changes the folder it is in.
        Path parent = path.toAbsolutePath().getParent();
        return parent == null || Files.isWritable(parent) ? null : "noPermission";
    }

    /**
     * Moves each chosen file that is still as scanned (same size) and outside the library, telling
     * progress each file and asking stop before each next one.
     */
    public FreeResult free(List<LibraryItem> selected, Path library, Consumer<String> progress, BooleanSupplier stop) {
        Path libraryFolder = library == null ? null : library.toAbsolutePath().normalize();
        List<Path> moved = new ArrayList<>();
        List<SkippedItem> skipped = new ArrayList<>();
        long freed = 0;
        for (LibraryItem item : selected) {
            if (stop.getAsBoolean()) {
                break;
            }
            Path path = item.path().toAbsolutePath().normalize();
            progress.accept(path.toString());
            String reason = libraryFolder != null && path.startsWith(libraryFolder) ? "inLibrary" : trashSkipReason(path);
            if (reason == null) {
                reason = fileSkipReason(path);
            }
            try {
                if (reason == null && Files.size(path) != item.size()) {
                    reason = "changed";
                }
                if (reason == null) {
                    move(path);
                    moved.add(path);
                    freed += item.size();
                }
            } catch (IOException | RuntimeException failure) {
                reason = "failed";
            }
            if (reason != null) {
                skipped.add(new SkippedItem(path, reason));
            }
        }
        return new FreeResult(moved, skipped, freed);
    }

    private void move(Path path) throws IOException {
        if (directory == null) {
            if (!Desktop.getDesktop().moveToTrash(path.toFile())) {
                throw new IOException("not moved to the trash: " + path);
            }
            return;
        }
        Path folder = freedesktop ? directory.path().resolve("files") : directory.path();
        Path infoFolder = directory.path().resolve("info");
        Files.createDirectories(folder);
        if (freedesktop) {
            Files.createDirectories(infoFolder);
        }
        // A name already in the trash gets a number: photo.jpg, photo (2).jpg, photo (3).jpg.
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int number = 1; ; number++) {
            String free = number == 1 ? name : stem + " (" + number + ")" + extension;
            Path target = folder.resolve(free);
            Path info = infoFolder.resolve(free + ".trashinfo");
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) || freedesktop && Files.exists(info)) {
                continue;
            }
            if (freedesktop) {
                Files.writeString(info, "[Trash Info]\nPath=" + path.toUri().getRawPath()
                        + "\nDeletionDate=" + LocalDateTime.now().format(DELETION_DATE) + "\n",
                        StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            }
            try {
                Files.move(path, target);
            } catch (IOException failure) {
                if (freedesktop) {
                    Files.deleteIfExists(info);
                }
                throw failure;
            }
            return;
        }
    }
}
