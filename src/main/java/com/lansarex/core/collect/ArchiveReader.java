package com.lansarex.core.collect;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/**
 * Reads the files inside an archive in order: zip (encrypted too) with zip4j, rar with junrar, 7z
 * and the tar, cpio, ar and arj archives and single compressed files with commons-compress. An
 * encrypted zip, 7z or rar asks for its password until it is right or skipped.
 */
final class ArchiveReader {
    /** The extensions of the archives read, those the program's file chooser offers. */
    static final Set<String> ARCHIVES = Set.of("zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz2",
            "tbz", "xz", "txz", "zst", "tzst", "lz4", "lzma", "tlz", "z", "br", "sz", "cpio", "cpgz",
            "ar", "deb", "arj");

    /** Gets each file in an archive: its path there, its time in milliseconds (0 for none), its content. */
    interface Entries {
        /** @return false to read no further */
        boolean entry(String name, long time, InputStream content) throws IOException;
    }

    /** Opens an archive with a password and reads far enough to tell a wrong one by an exception. */
    private interface Attempt {
        void open(char[] password) throws IOException;
    }

    private final BiFunction<Path, Boolean, char[]> passwords;

    /** @param passwords gives an archive's password, asked again with true after a wrong one; null skips */
    ArchiveReader(BiFunction<Path, Boolean, char[]> passwords) {
        this.passwords = passwords;
    }

    /** Reads the archive's files; false when it is encrypted and the password was not given. */
    boolean read(Path archive, Entries entries) throws IOException {
        return switch (CollectJob.extension(archive.getFileName().toString())) {
            case "zip" -> zip(archive, entries);
            case "7z" -> sevenZ(archive, entries);
            case "rar" -> rar(archive, entries);
            default -> stream(archive, entries);
        };
    }

    /** Asks for the password until an attempt with it succeeds; null when the user skips. */
    private char[] unlock(Path archive, Attempt attempt) {
        for (boolean wrong = false; ; wrong = true) {
            char[] password = passwords.apply(archive, wrong);
            if (password == null) return null;
            try {
                attempt.open(password);
                return password;
            } catch (IOException wrongPassword) {
                // Asked again, saying the last one was wrong.
            }
        }
    }

    private boolean zip(Path archive, Entries entries) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.isEncrypted()) {
                // The smallest encrypted file is read whole, so its checksum tells a wrong password.
                FileHeader probe = zip.getFileHeaders().stream().filter(FileHeader::isEncrypted)
                        .min(Comparator.comparingLong(FileHeader::getUncompressedSize)).orElseThrow();
                char[] password = unlock(archive, attempt -> {
                    zip.setPassword(attempt);
                    try (InputStream in = zip.getInputStream(probe)) {
                        in.transferTo(OutputStream.nullOutputStream());
                    }
                });
                if (password == null) return false;
            }
            for (FileHeader header : zip.getFileHeaders()) {
                if (header.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(header)) {
                    if (!entries.entry(header.getFileName(), header.getLastModifiedTimeEpoch(), in)) break;
                }
            }
        }
        return true;
    }

    private boolean sevenZ(Path archive, Entries entries) throws IOException {
        char[] password = null;
        try {
            sevenZ(archive, null, null);
        } catch (PasswordRequiredException locked) {
            password = unlock(archive, attempt -> sevenZ(archive, attempt, null));
            if (password == null) return false;
        }
        sevenZ(archive, password, entries);
        return true;
    }

    /** Reads a 7z; without entries it reads only the first file, to test the password. */
    private static void sevenZ(Path archive, char[] password, Entries entries) throws IOException {
        try (SevenZFile seven = SevenZFile.builder().setPath(archive).setPassword(password).get()) {
            InputStream content = new InputStream() {
                @Override
                public int read() throws IOException {
                    return seven.read();
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return seven.read(buffer, offset, length);
                }
            };
            for (SevenZArchiveEntry entry; (entry = seven.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                if (entries == null) {
                    if (!entry.hasStream()) continue;
                    content.transferTo(OutputStream.nullOutputStream());
                    return;
                }
                long time = entry.getHasLastModifiedDate() ? entry.getLastModifiedDate().getTime() : 0;
                if (!entries.entry(entry.getName(), time, content)) return;
            }
        }
    }

    private boolean rar(Path archive, Entries entries) throws IOException {
        boolean locked;
        try (Archive rar = new Archive(archive.toFile())) {
            locked = rar.isEncrypted() || rar.getFileHeaders().stream().anyMatch(header -> header.isEncrypted());
        } catch (RarException e) {
            throw new IOException(e);
        }
        String password = null;
        if (locked) {
            char[] given = unlock(archive, attempt -> rar(archive, new String(attempt), null));
            if (given == null) return false;
            password = new String(given);
        }
        rar(archive, password, entries);
        return true;
    }

    /** Reads a rar; without entries it reads only the first encrypted file, to test the password. */
    private static void rar(Path archive, String password, Entries entries) throws IOException {
        try (Archive rar = new Archive(archive.toFile(), password)) {
            for (com.github.junrar.rarfile.FileHeader header : rar.getFileHeaders()) {
                if (header.isDirectory()) continue;
                if (entries == null) {
                    if (!header.isEncrypted()) continue;
                    rar.extractFile(header, OutputStream.nullOutputStream());
                    return;
                }
                Date time = header.getMTime();
                try (InputStream in = rar.getInputStream(header)) {
                    if (!entries.entry(header.getFileName(), time == null ? 0 : time.getTime(), in)) return;
                }
            }
        } catch (RarException e) {
            throw new IOException(e);
        }
    }

    /** Reads a tar, cpio, ar or arj archive, compressed or not, or a single compressed file. */
    private static boolean stream(Path archive, Entries entries) throws IOException {
        String name = archive.getFileName().toString();
        String extension = CollectJob.extension(name);
        String compressor = switch (extension) {
            case "gz", "tgz", "cpgz" -> CompressorStreamFactory.GZIP;
            case "bz2", "tbz2", "tbz" -> CompressorStreamFactory.BZIP2;
            case "xz", "txz" -> CompressorStreamFactory.XZ;
            case "zst", "tzst" -> CompressorStreamFactory.ZSTANDARD;
            case "lz4" -> CompressorStreamFactory.LZ4_FRAMED;
            case "lzma", "tlz" -> CompressorStreamFactory.LZMA;
            case "z" -> CompressorStreamFactory.Z;
            case "br" -> CompressorStreamFactory.BROTLI;
            case "sz" -> CompressorStreamFactory.SNAPPY_FRAMED;
            default -> null;
        };
        try (InputStream file = new BufferedInputStream(Files.newInputStream(archive));
                InputStream in = compressor == null ? file : new BufferedInputStream(
                        new CompressorStreamFactory(true).createCompressorInputStream(compressor, file))) {
            String format;
            try {
                format = ArchiveStreamFactory.detect(in);
            } catch (ArchiveException single) {
                if (compressor == null) throw single;
                // One compressed file, named as the archive without its compression ending.
                entries.entry(name.substring(0, name.length() - extension.length() - 1),
                        Files.getLastModifiedTime(archive).toMillis(), in);
                return true;
            }
            ArchiveInputStream<?> files = ArchiveStreamFactory.DEFAULT.createArchiveInputStream(format, in);
            for (ArchiveEntry entry; (entry = files.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                Date time = entry.getLastModifiedDate();
                if (!entries.entry(entry.getName(), time == null ? 0 : time.getTime(), files)) break;
            }
        } catch (CompressorException | ArchiveException e) {
            throw new IOException(e);
        }
        return true;
    }
}
