/*
 * Builds a library from one photo through the window, then frees space. The confirm step lists
 * that one original and moves it into the trash folder. The done page reports the count and size,
 * and going back empties the list.
 */
package com.lansarex.ui;

import static com.lansarex.ui.FxHarness.find;
import static com.lansarex.ui.FxHarness.fx;
import static com.lansarex.ui.FxHarness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansarex.core.collect.Photos;
import com.lansarex.core.i18n.Messages;

class FreeUpTest {
    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void buildThenMoveTheOriginalsToTheTrashFolder() throws Exception {
        Path photo = Photos.write(dir.resolve("in/a.jpg"), Photos.jpeg("Canon", "Canon EOS 5D", "2019:07:04 12:00:00", 1));
        FxHarness.start();
        // The trash folder is the one FxHarness.start set for this window.
        Path trash = Path.of(System.getProperty("attic.trashDir"));
        fx(() -> {
            ((ListView<String>) find("sources")).getItems().add(photo.getParent().toString());
            ((TextField) find("output")).setText(dir.resolve("library").toString());
            ((Button) find("run")).fire();
        });
        // Waits for the free-up button to be both shown and enabled once the build has run.
        waitUntil(() -> find("freeUpSpace").isVisible() && !find("freeUpSpace").isDisabled());
        fx(() -> ((Button) find("freeUpSpace")).fire());
        fx(() -> {
            assertEquals(1, ((ListView<?>) find("freeList")).getItems().size());
            ((Button) find("freeConfirm")).fire();
        });
        // The done label may not exist yet, so a null lookup counts as not done.
        waitUntil(() -> find("doneFree") != null && find("doneFree").isVisible());

        assertFalse(Files.exists(photo));
        // The original keeps its file name inside the trash folder.
        assertTrue(Files.exists(trash.resolve("a.jpg")));
        // Expected text: one file, its size as read from the moved copy, and the trash folder's
        // label.
        String moved = Messages.text("ui.free.done.one", Messages.number(1),
                Messages.size(Files.size(trash.resolve("a.jpg"))), Messages.text("ui.free.trash"));
        fx(() -> {
            assertEquals(moved, ((Label) find("doneFree")).getText());
            ((Button) find("wizBack")).fire();
            assertTrue(((ListView<?>) find("freeList")).getItems().isEmpty());
        });
    }
}
