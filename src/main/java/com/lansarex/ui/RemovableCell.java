/*
 * Shows each string in a row with a remove button that deletes that value from the list view's
 * items. Each cell builds its row once and reuses it across updates, only changing the label text.
 */
package com.lansarex.ui;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

class RemovableCell extends ListCell<String> {
    private final Label label = new Label();
    private final Region spacer = new Region();
    private final Button removeButton = new Button("✕");
    /**
     * HBox spacing is 8; the growing spacer pushes the button to the right edge.
     */
    private final HBox row = new HBox(8, label, spacer, removeButton);

    RemovableCell(MainApp app) {
        HBox.setHgrow(spacer, Priority.ALWAYS);
        row.setAlignment(Pos.CENTER_LEFT);
        // Tab key focus skips the button.
        removeButton.setFocusTraversable(false);
        removeButton.getStyleClass().add("row-remove");
        removeButton.setOnAction(e -> {
            String item = getItem();
            if (item != null) {
                // Removal is by value, so if the list has equal strings, the first match is
                // removed, not necessarily this row.
                getListView().getItems().remove(item);
            }
        });
    }

    @Override
    protected void updateItem(String text, boolean empty) {
        super.updateItem(text, empty);
        if (empty || text == null) {
            // Empty or reused cells drop the row, so no stale label or button remains visible.
            setGraphic(null);
        } else {
            label.setText(text);
            setGraphic(row);
        }
    }
}
