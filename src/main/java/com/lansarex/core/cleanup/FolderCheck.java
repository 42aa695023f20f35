package com.lansarex.core.cleanup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

/** Tells whether a folder can hold the library. */
public final class FolderCheck {
    /** The longest name the common file systems take: UTF-16 units on Windows, UTF-8 bytes elsewhere. */
    private static final int NAME_LIMIT = 255;
    /** The shortest whole-path limit among the systems (macOS), in UTF-8 bytes. */
    private static final int PATH_LIMIT = 1024;
    /** Folders where the system mounts drives. */
    private static final Set<String> MOUNT_FOLDERS = Set.of("/media", "/mnt", "/Volumes", "/run/media");

    private FolderCheck() {}

    /** What is wrong with a folder. */
    public enum IssueKind { NOT_FOLDER, READ_ONLY, NO_DRIVE, NO_PERMISSION, FULL, TOO_LONG, BLOCKED, OTHER_PROBLEM }

    /** A problem, the path it is about, a short code and the system's own words. */
    public record FolderIssue(IssueKind kind, Path path, String code, String detail) {}

    /**
     * Checks a folder before a run: {@link #inspect}, then creates the folder and writes and removes a
     * small test file. Returns the problem, or null when the folder can be used.
     */
    public static FolderIssue check(Path folder) {
        FolderIssue issue = inspect(folder);
        if (issue != null) {
            return issue;
        }
        Path probe = null;
        try {
            Files.createDirectories(folder);
            probe = Files.createTempFile(folder, ".lansarex-check", ".tmp");
            Files.write(probe, new byte[] {'o', 'k'});
            Files.delete(probe);
            return null;
        } catch (IOException error) {
            try {
                if (probe != null) Files.deleteIfExists(probe);
            } catch (IOException ignored) {
                // The failure below is what the user needs to hear about.
            }
            // The folder looked usable a moment ago: a store that filled up or turned read-only is
            // named as such, a refusal by the system is BLOCKED.
            FolderIssue now = inspect(folder);
            return now != null ? now : failure(folder, error,
                    error instanceof FileSystemException ? IssueKind.BLOCKED : IssueKind.OTHER_PROBLEM);
        }
    }

    /**
     * Looks at a folder, or at the nearest folder above it that exists, without writing anything.
     * Returns the problem, or null when the folder can be used or created.
     */
    public static FolderIssue inspect(Path folder) {
        Path absolute = folder.toAbsolutePath().normalize();
        for (Path name : absolute) {
            String text = name.toString();
            int length = File.separatorChar == '\\' ? text.length() : text.getBytes(StandardCharsets.UTF_8).length;
            if (length > NAME_LIMIT) {
                return new FolderIssue(IssueKind.TOO_LONG, folder, "TOO_LONG", "a name is longer than " + NAME_LIMIT);
            }
        }
        Path root = absolute.getRoot();
        if (root == null || !Files.isDirectory(root)) {
            return new FolderIssue(IssueKind.NO_DRIVE, root == null ? folder : root, "NO_DRIVE", "the drive is not there");
        }
        Path existing = absolute;
        Path missing = null;
        try {
            BasicFileAttributes attributes;
            while (true) {
                try {
                    attributes = Files.readAttributes(existing, BasicFileAttributes.class);
                    break;
                } catch (NoSuchFileException gone) {
                    missing = existing;
                    existing = existing.getParent();
                }
            }
            if (missing != null && inMountFolder(existing)) {
                return new FolderIssue(IssueKind.NO_DRIVE, missing, "NO_DRIVE", "no such file or directory");
            }
            if (!attributes.isDirectory()) {
                return new FolderIssue(IssueKind.NOT_FOLDER, existing, "NOT_FOLDER", "not a directory");
            }
            FileStore store = Files.getFileStore(existing);
            if (store.isReadOnly()) {
                return new FolderIssue(IssueKind.READ_ONLY, existing, "READ_ONLY", "read-only file system " + store);
            }
            if (!Files.isWritable(existing)) {
                return new FolderIssue(IssueKind.NO_PERMISSION, existing, "NO_PERMISSION",
                        "not writable for " + System.getProperty("user.name"));
            }
            if (store.getUsableSpace() == 0) {
                return new FolderIssue(IssueKind.FULL, existing, "FULL", "no space left on " + store);
            }
            return null;
        } catch (AccessDeniedException denied) {
            return failure(existing, denied, IssueKind.NO_PERMISSION);
        } catch (IOException error) {
            // The system names an over-long path only in its own words, so the length decides.
            boolean tooLong = error instanceof FileSystemException
                    && absolute.toString().getBytes(StandardCharsets.UTF_8).length >= PATH_LIMIT;
            return failure(existing, error, tooLong ? IssueKind.TOO_LONG : IssueKind.OTHER_PROBLEM);
        }
    }

    /** An issue with the error's class as its code and the system's reason as its detail. */
    private static FolderIssue failure(Path path, IOException error, IssueKind kind) {
        String detail = error instanceof FileSystemException system && system.getReason() != null
                ? system.getReason() : String.valueOf(error.getMessage());
        return new FolderIssue(kind, path, error.getClass().getSimpleName(), detail);
    }

    /**
     * Whether a folder lies in a folder where the system mounts drives, such as /media/<user>, and
     * on the same store as it, so not on a mounted drive: what is missing below it is a drive.
     */
    private static boolean inMountFolder(Path folder) throws IOException {
        for (String name : MOUNT_FOLDERS) {
            Path mounts = Path.of(name);
            if (mounts.isAbsolute() && folder.startsWith(mounts)
                    && Files.getFileStore(folder).equals(Files.getFileStore(mounts))) {
                return true;
            }
        }
        return false;
    }
}
