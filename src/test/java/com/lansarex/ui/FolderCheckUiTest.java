/*
 * Gives a plain file as the output folder and checks that the window marks it red, refuses to
 * build by showing a dialog, logs why, and leaves the summary empty.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

class FolderCheckUiTest {
    @Test
    @SuppressWarnings("unchecked")
    void filePathIsShownInRedAndRefusedOnBuild() throws Exception {
        FxHarness.start();
        // The file's own temp folder is a valid source, so only the output is at fault.
        Path file = Files.writeString(Files.createTempDirectory("lansarex").resolve("notes.txt"), "x");
        FxHarness.fx(() -> {
            ((ListView<String>) FxHarness.find("sources")).getItems().add(file.getParent().toString());
            ((TextField) FxHarness.find("output")).setText(file.toString());
        });
        String expected = com.lansarex.core.i18n.Messages.text("ui.folder.notFolder", "notes.txt");
        // Waits for both the not-a-folder text and the error style on the note under the field.
        FxHarness.waitUntil(() -> {
            Label note = FxHarness.find("outputNote");
            return note.getText().equals(expected) && note.getStyle().contains("-attic-error");
        });
        Platform.runLater(() -> ((Button) FxHarness.find("run")).fire());
        FxHarness.waitUntil(() -> FxHarness.dialog() != null);
        FxHarness.fx(() -> ((Stage) FxHarness.dialog()).close());
        // FxHarness.start points the log folder at a fresh temp dir, so the first file there is
        // this run's log.
        try (var logs = Files.list(Log.logDir())) {
            String log = Files.readString(logs.findFirst().orElseThrow());
            assertTrue(log.contains("folder not usable: " + file + "  (NOT_FOLDER"), log);
        }
        assertEquals("", FxHarness.fx(() -> ((Label) FxHarness.find("summary")).getText()));
    }
}
