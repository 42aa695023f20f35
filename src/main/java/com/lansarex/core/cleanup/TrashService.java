package com.lansarex.core.cleanup;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Moves originals that are safely in the library to the trash. */
public final class TrashService {
    private static final String TODO = "issue 6: free up space";

    /** A folder that serves as the trash. */
    public record TrashDirectory(Path path) {}

    /** A file that was not moved, with the suffix of its free.skip.* text. */
    public record SkippedItem(Path path, String reason) {}

    /** What a move did. */
    public record FreeResult(List<Path> moved, List<SkippedItem> skipped, long freedBytes) {}

    public TrashService(TrashDirectory directory) {
        throw new UnsupportedOperationException(TODO);
    }

    public static boolean usesRecycleBin() {
        throw new UnsupportedOperationException(TODO);
    }

    public static TrashService defaultService() {
        throw new UnsupportedOperationException(TODO);
    }

    public String preferredName(Path path) {
        throw new UnsupportedOperationException(TODO);
    }

    public static String nameFor(Path path) {
        throw new UnsupportedOperationException(TODO);
    }

    public FreeResult free(List<LibraryItem> selected, Path library, Consumer<String> progress, BooleanSupplier stop) {
        throw new UnsupportedOperationException(TODO);
    }
}
