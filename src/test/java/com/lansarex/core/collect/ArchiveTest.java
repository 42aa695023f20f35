/*
 * Runs CollectJob over sources that include zip, tar.gz and 7z archives and checks what it copies,
 * what it counts as duplicates and how it sorts the sources for freeing. The zip helper writes
 * entries AES-encrypted only when a password is given. The job helper shares one state folder and
 * answers password prompts by the archive's path and the wrong flag, recording each flag so the
 * tests can see how often and how it asked. Archives holding only collected photos become safe
 * items; one holding other files is a partial candidate, and a skipped locked archive stays with a
 * locked reason.
 */
package com.lansarex.core.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansarex.core.cleanup.FreeCandidate;
import com.lansarex.core.cleanup.LibraryItem;
import com.lansarex.core.collect.CollectJob.CollectResult;
import com.lansarex.core.i18n.Messages;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

class ArchiveTest {
    @TempDir
    Path dir;

    private static void zip(Path file, String password, Map<String, byte[]> entries) throws IOException {
        // A null password leaves the ZipFile without one, and with setEncryptFiles false below the
        // entries are stored unencrypted.
        try (ZipFile zip = new ZipFile(file.toFile(), password == null ? null : password.toCharArray())) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setEncryptFiles(password != null);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                zip.addStream(new ByteArrayInputStream(entry.getValue()), parameters);
            }
        }
    }

    private CollectJob job(List<Boolean> asked) {
        CollectJob job = new CollectJob();
        job.stateDir(dir.resolve("state"));
        // Each prompt appends its wrong flag to asked; a path containing "skip" returns null, the
        // first ask returns "guess" and a retry returns "secret".
        job.onPassword((archive, wrong) -> {
            asked.add(wrong);
            return archive.toString().contains("skip") ? null : (wrong ? "secret" : "guess").toCharArray();
        });
        return job;
    }

    @Test
    void takesThePhotosInsideArchivesOnceAndSortsTheArchivesForStepFour() throws Exception {
        Path in = dir.resolve("in");
        byte[] loose = Photos.jpeg("Canon", "Canon EOS 5D", "2019:07:04 12:00:00", 1);
        byte[] tarred = Photos.image("jpg", 2);
        byte[] sevenZipped = Photos.image("png", 3);
        Photos.write(in.resolve("loose.jpg"), loose);
        // a.zip repeats loose.jpg's bytes and adds one more photo, and mixed.zip repeats the
        // tarred photo beside a text file.
        zip(in.resolve("a.zip"), null, Map.of("dcim/loose.jpg", loose, "dcim/other.jpg", Photos.image("jpg", 4)));
        zip(in.resolve("mixed.zip"), null, Map.of("copy.jpg", tarred, "notes.txt", new byte[] {1}));
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(in.resolve("b.tar.gz"))))) {
            TarArchiveEntry entry = new TarArchiveEntry("t/tarred.jpg");
            entry.setSize(tarred.length);
            tar.putArchiveEntry(entry);
            tar.write(tarred);
            tar.closeArchiveEntry();
        }
        try (SevenZOutputFile seven = new SevenZOutputFile(in.resolve("c.7z").toFile())) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("s.png");
            seven.putArchiveEntry(entry);
            seven.write(sevenZipped);
            seven.closeArchiveEntry();
        }
        Path out = dir.resolve("library");

        CollectJob job = job(new ArrayList<>());
        CollectResult result = job.run(List.of(in), out, line -> {}, 100);

        // Four distinct photos are copied: loose, other, tarred and the png; the copy of loose in
        // a.zip and the second copy of tarred are the two duplicates.
        assertEquals(List.of(4, 2), List.of(result.copied(), result.duplicates()));
        // The index keeps one hash line for each copied photo.
        assertEquals(4, Files.readAllLines(out.resolve(".index/hashes")).size());
        assertEquals(List.of("a.zip", "b.tar.gz", "c.7z", "loose.jpg"), job.safeItems().stream()
                .map(item -> item.path().getFileName().toString()).sorted().toList());
        FreeCandidate mixed = job.partialItems().get(0);
        // mixed.zip is partial because notes.txt is not collected, so it cannot be freed like the
        // others.
        assertEquals(List.of(in.resolve("mixed.zip"), true), List.of(mixed.path(), mixed.isPartial()));
    }

    @Test
    void asksForThePasswordAgainWhenWrongAndASkippedArchiveStays() throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        zip(in.resolve("locked.zip"), "secret", Map.of("p.jpg", Photos.image("jpg", 1)));
        List<Boolean> asked = new ArrayList<>();
        CollectJob job = job(asked);
        // "guess" fails on the secret-locked zip, then the retry with wrong true gets "secret" and
        // the one photo is copied.
        assertEquals(1, job.run(List.of(in.resolve("locked.zip")), dir.resolve("library"), line -> {}, 100).copied());
        assertEquals(List.of(false, true), asked);
        // Once opened, the locked zip is a safe item carrying its file size on disk.
        assertEquals(List.of(new LibraryItem(in.resolve("locked.zip"), Files.size(in.resolve("locked.zip")))),
                job.safeItems());

        Files.move(in.resolve("locked.zip"), in.resolve("skip.zip"));
        CollectJob skipping = job(asked);
        // The renamed archive's path contains "skip", so the prompt returns null and nothing is
        // copied.
        assertEquals(0, skipping.run(List.of(in), dir.resolve("other"), line -> {}, 100).copied());
        FreeCandidate stays = skipping.partialItems().get(0);
        // The skipped archive stays as a candidate with the locked reason and is not flagged
        // partial.
        assertEquals(List.of(Messages.text("free.stay.locked"), false), List.of(stays.reason(), stays.isPartial()));
    }
}
