/*
 * Builds and opens a scrollable help window whose text is a fixed sequence of styled labels. show
 * stacks a title, section headings and wrapped paragraphs into one vertical box through three
 * helpers that each append a single label, so the order of the calls is the order on screen. The
 * box goes into a scroll pane that tracks its width, which sits on a new non-modal stage owned by
 * the caller's window, with bundled icons. Each call builds a fresh stage, and no state is kept
 * between calls.
 */
package com.lansarex.ui;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/** A non-modal, in-app user manual window. */
public final class ManualWindow {

    /**
     * The private constructor means the class is only used through its static show method.
     */
    private ManualWindow() {}

    /**
     * Creates a new stage on every call, so calling it twice opens two manual windows. As with any
     * JavaFX Stage, it must run on the JavaFX application thread.
     */
    public static void show(Window owner) {
        // The 4-pixel gap separates every label. Headings add their own 16-pixel top padding, so
        // sections stand further apart than the paragraphs inside them.
        VBox content = new VBox(4);
        content.setPadding(new Insets(24));
        // Limits how wide the box can grow, which keeps the wrapped lines to a readable length
        // even when the window is widened.
        content.setMaxWidth(680);

        // The title is appended first, so it stays at the top. Every later helper call appends
        // below the previous one.
        title(content, "LansaRex — user manual");
        para(content, "LansaRex gathers the photos and videos scattered across your phone dumps, "
                + "camera cards, old drives and backup exports into one organized archive on your own "
                + "computer. It never logs into your accounts and nothing is uploaded.");

        heading(content, "What it reads");
        para(content, "Point LansaRex at any folder, drive, or export and it collects the photos and "
                + "videos it finds — JPEG, PNG, HEIC, RAW camera files, MP4/MOV and more. It looks inside "
                + "archives too (zip, tar.gz, 7z, rar and the rest), including a Google Takeout or iCloud "
                + "export, and unpacks them automatically.");

        heading(content, "How to build your archive");
        para(content, "Add your folders/drives, choose where the archive should go, pick a folder layout, "
                + "and click Build my archive. Every unique photo is copied into the archive and foldered "
                + "the way you chose. Your originals are never touched.");

        heading(content, "Sorted by camera");
        para(content, "LansaRex reads each photo's and video's built-in metadata (EXIF) to learn which "
                + "camera or phone took it — e.g. “Apple iPhone 12” or “Canon EOS 5D”. Photos with no "
                + "camera information (screenshots, edited exports, downloads) are treated as “Unknown Camera”.");

        para(content, "Sorting by camera is optional. The “Folder layout” chooser next to the destination "
                + "lets you pick how photos are foldered:");
        // The bullets are ordinary wrapped paragraphs that begin with a bullet character, not a
        // list control, so they share the paragraph spacing.
        para(content, "• Camera, then year — photos/<camera>/<year>/… (the default).");
        para(content, "• Year, then camera — photos/<year>/<camera>/…, if you'd rather browse by year first.");
        para(content, "• Year only — photos/<year>/…, with no camera folders at all.");
        para(content, "You can change the layout between runs; it only affects where new photos are filed, "
                + "and de-duplication still works across the whole archive.");

        para(content, "The year is the photo's actual capture date, read from its EXIF metadata — so "
                + "photos land in the right year even after they've been copied, exported or downloaded "
                + "(which resets the file date). When there's no capture date, the earliest of the file's "
                + "created/modified times is used, and anything undatable goes in an “undated” folder.");

        heading(content, "De-duplication");
        para(content, "The same photo usually lives in several places — a phone backup, a drive, an "
                + "export. LansaRex compares files by content, so an identical photo is stored once no "
                + "matter how many copies it finds or what they're named.");
        para(content, "It also matches on the photo's embedded metadata, so the same shot is caught even "
                + "when a service (iCloud, Google Photos) has re-compressed it to different bytes. Files "
                + "without camera metadata — screenshots, edited exports — are only de-duplicated when "
                + "they're byte-for-byte identical, so nothing distinct is ever merged by mistake.");

        heading(content, "Runs add, never duplicate");
        para(content, "Point a later run at the same archive folder to fold in newly-found photos. "
                + "LansaRex remembers what it already has, so re-scanning a drive or an overlapping "
                + "backup copies only what's genuinely new.");
        para(content, "Progress is saved as it goes, so a very large library (hundreds of thousands of "
                + "photos) is safe to stop, or to lose to a crash or power cut — just run it again on the "
                + "same folders and it picks up where it left off without re-copying anything.");
        para(content, "You can stop a run at any time with the Cancel button — every photo already added "
                + "to the archive stays put.");

        heading(content, "Trial and license");
        para(content, "The free trial is the full app but keeps up to a few hundred files so you can see "
                + "it work on your own photos. To remove the limit, click Enter license and paste the "
                + "license from your purchase email.");
        para(content, "One license can cover several apps in the Attic family (LansaRex, EmailAttic, "
                + "and so on) — a suite or bundle key unlocks each app it lists. A key that doesn't include "
                + "LansaRex won't unlock this app; it stays in trial.");

        heading(content, "Privacy");
        para(content, "LansaRex never connects to the internet to move your photos. All reading, "
                + "de-duplicating and copying happens locally. Your source files are opened read-only and "
                + "are never modified.");

        heading(content, "Need help?");
        para(content, "Email support@photo-archive.example. Feedback is always welcome at "
                + "feedback@photo-archive.example.");

        ScrollPane scroll = new ScrollPane(content);
        // Sizes the content to the viewport's width. Wrapping labels need this width limit to
        // reflow: without it, each paragraph would lay out as one long line and scroll sideways.
        scroll.setFitToWidth(true);

        Stage stage = new Stage();
        // initOwner and initModality are only accepted before the stage is first shown, so they
        // come ahead of setScene and show.
        stage.initOwner(owner);
        // Leaves the owner and the rest of the app usable while the manual is open.
        stage.initModality(Modality.NONE);
        stage.setTitle("LansaRex — Manual");
        // Window icon, loaded from the bundled PNG sizes so the title bar shows it.
        for (int size : new int[] {16, 20, 24, 32, 48, 64, 128, 256}) {
            // The name is relative, so it resolves against this class's package. A size with no
            // bundled file is skipped, and if none are found the stage keeps the platform's
            // default icon. Loaded by address, so the image closes the stream it reads.
            java.net.URL url = ManualWindow.class.getResource("icon-" + size + ".png");
            // Image takes a URL string, so the resource URL is passed in its external form rather
            // than as a URL object.
            if (url != null) stage.getIcons().add(new Image(url.toExternalForm()));
        }
        // Sets the initial window size to 720 by 640. The scroll pane fills the scene, so resizing
        // the window resizes the viewport, and the paragraphs rewrap to fit.
        stage.setScene(new Scene(scroll, 720, 640));
        stage.show();
    }

    /**
     * Creates the largest label at 20px bold, with 8 pixels of bottom padding that adds to the
     * box's 4-pixel gap before the first paragraph.
     */
    private static void title(VBox box, String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-padding: 0 0 8 0;");
        box.getChildren().add(l);
    }

    /**
     * Draws a 15px bold label. The 16-pixel top padding opens a gap above each section, and the
     * 2-pixel bottom padding keeps the heading close to its first paragraph.
     */
    private static void heading(VBox box, String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 16 0 2 0;");
        box.getChildren().add(l);
    }

    /**
     * Uses the default label style. Wrapping is turned on so the text breaks at the width the
     * scroll pane gives the box.
     */
    private static void para(VBox box, String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        box.getChildren().add(l);
    }
}
