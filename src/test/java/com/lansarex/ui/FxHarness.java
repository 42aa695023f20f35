package com.lansarex.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Starts MainApp on a stage the way the JavaFX launcher does, and drives it from the tests. */
final class FxHarness {
    private static boolean toolkit;
    private static Stage stage;

    private FxHarness() {}

    /** A fresh window of the program, with its log, state and trash folders under a new temp dir. */
    static synchronized MainApp start() throws Exception {
        Path home = Files.createTempDirectory("lansarex-test");
        System.setProperty("attic.logDir", home.resolve("logs").toString());
        System.setProperty("attic.stateDir", home.resolve("state").toString());
        System.setProperty("attic.trashDir", home.resolve("trash").toString());
        Log.closeLog();
        if (!toolkit) {
            Platform.setImplicitExit(false);
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.startup(() -> started.complete(null));
            started.get(30, TimeUnit.SECONDS);
            toolkit = true;
        }
        return fx(() -> {
            for (Window window : Window.getWindows().toArray(new Window[0])) {
                if (window instanceof Stage open) open.close();
            }
            MainApp app = new MainApp();
            stage = new Stage();
            app.start(stage);
            return app;
        });
    }

    /** Runs on the FX thread and waits for the answer. */
    static <T> T fx(Callable<T> work) throws Exception {
        CompletableFuture<T> answer = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                answer.complete(work.call());
            } catch (Throwable failure) {
                answer.completeExceptionally(failure);
            }
        });
        return answer.get(60, TimeUnit.SECONDS);
    }

    static void fx(Runnable work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** The node with this id in any open window, or null. Call on the FX thread. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(String id) {
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null) {
                Node node = window.getScene().getRoot().lookup("#" + id);
                if (node != null) return (T) node;
            }
        }
        return null;
    }

    /** Waits until the condition, checked on the FX thread, holds; fails after 60 s. */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!fx(condition::getAsBoolean)) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** The root of the program's main window. Call on the FX thread. */
    static javafx.scene.Parent mainRoot() {
        return stage.getScene().getRoot();
    }

    /** Another window than the program's main one (a dialog), or null. Call on the FX thread. */
    static Window dialog() {
        for (Window window : Window.getWindows()) {
            if (window != stage && window.isShowing()) return window;
        }
        return null;
    }
}
