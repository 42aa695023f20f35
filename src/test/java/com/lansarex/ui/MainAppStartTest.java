/*
 * Starts the window on its first step and checks the source list. Next stays disabled until a
 * source exists, adding the same drive twice keeps one entry and says so, and the row's remove
 * button empties the list again.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

import com.lansarex.core.i18n.Messages;

class MainAppStartTest {

    @Test
    void stepOneAddsDrivesOnceAndRemovesThem() throws Exception {
        FxHarness.start();
        ListView<String> sources = FxHarness.fx(() -> FxHarness.find("sources"));
        Button next = FxHarness.fx(() -> FxHarness.find("wizNext"));
        FxHarness.fx(() -> {
            assertNotNull(FxHarness.find("brandLogo"));
            assertTrue(FxHarness.find("step0").getStyleClass().contains("step-current"));
            // Next is shown from the start but stays disabled while the source list is empty.
            assertTrue(next.isVisible() && next.isDisabled());
        });

        for (int pick = 0; pick < 2; pick++) {
            // Sent through runLater, because the add-drive dialog would otherwise hold this
            // thread; the test then finds the dialog and accepts it with OK.
            Platform.runLater(() -> buttonWithText(Messages.text("ui.addDrive")).fire());
            FxHarness.waitUntil(() -> FxHarness.dialog() != null);
            FxHarness.fx(() -> {
                DialogPane pane = (DialogPane) FxHarness.dialog().getScene().getRoot();
                ((Button) pane.lookupButton(ButtonType.OK)).fire();
            });
            // Waits for the dialog to close before the second pick, so dialog() does not return
            // the old one.
            FxHarness.waitUntil(() -> FxHarness.dialog() == null);
        }
        FxHarness.fx(() -> {
            assertEquals(1, sources.getItems().size());
            Label summary = FxHarness.find("summary");
            // Both picks chose the same drive, so the second is refused with the already-added
            // note.
            assertEquals(Messages.text("ui.alreadyAdded", sources.getItems().get(0)), summary.getText());
            assertFalse(next.isDisabled());
            ((Button) sources.lookup(".row-remove")).fire();
            assertTrue(sources.getItems().isEmpty() && next.isDisabled());
        });
    }

    /**
     * Finds a button in the main window by its visible text, and throws if none matches.
     */
    private static Button buttonWithText(String text) {
        return (Button) FxHarness.mainRoot().lookupAll(".button").stream()
                .filter(node -> node instanceof Button button && text.equals(button.getText()))
                .findFirst().orElseThrow();
    }
}
