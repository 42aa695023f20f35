package com.lansarex.core.collect;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import com.lansarex.core.cleanup.FreeCandidate;
import com.lansarex.core.cleanup.LibraryItem;

/** Copies each unique photo and video from the sources into one library. */
public final class CollectJob {
    private static final String TODO = "issue 3: build the library";

    /** How the copies are foldered under photos/. */
    public enum LayoutMode { a, b, c }

    /** The counts a run ends with. */
    public record CollectResult(int copied, int duplicates, int failed, boolean capped, int overCap) {}

    public CollectJob layout(LayoutMode mode) {
        throw new UnsupportedOperationException(TODO);
    }

    public void stateDir(Path directory) {
        throw new UnsupportedOperationException(TODO);
    }

    public void onProgress(Consumer<String> progress) {
        throw new UnsupportedOperationException(TODO);
    }

    public void onScan(BiFunction<Path, Boolean, char[]> passwords) {
        throw new UnsupportedOperationException("issue 4: archives");
    }

    public CollectResult run(List<Path> sources, Path output, Consumer<String> log, int batch) {
        throw new UnsupportedOperationException(TODO);
    }

    public void stop() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean isStopped() {
        throw new UnsupportedOperationException(TODO);
    }

    public List<LibraryItem> safeItems() {
        throw new UnsupportedOperationException(TODO);
    }

    public List<FreeCandidate> partialItems() {
        throw new UnsupportedOperationException(TODO);
    }

    public static Optional<LayoutMode> suggestLayout(Path output) {
        throw new UnsupportedOperationException(TODO);
    }
}
