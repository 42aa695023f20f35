package com.lansarex.core.cleanup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lansarex.core.i18n.Messages;

/**
 * A file the run looked at that is not wholly in the library, with the key of the reason. A key
 * under free.partial. marks an archive that is only partly in the library; every other key marks
 * a file that stays where it is.
 */
public final class FreeCandidate {
    private final Path path;
    private final String reasonKey;
    private final long size;

    /** Reads the file's size now; it is -1 when the file cannot be read. */
    public FreeCandidate(Path path, String reasonKey) {
        this.path = path;
        this.reasonKey = reasonKey;
        long bytes;
        try {
            bytes = Files.size(path);
        } catch (IOException | SecurityException e) {
            bytes = -1;
        }
        this.size = bytes;
    }

    public Path path() {
        return path;
    }

    /** The reason as shown, in the language in use. */
    public String reason() {
        return Messages.text(reasonKey);
    }

    /** The size in bytes, negative when unknown. */
    public long size() {
        return size;
    }

    /** True for an archive that is only partly in the library. */
    public boolean isPartial() {
        return reasonKey.startsWith("free.partial.");
    }

    public LibraryItem toLibraryItem() {
        return new LibraryItem(path, size);
    }

    /** One candidate a path, in the order first seen; one that stays wins over a partial one. */
    public static List<FreeCandidate> dedupe(List<FreeCandidate> candidates) {
        Map<Path, FreeCandidate> byPath = new LinkedHashMap<>();
        for (FreeCandidate candidate : candidates) {
            Path key = candidate.path.toAbsolutePath().normalize();
            FreeCandidate kept = byPath.get(key);
            if (kept == null || kept.isPartial() && !candidate.isPartial()) {
                byPath.put(key, candidate);
            }
        }
        return new ArrayList<>(byPath.values());
    }
}
