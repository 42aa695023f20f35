/*
 * Renders each language row as its display name; empty or null rows get no text, so reused cells
 * never keep stale names.
 */
package com.lansarex.ui;

import com.lansarex.core.i18n.LanguagePacks;
import javafx.scene.control.ListCell;

class LanguageCell extends ListCell<LanguagePacks.Language> {
    LanguageCell(MainApp app) {
    }

    @Override
    protected void updateItem(LanguagePacks.Language language, boolean empty) {
        super.updateItem(language, empty);
        setText(empty || language == null ? null : language.displayName());
    }
}
