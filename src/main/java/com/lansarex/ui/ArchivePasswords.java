package com.lansarex.ui;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers the archives asked about in a run and the password given for
 * each. An answer given for all archives makes its password (or its skip)
 * the answer for every later lookup until the store is cleared.
 */
final class ArchivePasswords {

    /**
     * The result of a lookup: either a stored password or {@link #SKIP} for an
     * archive recorded without one.
     */
    static final class ArchiveSecret {
        /** The archive was recorded without a password: it is skipped. */
        static final ArchiveSecret SKIP = new ArchiveSecret(null);

        /** The stored password; {@code null} only for {@link #SKIP}. */
        final char[] password;

        private ArchiveSecret(final char[] password) {
            this.password = password;
        }

        /**
         * Null maps to the shared SKIP instance, so callers may test a skip by identity.
         */
        static ArchiveSecret of(final char[] password) {
            return password == null ? SKIP : new ArchiveSecret(password);
        }
    }

    /** Archives that have been recorded via {@link #remember}. */
    private final Set<Path> paths = new HashSet<>();

    /** Non-null password recorded per archive. */
    private final Map<Path, char[]> passwords = new HashMap<>();

    /**
     * Set by a skip given for all archives; from then on every lookup answers SKIP until
     * cleared.
     */
    private boolean skipAll;
    /**
     * Password given for all archives; it answers lookups for any archive, recorded or not.
     */
    private char[] sharedPassword;

    /** Forgets everything recorded so far. */
    synchronized void clear() {
        skipAll = false;
        sharedPassword = null;
        paths.clear();
        passwords.clear();
    }

    /**
     * Looks up an archive.
     *
     * <p>Returns {@link ArchiveSecret#SKIP} once a skip was given for all
     * archives. With {@code wrong} the shared password and the archive's
     * record are dropped and {@code null} is returned. Otherwise the
     * password given for all archives is returned if present, then the
     * archive's own entry if it was recorded, else {@code null}.</p>
     */
    synchronized ArchiveSecret find(final Path archive, final boolean wrong) {
        // Checked before wrong, so a wrong password cannot lift the skip-all state; only clear
        // does.
        if (skipAll) {
            return ArchiveSecret.SKIP;
        }
        if (wrong) {
            sharedPassword = null;
            // The path is dropped too, so a later plain lookup for it is a miss (null), not SKIP.
            paths.remove(archive);
            passwords.remove(archive);
            return null;
        }
        if (sharedPassword != null) {
            return ArchiveSecret.of(sharedPassword);
        }
        if (paths.contains(archive)) {
            return ArchiveSecret.of(passwords.get(archive));
        }
        return null;
    }

    /**
     * Records an archive and its password ({@code null} for a skip).
     *
     * <p>With {@code forAll} the password becomes the shared answer for all
     * lookups, or, without a password, all lookups answer skip.</p>
     */
    synchronized void remember(final Path archive, final char[] password,
                            final boolean forAll) {
        // The array is stored as passed, without a copy.
        paths.add(archive);
        if (password != null) {
            passwords.put(archive, password);
        } else {
            passwords.remove(archive);
        }
        if (forAll) {
            if (password != null) {
                sharedPassword = password;
            } else {
                // sharedPassword is left as it is, but find checks skipAll first, so the skip wins.
                skipAll = true;
            }
        }
    }
}
