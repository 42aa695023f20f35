/*
 * Runs CollectJob on small generated photo folders and checks what it copies, skips and records.
 * The first test feeds it content copies, same-camera same-second shots, PNGs without Exif dated
 * by file time, and a text file. It then checks the counts, the folder layout, name clashes, the
 * hash index and layout detection. The second test runs three jobs in turn on one output and one
 * state folder: one stopped after a file, one capped at one copy, then one with no limit, each
 * picking up where the last left off.
 */
package com.lansarex.core.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansarex.core.cleanup.FreeCandidate;
import com.lansarex.core.collect.CollectJob.CollectResult;
import com.lansarex.core.collect.CollectJob.LayoutMode;
import com.lansarex.core.i18n.Messages;

class CollectJobTest {
    @TempDir
    Path dir;

    /**
     * Every job built here keeps its state in the same folder of the test's temp dir, so later
     * jobs in one test see what earlier ones finished.
     */
    private CollectJob job() {
        CollectJob job = new CollectJob();
        job.stateDir(dir.resolve("state"));
        return job;
    }

    @Test
    void filesEachShotOnceByContentOrCameraAndTimeUnderTheLayout() throws Exception {
        Path in = dir.resolve("in");
        byte[] canon = Photos.jpeg("Canon", "Canon EOS 5D", "2019:07:04 12:00:00", 1);
        Photos.write(in.resolve("canon.jpg"), canon);
        // Same bytes under another name and letter case, so it is expected to count as a duplicate
        // by content.
        Photos.write(in.resolve("x/copy.JPG"), canon);
        Photos.write(in.resolve("iphone.jpg"), Photos.jpeg("Apple", "iPhone 12", "2021:01:02 03:04:05", 2));
        // Different pixels but the same camera and second as iphone.jpg, so it is a duplicate; the
        // z copy below is one second later and is kept.
        Photos.write(in.resolve("y/iphone.jpg"), Photos.jpeg("Apple", "iPhone 12", "2021:01:02 03:04:05", 3));
        Photos.write(in.resolve("z/iphone.jpg"), Photos.jpeg("Apple", "iPhone 12", "2021:01:02 03:04:06", 4));
        for (int i = 5; i < 7; i++) {
            Files.setLastModifiedTime(Photos.write(in.resolve(i + ".png"), Photos.image("png", i)),
                    FileTime.from(Instant.parse("2005-06-01T12:00:00Z")));
        }
        Photos.write(in.resolve("notes.txt"), new byte[] {1});
        Path out = dir.resolve("library");

        CollectJob job = job().layout(LayoutMode.b);
        CollectResult result = job.run(List.of(in), out, line -> {}, 100);

        // Five copied (canon, iphone, z/iphone and the two PNGs) and two duplicates; the text file
        // counts in none of these.
        assertEquals(List.of(5, 2, 0), List.of(result.copied(), result.duplicates(), result.failed()));
        assertEquals(Map.of("2019/Canon EOS 5D", 1L, "2021/Apple iPhone 12", 2L, "2005/Unknown Camera", 2L),
                Photos.filesByFolder(out.resolve("photos")));
        // Both kept iPhone shots are named iphone.jpg, so one of them lands as iphone_1.jpg.
        assertTrue(Files.exists(out.resolve("photos/2021/Apple iPhone 12/iphone_1.jpg")));
        assertEquals(5, Files.readAllLines(out.resolve(".index/hashes")).size());
        // Seven, as many as the copied files plus the duplicates.
        assertEquals(7, job.safeItems().size());
        assertEquals(Optional.of(LayoutMode.b), CollectJob.suggestLayout(out));
        assertEquals(Optional.empty(), CollectJob.suggestLayout(in));
    }

    @Test
    void stopsCapsAndResumesWithoutReadingDoneFilesAgain() throws Exception {
        Path in = dir.resolve("in");
        for (int i = 0; i < 3; i++) Photos.write(in.resolve(i + ".png"), Photos.image("png", i));
        Path out = dir.resolve("library");
        CollectJob first = job();
        first.onProgress(name -> first.stop());
        // Stopping from the first progress call still lets that one file finish.
        assertEquals(1, first.run(List.of(in), out, line -> {}, 100).copied());
        assertTrue(first.isStopped());

        CollectJob second = job();
        CollectResult capped = second.run(List.of(in), out, line -> {}, 1);
        // With a cap of one, the file the first run copied counts as a duplicate, one more is
        // copied, and the last is left over the cap.
        assertEquals(List.of(1, 1, true, 1),
                List.of(capped.copied(), capped.duplicates(), capped.capped(), capped.overCap()));
        assertEquals(List.of(Messages.text("free.stay.capped")),
                second.partialItems().stream().map(FreeCandidate::reason).toList());

        CollectJob third = job();
        List<String> read = new ArrayList<>();
        third.onProgress(read::add);
        CollectResult last = third.run(List.of(in), out, line -> {}, Integer.MAX_VALUE);
        assertEquals(List.of(1, 2), List.of(last.copied(), last.duplicates()));
        // Only the one file not yet done is reported, so the two finished ones are not read again.
        assertEquals(1, read.size());
        assertEquals(3, third.safeItems().size());
        assertEquals(3, Files.readAllLines(out.resolve(".index/hashes")).size());
    }
}
