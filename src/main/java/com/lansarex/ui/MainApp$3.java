package com.lansarex.ui;

import com.lansarex.core.i18n.LanguagePacks;
import javafx.scene.control.ListCell;

class MainApp$3 extends ListCell<LanguagePacks.Language> {
    MainApp$3(MainApp app) {
    }

    @Override
    protected void updateItem(LanguagePacks.Language language, boolean empty) {
        super.updateItem(language, empty);
        // Reused cells must clear their text when empty, or a stale language name stays visible.
        setText(empty || language == null ? null : language.displayName());
    }
}
