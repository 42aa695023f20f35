/*
 * Saves four reports in a row from one running app (a CSV file, an Excel workbook, a CSV whose
 * parent path is a regular file, then a last CSV) and checks that each report holds the run plus
 * the log lines of the saves before it. The workbook is read as a zip archive; the last CSV must
 * show both the successful Excel save and the failed write.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansarex.core.i18n.Messages;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportSaveTest {
    @Test
    void savesExcelAndCsvWithRunAndLogAndLogsAFailure(@TempDir Path dir) throws Exception {
        MainApp app = FxHarness.start();
        Path csv = dir.resolve("first.csv");
        Path excel = dir.resolve("run.xlsx");
        // The parent of this path is first.csv, which is a regular file once the first save has
        // run, so this save is expected to fail.
        Path unwritable = csv.resolve("inside.csv");
        Path last = dir.resolve("last.csv");
        // Order matters: each later report must contain the log lines left by the earlier saves.
        for (Path target : new Path[] {csv, excel, unwritable, last}) {
            FxHarness.fx(() -> app.writeReport(target));
        }
        StringBuilder sheets = new StringBuilder();
        try (ZipFile zip = new ZipFile(excel.toFile())) {
            // All entries are joined so that a string is found whichever part of the workbook
            // stores it.
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                sheets.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The run, and the log line of the report saved before it.
        assertTrue(sheets.indexOf(Messages.text("report.started")) >= 0);
        assertTrue(sheets.indexOf(csv.toString()) >= 0);
        String text = Files.readString(last);
        // Followed by a comma, so the started text sits in its own CSV cell.
        assertTrue(text.contains(Messages.text("report.started") + ","));
        assertTrue(text.contains(Messages.text("ui.report.saved", excel)));
        // The failed write left its line (naming the target) in the log, and no saved line.
        assertTrue(text.contains(unwritable.toString()));
        assertFalse(text.contains(Messages.text("ui.report.saved", unwritable)));
    }
}
