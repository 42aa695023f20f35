package com.lansarex.core.scan;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.lansarex.core.collect.CollectJob;

/** Removes what earlier runs of the collector left in the temp folder when they died. */
public final class TempSweeper {
    private TempSweeper() {}

    /** Deletes each file and folder in the temp folder whose name starts with the collector's prefix. */
    public static void sweep() {
        Path temp = Path.of(System.getProperty("java.io.tmpdir"));
        try (DirectoryStream<Path> leftovers = Files.newDirectoryStream(temp, CollectJob.TEMP_PREFIX + "*")) {
            for (Path leftover : leftovers) {
                try (Stream<Path> inside = Files.walk(leftover)) {
                    for (Path path : inside.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (IOException e) {
                    // What cannot be deleted now is tried again at the next start.
                }
            }
        } catch (IOException e) {
            // No temp folder to read: nothing to sweep.
        }
    }
}
