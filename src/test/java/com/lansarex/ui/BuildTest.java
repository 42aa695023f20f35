/*
 * Drives the real window through two library builds from the same sources and checks the summary
 * line, the folder tree and the hash index. Between the runs the output path is switched away and
 * back, so the folder note reads the library again. A last attempt under another layout must stop
 * at a dialog and leave the summary as it was.
 */
package com.lansarex.ui;

import static com.lansarex.ui.FxHarness.dialog;
import static com.lansarex.ui.FxHarness.find;
import static com.lansarex.ui.FxHarness.fx;
import static com.lansarex.ui.FxHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansarex.core.collect.CollectJob.LayoutMode;
import com.lansarex.core.collect.Photos;
import com.lansarex.core.i18n.Messages;

class BuildTest {
    @TempDir
    Path dir;

    /**
     * Clicks run and waits for the button to be enabled again, which marks the end of the build,
     * then returns the summary text.
     */
    private static String build() throws Exception {
        fx(() -> ((Button) find("run")).fire());
        waitUntil(() -> !((Button) find("run")).isDisabled());
        return fx(() -> ((Label) find("summary")).getText());
    }

    @Test
    void buildFilesEachShotOnceAndASecondRunCopiesNothing() throws Exception {
        Path in = dir.resolve("in");
        byte[] canon = Photos.jpeg("Canon", "Canon EOS 5D", "2019:07:04 12:00:00", 1);
        Photos.write(in.resolve("canon.jpg"), canon);
        Photos.write(in.resolve("renamed.jpg"), canon);
        Photos.write(in.resolve("iphone.jpg"), Photos.jpeg("Apple", "iPhone 12", "2021:01:02 03:04:05", 2));
        Photos.write(in.resolve("re/iphone.jpg"), Photos.jpeg("Apple", "iPhone 12", "2021:01:02 03:04:05", 3));
        Photos.write(in.resolve("screen.png"), Photos.image("png", 4));
        Path out = dir.resolve("library");
        FxHarness.start();
        fx(() -> {
            ((ListView<String>) find("sources")).getItems().add(in.toString());
            ((TextField) find("output")).setText(out.toString());
        });

        // Three copied and two duplicates: renamed.jpg matches canon.jpg by bytes, and
        // re/iphone.jpg matches iphone.jpg by camera and time.
        assertEquals(Messages.text("ui.done", 3, 2, 0), build());
        // The PNG has no Exif, so its folder takes the year of its file time, which is now.
        String year = String.valueOf(java.time.Year.now().getValue());
        assertEquals(Map.of("Canon EOS 5D/2019", 1L, "Apple iPhone 12/2021", 1L, "Unknown Camera/" + year, 1L),
                Photos.filesByFolder(out.resolve("photos")));
        // Pointing the output elsewhere and back makes the note check the folder again; waiting
        // until it reports a count of 3 means the second build sees the library.
        fx(() -> ((TextField) find("output")).setText(dir.toString()));
        fx(() -> ((TextField) find("output")).setText(out.toString()));
        String library = Messages.text("ui.folder.library", Messages.number(3));
        waitUntil(() -> ((Label) find("outputNote")).getText().equals(library));

        assertEquals(Messages.text("ui.done", 0, 5, 0), build());
        assertEquals(3, Files.readAllLines(out.resolve(".index/hashes")).size());

        fx(() -> ((ChoiceBox<LayoutMode>) find("layout")).setValue(LayoutMode.c));
        // Fired through runLater, not fx, so this thread can find and close the dialog instead of
        // waiting for the click handler.
        Platform.runLater(() -> ((Button) find("run")).fire());
        waitUntil(() -> dialog() != null);
        fx(() -> ((Stage) dialog()).close());
        // Closing the dialog leaves the previous summary, so no build ran under the new layout.
        assertEquals(Messages.text("ui.done", 0, 5, 0), fx(() -> ((Label) find("summary")).getText()));
    }
}
