/*
 * Leaves one temp folder with a file in it under the collector's prefix and one under another
 * prefix, then checks that a sweep deletes only the first.
 */
package com.lansarex.core.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lansarex.core.collect.CollectJob;

class TempSweeperTest {
    @Test
    void sweepRemovesWhatADeadRunLeftUnderTheCollectorsPrefixOnly() throws Exception {
        Path left = Files.createTempDirectory(CollectJob.TEMP_PREFIX);
        Files.writeString(left.resolve("entry"), "x");
        Path other = Files.createTempDirectory("other-");
        TempSweeper.sweep();
        assertEquals(List.of(false, true), List.of(Files.exists(left), Files.exists(other)));
        // The sweep leaves this folder, so the test removes it itself.
        Files.delete(other);
    }
}
