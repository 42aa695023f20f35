package com.lansarex.core.collect;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.lansarex.core.cleanup.FreeCandidate;
import com.lansarex.core.cleanup.LibraryItem;
import com.lansarex.core.i18n.Messages;

/**
 * Copies each unique photo and video from the sources, loose or inside archives, into one library.
 * The library keeps its index in .index/: hashes (the SHA-256 of each file in it, one a line), keys
 * (camera and capture time of the files that carry them) and layout. The state directory records
 * the source files done, so a run stopped or killed goes on where it stopped. Sources are only
 * read; an archive's photos and videos are unpacked one at a time into a temp folder.
 */
public final class CollectJob {
    /** The extensions of the photos and videos taken, those the program's file chooser offers. */
    static final Set<String> MEDIA = Set.of("jpg", "jpeg", "jpe", "jfif", "jp2", "png", "gif",
            "bmp", "tif", "tiff", "webp", "heic", "heif", "avif", "raw", "cr2", "cr3", "crw", "nef",
            "nrw", "arw", "sr2", "srw", "dng", "orf", "rw2", "raf", "pef", "x3f", "3fr", "rwl", "gpr",
            "erf", "kdc", "dcr", "mrw", "iiq", "mp4", "mov", "m4v", "3gp", "avi", "mkv", "webm",
            "mts", "m2ts", "mpg", "mpeg", "wmv", "flv", "m2v", "mxf", "ts", "vob", "ogv", "asf",
            "f4v", "divx", "insv");
    private static final String UNKNOWN_CAMERA = "Unknown Camera";
    /** The start of the name of each run's temp folder, which TempSweeper removes when left behind. */
    public static final String TEMP_PREFIX = "lansarex-collect-";

    /** How the copies are foldered under photos/: a camera then year, b year then camera, c year only. */
    public enum LayoutMode { a, b, c }

    /** The counts a run ends with; capped when the batch left new files out, overCap of them. */
    public record CollectResult(int copied, int duplicates, int failed, boolean capped, int overCap) {}

    /** What a file's metadata gives: the camera folder, the year folder and the shot's key or null. */
    private record Facts(String camera, String year, String key) {}

    /**
     * What became of a source file: its photos and videos counted, and "-" when they are all in the
     * library, "none" when it holds none, else the key of the reason.
     */
    private record Outcome(int media, String key) {}

    private LayoutMode layout = LayoutMode.a;
    private Path stateDir;
    private Consumer<String> progress = text -> {};
    private BiFunction<Path, Boolean, char[]> passwords = (archive, wrong) -> null;
    private volatile boolean stopped;
    private final List<LibraryItem> safe = new ArrayList<>();
    private final List<FreeCandidate> candidates = new ArrayList<>();

    private Path library;
    private Path index;
    private Path temp;
    private ArchiveReader archives;
    private Consumer<String> log;
    private int batch;
    private int copied;
    private int duplicates;
    private int failed;
    private int overCap;
    private final Set<String> hashes = new HashSet<>();
    private final Set<String> keys = new HashSet<>();
    /** Hashes and keys of the new files the batch left out, so each counts once. */
    private final Set<String> leftOut = new HashSet<>();
    private final Set<Path> seen = new HashSet<>();
    /** Source path to its state line: size, modified time, media count, outcome. */
    private final Map<String, String[]> done = new HashMap<>();
    private Writer hashWriter;
    private Writer keyWriter;
    private Writer stateWriter;

    public CollectJob layout(LayoutMode mode) {
        layout = mode;
        return this;
    }

    /** Moves the state directory from ~/.lansarex/state. */
    public void stateDir(Path directory) {
        stateDir = directory;
    }

    /** Gets what is being read now. */
    public void onProgress(Consumer<String> progress) {
        this.progress = progress;
    }

    /** Asks for an encrypted archive's password: (archive, wrong) gives it, or null to skip. */
    public void onPassword(BiFunction<Path, Boolean, char[]> passwords) {
        this.passwords = passwords;
    }

    /** Copies what is new from the sources into output, at most batch files; see the class. */
    public CollectResult run(List<Path> sources, Path output, Consumer<String> log, int batch)
            throws IOException {
        this.log = log;
        this.batch = batch;
        archives = new ArchiveReader(passwords);
        library = output.toAbsolutePath().normalize();
        index = library.resolve(".index");
        Files.createDirectories(index);
        Path hashFile = index.resolve("hashes");
        boolean fresh = !Files.exists(hashFile);
        Path layoutFile = index.resolve("layout");
        if (!Files.exists(layoutFile)) {
            Files.writeString(layoutFile, layout.name());
        }
        Path stateFile = stateFile();
        if (fresh) {
            Files.deleteIfExists(stateFile);
        }
        readLines(hashFile).forEach(hashes::add);
        readLines(index.resolve("keys")).forEach(keys::add);
        for (String line : readLines(stateFile)) {
            String[] fields = line.split("\t", 5);
            if (fields.length == 5) done.put(fields[4], fields);
        }
        try (Writer hashOut = appender(hashFile); Writer keyOut = appender(index.resolve("keys"));
                Writer stateOut = appender(stateFile)) {
            hashWriter = hashOut;
            keyWriter = keyOut;
            stateWriter = stateOut;
            for (Path source : sources) {
                if (stopped) break;
                walk(source);
            }
        } finally {
            Files.deleteIfExists(index.resolve("copying.part"));
            if (temp != null) Files.deleteIfExists(temp);
        }
        log.accept(Messages.text(stopped ? "log.collect.stopped" : "log.collect.done",
                copied, duplicates, failed));
        if (overCap > 0) {
            log.accept(Messages.text("log.collect.capped", overCap));
        }
        return new CollectResult(copied, duplicates, failed, overCap > 0, overCap);
    }

    /** Ends the run after the current file; what was copied stays. */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The source files whose content is in the library after the run, with their sizes. */
    public List<LibraryItem> safeItems() {
        return List.copyOf(safe);
    }

    /** The other files the run looked at: those that stay, and archives partly in the library. */
    public List<FreeCandidate> partialItems() {
        return List.copyOf(candidates);
    }

    /** The layout the library in output was built with; empty when it is no library. */
    public static Optional<LayoutMode> suggestLayout(Path output) {
        try {
            return Optional.of(LayoutMode.valueOf(
                    Files.readString(output.resolve(".index").resolve("layout")).trim()));
        } catch (IOException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private Path stateFile() {
        Path directory = stateDir != null ? stateDir
                : Path.of(System.getProperty("user.home"), ".lansarex", "state");
        String name = HexFormat.of().formatHex(sha256().digest(
                library.toString().getBytes(StandardCharsets.UTF_8)), 0, 8);
        return directory.resolve("done-" + name + ".txt");
    }

    private void walk(Path source) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) {
                if (stopped) return FileVisitResult.TERMINATE;
                // The library may sit inside a source; its own files are never taken again.
                return directory.toAbsolutePath().normalize().equals(library)
                        ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                if (attributes.isRegularFile()) take(file, attributes);
                return stopped ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                // A folder that cannot be listed is only logged; a file that cannot be read stays.
                if (Files.isDirectory(file)) {
                    log.accept(Messages.text("log.collect.failed", file,
                            Messages.text("free.stay.unreadable"), e.getMessage()));
                } else {
                    fail(file.toString(), "free.stay.unreadable", e);
                    candidates.add(new FreeCandidate(file, "free.stay.unreadable"));
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Takes one source file when it is a photo, a video or an archive not seen before in this run. */
    private void take(Path file, BasicFileAttributes attributes) throws IOException {
        String name = file.getFileName().toString();
        boolean archive = ArchiveReader.ARCHIVES.contains(extension(name));
        Path absolute = file.toAbsolutePath().normalize();
        if (!archive && !MEDIA.contains(extension(name)) || !seen.add(absolute)) return;
        long size = attributes.size();
        long modified = attributes.lastModifiedTime().toMillis();
        String[] record = done.get(absolute.toString());
        Outcome outcome;
        if (record != null && record[0].equals(String.valueOf(size))
                && record[1].equals(String.valueOf(modified))) {
            outcome = new Outcome(Integer.parseInt(record[2]), record[3]);
            duplicates += outcome.media();
            if (outcome.media() > 0) log.accept(Messages.text("log.collect.duplicate", file));
        } else {
            if (archive) {
                outcome = unpack(file);
                if (outcome == null) return;
            } else {
                long created = attributes.creationTime().toMillis();
                String reason = collect(file, name, created > 0 ? Math.min(created, modified) : modified,
                        file.toString());
                outcome = new Outcome(1, reason == null ? "-" : reason);
            }
            // A file that stays is read again by the next run; the others are done.
            if (!outcome.key().startsWith("free.stay.")) {
                remember(absolute, size, modified, outcome.media(), outcome.key());
            }
        }
        if (outcome.key().equals("-")) {
            safe.add(new LibraryItem(file, size));
        } else if (!outcome.key().equals("none")) {
            candidates.add(new FreeCandidate(file, outcome.key()));
        }
    }

    /**
     * Takes the photos and videos in an archive. It is in the library when they all are and it holds
     * nothing else, partly when it holds other files too, and it stays when one of them is not.
     *
     * @return null when the run stopped inside it
     */
    private Outcome unpack(Path file) {
        progress.accept(file.toString());
        int[] counts = new int[2];
        String[] stay = {null};
        try {
            boolean read = archives.read(file, (entry, time, content) -> {
                if (stopped) return false;
                String name = safeName(entry.substring(
                        Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\')) + 1));
                if (!MEDIA.contains(extension(name))) {
                    counts[1]++;
                    return true;
                }
                counts[0]++;
                String reason = collectEntry(file + " › " + entry, name, time, content);
                if (stay[0] == null) stay[0] = reason;
                return true;
            });
            if (!read) {
                log.accept(Messages.text("log.collect.locked", file));
                return new Outcome(0, "free.stay.locked");
            }
        } catch (IOException e) {
            return new Outcome(0, fail(file.toString(), "free.stay.unreadable", e));
        }
        if (stopped) return null;
        return new Outcome(counts[0], stay[0] != null ? stay[0] : counts[0] == 0 ? "none"
                : counts[1] > 0 ? "free.partial.other" : "-");
    }

    /** Unpacks one photo or video of an archive into the temp folder and collects it from there. */
    private String collectEntry(String shown, String name, long time, InputStream content) throws IOException {
        if (temp == null) temp = Files.createTempDirectory(TEMP_PREFIX);
        Path copy = temp.resolve("entry");
        try {
            Files.copy(content, copy, StandardCopyOption.REPLACE_EXISTING);
            if (time > 0) Files.setLastModifiedTime(copy, FileTime.fromMillis(time));
            return collect(copy, name, time, shown);
        } catch (IOException e) {
            return fail(shown, "free.stay.unreadable", e);
        } finally {
            Files.deleteIfExists(copy);
        }
    }

    /**
     * Puts one file's content in the library unless it is there already or the batch is full.
     *
     * @param content the file to read
     * @param name the name it is filed under
     * @param time when it was made, in milliseconds, for the year when it has no capture date; 0
     *     for none
     * @param shown how the log and the progress name it
     * @return null when the content is in the library after this, else the key of the reason
     */
    private String collect(Path content, String name, long time, String shown) throws IOException {
        progress.accept(shown);
        String hash;
        try {
            hash = hash(content);
        } catch (IOException e) {
            return fail(shown, "free.stay.unreadable", e);
        }
        Facts facts = facts(content, time);
        if (hashes.contains(hash) || facts.key() != null && keys.contains(facts.key())) {
            duplicates++;
            log.accept(Messages.text("log.collect.duplicate", shown));
            return null;
        }
        if (copied >= batch) {
            if (leftOut.add(hash) & (facts.key() == null || leftOut.add(facts.key()))) overCap++;
            return "free.stay.capped";
        }
        Path photos = library.resolve("photos");
        Path folder = switch (layout) {
            case a -> photos.resolve(facts.camera()).resolve(facts.year());
            case b -> photos.resolve(facts.year()).resolve(facts.camera());
            case c -> photos.resolve(facts.year());
        };
        Path target;
        try {
            target = place(content, folder, name);
        } catch (IOException e) {
            return fail(shown, "free.stay.failed", e);
        }
        hashes.add(hash);
        append(hashWriter, hash);
        if (facts.key() != null) {
            keys.add(facts.key());
            append(keyWriter, facts.key());
        }
        copied++;
        log.accept(Messages.text("log.collect.copied", shown, library.relativize(target)));
        return null;
    }

    /** Copies content into folder under name, with a suffix when the name is taken. */
    private Path place(Path content, Path folder, String name) throws IOException {
        Files.createDirectories(folder);
        // Copied beside the library first and then moved in, so a run killed mid-copy leaves no
        // broken file among the photos.
        Path part = index.resolve("copying.part");
        Files.copy(content, part, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ending = dot > 0 ? name.substring(dot) : "";
        for (int n = 0; ; n++) {
            try {
                return Files.move(part, folder.resolve(n == 0 ? name : stem + "_" + n + ending));
            } catch (FileAlreadyExistsException taken) {
                // The next suffix is tried; nothing in the library is overwritten.
            }
        }
    }

    /** Records a source file as done in the state, with its media count and outcome. */
    private void remember(Path file, long size, long modified, int count, String outcome) throws IOException {
        append(stateWriter, size + "\t" + modified + "\t" + count + "\t" + outcome + "\t" + file);
    }

    private String fail(String shown, String reasonKey, IOException e) {
        failed++;
        log.accept(Messages.text("log.collect.failed", shown, Messages.text(reasonKey), e.getMessage()));
        return reasonKey;
    }

    private static Facts facts(Path file, long time) {
        String make = null;
        String model = null;
        String taken = null;
        String subsecond = null;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file.toFile());
            ExifIFD0Directory camera = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (camera != null) {
                make = clean(camera.getString(ExifIFD0Directory.TAG_MAKE));
                model = clean(camera.getString(ExifIFD0Directory.TAG_MODEL));
            }
            ExifSubIFDDirectory exif = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
            if (exif != null) {
                taken = exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                subsecond = clean(exif.getString(ExifSubIFDDirectory.TAG_SUBSECOND_TIME_ORIGINAL));
            }
        } catch (Exception unreadable) {
            // A file whose metadata cannot be parsed is still taken, as one without metadata.
        }
        String camera = make == null ? model : model == null ? make
                : model.toLowerCase(Locale.ROOT).startsWith(make.split(" ")[0].toLowerCase(Locale.ROOT))
                ? model : make + " " + model;
        if (taken == null || !taken.matches("\\d{4}.*") || taken.startsWith("0000")) taken = null;
        String year = taken != null ? taken.substring(0, 4)
                : time > 0 ? String.valueOf(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).getYear())
                : "undated";
        String key = camera != null && taken != null
                ? camera + "|" + taken.trim() + (subsecond == null ? "" : "." + subsecond) : null;
        return new Facts(camera == null ? UNKNOWN_CAMERA : safeName(camera), year, key);
    }

    /** The name with what no folder or file name may hold replaced, and no dots or blanks at the end. */
    private static String safeName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("[. ]+$", "");
    }

    /** The text without control characters and surrounding blanks, or null when nothing is left. */
    private static String clean(String text) {
        if (text == null) return null;
        String cleaned = text.replaceAll("\\p{Cntrl}", "").replaceAll("\\s+", " ").trim();
        return cleaned.isEmpty() ? null : cleaned;
    }

    static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String hash(Path file) throws IOException {
        MessageDigest digest = sha256();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> readLines(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream().filter(line -> !line.isBlank()).toList();
    }

    private static Writer appender(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Appends a line and flushes it, so the index and the state grow file by file. */
    private static void append(Writer writer, String line) throws IOException {
        writer.write(line + "\n");
        writer.flush();
    }
}
