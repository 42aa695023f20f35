package com.lansarex.ui;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Appends lines to a TextArea, mirrors them to the per-run log file and prunes the visible area
 * to the last {@link #MAX_LINES} lines. The full history stays in the log file.
 */
final class TextAreaLog implements Consumer<String> {
    static final int MAX_LINES = 2000;

    private final TextArea area;
    private final StringBuilder pending = new StringBuilder();
    /**
     * scheduled is read and written only while holding the pending lock.
     */
    private boolean scheduled;
    private int lineCount;

    TextAreaLog(TextArea area) {
        this.area = area;
    }

    /** Adds one line; safe from any thread. */
    void append(String line) {
        accept(line);
    }

    @Override
    public void accept(String line) {
        // Each line goes to the file at once, before batching, so the file keeps every line even
        // after the area is pruned.
        Log.writeLine(line);
        synchronized (pending) {
            pending.append(line).append('\n');
            // A flush is already queued and will pick up this line too, so at most one runLater is
            // pending at a time.
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        Platform.runLater(this::flush);
    }

    /** Clears the visible log and closes the run file so a later run starts a fresh one. */
    void clear() {
        Log.closeLog();
        synchronized (pending) {
            pending.setLength(0);
        }
        area.clear();
        lineCount = 0;
    }

    private void flush() {
        String batch;
        synchronized (pending) {
            batch = pending.toString();
            pending.setLength(0);
            scheduled = false;
        }
        // The batch can be empty when clear() emptied the buffer after a flush was queued.
        if (batch.isEmpty()) {
            return;
        }
        int added = countLines(batch);
        // This batch alone reaches the cap, so the whole text is replaced by its last MAX_LINES
        // lines.
        if (added >= MAX_LINES) {
            // A single batch bigger than the cap: keep only its tail.
            area.setText(batch.substring(offsetBeforeLines(batch, MAX_LINES)));
            lineCount = MAX_LINES;
            return;
        }
        area.appendText(batch);
        lineCount += added;
        if (lineCount > MAX_LINES) {
            // Drops the oldest overflow: with 1990 lines shown and 15 added, lineCount is 2005, so
            // the text is cut after its first 5 newlines.
            int cut = offsetAfterLines(area.getText(), lineCount - MAX_LINES);
            area.deleteText(0, cut);
            lineCount = MAX_LINES;
        }
    }

    /**
     * Counts newline characters, not accept calls; a line that contains '\n' counts more than
     * once.
     */
    private static int countLines(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    /**
     * Offset just past the n-th newline, or the text length if there are fewer.
     */
    private static int offsetAfterLines(String text, int lines) {
        int offset = -1;
        for (int i = 0; i < lines; i++) {
            offset = text.indexOf('\n', offset + 1);
            if (offset < 0) {
                return text.length();
            }
        }
        return offset + 1;
    }

    /**
     * Start offset of the last n lines, assuming the text ends in '\n': for "a\nb\nc\n" and 2
     * lines it returns 2, giving "b\nc\n"; it returns 0 if there are fewer lines.
     */
    private static int offsetBeforeLines(String text, int lines) {
        int offset = text.length() - 1;
        for (int i = 0; i < lines; i++) {
            offset = text.lastIndexOf('\n', offset - 1);
            if (offset < 0) {
                return 0;
            }
        }
        return offset + 1;
    }
}
