/*
 * Builds a scrollable settings screen whose buttons, sliders and text fields write straight into
 * the VcmConfig object, with a fixed footer that shows the speech-to-text status. init places
 * every control at an unscrolled y and registers it through addScrollable. relayoutScrollWidgets
 * then moves each control up by scrollOffset and hides it outside the band from CONTENT_TOP to the
 * footer. Labels and section headers are not widgets; they are kept as positions and text and
 * drawn in extractRenderState with the same offset. Edits reach cfg at once, but VcmConfig.save
 * runs only from the save button, the connection test and the two STT mode and preset buttons.
 */
package net.zaldatix.voicechatmoderator.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.stt.SttManager;
import net.zaldatix.voicechatmoderator.client.stt.WhisperDownloadManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * VoiceChatModerator Config Screen mit Scroll-Support.
 */
public class VcmConfigScreen extends Screen {

    /**
     * Screen shown again by close, whether the user leaves with the save button or with Escape.
     */
    private final Screen parent;
    /**
     * Re-read in each init. The lambdas read this field, not a local copy, so after a rebuild they
     * act on whatever VcmConfig.get returned last.
     */
    private VcmConfig cfg;

    /**
     * Parallel to labelTexts: index i in both lists describes one label, so entries are only
     * appended together through addLabel.
     */
    private final List<Integer> labelPositions = new ArrayList<>();
    private final List<String> labelTexts = new ArrayList<>();
    private final List<SectionEntry> sectionEntries = new ArrayList<>();
    /**
     * Every scrolled widget with its position at zero scroll. The save button is not in this list
     * and stays fixed.
     */
    private final List<PositionedWidget> scrollWidgets = new ArrayList<>();
    /**
     * Pixels the content is shifted up, kept between 0 and contentHeight - visibleContentBottom().
     */
    private int scrollOffset = 0;
    /**
     * Screen y just below the last row at zero scroll. It counts from the top of the screen, as
     * visibleContentBottom does, so the two can be compared directly.
     */
    private int contentHeight = 0;

    private static final int COL_LEFT = 10;
    private static final int COL_RIGHT = 220;
    /**
     * One button row. A label with its field takes ROW_H + FIELD_LABEL_GAP = 36 px, because the
     * field sits 12 px under its label.
     */
    private static final int ROW_H = 24;
    private static final int BTN_W = 280;
    private static final int BTN_H = 20;
    /**
     * First content y and top edge of the visible band, below the title drawn at y 15.
     */
    private static final int CONTENT_TOP = 34;
    /**
     * Bottom strip for the scroll hint, four status lines and the save button. With a height of
     * 240, content is visible down to y 158.
     */
    private static final int FOOTER_RESERVED = 82;
    /**
     * Room for a section title and its subtitle, which is drawn 11 px lower, before the first
     * control of the section.
     */
    private static final int SECTION_GAP = 34;
    private static final int FIELD_LABEL_GAP = 12;

    public VcmConfigScreen(Screen parent) {
        super(Minecraft.getInstance(), Minecraft.getInstance().font, Component.literal("VoiceChatModerator – Einstellungen"));
        this.parent = parent;
    }

    /**
     * Builds the whole layout from scratch. This runs on first open, on resize and from
     * rebuildScreen, so every list and widget is cleared first to avoid duplicates. scrollOffset
     * is deliberately kept, so a rebuild stays at the same scroll position where the content
     * still reaches it.
     */
    @Override
    protected void init() {
        // Taken fresh on each build, so a rebuild shows values that applyPreset has just written.
        cfg = VcmConfig.get();
        labelPositions.clear();
        labelTexts.clear();
        sectionEntries.clear();
        scrollWidgets.clear();
        // This also removes the save button, which is added again further down.
        this.clearWidgets();
        int y = CONTENT_TOP;
        // Computed once per build. A resize re-runs init, so the column is centred again.
        int fieldX = fieldX();

        addSection(y, "Anzeige & Browser", "Overlay, Nametags und F7-UI");
        y += SECTION_GAP;

        addScrollable(Button.builder(Component.literal("Overlay: " + onOff(cfg.overlayEnabled)), btn -> {
            cfg.overlayEnabled = !cfg.overlayEnabled;
            btn.setMessage(Component.literal("Overlay: " + onOff(cfg.overlayEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Overlay-Position: " + anchorTitle(cfg.overlayAnchor)), btn -> {
            VcmConfig.OverlayAnchor[] vals = VcmConfig.OverlayAnchor.values();
            // Steps through the enum by ordinal and wraps, so the last constant goes back to the
            // first.
            cfg.overlayAnchor = vals[(cfg.overlayAnchor.ordinal() + 1) % vals.length];
            btn.setMessage(Component.literal("Overlay-Position: " + anchorTitle(cfg.overlayAnchor)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Nametag-Transkript: " + onOff(cfg.nametagEnabled)), btn -> {
            cfg.nametagEnabled = !cfg.nametagEnabled;
            btn.setMessage(Component.literal("Nametag-Transkript: " + onOff(cfg.nametagEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Kopf-Lautstärke-Meter: " + onOff(cfg.headMeterEnabled)), btn -> {
            cfg.headMeterEnabled = !cfg.headMeterEnabled;
            btn.setMessage(Component.literal("Kopf-Lautstärke-Meter: " + onOff(cfg.headMeterEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        // Writes cfg.overlayScale on every slider change. The 0.6–1.8 range appears as 60 % to 180
        // %.
        addScrollable(new PercentSlider(fieldX, y, BTN_W, BTN_H, "Overlay-Größe",
                cfg.overlayScale, 0.6f, 1.8f, value -> cfg.overlayScale = value), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Overlay-Filter: " + overlayFilterTitle(cfg.overlayFilterMode)), btn -> {
            VcmConfig.OverlayFilterMode[] vals = VcmConfig.OverlayFilterMode.values();
            cfg.overlayFilterMode = vals[(cfg.overlayFilterMode.ordinal() + 1) % vals.length];
            btn.setMessage(Component.literal("Overlay-Filter: " + overlayFilterTitle(cfg.overlayFilterMode)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Aufnahme: " + onOff(cfg.recordingEnabled)), btn -> {
            cfg.recordingEnabled = !cfg.recordingEnabled;
            btn.setMessage(Component.literal("Aufnahme: " + onOff(cfg.recordingEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(Button.builder(Component.literal("Audio-Format: " + cfg.audioFormat.name()), btn -> {
            // Flips between the two formats only; any value other than WAV becomes WAV.
            cfg.audioFormat = cfg.audioFormat == VcmConfig.AudioFormat.WAV ? VcmConfig.AudioFormat.MP3 : VcmConfig.AudioFormat.WAV;
            btn.setMessage(Component.literal("Audio-Format: " + cfg.audioFormat.name()));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addScrollable(new PercentSlider(fieldX, y, BTN_W, BTN_H, "F7-UI-Größe",
                cfg.browserUiScale, 0.7f, 1.35f, value -> cfg.browserUiScale = value), y);
        y += ROW_H;

        addLabel(y, "Playerinfo-Befehl (%player%, %uuid%)");
        // The field goes FIELD_LABEL_GAP below the label at y, and is registered at that lower y.
        EditBox playerInfoField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("/playerinfo %player%"));
        playerInfoField.setMaxLength(256);
        playerInfoField.setSuggestion("/playerinfo %player%");
        playerInfoField.setValue(cfg.playerInfoCommandTemplate);
        // The responder is attached after setValue, so filling in the stored value does not write
        // it back into cfg.
        playerInfoField.setResponder(val -> cfg.playerInfoCommandTemplate = val);
        addScrollable(playerInfoField, y + FIELD_LABEL_GAP);
        y += ROW_H + FIELD_LABEL_GAP;

        addSection(y, "Speech-to-Text", "Backend, Sprache und Verbindung");
        y += SECTION_GAP;

        addScrollable(Button.builder(Component.literal("STT: " + onOff(cfg.sttEnabled)), btn -> {
            cfg.sttEnabled = !cfg.sttEnabled;
            btn.setMessage(Component.literal("STT: " + onOff(cfg.sttEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        // Cycling the mode also calls applyPreset(false), which turns STT on and fills only blank
        // settings. The rebuild then shows the mode-specific fields, so the label is not updated
        // here.
        addScrollable(Button.builder(Component.literal("STT-Modus: " + modeTitle(cfg.sttMode)), btn -> {
            VcmConfig.SttMode[] vals = VcmConfig.SttMode.values();
            cfg.sttMode = vals[(cfg.sttMode.ordinal() + 1) % vals.length];
            applyPreset(false);
            rebuildScreen();
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        // Unlike the mode button, this calls applyPreset(true), which overwrites the language and
        // mode settings with the preset values.
        addScrollable(Button.builder(Component.literal(presetTitle(cfg.sttMode)), btn -> {
            applyPreset(true);
            rebuildScreen();
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        // Saves and re-initialises SttManager before the asynchronous test. Its outcome shows in
        // the footer status line, which is read from SttManager each frame.
        addScrollable(Button.builder(Component.literal("STT-Verbindung testen"), btn -> {
            VcmConfig.save();
            SttManager.get().init();
            SttManager.get().testConnectionAsync();
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addLabel(y, "STT-Sprache (z. B. de, en)");
        EditBox langField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Sprache"));
        langField.setSuggestion("de");
        langField.setValue(cfg.sttLanguage);
        langField.setResponder(val -> cfg.sttLanguage = val);
        addScrollable(langField, y + FIELD_LABEL_GAP);
        y += ROW_H + FIELD_LABEL_GAP;

        // Only one of the three mode blocks below adds fields, because the exhaustive switches in
        // this class show that SttMode has exactly DIRECT, APP and API.
        if (cfg.sttMode == VcmConfig.SttMode.DIRECT) {
            String[] models = {"tiny", "base", "small"};
            String[] modelLabels = {"tiny (~75 MB)", "base (~142 MB)", "small (~466 MB)"};
            // An unknown or missing model name shows the "base" label (index 1) but leaves cfg
            // unchanged. modelIdx is used only for this initial label.
            int modelIdx = List.of(models).indexOf(cfg.whisperModelName);
            if (modelIdx < 0) modelIdx = 1;

            addScrollable(Button.builder(Component.literal("DIRECT-Modell: " + modelLabels[modelIdx]), btn -> {
                // Looks the name up again on each click, so an unknown name gives -1 and wraps to
                // index 0 ("tiny"). For example, "small" at index 2 becomes (2+1) % 3 = 0.
                int idx = List.of(models).indexOf(cfg.whisperModelName);
                idx = (idx + 1) % models.length;
                cfg.whisperModelName = models[idx];
                btn.setMessage(Component.literal("DIRECT-Modell: " + modelLabels[idx]));
            }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
            y += ROW_H;

            addScrollable(Button.builder(Component.literal("Whisper Auto-Download: " + onOff(cfg.autoDownloadWhisper)), btn -> {
                cfg.autoDownloadWhisper = !cfg.autoDownloadWhisper;
                btn.setMessage(Component.literal("Whisper Auto-Download: " + onOff(cfg.autoDownloadWhisper)));
            }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
            y += ROW_H;
        }

        if (cfg.sttMode == VcmConfig.SttMode.APP) {
            addLabel(y, "Lokaler STT-Dienst (APP-URL)");
            EditBox sidecarField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("URL"));
            sidecarField.setMaxLength(256);
            sidecarField.setSuggestion("http://127.0.0.1:8178");
            sidecarField.setValue(cfg.sidecarUrl);
            sidecarField.setResponder(val -> cfg.sidecarUrl = val);
            addScrollable(sidecarField, y + FIELD_LABEL_GAP);
            y += ROW_H + FIELD_LABEL_GAP;
        }

        if (cfg.sttMode == VcmConfig.SttMode.API) {
            addLabel(y, "Externe API-URL");
            EditBox remoteField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("URL"));
            remoteField.setMaxLength(256);
            remoteField.setSuggestion("https://api.groq.com/openai/v1/audio/transcriptions");
            remoteField.setValue(cfg.remoteUrl);
            remoteField.setResponder(val -> cfg.remoteUrl = val);
            addScrollable(remoteField, y + FIELD_LABEL_GAP);
            y += ROW_H + FIELD_LABEL_GAP;

            addLabel(y, "API-Token / Key");
            EditBox tokenField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Token"));
            tokenField.setMaxLength(256);
            tokenField.setSuggestion("optional / API-Key");
            tokenField.setValue(cfg.remoteAuthToken);
            tokenField.setResponder(val -> cfg.remoteAuthToken = val);
            addScrollable(tokenField, y + FIELD_LABEL_GAP);
            y += ROW_H + FIELD_LABEL_GAP;

            addLabel(y, "API-Modell");
            EditBox modelField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Model"));
            modelField.setMaxLength(128);
            modelField.setSuggestion("whisper-large-v3-turbo oder leer");
            modelField.setValue(cfg.remoteModel);
            modelField.setResponder(val -> cfg.remoteModel = val);
            addScrollable(modelField, y + FIELD_LABEL_GAP);
            y += ROW_H + FIELD_LABEL_GAP;
        }

        addSection(y, "Datenbereinigung", "Automatisches Löschen alter Aufnahmen");
        y += SECTION_GAP;

        addScrollable(Button.builder(Component.literal("Auto-Purge: " + onOff(cfg.purgeEnabled)), btn -> {
            cfg.purgeEnabled = !cfg.purgeEnabled;
            btn.setMessage(Component.literal("Auto-Purge: " + onOff(cfg.purgeEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addLabel(y, "Aufnahmen löschen nach Tagen");
        EditBox purgeField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Tage"));
        purgeField.setSuggestion("3");
        purgeField.setValue(String.valueOf(cfg.purgeAfterDays));
        // Parse errors such as "" or "3x", and numbers too large for an int, are ignored, and cfg
        // keeps its last valid value. "0" and "-5" are stored as 1.
        purgeField.setResponder(val -> {
            try {
                cfg.purgeAfterDays = Math.max(1, Integer.parseInt(val));
            } catch (NumberFormatException ignored) {
            }
        });
        addScrollable(purgeField, y + FIELD_LABEL_GAP);
        y += ROW_H + FIELD_LABEL_GAP;

        addLabel(y, "Prüfintervall (Minuten)");
        EditBox purgeIntervalField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Intervall"));
        purgeIntervalField.setSuggestion("60");
        purgeIntervalField.setValue(String.valueOf(cfg.purgeCheckIntervalMinutes));
        purgeIntervalField.setResponder(val -> {
            try {
                cfg.purgeCheckIntervalMinutes = Math.max(1, Integer.parseInt(val));
            } catch (NumberFormatException ignored) {
            }
        });
        addScrollable(purgeIntervalField, y + FIELD_LABEL_GAP);
        y += ROW_H + FIELD_LABEL_GAP;

        addSection(y, "Automationen", "Auto-Command beim Serverwechsel");
        y += SECTION_GAP;

        addScrollable(Button.builder(Component.literal("Auto-AntiCheat: " + onOff(cfg.autoAnticheatEnabled)), btn -> {
            cfg.autoAnticheatEnabled = !cfg.autoAnticheatEnabled;
            btn.setMessage(Component.literal("Auto-AntiCheat: " + onOff(cfg.autoAnticheatEnabled)));
        }).bounds(fieldX, y, BTN_W, BTN_H).build(), y);
        y += ROW_H;

        addLabel(y, "AntiCheat-Befehl");
        EditBox anticheatCommandField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("/grim alerts"));
        anticheatCommandField.setMaxLength(256);
        anticheatCommandField.setSuggestion("/grim alerts");
        anticheatCommandField.setValue(cfg.autoAnticheatCommand);
        anticheatCommandField.setResponder(val -> cfg.autoAnticheatCommand = val);
        addScrollable(anticheatCommandField, y + FIELD_LABEL_GAP);
        y += ROW_H + FIELD_LABEL_GAP;

        addLabel(y, "Command-Cooldown (Sekunden)");
        EditBox anticheatCooldownField = new EditBox(font, fieldX, y + FIELD_LABEL_GAP, BTN_W, BTN_H, Component.literal("Cooldown"));
        anticheatCooldownField.setSuggestion("10");
        anticheatCooldownField.setValue(String.valueOf(cfg.autoAnticheatCooldownSeconds));
        anticheatCooldownField.setResponder(val -> {
            try {
                cfg.autoAnticheatCooldownSeconds = Math.max(1, Integer.parseInt(val));
            } catch (NumberFormatException ignored) {
            }
        });
        addScrollable(anticheatCooldownField, y + FIELD_LABEL_GAP);
        // The last field gets 10 px of bottom padding in place of FIELD_LABEL_GAP, so scrolling to
        // the end leaves a little space under it.
        y += ROW_H + 10;

        contentHeight = y;
        // A kept offset past the new content's end, after a resize or a mode with fewer fields,
        // is clamped to it.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - visibleContentBottom()));

        // Fixed button centred at the bottom: 160 px wide, with its left edge at width/2 - 80 and
        // its top at height - 28.
        this.addRenderableWidget(Button.builder(Component.literal("Speichern, anwenden & zurück"), btn -> {
            VcmConfig.save();
            SttManager.get().init();
            this.close();
        }).bounds(this.width / 2 - 80, this.height - 28, 160, BTN_H).build());

        // Runs after the clamp, so the widgets start at the kept scroll position and not at their
        // base y.
        relayoutScrollWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // super runs first, so the text below is added after the widgets.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        ctx.centeredText(this.font, this.title, this.width / 2, 15, 0xFFFFFFFF);

        for (SectionEntry section : sectionEntries) {
            int sy = section.y() - scrollOffset;
            // Skips a header only when its 22 px block lies wholly above CONTENT_TOP or begins
            // below the band. A header that only partly overlaps the band is still drawn.
            if (sy + 22 < CONTENT_TOP || sy > this.height - FOOTER_RESERVED) continue;
            int left = fieldX();
            int right = left + BTN_W;
            // Two short 44 px rules at the outer ends of the field column frame the centred
            // section title.
            ctx.fill(left, sy + 8, left + 44, sy + 9, 0x66FFFFFF);
            ctx.fill(right - 44, sy + 8, right, sy + 9, 0x66FFFFFF);
            ctx.centeredText(this.font, Component.literal(section.title()), this.width / 2, sy, 0xFFF4F7FB);
            // addSection stores a missing subtitle as "", so isBlank is safe here and skips the
            // second line.
            if (!section.subtitle().isBlank()) {
                ctx.centeredText(this.font, Component.literal(section.subtitle()), this.width / 2, sy + 11, 0xFF8B949E);
            }
        }

        for (int i = 0; i < labelPositions.size(); i++) {
            int ly = labelPositions.get(i) - scrollOffset;
            if (ly + 20 < CONTENT_TOP || ly > this.height - FOOTER_RESERVED) continue;
            ctx.text(this.font, labelTexts.get(i), fieldX(), ly, 0xFFAAAAAA, false);
        }

        // Shown only when scrolling can change anything, which is the same condition mouseScrolled
        // uses for maxScroll > 0.
        if (contentHeight > visibleContentBottom()) {
            ctx.centeredText(this.font, Component.literal("Mausrad: weitere Einstellungen"), this.width / 2, this.height - 70, 0xFF888888);
        }

        SttManager stt = SttManager.get();
        WhisperDownloadManager dm = WhisperDownloadManager.get();
        WhisperDownloadManager.DownloadState dlState = dm.getState();

        String pathLine = "Pfad: " + modeTitle(cfg.sttMode) + (cfg.sttEnabled ? "" : " (derzeit aus)");
        String statusLine;
        // While a Whisper download or extraction runs, its progress replaces the STT connection
        // status in the last footer line.
        if (dlState == WhisperDownloadManager.DownloadState.DOWNLOADING_BINARY
                || dlState == WhisperDownloadManager.DownloadState.DOWNLOADING_MODEL
                || dlState == WhisperDownloadManager.DownloadState.EXTRACTING) {
            // Progress is treated as a fraction from 0 to 1. For example, 0.426 gives pct 42 and a
            // green bar 85 px wide out of 200.
            int pct = (int) (dm.getProgress() * 100);
            // The § prefixes are Minecraft colour codes: §e yellow, §c red, §a green and §7 grey.
            statusLine = "§e⬇ " + dm.getStatusMessage() + " " + pct + "%";

            int barW = 200, barX = this.width / 2 - barW / 2, barY = this.height - 26;
            ctx.fill(barX, barY, barX + barW, barY + 4, 0xFF333333);
            ctx.fill(barX, barY, barX + (int) (barW * dm.getProgress()), barY + 4, 0xFF55FF55);
        } else if (dlState == WhisperDownloadManager.DownloadState.ERROR) {
            statusLine = "§c✗ Download-Fehler: " + dm.getErrorMessage();
        } else {
            statusLine = switch (stt.connectionState()) {
                // A negative response time means no time has been measured, so the " ms" suffix is
                // left out.
                case READY -> stt.lastResponseTimeMs() >= 0
                        ? "§a✓ " + stt.backendName() + " – " + stt.statusDetail() + " (" + stt.lastResponseTimeMs() + " ms)"
                        : "§a✓ " + stt.backendName() + " – " + stt.statusDetail();
                case CHECKING, STARTING -> "§e… " + stt.statusDetail();
                // Prefers the specific error text and falls back to statusDetail when no error
                // text is set.
                case ERROR -> "§c✗ " + (stt.lastError().isBlank() ? stt.statusDetail() : stt.lastError());
                case DISABLED -> "§7STT ist ausgeschaltet";
            };
        }
        String hintLine = modeHint(cfg.sttMode);
        // After a successful handshake, the preset summary is replaced by the current connection
        // detail.
        String extraLine = stt.lastHandshakeTimeMs() > 0
                ? "Letzter Verbindungstest: aktiv – " + stt.statusDetail()
                : "Preset: " + presetSummary(cfg.sttMode);

        // The four footer lines sit at fixed distances from the bottom (54, 42, 30 and 18 px),
        // inside FOOTER_RESERVED, under the scroll hint at 70.
        ctx.centeredText(this.font, Component.literal(pathLine), this.width / 2, this.height - 54, 0xFFAAAAAA);
        ctx.centeredText(this.font, Component.literal(hintLine), this.width / 2, this.height - 42, 0xFF888888);
        ctx.centeredText(this.font, Component.literal(extraLine), this.width / 2, this.height - 30, 0xFF888888);
        ctx.centeredText(this.font, Component.literal(statusLine), this.width / 2, this.height - 18, 0xFFAAAAAA);
    }

    public void close() {
        // Does not save, so changes made in this session are written only when another path calls
        // VcmConfig.save.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    public void onClose() {
        // Escape goes through close as well, without saving.
        this.close();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Zero when all content fits, and then the event is passed on to super.
        int maxScroll = Math.max(0, contentHeight - visibleContentBottom());
        if (maxScroll > 0) {
            // Each wheel step moves 16 px, and scrolling up (a positive amount) lowers the offset.
            // For example, an offset of 40 with verticalAmount -2 becomes 72, capped at maxScroll.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.round(verticalAmount * 16)));
            relayoutScrollWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Saves before rebuilding, so the values chosen so far are written before init re-reads the
     * config and shows the fields of the current mode; init keeps the scroll position and clamps
     * it.
     */
    private void rebuildScreen() {
        VcmConfig.save();
        init();
    }

    private void addLabel(int y, String text) {
        labelPositions.add(y);
        labelTexts.add(text);
    }

    private void addSection(int y, String title, String subtitle) {
        // Replaces a null subtitle with "", so the render loop can call isBlank without a null
        // check.
        sectionEntries.add(new SectionEntry(y, title, subtitle == null ? "" : subtitle));
    }

    /**
     * Records the widget's current x and the given unscrolled y, so the widget must already be
     * placed at its content position when it is passed in.
     */
    private <T extends AbstractWidget> T addScrollable(T widget, int baseY) {
        this.addRenderableWidget(widget);
        scrollWidgets.add(new PositionedWidget(widget, widget.getX(), baseY));
        return widget;
    }

    private void relayoutScrollWidgets() {
        int top = CONTENT_TOP;
        int bottom = visibleContentBottom();
        for (PositionedWidget positioned : scrollWidgets) {
            int drawY = positioned.baseY() - scrollOffset;
            positioned.widget().setPosition(positioned.baseX(), drawY);
            // A widget stays visible while any part of a 20 px row overlaps the band. With
            // CONTENT_TOP 34, a widget at drawY 15 is still shown, since 15 + 20 ≥ 34. Hidden
            // widgets are neither drawn nor clickable.
            positioned.widget().visible = drawY + 20 >= top && drawY <= bottom;
        }
    }

    private int visibleContentBottom() {
        // Last visible content y; anything lower is left to the footer.
        return this.height - FOOTER_RESERVED;
    }

    private int fieldX() {
        // Centres the 280 px column. A width of 400 gives 60, while a width of 260 would give -10
        // and is raised to 20.
        return Math.max(20, this.width / 2 - BTN_W / 2);
    }

    /**
     * Always turns STT on. With force false it fills only null or blank values, keeping user
     * input; with force true it overwrites them. DIRECT turns auto-download on in both cases.
     */
    private void applyPreset(boolean force) {
        cfg.sttEnabled = true;
        if (force || cfg.sttLanguage == null || cfg.sttLanguage.isBlank()) {
            cfg.sttLanguage = "de";
        }
        switch (cfg.sttMode) {
            case DIRECT -> {
                cfg.autoDownloadWhisper = true;
                if (force || cfg.whisperModelName == null || cfg.whisperModelName.isBlank()) {
                    cfg.whisperModelName = "base";
                }
            }
            case APP -> {
                if (force || cfg.sidecarUrl == null || cfg.sidecarUrl.isBlank()) {
                    cfg.sidecarUrl = "http://127.0.0.1:8178";
                }
            }
            case API -> {
                if (force || cfg.remoteUrl == null || cfg.remoteUrl.isBlank()) {
                    cfg.remoteUrl = "https://api.groq.com/openai/v1/audio/transcriptions";
                }
                if (force || cfg.remoteModel == null || cfg.remoteModel.isBlank()) {
                    cfg.remoteModel = "whisper-large-v3-turbo";
                }
            }
        }
    }

    /**
     * Shared by the mode button and the footer's path line.
     */
    private static String modeTitle(VcmConfig.SttMode mode) {
        return switch (mode) {
            case DIRECT -> "DIRECT · lokal eingebettet";
            case APP -> "APP · lokale Begleit-App";
            case API -> "API · extern / Groq / self-hosted";
        };
    }

    private static String overlayFilterTitle(VcmConfig.OverlayFilterMode mode) {
        return switch (mode) {
            case ALL_PLAYERS -> "Alle Spieler";
            case VOICECHAT_PLAYERS -> "VoiceChat-Spieler";
            case HEARING_RANGE -> "Hörreichweite";
        };
    }

    private static String anchorTitle(VcmConfig.OverlayAnchor anchor) {
        return switch (anchor) {
            case TOP_LEFT -> "Oben links";
            case TOP_RIGHT -> "Oben rechts";
            case BOTTOM_LEFT -> "Unten links";
            case BOTTOM_RIGHT -> "Unten rechts";
        };
    }

    private static String onOff(boolean enabled) {
        return enabled ? "EIN" : "AUS";
    }

    private static String presetTitle(VcmConfig.SttMode mode) {
        return switch (mode) {
            case DIRECT -> "Null-Setup-Preset anwenden";
            case APP -> "Lokalen Dienst-Preset anwenden";
            case API -> "Groq/API-Preset anwenden";
        };
    }

    /**
     * Footer text that repeats the values applyPreset writes for each mode, so the two must change
     * together.
     */
    private static String presetSummary(VcmConfig.SttMode mode) {
        return switch (mode) {
            case DIRECT -> "Auto-Download an, Modell base, Sprache de";
            case APP -> "URL http://127.0.0.1:8178, Sprache de";
            case API -> "Groq-URL + whisper-large-v3-turbo, Sprache de";
        };
    }

    /**
     * Footer hint line for the selected mode, drawn 42 px above the bottom.
     */
    private static String modeHint(VcmConfig.SttMode mode) {
        return switch (mode) {
            case DIRECT -> "Sofort startklar: eingebettetes whisper.cpp, frühe Preview-Texte, final bei Silence.";
            case APP -> "Empfohlen für starke lokale Hardware: lokalen Dienst starten und als Basis-URL http://127.0.0.1:8178 eintragen.";
            case API -> "Für Groq oder self-hosted Endpunkte: vollständige URL, Token und optional Modell setzen.";
        };
    }

    /**
     * Maps the slider's internal 0–1 position onto [min, max], labels it as a percentage of the
     * real value and passes the real value to the consumer on each change.
     */
    private final class PercentSlider extends AbstractSliderButton {
        private final String title;
        private final float min;
        private final float max;
        private final Consumer<Float> consumer;

        private PercentSlider(int x, int y, int width, int height, String title, float initialValue, float min, float max, Consumer<Float> consumer) {
            // The base class takes the normalised start position. A stored value outside the range
            // is clamped for the display only, and cfg changes once the slider is moved.
            super(x, y, width, height, Component.empty(), normalize(initialValue, min, max));
            this.title = title;
            this.min = min;
            this.max = max;
            this.consumer = consumer;
            // Called after the fields are set, because the base constructor received an empty
            // message and title is only available now.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // For example, an overlay scale of 1.25 shows as "Overlay-Größe: 125%".
            this.setMessage(Component.literal(this.title + ": " + Math.round(this.currentValue() * 100) + "%"));
        }

        @Override
        protected void applyValue() {
            // Called by the base slider when its value changes. It pushes the mapped value into
            // cfg, then refreshes the label.
            this.consumer.accept(this.currentValue());
            this.updateMessage();
        }

        private float currentValue() {
            // For example, a position of 0.5 with min 0.6 and max 1.8 gives 0.6 + 0.5 × 1.2 = 1.2.
            return this.min + (float) this.value * (this.max - this.min);
        }

        /**
         * Inverse of currentValue, after clamping. For example, 1.0 in 0.6–1.8 gives 0.4 / 1.2 ≈
         * 0.333. The 0.0001 floor avoids dividing by zero when min equals max.
         */
        private static double normalize(float value, float min, float max) {
            float clamped = Math.max(min, Math.min(max, value));
            return (clamped - min) / Math.max(0.0001f, max - min);
        }
    }

    /**
     * A widget with its coordinates at zero scroll; relayoutScrollWidgets derives the drawn y from
     * baseY.
     */
    private record PositionedWidget(AbstractWidget widget, int baseX, int baseY) {
    }

    /**
     * A section header's unscrolled y with its title and a non-null subtitle.
     */
    private record SectionEntry(int y, String title, String subtitle) {
    }
}
