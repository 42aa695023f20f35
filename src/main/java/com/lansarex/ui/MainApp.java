/*
 * Runs the JavaFX main window as a five-step wizard. The steps are: pick photo and video sources,
 * pick a library folder and layout, build the library with a CollectJob on a worker thread, choose
 * files to move to the trash, and read a closing summary. All pages live in one stack, and
 * renderSteps shows exactly one of them, while refreshNav sets up the shared bottom buttons for
 * that step. State passes between steps through fields: a successful build fills safeItems,
 * partialItems, outputPath and scanDone, screenFreeUp trims those lists in the background, and the
 * free-up step moves a selection and records it in reportRows for the saved report. Slow work runs
 * on daemon threads and comes back to the FX thread through Task handlers or Platform.runLater,
 * and buildUi rebuilds the whole scene on a language change while keeping the field-held controls
 * and the current step.
 */
package com.lansarex.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import com.lansarex.core.cleanup.FolderCheck;
import com.lansarex.core.cleanup.FreeCandidate;
import com.lansarex.core.cleanup.LibraryItem;
import com.lansarex.core.cleanup.TrashService;
import com.lansarex.core.collect.CollectJob;
import com.lansarex.core.i18n.LanguagePacks;
import com.lansarex.core.i18n.Messages;
import com.lansarex.core.license.LicenseManager;
import com.lansarex.core.license.LicenseProduct;
import com.lansarex.core.license.UpdateChecker;
import com.lansarex.core.report.Report;
import com.lansarex.core.scan.DriveList;
import com.lansarex.core.scan.TempSweeper;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Hovedvinduet: en veiviser i fem skritt. */
public final class MainApp extends Application {
  /** Gratisgrense for bilder/videoer i ubetalte kjøringer. */
  private static final int trialLimit = 100;
  /** Laveste akseptable versjon på lisensnøkkelen. */
  private static final int minLicenseVersion = 2;
  /** Produktet lisensen må gjelde for. */
  private static final LicenseProduct product = LicenseProduct.PICTURE_ATTIC;
  /** Filtermønstre for arkiver i filvelgeren. */
  static final String[] archiveGlobs = {
    "*.zip", "*.rar", "*.7z", "*.tar", "*.gz", "*.tgz",
    "*.bz2", "*.tbz2", "*.tbz", "*.xz", "*.txz", "*.zst", "*.tzst",
    "*.lz4", "*.lzma", "*.tlz",
    "*.z", "*.br", "*.sz", "*.cpio", "*.cpgz", "*.ar", "*.deb", "*.arj"
  };

  /** Filtermønstre for bilder og video i filvelgeren. */
  private static final String[] mediaGlobs = {
    "*.jpg", "*.jpeg", "*.jpe", "*.jfif", "*.jp2", "*.png", "*.gif", "*.bmp",
    "*.tif", "*.tiff", "*.webp", "*.heic", "*.heif", "*.avif",
    // RAW-formater
    "*.raw", "*.cr2", "*.cr3", "*.crw", "*.nef", "*.nrw", "*.arw", "*.sr2",
    "*.srw", "*.dng", "*.orf", "*.rw2", "*.raf", "*.pef", "*.x3f", "*.3fr",
    "*.rwl", "*.gpr", "*.erf", "*.kdc", "*.dcr", "*.mrw", "*.iiq",
    // Video
    "*.mp4", "*.mov", "*.m4v", "*.3gp", "*.avi", "*.mkv", "*.webm",
    "*.mts", "*.m2ts", "*.mpg", "*.mpeg", "*.wmv", "*.flv", "*.m2v",
    "*.mxf", "*.ts", "*.vob", "*.ogv", "*.asf", "*.f4v", "*.divx", "*.insv"
  };

  /** Merkenavnet i to deler, som i overskriften. */
  private static final String brandPicture = "Picture";
  /**
   * The second half of the header word, shown in an accent style directly after brandPicture.
   */
  private static final String brandAttic = "Attic";
  /**
   * Recipient of the mailto link built by mailFeedback; the subject is added there.
   */
  private static final String feedbackAddress = "feedback@appvendor.example";

  /**
   * Read once when the class loads; it appears in the window title, the footer and the report
   * header, and it is the local side of the comparison in checkUpdates.
   */
  private static final String version = readVersion();

  /**
   * getImplementationVersion reads the jar manifest's Implementation-Version and yields null when
   * no manifest supplies one, which is why the fallback below is needed.
   */
  private static String readVersion() {
    String v = MainApp.class.getPackage().getImplementationVersion();
    // Uten versjon i manifestet brukes 0.0.1; -SNAPSHOT fjernes.
    return v == null ? "0.0.1" : v.replace("-SNAPSHOT", "");
  }

  /**
   * Holds each source as a path string; addSource rejects entries that match an existing one
   * ignoring case, and startBuild turns every entry into a Path.
   */
  private final ListView<String> sourceList = new ListView<>();
  private final TextField outputField = new TextField();
  private final TextArea logArea = new TextArea();
  /**
   * The build job writes its log through this writer, so the same text later reaches the report
   * through logArea.getText() in buildReport; it is cleared at each new build and on start over.
   */
  private final TextAreaLog logWriter = new TextAreaLog(logArea);
  private final Label summaryLabel = new Label();
  /**
   * Shown only between startTicker and stopTicker, that is, while a build or a move to the trash
   * is running.
   */
  private final ProgressIndicator spinner = new ProgressIndicator();
  private final Label activityLabel = new Label();
  /**
   * Created by the first startTicker call and reused by every later run, so only one timeline ever
   * ticks.
   */
  private javafx.animation.Timeline elapsedTimer;
  /**
   * Baseline for elapsedText; reset each time startTicker runs.
   */
  private long startNanos;
  /**
   * Written by setActivity from worker threads and read on the FX thread by refreshElapsed;
   * volatile makes the latest status visible across threads. Empty means only the clock is shown.
   */
  private volatile String activityDetail = "";
  /**
   * buildUi and refreshLicense both set this text; refreshLicense only writes the trial text into
   * an empty label, so a warning set earlier survives.
   */
  private final Label licenseLabel = new Label();
  /** Etiketter med tekst som brytes: høyden må følge bredden. */
  private final List<Label> wrappedLabels = new ArrayList<>();
  /**
   * These buttons are fields, not locals of buildUi, so a language rebuild reuses the same objects
   * and the run, free-up and license handlers can enable or disable them from anywhere in the
   * class.
   */
  private final Button runButton = new Button();
  private final Button cancelButton = new Button();
  private final Button enterLicenseButton = new Button();
  private final Button buyButton = new Button();
  private final Button freeUpButton = new Button();

  /**
   * Det som skrives i rapporten: øyeblikksbilde når kjøringen starter, radene
   * fylles etter hvert.
   */
  private java.time.ZonedDateTime startedAt;
  /**
   * Null until a build completes, and reset to null by a new build or start over; saveReport uses
   * the current time for its file name while it is null.
   */
  private java.time.ZonedDateTime finishedAt;
  /**
   * Copied from the source list in snapshotRun, so later edits to the list do not change what the
   * report says the run used.
   */
  private List<String> sourceSnapshot = List.of();
  private String outputSnapshot = "";
  private String summarySnapshot = "";
  /**
   * Gains one row per file moved or skipped during free-up, across repeated moves of the same run;
   * snapshotRun and resetAll empty it.
   */
  private final List<Report.ReportRow> reportRows = new ArrayList<>();
  private final Button saveReportButton = new Button();

  // Veiviserens fem skritt.
  static final int stepChoose = 0;
  /**
   * Recreated by every buildUi call; it is null only before the first build, which renderSteps
   * checks for.
   */
  private Label taglineLabel; // vises bare på første skritt
  static final int stepLibrary = 1;
  static final int stepBuild = 2;
  static final int stepFree = 3;
  /**
   * The five step values are also indexes into pages and stepKeys and give the order of
   * pageStack's children, so they must stay 0 to 4 in wizard order.
   */
  static final int stepDone = 4;

  /** Nøklene til navnene i stegbaneren. */
  private static final String[] stepKeys = {
    "ui.wiz.step.choose", "ui.wiz.step.library", "ui.wiz.step.build",
    "ui.wiz.step.free", "ui.wiz.step.done"
  };

  /**
   * Holds all five pages at once; renderSteps makes only the current one visible and managed, so
   * the hidden pages take no layout space.
   */
  private final StackPane pageStack =
      new StackPane();
  /**
   * Slot stepFree is replaced by a freshly built page every time showFreeScreen runs; buildUi
   * replaces the other slots.
   */
  private final javafx.scene.Node[] pages = new javafx.scene.Node[5];
  /**
   * Kept across language rebuilds: buildUi ends by showing this step again, so changing the
   * language does not send the user back to the start.
   */
  private int currentStep = stepChoose;
  private final HBox stepBar = new HBox(6);
  /**
   * Filled with its buttons only once, on the first refreshNav while it is empty; later calls only
   * toggle visibility and handlers.
   */
  private final HBox navBar = new HBox(10);
  private final Button backButton = new Button();
  private final Button nextButton = new Button();
  private final Button startOverButton = new Button();
  private final Button openLibraryButton = new Button();
  private final Button saveReportDoneButton = new Button();
  private final Label doneRunLabel = new Label();
  private final Label doneFreeLabel = new Label();
  /** Oppsummeringen fra frigjøringen, vist på siste skritt. */
  private String freeSummary;
  /** Biblioteket er bygd, og kandidatene ligger klare. */
  private boolean scanDone;
  /** Kandidatene fra byggingen, klare til å flyttes på skritt 4. */
  private List<LibraryItem> safeItems = List.of();
  /**
   * Holds both partly covered files (isPartial true) and files that will stay; buildFreeScreen
   * splits them into the second and third columns by that flag.
   */
  private List<FreeCandidate> partialItems = List.of();
  /** Biblioteksmappa fra siste kjøring. */
  private Path outputPath;

  /** Kjøringen som pågår, slik at avbryt-knappen når inn. Null når ingen kjører. */
  private volatile CollectJob activeJob;
  /** Hvordan filene ordnes i biblioteket. */
  private final ChoiceBox<CollectJob.LayoutMode> layoutChoice = new ChoiceBox<>();
  /** Lytteren som oppdaterer merknaden under bibliotekfeltet; byttes ut ved hvert nytt bygg. */
  private ChangeListener<String> folderNoteListener;

  private Stage stage;
  /** Raden nederst med lisensstatus; skjules når lisens er lagt inn. */
  private HBox licenseBar;
  /**
   * Not final because reloadLicense replaces it with a fresh manager to read the stored license
   * again.
   */
  private LicenseManager licenseManager = new LicenseManager();
  /** Lenken nederst som sjekker etter oppdateringer. */
  private final Hyperlink updateLink = new Hyperlink();
  /**
   * Null means trial mode with the trialLimit cap; refreshLicense also sets it to null when the
   * key is for another product or below minLicenseVersion.
   */
  private LicenseManager.License license;

  private static final double gapSmall = 12;
  private static final double gapLarge = 16;
  /** Skal kjøringen fortsette av seg selv når lisens legges inn etter prøvegrensen. */
  private boolean autoContinue;

  /** Passordene oppgitt i denne kjøringen. */
  private final ArchivePasswords archivePasswords = new ArchivePasswords();

  /** Flest rader som vises i hver liste på skritt 4. */
  private static final int pageLimit = 2000;

  /** Adressen oppdateringssjekken leser. */
  static final String updateUrl =
      "https://appvendor.example/update.txt";

  /** Største lengde på teksten i lisensfeltet. */
  static final int textLimit = 1000;

  /**
   * Logging is installed before anything else runs, and the temp sweep gets its own daemon thread
   * so window start-up does not wait for it and the thread cannot keep the JVM alive at exit.
   */
  public void start(Stage stage) {
    Log.install(version);
    ThemeManager.installListeners();
    // TempSweeper.sweep runs at the same time as the rest of start, so nothing here may depend on
    // it having finished.
    Thread sweeper = new Thread(TempSweeper::sweep, "lansarex-temp-sweep");
    sweeper.setDaemon(true);
    sweeper.start();
    // Språket må på plass før vinduet bygges.
    LanguagePacks.init();
    this.stage = stage;
    buildUi(stage);
  }

  /** Bygger hele skjermen forfra: ved oppstart og når språket byttes. */
  private void buildUi(Stage stage) {
    // buildUi registers every wrapping label it creates again, so the list is emptied first and
    // holds only labels in the new scene; otherwise the relayout pass would keep measuring
    // detached labels from the previous build.
    wrappedLabels.clear();
    // Cleared so that a rebuild after a language change does not add a second set of icons.
    stage.getIcons().clear();
    stage.setTitle("LansaRex " + version);
    // Each size is looked up separately and a missing resource is skipped, so the stage gets
    // whichever sizes are packaged.
    for (int size : new int[] {16, 20, 24, 32, 40, 48, 64, 128, 256}) {
      // Loaded by address, so the image closes the stream it reads.
      URL iconResource = getClass().getResource("icon-" + size + ".png");
      if (iconResource != null) stage.getIcons().add(new Image(iconResource.toExternalForm()));
    }

    sourceList.setId("sources");
    outputField.setId("output");
    runButton.setId("run");
    summaryLabel.setId("summary");
    licenseLabel.setId("licenseStatus");
    enterLicenseButton.setId("enterLicense");
    layoutChoice.setId("layout");
    runButton.setText(Messages.text("ui.run"));
    cancelButton.setText(Messages.text("ui.cancel"));
    enterLicenseButton.setText(Messages.text("ui.enterLicense"));
    buyButton.setId("buyLicense");
    buyButton.setText(Messages.text("ui.buy"));
    // The step-4 button is a field, so its handler is simply set again on each rebuild.
    freeUpButton.setId("freeUpSpace");
    freeUpButton.setOnAction(event -> showFreeStep());
    updateFreeButton();

    Label brand = new Label(brandPicture);
    brand.getStyleClass().add("h-title");
    Label brandRed = new Label(brandAttic);
    brandRed.getStyleClass().add("h-title-accent");
    // Zero spacing joins the two labels, so the name reads as one word with its second half in the
    // accent style.
    HBox header = new HBox(0, brand, brandRed);
    header.setAlignment(Pos.CENTER_LEFT);

    Button feedback = new Button(Messages.text("ui.feedback"));
    // The subject is passed already URL-encoded (%20 for spaces) because mailFeedback pastes it
    // straight into the mailto address.
    feedback.setOnAction(event ->
        mailFeedback(feedbackAddress, "LansaRex%20feedback"));
    Button manual = new Button(Messages.text("ui.manual"));
    manual.setId("help");
    // The manual receives openBuyPage as a callback, so it can open the purchase page without a
    // reference to this class.
    manual.setOnAction(event -> ManualDialog.showManual(this.stage, this::openBuyPage));
    // Språkknappen viser språket som er i bruk nå.
    Button languageButton = new Button(Messages.languageLabel(), globeIcon());
    languageButton.setId("language");
    languageButton.setGraphicTextGap(7);
    // The tooltip is a fixed literal rather than a message key, so it reads the same whichever
    // language is active.
    languageButton.setTooltip(new Tooltip(
        "Language · Sprache · Langue · Idioma · 言語"));
    languageButton.setOnAction(event -> showLanguageDialog());
    // Lenken til nettstedet vises bare når språkpakker er aktuelle.
    Hyperlink siteHint = new Hyperlink(Messages.text("lang.site"), globeIcon());
    siteHint.setId("siteHint");
    siteHint.setGraphicTextGap(6);
    siteHint.setOnAction(event -> openSitePage());
    // Calling setManaged(false) together with setVisible(false) also removes the link's space from
    // the header row while it is hidden.
    boolean foreign = LanguagePacks.isForeign();
    siteHint.setVisible(foreign);
    siteHint.setManaged(foreign);
    Region headerSpace = new Region();
    HBox.setHgrow(headerSpace, Priority.ALWAYS);
    // The image is decoded at 80×80 with smoothing and shown at 40×40, so it has twice the display
    // pixels to scale down from.
    ImageView brandLogo = new ImageView(new Image(
        getClass().getResource("icon-256.png").toExternalForm(), 80, 80, true, true));
    brandLogo.setId("brandLogo");
    brandLogo.setFitWidth(40);
    brandLogo.setFitHeight(40);
    brandLogo.setSmooth(true);
    HBox headerRow = new HBox(gapSmall, brandLogo, header, headerSpace, siteHint,
        feedback, manual, languageButton);
    headerRow.setAlignment(Pos.CENTER_LEFT);
    // Shown only on step 1; renderSteps toggles its visibility and its layout space.
    taglineLabel = new Label(Messages.text("ui.tagline"));
    taglineLabel.getStyleClass().add("tagline");
    taglineLabel.setWrapText(true);
    wrappedLabels.add(taglineLabel);

    sourceList.setPrefHeight(220);
    VBox.setVgrow(sourceList, Priority.ALWAYS);
    sourceList.setPlaceholder(new Label(Messages.text("ui.sources.empty")));
    // Each cell is a RemovableCell constructed with this app instance.
    sourceList.setCellFactory(view -> new RemovableCell(this));
    Button addFolder = new Button(Messages.text("ui.addFolder"));
    addFolder.setOnAction(e -> addFolderFromChooser(stage));
    Button addFiles = new Button(Messages.text("ui.addFiles"));
    addFiles.setOnAction(e -> addFilesFromChooser(stage));
    Button addDrive = new Button(Messages.text("ui.addDrive"));
    addDrive.setOnAction(e -> addDrive());
    HBox sourceButtons = new HBox(8, addDrive, addFolder, addFiles);
    // card wraps its children in a padded VBox with the card style class.
    VBox stepOne = card(kicker(Messages.text("ui.step1")),
        tagline(Messages.text("ui.step1.sub")), sourceList, sourceButtons);

    outputField.setPromptText(Messages.text("ui.output.prompt"));
    Button browse = new Button(Messages.text("ui.browse"));
    browse.setOnAction(e -> browseOutput(stage));
    HBox outputRow = new HBox(8, outputField, browse);
    HBox.setHgrow(outputField, Priority.ALWAYS);
    // Undertekst under feltet: forteller hva som ligger i mappa fra før.
    Label folderNote = tagline("");
    folderNote.setId("outputNote");
    folderNote.getStyleClass().add("folder-note");
    // The previous build's listener is removed first, so a rebuild leaves only one disk check per
    // change, for the note that is shown.
    if (folderNoteListener != null) outputField.textProperty().removeListener(folderNoteListener);
    // The listener captures this build's folderNote label, so only the note in the current scene
    // is updated.
    folderNoteListener = (obs, old, value) -> refreshFolderNote(folderNote, value);
    outputField.textProperty().addListener(folderNoteListener);
    // Runs once now, so text already in the field, kept from before a rebuild, gets its note
    // without waiting for an edit.
    refreshFolderNote(folderNote, outputField.getText());

    // A rebuild after a language change keeps one copy of each mode and the user's choice.
    CollectJob.LayoutMode chosenLayout = layoutChoice.getValue();
    layoutChoice.getItems().setAll(CollectJob.LayoutMode.values());
    // On the first build there is no previous value, so mode a is chosen.
    layoutChoice.setValue(chosenLayout != null ? chosenLayout : CollectJob.LayoutMode.a);
    // The converter shows each mode by its translated name; fromString returns null because a
    // ChoiceBox never converts typed text back.
    layoutChoice.setConverter(new javafx.util.StringConverter<>() {
      @Override
      public String toString(CollectJob.LayoutMode mode) {
        return mode == null ? "" : layoutName(mode);
      }

      @Override
      public CollectJob.LayoutMode fromString(String text) {
        return null;
      }
    });
    Label layoutLabel = new Label(Messages.text("ui.layout.label"));
    layoutLabel.getStyleClass().add("tagline");
    HBox layoutRow = new HBox(8, layoutLabel, layoutChoice);
    layoutRow.setAlignment(Pos.CENTER_LEFT);

    VBox stepTwo = card(kicker(Messages.text("ui.step2")), outputRow,
        folderNote, layoutRow, tagline(Messages.text("ui.step2.sub")));

    licenseLabel.setText("");
    // Reads the stored license; the wasCancelled check below tells a revoked key apart from having
    // none.
    license = licenseManager.current();
    if (license == null && licenseManager.wasCancelled()) {
      // Written before refreshLicense runs, and refreshLicense writes its trial text only into an
      // empty label, so this warning stays.
      licenseLabel.setText(Messages.text("ui.license.cancelled",
          Messages.number(trialLimit)));
    }
    licenseLabel.getStyleClass().add("tagline");
    enterLicenseButton.setOnAction(e -> enterLicense());
    Region licenseSpacer = new Region();
    HBox.setHgrow(licenseSpacer, Priority.ALWAYS);
    buyButton.setOnAction(e -> openBuyPage());
    licenseBar = new HBox(8, licenseLabel, licenseSpacer, buyButton, enterLicenseButton);
    licenseBar.setAlignment(Pos.CENTER_LEFT);
    // Called after licenseBar exists, so it can hide the bar when a valid license is present.
    refreshLicense();

    runButton.getStyleClass().add("primary");
    runButton.setOnAction(e -> startBuild());
    // Each change to the sources or to the output text re-evaluates Run: the source list must be
    // non-empty and the output must be non-blank.
    sourceList.getItems().addListener(
        (javafx.collections.ListChangeListener<String>) c -> updateRunEnabled());
    outputField.textProperty().addListener((obs, old, value) -> updateRunEnabled());
    updateRunEnabled();

    logArea.setEditable(false);
    logArea.setPrefHeight(150);
    summaryLabel.setWrapText(true);
    summaryLabel.getStyleClass().add("summary");
    wrappedLabels.add(summaryLabel);

    cancelButton.setId("cancel");
    cancelButton.setOnAction(e -> cancelRun());
    cancelButton.setVisible(false);
    // Hidden until startBuild calls setCancelVisible(true) for a running job.
    cancelButton.setManaged(false);

    // Snurreren og klokka viser at appen lever mens den jobber.
    spinner.setId("spinner");
    spinner.setMinSize(20, 20);
    spinner.setPrefSize(20, 20);
    spinner.setMaxSize(20, 20);
    spinner.setVisible(false);
    spinner.setManaged(false);
    HBox runRow = new HBox(8, spinner, summaryLabel);
    runRow.setAlignment(Pos.CENTER_LEFT);
    // Hva som skjer akkurat nå; lange stier kortes av på midten.
    activityLabel.setId("activity");
    activityLabel.getStyleClass().add("activity");
    // CENTER_ELLIPSIS cuts long paths in the middle, so both the start of the path and the file
    // name stay readable.
    activityLabel.setTextOverrun(javafx.scene.control.OverrunStyle.CENTER_ELLIPSIS);
    activityLabel.setVisible(false);
    activityLabel.setManaged(false);
    VBox activity = card(buildReportBar(), runRow, activityLabel, logArea);
    // Binding the maximum width to the card's width, less a fixed 34, keeps long paths from
    // widening the card, so the ellipsis takes effect instead.
    activityLabel.maxWidthProperty().bind(activity.widthProperty().subtract(34));
    VBox.setVgrow(logArea, Priority.ALWAYS);

    // The footer text embeds the version read from the manifest.
    Label versionLabel = new Label(Messages.text("ui.footer", version));
    versionLabel.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
    versionLabel.setId("version");
    updateLink.setId("checkUpdates");
    updateLink.setText(Messages.text("ui.update.check"));
    updateLink.setTooltip(new Tooltip(Messages.text("ui.update.tip")));
    updateLink.setStyle("-fx-font-size:11px;-fx-text-fill:-attic-link;-fx-padding:0 2;");
    updateLink.setOnAction(event -> checkUpdates());
    // Not focus-traversable, so tabbing through the window skips this small footer link.
    updateLink.setFocusTraversable(false);
    Label versionSep = new Label("·");
    versionSep.setStyle("-fx-text-fill:-attic-muted;-fx-font-size:11px;");
    HBox versionRow = new HBox(6, versionLabel, versionSep, updateLink);
    versionRow.setAlignment(Pos.CENTER);

    freeUpButton.getStyleClass().add("primary");
    updateFreeButton();

    // Fem sider, bare én vises om gangen.
    VBox page1 = new VBox(14, stepOne);
    VBox.setVgrow(stepOne, Priority.ALWAYS);
    VBox page2 = new VBox(14, stepTwo);
    VBox page3 = new VBox(14, activity);
    VBox.setVgrow(activity, Priority.ALWAYS);
    doneRunLabel.setId("doneRun");
    doneRunLabel.getStyleClass().add("summary");
    doneRunLabel.setWrapText(true);
    wrappedLabels.add(doneRunLabel);
    doneFreeLabel.setId("doneFree");
    doneFreeLabel.setWrapText(true);
    wrappedLabels.add(doneFreeLabel);
    saveReportDoneButton.setId("saveReportDone");
    saveReportDoneButton.setText(Messages.text("ui.report.save"));
    saveReportDoneButton.setOnAction(e -> saveReport());
    // Because of the binding, only saveReportButton's disable state is ever set; the done-step
    // copy follows it.
    saveReportDoneButton.disableProperty().bind(saveReportButton.disableProperty());
    openLibraryButton.setId("openLibrary");
    openLibraryButton.setText(Messages.text("ui.wiz.openLibrary"));
    // Opens the photos subfolder when the library has one, otherwise the library itself; showDone
    // disables the button while outputPath is null.
    openLibraryButton.setOnAction(e -> openFolder(resolvePhotosDir(outputPath)));
    HBox doneButtons = new HBox(10, saveReportDoneButton, openLibraryButton);
    VBox doneCard = card(kicker(Messages.text("ui.wiz.doneTitle")),
        doneRunLabel, doneFreeLabel, doneButtons);
    VBox page5 = new VBox(14, doneCard);
    pages[stepChoose] = page1;
    pages[stepLibrary] = page2;
    pages[stepBuild] = page3;
    // Plassholder; skritt 4 bygges hver gang det vises.
    pages[stepFree] = new VBox();
    pages[stepDone] = page5;
    // The children are added in step order, which showFreeScreen relies on when it replaces the
    // child at index stepFree.
    pageStack.getChildren().setAll(pages);
    pageStack.setPadding(new Insets(gapSmall, gapLarge, gapSmall, gapLarge));
    javafx.scene.control.ScrollPane scroller =
        new javafx.scene.control.ScrollPane(pageStack);
    scroller.setId("pageScroll");
    scroller.getStyleClass().add("page-scroll");
    // Fitting to width and height lets the pages fill the viewport, and they scroll only when
    // their content is larger.
    scroller.setFitToWidth(true);
    scroller.setFitToHeight(true);
    scroller.setFocusTraversable(false);
    // Negativ marg veier opp for sidens egen polstring.
    VBox.setMargin(scroller, new Insets(-gapSmall, -gapLarge, -gapSmall, -gapLarge));
    VBox.setVgrow(scroller, Priority.ALWAYS);

    backButton.setId("wizBack");
    backButton.setText(Messages.text("ui.wiz.back"));
    nextButton.setId("wizNext");
    nextButton.setText(Messages.text("ui.wiz.next"));
    nextButton.getStyleClass().add("primary");
    startOverButton.setId("startOver");
    startOverButton.setText(Messages.text("ui.wiz.startOver"));
    startOverButton.setOnAction(e -> resetAll());
    // Back and start over use the secondary style, so Next, Run and the step-4 button stand out as
    // the main action.
    for (Button ghost : List.of(backButton, startOverButton)) {
      markSecondary(ghost);
    }
    SVGPath restartMark = new SVGPath();
    restartMark.setContent("M3.5 8a5 5 0 1 0 1.6-3.7M3 2v3.5h3.5");
    restartMark.setFill(Color.TRANSPARENT);
    restartMark.getStyleClass().add("icon-red");
    restartMark.setStrokeWidth(1.6);
    startOverButton.setGraphic(restartMark);
    startOverButton.setGraphicTextGap(8);
    navBar.setAlignment(Pos.CENTER_LEFT);

    stepBar.setId("stepBar");
    stepBar.setAlignment(Pos.CENTER_LEFT);
    // Running refreshNav on every change keeps Next disabled exactly while the source list is
    // empty.
    sourceList.getItems().addListener(
        (javafx.collections.ListChangeListener<String>) c -> refreshNav());

    // taglineLabel sits outside the page stack, so renderSteps hides it directly rather than
    // through a page.
    VBox root = new VBox(14, headerRow, taglineLabel, stepBar, scroller, navBar,
        licenseBar, versionRow);
    root.setPadding(new Insets(20));

    // Opens at 1040×780; the minimum size set below is 900×460.
    Scene scene = new Scene(root, 1040, 780);
    // F1 anywhere in the window opens the same manual as the header button.
    scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1),
        () -> ManualDialog.showManual(this.stage, this::openBuyPage));

    // Etiketter som brytes får minste- og foretrukket høyde målt for bredden de har.
    Runnable relayout = () -> {
      // Each height is reset to computed first, so prefHeight is measured fresh instead of being
      // held at the value fixed on the previous pass.
      for (Label wrapped : wrappedLabels) {
        wrapped.setMinHeight(Region.USE_COMPUTED_SIZE);
        wrapped.setPrefHeight(Region.USE_COMPUTED_SIZE);
        double width = wrapped.getMaxWidth();
        // When maxWidth is unset (0 or less) or unbounded, the label's current width is used for
        // the measurement instead.
        if (width <= 0 || width >= Double.MAX_VALUE) width = wrapped.getWidth();
        // For example, a label under a 600-wide parent gets maxWidth 566 and is measured at 566;
        // fixing min and pref to that height makes the VBox reserve room for every wrapped line.
        double height = wrapped.prefHeight(width);
        wrapped.setMinHeight(height);
        wrapped.setPrefHeight(height);
      }
    };
    for (Label wrapped : wrappedLabels) {
      // Only labels that already have a Region parent get the width binding: the parent's width
      // less 34, never below 1.
      if (wrapped.getParent() instanceof Region parent) {
        wrapped.maxWidthProperty().bind(
            javafx.beans.binding.Bindings.createDoubleBinding(
                () -> Math.max(1, parent.getWidth() - 34), parent.widthProperty()));
        parent.widthProperty().addListener((obs, oldV, newV) -> relayout.run());
      }
      // A text change is measured on a later pulse, after the label has taken the new text into
      // its layout.
      wrapped.textProperty().addListener((obs, oldV, newV) -> Platform.runLater(relayout));
    }
    scene.widthProperty().addListener((obs, oldV, newV) -> relayout.run());
    // One deferred pass after the scene is set up gives every label its first measured height.
    Platform.runLater(relayout);

    scene.getStylesheets().add(getClass().getResource("app.css").toExternalForm());
    stage.setScene(scene);
    // Applying CSS before show makes the first layout use the stylesheet's fonts and padding.
    scene.getRoot().applyCss();
    stage.setMinWidth(900);
    stage.setMinHeight(460);
    // Shows the stored step, so after a language rebuild the user stays where they were.
    showStep(currentStep);
    stage.show();
  }

  /** Navnet på et oppsett slik brukeren ser det. */
  private static String layoutName(CollectJob.LayoutMode mode) {
    // For example, mode a looks up the message key layout.a.
    return Messages.text("layout." + mode.name());
  }

  /** Viser i bakgrunnen hva mappa i feltet er: ny, en fil, et bibliotek, tom eller noe annet. */
  private void refreshFolderNote(Label note, String path) {
    // The trimmed text is stored on the label as userData; the background result is compared
    // against it so that stale answers are dropped.
    String value = path == null ? "" : path.trim();
    note.setUserData(value);
    if (value.isEmpty()) {
      note.setText("");
      return;
    }
    // A new daemon thread starts for every change of the field, so disk access never blocks
    // typing; only an answer that matches the latest text is applied.
    Thread thread = new Thread(() -> {
      String text;
      try {
        Path folder = Path.of(value);
        if (!Files.exists(folder)) {
          text = Messages.text("ui.folder.new");
        } else if (!Files.isDirectory(folder)) {
          text = Messages.text("ui.folder.file");
        } else if (Files.isRegularFile(folder.resolve(".index")
            .resolve("hashes"))) {
          // A folder that contains the file .index/hashes counts as an existing library; its
          // non-blank lines are counted, and a count of exactly 1 selects the singular message.
          long count;
          try (var lines = Files.lines(folder.resolve(".index")
              .resolve("hashes"), java.nio.charset.StandardCharsets.UTF_8)) {
            count = lines.filter(line -> !line.isBlank()).count();
          }
          text = Messages.text(count == 1
                  ? "ui.folder.library.one" : "ui.folder.library",
              Messages.number(count));
        } else {
          boolean blank;
          try (var contents = Files.list(folder)) {
            // findAny stops at the first entry, so a large folder is not listed in full.
            blank = contents.findAny().isEmpty();
          }
          text = Messages.text(blank ? "ui.folder.empty" : "ui.folder.other");
        }
      } catch (Exception exception) {
        // Any failure while probing leaves the text empty, which also skips the FolderCheck below
        // and clears the note.
        text = "";
      }
      // En mappe som ikke kan brukes vises som feil i stedet.
      FolderCheck.FolderIssue block = text.isEmpty()
          ? null : FolderCheck.inspect(Path.of(value));
      // FolderCheck.inspect runs only when probing produced a text; if it reports an issue, its
      // message replaces the text and the note is styled as an error.
      final boolean blocked = block != null;
      final String shown = blocked
          ? ProblemMessages.folderMessage(block) : text;
      // Threads for earlier edits can finish after later ones, so without the check inside, an old
      // answer could overwrite the note for newer text.
      Platform.runLater(() -> {
        // Bare hvis feltet ikke er endret i mellomtiden.
        if (value.equals(note.getUserData())) {
          note.setText(shown);
          note.setStyle(blocked ? "-fx-text-fill: -attic-error;" : "");
        }
      });
    }, "lansarex-folder-note");
    thread.setDaemon(true);
    thread.start();
  }

  /** Viser ett skritt av veiviseren. */
  void showStep(int step) {
    // Step 4 is rebuilt from the current candidate lists each time it is shown, so it goes through
    // showFreeScreen, which then calls renderSteps itself.
    if (step == stepFree) {
      showFreeScreen();
      return;
    }
    renderSteps(step);
  }

  /** Viser siden for skrittet og tegner stegbaneren på nytt. */
  private void renderSteps(int step) {
    // currentStep is updated before refreshNav runs, because refreshNav chooses its buttons by it.
    currentStep = step;
    if (taglineLabel != null) {
      taglineLabel.setVisible(step == stepChoose);
      taglineLabel.setManaged(step == stepChoose);
    }
    for (int i = 0; i < pages.length; i++) {
      pages[i].setVisible(i == step);
      pages[i].setManaged(i == step);
    }

    // The bar is rebuilt on every call, so its labels pick up the current language and the state
    // of each step.
    stepBar.getChildren().clear();
    for (int i = 0; i < stepKeys.length; i++) {
      if (i > 0) {
        Label sep = new Label("›");
        sep.getStyleClass().add("step-sep");
        stepBar.getChildren().add(sep);
      }
      // Ferdige skritt får et merke, ikke bare farge.
      String mark = i < step ? "✓ " : (i + 1) + "  ";
      Label dot = new Label(mark + Messages.text(stepKeys[i]));
      dot.setId("step" + i);
      dot.getStyleClass().add(i == step ? "step-current"
          : i < step ? "step-done" : "step-todo");
      stepBar.getChildren().add(dot);
    }
    refreshNav();
  }

  /** Setter opp knappene nederst for skrittet som vises. */
  private void refreshNav() {
    boolean busy = activeJob != null;
    // The gap Region is created only on this first fill; the buttons stay in navBar across calls
    // and across rebuilds, since navBar is a field.
    if (navBar.getChildren().isEmpty()) {
      Region gap = new Region();
      HBox.setHgrow(gap, Priority.ALWAYS);
      navBar.getChildren().setAll(
          backButton, gap, cancelButton, runButton, nextButton,
          freeUpButton, startOverButton);
    }
    backButton.setDisable(busy);
    nextButton.setDisable(sourceList.getItems().isEmpty());
    // Next is shown only on step 1, so its handler always leads to step 2.
    nextButton.setOnAction(e -> showStep(stepLibrary));
    switch (currentStep) {
      case stepLibrary -> backButton.setOnAction(e -> showStep(stepChoose));
      case stepBuild -> backButton.setOnAction(e -> showStep(stepLibrary));
      // Back from the done step goes to step 4, which is rebuilt from the lists left after the
      // last move.
      case stepDone -> backButton.setOnAction(e -> showStep(stepFree));
      // On steps without a back button the handler is cleared.
      default -> backButton.setOnAction(null);
    }
    setShown(backButton, currentStep == stepLibrary
        || currentStep == stepBuild || currentStep == stepDone);
    // Cancel appears only during a running build, Run only on step 2, the step-4 button only on
    // step 3 when nothing runs, and start over only on the done step.
    setShown(cancelButton, currentStep == stepBuild && busy);
    setShown(runButton, currentStep == stepLibrary);
    setShown(nextButton, currentStep == stepChoose);
    setShown(freeUpButton, currentStep == stepBuild && !busy);
    setShown(startOverButton, currentStep == stepDone);
    // Skritt 4 har sine egne knapper.
    navBar.setVisible(currentStep != stepFree);
    navBar.setManaged(currentStep != stepFree);
  }

  private static void markSecondary(Button button) {
    // Checking first keeps the class list from growing when the same button is styled again on a
    // rebuild.
    if (!button.getStyleClass().contains("secondary")) {
      button.getStyleClass().add("secondary");
    }
  }

  private static void setShown(javafx.scene.Node node, boolean shown) {
    node.setVisible(shown);
    node.setManaged(shown);
  }

  /** Veiviseren er ferdig: vis oppsummeringen. */
  private void showDone() {
    // Shows the build summary captured by markRunFinished rather than the live summaryLabel, which
    // free-up messages may have overwritten; freeSummary is null until a move has happened since
    // the last build.
    doneRunLabel.setText(summarySnapshot);
    doneFreeLabel.setText(freeSummary != null ? freeSummary
        : Messages.text("ui.wiz.noFree"));
    // Disabled while no build has succeeded, because there is no library folder to open yet.
    openLibraryButton.setDisable(outputPath == null);
    showStep(stepDone);
  }

  /** Start på nytt: tøm listene og gå til første skritt. */
  private void resetAll() {
    // The output field, layout choice and outputPath are not reset; sources, log, candidates,
    // report rows and the pending resume of a capped run are.
    autoContinue = false;
    sourceList.getItems().clear();
    logWriter.clear();
    summaryLabel.setText("");
    safeItems = List.of();
    partialItems = List.of();
    scanDone = false;
    freeSummary = null;
    finishedAt = null;
    reportRows.clear();
    saveReportButton.setDisable(true);
    updateFreeButton();
    showStep(stepChoose);
  }

  /** Undermappa photos i biblioteket dersom den finnes, ellers biblioteket selv. */
  private static Path resolvePhotosDir(Path output) {
    // Null passes straight through, and openFolder then does nothing.
    if (output == null) return null;
    Path photos = output.resolve("photos");
    // For example, a library at /lib that has a /lib/photos folder opens /lib/photos.
    return Files.isDirectory(photos) ? photos : output;
  }

  /** Åpner en mappe i filbehandleren, i en egen tråd. */
  private static void openFolder(Path folder) {
    if (folder == null) return;
    // Desktop.open can block, so it runs off the FX thread; any failure, such as missing desktop
    // support, is ignored.
    Thread thread = new Thread(() -> {
      try {
        Desktop.getDesktop().open(folder.toFile());
      } catch (Exception ignored) {
      }
    }, "lansarex-open");
    thread.setDaemon(true);
    thread.start();
  }

  /** Velg skjermspråk, eller installer en språkpakke. */
  private void showLanguageDialog() {
    // The dialog's result is a language code, and it is passed to setLanguage only when Use is
    // clicked with a language selected.
    Dialog<String> dialog = new Dialog<>();
    dialog.initOwner(stage);
    URL css = getClass().getResource("app.css");
    // The dialog pane gets the app stylesheet when it is found, so it matches the main window.
    if (css != null) dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
    Hyperlink site = new Hyperlink(Messages.text("lang.site"));
    site.setId("languageSite");
    site.setOnAction(event -> openSitePage());
    // Badges 1, 2 and 3 number the site link, the install button and the Use button in the order a
    // new language is obtained and applied.
    HBox siteRow = new HBox(8, badge(1), globeIcon(), site);
    siteRow.setAlignment(Pos.CENTER_LEFT);
    Label nameHeaderLabel = new Label();
    nameHeaderLabel.setWrapText(true);
    nameHeaderLabel.setMaxWidth(440);
    nameHeaderLabel.setStyle("-fx-font-size: 14px;");
    VBox headerBox = new VBox(8, siteRow, nameHeaderLabel);
    headerBox.setPadding(new Insets(14, 16, 6, 16));
    dialog.getDialogPane().setHeader(headerBox);

    ListView<LanguagePacks.Language> languageView = new ListView<>();
    languageView.setId("languages");
    languageView.setPrefHeight(200);
    // Cells are LanguageCell instances built with this app.
    languageView.setCellFactory(listView -> new LanguageCell(this));

    Label statusLabel = new Label();
    statusLabel.setWrapText(true);
    statusLabel.getStyleClass().add("summary");
    statusLabel.setMaxWidth(440);

    Button installButton = new Button(Messages.text("lang.install"), badge(2));
    installButton.setId("installPack");
    installButton.setGraphicTextGap(8);
    Label hintLabel = new Label(Messages.text("lang.hint"));
    hintLabel.setWrapText(true);
    hintLabel.getStyleClass().add("tagline");
    hintLabel.setMaxWidth(440);

    ButtonType useType = new ButtonType(Messages.text("lang.use"),
        ButtonBar.ButtonData.OK_DONE);
    ButtonType cancelType = new ButtonType(Messages.text("lang.cancel"),
        ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.getDialogPane().getButtonTypes().addAll(useType, cancelType);
    Button use = (Button) dialog.getDialogPane().lookupButton(useType);
    use.setId("useLanguage");
    use.setGraphic(badge(3));
    use.setGraphicTextGap(8);
    ButtonBar.setButtonUniformSize(use, false);
    use.setMinWidth(Region.USE_PREF_SIZE);
    Button cancel = (Button) dialog.getDialogPane().lookupButton(cancelType);
    ButtonBar.setButtonUniformSize(cancel, false);
    cancel.setMinWidth(Region.USE_PREF_SIZE);
    // Dialogens egne tekster vises på språket som er valgt i lista.
    java.util.function.Consumer<String> applyChrome = code -> {
      dialog.setTitle(LanguagePacks.text(code, "lang.title"));
      nameHeaderLabel.setText(LanguagePacks.text(code, "lang.header"));
      installButton.setText(LanguagePacks.text(code, "lang.install"));
      hintLabel.setText(LanguagePacks.text(code, "lang.hint"));
      use.setText(LanguagePacks.text(code, "lang.use"));
      cancel.setText(LanguagePacks.text(code, "lang.cancel"));
    };

    // Selecting a language relabels the dialog in that language at once, before anything is
    // applied.
    languageView.getSelectionModel().selectedItemProperty().addListener(
        (obs, old, language) -> {
          if (language != null) applyChrome.accept(language.code());
        });
    // Rebuilds the list from the packs now available and selects the active language, which also
    // fires the selection listener above.
    Runnable fillList = () -> {
      languageView.getItems().setAll(LanguagePacks.available());
      String current = Messages.currentLanguage();
      languageView.getItems().stream()
          .filter(language -> language.code().equals(current))
          .findFirst()
          .ifPresent(language -> languageView.getSelectionModel().select(language));
    };
    fillList.run();
    // When the active language is not in the list, the dialog's texts fall back to English.
    if (languageView.getSelectionModel().getSelectedItem() == null) {
      applyChrome.accept("en");
    }

    installButton.setOnAction(event -> {
      LanguagePacks.Language picked = languageView.getSelectionModel().getSelectedItem();
      // The chooser texts use the selected language, or English when nothing is selected.
      String context = picked == null ? "en" : picked.code();
      FileChooser chooser = new FileChooser();
      chooser.setTitle(LanguagePacks.text(context, "lang.install.title"));
      chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
          LanguagePacks.text(context, "lang.install.filter"), "*.lang"));
      File file = chooser.showOpenDialog(dialog.getDialogPane().getScene().getWindow());
      // A null file means the chooser was cancelled.
      if (file == null) return;
      try {
        LanguagePacks.Language installed = LanguagePacks.load(file.toPath());
        // The list is refilled so the new pack appears, and selecting it relabels the dialog in
        // that language.
        fillList.run();
        languageView.getItems().stream()
            .filter(language -> language.code().equals(installed.code()))
            .findFirst()
            .ifPresent(language -> languageView.getSelectionModel().select(language));
        statusLabel.setText(LanguagePacks.text(installed.code(),
            "lang.installed", new Object[] {installed.displayName()}));
      } catch (LanguagePacks.LanguageException exception) {
        // A pack that belongs to another application is reported by that name; any other rejection
        // shows the generic invalid text in the selected language.
        statusLabel.setText(exception.otherApp() != null
            ? LanguagePacks.text(context, "lang.otherApp", new Object[]{exception.otherApp()})
            : LanguagePacks.text(context, "lang.invalid"));
      } catch (Exception exception) {
        statusLabel.setText(LanguagePacks.text(context, "lang.invalid"));
      }
    });

    VBox content = new VBox(10, languageView, installButton, hintLabel, statusLabel);
    content.setPrefWidth(460);
    dialog.getDialogPane().setContent(content);
    // Closing, cancelling, or pressing Use with nothing selected gives null, so showAndWait
    // returns empty and setLanguage is not called.
    dialog.setResultConverter(clicked -> {
      LanguagePacks.Language selected = languageView.getSelectionModel().getSelectedItem();
      return clicked == useType && selected != null ? selected.code() : null;
    });

    dialog.showAndWait().ifPresent(this::setLanguage);
  }

  /** Åpner kjøpssiden i nettleseren. */
  private void openBuyPage() {
    try {
      getHostServices().showDocument("https://"
          + Messages.text("ui.buy.page").toLowerCase(Locale.ROOT));
    } catch (Exception ignored) {
      // Ingen nettleser, ingenting å gjøre med det.
    }
  }

  private void openSitePage() {
    try {
      // Works like openBuyPage, with a trailing slash added to the address.
      getHostServices().showDocument("https://"
          + Messages.text("lang.site").toLowerCase(Locale.ROOT) + "/");
    } catch (Exception ignored) {
      // Ingen nettleser, ingenting å gjøre med det.
    }
  }

  private void addSource(String item) {
    // Samme kilde legges ikke inn to ganger.
    if (sourceList.getItems().stream().anyMatch(item::equalsIgnoreCase)) {
      // The match ignores case, so an entry that differs from an existing one only in letter case
      // is refused, and this notice goes to summaryLabel instead.
      summaryLabel.setText(Messages.text("ui.alreadyAdded", item));
      return;
    }
    sourceList.getItems().add(item);
  }

  /**
   * Bytter skjermspråk. Skjermen bygges på nytt med samme vindusstørrelse; mens
   * en jobb kjører får brukeren bare beskjed om at endringen venter.
   */
  void setLanguage(String code) {
    // The pack is selected first; if the code already matches the active language, the method
    // stops without rebuilding.
    LanguagePacks.select(code);
    if (code.equals(Messages.currentLanguage())) return;
    // While a job runs, only an alert in the new language is shown and the scene is not rebuilt.
    if (activeJob != null) {
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.initOwner(stage);
      alert.setTitle(LanguagePacks.text(code, "lang.title"));
      alert.setHeaderText(LanguagePacks.text(code, "lang.restart",
          LanguagePacks.languageName(code)));
      alert.setContentText(null);
      localizeDialog(alert, code);
      alert.showAndWait();
      return;
    }
    // Initialising again loads the newly selected language before the scene is built.
    LanguagePacks.init();
    // buildUi sets a new 1040×780 scene, so the window's size is saved first and restored
    // afterwards.
    double w = stage.getWidth();
    double h = stage.getHeight();
    buildUi(stage);
    stage.setWidth(w);
    stage.setHeight(h);
  }

  /** Globusikonet ved språkvalget. */
  private static javafx.scene.Node globeIcon() {
    SVGPath mark = new SVGPath();
    mark.setContent("M8 1.5a6.5 6.5 0 1 0 0 13a6.5 6.5 0 1 0 0-13M1.5 8h13"
        + "M3.2 4.9h9.6M3.2 11.1h9.6M8 1.5c-3.2 2.6-3.2 10.4 0 13M8 1.5c3.2 2.6 3.2 10.4 0 13");
    mark.setFill(Color.TRANSPARENT);
    mark.getStyleClass().add("icon-navy");
    mark.setStrokeWidth(1.3);
    return mark;
  }

  /** Et tall i en sirkel, 16×16. */
  private static javafx.scene.Node badge(int number) {
    // A radius of 8 gives a 16-pixel disc, matching the badge's fixed 16×16 size.
    Circle ring = new Circle(8);
    ring.getStyleClass().add("badge-disc");
    Text digit = new Text(Integer.toString(number));
    digit.getStyleClass().add("badge-digit");
    digit.setFont(Font.font("System", FontWeight.BOLD, 10));
    StackPane badge = new StackPane(ring, digit);
    badge.setMinSize(16, 16);
    badge.setPrefSize(16, 16);
    badge.setMaxSize(16, 16);
    return badge;
  }

  private void addDrive() {
    // Each row reads "path  —  display name  (N GB)"; when a row is chosen, everything before the
    // first "  —" is cut off and added as the source.
    List<String> rows = new ArrayList<>();
    for (File root : DriveList.roots()) {
      String name;
      try {
        // The display name comes from Swing's FileSystemView; if that fails, the root path is used
        // as the name.
        name = javax.swing.filechooser.FileSystemView.getFileSystemView()
            .getSystemDisplayName(root);
      } catch (Exception exception) {
        name = root.getPath();
      }
      // Integer division by 1 GiB rounds down: 500107862016 bytes gives 465. Roots under 1 GiB, or
      // with size 0, get no size suffix.
      long gb = root.getTotalSpace() / (1024L * 1024 * 1024);
      rows.add(root.getPath() + "  —  " + name
          + (gb > 0 ? "  (" + gb + " GB)" : ""));
    }
    // With no roots the dialog opens with no default choice.
    ChoiceDialog<String> dialog = new ChoiceDialog<>(
        rows.isEmpty() ? null : rows.get(0), rows);
    dialog.setTitle(Messages.text("ui.drive.title"));
    dialog.setHeaderText(Messages.text("ui.drive.header"));
    dialog.setContentText(Messages.text("ui.drive.label"));
    localizeDialog(dialog, null);
    // Bare stien foran skillestreken legges inn som kilde.
    dialog.showAndWait().ifPresent(choice ->
        addSource(choice.substring(0, choice.indexOf("  —"))));
  }

  /**
   * The title and category arguments receive already translated text. The first filter offers the
   * given extensions together with every archive pattern; it is followed by the extensions alone,
   * archives alone, and all files.
   */
  private void addFilesFromChooser(Stage stage, String titleKey,
      String categoryKey, String... extensions) {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(titleKey);
    List<String> both = new ArrayList<>(java.util.Arrays.asList(extensions));
    both.addAll(java.util.Arrays.asList(archiveGlobs));
    chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(
            Messages.text("ui.addFiles.andArchives", categoryKey), both),
        new FileChooser.ExtensionFilter(categoryKey, java.util.Arrays.asList(extensions)),
        new FileChooser.ExtensionFilter(
            Messages.text("ui.addFiles.archives"), java.util.Arrays.asList(archiveGlobs)),
        new FileChooser.ExtensionFilter(Messages.text("ui.addFiles.all"), "*.*"));
    // Null means the chooser was cancelled; each picked file goes through addSource, so duplicates
    // are reported instead of added.
    List<File> files = chooser.showOpenMultipleDialog(stage);
    if (files != null) {
      files.forEach(f -> addSource(f.getAbsolutePath()));
    }
  }

  private void addFilesFromChooser(Stage stage) {
    addFilesFromChooser(stage, Messages.text("ui.addFiles.title"),
        Messages.text("ui.addFiles.filter"), mediaGlobs);
  }

  private void addFolderFromChooser(Stage stage) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(Messages.text("ui.addFolder.title"));
    File dir = chooser.showDialog(stage);
    if (dir != null) {
      addSource(dir.getAbsolutePath());
    }
  }

  private void browseOutput(Stage stage) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(Messages.text("ui.browse.title"));
    File dir = chooser.showDialog(stage);
    if (dir != null) {
      outputField.setText(dir.getAbsolutePath());
    }
  }

  private void updateRunEnabled() {
    // isBlank makes a field with only spaces count as empty.
    runButton.setDisable(sourceList.getItems().isEmpty() || outputField.getText().isBlank());
  }

  /**
   * Spør om kjøringen skal bruke oppsettet biblioteket allerede har.
   *
   * @return true når brukeren vil fortsette
   */
  private boolean confirmLayoutSwitch(
      CollectJob.LayoutMode from, CollectJob.LayoutMode to) {
    // A plain modal Stage rather than an Alert; confirmed stays false if the window is closed any
    // way other than with the continue button.
    Stage prompt = new Stage();
    prompt.initOwner(stage);
    prompt.initModality(Modality.APPLICATION_MODAL);
    prompt.setTitle(Messages.text("ui.layout.title"));

    Label question = new Label(Messages.text("ui.layout.header",
        layoutName(from)));
    question.setStyle("-fx-font-weight: bold;");
    question.setWrapText(true);

    Label description = new Label(Messages.text("ui.layout.body",
        layoutName(to)));
    description.setWrapText(true);

    Button keep = new Button(Messages.text("ui.layout.continue"));
    keep.getStyleClass().add("primary");
    Button cancel = new Button(Messages.text("ui.cancel"));
    // A one-element array, because the button lambdas cannot assign a local variable.
    final boolean[] confirmed = {false};
    keep.setOnAction(event -> {
      confirmed[0] = true;
      prompt.close();
    });
    cancel.setOnAction(event -> {
      confirmed[0] = false;
      prompt.close();
    });

    HBox buttons = new HBox(gapSmall, keep, cancel);
    buttons.setAlignment(Pos.CENTER);

    VBox root = new VBox(14, question, description, buttons);
    root.setPadding(new Insets(22));
    root.setPrefWidth(460);

    prompt.setScene(new Scene(root));
    prompt.showAndWait();
    return confirmed[0];
  }

  /** Kjøringen stoppet ved prøvegrensen: start den igjen når lisens er lagt inn. */
  private void maybeResumeRun() {
    // Resumes only once: autoContinue is cleared before startBuild, so a build that is refused
    // again (blocked folder, declined layout) is not retried.
    if (!autoContinue || license == null || activeJob != null) return;
    autoContinue = false;
    startBuild();
    // startBuild can return early without creating a job, so the continuing note is logged only
    // when a run actually began.
    if (activeJob != null) {
      logWriter.append(Messages.text("ui.license.continuing"));
    }
  }

  private void startBuild() {
    Path output = Path.of(outputField.getText().trim());
    // The folder is checked before any state changes, so a blocked folder leaves the previous
    // results and report intact.
    FolderCheck.FolderIssue blocked = FolderCheck.check(output);
    if (blocked != null) {
      showBlocked(output, blocked);
      return;
    }
    List<Path> sources = sourceList.getItems().stream().map(s -> Path.of(s))
        .collect(Collectors.toList());
    // Licensed runs have no cap; trial runs pass 100 to the job as the limit.
    int batch = license != null ? Integer.MAX_VALUE : trialLimit;
    CollectJob.LayoutMode layout = layoutChoice.getValue();
    // Et eksisterende bibliotek beholder oppsettet sitt, etter bekreftelse.
    Optional<CollectJob.LayoutMode> suggested = CollectJob.suggestLayout(output);
    // For example, an existing library laid out in mode b while mode a is selected asks the user
    // first; declining aborts, and continuing switches both the run and the choice box to mode b.
    if (suggested.isPresent() && suggested.get() != layout) {
      if (!confirmLayoutSwitch(suggested.get(), layout)) return;
      layout = suggested.get();
      layoutChoice.setValue(suggested.get());
    }
    // The snapshot must come before the lists and log are cleared and before summaryLabel is set
    // to the working text.
    snapshotRun();
    logWriter.clear();
    // Candidates from an earlier run are dropped and scanDone is cleared, so step 4 cannot open on
    // stale results while this build runs.
    safeItems = List.of();
    partialItems = List.of();
    scanDone = false;
    updateFreeButton();
    summaryLabel.setText(Messages.text("ui.working"));
    runButton.setDisable(true);
    startTicker();
    CollectJob job = new CollectJob().layout(layout);
    // When the system property attic.stateDir is set and non-blank, it redirects the job's state
    // folder.
    String stateOverride = System.getProperty("attic.stateDir");
    if (stateOverride != null && !stateOverride.isBlank()) {
      job.stateDir(Path.of(stateOverride));
    }
    // The progress and password callbacks are called from the worker thread; setActivity and
    // askPassword hand their UI work to the FX thread.
    job.onProgress(this::setActivity);
    archivePasswords.clear();
    job.onPassword(this::askPassword);
    // Set before showStep, so refreshNav already shows cancel and disables back and the step-4
    // button; while it is non-null, setLanguage also postpones rebuilds and maybeResumeRun does
    // nothing.
    activeJob = job;
    setCancelVisible(true);
    freeSummary = null;
    showStep(stepBuild);
    // job.run executes on the worker thread; the succeeded and failed handlers run on the FX
    // thread.
    Task<CollectJob.CollectResult> task = new Task<>() {
      @Override
      protected CollectJob.CollectResult call() throws Exception {
        return job.run(sources, output, logWriter, batch);
      }
    };
    task.setOnSucceeded(event -> {
      CollectJob.CollectResult result = task.getValue();
      // The stopped text is used when the user cancelled; the counts are files copied, duplicates
      // and failed files.
      String summary = Messages.text(
          job.isStopped() ? "ui.stopped" : "ui.done",
          result.copied(), result.duplicates(), result.failed());
      // For example, a trial run that hit the cap adds the cap note with 100 and the number of
      // files over the cap, then the buy hint.
      if (result.capped()) {
        summary += "  " + Messages.text("ui.trialCapNote",
            Messages.number(trialLimit), result.overCap());
        summary += " " + Messages.text("ui.trialCapBuy");
      }
      summaryLabel.setText(summary);
      stopTicker();
      runButton.setDisable(false);
      setCancelVisible(false);
      activeJob = null;
      refreshNav();
      // outputPath changes only here, when a build succeeds, so the done step and the move always
      // refer to the last successful library.
      outputPath = output;
      // A cancelled run leaves both candidate lists empty.
      safeItems = job.isStopped() ? List.of() : new ArrayList<>(job.safeItems());
      partialItems = job.isStopped() ? List.of() : new ArrayList<>(job.partialItems());
      // FreeCandidate.dedupe runs on the copy before screening.
      partialItems = FreeCandidate.dedupe(partialItems);
      // Must follow the summaryLabel.setText above, because it captures the label's text as the
      // report summary.
      markRunFinished();
      refreshNav();
      // scanDone is set before screenFreeUp, which may disable the step-4 button again while it
      // checks the candidates.
      scanDone = true;
      updateFreeButton();
      screenFreeUp();
      // A capped run that was not cancelled is marked to continue; if a license was entered during
      // the run it resumes on the next pulse, otherwise enterLicense triggers the resume later;
      // resetAll clears the mark.
      autoContinue = result.capped()
          && !job.isStopped();
      if (autoContinue && license != null) {
        // Deferred so this handler finishes its updates before startBuild snapshots and clears
        // state.
        Platform.runLater(this::maybeResumeRun);
      }
    });
    task.setOnFailed(event -> {
      // A failure leaves the candidate lists and scanDone as startBuild set them, so step 4 stays
      // unavailable.
      Log.logFailure(task.getException());
      summaryLabel.setText(Messages.text("ui.failed", task.getException().getMessage()));
      stopTicker();
      runButton.setDisable(false);
      setCancelVisible(false);
      activeJob = null;
      refreshNav();
    });
    Thread worker = new Thread(task, "lansarex-build");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Spør etter passord til et kryptert arkiv. Kalles fra jobbtråden, viser
   * dialogen på FX-tråden og venter på svaret.
   *
   * @return passordet, eller null når arkivet skal hoppes over
   */
  private char[] askPassword(Path archive, boolean wrong) {
    // An answer remembered earlier in the run is reused without a dialog; find also receives the
    // wrong flag.
    ArchivePasswords.ArchiveSecret cached = archivePasswords.find(archive, wrong);
    if (cached != null) {
      return cached.password;
    }
    // The arrays carry the dialog's results out of the FX-thread lambda to this waiting thread.
    final char[][] answer = {null};
    final boolean[] whole = {false};
    CountDownLatch done = new CountDownLatch(1);
    // The dialog must be built on the FX thread while this worker waits on the latch; the finally
    // block counts down even if the dialog throws, so the worker never waits forever.
    Platform.runLater(() -> {
      try {
        Dialog<char[]> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle(Messages.text("ui.zip.title"));
        dialog.setHeaderText(Messages.text(wrong ? "ui.zip.wrong" : "ui.zip.header",
            archive.getFileName()));
        dialog.getDialogPane().setId("archivePassword");
        PasswordField field = new PasswordField();
        field.setId("archivePasswordField");
        field.setPromptText(Messages.text("ui.zip.prompt"));
        TextField shown = new TextField();
        shown.setId("archivePasswordShown");
        shown.setPromptText(Messages.text("ui.zip.prompt"));
        // The visible text field is bound both ways to the password field, so toggling reveal
        // keeps the typed text.
        shown.textProperty().bindBidirectional(field.textProperty());
        shown.setVisible(false);
        shown.setManaged(false);
        CheckBox reveal = new CheckBox(Messages.text("ui.zip.show"));
        reveal.setId("archivePasswordShow");
        reveal.selectedProperty().addListener((obs, old, show) -> {
          field.setVisible(!show);
          field.setManaged(!show);
          shown.setVisible(show);
          shown.setManaged(show);
          TextField focused = show ? shown : field;
          focused.requestFocus();
          focused.end();
        });
        CheckBox checkAll = new CheckBox(Messages.text("ui.zip.all"));
        checkAll.setId("archivePasswordAll");
        Label where = new Label(String.valueOf(archive.toAbsolutePath().getParent()));
        where.setId("archivePasswordWhere");
        where.setWrapText(true);
        where.setMaxWidth(420);
        where.setStyle("-fx-opacity: 0.7; -fx-font-size: 0.9em;");
        dialog.getDialogPane().setContent(new VBox(8, where, field, shown,
            reveal, checkAll));
        ButtonType confirm = new ButtonType(Messages.text("ui.zip.unlock"),
            ButtonBar.ButtonData.OK_DONE);
        ButtonType skip = new ButtonType(Messages.text("ui.zip.skip"),
            ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(confirm, skip);
        // Unlock stays disabled while the field is empty.
        dialog.getDialogPane().lookupButton(confirm).disableProperty()
            .bind(field.textProperty().isEmpty());
        // Skip, or closing the dialog, yields null, which is returned to the job as the skip
        // answer.
        dialog.setResultConverter(button -> button == confirm
            ? field.getText().toCharArray() : null);
        Platform.runLater(field::requestFocus);
        char[] password = dialog.showAndWait().orElse(null);
        // An empty answer is turned into null, so it counts the same as skip.
        answer[0] = (password == null || password.length == 0) ? null : password;
        whole[0] = checkAll.isSelected();
      } finally {
        done.countDown();
      }
    });
    try {
      // If the worker is interrupted while waiting, the interrupt flag is restored and the current
      // answer, possibly null, is returned.
      done.await();
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
    // The answer, even a skip, is handed to archivePasswords together with the apply-to-all
    // choice.
    archivePasswords.remember(archive, answer[0], whole[0]);
    return answer[0];
  }

  /** Knappen til skritt 4 virker når biblioteket er bygd og ingen jobb eller sjekk pågår. */
  private void updateFreeButton() {
    // The label is set from messages each time, so it follows a language change.
    freeUpButton.setText(Messages.text("ui.wiz.next"));
    // The screening entry in the button's properties is put there by screenFreeUp while its check
    // runs.
    freeUpButton.setDisable(!scanDone || activeJob != null
        || freeUpButton.getProperties().containsKey("screening"));
  }

  /** Navnet på papirkurven slik plattformen kaller den. */
  private static String trashName() {
    // The platform decides which wording is used for the trash.
    return Messages.text(TrashService.usesRecycleBin()
        ? "ui.free.recycleBin" : "ui.free.trash");
  }

  /**
   * Sjekker i bakgrunnen hvilke kandidater som faktisk kan flyttes til
   * papirkurven; de andre flyttes over til listen over filer som blir liggende.
   */
  private void screenFreeUp() {
    // The current lists are captured so the success handler can tell, by identity, whether a newer
    // build replaced them in the meantime.
    List<LibraryItem> safe = safeItems;
    List<FreeCandidate> partial = partialItems;
    // With no library items and no partly covered candidates there is nothing to check, and the
    // button keeps the state updateFreeButton gave it.
    if (safe.isEmpty()
        && partial.stream().noneMatch(FreeCandidate::isPartial)) {
      return;
    }
    freeUpButton.setDisable(true);
    // The marker stops updateFreeButton from enabling the button until screening ends.
    freeUpButton.getProperties().put("screening", Boolean.TRUE);
    Task<ScreenResult> task = new Task<>() {
      @Override
      protected ScreenResult call() {
        TrashService service = trashService();
        List<LibraryItem> remaining = new ArrayList<>();
        List<FreeCandidate> skipped = new ArrayList<>();
        for (LibraryItem item : safe) {
          // A library item with a skip reason leaves the safe list and becomes a candidate whose
          // message key is free.skip. plus the reason; reason x gives free.skip.x.
          String reason = skipReason(service, item.path());
          if (reason == null) {
            remaining.add(item);
          } else {
            skipped.add(new FreeCandidate(item.path(), "free.skip." + reason));
          }
        }
        for (FreeCandidate candidate : partial) {
          // Only partly covered candidates are checked; files that stay are passed through
          // unchanged, as are partial ones with no skip reason.
          String reason = candidate.isPartial() ? skipReason(service, candidate.path()) : null;
          skipped.add(reason == null ? candidate : new FreeCandidate(candidate.path(),
              "free.skip." + reason));
        }
        return new ScreenResult(remaining, skipped);
      }
    };
    task.setOnSucceeded(event -> {
      // Bare hvis listene ikke er byttet ut i mellomtiden.
      if (safeItems == safe && partialItems == partial) {
        ScreenResult result = task.getValue();
        safeItems = result.safe();
        partialItems = result.partial();
      }
      // Both paths remove the marker and recompute the button state.
      freeUpButton.getProperties().remove("screening");
      updateFreeButton();
    });
    task.setOnFailed(event -> {
      Log.logFailure(task.getException());
      freeUpButton.getProperties().remove("screening");
      updateFreeButton();
    });
    Thread worker = new Thread(task, "free-up-screen");
    worker.setDaemon(true);
    worker.start();
  }

  /** Resultatet av sjekken: det som kan flyttes, og resten. */
  private record ScreenResult(List<LibraryItem> safe,
      List<FreeCandidate> partial) {}

  /** Papirkurven i bruk; systemegenskapen attic.trashDir kan peke den til en egen mappe. */
  private static TrashService trashService() {
    // When the system property attic.trashDir is set and non-blank, moves go to that folder
    // instead of the platform trash.
    String override = System.getProperty("attic.trashDir");
    if (override == null || override.isBlank()) {
      return TrashService.defaultService();
    }
    return new TrashService(new TrashService.TrashDirectory(Path.of(override)));
  }

  /** Grunnen til at en fil ikke kan flyttes, eller null når den kan det. */
  private static String skipReason(TrashService service, Path path) {
    // A non-null reason from either lookup becomes the suffix of a free.skip.* message key. Null
    // from both means the file can be moved.
    String trashReason = service.trashSkipReason(path);
    return trashReason != null ? trashReason : TrashService.fileSkipReason(path);
  }

  private void showFreeStep() {
    showStep(stepFree);
  }

  /** Bygger skritt 4 på nytt og viser det. */
  private void showFreeScreen() {
    javafx.scene.Node screen = buildFreeScreen(safeItems, partialItems,
        outputPath, selected -> {
          // An empty selection never starts a move.
          if (!selected.isEmpty()) {
            moveSelected(selected);
          }
        });
    pages[stepFree] = screen;
    // Replacing the child at the same index keeps pageStack's order in step with pages.
    pageStack.getChildren().set(stepFree, screen);
    renderSteps(stepFree);
  }

  /** Overskriften over loggen, med knappen for å lagre rapporten. */
  private javafx.scene.Node buildReportBar() {
    saveReportButton.setText(Messages.text("ui.report.save"));
    saveReportButton.setId("saveReport");
    saveReportButton.getStyleClass().add("small-button");
    saveReportButton.setTooltip(new Tooltip(Messages.text("ui.report.tip")));
    // The enabled state follows finishedAt, so after a rebuild the button is enabled only if a run
    // has finished.
    saveReportButton.setDisable(finishedAt == null);
    saveReportButton.setOnAction(event -> saveReport());
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox bar = new HBox(8, kicker(Messages.text("ui.progress")), spacer, saveReportButton);
    bar.setAlignment(Pos.CENTER_LEFT);
    return bar;
  }

  // -- Rapporten ------------------------------------------------------------

  /** Tar vare på oppsettet for kjøringen som starter nå. */
  private void snapshotRun() {
    // The start time, sources, output and summary are frozen now, and rows from any earlier
    // free-up are dropped along with the saved-report button.
    startedAt = java.time.ZonedDateTime.now();
    finishedAt = null;
    sourceSnapshot = sourceList.getItems().stream().map(String::valueOf).toList();
    outputSnapshot = outputField.getText().trim();
    summarySnapshot = "";
    reportRows.clear();
    saveReportButton.setDisable(true);
  }

  /** Kjøringen er ferdig: noter tid og oppsummering, og tillat lagring av rapporten. */
  private void markRunFinished() {
    finishedAt = java.time.ZonedDateTime.now();
    // The summary is taken from summaryLabel, so callers must set the final summary text first.
    summarySnapshot = summaryLabel.getText();
    saveReportButton.setDisable(false);
  }

  /** Legger det som ble flyttet og hoppet over inn i rapporten. */
  private void recordFreeResults(java.time.ZonedDateTime time,
      List<LibraryItem> selected, TrashService.FreeResult result) {
    // Keys are absolute normalised paths so the result's paths match whatever form the selection
    // used; a path that is not found gets size -1.
    Map<Path, Long> sizeByPath = new HashMap<>();
    for (LibraryItem item : selected) {
      sizeByPath.put(item.path().toAbsolutePath().normalize(), item.size());
    }
    // Moved files become rows flagged true with no reason; skipped files are flagged false with
    // their translated skip reason.
    for (Path moved : result.moved()) {
      reportRows.add(new Report.ReportRow(time, true, moved,
          sizeByPath.getOrDefault(moved.toAbsolutePath().normalize(), -1L), ""));
    }
    for (TrashService.SkippedItem skipped : result.skipped()) {
      reportRows.add(new Report.ReportRow(time, false, skipped.path(),
          sizeByPath.getOrDefault(skipped.path().toAbsolutePath().normalize(), -1L),
          Messages.text("free.skip." + skipped.reason())));
    }
  }

  /** Bygger rapporten for siste kjøring. */
  Report buildReport() {
    // Rows go in a fixed order: remaining library files, then partly covered and staying
    // candidates, then the recorded move results, and finally the whole log text.
    Report report = new Report("LansaRex " + version, trashName());
    report.setRun(startedAt, finishedAt, sourceSnapshot, outputSnapshot, summarySnapshot);
    for (LibraryItem item : safeItems) {
      report.addRow(Messages.text("ui.free.groupSafe"), item.path(), item.size(), "");
    }
    for (FreeCandidate candidate : partialItems) {
      report.addRow(Messages.text(candidate.isPartial()
              ? "ui.free.groupPartial3" : "ui.free.groupStay"),
          candidate.path(), candidate.size(), candidate.reason());
    }
    report.addRows(reportRows);
    report.setLog(logArea.getText());
    return report;
  }

  private void saveReport() {
    // Before any run has finished, the current time is used for the suggested file name.
    java.time.ZonedDateTime stamp =
        finishedAt != null ? finishedAt : java.time.ZonedDateTime.now();
    FileChooser chooser = new FileChooser();
    chooser.setTitle(Messages.text("ui.report.title"));
    FileChooser.ExtensionFilter xlsxFilter =
        new FileChooser.ExtensionFilter(Messages.text("ui.report.xlsx"), "*.xlsx");
    FileChooser.ExtensionFilter csvFilter =
        new FileChooser.ExtensionFilter(Messages.text("ui.report.csv"), "*.csv");
    chooser.getExtensionFilters().setAll(xlsxFilter, csvFilter);
    // Excel is preselected, and the suggested name ends in .xlsx.
    chooser.setSelectedExtensionFilter(xlsxFilter);
    chooser.setInitialFileName(Report.fileStem("LansaRex", stamp) + ".xlsx");
    Path documents = Path.of(System.getProperty("user.home"), "Documents");
    // The Documents folder in the user's home becomes the start folder only when it exists.
    if (Files.isDirectory(documents)) {
      chooser.setInitialDirectory(documents.toFile());
    }
    File file = chooser.showSaveDialog(stage);
    if (file == null) {
      return;  // avbrutt
    }
    // For example, "report" saved with the CSV filter becomes "report.csv"; a name already ending
    // in .xlsx or .csv is kept as typed, whatever the filter.
    Path target = file.toPath();
    String lower = target.getFileName().toString().toLowerCase(Locale.ROOT);
    if (!lower.endsWith(".xlsx") && !lower.endsWith(".csv")) {
      // Uten endelse brukes formatet som er valgt i filteret.
      target = target.resolveSibling(target.getFileName()
          + (chooser.getSelectedExtensionFilter() == csvFilter ? ".csv" : ".xlsx"));
    }
    writeReport(target);
  }

  /** Skriver rapporten og melder utfallet i loggen. */
  void writeReport(Path target) {
    try {
      // Both I/O and runtime failures from building or saving end up as a log line rather than an
      // exception.
      buildReport().save(target);
      logWriter.append(Messages.text("ui.report.saved", target));
    } catch (java.io.IOException | RuntimeException failure) {
      logWriter.append(Messages.text("ui.report.failed", failure.getMessage()));
    }
  }

  // -- Frigjør mer plass ----------------------------------------------------

  /** Flytter de valgte filene til papirkurven i bakgrunnen og viser resultatet. */
  private void moveSelected(List<LibraryItem> selected) {
    // The library path is copied so the worker keeps the value from this call.
    Path library = outputPath;
    String where = trashName();
    freeUpButton.setDisable(true);
    runButton.setDisable(true);
    summaryLabel.setText(Messages.text("ui.free.working", where));
    startTicker();
    Task<TrashService.FreeResult> task =
        new Task<>() {
          @Override
          protected TrashService.FreeResult call() {
            // The stop supplier always returns false, so a move runs to the end once started.
            return trashService().free(selected, library,
                MainApp.this::setActivity, () -> false);
          }
        };
    task.setOnSucceeded(event -> {
      TrashService.FreeResult result = task.getValue();
      // One timestamp serves the log header and every report row of this move.
      java.time.ZonedDateTime when = java.time.ZonedDateTime.now();
      logWriter.append("");
      logWriter.append(Messages.text("log.free.header",
          when.format(
              Report.TIMESTAMP)));
      for (Path moved : result.moved()) {
        logWriter.append("  "
            + Messages.text("log.free.moved", moved));
      }
      for (TrashService.SkippedItem skipped : result.skipped()) {
        logWriter.append("  "
            + Messages.text("log.free.skipped",
                skipped.path(), Messages.text("free.skip." + skipped.reason())));
      }
      // For example, 3 moved and 2 skipped give the done text, two spaces, then the skipped count;
      // nothing moved or skipped gives the none text.
      String summary = result.moved().isEmpty()
          ? ""
          : Messages.text(result.moved().size() == 1
                  ? "ui.free.done.one" : "ui.free.done",
              Messages.number(result.moved().size()),
              Messages.size(result.freedBytes()), where);
      if (!result.skipped().isEmpty()) {
        summary += (summary.isEmpty() ? "" : "  ")
            + Messages.text("ui.free.skipped", Messages.number(result.skipped().size()));
      }
      if (summary.isEmpty()) {
        summary = Messages.text("ui.free.none");
      }
      summaryLabel.setText(summary);
      logWriter.append(summary);
      // recordFreeResults uses only the selection and the result, so it does not matter that the
      // lists are filtered afterwards.
      recordFreeResults(when, selected, result);
      // Det som er flyttet tas ut av kandidatlistene.
      java.util.HashSet<Path> moved = new java.util.HashSet<>(result.moved());
      // Rows are dropped by absolute normalised path and compared against the result's moved paths
      // as given.
      safeItems = safeItems.stream()
          .filter(i -> !moved.contains(i.path().toAbsolutePath().normalize()))
          .collect(Collectors.toCollection(ArrayList::new));
      partialItems = partialItems.stream()
          .filter(i -> !moved.contains(i.path().toAbsolutePath().normalize()))
          .collect(Collectors.toCollection(ArrayList::new));
      stopTicker();
      runButton.setDisable(false);
      updateFreeButton();
      // The done page gets a longer text from doneSummaryText, which lists skipped files by name.
      freeSummary = doneSummaryText(result, where);
      showDone();
    });
    task.setOnFailed(event -> {
      Log.logFailure(task.getException());
      summaryLabel.setText(
          Messages.text("ui.failed", task.getException().getMessage()));
      stopTicker();
      runButton.setDisable(false);
      updateFreeButton();
      // On failure the wizard returns to step 3; the disabled step-4 page is rebuilt the next time
      // it is opened.
      showStep(stepBuild);
    });
    Thread worker = new Thread(task, "lansarex-free");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Bygger skritt 4: tre kolonner med filer som trygt kan flyttes, filer som
   * delvis finnes i biblioteket, og filer som blir liggende.
   *
   * @param safe        filene som ligger i biblioteket
   * @param partial     de øvrige kandidatene
   * @param library     biblioteksmappa
   * @param onRequested får de valgte filene når brukeren bekrefter
   * @return siden
   */
  private javafx.scene.Node buildFreeScreen(List<LibraryItem> safe,
      List<FreeCandidate> partial, Path library,
      java.util.function.Consumer<List<LibraryItem>> onRequested) {
    String where = trashName();
    // Rows are grouped by reason text and ordered by full path within each reason.
    Comparator<FreeCandidate> byReason = Comparator.comparing(FreeCandidate::reason)
        .thenComparing(candidate -> candidate.path().toString());
    List<FreeCandidate> movable = partial.stream().filter(FreeCandidate::isPartial)
        .sorted(byReason).toList();
    List<FreeCandidate> kept = partial.stream().filter(c -> !c.isPartial())
        .sorted(byReason).toList();
    // Each column shows at most pageLimit rows, plus a text row counting the rest.
    List<Object> shownSafe = capList(safe);
    List<Object> shownMovable = capList(movable);
    List<Object> shownKept = capList(kept);

    // Keyed by the identity of the shown row objects, so each row has its own selection even if
    // two rows compare equal; text rows and staying files get no entry.
    Map<Object, BooleanProperty> chosen = new IdentityHashMap<>();
    // Antall valgte filer og samlet størrelse.
    long[] totals = {0, 0};

    Label header = new Label();
    header.setId("freeHeader");
    header.setStyle("-fx-font-weight: bold;");
    header.setWrapText(true);

    Button freeUp = new Button(Messages.text("ui.free.keptMove", where));
    freeUp.setId("freeConfirm");
    freeUp.getStyleClass().add("primary");
    Button cancel = new Button(Messages.text("ui.wiz.back"));
    cancel.setId("freeCancel");
    markSecondary(cancel);
    Button finish = new Button(Messages.text("ui.wiz.finish"));
    finish.setId("freeFinish");
    markSecondary(finish);

    // totals holds the number of ticked files and their combined size in bytes, and this heading
    // is redrawn from it after each change.
    Runnable refreshHeading = () -> {
      header.setText(Messages.text(totals[0] == 1
              ? "ui.free.header2.one" : "ui.free.header2",
          Messages.number(totals[0]),
          Messages.size(totals[1]), where));
      // Move is disabled whenever nothing is ticked.
      freeUp.setDisable(totals[0] == 0);
    };

    // Filene i biblioteket er valgt fra start, de delvise ikke.
    List<Object> orderedRows = new ArrayList<>(shownSafe);
    orderedRows.addAll(shownMovable);
    for (Object row : orderedRows) {
      boolean move;
      long size;
      if (row instanceof LibraryItem item) {
        move = true;
        size = item.size();
      } else if (row instanceof FreeCandidate candidate) {
        move = false;
        // A negative candidate size counts as 0 in the totals.
        size = Math.max(0L, candidate.size());
      } else {
        // Raden som sier hvor mange flere som ikke vises.
        continue;
      }
      BooleanProperty selected = new SimpleBooleanProperty(move);
      // Library files start ticked and count toward the totals at once; partly covered files start
      // unticked.
      if (move) {
        totals[0]++;
        totals[1] += size;
      }
      // For example, ticking a 2 MB candidate adds one file and 2 MB to the totals, and unticking
      // it subtracts the same.
      selected.addListener((obs, old, value) -> {
        totals[0] += value ? 1 : -1;
        totals[1] += value ? size : -size;
        refreshHeading.run();
      });
      chosen.put(row, selected);
    }

    ListView<Object> safeList = resultList("freeList", shownSafe, chosen);
    VBox safeCard = headingCard("freeSafeHeading", "ui.free.groupSafe");
    if (!safe.isEmpty()) {
      Label body = wrappedLabel("freeBody", Messages.text("ui.free.body", library, where));
      safeCard.getChildren().add(body);
      CheckBox selectAll = new CheckBox(Messages.text("ui.free.all"));
      selectAll.setId("freeAll");
      selectAll.setSelected(true);
      // This select-all touches only library items; the second column has its own select-all for
      // candidates.
      selectAll.setOnAction(e -> chosen.forEach((row, selected) -> {
        if (row instanceof LibraryItem) selected.set(selectAll.isSelected());
      }));
      safeCard.getChildren().add(selectAll);
    }
    safeCard.getChildren().add(safeList);
    VBox.setVgrow(safeList, Priority.ALWAYS);

    ListView<Object> movableList = resultList("freePartialList", shownMovable, chosen);
    VBox movableCard = headingCard("freePartialHeading", "ui.free.groupPartial3");
    if (!movable.isEmpty()) {
      Label note = wrappedLabel("freePartialNote",
          Messages.text("ui.free.keptPartial2", where));
      movableCard.getChildren().add(note);
      CheckBox selectAll = new CheckBox(Messages.text("ui.free.all"));
      selectAll.setId("freePartialAll");
      selectAll.setOnAction(e -> chosen.forEach((row, selected) -> {
        if (row instanceof FreeCandidate) selected.set(selectAll.isSelected());
      }));
      movableCard.getChildren().add(selectAll);
    }
    movableCard.getChildren().add(movableList);
    VBox.setVgrow(movableList, Priority.ALWAYS);

    ListView<Object> keptList = resultList("freeStayList", shownKept, chosen);
    VBox keptCard = headingCard("freeStayHeading", "ui.free.groupStay");
    if (!kept.isEmpty()) {
      keptCard.getChildren().add(wrappedLabel("freeStayNote", Messages.text("ui.free.stayNote")));
    }
    keptCard.getChildren().add(keptList);
    VBox.setVgrow(keptList, Priority.ALWAYS);

    HBox columns = new HBox(gapSmall, safeCard, movableCard, keptCard);
    // Listene i de tre kolonnene skal starte i samme høyde.
    equalizeColumns(safeCard, movableCard, keptCard);
    VBox.setVgrow(columns, Priority.ALWAYS);

    refreshHeading.run();
    // With nothing selectable, the header explains why, the move button disappears, and Finish
    // becomes the primary button.
    if (chosen.isEmpty()) {
      header.setText(partial.isEmpty() && safe.isEmpty()
          ? Messages.text("ui.free.nothing") : Messages.text("ui.free.nothingToMove", where));
      freeUp.setVisible(false);
      freeUp.setManaged(false);
      finish.getStyleClass().remove("secondary");
      finish.getStyleClass().add("primary");
    }

    freeUp.setOnAction(event -> {
      List<LibraryItem> selectedItems = new ArrayList<>();
      int partialCount = 0;
      // Selected rows are collected in display order; candidates are turned into library items for
      // the move and counted for the extra confirmation.
      for (Object row : orderedRows) {
        BooleanProperty selected = chosen.get(row);
        if (selected != null && selected.get()) {
          if (row instanceof LibraryItem item) {
            selectedItems.add(item);
          } else if (row instanceof FreeCandidate candidate) {
            selectedItems.add(candidate.toLibraryItem());
            partialCount++;
          }
        }
      }
      if (selectedItems.isEmpty()) return;
      // Delvise filer flyttes bare etter en ekstra bekreftelse.
      if (partialCount > 0 && !confirmKeptMove(stage, partialCount, where)) {
        return;
      }
      // The controls stay disabled until the move ends; success leaves this page for the done step
      // and failure for step 3, so this page is not reused.
      columns.setDisable(true);
      header.setText(Messages.text("ui.free.working", where));
      ProgressIndicator work =
          new ProgressIndicator();
      work.setId("freeMoving");
      work.setPrefSize(20, 20);
      work.setMaxSize(20, 20);
      header.setGraphic(work);
      header.setGraphicTextGap(10);
      freeUp.setDisable(true);
      cancel.setDisable(true);
      finish.setDisable(true);
      onRequested.accept(selectedItems);
    });
    cancel.setOnAction(event -> showStep(stepBuild));
    // Finish moves nothing and shows the done page with whatever summary was set earlier.
    finish.setOnAction(event -> showDone());

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox actions = new HBox(gapSmall, cancel, spacer, freeUp, finish);
    actions.setAlignment(Pos.CENTER_LEFT);

    VBox screen = new VBox(gapSmall, header);
    screen.getChildren().addAll(columns, actions);
    return screen;
  }

  /** Oppsummeringen som vises på siste skritt etter at filer er flyttet. */
  private static String doneSummaryText(TrashService.FreeResult result, String where) {
    StringBuilder text = new StringBuilder();
    // For example, 10 skipped and 0 moved gives the no-list heading, eight "• name — reason"
    // lines, and a line counting 2 more.
    int moved = result.moved().size();
    if (moved > 0) {
      text.append(Messages.text(moved == 1 ? "ui.free.done.one" : "ui.free.done",
          Messages.number(moved),
          Messages.size(result.freedBytes()), where));
    }
    int skipped = result.skipped().size();
    if (skipped > 0) {
      if (text.length() > 0) text.append("\n\n");
      text.append(moved == 0
          ? Messages.text("ui.free.noneList")
          : Messages.text(skipped == 1 ? "ui.free.skippedList.one" : "ui.free.skippedList",
              Messages.number(skipped)));
      // De første åtte listes, resten telles.
      int listed = 0;
      for (TrashService.SkippedItem item : result.skipped()) {
        // At most eight skipped files are listed by name.
        if (listed == 8) {
          text.append("\n").append(Messages.text("ui.free.keptMore", Messages.number(skipped - listed)));
          break;
        }
        text.append("\n• ").append(item.path().getFileName())
            .append(" — ").append(Messages.text("free.skip." + item.reason()));
        listed++;
      }
    }
    return text.length() == 0 ? Messages.text("ui.free.none") : text.toString();
  }

  /**
   * Gir siste element i hver kolonne (eller avkrysningen rett over det) en
   * toppmarg, slik at listene starter i samme høyde uansett hvor mye tekst som
   * står over dem.
   */
  private static void equalizeColumns(VBox... cards) {
    List<DoubleBinding> controlHeights = new ArrayList<>();
    List<javafx.scene.Node> bottomControls = new ArrayList<>();
    for (VBox card : cards) {
      List<javafx.scene.Node> children = card.getChildren();
      // Every card must have at least one child; everything above the last child counts toward the
      // card's head height.
      List<javafx.scene.Node> head = new ArrayList<>(children.subList(0, children.size() - 1));
      List<javafx.beans.Observable> triggers = new ArrayList<>();
      for (javafx.scene.Node child : head) {
        triggers.add(child.layoutBoundsProperty());
        triggers.add(child.managedProperty());
      }
      double gap = card.getSpacing();
      // Each managed child adds its height plus the card spacing, so hidden or unmanaged rows do
      // not count.
      DoubleBinding height = javafx.beans.binding.Bindings.createDoubleBinding(() -> {
        double total = 0;
        for (javafx.scene.Node child : head) {
          if (child.isManaged()) total += child.getLayoutBounds().getHeight() + gap;
        }
        return total;
      }, triggers.toArray(new javafx.beans.Observable[0]));
      controlHeights.add(height);
      javafx.scene.Node beforeLast = children.size() > 1 ? children.get(children.size() - 2) : null;
      // The margin goes on a visible checkbox right above the list if there is one, otherwise on
      // the list itself.
      bottomControls.add(beforeLast instanceof CheckBox && beforeLast.isManaged()
          ? beforeLast : children.get(children.size() - 1));
    }
    Runnable equalize = () -> {
      double tallest = 0;
      for (DoubleBinding height : controlHeights) {
        tallest = Math.max(tallest, height.get());
      }
      for (int i = 0; i < bottomControls.size(); i++) {
        // For example, head heights of 40, 90 and 60 give top margins of 50, 0 and 30, so the
        // three lists start at the same height.
        double growing = Math.max(0, Math.round(tallest - controlHeights.get(i).get()));
        Insets margin = VBox.getMargin(bottomControls.get(i));
        // The margin is replaced only when it changes, which avoids needless layout passes from
        // repeated height notifications.
        if (margin == null || margin.getTop() != growing) {
          VBox.setMargin(bottomControls.get(i), new Insets(growing, 0, 0, 0));
        }
      }
    };
    controlHeights.forEach(height -> height.addListener((obs, old, value) -> equalize.run()));
    equalize.run();
  }

  /** En etikett som brytes over flere linjer. */
  private static Label wrappedLabel(String id, String text) {
    Label label = new Label(text);
    label.setId(id);
    label.setWrapText(true);
    label.setMaxWidth(Double.MAX_VALUE);
    // The minimum height follows the preferred height, so a VBox cannot squeeze the label below
    // its wrapped text.
    label.setMinHeight(Region.USE_PREF_SIZE);
    return label;
  }

  /** En kolonne med fet overskrift. */
  private static VBox headingCard(String id, String key) {
    Label title = new Label(Messages.text(key));
    title.setId(id);
    title.setStyle("-fx-font-weight: bold;");
    title.setWrapText(true);
    title.setMinHeight(Region.USE_PREF_SIZE);
    // Kolonnene deler bredden likt.
    VBox card = new VBox(8, title);
    card.setMinWidth(220);
    // A preferred width of 0 with ALWAYS growth makes the three columns split the row width
    // evenly, each at least 220 wide.
    card.setPrefWidth(0);
    card.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(card, Priority.ALWAYS);
    return card;
  }

  /** Listen i en kolonne; rader kan ikke markeres, bare krysses av. */
  private static ListView<Object> resultList(String id, List<Object> rows,
      Map<Object, BooleanProperty> chosen) {
    ListView<Object> list = new ListView<>(FXCollections.observableArrayList(rows));
    list.setId(id);
    list.setEditable(false);
    list.setPlaceholder(new Label(Messages.text("ui.free.groupEmpty")));
    list.setMinWidth(220);
    list.setPrefHeight(340);
    list.setCellFactory(view -> new ResultCell(view, chosen));
    // Any selection is cleared on the next pulse, so rows never look highlighted and only the
    // checkboxes change state.
    list.getSelectionModel().selectedIndexProperty().addListener(
        (obs, old, selected) -> Platform.runLater(
            () -> list.getSelectionModel().clearSelection()));
    return list;
  }

  /** Begrenser listen til pageLimit rader, med en siste rad som sier hvor mange flere det er. */
  private static List<Object> capList(List<?> rows) {
    // For example, 2500 rows give the first 2000 plus one text row with the count 500.
    List<Object> shown = new ArrayList<>(rows.subList(0, Math.min(rows.size(), pageLimit)));
    if (rows.size() > pageLimit) {
      shown.add(Messages.text("ui.free.keptMore",
          Messages.number(rows.size() - pageLimit)));
    }
    return shown;
  }

  /** Bekreftelse før filer som bare delvis finnes i biblioteket flyttes. */
  private boolean confirmKeptMove(Stage owner, int count, String where) {
    Stage dialog = new Stage();
    dialog.initOwner(owner);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle(Messages.text("ui.free.keptTitle"));
    // Exactly one file selects the singular message; otherwise the count is shown.
    Label text = new Label(count == 1
        ? Messages.text("ui.free.keptConfirm.one", where)
        : Messages.text("ui.free.keptConfirm", Messages.number(count), where));
    text.setId("keptConfirmHeader");
    text.setStyle("-fx-font-weight: bold;");
    text.setWrapText(true);
    Button yes = new Button(Messages.text("ui.free.keptMove", where));
    yes.setId("keptConfirm");
    yes.getStyleClass().add("primary");
    Button no = new Button(Messages.text("ui.cancel"));
    no.setId("keptConfirmCancel");
    boolean[] confirmed = {false};
    yes.setOnAction(event -> {
      confirmed[0] = true;
      dialog.close();
    });
    no.setOnAction(event -> dialog.close());
    HBox buttons = new HBox(gapSmall, yes, no);
    buttons.setAlignment(Pos.CENTER);
    VBox body = new VBox(14, text, buttons);
    body.setPadding(new Insets(22));
    body.setPrefWidth(460);
    Scene scene = new Scene(body);
    // A new Stage starts without the app stylesheet, so the main scene's sheets are copied when
    // they are available.
    if (stage != null && stage.getScene() != null) {
      scene.getStylesheets().addAll(stage.getScene().getStylesheets());
    }
    dialog.setScene(scene);
    dialog.showAndWait();
    return confirmed[0];
  }

  /** Viser snurreren og starter klokka når en jobb begynner. */
  private void startTicker() {
    // Resets the clock and the status, shows the spinner and the label, and restarts a one-second
    // timeline that redraws them.
    startNanos = System.nanoTime();
    activityDetail = "";
    spinner.setVisible(true);
    spinner.setManaged(true);
    activityLabel.setVisible(true);
    activityLabel.setManaged(true);
    refreshElapsed();
    if (elapsedTimer == null) {
      elapsedTimer = new javafx.animation.Timeline(
          new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1),
              e -> refreshElapsed()));
      elapsedTimer.setCycleCount(javafx.animation.Timeline.INDEFINITE);
    }
    // playFromStart restarts the timeline even if it was left running.
    elapsedTimer.playFromStart();
  }

  private void stopTicker() {
    if (elapsedTimer != null) elapsedTimer.stop();
    spinner.setVisible(false);
    spinner.setManaged(false);
    activityLabel.setVisible(false);
    activityLabel.setManaged(false);
    // Clearing the text leaves no stale status for the next run.
    activityLabel.setText("");
  }

  /** Hva jobben gjør nå; kan kalles fra hvilken som helst tråd. */
  private void setActivity(String status) {
    activityDetail = status;
    // The redraw is queued on the FX thread; extra queued calls are harmless, since each one
    // redraws from the latest value.
    Platform.runLater(this::refreshElapsed);
  }

  /** Tegner klokka og hva jobben gjør. */
  private void refreshElapsed() {
    // Calls queued after stopTicker find the label hidden and leave it blank.
    if (!activityLabel.isVisible()) return;
    String detail = activityDetail;
    activityLabel.setText(detail.isEmpty()
        ? elapsedText() : elapsedText() + "  ·  " + detail);
  }

  private String elapsedText() {
    // For example, 3725 seconds shows as 1:02:05 and 125 seconds as 2:05.
    long seconds = Math.max(0, (System.nanoTime() - startNanos) / 1_000_000_000L);
    String clock = seconds >= 3_600
        ? "%d:%02d:%02d".formatted(seconds / 3_600, (seconds % 3_600) / 60, seconds % 60)
        : "%d:%02d".formatted(seconds / 60, seconds % 60);
    return Messages.text("ui.elapsed", clock);
  }

  private void setCancelVisible(boolean visible) {
    cancelButton.setVisible(visible);
    cancelButton.setManaged(visible);
    // Re-enables the button that an earlier cancelRun disabled.
    if (visible) cancelButton.setDisable(false);
  }

  /** Ber jobben som kjører om å stoppe. */
  private void cancelRun() {
    // Takes a local copy, since the success handler may set the volatile field to null between the
    // check and the call.
    CollectJob job = activeJob;
    if (job != null) {
      // Stopping is only requested; the run ends through its succeeded handler, which reports it
      // as stopped.
      job.stop();
    }
    cancelButton.setDisable(true);
    summaryLabel.setText(Messages.text("ui.stopping"));
  }

  private void refreshLicense() {
    // En lisens for et annet produkt eller en for gammel nøkkel regnes som ingen lisens.
    if (license != null) {
      // A key for another product, or one below minLicenseVersion, is dropped here after its
      // reason is shown, so the app runs in trial mode.
      if (!license.matchesProduct(product.code())) {
        licenseLabel.setText(Messages.text("ui.license.wrongProduct",
            product.displayName()));
        license = null;
      } else if (license.version(product) < minLicenseVersion) {
        licenseLabel.setText(Messages.text("ui.license.oldVersion",
            license.version(product), minLicenseVersion));
        license = null;
      }
    }
    boolean licensed = license != null;
    if (licensed) {
      licenseLabel.setText(Messages.text("ui.license.licensed", license.holder()));
    } else if (licenseLabel.getText().isEmpty()) {
      // The trial text goes only into an empty label, so a cancelled, wrong-product or old-version
      // notice stays visible.
      licenseLabel.setText(Messages.text("ui.license.trial", Messages.number(trialLimit)));
    }
    // stage and licenseBar are null-checked because this can run before the window exists.
    if (stage != null) {
      stage.setTitle(licensed
          ? "LansaRex " + version + "  —  "
              + Messages.text("ui.title.licensed", license.holder())
          : "LansaRex " + version);
    }
    if (licenseBar != null) {
      // Once a valid license is present, the bar is hidden and takes no space.
      licenseBar.setVisible(!licensed);
      licenseBar.setManaged(!licensed);
    }
  }

  /** Sjekker i bakgrunnen om det finnes en nyere versjon. */
  private void checkUpdates() {
    updateLink.setDisable(true);
    updateLink.setText(Messages.text("ui.update.checking"));
    Task<UpdateChecker.UpdateInfo> task = new Task<>() {
      @Override
      protected UpdateChecker.UpdateInfo call() throws Exception {
        // When the system property attic.updateUrl is set and non-blank, it replaces the default
        // address.
        String override = System.getProperty("attic.updateUrl");
        return new UpdateChecker(override == null || override.isBlank() ? updateUrl : override).check();
      }
    };
    task.setOnSucceeded(event -> {
      resetUpdateLink();
      // A successful check also reads the license again, so a license revoked since start-up is
      // noticed here.
      reloadLicense();
      UpdateChecker.UpdateInfo info = task.getValue();
      // A download is offered only when isNewer says the published version is newer than the
      // running one.
      if (UpdateChecker.isNewer(info.version(), version)) {
        showUpdateDialog(Messages.text(
            "ui.update.available", info.version(), version), info.url());
      } else {
        showUpdateDialog(Messages.text("ui.update.latest", version), null);
      }
    });
    task.setOnFailed(event -> {
      Log.logFailure(task.getException());
      resetUpdateLink();
      showUpdateDialog(Messages.text("ui.update.failed"), null);
    });
    Thread worker = new Thread(task, "lansarex-update-check");
    worker.setDaemon(true);
    worker.start();
  }

  private void resetUpdateLink() {
    updateLink.setDisable(false);
    updateLink.setText(Messages.text("ui.update.check"));
    updateLink.setVisited(false);
  }

  /** Leser lisensen på nytt; er den trukket tilbake, går appen over til prøveversjon. */
  private void reloadLicense() {
    licenseManager = new LicenseManager();
    // The app drops to trial only when it had a license, the fresh manager has none, and the
    // manager reports it as cancelled; in any other case the license stays.
    if (license != null
        && licenseManager.current() == null
        && licenseManager.wasCancelled()) {
      license = null;
      licenseLabel.setText(Messages.text("ui.license.cancelled",
          Messages.number(trialLimit)));
      refreshLicense();
    }
  }

  private void showUpdateDialog(String message, String address) {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.initOwner(stage);
    dialog.setTitle(Messages.text("ui.update.check"));
    dialog.getDialogPane().setId("updateResult");
    Label text = new Label(message);
    text.setId("updateText");
    text.setWrapText(true);
    text.setMaxWidth(420);
    dialog.getDialogPane().setContent(text);
    ButtonType close = new ButtonType(Messages.text("ui.update.close"),
        ButtonBar.ButtonData.CANCEL_CLOSE);
    // Bare https-adresser åpnes.
    if (address != null && address.startsWith("https://")) {
      ButtonType get = new ButtonType(Messages.text("ui.update.get"),
          ButtonBar.ButtonData.OK_DONE);
      dialog.getDialogPane().getButtonTypes().addAll(get, close);
      dialog.getDialogPane().lookupButton(get).setId("updateGet");
      dialog.getDialogPane().lookupButton(close).setId("updateClose");
      // The converter returns the clicked type itself, so it can be compared with the download
      // button type.
      dialog.setResultConverter(clicked -> clicked);
      dialog.showAndWait()
          .filter(clicked -> clicked == get)
          .ifPresent(clicked -> {
            try {
              getHostServices().showDocument(address);
            } catch (Exception ignored) {
              // Ingen nettleser, ingenting å gjøre med det.
            }
          });
    } else {
      dialog.getDialogPane().getButtonTypes().add(close);
      dialog.getDialogPane().lookupButton(close).setId("updateClose");
      // Without a download button the result is not needed, so the dialog is shown without
      // blocking.
      dialog.show();
    }
  }

  /** Oversetter OK- og Avbryt-knappene i en dialog, eventuelt til et bestemt språk. */
  private static void localizeDialog(Dialog<?> dialog, String code) {
    for (ButtonType type : dialog.getDialogPane().getButtonTypes()) {
      // Only the built-in OK and Cancel button types are relabelled; custom button types keep
      // their text.
      String key = type == ButtonType.OK ? "ui.ok"
          : type == ButtonType.CANCEL ? "ui.cancel" : null;
      if (key == null) continue;
      if (dialog.getDialogPane().lookupButton(type) instanceof Button button) {
        // A null code uses the active language's messages; otherwise the named language pack's
        // text is used.
        button.setText(code == null ? Messages.text(key) : LanguagePacks.text(code, key));
      }
    }
  }

  private void enterLicense() {
    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle(Messages.text("ui.license.dialogTitle"));
    dialog.setHeaderText(Messages.text("ui.license.dialogHeader"));
    dialog.setContentText(Messages.text("ui.license.dialogLabel"));
    localizeDialog(dialog, null);
    TextField field = dialog.getEditor();
    field.setId("licenseField");
    field.setPrefColumnCount(40);
    // The formatter filters every edit before it reaches the field.
    field.setTextFormatter(new TextFormatter<String>(
        MainApp::filterLicenseInput));
    // Ugyldige nøkler holder dialogen åpen med en feilmelding.
    Button ok = (Button) dialog.getDialogPane().lookupButton(
        ButtonType.OK);
    // An event filter runs before the dialog's own handler, so consuming the event keeps the
    // dialog open when the key is invalid.
    ok.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
      String problem = validateLicense(field.getText());
      if (problem != null) {
        event.consume();
        showLicenseError(dialog, problem);
        field.requestFocus();
        field.selectAll();
      }
    });
    dialog.showAndWait().ifPresent(entered -> {
      try {
        // activate may still reject a key that passed validation; the rejection text goes to
        // summaryLabel.
        licenseManager.activate(entered);
        license = licenseManager.current();
        licenseLabel.setText("");
        refreshLicense();
        summaryLabel.setText(Messages.text("ui.license.accepted"));
        // Entering a license can resume a run that stopped at the trial cap.
        maybeResumeRun();
      } catch (Exception rejected) {
        summaryLabel.setText(Messages.text("ui.license.rejected", rejected.getMessage()));
      }
    });
  }

  /**
   * Lar bare tegn som kan stå i en lisensnøkkel komme inn i feltet, og
   * begrenser lengden til textLimit.
   */
  static TextFormatter.Change filterLicenseInput(TextFormatter.Change change) {
    String inserted = change.getText();
    // Only letters, digits, dot, underscore, equals and hyphen are kept from the inserted text.
    String kept = inserted.replaceAll("[^A-Za-z0-9._=-]", "");
    int remove = change.getRangeEnd() - change.getRangeStart();
    // allowed is the room left under textLimit once the replaced range is removed; for example,
    // with 998 characters and nothing selected, pasting "ab cd!" keeps "abcd" and then trims it to
    // "ab".
    int allowed = textLimit - (change.getControlText().length() - remove);
    if (kept.length() > allowed) {
      kept = kept.substring(0, Math.max(0, allowed));
    }
    if (!kept.equals(inserted)) {
      // In that example delta is 2 - 6 = -4, so caret and anchor move back by 4, but never before
      // the start of the change.
      int delta = kept.length() - inserted.length();
      change.setText(kept);
      // Markøren flyttes like mye som teksten ble kortere.
      change.setCaretPosition(Math.max(change.getRangeStart(),
          change.getCaretPosition() + delta));
      change.setAnchor(Math.max(change.getRangeStart(), change.getAnchor() + delta));
    }
    return change;
  }

  /**
   * Sjekker en lisensnøkkel før den tas i bruk.
   *
   * @return en feilmelding for brukeren, eller null når nøkkelen kan brukes
   */
  String validateLicense(String entered) {
    // Surrounding whitespace is ignored, and the checks run in this order: empty, unparseable,
    // wrong product, too old.
    String key = entered == null ? "" : entered.strip();
    if (key.isEmpty()) {
      return Messages.text("ui.license.err.empty");
    }
    LicenseManager.License parsed;
    try {
      parsed = licenseManager.parse(key);
    } catch (RuntimeException rejected) {
      // A parse failure whose message contains "revoked" is reported as a cancelled license; any
      // other failure counts as invalid.
      boolean wasCancelled = String.valueOf(rejected.getMessage()).contains("revoked");
      return Messages.text(wasCancelled ? "ui.license.err.cancelled"
          : "ui.license.err.invalid");
    }
    if (!parsed.matchesProduct(product.code())) {
      return Messages.text("ui.license.err.wrongProduct", product.displayName());
    }
    if (parsed.version(product) < minLicenseVersion) {
      return Messages.text("ui.license.err.oldVersion",
          parsed.version(product), minLicenseVersion);
    }
    return null;
  }

  /** Viser en feilmelding over lisensdialogen. */
  private static void showLicenseError(Dialog<?> dialog, String problem) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    // The alert is owned by the license dialog's window, so it appears over that dialog.
    alert.initOwner(dialog.getDialogPane().getScene().getWindow());
    alert.setTitle(Messages.text("ui.license.err.title"));
    alert.setHeaderText(Messages.text("ui.license.err.title"));
    alert.setContentText(problem);
    alert.getDialogPane().setId("licenseProblem");
    // Høyden følger teksten, så lange meldinger ikke kuttes.
    alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
    localizeDialog(alert, null);
    alert.showAndWait();
  }

  private void mailFeedback(String address, String subject) {
    try {
      // The subject is appended without encoding, so callers pass it already encoded.
      getHostServices().showDocument("mailto:" + address + "?subject=" + subject);
    } catch (Exception ignored) {
      // Ingen e-postklient, ingenting å gjøre med det.
    }
  }

  private static VBox card(javafx.scene.Node... children) {
    VBox box = new VBox(10, children);
    box.setPadding(new Insets(gapLarge));
    box.getStyleClass().add("card");
    return box;
  }

  private static Label kicker(String text) {
    Label label = new Label(text);
    label.getStyleClass().add("kicker");
    return label;
  }

  /**
   * Unlike kicker, this registers the label in wrappedLabels, so buildUi's relayout pass sizes it.
   */
  private Label tagline(String text) {
    Label label = new Label(text);
    label.setWrapText(true);
    label.getStyleClass().add("tagline");
    wrappedLabels.add(label);
    return label;
  }

  public static void main(String[] args) {
    // launch creates the application instance and calls start on the FX thread.
    launch(args);
  }

  /** Forteller at mappa ikke kan brukes som bibliotek, og hvorfor. */
  private void showBlocked(Path folder, FolderCheck.FolderIssue issue) {
    // The log line records the issue code and detail; the dialog shows a shortened path and a
    // message meant for the user.
    Log.writeLine("folder not usable: " + folder
        + "  (" + issue.code() + ": " + issue.detail() + ")");
    Stage dialog = new Stage();
    dialog.initOwner(stage);
    dialog.initModality(Modality.APPLICATION_MODAL);
    dialog.setTitle(Messages.text("ui.blocked.title"));
    Label header = new Label(Messages.text("ui.blocked.header"));
    header.setStyle("-fx-font-weight: bold;");
    header.setWrapText(true);
    Label pathLabel = new Label(
        ProblemMessages.shorten(folder.toString()));
    pathLabel.setWrapText(true);
    Label why = new Label(ProblemMessages.blockedMessage(issue));
    why.setWrapText(true);
    Button ok = new Button(Messages.text("ui.close"));
    ok.setId("blockedClose");
    ok.getStyleClass().add("primary");
    ok.setDefaultButton(true);
    ok.setOnAction(event -> dialog.close());
    HBox actions = new HBox(gapSmall, ok);
    actions.setAlignment(Pos.CENTER);
    VBox body = new VBox(gapSmall, header, pathLabel, why, actions);
    body.setPadding(new Insets(22));
    body.setPrefWidth(520);
    dialog.setScene(new Scene(body));
    if (stage != null && stage.getScene() != null) {
      // Copies the main stylesheets, since a new Scene does not inherit them.
      dialog.getScene().getStylesheets().setAll(stage.getScene().getStylesheets());
    }
    dialog.showAndWait();
  }

  /** En rad på skritt 4: avkrysning, filnavn, grunn og mappe. */
  private static final class ResultCell extends ListCell<Object> {
    /**
     * Fixed width of the checkbox column; rows without a checkbox get an empty region of the same
     * width, so their text lines up.
     */
    private static final double tickWidth = 22;
    private final ListView<Object> list;
    private final Map<Object, BooleanProperty> chosen;

    ResultCell(ListView<Object> list, Map<Object, BooleanProperty> chosen) {
      this.list = list;
      this.chosen = chosen;
      // A preferred width of 0 lets the cell follow the list's width instead of asking for the
      // width of its content.
      setPrefWidth(0);
    }

    @Override
    protected void updateItem(Object item, boolean empty) {
      // The graphic is rebuilt on each update, because cells are reused for other rows while
      // scrolling.
      super.updateItem(item, empty);
      setText(null);
      if (empty || item == null) {
        setGraphic(null);
        return;
      }
      // All widths are bound to the list's width less a fixed 44, so text wraps instead of
      // widening the row.
      DoubleBinding width = list.widthProperty().subtract(44);
      Path path;
      String detail;
      if (item instanceof LibraryItem libraryItem) {
        path = libraryItem.path();
        detail = Messages.text("ui.free.inLibrary", Messages.size(libraryItem.size()));
      } else if (item instanceof FreeCandidate candidate) {
        path = candidate.path();
        detail = candidate.reason();
      } else {
        // Tekstrader, som «… og N til».
        Label label = new Label(item.toString());
        label.setWrapText(true);
        label.maxWidthProperty().bind(width);
        label.prefWidthProperty().bind(width);
        setGraphic(label);
        return;
      }
      // Rows with no entry in chosen, such as staying files, get no checkbox.
      BooleanProperty selected = chosen.get(item);
      Region tick;
      if (selected != null) {
        CheckBox box = new CheckBox();
        if (item instanceof FreeCandidate) {
          box.getStyleClass().add("kept-tick");
        }
        box.setSelected(selected.get());
        // Clicks write the shared property, and the listener below pushes property changes, such
        // as those from select-all, back into the box.
        box.setOnAction(event -> selected.set(box.isSelected()));
        // Wrapped weakly because the property outlives this box: reused cells create new boxes,
        // and a strong listener would keep every old box alive.
        selected.addListener(new WeakChangeListener<>(syncListener(box)));
        tick = box;
      } else {
        tick = new Region();
      }
      tick.setMinWidth(tickWidth);
      tick.setPrefWidth(tickWidth);
      tick.setMaxWidth(tickWidth);
      Path fileName = path.getFileName();
      // A path without a file name, such as a root, is shown in full.
      Label name = new Label(fileName == null ? path.toString() : fileName.toString());
      name.setStyle("-fx-font-weight: bold;");
      name.setWrapText(true);
      Label reason = new Label(detail);
      reason.setWrapText(true);
      Path parent = path.getParent();
      Label folder = new Label(parent == null ? "" : parent.toString());
      folder.setStyle("-fx-font-size: 11px; -fx-text-fill: -attic-muted;");
      folder.setWrapText(true);
      VBox text = new VBox(2, name, reason, folder);
      text.setFillWidth(true);
      // The text column is 30 narrower than the row.
      DoubleBinding textWidth = width.subtract(30.0);
      for (Label label : new Label[] {name, reason, folder}) {
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMinHeight(Region.USE_PREF_SIZE);
      }
      text.maxWidthProperty().bind(textWidth);
      text.prefWidthProperty().bind(textWidth);
      HBox row = new HBox(8, tick, text);
      row.setAlignment(Pos.TOP_LEFT);
      row.maxWidthProperty().bind(width);
      row.prefWidthProperty().bind(width);
      setGraphic(row);
    }

    /**
     * Lytteren som holder avkrysningen i takt med valget. Avkrysningen holder
     * den sterke referansen, så den svake lytteren lever like lenge som den.
     */
    private ChangeListener<Boolean> syncListener(CheckBox box) {
      ChangeListener<Boolean> listener = (obs, old, value) -> box.setSelected(value);
      box.getProperties().put("pa-sync", listener);
      return listener;
    }
  }
}
