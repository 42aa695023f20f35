/*
 * Writes timestamped lines to one run log file under logDir(), opening that file lazily on the
 * first write after startup or after closeLog(). Each new file starts with a header of app
 * version, OS and Java version, and opening it prunes older run logs so only the newest
 * MAX_RUN_LOGS remain. The static writer and fresh flag are shared state; writeLine and closeLog
 * are synchronized, and openWriter is reached only through writeLine. install should run before
 * the first line, because the header reads appVersion at the moment a file is opened.
 */
package com.lansarex.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Per-run human-readable log files in ~/.lansarex/logs/, plus global crash logging. The directory
 * can be overridden with the -Dattic.logDir property.
 */
final class Log {
    /**
     * Count of run files kept by pruneOldLogs, including the file just opened.
     */
    private static final int MAX_RUN_LOGS = 30;
    /**
     * Year-first, zero-padded stamp, so sorting file names by text also sorts them by time.
     */
    private static final DateTimeFormatter FILE_STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Null until the first write, and again after closeWriter.
     */
    private static Writer writer;
    /**
     * True forces openWriter to start a new file on the next write, even if a writer is still set.
     */
    private static boolean fresh = true;

    private Log() {}

    /** The log directory; a non-blank -Dattic.logDir property wins. */
    static Path logDir() {
        String override = System.getProperty("attic.logDir");
        return override == null || override.isBlank()
                ? Path.of(System.getProperty("user.home"), ".lansarex", "logs")
                : Path.of(override);
    }

    /** Installs crash logging: uncaught exceptions on any thread are logged, then passed to the previous handler. */
    static void install(String version) {
        appVersion = version;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the default handler; with no previous handler, the log entry is the only output
        // for an uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            logError("uncaught on thread " + thread.getName(), throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    private static String appVersion = "";

    /** Closes the current run log; the next message opens a fresh file. */
    static synchronized void closeLog() {
        closeWriter();
        fresh = true;
    }

    /** Writes one already-rendered progress line to the run log. */
    static synchronized void writeLine(String line) {
        try {
            Writer out = openWriter();
            if (out != null) {
                // Each line carries only the time of day; the date is in the file name and the
                // header.
                out.write(TIME_FORMAT.format(LocalDateTime.now()) + "  " + line + System.lineSeparator());
                // Flushed per line so a crash right after a write still leaves the line on disk.
                out.flush();
            }
        } catch (IOException ignored) {
            // Logging errors are ignored.
        }
    }

    static void logError(String context, Throwable throwable) {
        if (throwable == null) {
            writeLine("ERROR " + context);
            return;
        }
        StringWriter stack = new StringWriter();
        // The stack trace is rendered to a string first, so the error and its trace form one entry
        // under one timestamp.
        throwable.printStackTrace(new PrintWriter(stack));
        writeLine("ERROR " + context + System.lineSeparator() + stack);
    }

    static void logFailure(Throwable throwable) {
        logError("run failed", throwable);
    }

    private static Writer openWriter() throws IOException {
        if (writer != null && !fresh) {
            return writer;
        }
        // Releases any earlier file before a new one is opened, so a closeLog/reopen cycle never
        // leaks a handle.
        closeWriter();
        // Cleared before the I/O; if opening fails, writer stays null, so the next write tries to
        // open again.
        fresh = false;
        Path directory = logDir();
        Files.createDirectories(directory);
        // Two files opened within the same second get the same name; APPEND makes the later run
        // add to it instead of truncating it.
        Path file = directory.resolve("run-" + FILE_STAMP_FORMAT.format(LocalDateTime.now()) + ".log");
        writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        writer.write("LansaRex " + appVersion + "  |  " + System.getProperty("os.name") + " "
                + System.getProperty("os.version") + "  |  Java " + System.getProperty("java.version")
                + "  |  " + LocalDateTime.now() + System.lineSeparator());
        // Runs after the new file exists, so it counts among the kept ones.
        pruneOldLogs(directory);
        return writer;
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // Logging errors are ignored.
            }
            // Cleared even when close failed, so a broken writer is never reused.
            writer = null;
        }
    }

    /** Keeps only the newest MAX_RUN_LOGS run logs. */
    private static void pruneOldLogs(Path directory) {
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> logs = files
                    .filter(p -> p.getFileName().toString().startsWith("run-") && p.getFileName().toString().endsWith(".log"))
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .toList();
            // Names are sorted newest first, so with 32 logs, indices 30 and 31 (the two oldest)
            // are deleted.
            for (int i = MAX_RUN_LOGS; i < logs.size(); i++) {
                Files.deleteIfExists(logs.get(i));
            }
        } catch (IOException ignored) {
            // Best effort.
        }
    }
}
