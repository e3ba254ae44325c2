/*
 * Lists stored voice-chat recordings from a metadata repository in a three-pane screen: players
 * filtered by server and search text, the selected player's recordings, and a preview with clip
 * playback, waveform and transcript. Slow work runs off the client thread. Database loads and
 * transcript reads share one browser worker, exports use one export worker, and external name
 * resolution uses the default async executor. tick() polls each future and applies its result on
 * the client thread. Player, recording, range and waveform selections are shared by rendering,
 * input and refresh code, and each refresh path decides how much of that state survives. Layout
 * and hit-testing use a fixed 1360×820 virtual canvas that is scaled and centred into the window,
 * so mouse coordinates pass through toUiX/toUiY first.
 */
package net.zaldatix.voicechatmoderator.client.ui;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import net.zaldatix.voicechatmoderator.client.audio.AudioPreviewCache;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.export.ExportService;
import net.zaldatix.voicechatmoderator.client.export.FfmpegSupport;
import net.zaldatix.voicechatmoderator.client.export.PurgeService;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;
import net.zaldatix.voicechatmoderator.client.recording.RecordingMetadataRepository;
import net.zaldatix.voicechatmoderator.client.util.ClientActionUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The screen's lifecycle runs init() to build the widgets and start the first load, tick() to
 * collect background results and live-refresh, and extractRenderState() to draw every frame in
 * virtual coordinates.
 */
public class RecordingBrowserScreen extends Screen {
    /**
     * Size of the virtual canvas. uiWidth()/uiHeight() return these constants, so every layout
     * number is fixed and only the scale and offset change with the window size.
     */
    private static final int UI_BASE_WIDTH = 1360;
    private static final int UI_BASE_HEIGHT = 820;

    /**
     * Pixel sizes in virtual canvas units. Row heights are shared by rendering and by index lookup
     * (listIndexAt, transcriptIndexAt, handleDropdownClick), so changing one changes both.
     */
    private static final int PLAYER_ACTION_W = 112;
    private static final int CONTEXT_MENU_W = 156;
    private static final int CONTEXT_MENU_ROW_H = 20;
    private static final int MARGIN = 14;
    private static final int GAP = 8;
    private static final int TOP_BAR_Y = 34;
    private static final int TOP_BAR_H = 20;
    private static final int PLAYER_ROW_H = 28;
    private static final int RECORDING_ROW_H = 30;
    private static final int TRANSCRIPT_ROW_H = 12;
    private static final int PANEL_HEADER_H = 24;
    private static final int DROPDOWN_ROW_H = 20;
    private static final int MAX_DROPDOWN_ROWS = 8;
    /**
     * Step used by the -10s and +10s transport buttons. skipPlayback adds it to the current
     * position and seekToMillis clamps the result into the playable range.
     */
    private static final int SEEK_STEP_MS = 10_000;
    /**
     * Matches a canonical hyphenated UUID. displayPlayerName treats a stored name that is only a
     * UUID as unknown, just like a null or blank name.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /**
     * Transcript lines of the form "[HH:MM:SS] text": group 1 is a time of day and group 2 is the
     * spoken text. Lines without this prefix are still kept, with offset 0.
     */
    private static final Pattern TRANSCRIPT_PATTERN = Pattern.compile("^\\[(\\d{2}:\\d{2}:\\d{2})]\\s*(.*)$");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Single daemon thread, so exports run one after another and never keep the JVM alive. It is
     * static, so every instance of this screen queues on the same thread.
     */
    private static final ExecutorService EXPORT_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "vcm-export-worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Both database loads and transcript reads queue on this one daemon thread. A transcript read
     * requested during a rescan therefore waits until the rescan finishes.
     */
    private static final ExecutorService BROWSER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "vcm-browser-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final Screen parent;
    /**
     * Shared repository instance. The browser worker and the client thread both call into it:
     * loadBrowserData runs on the worker, while the refresh methods run on the client thread.
     */
    private final RecordingMetadataRepository repository = RecordingMetadataRepository.get();

    /**
     * Server keys from the last applied load. Dropdown option 0 means all servers, so option i
     * maps to serverFilters.get(i - 1).
     */
    private final List<String> serverFilters = new ArrayList<>();
    /**
     * Current list contents. They are replaced wholesale by applyBrowserLoad, refreshPlayers,
     * refreshRecordings and liveRefreshCurrentLists, and never edited in place.
     */
    private final List<RecordingMetadataRepository.PlayerSummary> players = new ArrayList<>();
    private final List<RecordingMetadataRepository.RecordingInfo> recordings = new ArrayList<>();
    private final List<TranscriptLine> transcriptLines = new ArrayList<>();

    private EditBox searchField;
    private Button serverDropdownButton;
    private Button rescanButton;
    private Button playbackStartButton;
    private Button playbackRewindButton;
    private Button playbackPlayButton;
    private Button playbackPauseButton;
    private Button playbackForwardButton;
    private Button playbackEndButton;
    private Button rangeStartButton;
    private Button rangeEndButton;
    private Button exportButton;
    private Button folderButton;
    private Button deleteRecordingButton;
    private Button deleteUserButton;
    private Button deleteServerButton;
    private Button deleteAllButton;
    private Button clearWaveSelectionButton;
    private Button copyUuidButton;
    private Button copyPlayerNameButton;
    private Button playerInfoButton;
    private Button closeButton;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * Dropdown option index: 0 stands for all servers, and any other value n selects
     * serverFilters.get(n - 1) through currentServerFilter().
     */
    private int serverFilterIndex = 0;
    /**
     * Scroll offsets are the first visible row index of each list. They are kept within range by
     * clampScroll.
     */
    private int userScrollOffset = 0;
    private int recordingScrollOffset = 0;
    private int transcriptScrollOffset = 0;
    private int serverDropdownScrollOffset = 0;

    /**
     * The selected player is tracked by UUID rather than by index, so the selection survives
     * reordering or filtering of the players list.
     */
    private String selectedPlayerUuid;
    /**
     * Recording selection and the range marks are indexes into recordings, and -1 means unset.
     * These indexes go stale when the list is replaced, so every refresh path resets or remaps
     * them.
     */
    private int selectedRecordingIndex = -1;
    private int rangeStartIndex = -1;
    private int rangeEndIndex = -1;
    private boolean serverDropdownOpen = false;

    /**
     * The loaded clip plus the source path, playback path and modification time it was opened
     * from. ensureClipLoaded compares these to decide whether the clip can be reused.
     * Long.MIN_VALUE stands for no or unknown time.
     */
    private Clip currentClip;
    private Path loadedClipPath;
    private Path loadedClipSourcePath;
    private long loadedClipLastModifiedMs = Long.MIN_VALUE;
    /**
     * True when a clip is loaded but should stay still: after loading, after pausing, or after it
     * played to the end. stopPlayback resets it to false along with clearing the clip.
     */
    private boolean playbackPaused = false;
    private String nowPlaying = "";
    /**
     * Shown in the footer. Most actions write a result or error here instead of throwing.
     */
    private String statusMessage = "";

    /**
     * Pending or finished waveform for waveformPath. The value is null when no recording is
     * selected or the details were just reset.
     */
    private CompletableFuture<AudioPreviewCache.WaveformData> waveformFuture;
    private Path waveformPath;

    private CompletableFuture<BrowserLoadResult> browserLoadFuture;
    /**
     * Start times are used only to show elapsed seconds in the footer while a load or an export is
     * running.
     */
    private long browserLoadStartedAtMs = 0L;
    private CompletableFuture<Integer> playerNameResolveFuture;

    private CompletableFuture<TranscriptLoadResult> transcriptLoadFuture;
    private CompletableFuture<ExportResult> exportFuture;
    private long exportStartedAtMs = 0L;
    private long lastLiveRefreshAtMs = 0L;
    /**
     * Increases with every transcript request. A finished read is applied only when its token
     * equals this value and its audio path is the selected recording's, so late results for an
     * earlier selection are dropped.
     */
    private long transcriptLoadToken = 0L;

    /**
     * Waveform selection in milliseconds, with -1 meaning none. The anchor and the drag start X
     * are used only while the left button is held down on the waveform.
     */
    private long waveformSelectionStartMs = -1L;
    private long waveformSelectionEndMs = -1L;
    private long waveformSelectionAnchorMs = -1L;
    private double waveformDragStartX = -1D;
    private boolean waveformSelectionDragging = false;

    /**
     * A non-null confirmationAction means the modal dialog is open. Title and message are only
     * what it shows.
     */
    private String confirmationTitle;
    private String confirmationMessage;
    private Runnable confirmationAction;

    /**
     * Non-null while the right-click menu is open. It records the player UUID and the click
     * position in virtual coordinates.
     */
    private PlayerContextMenu playerContextMenu;

    public RecordingBrowserScreen(Screen parent) {
        // Minecraft's shared font is passed in because it is needed to measure text before init()
        // runs.
        super(Minecraft.getInstance(), Minecraft.getInstance().font, Component.literal("VoiceChatModerator – Aufnahmen"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are placed in virtual canvas coordinates from the same Layout used for drawing,
        // so the buttons stay aligned with the panels they control.
        Layout layout = layout();

        int closeWidth = 92;
        int folderWidth = 82;
        int exportWidth = 108;
        int rangeWidth = 92;
        int deleteWidth = 84;
        int deleteAllWidth = 96;
        int clearSelectionWidth = 102;

        // Search width is uiWidth()/6 clamped to 150..220. With the fixed 1360-wide canvas, 226 is
        // clamped down to 220.
        this.searchField = new EditBox(this.font, MARGIN, TOP_BAR_Y, Math.min(220, Math.max(150, uiWidth() / 6)), TOP_BAR_H, Component.literal("User suchen"));
        this.searchField.setHint(Component.literal("User suchen …"));
        // Each keystroke resets the list scroll and reruns the player query synchronously on the
        // client thread. Through refreshRecordings this also stops playback and reselects the
        // first recording.
        this.searchField.setResponder(value -> {
            this.userScrollOffset = 0;
            this.refreshPlayers();
        });
        this.addRenderableWidget(this.searchField);

        int serverX = this.searchField.getX() + this.searchField.getWidth() + GAP;
        // uiWidth()/7 clamped to 160..200, which is 194 on the fixed canvas.
        int serverWidth = Math.min(200, Math.max(160, uiWidth() / 7));
        // The label is computed before the button exists, so serverDropdownLabel falls back to a
        // 160 px width and shows option 0 until the first load updates it. Toggling the button
        // also re-clamps the dropdown scroll against the current option count.
        this.serverDropdownButton = this.addRenderableWidget(Button.builder(Component.literal(this.serverDropdownLabel()), btn -> {
                    this.serverDropdownOpen = !this.serverDropdownOpen;
                    this.serverDropdownScrollOffset = this.clampScroll(this.serverDropdownScrollOffset, this.serverOptionCount(), MAX_DROPDOWN_ROWS);
                })
                .bounds(serverX, TOP_BAR_Y, serverWidth, TOP_BAR_H).build());

        int rescanX = serverX + serverWidth + GAP;
        // A rescan asks the repository to reread metadata on the browser worker; the initial load
        // at the end of init() skips that step.
        this.rescanButton = this.addRenderableWidget(Button.builder(Component.literal("Neu scannen"), btn -> this.requestDatabaseReload(true))
                .bounds(rescanX, TOP_BAR_Y, 110, TOP_BAR_H).build());

        int actionX = rescanX + 110 + GAP;
        this.copyUuidButton = this.addRenderableWidget(Button.builder(Component.literal("UUID kopieren"), btn -> this.copySelectedPlayerUuid())
                .bounds(actionX, TOP_BAR_Y, PLAYER_ACTION_W, TOP_BAR_H).build());
        this.copyPlayerNameButton = this.addRenderableWidget(Button.builder(Component.literal("Name kopieren"), btn -> this.copySelectedPlayerName())
                .bounds(actionX + PLAYER_ACTION_W + GAP, TOP_BAR_Y, PLAYER_ACTION_W, TOP_BAR_H).build());
        this.playerInfoButton = this.addRenderableWidget(Button.builder(Component.literal("Playerinfo"), btn -> this.runSelectedPlayerInfoCommand())
                .bounds(actionX + (PLAYER_ACTION_W + GAP) * 2, TOP_BAR_Y, PLAYER_ACTION_W, TOP_BAR_H).build());

        int footerY = layout.footerButtonsY();
        // Footer buttons on the right are chained right to left from the close button, each placed
        // GAP to the left of the previous one: close at 1360-14-92=1254, folder at 1164, export at
        // 1048, range end at 948 and range start at 848.
        this.closeButton = this.addRenderableWidget(Button.builder(Component.literal("Schließen"), btn -> this.close())
                .bounds(uiWidth() - MARGIN - closeWidth, footerY, closeWidth, 20).build());
        this.folderButton = this.addRenderableWidget(Button.builder(Component.literal("Ordner"), btn -> this.openSelectedFolder())
                .bounds(this.closeButton.getX() - GAP - folderWidth, footerY, folderWidth, 20).build());
        this.exportButton = this.addRenderableWidget(Button.builder(Component.literal("MP3 Export"), btn -> this.exportSelectedRange())
                .bounds(this.folderButton.getX() - GAP - exportWidth, footerY, exportWidth, 20).build());
        this.rangeEndButton = this.addRenderableWidget(Button.builder(Component.literal("Bereich Ende"), btn -> this.markRangeEnd())
                .bounds(this.exportButton.getX() - GAP - rangeWidth, footerY, rangeWidth, 20).build());
        this.rangeStartButton = this.addRenderableWidget(Button.builder(Component.literal("Bereich Start"), btn -> this.markRangeStart())
                .bounds(this.rangeEndButton.getX() - GAP - rangeWidth, footerY, rangeWidth, 20).build());
        // Delete buttons are chained left to right from the margin with a half gap of 4 px, and
        // the clear-selection button ends the chain.
        this.deleteRecordingButton = this.addRenderableWidget(Button.builder(Component.literal("Rec löschen"), btn -> this.requestDeleteRecording())
                .bounds(MARGIN, footerY, deleteWidth, 20).build());
        this.deleteUserButton = this.addRenderableWidget(Button.builder(Component.literal("User löschen"), btn -> this.requestDeleteUser())
                .bounds(this.deleteRecordingButton.getX() + this.deleteRecordingButton.getWidth() + GAP / 2, footerY, deleteWidth, 20).build());
        this.deleteServerButton = this.addRenderableWidget(Button.builder(Component.literal("Server löschen"), btn -> this.requestDeleteServer())
                .bounds(this.deleteUserButton.getX() + this.deleteUserButton.getWidth() + GAP / 2, footerY, deleteWidth, 20).build());
        this.deleteAllButton = this.addRenderableWidget(Button.builder(Component.literal("Delete All"), btn -> this.requestDeleteAll())
                .bounds(this.deleteServerButton.getX() + this.deleteServerButton.getWidth() + GAP / 2, footerY, deleteAllWidth, 20).build());
        this.clearWaveSelectionButton = this.addRenderableWidget(Button.builder(Component.literal("Mark. löschen"), btn -> this.clearWaveformSelection())
                .bounds(this.deleteAllButton.getX() + this.deleteAllButton.getWidth() + GAP / 2, footerY, clearSelectionWidth, 20).build());

        // Transport row Y is previewRect.bottom()-28, which places it under the waveform inside
        // the preview panel (724 on the fixed canvas).
        int transportY = layout.transportY();
        int startX = layout.previewRect.x() + 10;
        this.playbackStartButton = this.addRenderableWidget(Button.builder(Component.literal("|<"), btn -> this.seekToStart())
                .bounds(startX, transportY, 34, 20).build());
        this.playbackRewindButton = this.addRenderableWidget(Button.builder(Component.literal("-10s"), btn -> this.skipPlayback(-SEEK_STEP_MS))
                .bounds(this.playbackStartButton.getX() + this.playbackStartButton.getWidth() + GAP / 2, transportY, 50, 20).build());
        this.playbackPlayButton = this.addRenderableWidget(Button.builder(Component.literal("▶"), btn -> this.resumeOrPlaySelection())
                .bounds(this.playbackRewindButton.getX() + this.playbackRewindButton.getWidth() + GAP / 2, transportY, 34, 20).build());
        this.playbackPauseButton = this.addRenderableWidget(Button.builder(Component.literal("⏸"), btn -> this.pausePlayback())
                .bounds(this.playbackPlayButton.getX() + this.playbackPlayButton.getWidth() + GAP / 2, transportY, 34, 20).build());
        this.playbackForwardButton = this.addRenderableWidget(Button.builder(Component.literal("+10s"), btn -> this.skipPlayback(SEEK_STEP_MS))
                .bounds(this.playbackPauseButton.getX() + this.playbackPauseButton.getWidth() + GAP / 2, transportY, 50, 20).build());
        this.playbackEndButton = this.addRenderableWidget(Button.builder(Component.literal(">|"), btn -> this.seekToEnd())
                .bounds(this.playbackForwardButton.getX() + this.playbackForwardButton.getWidth() + GAP / 2, transportY, 34, 20).build());

        // These widgets are hidden here and hidden again every frame. The dialog's buttons are
        // painted by renderConfirmationDialog and hit-tested in mouseClicked.
        int dialogY = uiHeight() / 2 + 32;
        this.confirmButton = this.addRenderableWidget(Button.builder(Component.literal("Bestätigen"), btn -> this.executeConfirmation())
                .bounds(uiWidth() / 2 - 104, dialogY, 96, 20).build());
        this.cancelButton = this.addRenderableWidget(Button.builder(Component.literal("Abbrechen"), btn -> this.clearConfirmation())
                .bounds(uiWidth() / 2 + 8, dialogY, 96, 20).build());
        this.confirmButton.visible = false;
        this.cancelButton.visible = false;

        // Initial load without a full rescan. Button states are set right away so nothing looks
        // enabled before the first frame.
        this.requestDatabaseReload(false);
        this.updateButtonStates();
    }

    @Override
    public void tick() {
        super.tick();
        // This detects a clip that ran to its end by itself. Marking it paused lets the play
        // button, through resumeOrPlaySelection, rewind to 0 instead of doing nothing.
        if (this.currentClip != null && !this.currentClip.isRunning() && !this.playbackPaused) {
            if (this.currentClip.getMicrosecondPosition() >= this.currentClip.getMicrosecondLength()) {
                this.playbackPaused = true;
            }
        }

        // The load is applied only once it is done, so get() never blocks the client thread. The
        // future is cleared in every branch so isBrowserLoadRunning turns false even after a
        // failure.
        if (this.browserLoadFuture != null && this.browserLoadFuture.isDone()) {
            try {
                BrowserLoadResult result = this.browserLoadFuture.get();
                this.applyBrowserLoad(result);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                this.statusMessage = "Laden wurde unterbrochen.";
            } catch (ExecutionException e) {
                // Exceptions thrown inside supplyAsync arrive wrapped, so the cause carries the
                // useful message. The wrapper is used only when there is no cause.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                this.statusMessage = "Laden fehlgeschlagen: " + cause.getMessage();
            }
            this.browserLoadFuture = null;
            this.browserLoadStartedAtMs = 0L;
        }

        // The result is the number of names resolved by the external lookup started in
        // applyBrowserLoad.
        if (this.playerNameResolveFuture != null && this.playerNameResolveFuture.isDone()) {
            try {
                int resolved = this.playerNameResolveFuture.get();
                // Only a non-zero count triggers a refresh. The live refresh keeps the selection,
                // playback and range marks.
                if (resolved > 0) {
                    this.liveRefreshCurrentLists();
                    this.statusMessage = resolved + " alte UUID-Namen extern aufgelöst.";
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                this.statusMessage = "Externe Namensauflösung fehlgeschlagen: " + e.getCause().getMessage();
            }
            this.playerNameResolveFuture = null;
        }

        // Transcript results are applied only if they still belong to the current selection. A
        // failed read replaces the panel with a single error line, whatever is selected.
        if (this.transcriptLoadFuture != null && this.transcriptLoadFuture.isDone()) {
            try {
                TranscriptLoadResult result = this.transcriptLoadFuture.get();
                RecordingMetadataRepository.RecordingInfo selected = this.selectedRecording();
                if (selected != null
                        && result.token() == this.transcriptLoadToken
                        && selected.audioPath().equals(result.audioPath())) {
                    this.transcriptLines.clear();
                    this.transcriptLines.addAll(result.lines());
                    this.transcriptScrollOffset = 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                this.transcriptLines.clear();
                this.transcriptLines.add(new TranscriptLine(0L, "Fehler beim Lesen: " + cause.getMessage()));
                this.transcriptScrollOffset = 0;
            }
            this.transcriptLoadFuture = null;
        }

        // On success the full output path also goes to the local player's chat, but only while in
        // a world (the player is non-null).
        if (this.exportFuture != null && this.exportFuture.isDone()) {
            try {
                ExportResult result = this.exportFuture.get();
                this.statusMessage = "MP3 exportiert: " + result.outputPath().getFileName();
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.player != null) {
                    minecraft.player.sendSystemMessage(Component.literal("§7[VCM] §fExportiert: " + result.outputPath()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                this.statusMessage = "Export wurde unterbrochen.";
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                this.statusMessage = "Export fehlgeschlagen: " + cause.getMessage();
            }
            this.exportFuture = null;
            this.exportStartedAtMs = 0L;
        }

        // Live refresh every 2 seconds while connected to a server (the current server IP is
        // non-null). It pauses during exports, background loads and open confirmations. The
        // repository queries inside run synchronously on the client thread.
        if (!this.isExportRunning()
                && !this.isBrowserLoadRunning()
                && !this.hasPendingConfirmation()
                && RecordingManager.get().getCurrentServerIp() != null
                && Util.getMillis() - this.lastLiveRefreshAtMs >= 2000L) {
            this.liveRefreshCurrentLists();
            this.lastLiveRefreshAtMs = Util.getMillis();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Hidden before super draws the widgets, so the dialog never shows these widget buttons
        // even after requestConfirmation made them visible.
        if (this.confirmButton != null) {
            this.confirmButton.visible = false;
        }
        if (this.cancelButton != null) {
            this.cancelButton.visible = false;
        }

        // Hover effects are tested in virtual coordinates, the same space as the Layout
        // rectangles.
        int uiMouseX = (int) Math.round(this.toUiX(mouseX));
        int uiMouseY = (int) Math.round(this.toUiY(mouseY));

        float uiScale = this.effectiveUiScale();
        int offsetX = this.uiOffsetX();
        int offsetY = this.uiOffsetY();

        // The blurred background is drawn in window space before the transform, so it covers the
        // whole window and not just the canvas.
        this.extractBlurredBackground(ctx);

        // Translate then scale: virtual point p lands at offset + p × scale in the window, which
        // is the inverse of toUiX/toUiY.
        ctx.pose().pushMatrix();
        ctx.pose().translate(offsetX, offsetY);
        ctx.pose().scale(uiScale, uiScale);

        // Widgets are drawn under the same transform and receive virtual mouse coordinates,
        // matching the positions they were built with.
        super.extractRenderState(ctx, uiMouseX, uiMouseY, delta);

        Layout layout = this.layout();
        // Button enablement is recomputed every frame because it depends on futures that finish in
        // the background.
        this.updateButtonStates();

        ctx.centeredText(this.font, this.title, this.uiWidth() / 2, 12, opaque(0xFFFFFF));

        this.renderPanel(ctx, layout.playersRect, "Gespeicherte User", this.players.size() + " Treffer", 0x2E5D8A);
        this.renderPanel(ctx, layout.recordingsRect, this.selectedPlayerName() == null ? "Aufnahmen" : "Aufnahmen von " + this.selectedPlayerName(), this.recordings.isEmpty() ? "Keine Aufnahme gewählt" : this.recordings.size() + " Einträge", 0x5B6E2C);
        this.renderPanel(ctx, layout.previewRect, "Player", this.detailHeaderSubtitle(), 0x6A4C2F);
        this.renderPanel(ctx, layout.transcriptRect, "Transkript", this.transcriptSubtitle(), 0x5D3B74);

        this.renderPlayers(ctx, uiMouseX, uiMouseY, layout.playersRect);
        this.renderRecordings(ctx, uiMouseX, uiMouseY, layout.recordingsRect);
        this.renderPreview(ctx, uiMouseX, uiMouseY, layout.previewRect, layout.waveformRect);
        this.renderTranscript(ctx, uiMouseX, uiMouseY, layout.transcriptRect);
        // Overlays are drawn after the panels in stacking order. The confirmation dialog comes
        // last because it dims the whole canvas beneath it.
        this.renderServerDropdown(ctx, uiMouseX, uiMouseY, layout);
        this.renderPlayerContextMenu(ctx, uiMouseX, uiMouseY);
        this.renderFooter(ctx, layout);
        this.renderConfirmationDialog(ctx, uiMouseX, uiMouseY);

        ctx.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // All hit-testing below, and the call to super, use the converted virtual coordinates.
        click = this.toUiClick(click);
        double mouseX = click.x();
        double mouseY = click.y();
        Layout layout = this.layout();

        // While the dialog is open it is modal: every click is consumed, even outside its buttons,
        // so nothing behind it reacts.
        if (this.hasPendingConfirmation()) {
            if (click.button() == 0) {
                if (this.confirmationConfirmRect().contains(mouseX, mouseY)) {
                    this.executeConfirmation();
                    return true;
                }
                if (this.confirmationCancelRect().contains(mouseX, mouseY)) {
                    this.clearConfirmation();
                    return true;
                }
            }
            return true;
        }

        // A click outside the context menu closes it but keeps processing, so the same click can
        // still select something else.
        if (this.playerContextMenu != null) {
            if (click.button() == 0 && this.handlePlayerContextMenuClick(mouseX, mouseY)) {
                return true;
            }
            if (!this.playerContextMenuRect().contains(mouseX, mouseY)) {
                this.playerContextMenu = null;
            }
        }

        if (click.button() == 0) {
            // The open dropdown is checked first because it overlaps the players and recordings
            // panels.
            if (this.serverDropdownOpen && this.handleDropdownClick(mouseX, mouseY, layout)) {
                return true;
            }

            if (layout.playersRect.contains(mouseX, mouseY)) {
                int idx = this.listIndexAt(mouseY, layout.playersRect, this.userScrollOffset, PLAYER_ROW_H, this.players.size());
                if (idx >= 0) {
                    this.selectPlayer(this.players.get(idx).playerUuid());
                    return true;
                }
            }

            if (layout.recordingsRect.contains(mouseX, mouseY)) {
                int idx = this.listIndexAt(mouseY, layout.recordingsRect, this.recordingScrollOffset, RECORDING_ROW_H, this.recordings.size());
                if (idx >= 0) {
                    this.selectRecording(idx);
                    return true;
                }
            }

            // Pressing on the waveform starts a drag with the anchor at the pressed time. Start
            // and end are equal at first, so hasWaveformSelection() stays false until the mouse
            // moves.
            if (layout.waveformRect.contains(mouseX, mouseY)) {
                this.waveformSelectionDragging = true;
                this.waveformDragStartX = mouseX;
                this.waveformSelectionAnchorMs = this.millisForWaveformX(mouseX, layout.waveformRect);
                this.waveformSelectionStartMs = this.waveformSelectionAnchorMs;
                this.waveformSelectionEndMs = this.waveformSelectionAnchorMs;
                return true;
            }

            // Clicking a transcript line seeks to its offset. seekToMillis loads the clip first if
            // needed.
            if (layout.transcriptRect.contains(mouseX, mouseY)) {
                int idx = this.transcriptIndexAt(mouseY, layout.transcriptRect);
                if (idx >= 0 && idx < this.transcriptLines.size()) {
                    this.seekToMillis(this.transcriptLines.get(idx).offsetMs());
                    return true;
                }
            }
        }

        // Right-click selects the player, which reloads its recordings, and then opens the menu at
        // the cursor.
        if (click.button() == 1) {
            if (layout.playersRect.contains(mouseX, mouseY)) {
                int idx = this.listIndexAt(mouseY, layout.playersRect, this.userScrollOffset, PLAYER_ROW_H, this.players.size());
                if (idx >= 0) {
                    this.selectPlayer(this.players.get(idx).playerUuid());
                    this.openPlayerContextMenu(idx, mouseX, mouseY);
                    return true;
                }
            }
        }

        // An open dropdown closes when the click lands outside both the panel and its button. The
        // button is excluded because its own handler, reached through super below, already toggles
        // it.
        if (this.serverDropdownOpen && !layout.dropdownPanelRect().contains(mouseX, mouseY) && (this.serverDropdownButton == null || !new Rect(this.serverDropdownButton.getX(), this.serverDropdownButton.getY(), this.serverDropdownButton.getWidth(), this.serverDropdownButton.getHeight()).contains(mouseX, mouseY))) {
            this.serverDropdownOpen = false;
        }

        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        click = this.toUiClick(click);

        // Each drag event moves only the end of the selection; the start stays at the anchor.
        // Out-of-range X positions are clamped by millisForWaveformX.
        if (click.button() == 0 && this.waveformSelectionDragging) {
            Rect waveformRect = this.layout().waveformRect;
            this.waveformSelectionEndMs = this.millisForWaveformX(click.x(), waveformRect);
            return true;
        }

        // Drag deltas are divided by the scale so widgets receive movement in virtual units.
        return super.mouseDragged(click, deltaX / this.effectiveUiScale(), deltaY / this.effectiveUiScale());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        click = this.toUiClick(click);

        if (click.button() == 0 && this.waveformSelectionDragging) {
            this.waveformSelectionDragging = false;
            Rect waveformRect = this.layout().waveformRect;
            long releaseMs = this.millisForWaveformX(click.x(), waveformRect);
            this.waveformSelectionEndMs = releaseMs;
            // Movement under 4 virtual pixels counts as a click: the selection is dropped and
            // playback seeks to that point. Otherwise the range is ordered so that start ≤ end.
            if (Math.abs(click.x() - this.waveformDragStartX) < 4D) {
                this.clearWaveformSelection();
                this.seekToMillis(releaseMs);
            } else {
                this.normalizeWaveformSelection();
                this.statusMessage = "Waveform-Bereich markiert: "
                        + this.formatDuration(this.waveformSelectionStartMs)
                        + " – "
                        + this.formatDuration(this.waveformSelectionEndMs);
            }
            this.waveformSelectionAnchorMs = -1L;
            this.waveformDragStartX = -1D;
            return true;
        }

        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling is handled in virtual coordinates. Only the vertical amount moves the lists.
        double uiMouseX = this.toUiX(mouseX);
        double uiMouseY = this.toUiY(mouseY);

        // While the dialog is open the panels do not scroll.
        if (this.hasPendingConfirmation()) {
            return super.mouseScrolled(uiMouseX, uiMouseY, horizontalAmount, verticalAmount);
        }

        Layout layout = this.layout();
        if (this.serverDropdownOpen && layout.dropdownPanelRect().contains(uiMouseX, uiMouseY)) {
            // Scrolling up gives a positive amount and lowers the offset. The (int) cast
            // truncates, so a fractional amount such as 0.5 moves nothing.
            this.serverDropdownScrollOffset = this.clampScroll(this.serverDropdownScrollOffset - (int) verticalAmount, this.serverOptionCount(), MAX_DROPDOWN_ROWS);
            return true;
        }

        if (layout.playersRect.contains(uiMouseX, uiMouseY)) {
            this.userScrollOffset = this.clampScroll(this.userScrollOffset - (int) verticalAmount, this.players.size(), this.visibleRows(layout.playersRect, PLAYER_ROW_H));
            return true;
        }

        if (layout.recordingsRect.contains(uiMouseX, uiMouseY)) {
            this.recordingScrollOffset = this.clampScroll(this.recordingScrollOffset - (int) verticalAmount, this.recordings.size(), this.visibleRows(layout.recordingsRect, RECORDING_ROW_H));
            return true;
        }

        if (layout.transcriptRect.contains(uiMouseX, uiMouseY)) {
            // This scroll offset is overridden in renderTranscript whenever a line is current,
            // because the panel keeps that line centred.
            this.transcriptScrollOffset = this.clampScroll(this.transcriptScrollOffset - (int) verticalAmount, this.transcriptLines.size(), this.visibleTranscriptRows(layout.transcriptRect));
            return true;
        }

        return super.mouseScrolled(uiMouseX, uiMouseY, horizontalAmount, verticalAmount);
    }

    private void renderPlayers(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Rect rect) {
        int visibleRows = this.visibleRows(rect, PLAYER_ROW_H);
        if (this.players.isEmpty()) {
            this.drawMuted(ctx, this.isBrowserLoadRunning() ? "User-Liste wird geladen …" : "Keine gespeicherten User gefunden.", rect.x() + 8, rect.y() + PANEL_HEADER_H + 8);
            return;
        }

        // Only the visible window of rows is drawn. Row i sits at header + (i - offset) × 28, so
        // with offset 3, row 5 is drawn 56 px below the header.
        int end = Math.min(this.userScrollOffset + visibleRows, this.players.size());
        for (int i = this.userScrollOffset; i < end; i++) {
            int rowY = rect.y() + PANEL_HEADER_H + (i - this.userScrollOffset) * PLAYER_ROW_H;
            RecordingMetadataRepository.PlayerSummary player = this.players.get(i);
            boolean selected = player.playerUuid().equals(this.selectedPlayerUuid);
            boolean hover = contains(rect.x() + 4, rowY, rect.w() - 8, PLAYER_ROW_H, mouseX, mouseY);
            // Background priority: selected, then hovered, then plain.
            int bg = selected ? 0x995287B8 : hover ? 0x55404040 : 0x33000000;
            ctx.fill(rect.x() + 4, rowY, rect.right() - 4, rowY + PLAYER_ROW_H - 2, bg);

            // The name leaves 72 px on the right for the recording count drawn at the row's right
            // edge.
            String title = this.trim(displayPlayerName(player.displayName()), rect.w() - 72);
            ctx.text(this.font, title, rect.x() + 10, rowY + 5, opaque(0xF4F7FB), false);
            String count = String.valueOf(player.recordingCount());
            int countX = rect.right() - 10 - this.font.width(count);
            ctx.text(this.font, count, countX, rowY + 5, opaque(0x7DE8FF), false);

            String subtitle = this.trim(this.playerSubtitle(player), rect.w() - 16);
            ctx.text(this.font, subtitle, rect.x() + 10, rowY + 16, opaque(0x9AA5B1), false);
        }
    }

    private void renderRecordings(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Rect rect) {
        int visibleRows = this.visibleRows(rect, RECORDING_ROW_H);
        if (this.recordings.isEmpty()) {
            this.drawMuted(ctx, this.isBrowserLoadRunning() ? "Aufnahmen werden geladen …" : "User auswählen, um Aufnahmen zu sehen.", rect.x() + 8, rect.y() + PANEL_HEADER_H + 8);
            return;
        }

        int end = Math.min(this.recordingScrollOffset + visibleRows, this.recordings.size());
        for (int i = this.recordingScrollOffset; i < end; i++) {
            int rowY = rect.y() + PANEL_HEADER_H + (i - this.recordingScrollOffset) * RECORDING_ROW_H;
            RecordingMetadataRepository.RecordingInfo rec = this.recordings.get(i);
            // Live rows use green shades and a 3 px bar on the left. Highlight priority is
            // selected, then in the marked range, then hovered.
            boolean active = this.isActiveRecording(rec);
            boolean selected = i == this.selectedRecordingIndex;
            boolean inRange = this.isInSelectedRange(i);
            boolean hover = contains(rect.x() + 4, rowY, rect.w() - 8, RECORDING_ROW_H, mouseX, mouseY);
            int bg = selected
                    ? (active ? 0xAA4F7A2A : 0x996D7F32)
                    : inRange
                    ? (active ? 0x88608D34 : 0x77506022)
                    : (active ? (hover ? 0x66518331 : 0x55406B28) : (hover ? 0x55404040 : 0x33000000));
            ctx.fill(rect.x() + 4, rowY, rect.right() - 4, rowY + RECORDING_ROW_H - 2, bg);
            if (active) {
                ctx.fill(rect.x() + 4, rowY, rect.x() + 7, rowY + RECORDING_ROW_H - 2, 0xFF8BF59B);
            }

            String primary = this.trim(this.buildRecordingPrimaryLabel(rec), rect.w() - 16);
            String secondary = this.trim(this.buildRecordingSecondaryLabel(rec), rect.w() - 16);
            ctx.text(this.font, primary, rect.x() + 10, rowY + 5, opaque(0xF4F7FB), false);
            ctx.text(this.font, secondary, rect.x() + 10, rowY + 17, opaque(active ? 0xCBEFA4 : 0x9AA5B1), false);
        }
    }

    private void renderPreview(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Rect previewRect, Rect waveformRect) {
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        // Without a selection only a hint is drawn. The waveform and timeline need a recording for
        // their duration.
        if (recording == null) {
            this.drawMuted(ctx, "Wähle links eine Aufnahme aus, um Player und Waveform zu sehen.", previewRect.x() + 10, previewRect.y() + PANEL_HEADER_H + 10);
            return;
        }

        ctx.text(this.font, this.trim(recording.audioPath().getFileName().toString(), previewRect.w() - 20), previewRect.x() + 10, previewRect.y() + PANEL_HEADER_H + 6, opaque(0xF4F7FB), false);
        String meta = this.buildRecordingSecondaryLabel(recording);
        ctx.text(this.font, this.trim(meta, previewRect.w() - 20), previewRect.x() + 10, previewRect.y() + PANEL_HEADER_H + 18, opaque(0x98A4B3), false);

        // Waveform background plus a 1 px centre line that stays visible while the waveform is
        // loading or after it failed.
        ctx.fill(waveformRect.x(), waveformRect.y(), waveformRect.right(), waveformRect.bottom(), 0x44131313);
        ctx.fill(waveformRect.x(), waveformRect.centerY(), waveformRect.right(), waveformRect.centerY() + 1, 0x555F6B78);

        // Three states: data ready, the future failed, or anything else, which is shown as
        // loading. A null future after a reset also counts as loading.
        AudioPreviewCache.WaveformData waveform = this.currentWaveform();
        if (waveform != null) {
            this.renderWaveform(ctx, waveformRect, waveform);
        } else if (this.waveformFuture != null && this.waveformFuture.isCompletedExceptionally()) {
            this.drawMuted(ctx, "Waveform konnte nicht geladen werden.", waveformRect.x() + 8, waveformRect.y() + waveformRect.h() / 2 - 4);
        } else {
            this.drawMuted(ctx, "Waveform wird geladen …", waveformRect.x() + 8, waveformRect.y() + waveformRect.h() / 2 - 4);
        }

        // Duration comes from effectiveDurationMs, so the playhead and the selection stay scaled
        // to the same length as seeks and drags.
        long durationMs = this.effectiveDurationMs();
        long positionMs = this.currentPlaybackMs();
        this.renderWaveformSelection(ctx, waveformRect, durationMs);

        // Playhead X is rect.x + width × position/duration. With width 655, position 30 s and
        // duration 120 s it lands 163 px in.
        int progressX = waveformRect.x() + (int) (waveformRect.w() * this.playbackFraction(positionMs, durationMs));
        ctx.fill(progressX, waveformRect.y(), progressX + 2, waveformRect.bottom(), 0xCC67E8F9);

        String timelineText = this.formatDuration(positionMs) + " / " + this.formatDuration(durationMs);
        int timelineTextWidth = this.font.width(timelineText);
        ctx.fill(waveformRect.right() - timelineTextWidth - 10, waveformRect.y() + 4, waveformRect.right() - 4, waveformRect.y() + 16, 0x66000000);
        ctx.text(this.font, timelineText, waveformRect.right() - timelineTextWidth - 7, waveformRect.y() + 6, opaque(0xE8EDF2), false);

        if (contains(waveformRect.x(), waveformRect.y(), waveformRect.w(), waveformRect.h(), mouseX, mouseY)) {
            // The hover time is computed from the cursor's share of the width. The label is
            // clamped inside the waveform so it never spills over the edges.
            long hoveredMs = (long) (durationMs * ((double) (mouseX - waveformRect.x()) / Math.max(1, waveformRect.w())));
            String hoverText = this.formatDuration(hoveredMs);
            int hoverWidth = this.font.width(hoverText);
            int hoverX = this.clamp(mouseX - hoverWidth / 2, waveformRect.x() + 4, waveformRect.right() - hoverWidth - 4);
            ctx.fill(hoverX - 3, waveformRect.bottom() - 15, hoverX + hoverWidth + 3, waveformRect.bottom() - 3, 0x88000000);
            ctx.text(this.font, hoverText, hoverX, waveformRect.bottom() - 13, opaque(0xFFFFFF), false);
        }
    }

    private void renderWaveformSelection(GuiGraphicsExtractor ctx, Rect waveformRect, long durationMs) {
        if (!this.hasWaveformSelection() || durationMs <= 0L) {
            return;
        }
        // The ends are ordered and floored at 0 because during a drag the end can lie before the
        // anchor.
        long from = Math.max(0L, Math.min(this.waveformSelectionStartMs, this.waveformSelectionEndMs));
        long to = Math.max(from, Math.max(this.waveformSelectionStartMs, this.waveformSelectionEndMs));
        int fromX = waveformRect.x() + (int) (waveformRect.w() * this.playbackFraction(from, durationMs));
        int toX = waveformRect.x() + (int) (waveformRect.w() * this.playbackFraction(to, durationMs));
        // The fill is at least 1 px wide, and both edges get a 2 px marker line so very short
        // selections stay visible.
        ctx.fill(fromX, waveformRect.y(), Math.max(fromX + 1, toX), waveformRect.bottom(), 0x5567C7F6);
        ctx.fill(fromX, waveformRect.y(), fromX + 2, waveformRect.bottom(), 0xFFFDE68A);
        ctx.fill(Math.max(fromX + 1, toX) - 2, waveformRect.y(), Math.max(fromX + 1, toX), waveformRect.bottom(), 0xFFFDE68A);
    }

    private void renderWaveform(GuiGraphicsExtractor ctx, Rect waveformRect, AudioPreviewCache.WaveformData waveform) {
        float[] peaks = waveform.peaks();
        if (peaks.length == 0) {
            return;
        }

        int centerY = waveformRect.centerY();
        int maxHalfHeight = Math.max(8, waveformRect.h() / 2 - 6);
        // One column per pixel. The peak index scales x to the peak array: with width 655 and 1310
        // peaks, x=100 reads peak 200. Fewer peaks than pixels repeat values.
        for (int x = 0; x < waveformRect.w(); x++) {
            int peakIndex = Math.min(peaks.length - 1, (int) ((double) x / Math.max(1, waveformRect.w()) * peaks.length));
            // The peak value scales the half height, with at least 1 px, so silent parts still
            // draw a thin 3 px line around the centre.
            int halfHeight = Math.max(1, (int) (peaks[peakIndex] * maxHalfHeight));
            int color = 0xAA66D9EE;
            ctx.fill(waveformRect.x() + x, centerY - halfHeight, waveformRect.x() + x + 1, centerY + halfHeight + 1, color);
        }
    }

    private void renderTranscript(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Rect rect) {
        // An empty list means either a read still running or no transcript file. The transcript
        // future tells the two apart.
        if (this.transcriptLines.isEmpty()) {
            this.drawMuted(
                    ctx,
                    this.transcriptLoadFuture != null && !this.transcriptLoadFuture.isDone()
                            ? "Transcript wird geladen …"
                            : "Kein eingebettetes Transcript für diese Aufnahme gefunden.",
                    rect.x() + 10,
                    rect.y() + PANEL_HEADER_H + 10
            );
            return;
        }

        int visibleRows = this.visibleTranscriptRows(rect);
        int currentLine = this.currentTranscriptLineIndex();
        if (currentLine >= 0) {
            this.transcriptScrollOffset = this.clampScroll(currentLine - Math.max(0, visibleRows / 2), this.transcriptLines.size(), visibleRows);
        }

        int end = Math.min(this.transcriptScrollOffset + visibleRows, this.transcriptLines.size());
        for (int i = this.transcriptScrollOffset; i < end; i++) {
            int rowY = rect.y() + PANEL_HEADER_H + (i - this.transcriptScrollOffset) * TRANSCRIPT_ROW_H;
            TranscriptLine line = this.transcriptLines.get(i);
            boolean current = i == currentLine;
            boolean hover = contains(rect.x() + 4, rowY, rect.w() - 8, TRANSCRIPT_ROW_H, mouseX, mouseY);
            if (current || hover) {
                ctx.fill(rect.x() + 4, rowY, rect.right() - 4, rowY + TRANSCRIPT_ROW_H, current ? 0x774E3D82 : 0x33333333);
            }
            String time = this.formatDuration(line.offsetMs());
            ctx.text(this.font, time, rect.x() + 10, rowY + 2, opaque(current ? 0xFDE68A : 0x8BDCF7), false);
            // Text starts 60 px in, leaving a fixed column for the mm:ss or h:mm:ss offset.
            int textX = rect.x() + 60;
            ctx.text(this.font, this.trim(line.text(), rect.w() - 70), textX, rowY + 2, opaque(current ? 0xFFFFFF : 0xD8DEE9), false);
        }
    }

    private void renderServerDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, Layout layout) {
        if (!this.serverDropdownOpen || this.serverDropdownButton == null) {
            return;
        }
        Rect panel = layout.dropdownPanelRect();
        ctx.fill(panel.x(), panel.y(), panel.right(), panel.bottom(), 0xEE141414);
        ctx.fill(panel.x(), panel.y(), panel.right(), panel.y() + 1, 0xFF6CA9D6);

        int options = this.serverOptionCount();
        // At most MAX_DROPDOWN_ROWS rows are drawn starting at the scroll offset. The break guards
        // against an offset that leaves fewer options than rows.
        int visible = Math.min(MAX_DROPDOWN_ROWS, options);
        for (int row = 0; row < visible; row++) {
            int optionIndex = this.serverDropdownScrollOffset + row;
            if (optionIndex >= options) {
                break;
            }
            int rowY = panel.y() + row * DROPDOWN_ROW_H;
            boolean selected = optionIndex == this.serverFilterIndex;
            boolean hover = contains(panel.x(), rowY, panel.w(), DROPDOWN_ROW_H, mouseX, mouseY);
            int bg = selected ? 0xAA335A78 : hover ? 0x66333333 : 0x22000000;
            ctx.fill(panel.x() + 1, rowY + 1, panel.right() - 1, rowY + DROPDOWN_ROW_H, bg);
            ctx.text(this.font, this.trim(this.serverOptionLabel(optionIndex), panel.w() - 12), panel.x() + 6, rowY + 6, opaque(0xF4F7FB), false);
        }
    }

    private void renderPlayerContextMenu(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (this.playerContextMenu == null) {
            return;
        }
        Rect rect = this.playerContextMenuRect();
        ctx.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xEE141414);
        ctx.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, 0xFF6CA9D6);
        // Three fixed rows. Their order matches contextMenuLabel and the switch in
        // handlePlayerContextMenuClick.
        for (int row = 0; row < 3; row++) {
            int rowY = rect.y() + row * CONTEXT_MENU_ROW_H;
            boolean hover = contains(rect.x(), rowY, rect.w(), CONTEXT_MENU_ROW_H, mouseX, mouseY);
            ctx.fill(rect.x() + 1, rowY + 1, rect.right() - 1, rowY + CONTEXT_MENU_ROW_H, hover ? 0x77335A78 : 0x22000000);
            ctx.text(this.font, this.contextMenuLabel(row), rect.x() + 6, rowY + 6, opaque(0xF4F7FB), false);
        }
    }

    private void renderFooter(GuiGraphicsExtractor ctx, Layout layout) {
        if (!this.nowPlaying.isBlank()) {
            ctx.text(this.font, this.nowPlaying, layout.previewRect.x(), layout.footerInfoY(), opaque(0x83F28F), false);
        }

        if (this.isBrowserLoadRunning()) {
            // Elapsed seconds since requestDatabaseReload set the start time, floored at 0.
            long elapsedSeconds = Math.max(0L, (Util.getMillis() - this.browserLoadStartedAtMs) / 1000L);
            String loadStatus = "Index lädt … " + elapsedSeconds + "s";
            ctx.text(this.font, loadStatus, MARGIN, layout.footerInfoY() + 12, opaque(0x8BDCF7), false);
        }

        if (this.isExportRunning()) {
            // A four-frame text spinner that advances every 250 ms.
            String spinner = switch ((int) ((Util.getMillis() / 250L) % 4L)) {
                case 1 -> "/";
                case 2 -> "-";
                case 3 -> "\\";
                default -> "|";
            };
            long elapsedSeconds = Math.max(0L, (Util.getMillis() - this.exportStartedAtMs) / 1000L);
            String exportStatus = "Export läuft " + spinner + "  " + elapsedSeconds + "s";
            ctx.text(this.font, exportStatus, MARGIN, layout.footerInfoY() + 12, opaque(0xFDE68A), false);

            int barX = MARGIN;
            int barY = layout.footerInfoY() + 24;
            int barW = Math.max(120, this.uiWidth() / 4);
            ctx.fill(barX, barY, barX + barW, barY + 6, 0x44000000);
            // The bar animates in 120 ms steps. With barW=340 the block is 85 wide, phase×3 is
            // capped at 255, so it slides right, waits at the end and then wraps back.
            int phase = (int) ((Util.getMillis() / 120L) % Math.max(12, barW / 3));
            int fillW = Math.min(barW, Math.max(24, barW / 4));
            int startX = barX + Math.min(barW - fillW, phase * 3);
            ctx.fill(startX, barY, startX + fillW, barY + 6, 0xCC67E8F9);
        }

        if (!this.statusMessage.isBlank()) {
            // The status line moves below the progress lines while a load or an export is shown.
            int statusY = layout.footerInfoY() + (this.isBrowserLoadRunning() || this.isExportRunning() ? 34 : 12);
            ctx.text(this.font, this.trim(this.statusMessage, this.uiWidth() - MARGIN * 2), MARGIN, statusY, opaque(0xC9D1D9), false);
        }

        // The database and base directory paths are always shown on the last canvas line.
        String dbInfo = "DB: " + this.repository.dbPath() + " | Base: " + RecordingManager.get().getBaseDir();
        ctx.text(this.font, this.trim(dbInfo, this.uiWidth() - MARGIN * 2), MARGIN, this.uiHeight() - 12, opaque(0x6B7280), false);
    }

    private void renderConfirmationDialog(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (!this.hasPendingConfirmation()) {
            return;
        }

        // The box is at most 420 wide, centred and lifted 20 px above the middle. The whole canvas
        // is dimmed first so the dialog reads as modal.
        int boxW = Math.min(420, this.uiWidth() - 80);
        int boxH = 110;
        int x = (this.uiWidth() - boxW) / 2;
        int y = (this.uiHeight() - boxH) / 2 - 20;

        ctx.fill(0, 0, this.uiWidth(), this.uiHeight(), 0x99000000);
        ctx.fill(x, y, x + boxW, y + boxH, 0xEE101010);
        ctx.fill(x, y, x + boxW, y + 2, 0xFFB91C1C);
        ctx.centeredText(this.font, Component.literal(this.confirmationTitle), this.uiWidth() / 2, y + 12, opaque(0xFFFFFF));
        ctx.centeredText(this.font, Component.literal(this.trim(this.confirmationMessage, boxW - 24)), this.uiWidth() / 2, y + 40, opaque(0xD8DEE9));

        Rect confirmRect = this.confirmationConfirmRect();
        Rect cancelRect = this.confirmationCancelRect();
        int confirmBg = confirmRect.contains(mouseX, mouseY) ? 0xCC1F8B4C : 0xAA166534;
        int cancelBg = cancelRect.contains(mouseX, mouseY) ? 0xCC4B5563 : 0xAA374151;
        ctx.fill(confirmRect.x(), confirmRect.y(), confirmRect.right(), confirmRect.bottom(), confirmBg);
        ctx.fill(cancelRect.x(), cancelRect.y(), cancelRect.right(), cancelRect.bottom(), cancelBg);
        ctx.centeredText(this.font, Component.literal("Bestätigen"), confirmRect.x() + confirmRect.w() / 2, confirmRect.y() + 6, opaque(0xFFFFFF));
        ctx.centeredText(this.font, Component.literal("Abbrechen"), cancelRect.x() + cancelRect.w() / 2, cancelRect.y() + 6, opaque(0xFFFFFF));
    }

    private void requestDatabaseReload(boolean fullRescan) {
        // Only one load runs at a time. A second request only updates the status line.
        if (this.isBrowserLoadRunning()) {
            this.statusMessage = "Bitte warten, der aktuelle Ladevorgang läuft noch.";
            return;
        }

        // Playback and details are reset before queuing because applyBrowserLoad will replace the
        // lists these refer to.
        this.stopPlayback();
        this.transcriptLines.clear();
        this.transcriptScrollOffset = 0;
        this.waveformFuture = null;
        this.waveformPath = null;
        this.clearWaveformSelection();

        // The filter, search text and preferred selection are read here on the client thread and
        // passed in as values. The worker then uses only these values and the repository.
        String serverFilter = this.currentServerFilter();
        String search = this.searchField != null ? this.searchField.getValue() : "";
        String preferredPlayerUuid = this.selectedPlayerUuid;
        Path preferredRecordingPath = this.selectedRecording() != null ? this.selectedRecording().audioPath() : null;

        this.browserLoadStartedAtMs = Util.getMillis();
        this.statusMessage = fullRescan ? "Metadaten werden im Hintergrund neu gescannt …" : "Aufnahmen werden geladen …";
        this.playerContextMenu = null;
        // Loads go to BROWSER_EXECUTOR, so they queue behind any transcript read already running
        // there.
        this.browserLoadFuture = CompletableFuture.supplyAsync(() -> this.loadBrowserData(
                fullRescan,
                serverFilter,
                search,
                preferredPlayerUuid,
                preferredRecordingPath
        ), BROWSER_EXECUTOR);
    }

    private void refreshPlayers() {
        // This is the synchronous refresh used by search and the dropdown. The previous player is
        // kept if still listed, otherwise the first one is taken, and recordings are then fully
        // reset through refreshRecordings.
        String selectedBefore = this.selectedPlayerUuid;
        this.players.clear();
        this.players.addAll(this.repository.findPlayers(this.currentServerFilter(), this.searchField != null ? this.searchField.getValue() : ""));
        this.selectedPlayerUuid = null;
        for (RecordingMetadataRepository.PlayerSummary player : this.players) {
            if (player.playerUuid().equals(selectedBefore)) {
                this.selectedPlayerUuid = player.playerUuid();
                break;
            }
        }
        if (this.selectedPlayerUuid == null && !this.players.isEmpty()) {
            this.selectedPlayerUuid = this.players.getFirst().playerUuid();
        }
        // The list may have shrunk, so the old scroll offset is re-clamped against the new size.
        this.userScrollOffset = this.clampScroll(this.userScrollOffset, this.players.size(), this.visibleRows(this.layout().playersRect, PLAYER_ROW_H));
        this.refreshRecordings();
    }

    /**
     * Unlike refreshPlayers, this keeps playback and the range marks. The selection is restored by
     * file path first, then by the same index, then the first row. Each range mark follows its
     * file and is dropped when the file is no longer listed.
     */
    private void liveRefreshCurrentLists() {
        String selectedPlayerBefore = this.selectedPlayerUuid;
        Path selectedRecordingPath = this.selectedRecording() != null ? this.selectedRecording().audioPath() : null;
        int selectedIndexBefore = this.selectedRecordingIndex;
        // Range marks are saved as file paths so they can be mapped onto the new list even if rows
        // move. recordingPathAt gives null for an unset mark.
        Path rangeStartPath = this.recordingPathAt(this.rangeStartIndex);
        Path rangeEndPath = this.recordingPathAt(this.rangeEndIndex);

        this.players.clear();
        this.players.addAll(this.repository.findPlayers(this.currentServerFilter(), this.searchField != null ? this.searchField.getValue() : ""));
        if (selectedPlayerBefore != null && this.players.stream().anyMatch(p -> p.playerUuid().equals(selectedPlayerBefore))) {
            this.selectedPlayerUuid = selectedPlayerBefore;
        } else if (!this.players.isEmpty()) {
            this.selectedPlayerUuid = this.players.getFirst().playerUuid();
        } else {
            this.selectedPlayerUuid = null;
        }
        this.userScrollOffset = this.clampScroll(this.userScrollOffset, this.players.size(), this.visibleRows(this.layout().playersRect, PLAYER_ROW_H));

        this.recordings.clear();
        if (this.selectedPlayerUuid != null) {
            // Recordings are queried with the same server filter as the players, so both lists
            // show one scope.
            this.recordings.addAll(this.repository.findRecordings(this.selectedPlayerUuid, this.currentServerFilter()));
        }
        this.recordingScrollOffset = this.clampScroll(this.recordingScrollOffset, this.recordings.size(), this.visibleRows(this.layout().recordingsRect, RECORDING_ROW_H));

        // recordingIndexOf(null) returns -1, so an unset or vanished mark stays unset.
        this.rangeStartIndex = this.recordingIndexOf(rangeStartPath);
        this.rangeEndIndex = this.recordingIndexOf(rangeEndPath);

        int newSelectedIndex = -1;
        if (selectedRecordingPath != null) {
            for (int i = 0; i < this.recordings.size(); i++) {
                if (this.recordings.get(i).audioPath().equals(selectedRecordingPath)) {
                    newSelectedIndex = i;
                    break;
                }
            }
        }
        // The same index is used only when the previous file is gone and that index still exists
        // in the new list.
        if (newSelectedIndex < 0 && selectedIndexBefore >= 0 && selectedIndexBefore < this.recordings.size()) {
            newSelectedIndex = selectedIndexBefore;
        }
        if (newSelectedIndex < 0 && !this.recordings.isEmpty()) {
            newSelectedIndex = 0;
        }

        this.selectedRecordingIndex = newSelectedIndex;
        if (this.selectedRecordingIndex >= 0) {
            // The list scrolls so that the restored selection is visible.
            this.ensureRecordingVisible(this.selectedRecordingIndex);
            // Details are reloaded when the selection is a different file, even at the same index,
            // or when the selected recording is still being written, so waveform and transcript
            // follow a growing file. That reload also clears any waveform selection.
            if (selectedRecordingPath == null || !this.recordings.get(this.selectedRecordingIndex).audioPath().equals(selectedRecordingPath)) {
                this.loadSelectedDetails();
            } else if (selectedRecordingPath != null && RecordingManager.get().isRecordingActive(selectedRecordingPath)) {
                this.loadSelectedDetails();
            }
        }
    }

    /**
     * Returns null for -1 or for an index past the end, so a stale mark maps to no path.
     */
    private Path recordingPathAt(int index) {
        return index >= 0 && index < this.recordings.size() ? this.recordings.get(index).audioPath() : null;
    }

    /**
     * Linear search by path equality. For a null path no entry matches, so the result is -1.
     */
    private int recordingIndexOf(Path audioPath) {
        for (int i = 0; i < this.recordings.size(); i++) {
            if (this.recordings.get(i).audioPath().equals(audioPath)) {
                return i;
            }
        }
        return -1;
    }

    private void refreshRecordings() {
        // A full reset: playback, selection, range marks, scroll, transcript and waveform are
        // cleared before the new query, and then the first recording is selected and its details
        // are loaded.
        this.stopPlayback();
        this.recordings.clear();
        this.selectedRecordingIndex = -1;
        this.rangeStartIndex = -1;
        this.rangeEndIndex = -1;
        this.recordingScrollOffset = 0;
        this.transcriptLines.clear();
        this.transcriptScrollOffset = 0;
        this.waveformFuture = null;
        this.waveformPath = null;
        this.clearWaveformSelection();

        if (this.selectedPlayerUuid != null) {
            this.recordings.addAll(this.repository.findRecordings(this.selectedPlayerUuid, this.currentServerFilter()));
        }

        if (!this.recordings.isEmpty()) {
            this.selectRecording(0);
        }
    }

    /**
     * Selecting a player always reloads its recordings, even when the same player is clicked
     * again.
     */
    private void selectPlayer(String playerUuid) {
        this.selectedPlayerUuid = playerUuid;
        this.playerContextMenu = null;
        this.refreshRecordings();
    }

    private void copySelectedPlayerUuid() {
        RecordingMetadataRepository.PlayerSummary player = this.selectedPlayer();
        if (player == null) {
            this.statusMessage = "Kein User ausgewählt.";
            return;
        }
        // The status is updated only on success; on failure the status line keeps its previous
        // text.
        if (ClientActionUtil.copyToClipboard(player.playerUuid())) {
            this.statusMessage = "UUID kopiert: " + player.playerUuid();
        }
    }

    private void copySelectedPlayerName() {
        RecordingMetadataRepository.PlayerSummary player = this.selectedPlayer();
        if (player == null) {
            this.statusMessage = "Kein User ausgewählt.";
            return;
        }
        String name = displayPlayerName(player.displayName());
        if (ClientActionUtil.copyToClipboard(name)) {
            this.statusMessage = "Spielername kopiert: " + name;
        }
    }

    private void runSelectedPlayerInfoCommand() {
        RecordingMetadataRepository.PlayerSummary player = this.selectedPlayer();
        if (player == null) {
            this.statusMessage = "Kein User ausgewählt.";
            return;
        }
        // A blank command is reported instead of being sent. This covers both a missing template
        // and an empty one.
        String command = this.buildPlayerInfoCommand(player);
        if (command.isBlank()) {
            this.statusMessage = "Playerinfo-Befehl ist leer.";
            return;
        }
        if (ClientActionUtil.sendChatOrCommand(command)) {
            this.statusMessage = "Playerinfo gesendet: " + command;
        } else {
            this.statusMessage = "Playerinfo konnte nicht gesendet werden.";
        }
    }

    private String buildPlayerInfoCommand(RecordingMetadataRepository.PlayerSummary player) {
        // A null template counts as empty. %player% and %player_name% both get the display name,
        // so with "playerinfo %player%" and the name Steve the result is "playerinfo Steve". A
        // name that is only a UUID becomes "Unbekannter Spieler".
        String template = VcmConfig.get().playerInfoCommandTemplate == null ? "" : VcmConfig.get().playerInfoCommandTemplate.trim();
        String name = displayPlayerName(player.displayName());
        return template
                .replace("%player%", name)
                .replace("%player_name%", name)
                .replace("%uuid%", player.playerUuid());
    }

    private void selectRecording(int index) {
        // Out-of-range indexes are ignored. Reselecting the current index keeps the loaded clip
        // but still reloads the details, which clears the waveform selection.
        if (index < 0 || index >= this.recordings.size()) {
            return;
        }
        if (this.selectedRecordingIndex != index) {
            this.stopPlayback();
        }
        this.selectedRecordingIndex = index;
        this.ensureRecordingVisible(index);
        this.loadSelectedDetails();
    }

    private void loadSelectedDetails() {
        // Setting transcriptLoadFuture to null means any earlier read is never polled again. Its
        // result is dropped, and the token check in tick covers the rest.
        this.transcriptLines.clear();
        this.transcriptScrollOffset = 0;
        this.transcriptLoadFuture = null;
        this.waveformFuture = null;
        this.waveformPath = null;
        this.clearWaveformSelection();

        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        if (recording == null) {
            return;
        }

        if (recording.transcriptPath() != null && Files.isRegularFile(recording.transcriptPath())) {
            // The token is captured by value, so the result carries the number that was current
            // when this request was made.
            long loadToken = ++this.transcriptLoadToken;
            this.transcriptLoadFuture = CompletableFuture.supplyAsync(
                    () -> new TranscriptLoadResult(loadToken, recording.audioPath(), this.readTranscriptLines(recording)),
                    BROWSER_EXECUTOR
            );
        }

        // Waveform and playback both read from the path given by RecordingManager, which may
        // differ from audioPath. The expected length passed in is the larger of the metadata
        // duration and the timestamp span.
        Path previewPath = this.resolvePlaybackPath(recording);
        this.waveformPath = previewPath;
        this.waveformFuture = AudioPreviewCache.load(previewPath, Math.max(recording.durationMs(), this.durationFromTimestamps(recording)));
        this.nowPlaying = "Ausgewählt: " + recording.audioPath().getFileName() + (this.isActiveRecording(recording) ? " (LIVE)" : "");
    }

    private List<TranscriptLine> readTranscriptLines(RecordingMetadataRepository.RecordingInfo recording) {
        // This runs on the browser worker. Only the returned list is shared, and tick hands it
        // over to the client thread.
        List<TranscriptLine> lines = new ArrayList<>();
        if (recording.transcriptPath() == null || !Files.isRegularFile(recording.transcriptPath())) {
            return lines;
        }
        try (BufferedReader reader = Files.newBufferedReader(recording.transcriptPath())) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                Matcher matcher = TRANSCRIPT_PATTERN.matcher(trimmed);
                long offsetMs = 0L;
                if (matcher.matches()) {
                    // The time of day is placed on the recording's start date. With a start of
                    // 21:15:00, the line "[21:16:30] hi" gets 90000 ms. Earlier times, including
                    // times after a midnight rollover, clamp to 0.
                    LocalDateTime timestamp = LocalDateTime.of(recording.startAt().toLocalDate(), LocalTime.parse(matcher.group(1)));
                    offsetMs = Math.max(0L, Duration.between(recording.startAt(), timestamp).toMillis());
                    lines.add(new TranscriptLine(offsetMs, matcher.group(2).trim()));
                } else {
                    // Lines without a time prefix keep offset 0, so currentTranscriptLineIndex
                    // treats them as starting at the beginning.
                    lines.add(new TranscriptLine(offsetMs, trimmed));
                }
            }
        } catch (IOException e) {
            // A read error replaces every line parsed so far with one message line. A time that
            // LocalTime.parse rejects throws outside this catch and fails the future instead.
            lines.clear();
            lines.add(new TranscriptLine(0L, "Fehler beim Lesen: " + e.getMessage()));
        }
        return lines;
    }

    private void resumeOrPlaySelection() {
        // The clip is loaded on demand. A clip sitting at its end is rewound to 0 so play starts
        // over.
        if (!this.ensureClipLoaded()) {
            return;
        }
        if (this.currentClip.getMicrosecondPosition() >= this.currentClip.getMicrosecondLength()) {
            this.currentClip.setMicrosecondPosition(0L);
        }
        this.currentClip.start();
        this.playbackPaused = false;
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        if (recording != null) {
            this.nowPlaying = "▶ " + recording.audioPath().getFileName() + (this.isActiveRecording(recording) ? " (LIVE)" : "");
        }
    }

    private void pausePlayback() {
        // stop() keeps the clip's position, so a later start() resumes from the same point.
        if (this.currentClip == null) {
            return;
        }
        this.currentClip.stop();
        this.playbackPaused = true;
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        if (recording != null) {
            this.nowPlaying = "⏸ " + recording.audioPath().getFileName() + (this.isActiveRecording(recording) ? " (LIVE)" : "");
        }
    }

    private void seekToStart() {
        this.seekToMillis(0L);
    }

    private void seekToEnd() {
        // With an unknown duration (0) this does nothing instead of seeking to 0.
        long duration = this.effectiveDurationMs();
        if (duration <= 0L) {
            return;
        }
        this.seekToMillis(duration);
    }

    private void skipPlayback(long deltaMs) {
        // seekToMillis clamps the target, so at 5 s a -10s step lands on 0.
        this.seekToMillis(this.currentPlaybackMs() + deltaMs);
    }

    /**
     * The fraction is clamped to 0..1 and multiplied by the effective duration, so 0.5 of 120 s
     * seeks to 60 s.
     */
    private void seekWaveformFraction(double fraction) {
        this.seekToMillis((long) (this.effectiveDurationMs() * clamp01(fraction)));
    }

    private void seekToMillis(long targetMs) {
        // A growing file is reloaded paused, so playing is noted before the reload.
        boolean wasPlaying = this.currentClip != null && !this.playbackPaused;
        if (!this.ensureClipLoaded()) {
            return;
        }
        long maxMs = this.effectiveDurationMs();
        // The target is clamped to the effective duration, which can be longer than the clip when
        // metadata or timestamps report more than the loaded snapshot.
        long clamped = Math.max(0L, Math.min(targetMs, maxMs));
        this.currentClip.stop();
        this.currentClip.setMicrosecondPosition(clamped * 1000L);
        // A freshly loaded clip is paused, so whether playback resumes depends on wasPlaying.
        // Seeking while paused keeps the new position paused; a transcript click with no clip
        // loaded opens it paused.
        if (!this.playbackPaused || wasPlaying) {
            this.currentClip.start();
            this.playbackPaused = false;
        }
    }

    private boolean ensureClipLoaded() {
        // Without a selection this fails with a status message, and callers such as seekToMillis
        // then do nothing.
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        if (recording == null) {
            this.statusMessage = "Bitte zuerst eine Aufnahme auswählen.";
            return false;
        }

        Path playbackPath = this.resolvePlaybackPath(recording);
        boolean active = this.isActiveRecording(recording);
        // The modification time is read on every call so a changed live file can be detected.
        // safeLastModifiedMs gives Long.MIN_VALUE when the time cannot be read.
        long playbackLastModifiedMs = this.safeLastModifiedMs(playbackPath);
        // A live recording is reloaded whenever its file has changed since the clip was opened.
        if (this.currentClip != null
                && recording.audioPath().equals(this.loadedClipSourcePath)
                && playbackPath.equals(this.loadedClipPath)
                && (!active || playbackLastModifiedMs == this.loadedClipLastModifiedMs)) {
            return true;
        }

        // Any mismatch closes the old clip before opening the new one. The new clip starts paused,
        // and for a live file it holds only what existed at open time.
        this.stopPlayback();
        try (AudioInputStream ais = this.openPlaybackStream(playbackPath)) {
            this.currentClip = AudioSystem.getClip();
            this.currentClip.open(ais);
            this.loadedClipSourcePath = recording.audioPath();
            this.loadedClipPath = playbackPath;
            this.loadedClipLastModifiedMs = playbackLastModifiedMs;
            this.playbackPaused = true;
            this.nowPlaying = "Bereit: " + recording.audioPath().getFileName() + (active ? " (LIVE-Snapshot)" : "");
            return true;
        } catch (Exception e) {
            this.currentClip = null;
            this.loadedClipPath = null;
            this.loadedClipSourcePath = null;
            this.loadedClipLastModifiedMs = Long.MIN_VALUE;
            this.playbackPaused = false;
            this.nowPlaying = "";
            this.statusMessage = "Playback-Fehler: " + e.getMessage();
            return false;
        }
    }

    private AudioInputStream openPlaybackStream(Path audioPath) throws Exception {
        // Java Sound reads the file directly first. On any failure the path returned by
        // FfmpegSupport.ensurePreviewWav is read instead, and errors from that second attempt
        // propagate to ensureClipLoaded.
        try {
            return AudioSystem.getAudioInputStream(audioPath.toFile());
        } catch (Exception firstFailure) {
            Path previewWav = FfmpegSupport.ensurePreviewWav(audioPath);
            return AudioSystem.getAudioInputStream(previewWav.toFile());
        }
    }

    private void stopPlayback() {
        // Closing the clip releases its audio line. Clearing the identity fields forces the next
        // ensureClipLoaded to reopen the clip.
        if (this.currentClip != null) {
            if (this.currentClip.isRunning()) {
                this.currentClip.stop();
            }
            this.currentClip.close();
        }
        this.currentClip = null;
        this.loadedClipPath = null;
        this.loadedClipSourcePath = null;
        this.loadedClipLastModifiedMs = Long.MIN_VALUE;
        this.playbackPaused = false;
    }

    private void markRangeStart() {
        // The start mark takes the selected row. If an end mark lies before it, the two swap so
        // start ≤ end: with end=2, marking row 5 gives start=2 and end=5.
        if (this.selectedRecordingIndex < 0) {
            this.statusMessage = "Zuerst eine Aufnahme auswählen.";
            return;
        }
        this.rangeStartIndex = this.selectedRecordingIndex;
        if (this.rangeEndIndex >= 0 && this.rangeEndIndex < this.rangeStartIndex) {
            int tmp = this.rangeStartIndex;
            this.rangeStartIndex = this.rangeEndIndex;
            this.rangeEndIndex = tmp;
        }
        this.statusMessage = "Bereichsstart gesetzt.";
    }

    private void markRangeEnd() {
        // This mirrors markRangeStart: with start=6, marking row 3 as the end swaps to start=3 and
        // end=6.
        if (this.selectedRecordingIndex < 0) {
            this.statusMessage = "Zuerst eine Aufnahme auswählen.";
            return;
        }
        this.rangeEndIndex = this.selectedRecordingIndex;
        if (this.rangeStartIndex >= 0 && this.rangeEndIndex < this.rangeStartIndex) {
            int tmp = this.rangeStartIndex;
            this.rangeStartIndex = this.rangeEndIndex;
            this.rangeEndIndex = tmp;
        }
        this.statusMessage = "Bereichsende gesetzt.";
    }

    private void exportSelectedRange() {
        // Only one export at a time, matching the single-thread export executor.
        if (this.isExportRunning()) {
            this.statusMessage = "Es läuft bereits ein Export im Hintergrund.";
            return;
        }

        String playerName = this.selectedPlayerName();
        Path fallbackRoot = RecordingManager.get().getBaseDir().resolve("_exports");
        // The chooser runs on the client thread. The AWT save dialog is modal and blocks the
        // calling thread until it closes.
        Path targetPath = this.chooseExportTargetPath(playerName, fallbackRoot);
        if (targetPath == null) {
            this.statusMessage = "Export abgebrochen.";
            return;
        }

        ExportRequest request;
        // A waveform selection takes priority over the range marks and exports only that segment
        // of the selected recording.
        if (this.hasWaveformSelection() && this.selectedRecording() != null) {
            request = ExportRequest.segment(this.selectedRecording(), targetPath, playerName, this.waveformSelectionStartMs, this.waveformSelectionEndMs);
        } else {
            // With both marks set this is their inclusive span; otherwise it is just the selected
            // recording.
            List<RecordingMetadataRepository.RecordingInfo> selection = this.selectedRange();
            if (selection.isEmpty()) {
                this.statusMessage = "Kein Bereich ausgewählt.";
                return;
            }
            request = ExportRequest.multi(new ArrayList<>(selection), targetPath, playerName);
        }

        this.exportStartedAtMs = Util.getMillis();
        this.statusMessage = "Export gestartet …";
        // The request is an immutable record built here, so the worker does not read screen
        // fields. tick reports the result.
        this.exportFuture = CompletableFuture.supplyAsync(() -> runExport(request), EXPORT_EXECUTOR);
    }

    private Path chooseExportTargetPath(String playerName, Path fallbackRoot) {
        // The start directory is the last one used. An invalid path string or a missing directory
        // falls back to the _exports folder.
        VcmConfig cfg = VcmConfig.get();
        Path initialDir = fallbackRoot;
        if (cfg.lastExportDirectory != null && !cfg.lastExportDirectory.isBlank()) {
            try {
                initialDir = Path.of(cfg.lastExportDirectory);
            } catch (Exception ignored) {
                initialDir = fallbackRoot;
            }
        }
        if (!Files.isDirectory(initialDir)) {
            initialDir = fallbackRoot;
        }

        // The suggested name follows the same choice as exportSelectedRange: segment naming when a
        // waveform selection exists, combined naming otherwise.
        String suggestedFileName = this.hasWaveformSelection() && this.selectedRecording() != null
                ? ExportService.suggestSegmentExportFileName(this.selectedRecording(), playerName, this.waveformSelectionStartMs, this.waveformSelectionEndMs)
                : ExportService.suggestCombinedExportFileName(this.selectedRange(), playerName);

        // Without a display no dialog can open, so the suggested name goes straight into the
        // fallback folder.
        if (GraphicsEnvironment.isHeadless()) {
            return fallbackRoot.resolve(suggestedFileName);
        }

        try {
            // An invisible always-on-top frame owns the dialog so it appears above the game
            // window. It is disposed in every case.
            Frame frame = new Frame();
            try {
                frame.setAlwaysOnTop(true);
                FileDialog dialog = new FileDialog(frame, "MP3 speichern unter", FileDialog.SAVE);
                dialog.setDirectory(initialDir.toString());
                dialog.setFile(suggestedFileName);
                // The filter shows only .mp3 files. A null name is accepted.
                dialog.setFilenameFilter((dir, name) -> name == null || name.toLowerCase(Locale.ROOT).endsWith(".mp3"));
                dialog.setVisible(true);

                String selectedFile = dialog.getFile();
                String selectedDir = dialog.getDirectory();
                // Cancelling leaves the file or directory null, and the caller reports the export
                // as cancelled.
                if (selectedFile == null || selectedDir == null) {
                    return null;
                }

                Path selected = Path.of(selectedDir, selectedFile).toAbsolutePath().normalize();
                // The .mp3 extension is appended when missing, so "clip" becomes "clip.mp3" and
                // "clip.wav" becomes "clip.wav.mp3".
                if (!selected.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3")) {
                    selected = selected.resolveSibling(selected.getFileName() + ".mp3");
                }

                // The chosen folder is saved to the config and preselected next time.
                cfg.lastExportDirectory = selected.getParent().toString();
                VcmConfig.save();
                return selected;
            } finally {
                frame.dispose();
            }
        } catch (Throwable t) {
            this.statusMessage = "Speicherdialog nicht verfügbar – nutze _exports.";
            return fallbackRoot.resolve(suggestedFileName);
        }
    }

    private void openSelectedFolder() {
        // Opens the selected recording's folder, or the base recording directory when nothing is
        // selected.
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        Path dir;
        if (recording != null) {
            dir = recording.audioPath().getParent();
        } else {
            dir = RecordingManager.get().getBaseDir();
        }
        Util.getPlatform().openPath(dir);
    }

    private void requestDeleteRecording() {
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        if (recording == null) {
            this.statusMessage = "Keine Aufnahme ausgewählt.";
            return;
        }

        // The action captures the RecordingInfo as it was when the dialog opened. Once confirmed,
        // the purge runs synchronously on the client thread, followed by a full rescan.
        this.requestConfirmation(
                "Aufnahme löschen",
                trim("Soll diese Aufnahme wirklich gelöscht werden? " + recording.audioPath().getFileName(), 360),
                () -> {
                    this.stopPlayback();
                    PurgeService.purgeRecording(recording);
                    this.requestDatabaseReload(true);
                    this.statusMessage = "Aufnahme gelöscht.";
                }
        );
    }

    private void requestDeleteUser() {
        if (this.selectedPlayerUuid == null) {
            this.statusMessage = "Kein User ausgewählt.";
            return;
        }

        String playerLabel = this.selectedPlayerName() != null ? this.selectedPlayerName() : "diesen User";
        String serverScope = this.currentServerFilter() == null ? "auf allen Servern" : "auf Server " + this.currentServerFilter();
        // The action reads the server filter and the selected UUID again when confirmed, not when
        // the dialog opened.
        this.requestConfirmation(
                "User löschen",
                trim("Alle Aufnahmen von " + playerLabel + " " + serverScope + " löschen?", 360),
                () -> {
                    this.stopPlayback();
                    PurgeService.purgePlayer(this.currentServerFilter(), this.selectedPlayerUuid);
                    this.requestDatabaseReload(true);
                    this.statusMessage = "User-Aufnahmen gelöscht.";
                }
        );
    }

    private void requestDeleteServer() {
        String serverKey = this.currentServerFilter();
        if (serverKey == null) {
            this.statusMessage = "Bitte zuerst einen Server im Dropdown auswählen.";
            return;
        }

        // The server key is captured now. After the purge the filter returns to "all servers",
        // because the deleted server will no longer be listed.
        this.requestConfirmation(
                "Server löschen",
                trim("Alle Aufnahmen auf Server " + serverKey + " wirklich löschen?", 360),
                () -> {
                    this.stopPlayback();
                    PurgeService.purgeServer(serverKey);
                    this.serverFilterIndex = 0;
                    this.requestDatabaseReload(true);
                    this.statusMessage = "Server-Aufnahmen gelöscht.";
                }
        );
    }

    private void requestDeleteAll() {
        // This has no precondition. The button enablement in updateButtonStates is the only guard.
        this.requestConfirmation(
                "Delete All",
                "Wirklich ALLE Aufnahmen, Transkripte, Metadaten und Exporte löschen?",
                () -> {
                    this.stopPlayback();
                    PurgeService.purgeAllRecordingsData();
                    this.serverFilterIndex = 0;
                    this.requestDatabaseReload(true);
                    this.statusMessage = "Alle Aufnahmen und Metadaten wurden gelöscht.";
                }
        );
    }

    /**
     * Stores the pending action. While it is set, mouseClicked and mouseScrolled treat the screen
     * as modal and tick skips live refresh.
     */
    private void requestConfirmation(String title, String message, Runnable action) {
        this.confirmationTitle = title;
        this.confirmationMessage = message;
        this.confirmationAction = action;
        if (this.confirmButton != null) {
            this.confirmButton.visible = true;
        }
        if (this.cancelButton != null) {
            this.cancelButton.visible = true;
        }
    }

    private boolean hasPendingConfirmation() {
        return this.confirmationAction != null;
    }

    private void executeConfirmation() {
        // The dialog is cleared before the action runs, so an action that starts a reload or opens
        // another confirmation starts from a closed dialog. A second click cannot run the action
        // twice.
        Runnable action = this.confirmationAction;
        this.clearConfirmation();
        if (action != null) {
            action.run();
        }
    }

    private void clearConfirmation() {
        this.confirmationTitle = null;
        this.confirmationMessage = null;
        this.confirmationAction = null;
        if (this.confirmButton != null) {
            this.confirmButton.visible = false;
        }
        if (this.cancelButton != null) {
            this.cancelButton.visible = false;
        }
    }

    private Rect confirmationConfirmRect() {
        // The same rectangles are used for drawing and hit-testing the dialog buttons, centred
        // around x=680 on the fixed canvas.
        return new Rect(this.uiWidth() / 2 - 104, this.uiHeight() / 2 + 12, 96, 20);
    }

    private Rect confirmationCancelRect() {
        return new Rect(this.uiWidth() / 2 + 8, this.uiHeight() / 2 + 12, 96, 20);
    }

    private void clearWaveformSelection() {
        // Resets the selection and any drag in progress. Every detail reload calls this.
        this.waveformSelectionStartMs = -1L;
        this.waveformSelectionEndMs = -1L;
        this.waveformSelectionAnchorMs = -1L;
        this.waveformDragStartX = -1D;
        this.waveformSelectionDragging = false;
    }

    private boolean hasWaveformSelection() {
        // A zero-length range counts as no selection, so a press without movement never creates
        // one.
        return this.waveformSelectionStartMs >= 0L && this.waveformSelectionEndMs >= 0L && this.waveformSelectionEndMs != this.waveformSelectionStartMs;
    }

    /**
     * Orders the ends so that export and labels can rely on start ≤ end.
     */
    private void normalizeWaveformSelection() {
        if (!this.hasWaveformSelection()) {
            return;
        }
        long from = Math.min(this.waveformSelectionStartMs, this.waveformSelectionEndMs);
        long to = Math.max(this.waveformSelectionStartMs, this.waveformSelectionEndMs);
        this.waveformSelectionStartMs = from;
        this.waveformSelectionEndMs = to;
    }

    private long millisForWaveformX(double mouseX, Rect waveformRect) {
        // Maps X to time across the effective duration. On a rect at x=332 with width 655,
        // X=495.75 is a quarter in, so 120 s gives 30000 ms. Positions past either edge clamp to 0
        // or to the full duration.
        return (long) (this.effectiveDurationMs() * clamp01((mouseX - waveformRect.x()) / Math.max(1.0D, waveformRect.w())));
    }

    private void startExternalNameResolution() {
        // At most one lookup runs at a time. supplyAsync without an executor runs on the common
        // ForkJoin pool, not on the browser worker.
        if (this.playerNameResolveFuture != null && !this.playerNameResolveFuture.isDone()) {
            return;
        }
        this.playerNameResolveFuture = CompletableFuture.supplyAsync(() -> this.repository.resolveUnknownPlayerNamesExternally(12));
    }

    private BrowserLoadResult loadBrowserData(
            boolean fullRescan,
            String serverFilter,
            String search,
            String preferredPlayerUuid,
            Path preferredRecordingPath
    ) {
        // This runs on the browser worker. Player names are synced from the client first, then the
        // optional rescan runs before any query so the lists reflect it.
        this.repository.syncCurrentPlayerNamesFromClient();
        if (fullRescan) {
            this.repository.rescan();
        }

        List<String> loadedServerFilters = new ArrayList<>();
        for (RecordingMetadataRepository.ServerSummary server : this.repository.listServers()) {
            loadedServerFilters.add(server.serverKey());
        }

        List<RecordingMetadataRepository.PlayerSummary> loadedPlayers = this.repository.findPlayers(serverFilter, search);

        String resolvedPlayerUuid = preferredPlayerUuid;
        // The preferred player is kept only if it is still in the filtered list; otherwise the
        // first player is chosen, or null when the list is empty.
        boolean playerStillPresent = preferredPlayerUuid != null && loadedPlayers.stream().anyMatch(p -> p.playerUuid().equals(preferredPlayerUuid));
        if (resolvedPlayerUuid == null || !playerStillPresent) {
            resolvedPlayerUuid = loadedPlayers.isEmpty() ? null : loadedPlayers.getFirst().playerUuid();
        }

        List<RecordingMetadataRepository.RecordingInfo> loadedRecordings =
                resolvedPlayerUuid == null
                        ? List.of()
                        : this.repository.findRecordings(resolvedPlayerUuid, serverFilter);

        // The recording is matched by path first, then the first row is used, and -1 means there
        // are no recordings.
        int resolvedRecordingIndex = -1;
        if (preferredRecordingPath != null) {
            for (int i = 0; i < loadedRecordings.size(); i++) {
                if (loadedRecordings.get(i).audioPath().equals(preferredRecordingPath)) {
                    resolvedRecordingIndex = i;
                    break;
                }
            }
        }
        if (resolvedRecordingIndex < 0 && !loadedRecordings.isEmpty()) {
            resolvedRecordingIndex = 0;
        }

        return new BrowserLoadResult(
                fullRescan,
                serverFilter,
                loadedServerFilters,
                loadedPlayers,
                resolvedPlayerUuid,
                loadedRecordings,
                resolvedRecordingIndex
        );
    }

    private void applyBrowserLoad(BrowserLoadResult result) {
        // This runs on the client thread from tick. The server option index is rebuilt from the
        // filter key, +1 because option 0 stands for all servers, and falls back to 0 when the key
        // is no longer listed.
        this.serverFilters.clear();
        this.serverFilters.addAll(result.serverFilters());
        this.serverFilterIndex = 0;
        if (result.serverFilter() != null) {
            int idx = this.serverFilters.indexOf(result.serverFilter());
            if (idx >= 0) {
                this.serverFilterIndex = idx + 1;
            }
        }
        this.serverDropdownScrollOffset = this.clampScroll(this.serverDropdownScrollOffset, this.serverOptionCount(), MAX_DROPDOWN_ROWS);
        this.updateServerButtonLabel();

        this.players.clear();
        this.players.addAll(result.players());
        this.selectedPlayerUuid = result.selectedPlayerUuid();
        // The old scroll offsets are kept but clamped against the new list sizes.
        this.userScrollOffset = this.clampScroll(this.userScrollOffset, this.players.size(), this.visibleRows(this.layout().playersRect, PLAYER_ROW_H));

        this.recordings.clear();
        this.recordings.addAll(result.recordings());
        this.selectedRecordingIndex = result.selectedRecordingIndex();
        this.recordingScrollOffset = this.clampScroll(this.recordingScrollOffset, this.recordings.size(), this.visibleRows(this.layout().recordingsRect, RECORDING_ROW_H));
        // Range marks are indexes into the replaced list, so they are dropped here, unlike in
        // liveRefreshCurrentLists.
        this.rangeStartIndex = -1;
        this.rangeEndIndex = -1;

        if (this.selectedRecordingIndex >= 0) {
            this.ensureRecordingVisible(this.selectedRecordingIndex);
            this.loadSelectedDetails();
        } else {
            // With no recording the detail state is cleared directly, since loadSelectedDetails
            // would return early without touching nowPlaying.
            this.transcriptLines.clear();
            this.transcriptScrollOffset = 0;
            this.waveformFuture = null;
            this.waveformPath = null;
            this.nowPlaying = "";
        }

        this.statusMessage = result.fullRescan()
                ? "Metadaten neu eingelesen. Ein Löschen der DB ist normalerweise nicht nötig – ein Rescan reicht."
                : "Aufnahmen geladen.";

        // Every applied load starts a name lookup, unless one is still running.
        this.startExternalNameResolution();
    }

    private AudioPreviewCache.WaveformData currentWaveform() {
        // Never blocks: join() is called only on a finished future. A failure yields null, and
        // renderPreview tells a failure from loading through isCompletedExceptionally.
        if (this.waveformFuture != null && this.waveformFuture.isDone()) {
            try {
                return this.waveformFuture.join();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private RecordingMetadataRepository.RecordingInfo selectedRecording() {
        // The bounds check guards against an index left over after the list was replaced.
        return this.selectedRecordingIndex >= 0 && this.selectedRecordingIndex < this.recordings.size()
                ? this.recordings.get(this.selectedRecordingIndex)
                : null;
    }

    private boolean isInSelectedRange(int index) {
        // With one mark only that row counts. With both, every row between them counts inclusively
        // in either order, so start 4 and end 1 cover rows 1 to 4.
        if (this.rangeStartIndex < 0 && this.rangeEndIndex < 0) {
            return false;
        }
        if (this.rangeStartIndex >= 0 && this.rangeEndIndex < 0) {
            return index == this.rangeStartIndex;
        }
        if (this.rangeStartIndex < 0) {
            return index == this.rangeEndIndex;
        }
        return index >= Math.min(this.rangeStartIndex, this.rangeEndIndex)
                && index <= Math.max(this.rangeStartIndex, this.rangeEndIndex);
    }

    private List<RecordingMetadataRepository.RecordingInfo> selectedRange() {
        // With both marks this is an inclusive copy of the span, with its upper end capped at the
        // last index. Otherwise it is just the selected recording, or empty.
        if (this.recordings.isEmpty()) {
            return List.of();
        }
        if (this.rangeStartIndex >= 0 && this.rangeEndIndex >= 0) {
            int from = Math.min(this.rangeStartIndex, this.rangeEndIndex);
            int to = Math.min(this.recordings.size() - 1, Math.max(this.rangeStartIndex, this.rangeEndIndex));
            return new ArrayList<>(this.recordings.subList(from, to + 1));
        }
        RecordingMetadataRepository.RecordingInfo selected = this.selectedRecording();
        return selected != null ? List.of(selected) : List.of();
    }

    private String selectedPlayerName() {
        // Returns null when the selected UUID is not in the current list, which the header and
        // export naming then handle.
        if (this.selectedPlayerUuid == null) {
            return null;
        }
        for (RecordingMetadataRepository.PlayerSummary player : this.players) {
            if (player.playerUuid().equals(this.selectedPlayerUuid)) {
                return displayPlayerName(player.displayName());
            }
        }
        return null;
    }

    private RecordingMetadataRepository.PlayerSummary selectedPlayer() {
        if (this.selectedPlayerUuid == null) {
            return null;
        }
        for (RecordingMetadataRepository.PlayerSummary player : this.players) {
            if (player.playerUuid().equals(this.selectedPlayerUuid)) {
                return player;
            }
        }
        return null;
    }

    private String currentServerFilter() {
        // null means no server filter, and the repository queries receive it unchanged.
        return this.serverFilterIndex == 0 ? null : this.serverFilters.get(this.serverFilterIndex - 1);
    }

    private String serverDropdownLabel() {
        // The button width minus 12 leaves room for padding. Before the button exists, 160 is
        // used.
        return this.trim("Server: " + this.serverOptionLabel(this.serverFilterIndex), this.serverDropdownButton != null ? this.serverDropdownButton.getWidth() - 12 : 160);
    }

    private int serverOptionCount() {
        return this.serverFilters.size() + 1;
    }

    private String serverOptionLabel(int optionIndex) {
        return optionIndex == 0 ? "Alle Server" : this.serverFilters.get(optionIndex - 1);
    }

    private void updateServerButtonLabel() {
        if (this.serverDropdownButton != null) {
            this.serverDropdownButton.setMessage(Component.literal(this.serverDropdownLabel()));
        }
    }

    private boolean handleDropdownClick(double mouseX, double mouseY, Layout layout) {
        Rect panel = layout.dropdownPanelRect();
        if (!panel.contains(mouseX, mouseY)) {
            return false;
        }
        // The row comes from the Y offset in 20 px steps: with the panel at y=56, a click at y=97
        // is row 2, which means option scroll offset + 2.
        int row = (int) ((mouseY - panel.y()) / DROPDOWN_ROW_H);
        int optionIndex = this.serverDropdownScrollOffset + row;
        if (optionIndex < 0 || optionIndex >= this.serverOptionCount()) {
            return false;
        }
        // Picking a server resets both scrolls and refreshes synchronously, which also resets the
        // recording selection and playback.
        this.serverFilterIndex = optionIndex;
        this.serverDropdownOpen = false;
        this.recordingScrollOffset = 0;
        this.userScrollOffset = 0;
        this.updateServerButtonLabel();
        this.refreshPlayers();
        return true;
    }

    private void ensureRecordingVisible(int index) {
        // Scrolls the least amount needed. With 14 visible rows, offset 0 and index 20, the offset
        // becomes 7 so that row 20 is the last visible one.
        int visible = this.visibleRows(this.layout().recordingsRect, RECORDING_ROW_H);
        if (index < this.recordingScrollOffset) {
            this.recordingScrollOffset = index;
        } else if (index >= this.recordingScrollOffset + visible) {
            this.recordingScrollOffset = Math.max(0, index - visible + 1);
        }
    }

    private int currentTranscriptLineIndex() {
        // Returns the last line whose offset is at or before the playback position. The loop stops
        // at the first later line, so it relies on lines being in time order. Offsets 0, 5000 and
        // 12000 at 8000 ms give 1.
        if (this.transcriptLines.isEmpty()) {
            return -1;
        }
        long playbackMs = this.currentPlaybackMs();
        int current = -1;
        for (int i = 0; i < this.transcriptLines.size() && this.transcriptLines.get(i).offsetMs() <= playbackMs; i++) {
            current = i;
        }
        return current;
    }

    private int transcriptIndexAt(double mouseY, Rect rect) {
        // The header is subtracted before dividing into 12 px rows. Clicks on the header or below
        // the last line give -1.
        int localY = (int) mouseY - rect.y() - PANEL_HEADER_H;
        if (localY < 0) {
            return -1;
        }
        int idx = this.transcriptScrollOffset + (localY / TRANSCRIPT_ROW_H);
        return idx >= 0 && idx < this.transcriptLines.size() ? idx : -1;
    }

    private long currentPlaybackMs() {
        // Without a clip the position is 0, so the playhead and the transcript follow the start.
        if (this.currentClip == null) {
            return 0L;
        }
        return Math.max(0L, this.currentClip.getMicrosecondPosition() / 1000L);
    }

    private long effectiveDurationMs() {
        // The largest of clip length, metadata duration and timestamp span wins. A clip of 95 s,
        // metadata of 90 s and a span of 100 s give 100 s.
        RecordingMetadataRepository.RecordingInfo recording = this.selectedRecording();
        long clipDuration = this.currentClip != null ? this.currentClip.getMicrosecondLength() / 1000L : 0L;
        long metaDuration = recording != null ? Math.max(recording.durationMs(), this.durationFromTimestamps(recording)) : 0L;
        return Math.max(clipDuration, metaDuration);
    }

    private long durationFromTimestamps(RecordingMetadataRepository.RecordingInfo recording) {
        // An end before the start counts as 0 instead of a negative duration.
        return Math.max(0L, Duration.between(recording.startAt(), recording.endAt()).toMillis());
    }

    private void updateButtonStates() {
        // This is derived every frame and once at init. Most actions are off while an export or a
        // load runs, because those replace or read the lists.
        boolean hasRecording = this.selectedRecording() != null;
        boolean hasRange = !this.selectedRange().isEmpty();
        boolean hasWaveSelection = this.hasWaveformSelection();
        boolean hasPlayer = this.selectedPlayer() != null;
        boolean clipLoaded = this.currentClip != null;
        boolean clipRunning = clipLoaded && this.currentClip.isRunning();
        boolean exportRunning = this.isExportRunning();
        boolean browserLoading = this.isBrowserLoadRunning();

        if (this.rescanButton != null) {
            this.rescanButton.active = !exportRunning && !browserLoading;
        }
        if (this.serverDropdownButton != null) {
            this.serverDropdownButton.active = !exportRunning && !browserLoading;
        }
        if (this.playbackStartButton != null) {
            this.playbackStartButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.playbackRewindButton != null) {
            this.playbackRewindButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.playbackPlayButton != null) {
            // Play is enabled unless a loaded clip is actually playing.
            this.playbackPlayButton.active = hasRecording && !exportRunning && !browserLoading && (!clipRunning || this.playbackPaused || !clipLoaded);
        }
        if (this.playbackPauseButton != null) {
            // Pause needs a loaded clip that is playing or already paused.
            this.playbackPauseButton.active = !exportRunning && !browserLoading && clipLoaded && (clipRunning || this.playbackPaused);
        }
        if (this.playbackForwardButton != null) {
            this.playbackForwardButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.playbackEndButton != null) {
            this.playbackEndButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.rangeStartButton != null) {
            this.rangeStartButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.rangeEndButton != null) {
            this.rangeEndButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.exportButton != null) {
            // Export needs either a record range or a waveform segment, matching the two request
            // shapes.
            this.exportButton.active = !exportRunning && !browserLoading && (hasRange || hasWaveSelection);
        }
        if (this.folderButton != null) {
            // Opening the folder does not depend on background work, and it falls back to the base
            // directory when nothing is selected.
            this.folderButton.active = hasRecording || !this.players.isEmpty();
        }
        if (this.deleteRecordingButton != null) {
            this.deleteRecordingButton.active = hasRecording && !exportRunning && !browserLoading;
        }
        if (this.deleteUserButton != null) {
            this.deleteUserButton.active = this.selectedPlayerUuid != null && !exportRunning && !browserLoading;
        }
        if (this.deleteServerButton != null) {
            this.deleteServerButton.active = this.currentServerFilter() != null && !exportRunning && !browserLoading;
        }
        if (this.deleteAllButton != null) {
            // Delete All also stays enabled while the database file exists, even when no players
            // are listed.
            this.deleteAllButton.active = (!this.players.isEmpty() || Files.exists(this.repository.dbPath())) && !exportRunning && !browserLoading;
        }
        if (this.clearWaveSelectionButton != null) {
            this.clearWaveSelectionButton.active = hasWaveSelection && !exportRunning && !browserLoading;
        }
        if (this.copyUuidButton != null) {
            this.copyUuidButton.active = hasPlayer && !exportRunning && !browserLoading;
        }
        if (this.copyPlayerNameButton != null) {
            this.copyPlayerNameButton.active = hasPlayer && !exportRunning && !browserLoading;
        }
        if (this.playerInfoButton != null) {
            this.playerInfoButton.active = hasPlayer && !exportRunning && !browserLoading;
        }
    }

    private void openPlayerContextMenu(int playerIndex, double mouseX, double mouseY) {
        // Stores the player UUID and the click point in virtual coordinates. playerContextMenuRect
        // clamps the point onto the canvas when drawing.
        if (playerIndex < 0 || playerIndex >= this.players.size()) {
            this.playerContextMenu = null;
            return;
        }
        this.playerContextMenu = new PlayerContextMenu(this.players.get(playerIndex).playerUuid(), (int) mouseX, (int) mouseY);
    }

    private boolean handlePlayerContextMenuClick(double mouseX, double mouseY) {
        // Rows act on the selected player, which the right-click has already selected. Any click
        // inside a valid row closes the menu after running its action.
        Rect rect = this.playerContextMenuRect();
        if (this.playerContextMenu == null || !rect.contains(mouseX, mouseY)) {
            return false;
        }
        int row = (int) ((mouseY - rect.y()) / CONTEXT_MENU_ROW_H);
        switch (row) {
            case 0 -> this.copySelectedPlayerUuid();
            case 1 -> this.copySelectedPlayerName();
            case 2 -> this.runSelectedPlayerInfoCommand();
            default -> {
                return false;
            }
        }
        this.playerContextMenu = null;
        return true;
    }

    private Rect playerContextMenuRect() {
        // The menu is clamped so it stays on the canvas, with 4 px extra spare below. A null menu
        // gives a rectangle at 0,0; callers check for null first.
        int menuX = this.playerContextMenu == null ? 0 : this.clamp(this.playerContextMenu.x(), 0, this.uiWidth() - CONTEXT_MENU_W);
        int menuY = this.playerContextMenu == null ? 0 : this.clamp(this.playerContextMenu.y(), 0, this.uiHeight() - 3 * CONTEXT_MENU_ROW_H - 4);
        return new Rect(menuX, menuY, CONTEXT_MENU_W, 3 * CONTEXT_MENU_ROW_H);
    }

    private String contextMenuLabel(int row) {
        return switch (row) {
            case 0 -> "UUID kopieren";
            case 1 -> "Spielername kopieren";
            case 2 -> "Playerinfo";
            default -> "";
        };
    }

    private String playerSubtitle(RecordingMetadataRepository.PlayerSummary player) {
        // LocalDateTime.MIN is treated the same as null, as an unknown date.
        String server = player.lastServerKey() == null || player.lastServerKey().isBlank()
                ? "unbekannter Server"
                : player.lastServerKey();
        String when = player.lastRecordedAt() == null || player.lastRecordedAt().equals(LocalDateTime.MIN)
                ? "kein Datum"
                : DATE_FMT.format(player.lastRecordedAt()) + " · " + TIME_FMT.format(player.lastRecordedAt());
        return server + " · " + when;
    }

    private String buildRecordingPrimaryLabel(RecordingMetadataRepository.RecordingInfo rec) {
        // Only the start date is shown, so a recording that crosses midnight shows the end time
        // without its own date.
        return (this.isActiveRecording(rec) ? "● LIVE · " : "")
                + DATE_FMT.format(rec.startAt()) + " · " + TIME_FMT.format(rec.startAt())
                + " – " + TIME_FMT.format(rec.endAt());
    }

    private String buildRecordingSecondaryLabel(RecordingMetadataRepository.RecordingInfo rec) {
        // Joins server, a live marker, format, duration and a transcript marker with " · ". The
        // transcript check touches the file system for each visible row on every frame.
        List<String> parts = new ArrayList<>();
        parts.add(rec.serverKey());
        if (this.isActiveRecording(rec)) {
            parts.add("läuft gerade");
        }
        parts.add(rec.format());
        parts.add(this.formatDuration(Math.max(rec.durationMs(), this.durationFromTimestamps(rec))));
        if (rec.transcriptPath() != null && Files.isRegularFile(rec.transcriptPath())) {
            parts.add("Transcript");
        }
        return String.join(" · ", parts);
    }

    /**
     * The header shows the segment bounds while a waveform selection exists, otherwise the full
     * duration.
     */
    private String detailHeaderSubtitle() {
        RecordingMetadataRepository.RecordingInfo rec = this.selectedRecording();
        if (rec == null) {
            return "Timeline, Waveform und Transportsteuerung";
        }
        if (this.hasWaveformSelection()) {
            return displayPlayerName(rec.playerName())
                    + (this.isActiveRecording(rec) ? " · LIVE" : "")
                    + " · Segment "
                    + this.formatDuration(this.waveformSelectionStartMs)
                    + " – "
                    + this.formatDuration(this.waveformSelectionEndMs);
        }
        return displayPlayerName(rec.playerName())
                + (this.isActiveRecording(rec) ? " · LIVE" : "")
                + " · "
                + this.formatDuration(Math.max(rec.durationMs(), this.durationFromTimestamps(rec)));
    }

    private boolean isActiveRecording(RecordingMetadataRepository.RecordingInfo rec) {
        // Asks RecordingManager on every call, so live markers and colours update as soon as a
        // recording stops.
        return rec != null && RecordingManager.get().isRecordingActive(rec.audioPath());
    }

    private Path resolvePlaybackPath(RecordingMetadataRepository.RecordingInfo rec) {
        return rec == null ? null : RecordingManager.get().resolvePlaybackPath(rec.audioPath());
    }

    private long safeLastModifiedMs(Path path) {
        // Null, missing and unreadable paths all give Long.MIN_VALUE, the same value the clip
        // fields reset to, so two unknown times compare as equal.
        if (path == null) {
            return Long.MIN_VALUE;
        }
        try {
            return Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : Long.MIN_VALUE;
        } catch (IOException ignored) {
            return Long.MIN_VALUE;
        }
    }

    private String transcriptSubtitle() {
        if (this.transcriptLines.isEmpty()) {
            return "Kein Transcript geladen";
        }
        if (this.hasWaveformSelection()) {
            return this.transcriptLines.size() + " Zeilen – Segment aktiv";
        }
        return this.transcriptLines.size() + " Zeilen – Klick springt zur Zeitmarke";
    }

    private String displayPlayerName(String raw) {
        // Null, blank or UUID-only names all show the same "unknown player" label. This also feeds
        // the clipboard copies and the command placeholders.
        if (raw == null || raw.isBlank() || UUID_PATTERN.matcher(raw).matches()) {
            return "Unbekannter Spieler";
        }
        return raw;
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static boolean contains(int x, int y, int w, int h, double mouseX, double mouseY) {
        // Half-open test: the right and bottom edges are outside, so adjacent rows never both
        // claim a point.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    private int listIndexAt(double mouseY, Rect rect, int scrollOffset, int rowHeight, int size) {
        // The header is subtracted and the result divided by row height. With the panel at y=64,
        // mouse y=130 gives local 42, row 1, so the index is offset + 1. Points beyond the list
        // give -1.
        int localY = (int) mouseY - rect.y() - PANEL_HEADER_H;
        if (localY < 0) {
            return -1;
        }
        int idx = scrollOffset + (localY / rowHeight);
        return idx >= 0 && idx < size ? idx : -1;
    }

    private int visibleRows(Rect rect, int rowHeight) {
        // At least one row is reported even for a tiny panel. On the fixed canvas players show 23
        // rows and recordings 14.
        return Math.max(1, (rect.h() - PANEL_HEADER_H) / rowHeight);
    }

    private int visibleTranscriptRows(Rect rect) {
        return Math.max(1, (rect.h() - PANEL_HEADER_H) / TRANSCRIPT_ROW_H);
    }

    private int clampScroll(int value, int listSize, int visibleRows) {
        // The offset is limited to 0..size-visible, or to 0 when everything fits. For example, 30
        // players with 23 visible allow offsets 0 to 7.
        return Math.max(0, Math.min(value, Math.max(0, listSize - visibleRows)));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private double playbackFraction(long positionMs, long durationMs) {
        // A zero or negative duration gives 0 instead of dividing by zero. The result is clamped
        // to 0..1.
        if (durationMs <= 0L) {
            return 0.0D;
        }
        return clamp01((double) positionMs / durationMs);
    }

    private String formatDuration(long millis) {
        // Truncates to whole seconds, and hours appear only from one hour on: 3725000 ms gives
        // "1:02:05", 65000 ms gives "01:05", and negatives give "00:00".
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private String trim(String text, int maxWidth) {
        // Drops one character at a time from the end until text plus "..." fits, measuring each
        // candidate. If nothing fits, "..." is returned even when it is wider than maxWidth.
        if (text == null) {
            return "";
        }
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int len = text.length();
        while (len > 0 && this.font.width(text.substring(0, len) + ellipsis) > maxWidth) {
            len--;
        }
        return len <= 0 ? ellipsis : text.substring(0, len) + ellipsis;
    }

    private void drawMuted(GuiGraphicsExtractor ctx, String text, int x, int y) {
        // Muted text is always limited to the canvas width, not to the panel it sits in.
        ctx.text(this.font, this.trim(text, this.uiWidth() - MARGIN * 2), x, y, opaque(0x8B949E), false);
    }

    private void renderPanel(GuiGraphicsExtractor ctx, Rect rect, String title, String subtitle, int accentColor) {
        // The subtitle is right-aligned but never starts left of the title's X. Long subtitles are
        // trimmed to the panel width.
        ctx.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x7A090909);
        ctx.fill(rect.x(), rect.y(), rect.right(), rect.y() + PANEL_HEADER_H, 0xA0141414);
        ctx.fill(rect.x(), rect.y(), rect.x() + 2, rect.bottom(), opaque(accentColor));
        ctx.text(this.font, this.trim(title, rect.w() - 16), rect.x() + 8, rect.y() + 6, opaque(0xFFFFFF), false);
        if (subtitle != null && !subtitle.isBlank()) {
            int subtitleWidth = this.font.width(subtitle);
            ctx.text(this.font, this.trim(subtitle, rect.w() - 16), Math.max(rect.x() + 8, rect.right() - subtitleWidth - 8), rect.y() + 6, opaque(0x9AA5B1), false);
        }
    }

    private Layout layout() {
        // On the fixed canvas this gives: content height 688, players 300 wide, recordings
        // 1024×460, preview 675×220 at y=532, transcript 341 wide at x=1005, waveform 655×128 at
        // 332,590, and transport at y=724.
        int totalContentY = 64;
        int footerButtonsY = this.uiHeight() - 44;
        int footerInfoY = this.uiHeight() - 60;
        int contentBottom = footerInfoY - 8;
        int contentHeight = Math.max(180, contentBottom - totalContentY);

        int playerWidth = Math.max(220, Math.min(300, this.uiWidth() / 4));
        int rightX = MARGIN + playerWidth + GAP;
        int rightWidth = this.uiWidth() - MARGIN - rightX;
        int detailHeight = Math.max(160, Math.min(220, contentHeight / 2));
        int recordingsHeight = Math.max(120, contentHeight - detailHeight - GAP);

        int transcriptWidth = Math.max(220, Math.min(360, rightWidth / 3));
        int previewWidth = Math.max(240, rightWidth - transcriptWidth - GAP);

        Rect playersRect = new Rect(MARGIN, totalContentY, playerWidth, contentHeight);
        Rect recordingsRect = new Rect(rightX, totalContentY, rightWidth, recordingsHeight);
        Rect previewRect = new Rect(rightX, recordingsRect.bottom() + GAP, previewWidth, detailHeight);
        Rect transcriptRect = new Rect(previewRect.right() + GAP, previewRect.y(), rightWidth - previewWidth - GAP, detailHeight);
        Rect waveformRect = new Rect(previewRect.x() + 10, previewRect.y() + PANEL_HEADER_H + 34, previewRect.w() - 20, Math.max(52, previewRect.h() - 92));
        // The dropdown is sized for up to 8 options and hangs 2 px under its button, or under a
        // default spot before the button exists.
        int dropdownHeight = Math.min(MAX_DROPDOWN_ROWS, this.serverOptionCount()) * DROPDOWN_ROW_H;
        Rect dropdownPanelRect = this.serverDropdownButton == null
                ? new Rect(MARGIN, TOP_BAR_Y + TOP_BAR_H + 2, 180, dropdownHeight)
                : new Rect(this.serverDropdownButton.getX(), this.serverDropdownButton.getY() + this.serverDropdownButton.getHeight() + 2, this.serverDropdownButton.getWidth(), dropdownHeight);

        return new Layout(playersRect, recordingsRect, previewRect, transcriptRect, waveformRect, dropdownPanelRect, footerButtonsY, footerInfoY, previewRect.bottom() - 28);
    }

    private static int opaque(int rgb) {
        // Forces full alpha: 0x9AA5B1 becomes 0xFF9AA5B1.
        return 0xFF000000 | rgb;
    }

    private int uiWidth() {
        return UI_BASE_WIDTH;
    }

    private int uiHeight() {
        return UI_BASE_HEIGHT;
    }

    private float maxUiScale() {
        // This is the scale at which the whole canvas fits the window, floored at 0.35. A 960×540
        // GUI gives min(0.706, 0.659) = 0.659.
        return Math.max(0.35F, Math.min((float) this.width / this.uiWidth(), (float) this.height / this.uiHeight()));
    }

    private float effectiveUiScale() {
        // The configured scale is clamped to 0.7..1.35 and then capped by the fit scale, so the
        // canvas never overflows the window unless the 0.35 floor applies.
        float maxFitScale = this.maxUiScale();
        float manualScale = Math.max(0.7F, Math.min(1.35F, VcmConfig.get().browserUiScale));
        return Math.max(0.35F, Math.min(maxFitScale, manualScale));
    }

    private int uiOffsetX() {
        // Centres the scaled canvas: width 960 at scale 0.659 draws the canvas 896 wide, so the
        // offset is 32.
        return Math.round((this.width - this.uiWidth() * this.effectiveUiScale()) / 2.0F);
    }

    private int uiOffsetY() {
        return Math.round((this.height - this.uiHeight() * this.effectiveUiScale()) / 2.0F);
    }

    private double toUiX(double rawX) {
        // Inverse of the render transform: with offset 32 and scale 0.659, raw X 500 maps to about
        // 710.
        return (rawX - this.uiOffsetX()) / this.effectiveUiScale();
    }

    private double toUiY(double rawY) {
        return (rawY - this.uiOffsetY()) / this.effectiveUiScale();
    }

    private MouseButtonEvent toUiClick(MouseButtonEvent click) {
        // Keeps the button info and replaces only the coordinates, so the overridden handlers and
        // super see virtual positions.
        return new MouseButtonEvent(this.toUiX(click.x()), this.toUiY(click.y()), click.buttonInfo());
    }

    public void close() {
        // Playback is stopped so the audio line closes before the parent screen is shown.
        this.stopPlayback();
        Minecraft.getInstance().setScreenAndShow(this.parent);
    }

    @Override
    public void onClose() {
        // The platform's close path, such as the escape key, goes through the same cleanup.
        this.close();
    }

    private record Rect(int x, int y, int w, int h) {
        /**
         * Right and bottom are exclusive edges, consistent with the half-open contains test.
         */
        int right() {
            return this.x + this.w;
        }

        int bottom() {
            return this.y + this.h;
        }

        int centerY() {
            return this.y + this.h / 2;
        }

        boolean contains(double mouseX, double mouseY) {
            return RecordingBrowserScreen.contains(this.x, this.y, this.w, this.h, mouseX, mouseY);
        }
    }

    private boolean isExportRunning() {
        // A finished future counts as not running even before tick has read and cleared it.
        return this.exportFuture != null && !this.exportFuture.isDone();
    }

    private boolean isBrowserLoadRunning() {
        return this.browserLoadFuture != null && !this.browserLoadFuture.isDone();
    }

    private ExportResult runExport(ExportRequest request) {
        // This runs on the export worker. IOException is rethrown unchecked so the future
        // completes exceptionally, and tick shows the cause's message.
        try {
            Path output = request.segment()
                    ? ExportService.exportRecordingSegmentAsMp3(request.recording(), request.targetPath(), request.playerName(), request.startMs(), request.endMs())
                    : ExportService.exportRecordingsAsMp3(request.recordings(), request.targetPath(), request.playerName());
            return new ExportResult(output);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Snapshot built on the browser worker and applied in one step by applyBrowserLoad on the
     * client thread.
     */
    private record BrowserLoadResult(
            boolean fullRescan,
            String serverFilter,
            List<String> serverFilters,
            List<RecordingMetadataRepository.PlayerSummary> players,
            String selectedPlayerUuid,
            List<RecordingMetadataRepository.RecordingInfo> recordings,
            int selectedRecordingIndex
    ) {
    }

    /**
     * One record for both export kinds. The segment flag decides which fields are used, and the
     * unused ones hold -1, an empty list or null.
     */
    private record ExportRequest(
            boolean segment,
            List<RecordingMetadataRepository.RecordingInfo> recordings,
            RecordingMetadataRepository.RecordingInfo recording,
            Path targetPath,
            String playerName,
            long startMs,
            long endMs
    ) {
        static ExportRequest multi(List<RecordingMetadataRepository.RecordingInfo> recordings, Path targetPath, String playerName) {
            // List.copyOf takes an unmodifiable copy, so later changes to the range list do not
            // reach the worker.
            return new ExportRequest(false, List.copyOf(recordings), null, targetPath, playerName, -1L, -1L);
        }

        static ExportRequest segment(RecordingMetadataRepository.RecordingInfo recording, Path targetPath, String playerName, long startMs, long endMs) {
            return new ExportRequest(true, List.of(), recording, targetPath, playerName, startMs, endMs);
        }
    }

    private record ExportResult(Path outputPath) {
    }

    /**
     * Position is stored in virtual canvas coordinates, as received from mouseClicked.
     */
    private record PlayerContextMenu(String playerUuid, int x, int y) {
    }

    /**
     * Rectangles and row positions computed by layout(), shared by drawing, hit-testing and widget
     * placement.
     */
    private record Layout(Rect playersRect,
                          Rect recordingsRect,
                          Rect previewRect,
                          Rect transcriptRect,
                          Rect waveformRect,
                          Rect dropdownPanelRect,
                          int footerButtonsY,
                          int footerInfoY,
                          int transportY) {
    }

    /**
     * Offset in milliseconds from the recording start, used for seeking and for finding the
     * current line.
     */
    private record TranscriptLine(long offsetMs, String text) {
    }

    /**
     * Token and audio path let tick discard results that belong to an earlier selection.
     */
    private record TranscriptLoadResult(long token, Path audioPath, List<TranscriptLine> lines) {
    }
}
