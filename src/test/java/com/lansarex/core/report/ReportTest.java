/*
 * Saves a Report with a run header, one moved row, one skipped row and a two-line log as CSV, then
 * checks the quoting, the row text and the line endings in the written file.
 */
package com.lansarex.core.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.i18n.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {
    @Test
    void csvQuotesFieldsAndListsMovedAndSkippedFiles(@TempDir Path dir) throws Exception {
        Report report = new Report("LansaRex", "Trash");
        report.setRun(null, null, List.of("a,b"), "library", "say \"hi\"");
        ZonedDateTime time = ZonedDateTime.of(2025, 1, 31, 14, 5, 9, 0, ZoneOffset.UTC);
        report.addRows(List.of(new Report.ReportRow(time, true, Path.of("x.jpg"), 10, ""),
                new Report.ReportRow(time, false, Path.of("y.jpg"), -1, "in use")));
        report.setLog("one\ntwo");
        Path csv = dir.resolve("report.csv");
        report.save(csv);
        String text = Files.readString(csv);
        assertTrue(text.contains(",\"a,b\"\r\n"));
        // Embedded quotes are doubled and the whole field is wrapped in quotes.
        assertTrue(text.contains(",\"say \"\"hi\"\"\"\r\n"));
        assertTrue(text.contains("2025-01-31 14:05:09," + Messages.text("report.moved") + ",x.jpg,10,\r\n"));
        assertTrue(text.contains("2025-01-31 14:05:09," + Messages.text("report.skipped") + ",y.jpg,,in use\r\n"));
        // Each log line ends the file on its own row, terminated by CRLF.
        assertTrue(text.endsWith("\r\none\r\ntwo\r\n"));
    }
}
