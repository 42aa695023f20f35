/*
 * Remembers a password with the flag false, as one that did not open the archive, and checks that
 * a lookup with either flag then returns nothing.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ArchivePasswordsTest {
    @Test
    void aWrongPasswordIsForgottenSoTheArchiveIsAskedForAgainNotSkipped() {
        ArchivePasswords passwords = new ArchivePasswords();
        Path archive = Path.of("photos.zip");
        passwords.remember(archive, "guess".toCharArray(), false);
        assertNull(passwords.find(archive, true));
        assertNull(passwords.find(archive, false));
    }
}
