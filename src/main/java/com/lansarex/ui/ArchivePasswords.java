package com.lansarex.ui;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which page paths have been recorded and the content stored for
 * them. A recording flagged as full makes its content (or its absence) the
 * answer for every later lookup until the bookkeeping is reset.
 */
final class ArchivePasswords {

    /**
     * The result of a lookup: either stored content or {@link #ABSENT} for a
     * page recorded without content.
     */
    static final class ArchiveSecret {
        /** The page was recorded without content. */
        static final ArchiveSecret ABSENT = new ArchiveSecret(null);

        /** The stored content; {@code null} only for {@link #ABSENT}. */
        final char[] password;

        private ArchiveSecret(final char[] data) {
            this.password = data;
        }

        /**
         * Null maps to the shared ABSENT instance, so callers may test absence by identity.
         */
        static ArchiveSecret of(final char[] data) {
            return data == null ? ABSENT : new ArchiveSecret(data);
        }
    }

    /** Paths that have been recorded via {@link #remember}. */
    private final Set<Path> paths = new HashSet<>();

    /** Non-null content recorded per path. */
    private final Map<Path, char[]> pages = new HashMap<>();

    /**
     * Set by a full recording without content; from then on every lookup answers ABSENT until
     * reset.
     */
    private boolean allMissing;
    /**
     * Shared content from a full recording; it answers lookups for any path, recorded or not.
     */
    private char[] allContent;

    /** Forgets everything recorded so far. */
    synchronized void clear() {
        allMissing = false;
        allContent = null;
        paths.clear();
        pages.clear();
    }

    /**
     * Looks up a page.
     *
     * <p>Returns {@link ArchiveSecret#ABSENT} once a full recording without content
     * was made. With {@code invalidate} the shared content and the page's
     * record are dropped and {@code null} is returned. Otherwise the
     * shared content from a full recording is returned if present, then the
     * page's own entry if the path was recorded, else {@code null}.</p>
     */
    synchronized ArchiveSecret find(final Path key, final boolean invalidate) {
        // Checked before invalidate, so invalidating cannot lift the all-absent state; only clear
        // does.
        if (allMissing) {
            return ArchiveSecret.ABSENT;
        }
        if (invalidate) {
            allContent = null;
            // The path is dropped too, so a later plain lookup for it is a miss (null), not ABSENT.
            paths.remove(key);
            pages.remove(key);
            return null;
        }
        final char[] all = allContent;
        if (all != null) {
            return ArchiveSecret.of(all);
        }
        if (paths.contains(key)) {
            return ArchiveSecret.of(pages.get(key));
        }
        return null;
    }

    /**
     * Records a page and its content ({@code null} for none).
     *
     * <p>With {@code fullCache} the content becomes the shared answer for all
     * lookups, or, without content, all lookups report the page as absent.</p>
     */
    synchronized void remember(final Path key, final char[] content,
                            final boolean fullCache) {
        // The array is stored as passed, without a copy.
        paths.add(key);
        if (content != null) {
            pages.put(key, content);
        } else {
            pages.remove(key);
        }
        if (fullCache) {
            if (content != null) {
                allContent = content;
            } else {
                // allContent is left as it is, but find checks allMissing first, so absence wins.
                allMissing = true;
            }
        }
    }
}
