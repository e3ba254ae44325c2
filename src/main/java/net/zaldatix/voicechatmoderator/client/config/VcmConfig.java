package net.zaldatix.voicechatmoderator.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side configuration (persisted as JSON in config/voicechatmoderator.json).
 */
public class VcmConfig {
    private static final Logger LOG = LoggerFactory.getLogger("VCM/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("voicechatmoderator.json");
    /**
     * Created on the first get(), which calls load().
     */
    private static VcmConfig INSTANCE;

    // ── Enums ─────────────────────────────────────────────────────────────────

    public enum OverlayAnchor { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    public enum OverlayFilterMode { ALL_PLAYERS, VOICECHAT_PLAYERS, HEARING_RANGE }

    /** Aufnahmeformat. */
    public enum AudioFormat { WAV, MP3 }

    /**
     * Whisper-Backend.
     *
     * <ul>
     *   <li>{@link #DIRECT} — Whisper läuft lokal.</li>
     *   <li>{@link #APP} — Whisper läuft als separate Sidecar-App, erreichbar über {@code sidecarUrl}.</li>
     *   <li>{@link #API} — Audio wird an einen Remote-Endpunkt ({@code remoteUrl}) gesendet.</li>
     * </ul>
     */
    public enum SttMode { DIRECT, APP, API }

    // ── Overlay / Liste ───────────────────────────────────────────────────────
    public boolean              overlayEnabled        = true;
    public OverlayAnchor        overlayAnchor         = OverlayAnchor.TOP_LEFT;
    public int                  overlayX              = 6;
    public int                  overlayY              = 6;
    public float                overlayScale          = 1.0f;
    public OverlayFilterMode    overlayFilterMode     = OverlayFilterMode.VOICECHAT_PLAYERS;
    public int                  overlayMaxEntries     = 50;
    public int                  overlayLingerMs       = 10000;
    public float                hearingRangeFallbackBlocks = 48.0f;

    // ── Nametag / Head Meter ─────────────────────────────────────────────────
    public boolean nametagEnabled = true;
    public boolean headMeterEnabled = true;
    public int     nametagMaxChars  = 60;
    public int     nametagLingerMs  = 10000;

    // ── Recording ─────────────────────────────────────────────────────────────
    public boolean        recordingEnabled  = true;
    public AudioFormat    audioFormat       = AudioFormat.WAV;

    // ── Browser ────────────────────────────────────────────────────────────────
    /**
     * UI-Skalierung für den Aufnahme-Browser-Screen.
     * 1.0 = Standardgröße.
     */
    public float browserUiScale = 1.0f;

    /**
     * Command template used when opening a player from the browser.
     */
    public String playerInfoCommandTemplate = "/playerinfo %player%";

    // ── STT / Whisper ─────────────────────────────────────────────────────────
    public boolean          sttEnabled         = true;
    /**
     * migrate() resets a null sttMode to APP, which matches this default. An unknown legacy string
     * instead keeps Gson's value, or DIRECT if that is null.
     */
    public SttMode          sttMode            = SttMode.APP;
    /** Whisper automatisch herunterladen wenn aktiviert. */
    public boolean          autoDownloadWhisper = true;
    /** Version des whisper.cpp Binaries. Leer oder älter als die Mindestversion wird auf diese gesetzt. */
    public String           whisperBinaryVersion = MIN_WHISPER_VERSION;
    /** Whisper-Modell (z.B. "tiny", "base", "small", "medium"). */
    public String           whisperModelName     = "base";
    /** Pfad zur whisper.cpp Binary. */
    public String           whisperCppPath    = "";
    /** Pfad zur Modell-Datei. */
    public String           whisperModelPath  = "";
    /** URL der lokalen Sidecar-App. */
    public String           sidecarUrl        = "http://127.0.0.1:8178";
    /** URL des Remote-Whisper-Endpunkts für API-Modus. */
    public String           remoteUrl         = "";
    /** Auth-Token für den Remote-Endpunkt. */
    public String           remoteAuthToken   = "";
    /** Modellname für den Remote-Endpunkt. */
    public String           remoteModel       = "";
    /** Transkriptionssprache (ISO 639-1, z.B. "de", "en"). */
    public String           sttLanguage       = "de";

    // ── Persistenz / Purge ───────────────────────────────────────────────────
    /** Aktiviert automatische Löschung alter Aufnahmen. */
    public boolean purgeEnabled = true;
    /** Löscht Aufnahmen älter als X Tage. */
    public int purgeAfterDays = 3;
    /** Prüfintervall in Minuten, solange das Spiel läuft. */
    public int purgeCheckIntervalMinutes = 60;

    /** Letztes Export-Verzeichnis (Ordner-Dialog). */
    public String lastExportDirectory = "";

    // ── Auto AntiCheat Check ────────────────────────────────────────────────
    /** Sendet regelmäßig einen konfigurierbaren Anticheat-Befehl an den Server. */
    public boolean autoAnticheatEnabled = false;
    /** Befehl, der zyklisch ausgeführt wird. */
    public String autoAnticheatCommand = "/grim alerts";
    /** Mindestabstand zwischen zwei automatischen AntiCheat-Abfragen. */
    public int autoAnticheatCooldownSeconds = 20;

    // ── Key Bindings ──────────────────────────────────────────────────────────
    public int keyToggleOverlay  = -1;
    public int keyOpenBrowser    = -1;
    public int keyToggleRecording = -1;

    // ── Load / Save ───────────────────────────────────────────────────────────

    public static VcmConfig get() {
        if (INSTANCE == null) load();
        return INSTANCE;
    }

    public static void load() {
        if (Files.exists(CONFIG_PATH)) {
            try {
                String json = Files.readString(CONFIG_PATH);
                // Raw JSON für Migration prüfen (bevor Gson den alten Enum-String still verschluckt)
                JsonObject raw = null;
                // If the text is not a JSON object, raw stays null. The legacy sttMode mapping and
                // the headMeterEnabled check are then skipped.
                try { raw = JsonParser.parseString(json).getAsJsonObject(); } catch (Exception ignored) {}
                // Gson turns an enum name it does not know into null. The raw tree still holds the
                // original string for migrate().
                INSTANCE = GSON.fromJson(json, VcmConfig.class);
                // An empty file makes fromJson return null.
                if (INSTANCE == null) INSTANCE = new VcmConfig();
                LOG.info("Config loaded from {}", CONFIG_PATH);
                // May save straight away. INSTANCE is already set, so save() does not load again.
                INSTANCE.migrate(raw);
            } catch (IOException | JsonParseException | NumberFormatException e) {
                // Malformed JSON and values of the wrong type end here too.
                LOG.error("Failed to read config, using defaults", e);
                INSTANCE = new VcmConfig();
            }
        } else {
            INSTANCE = new VcmConfig();
            // The first run writes a full default file. INSTANCE is set first, so get() inside
            // save() does not call load() again.
            save();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(get()));
            LOG.info("Config saved to {}", CONFIG_PATH);
        } catch (IOException e) {
            LOG.error("Failed to write config", e);
        }
    }

    /**
     * Migriert veraltete Config-Werte auf aktuelle Defaults.
     * Wird nach jedem Laden aufgerufen.
     */
    private void migrate(JsonObject raw) {
        boolean dirty = false;

        // ── SttMode: Legacy-Werte aus dem rohen JSON abbilden ─────────────────
        // LOCAL → DIRECT, SIDECAR → APP, REMOTE → API, DISABLED → DIRECT.
        if (raw != null && raw.has("sttMode") && raw.get("sttMode").isJsonPrimitive()) {
            String rawMode = raw.get("sttMode").getAsString();
            // The result is never null, so the null guard below only acts when raw is missing or
            // sttMode is not a primitive.
            SttMode migratedMode = switch (rawMode) {
                case "LOCAL", "DIRECT" -> SttMode.DIRECT;
                case "SIDECAR", "APP" -> SttMode.APP;
                case "REMOTE", "API" -> SttMode.API;
                case "DISABLED" -> SttMode.DIRECT;
                default -> sttMode != null ? sttMode : SttMode.DIRECT;
            };
            if (sttMode != migratedMode) {
                sttMode = migratedMode;
                dirty = true;
            }

            // Legacy "DISABLED" im sttMode-Feld: STT über sttEnabled abschalten.
            if ("DISABLED".equals(rawMode) && sttEnabled) {
                sttEnabled = false;
                dirty = true;
            }
        }

        // sttMode null-Guard
        if (sttMode == null) { sttMode = SttMode.APP; dirty = true; }

        // whisperBinaryVersion standardmäßig auf Mindestversion setzen
        if (whisperBinaryVersion == null || whisperBinaryVersion.isBlank()) {
            whisperBinaryVersion = MIN_WHISPER_VERSION; dirty = true;
        }

        // whisperModelName Standard auf "base"
        if (whisperModelName == null || whisperModelName.isBlank()) {
            whisperModelName = "base"; dirty = true;
        }

        // Null-Guards und Defaults für ungültige Werte
        if (whisperCppPath   == null) { whisperCppPath   = ""; dirty = true; }
        if (whisperModelPath == null) { whisperModelPath = ""; dirty = true; }
        if (sidecarUrl       == null || sidecarUrl.isBlank()) { sidecarUrl = "http://127.0.0.1:8178"; dirty = true; }
        if (remoteUrl        == null) { remoteUrl        = ""; dirty = true; }
        if (remoteAuthToken  == null) { remoteAuthToken  = ""; dirty = true; }
        if (remoteModel      == null) { remoteModel      = ""; dirty = true; }
        // Zero and negative scales fall back to 1.0.
        if (overlayScale <= 0f) { overlayScale = 1.0f; dirty = true; }
        if (overlayFilterMode == null) { overlayFilterMode = OverlayFilterMode.VOICECHAT_PLAYERS; dirty = true; }
        if (sttLanguage == null || sttLanguage.isBlank()) { sttLanguage = "de"; dirty = true; }
        if (browserUiScale <= 0f) { browserUiScale = 1.0f; dirty = true; }
        if (playerInfoCommandTemplate == null || playerInfoCommandTemplate.isBlank()) {
            playerInfoCommandTemplate = "/playerinfo %player%";
            dirty = true;
        }
        if (overlayMaxEntries <= 0) { overlayMaxEntries = 50; dirty = true; }
        if (hearingRangeFallbackBlocks <= 0f) { hearingRangeFallbackBlocks = 48.0f; dirty = true; }
        // Runs only when the key is absent. Setting dirty makes the saved file gain the key.
        if (raw != null && !raw.has("headMeterEnabled")) { headMeterEnabled = true; dirty = true; }

        // last export directory
        if (lastExportDirectory == null) { lastExportDirectory = ""; dirty = true; }

        // Purge defaults
        if (purgeAfterDays <= 0) { purgeAfterDays = 3; dirty = true; }
        if (purgeCheckIntervalMinutes <= 0) { purgeCheckIntervalMinutes = 60; dirty = true; }

        // Auto AntiCheat Check defaults
        if (autoAnticheatCommand == null || autoAnticheatCommand.isBlank()) {
            autoAnticheatCommand = "/grim alerts";
            dirty = true;
        }
        if (autoAnticheatCooldownSeconds <= 0) { autoAnticheatCooldownSeconds = 20; dirty = true; }

        // Ältere Versionen auf die Mindestversion anheben
        if (compareVersions(whisperBinaryVersion, MIN_WHISPER_VERSION) < 0) {
            LOG.warn("Upgrading whisperBinaryVersion {} → {}", whisperBinaryVersion, MIN_WHISPER_VERSION);
            whisperBinaryVersion = MIN_WHISPER_VERSION;
            dirty = true;
        }

        // whisperCppPath: veraltete "main.exe" auf "whisper-cli.exe" umstellen,
        // falls diese im selben Ordner existiert.
        if (whisperCppPath.endsWith("main.exe")) {
            Path cliExe = Path.of(whisperCppPath)
                    .resolveSibling("whisper-cli.exe");
            if (Files.isRegularFile(cliExe)) {
                LOG.warn("Migrating deprecated main.exe → whisper-cli.exe");
                whisperCppPath = cliExe.toAbsolutePath().toString();
                dirty = true;
            }
        }

        // At most one write per load, and only when a value changed.
        if (dirty) save();
    }

    /** Vergleicht punktgetrennte Versionsnummern. Gibt negativ zurück, wenn a < b, 0 wenn gleich, positiv wenn a > b. */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regex.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            // Missing parts count as 0, so "1.8" equals "1.8.0". Only a part's leading digits
            // count, so "4-beta" is 4 and a part without digits is 0.
            int ia = i < pa.length ? Integer.parseInt("0" + pa[i].replaceAll("\\D.*", "")) : 0;
            int ib = i < pb.length ? Integer.parseInt("0" + pb[i].replaceAll("\\D.*", "")) : 0;
            if (ia != ib) return Integer.compare(ia, ib);
        }
        return 0;
    }

    /** Minimale whisper.cpp Binary-Version. */
    private static final String MIN_WHISPER_VERSION = "1.8.4";
}
