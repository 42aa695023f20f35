package com.lansarex.core.cleanup;

import java.nio.file.Path;
import java.util.List;

/** A file the run looked at that is not wholly in the library, with the reason. */
public final class FreeCandidate {
    private static final String TODO = "issue 3: build the library";

    public FreeCandidate(Path path, String reasonKey) {
        throw new UnsupportedOperationException(TODO);
    }

    public Path path() {
        throw new UnsupportedOperationException(TODO);
    }

    public String reason() {
        throw new UnsupportedOperationException(TODO);
    }

    public long size() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean isPartial() {
        throw new UnsupportedOperationException(TODO);
    }

    public LibraryItem toLibraryItem() {
        throw new UnsupportedOperationException(TODO);
    }

    public static List<FreeCandidate> dedupe(List<FreeCandidate> candidates) {
        throw new UnsupportedOperationException(TODO);
    }
}
