package com.lansarex.core.report;

import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** The report of a run, saved as Excel or CSV. */
public final class Report {
    private static final String TODO = "issue 7: report";

    /** Formats the time in the free-up log header. */
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One moved or skipped file. */
    public record ReportRow(ZonedDateTime time, boolean moved, Path path, long size, String reason) {}

    public Report(String app, String trashName) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setRun(ZonedDateTime started, ZonedDateTime finished, List<String> sources, String output, String summary) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addRow(String group, Path path, long size, String reason) {
        throw new UnsupportedOperationException(TODO);
    }

    public void addRows(List<ReportRow> rows) {
        throw new UnsupportedOperationException(TODO);
    }

    public void setLog(String log) {
        throw new UnsupportedOperationException(TODO);
    }

    public void save(Path target) throws IOException {
        throw new UnsupportedOperationException(TODO);
    }

    public static String fileStem(String app, ZonedDateTime time) {
        throw new UnsupportedOperationException(TODO);
    }
}
