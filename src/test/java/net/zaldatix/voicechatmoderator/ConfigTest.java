/*
 * Round-trips a value through voicechatmoderator.json and checks that broken or mistyped files
 * fall back to defaults. It also checks that old mode names, old binary versions, null strings and
 * old executable paths are rewritten on load and written back to disk.
 */
package net.zaldatix.voicechatmoderator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;
import net.zaldatix.voicechatmoderator.client.config.VcmConfig;

/** Job 2: loading, saving and migrating the config file. */
class ConfigTest {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("voicechatmoderator.json");

    /**
     * Deleting the file and loading again restores the defaults in memory for the next test.
     */
    @AfterEach
    void restoreDefaults() throws Exception {
        Files.deleteIfExists(file);
        VcmConfig.load();
    }

    @Test
    void savedValuesLoadAgain() throws Exception {
        TestGame.host();
        VcmConfig.get().overlayMaxEntries = 7;
        VcmConfig.save();
        VcmConfig.load();
        assertEquals(7, VcmConfig.get().overlayMaxEntries);
    }

    @Test
    void malformedFileOrWrongTypeLoadsDefaults() throws Exception {
        // One file is cut off and one holds a string where a number belongs; both must leave
        // overlayScale at its 1.0 default.
        for (String json : new String[] {"{\"overlayScale\": 0.6", "{\"overlayScale\": \"gross\"}"}) {
            Files.writeString(file, json);
            VcmConfig.load();
            assertEquals(1.0f, VcmConfig.get().overlayScale);
        }
    }

    @Test
    void legacyValuesAreMigratedAndSaved() throws Exception {
        Path whisperDir = TestGame.dir("legacy-whisper");
        // An empty whisper-cli.exe beside main.exe gives the migration an existing file to switch
        // to.
        Files.writeString(whisperDir.resolve("whisper-cli.exe"), "");
        // Backslashes are doubled so a Windows path stays valid inside the JSON string.
        String mainExe = whisperDir.resolve("main.exe").toString().replace("\\", "\\\\");
        Files.writeString(file, "{\"sttMode\": \"DISABLED\", \"whisperBinaryVersion\": \"1.5.0\", \"remoteUrl\": null,"
                + " \"whisperCppPath\": \"" + mainExe + "\"}");
        VcmConfig.load();
        VcmConfig cfg = VcmConfig.get();
        // DISABLED becomes DIRECT with STT switched off, not a mode of its own.
        assertEquals(VcmConfig.SttMode.DIRECT, cfg.sttMode);
        assertFalse(cfg.sttEnabled);
        // The old version 1.5.0 is raised to 1.8.4.
        assertEquals("1.8.4", cfg.whisperBinaryVersion);
        assertEquals("", cfg.remoteUrl);
        assertTrue(cfg.whisperCppPath.endsWith("whisper-cli.exe"));
        // The file now holds headMeterEnabled, a key absent from the JSON written above, which
        // shows that loading saved the migrated config.
        assertTrue(Files.readString(file).contains("\"headMeterEnabled\": true"));
    }

    @Test
    void legacyModeNamesMapToCurrentModes() throws Exception {
        for (String[] pair : new String[][] {{"LOCAL", "DIRECT"}, {"SIDECAR", "APP"}, {"REMOTE", "API"}}) {
            // A blank binary version is also replaced with 1.8.4.
            Files.writeString(file, "{\"sttMode\": \"" + pair[0] + "\", \"whisperBinaryVersion\": \"\"}");
            VcmConfig.load();
            assertEquals(VcmConfig.SttMode.valueOf(pair[1]), VcmConfig.get().sttMode);
            assertEquals("1.8.4", VcmConfig.get().whisperBinaryVersion);
        }
    }
}
