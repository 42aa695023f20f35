/*
 * Checks that version strings compare as numbers part by part: 1.10 is newer than 1.9, an extra
 * nonzero part wins, and 1.0 and 1 count as equal.
 */
package com.lansarex.core.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {
    @Test
    void versionsCompareByNumberPartByPart() {
        assertTrue(UpdateChecker.isNewer("1.10", "1.9"));
        assertTrue(UpdateChecker.isNewer("2.0.1", "2"));
        assertFalse(UpdateChecker.isNewer("1.0", "1"));
        assertFalse(UpdateChecker.isNewer("1.9.9", "1.10"));
    }
}
