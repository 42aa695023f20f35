/*
 * Runs the update check against a local HTTP server and checks the three answers the dialog can
 * give: newer version with a Get button, up to date, and failed once the server is gone. The
 * update text also carries a revoked id, and the test checks that a license key with that id is
 * then refused. Both the URL property and the revoked list written under the user's home are
 * removed afterwards so that other tests are not affected.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lansarex.core.i18n.Messages;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

/** Needs MainApp.checkUpdates to read -Dattic.updateUrl. */
class UpdateCheckTest {
    @Test
    void checkShowsNewVersionUpToDateOrFailed() throws Exception {
        MainApp app = FxHarness.start();
        // A one-element array lets the handler lambda read whatever body is current, so assigning
        // body[0] later changes the next response.
        String[] body = {"version=99.0\nurl=https://appvendor.example/get\nrevoked=K9"};
        // Port 0 takes a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.txt", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("attic.updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.txt");
        try {
            // 99.0 is newer than the installed 0.0.1, so the dialog offers Get.
            assertEquals(Messages.text("ui.update.available", "99.0", "0.0.1"), check(true));
            // The revoked id came with the update text.
            assertEquals(Messages.text("ui.license.err.cancelled"),
                    FxHarness.fx(() -> app.validateLicense(LicenseTest.foreignKey("K9"))));
            body[0] = "version=0.0.1";
            assertEquals(Messages.text("ui.update.latest", "0.0.1"), check(false));
            // With the server stopped, the next request cannot connect, which should produce the
            // failed message.
            server.stop(0);
            assertEquals(Messages.text("ui.update.failed"), check(false));
        } finally {
            System.clearProperty("attic.updateUrl");
            Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".lansarex", "revoked.txt"));
        }
    }

    /** Clicks Check for updates, waits for the answer, checks whether it offers Get, closes it and returns its text. */
    private static String check(boolean offersGet) throws Exception {
        FxHarness.fx(() -> ((Hyperlink) FxHarness.find("checkUpdates")).fire());
        // The answer arrives asynchronously, so poll until its label appears.
        FxHarness.waitUntil(() -> FxHarness.find("updateText") != null);
        String text = FxHarness.fx(() -> {
            assertEquals(offersGet, FxHarness.find("updateGet") != null);
            String shown = ((Label) FxHarness.find("updateText")).getText();
            ((Button) FxHarness.find("updateClose")).fire();
            return shown;
        });
        // Waiting for the dialog to close keeps the next check from finding the previous label.
        FxHarness.waitUntil(() -> FxHarness.find("updateText") == null);
        return text;
    }
}
