package com.lansarex.ui;

/**
 * Plain entry point that does <b>not</b> extend
 * {@link javafx.application.Application}; it only delegates to
 * {@link MainApp}.
 */
public final class Launcher {

    public static void main(String[] args) {
        // A main class that does not extend Application skips the launcher's JavaFX runtime check.
        MainApp.main(args);
    }
}
