/*
 * Builds the user guide as one vertical stack of labels: a title, then headings and wrapped
 * paragraphs taken from translated message keys, in the fixed order they are added. When a buy
 * action is passed, a purchase link is inserted inside the trial section. The stack is wrapped in
 * a scroll pane and shown in a new modeless window owned by the caller's window, with the bundled
 * icons. The window is scrolled to the top when it appears. Each call creates a separate window;
 * nothing is reused between calls.
 */
package com.lansarex.ui;

import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.lansarex.core.i18n.Messages;

/** The user guide as a modeless window. */
public final class ManualDialog {
    private ManualDialog() {}

    /** Opens the guide without a purchase link. */
    public static void showManual(Window owner) {
        showManual(owner, null);
    }

    /**
     * Opens the guide. When a buy action is given, a link to the purchase page is shown that runs it.
     */
    public static void showManual(Window owner, Runnable buyAction) {
        // Spacing of 4 between labels; the 680 cap keeps lines readable inside the 720-wide scene.
        VBox content = new VBox(4);
        content.setPadding(new Insets(24));
        content.setMaxWidth(680);

        // Sections appear in exactly the order of these calls, so moving a call moves that
        // section.
        addTitle(content, Messages.text("manual.title"));
        addParagraph(content, Messages.text("manual.intro"));

        addHeading(content, Messages.text("manual.reads.h"));
        addParagraph(content, Messages.text("manual.reads.1"));
        addParagraph(content, Messages.text("manual.reads.archives"));

        addHeading(content, Messages.text("manual.build.h"));
        addParagraph(content, Messages.text("manual.build.1"));

        addHeading(content, Messages.text("manual.camera.h"));
        addParagraph(content, Messages.text("manual.camera.1"));
        addParagraph(content, Messages.text("manual.camera.2"));
        addParagraph(content, Messages.text("manual.camera.3"));
        addParagraph(content, Messages.text("manual.camera.4"));
        addParagraph(content, Messages.text("manual.camera.5"));
        addParagraph(content, Messages.text("manual.camera.6"));
        addParagraph(content, Messages.text("manual.camera.7"));

        addHeading(content, Messages.text("manual.dedupe.h"));
        addParagraph(content, Messages.text("manual.dedupe.1"));
        addParagraph(content, Messages.text("manual.dedupe.2"));

        addHeading(content, Messages.text("manual.runs.h"));
        addParagraph(content, Messages.text("manual.runs.1"));
        addParagraph(content, Messages.text("manual.runs.2"));
        addParagraph(content, Messages.text("manual.runs.3"));

        addHeading(content, Messages.text("manual.free.h"));
        addParagraph(content, Messages.text("manual.free.1"));
        addParagraph(content, Messages.text("manual.free.2"));
        addParagraph(content, Messages.text("manual.free.3"));

        addHeading(content, Messages.text("manual.locked.h"));
        addParagraph(content, Messages.text("manual.locked.1"));
        addParagraph(content, Messages.text("manual.locked.2"));
        addParagraph(content, Messages.text("manual.locked.3"));

        addHeading(content, Messages.text("manual.trial.h"));
        addParagraph(content, Messages.text("manual.trial.1"));
        // Link to the purchase page, only when a buy action is given.
        addParagraph(content, Messages.text("manual.trial.buy"));
        if (buyAction != null) {
            // Locale.ROOT keeps the lowercasing independent of the user's locale, which matters
            // for letters such as the Turkish dotted and dotless i. Clicking runs the given
            // action; the link does not open the address by itself.
            Hyperlink buy = new Hyperlink("https://" + Messages.text("ui.buy.page").toLowerCase(Locale.ROOT));
            // A fixed id lets the link be found in the scene by lookup.
            buy.setId("manualBuyLink");
            buy.setOnAction(e -> buyAction.run());
            content.getChildren().add(buy);
        }
        // Follows the link when there is one, and follows the buy paragraph directly when there is
        // not.
        addParagraph(content, Messages.text("manual.trial.2"));

        addHeading(content, Messages.text("manual.languages.h"));
        addParagraph(content, Messages.text("manual.languages.1"));

        addHeading(content, Messages.text("manual.privacy.h"));
        addParagraph(content, Messages.text("manual.privacy.1"));

        addHeading(content, Messages.text("manual.help.h"));
        addParagraph(content, Messages.text("manual.help.1"));

        ScrollPane scroll = new ScrollPane(content);
        // Makes the content follow the viewport width, so paragraph labels wrap instead of needing
        // horizontal scrolling.
        scroll.setFitToWidth(true);

        Stage stage = new Stage();
        // JavaFX requires owner and modality to be set before the stage is shown. NONE keeps the
        // owner window usable while the guide is open.
        stage.initOwner(owner);
        stage.initModality(Modality.NONE);
        stage.setTitle(Messages.text("manual.windowTitle"));
        // Icons in several sizes; the platform picks the one it needs.
        for (int size : new int[]{16, 20, 24, 32, 48, 64, 128, 256}) {
            // The resource name is relative, so it resolves next to this class in the
            // com/lansarex/ui package.
            java.net.URL url = ManualDialog.class.getResource("icon-" + size + ".png");
            // A size without a bundled resource is skipped. Loaded by address, so the image closes
            // the stream it reads.
            if (url != null) {
                stage.getIcons().add(new Image(url.toExternalForm()));
            }
        }
        // Initial window size is 720 by 640, slightly wider than the content's maximum width.
        stage.setScene(new Scene(scroll, 720, 640));
        // Focus the content and scroll to the top once the window is shown.
        stage.setOnShown(e -> {
            content.requestFocus();
            // Set once now and again on the next pulse, because layout done after showing can
            // still move the scroll position.
            scroll.setVvalue(0);
            Platform.runLater(() -> scroll.setVvalue(0));
        });
        stage.show();
    }

    private static void addTitle(VBox box, String text) {
        Label label = new Label(text);
        // Bottom padding of 8 separates the title from the intro paragraph.
        label.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-padding: 0 0 8 0;");
        box.getChildren().add(label);
    }

    private static void addHeading(VBox box, String text) {
        Label label = new Label(text);
        // Top padding of 16 opens a gap before each section; the bottom padding of 2 keeps the
        // heading close to its text.
        label.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-padding: 16 0 2 0;");
        box.getChildren().add(label);
    }

    private static void addParagraph(VBox box, String text) {
        Label label = new Label(text);
        // Wrapping is what lets a long paragraph break at the width set by the scroll pane.
        label.setWrapText(true);
        box.getChildren().add(label);
    }
}
