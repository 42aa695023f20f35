package com.lansarex.core.report;

import com.lansarex.core.i18n.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

/**
 * The report of a run, saved as Excel or CSV. It has four parts: the run, the candidate files, the
 * moved and skipped files, and the log. Excel gets a sheet for each; CSV has them one after the
 * other, each under its title and set off by an empty line.
 */
public final class Report {
    /** Formats the time in the free-up log header. */
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    /** One moved or skipped file. */
    public record ReportRow(ZonedDateTime time, boolean moved, Path path, long size, String reason) {}

    /** A titled table of a report; cells are text or numbers. */
    private record Part(String title, List<List<Object>> rows) {}

    private final String app;
    private final String trashName;
    private ZonedDateTime started;
    private ZonedDateTime finished;
    private List<String> sources = List.of();
    private String output = "";
    private String summary = "";
    private final List<List<Object>> candidates = new ArrayList<>();
    private final List<ReportRow> freed = new ArrayList<>();
    private String log = "";

    public Report(String app, String trashName) {
        this.app = app;
        this.trashName = trashName;
    }

    /** The run; started and finished may be null when no run has finished. */
    public void setRun(ZonedDateTime started, ZonedDateTime finished, List<String> sources, String output, String summary) {
        this.started = started;
        this.finished = finished;
        this.sources = sources;
        this.output = output;
        this.summary = summary;
    }

    /** One candidate file; a negative size is unknown. */
    public void addRow(String group, Path path, long size, String reason) {
        candidates.add(List.of(group, path.toString(), size(size), reason));
    }

    public void addRows(List<ReportRow> rows) {
        freed.addAll(rows);
    }

    public void setLog(String log) {
        this.log = log;
    }

    /** Writes the report as CSV when the file name ends in .csv, else as Excel. */
    public void save(Path target) throws IOException {
        List<Part> parts = parts();
        try (OutputStream out = Files.newOutputStream(target)) {
            if (target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".csv")) {
                writeCsv(parts, out);
            } else {
                writeExcel(parts, out);
            }
        }
    }

    /** The default file name without extension, such as LansaRex-report-2025-01-31_14-05-09. */
    public static String fileStem(String app, ZonedDateTime time) {
        return app + "-report-" + time.format(FILE_STAMP);
    }

    private List<Part> parts() {
        List<List<Object>> run = new ArrayList<>();
        run.add(List.of(Messages.text("report.app"), app));
        run.add(List.of(Messages.text("report.trash"), trashName));
        run.add(List.of(Messages.text("report.started"), time(started)));
        run.add(List.of(Messages.text("report.finished"), time(finished)));
        for (int i = 0; i < sources.size(); i++) {
            run.add(List.of(i == 0 ? Messages.text("report.sources") : "", sources.get(i)));
        }
        run.add(List.of(Messages.text("report.library"), output));
        run.add(List.of(Messages.text("report.summary"), summary));

        List<List<Object>> files = new ArrayList<>();
        files.add(List.of(Messages.text("report.group"), Messages.text("report.path"),
                Messages.text("report.size"), Messages.text("report.reason")));
        files.addAll(candidates);

        List<List<Object>> moves = new ArrayList<>();
        moves.add(List.of(Messages.text("report.time"), Messages.text("report.action"),
                Messages.text("report.path"), Messages.text("report.size"), Messages.text("report.reason")));
        for (ReportRow row : freed) {
            moves.add(List.of(time(row.time()), Messages.text(row.moved() ? "report.moved" : "report.skipped"),
                    row.path().toString(), size(row.size()), row.reason()));
        }

        List<List<Object>> lines = new ArrayList<>();
        for (String line : log.split("\n")) {
            lines.add(List.of(line));
        }
        return List.of(new Part(Messages.text("report.run"), run),
                new Part(Messages.text("report.files"), files),
                new Part(Messages.text("report.freed"), moves),
                new Part(Messages.text("report.log"), lines));
    }

    private static String time(ZonedDateTime time) {
        return time == null ? "" : time.format(TIMESTAMP);
    }

    /** The size in bytes as a number, or an empty cell when unknown. */
    private static Object size(long size) {
        return size < 0 ? "" : size;
    }

    private void writeExcel(List<Part> parts, OutputStream out) throws IOException {
        Workbook workbook = new Workbook(out, app, null);
        for (Part part : parts) {
            Worksheet sheet = workbook.newWorksheet(part.title());
            for (int r = 0; r < part.rows().size(); r++) {
                List<Object> row = part.rows().get(r);
                for (int c = 0; c < row.size(); c++) {
                    if (row.get(c) instanceof Number number) {
                        sheet.value(r, c, number);
                    } else {
                        sheet.value(r, c, (String) row.get(c));
                    }
                }
            }
        }
        workbook.finish();
    }

    /** RFC 4180: CRLF line ends, and a field with a comma, quote or line break quoted, its quotes doubled. */
    private static void writeCsv(List<Part> parts, OutputStream out) throws IOException {
        // The byte order mark lets spreadsheet programs read the file as UTF-8.
        StringBuilder csv = new StringBuilder("\uFEFF");
        for (Part part : parts) {
            if (csv.length() > 1) {
                csv.append("\r\n");
            }
            csv.append(field(part.title())).append("\r\n");
            for (List<Object> row : part.rows()) {
                for (int c = 0; c < row.size(); c++) {
                    csv.append(c == 0 ? "" : ",").append(field(String.valueOf(row.get(c))));
                }
                csv.append("\r\n");
            }
        }
        out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String field(String value) {
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
