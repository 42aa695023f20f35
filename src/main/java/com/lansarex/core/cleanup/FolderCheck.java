package com.lansarex.core.cleanup;

import java.nio.file.Path;

/** Tells whether a folder can hold the library. */
public final class FolderCheck {
    private static final String TODO = "issue 5: library folder checks";

    private FolderCheck() {}

    /** What is wrong with a folder. */
    public enum IssueKind { NOT_FOLDER, READ_ONLY, NO_DRIVE, NO_PERMISSION, FULL, TOO_LONG, BLOCKED, OTHER_PROBLEM }

    /** A problem, the path it is about, a short code and the system's own words. */
    public record FolderIssue(IssueKind kind, Path path, String code, String detail) {}

    public static FolderIssue check(Path folder) {
        throw new UnsupportedOperationException(TODO);
    }

    public static FolderIssue inspect(Path folder) {
        throw new UnsupportedOperationException(TODO);
    }
}
