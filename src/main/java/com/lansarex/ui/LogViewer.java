package com.lansarex.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Shows log lines in a {@link TextArea}. Lines may arrive from any thread;
 * they are collected into batches that are flushed on the JavaFX thread, and
 * at most {@link #MAX_LINES} lines are kept.
 *
 * @see #append(String)
 */
final class LogViewer implements Consumer<String> {

    /** Upper bound of displayed lines; older lines are removed. */
    static final int MAX_LINES = 2_000;

    /** Text area receiving the lines, only touched on the FX thread. */
    private final TextArea area;

    /** Lines arrived from logging threads, awaiting the next flush. */
    private final StringBuilder pending = new StringBuilder();

    /** Whether a flush is already scheduled. */
    private boolean scheduled;

    /** Approximate number of lines currently in {@link #area} (FX thread). */
    private int lineCount;

    LogViewer(final TextArea area) {
        this.area = area;
    }

    /**
     * Appends a log line, coalescing it into a batch. Safe for any thread.
     */
    public void append(final String line) {
        // Only the first line of a batch posts a flush; later lines join the pending text until
        // flush clears scheduled.
        synchronized (pending) {
            pending.append(line).append('\n');
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        // Called outside the lock; flush takes the same lock to collect the batch.
        Platform.runLater(this::flush);
    }

    /** Empties the view and discards lines that are still pending. FX thread. */
    void clear() {
        // scheduled stays set, so a flush already posted finds an empty batch and returns early.
        synchronized (pending) {
            pending.setLength(0);
        }
        area.clear();
        lineCount = 0;
    }

    /**
     * Moves the collected lines into the view (FX thread) and enforces the
     * line limit.
     */
    private void flush() {
        final String batch;
        synchronized (pending) {
            batch = pending.toString();
            pending.setLength(0);
            scheduled = false;
        }
        if (batch.isEmpty()) {
            return;
        }
        final int lines = countLines(batch);
        // Equality counts too: a batch of exactly MAX_LINES lines replaces the view wholesale.
        if (lines >= MAX_LINES) {
            // Batch alone reaches the limit: only its newest lines survive,
            // everything previously shown vanishes.
            area.setText(batch.substring(lineStartBefore(batch, MAX_LINES)));
            lineCount = MAX_LINES;
            return;
        }
        area.appendText(batch);
        lineCount += lines;
        // Example: 1,990 lines shown plus a 20-line batch gives 2,010, so the first 10 lines are
        // deleted below.
        if (lineCount <= MAX_LINES) {
            return;
        }
        // Drop the oldest lines beyond the limit from the start.
        area.deleteText(0, lineEndAfter(area.getText(), lineCount - MAX_LINES));
        lineCount = MAX_LINES;
    }

    /** Number of newline characters in {@code text}. */
    private static int countLines(final String text) {
        // Each appended line ends in one newline, so this equals the line count unless a line
        // holds newlines itself.
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Index of the first char after the first {@code count} lines of text, or
     * the text's length if it has fewer lines.
     */
    private static int lineEndAfter(final String text, final int count) {
        int index = -1;
        for (int i = 0; i < count; i++) {
            // Example: "a\nb\nc\n" with count 2 finds newlines at 1 and 3 and returns 4, so
            // "a\nb\n" is cut.
            index = text.indexOf('\n', index + 1);
            if (index < 0) {
                return text.length();
            }
        }
        return index + 1;
    }

    /**
     * Start index of the {@code count}-th line from the end; if there are not
     * enough newlines, 0.
     */
    private static int lineStartBefore(final String text, final int count) {
        // Starting at the last char and searching from index - 1 skips the trailing newline.
        // Example: "a\nb\nc\n" with count 2 returns 2, keeping "b\nc\n".
        int index = text.length() - 1;
        for (int i = 0; i < count; i++) {
            index = text.lastIndexOf('\n', index - 1);
            if (index < 0) {
                return 0;
            }
        }
        return index + 1;
    }

    @Override
    public void accept(final String line) {
        // Lets the viewer be passed wherever a plain String consumer is expected.
        append(line);
    }
}
