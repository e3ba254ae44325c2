/*
 * Keeps a SQLite index of the audio recordings and transcripts stored under the recording
 * manager's base directory, in three tables: servers, players and recordings. Live recordings are
 * written in with upsertRecordingMetadata, which first records the server and player through
 * touchServer and touchPlayer. rescan instead rebuilds the index from the
 * base/server/player-uuid/yyyy-MM-dd directory tree, taking times from file names, transcripts and
 * audio lengths. Player names come from transcripts, the client's online player list or an HTTP
 * profile lookup. Every database access runs on a fresh connection inside a method synchronized on
 * the single instance, and ensureInitialized runs before any query so the schema exists.
 */
package net.zaldatix.voicechatmoderator.client.recording;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.zaldatix.voicechatmoderator.client.export.FfmpegSupport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton reached through get(); the private constructor allows no other instance, so
 * synchronizing on it serializes every database access in the class.
 */
public class RecordingMetadataRepository {
    private static final Logger LOG = LoggerFactory.getLogger("VCM/RecordingMeta");
    /**
     * Eagerly created, so every caller of get() shares the same monitor.
     */
    private static final RecordingMetadataRepository INSTANCE = new RecordingMetadataRepository();
    /**
     * Format for all stored timestamps, as local date-time text with no zone, such as
     * 2024-05-01T14:03:22; parseDbTime reads it back with the same formatter.
     */
    private static final DateTimeFormatter DB_TIME = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    /**
     * Takes the hour from names such as recording-14.wav or recording-14-2.MP3, giving group 1 =
     * "14"; matching ignores case, and the optional -n suffix lets several files share one hour.
     */
    private static final Pattern RECORDING_PATTERN = Pattern.compile("recording-(\\d{2})(?:-\\d+)?\\.(wav|mp3)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches transcript lines such as "[14:03:22] <Name> text", capturing the time and the
     * speaker between angle brackets; lines are trimmed before matching.
     */
    private static final Pattern TRANSCRIPT_LINE_PATTERN = Pattern.compile("^\\[(\\d{2}:\\d{2}:\\d{2})] <([^>]+)>.*$");
    /**
     * Substituted by the queries for any player whose last_known_name is null or empty.
     */
    private static final String UNKNOWN_PLAYER_LABEL = "Unbekannter Spieler";
    /**
     * Shared client for profile lookups, with a 5 second connect timeout; the NORMAL redirect
     * policy follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient LOOKUP_HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * displayName is whatever the servers table holds, which this class always sets equal to
     * serverKey.
     */
    public record ServerSummary(String serverKey, String displayName) {}
    /**
     * Built in findPlayers; recordingCount and both "last" fields are aggregated over the
     * recordings that pass the server filter.
     */
    public record PlayerSummary(String playerUuid, String displayName, int recordingCount, String lastServerKey, LocalDateTime lastRecordedAt) {}
    /**
     * audioPath and transcriptPath are absolute, resolved against the base directory from the
     * relative paths stored in the table; transcriptPath is null when none was stored.
     */
    public record RecordingInfo(long id, String serverKey, String playerUuid, String playerName, LocalDateTime startAt, LocalDateTime endAt, Path audioPath, Path transcriptPath, String format, long durationMs) {}

    private RecordingMetadataRepository() {
    }

    /**
     * Returns the shared instance; the class holds no per-instance state apart from its monitor.
     */
    public static RecordingMetadataRepository get() {
        return INSTANCE;
    }

    /**
     * Idempotent setup, called at the start of every database method: creates the base directory,
     * loads the SQLite JDBC driver and creates tables and indexes only if they are missing, so
     * repeated calls are cheap no-ops on an existing file.
     */
    public synchronized void ensureInitialized() {
        try {
            // The database file lives in the base directory (see dbPath), so the directory must
            // exist before the driver can create the file.
            Files.createDirectories(RecordingManager.get().getBaseDir());
            Class.forName("org.sqlite.JDBC");
            try (Connection c = openConnection(); Statement st = c.createStatement()) {
                // WAL journaling and a 5 second busy timeout let readers and a writer overlap and
                // make a locked database wait rather than fail at once; openConnection repeats
                // both for every connection.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA busy_timeout=5000");
                st.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS servers (
                            server_key TEXT PRIMARY KEY,
                            display_name TEXT NOT NULL,
                            last_seen_at TEXT NOT NULL
                        )
                        """);
                st.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS players (
                            player_uuid TEXT PRIMARY KEY,
                            last_known_name TEXT,
                            first_seen_at TEXT NOT NULL,
                            last_seen_at TEXT NOT NULL
                        )
                        """);
                // audio_path is UNIQUE and holds the path relative to the base directory, so the
                // ON CONFLICT(audio_path) upserts elsewhere replace the row for the same file
                // instead of adding a duplicate.
                st.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS recordings (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            server_key TEXT NOT NULL,
                            player_uuid TEXT NOT NULL,
                            recording_date TEXT NOT NULL,
                            start_at TEXT NOT NULL,
                            end_at TEXT NOT NULL,
                            audio_path TEXT NOT NULL UNIQUE,
                            transcript_path TEXT,
                            format TEXT NOT NULL,
                            duration_ms INTEGER NOT NULL,
                            created_at TEXT NOT NULL
                        )
                        """);
                // Indexes on the columns used for filtering and ordering in findPlayers,
                // findRecordings and the cleanup in rescan.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_recordings_player ON recordings(player_uuid)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_recordings_server ON recordings(server_key)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_recordings_start ON recordings(start_at)");
            }
        } catch (Exception e) {
            // Errors are only logged, so callers continue and their own queries then fail and are
            // logged separately.
            LOG.error("Failed to initialize metadata database", e);
        }
    }

    /**
     * Inserts the server or refreshes its last_seen_at; a null or blank key is ignored without
     * touching the database.
     */
    public synchronized void touchServer(String serverKey) {
        if (serverKey == null || serverKey.isBlank()) return;
        ensureInitialized();
        String now = DB_TIME.format(LocalDateTime.now());
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("""
                INSERT INTO servers(server_key, display_name, last_seen_at)
                VALUES (?, ?, ?)
                ON CONFLICT(server_key) DO UPDATE SET
                    display_name = excluded.display_name,
                    last_seen_at = excluded.last_seen_at
                """)) {
            ps.setString(1, serverKey);
            // The key doubles as the display name, so listServers shows the raw server key.
            ps.setString(2, serverKey);
            ps.setString(3, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Failed to touch server {}", serverKey, e);
        }
    }

    /**
     * Inserts the player or refreshes last_seen_at; first_seen_at is only written on insert, and
     * the CASE keeps the stored name when the new one is null or empty, so a blank name never
     * erases a known one.
     */
    public synchronized void touchPlayer(UUID playerUuid, String playerName) {
        if (playerUuid == null) return;
        ensureInitialized();
        String now = DB_TIME.format(LocalDateTime.now());
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("""
                INSERT INTO players(player_uuid, last_known_name, first_seen_at, last_seen_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(player_uuid) DO UPDATE SET
                    last_known_name = CASE
                        WHEN excluded.last_known_name IS NOT NULL AND excluded.last_known_name <> ''
                            THEN excluded.last_known_name
                        ELSE players.last_known_name
                    END,
                    last_seen_at = excluded.last_seen_at
                """)) {
            ps.setString(1, playerUuid.toString());
            // Blank names become SQL NULL here so that the CASE in the upsert falls back to the
            // stored name.
            ps.setString(2, safeName(playerName));
            ps.setString(3, now);
            ps.setString(4, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOG.error("Failed to touch player {}", playerUuid, e);
        }
    }

    /**
     * Records a name for every player in the client's current tab list; touchPlayer is
     * synchronized on the same object, which Java's reentrant monitors allow from inside this
     * method.
     */
    public synchronized void syncCurrentPlayerNamesFromClient() {
        ensureInitialized();
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener handler = mc.getConnection();
        // Without a server connection there is no player list, so nothing is synced.
        if (handler == null) return;
        for (PlayerInfo entry : handler.getOnlinePlayers()) {
            if (entry == null || entry.getProfile() == null) continue;
            UUID uuid = entry.getProfile().id();
            String name = entry.getProfile().name();
            if (uuid != null && name != null && !name.isBlank()) {
                touchPlayer(uuid, name);
            }
        }
    }

    /**
     * Rebuilds the recordings and servers tables from the directory tree in a single transaction;
     * players rows survive the wipe so their stored names are kept, and afterwards only players
     * that still own a recording remain.
     */
    public synchronized void rescan() {
        ensureInitialized();
        Path baseDir = RecordingManager.get().getBaseDir();
        if (!Files.isDirectory(baseDir)) return;

        try (Connection c = openConnection()) {
            // Manual commit makes the deletes, upserts and cleanup land together at commit().
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                // Both tables are emptied so that files and server folders that no longer exist
                // disappear from the index.
                st.executeUpdate("DELETE FROM recordings");
                st.executeUpdate("DELETE FROM servers");
            }

            try (PreparedStatement upsertServer = c.prepareStatement("""
                    INSERT INTO servers(server_key, display_name, last_seen_at)
                    VALUES (?, ?, ?)
                    ON CONFLICT(server_key) DO UPDATE SET
                        display_name = excluded.display_name,
                        last_seen_at = excluded.last_seen_at
                    """);
                 PreparedStatement upsertPlayer = c.prepareStatement("""
                         INSERT INTO players(player_uuid, last_known_name, first_seen_at, last_seen_at)
                         VALUES (?, ?, ?, ?)
                         ON CONFLICT(player_uuid) DO UPDATE SET
                             last_known_name = CASE
                                 WHEN excluded.last_known_name IS NOT NULL AND excluded.last_known_name <> ''
                                     THEN excluded.last_known_name
                                 ELSE players.last_known_name
                             END,
                             last_seen_at = excluded.last_seen_at
                         """);
                 PreparedStatement insertRecording = c.prepareStatement("""
                         INSERT INTO recordings(server_key, player_uuid, recording_date, start_at, end_at, audio_path, transcript_path, format, duration_ms, created_at)
                         VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                         ON CONFLICT(audio_path) DO UPDATE SET
                             server_key = excluded.server_key,
                             player_uuid = excluded.player_uuid,
                             recording_date = excluded.recording_date,
                             start_at = excluded.start_at,
                             end_at = excluded.end_at,
                             transcript_path = excluded.transcript_path,
                             format = excluded.format,
                             duration_ms = excluded.duration_ms,
                             created_at = excluded.created_at
                         """)) {
                String now = DB_TIME.format(LocalDateTime.now());
                // One shared timestamp is used for every row written in this pass.
                try (DirectoryStream<Path> servers = Files.newDirectoryStream(baseDir)) {
                    for (Path serverDir : servers) {
                        if (!Files.isDirectory(serverDir)) continue;
                        String serverKey = serverDir.getFileName().toString();
                        // Directories whose names start with an underscore are not server folders
                        // and are skipped along with their contents.
                        if (serverKey.startsWith("_")) continue;

                        upsertServer.setString(1, serverKey);
                        upsertServer.setString(2, serverKey);
                        upsertServer.setString(3, now);
                        upsertServer.executeUpdate();

                        // Walks player and date folders below this server, writing one player
                        // upsert and one recording upsert per audio file through the shared
                        // prepared statements.
                        scanServerDirectory(serverDir, serverKey, upsertPlayer, insertRecording, now);
                    }
                }
            }

            try (Statement cleanup = c.createStatement()) {
                // Drops players without any recording, including those kept from before the wipe
                // whose files are gone.
                cleanup.executeUpdate("DELETE FROM players WHERE player_uuid NOT IN (SELECT DISTINCT player_uuid FROM recordings)");
            }
            c.commit();
        } catch (Exception e) {
            LOG.error("Failed to rescan recording metadata", e);
        }
        // Runs after the transaction, on new connections, and fills names for players who are
        // online now but had no transcript name.
        syncCurrentPlayerNamesFromClient();
    }

    /**
     * Not synchronized, so the HTTP lookups run without holding the monitor; only the snapshot
     * query and each touchPlayer call take it. Returns how many names were found, for example 3 of
     * 5 when two lookups fail.
     */
    public int resolveUnknownPlayerNamesExternally(int maxCount) {
        List<UUID> unresolved = snapshotUnknownPlayerUuids(maxCount);
        int resolved = 0;
        for (UUID uuid : unresolved) {
            String name = resolveNameFromMojang(uuid);
            // Failed or empty lookups are skipped, and the player stays unknown for a later call.
            if (name == null || name.isBlank()) continue;
            touchPlayer(uuid, name);
            resolved++;
        }
        return resolved;
    }

    /**
     * Records one live recording and its server and player, as the scanner would; calls missing
     * the server key, player, audio path or start time are ignored without writing anything.
     */
    public synchronized void upsertRecordingMetadata(String serverKey,
                                                    UUID playerUuid,
                                                    String playerName,
                                                    LocalDateTime startAt,
                                                    LocalDateTime endAt,
                                                    Path audioPath,
                                                    Path transcriptPath,
                                                    String format,
                                                    long durationMs) {
        if (serverKey == null || serverKey.isBlank() || playerUuid == null || audioPath == null || startAt == null) return;
        ensureInitialized();
        touchServer(serverKey);
        touchPlayer(playerUuid, playerName);
        String now = DB_TIME.format(LocalDateTime.now());
        // An end before the start, or no end, collapses to the start time, so a 14:05 start with a
        // 14:00 end is stored as 14:05 to 14:05.
        LocalDateTime safeEnd = endAt != null && !endAt.isBefore(startAt) ? endAt : startAt;
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("""
                INSERT INTO recordings(server_key, player_uuid, recording_date, start_at, end_at, audio_path, transcript_path, format, duration_ms, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(audio_path) DO UPDATE SET
                    server_key = excluded.server_key,
                    player_uuid = excluded.player_uuid,
                    recording_date = excluded.recording_date,
                    start_at = excluded.start_at,
                    end_at = excluded.end_at,
                    transcript_path = excluded.transcript_path,
                    format = excluded.format,
                    duration_ms = excluded.duration_ms,
                    created_at = excluded.created_at
                """)) {
            ps.setString(1, serverKey);
            ps.setString(2, playerUuid.toString());
            ps.setString(3, startAt.toLocalDate().toString());
            ps.setString(4, DB_TIME.format(startAt));
            ps.setString(5, DB_TIME.format(safeEnd));
            ps.setString(6, relativize(audioPath));
            // A transcript path is stored only if that file exists at this moment; otherwise the
            // column is NULL.
            ps.setString(7, transcriptPath != null && Files.exists(transcriptPath) ? relativize(transcriptPath) : null);
            // A null or blank format is stored as "WAV".
            ps.setString(8, format != null && !format.isBlank() ? format : "WAV");
            // Negative durations are clamped to 0; relativize throws for a path outside the base
            // directory, which the catch below logs.
            ps.setLong(9, Math.max(0L, durationMs));
            ps.setString(10, now);
            ps.executeUpdate();
        } catch (Exception e) {
            LOG.error("Failed to upsert live recording metadata for {}", audioPath, e);
        }
    }

    /**
     * Lists up to maxCount players with at least one recording whose name is missing, blank or
     * equal to their UUID text, newest last_seen_at first; these are the candidates for the
     * external lookup.
     */
    private synchronized List<UUID> snapshotUnknownPlayerUuids(int maxCount) {
        ensureInitialized();
        List<UUID> unresolved = new ArrayList<>();
        String sql = """
                SELECT DISTINCT p.player_uuid
                FROM players p
                JOIN recordings r ON r.player_uuid = p.player_uuid
                WHERE p.last_known_name IS NULL
                   OR trim(p.last_known_name) = ''
                   OR lower(p.last_known_name) = lower(p.player_uuid)
                ORDER BY p.last_seen_at DESC
                LIMIT ?
                """;
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // A limit of 0 or less is raised to 1, so at least one candidate is requested.
            ps.setInt(1, Math.max(1, maxCount));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uuidText = rs.getString(1);
                    try {
                        // Rows whose text is not a valid UUID are dropped silently.
                        unresolved.add(UUID.fromString(uuidText));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("External UUID resolution failed", e);
        }
        return unresolved;
    }

    /**
     * Returns all servers sorted by display name ignoring case; on a SQL error the list is empty
     * or partial.
     */
    public synchronized List<ServerSummary> listServers() {
        ensureInitialized();
        List<ServerSummary> out = new ArrayList<>();
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement("SELECT server_key, display_name FROM servers ORDER BY lower(display_name)");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(new ServerSummary(rs.getString(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            LOG.error("Failed to list servers", e);
        }
        return out;
    }

    /**
     * Returns players with at least one recording, optionally limited to one server key and to a
     * substring of the name or UUID; the inner JOIN hides players without recordings.
     */
    public synchronized List<PlayerSummary> findPlayers(String serverFilter, String search) {
        ensureInitialized();
        List<PlayerSummary> out = new ArrayList<>();
        // The search is trimmed, lowercased and wrapped in wildcards: " Ab " becomes "%ab%", and a
        // null search gives "%%", which matches everything.
        String like = "%" + (search == null ? "" : search.trim().toLowerCase(Locale.ROOT)) + "%";
        // A null serverFilter makes "? IS NULL" true so every server matches. A player without a
        // name is matched on the UUID text. MAX(server_key) and MAX(start_at) compare as text, so
        // last_server_key is the largest key among the player's matching rows and last_recorded_at
        // the latest start time.
        String sql = """
                SELECT p.player_uuid,
                       COALESCE(NULLIF(p.last_known_name, ''), ?) AS display_name,
                       COUNT(r.id) AS recording_count,
                       MAX(r.server_key) AS last_server_key,
                       MAX(r.start_at) AS last_recorded_at
                FROM players p
                JOIN recordings r ON r.player_uuid = p.player_uuid
                WHERE (? IS NULL OR r.server_key = ?)
                  AND (lower(COALESCE(p.last_known_name, p.player_uuid)) LIKE ? OR lower(p.player_uuid) LIKE ?)
                GROUP BY p.player_uuid, display_name
                ORDER BY lower(display_name), p.player_uuid
                """;
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The parameter order follows the placeholders: unknown label, the filter twice, the
            // like pattern twice.
            ps.setString(1, UNKNOWN_PLAYER_LABEL);
            ps.setString(2, serverFilter);
            ps.setString(3, serverFilter);
            ps.setString(4, like);
            ps.setString(5, like);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new PlayerSummary(
                            rs.getString("player_uuid"),
                            rs.getString("display_name"),
                            rs.getInt("recording_count"),
                            rs.getString("last_server_key"),
                            parseDbTime(rs.getString("last_recorded_at"))
                    ));
                }
            }
        } catch (SQLException e) {
            LOG.error("Failed to query players", e);
        }
        return out;
    }

    /**
     * Returns one player's recordings, oldest first and then by relative audio path, optionally
     * limited to one server. The LEFT JOIN keeps recordings whose player row is missing, showing
     * the unknown label for them.
     */
    public synchronized List<RecordingInfo> findRecordings(String playerUuid, String serverFilter) {
        ensureInitialized();
        // A null or blank UUID returns an immutable empty list without running a query.
        if (playerUuid == null || playerUuid.isBlank()) return List.of();
        List<RecordingInfo> out = new ArrayList<>();
        String sql = """
                SELECT r.id,
                       r.server_key,
                       r.player_uuid,
                       COALESCE(NULLIF(p.last_known_name, ''), ?) AS display_name,
                       r.start_at,
                       r.end_at,
                       r.audio_path,
                       r.transcript_path,
                       r.format,
                       r.duration_ms
                FROM recordings r
                LEFT JOIN players p ON p.player_uuid = r.player_uuid
                WHERE r.player_uuid = ?
                  AND (? IS NULL OR r.server_key = ?)
                ORDER BY r.start_at ASC, r.audio_path ASC
                """;
        try (Connection c = openConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, UNKNOWN_PLAYER_LABEL);
            ps.setString(2, playerUuid);
            ps.setString(3, serverFilter);
            ps.setString(4, serverFilter);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Stored paths are relative to the base directory and are resolved against the
                    // current base directory on every read.
                    Path audioPath = resolveRelativePath(rs.getString("audio_path"));
                    String transcriptRel = rs.getString("transcript_path");
                    Path transcriptPath = transcriptRel == null || transcriptRel.isBlank() ? null : resolveRelativePath(transcriptRel);
                    out.add(new RecordingInfo(
                            rs.getLong("id"),
                            rs.getString("server_key"),
                            rs.getString("player_uuid"),
                            rs.getString("display_name"),
                            parseDbTime(rs.getString("start_at")),
                            parseDbTime(rs.getString("end_at")),
                            audioPath,
                            transcriptPath,
                            rs.getString("format"),
                            rs.getLong("duration_ms")
                    ));
                }
            }
        } catch (SQLException e) {
            LOG.error("Failed to query recordings for {}", playerUuid, e);
        }
        return out;
    }

    /**
     * Second level of the rescan walk: every subfolder named as a valid UUID is a player folder;
     * other names and plain files are skipped.
     */
    private void scanServerDirectory(Path serverDir,
                                     String serverKey,
                                     PreparedStatement upsertPlayer,
                                     PreparedStatement insertRecording,
                                     String now) throws IOException, SQLException {
        try (DirectoryStream<Path> playerDirs = Files.newDirectoryStream(serverDir)) {
            for (Path playerDir : playerDirs) {
                if (!Files.isDirectory(playerDir)) continue;
                UUID playerUuid;
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which is
                    // used here to skip non-player folders.
                    playerUuid = UUID.fromString(playerDir.getFileName().toString());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                scanPlayerDirectory(serverKey, playerUuid, playerDir, upsertPlayer, insertRecording, now);
            }
        }
    }

    /**
     * Third level of the rescan walk: only subfolders whose names parse as ISO dates such as
     * 2024-05-01 are scanned, and the parsed date anchors every time derived below.
     */
    private void scanPlayerDirectory(String serverKey,
                                     UUID playerUuid,
                                     Path playerDir,
                                     PreparedStatement upsertPlayer,
                                     PreparedStatement insertRecording,
                                     String now) throws IOException, SQLException {
        try (DirectoryStream<Path> dateDirs = Files.newDirectoryStream(playerDir)) {
            for (Path dateDir : dateDirs) {
                if (!Files.isDirectory(dateDir)) continue;
                LocalDate date;
                try {
                    // LocalDate.parse uses the ISO yyyy-MM-dd format; other folder names fail to
                    // parse and are skipped.
                    date = LocalDate.parse(dateDir.getFileName().toString());
                } catch (DateTimeParseException ignored) {
                    continue;
                }
                scanDateDirectory(serverKey, playerUuid, dateDir, date, upsertPlayer, insertRecording, now);
            }
        }
    }

    /**
     * Last level of the rescan walk: pairs each .wav or .mp3 file with the .txt file of the same
     * base name, inspects it and writes one player upsert and one recording upsert for it.
     */
    private void scanDateDirectory(String serverKey,
                                   UUID playerUuid,
                                   Path dateDir,
                                   LocalDate date,
                                   PreparedStatement upsertPlayer,
                                   PreparedStatement insertRecording,
                                   String now) throws IOException, SQLException {
        // Transcripts are keyed by base name so that recording-14.wav finds recording-14.txt; the
        // extension match ignores case, but the key keeps the file name's case.
        Map<String, Path> transcriptFiles = new HashMap<>();
        List<Path> audioFiles = new ArrayList<>();

        try (DirectoryStream<Path> files = Files.newDirectoryStream(dateDir)) {
            for (Path file : files) {
                if (!Files.isRegularFile(file)) continue;
                String lower = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (lower.endsWith(".txt")) {
                    // A second .txt with the same base name would replace the first in the map;
                    // only one transcript is linked per base name.
                    transcriptFiles.put(baseName(file), file);
                } else if (lower.endsWith(".wav") || lower.endsWith(".mp3")) {
                    audioFiles.add(file);
                }
            }
        }
        // Audio files are sorted by lowercased name so that rows, and their ids, are written in a
        // stable order.
        audioFiles.sort(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)));

        for (Path audioFile : audioFiles) {
            Path transcript = transcriptFiles.get(baseName(audioFile));
            // Derives name, times, duration and format for this file; scan.playerName may be null,
            // and the player upsert then keeps any stored name.
            RecordingScan scan = inspectRecording(playerUuid, date, audioFile, transcript);
            upsertPlayer.setString(1, playerUuid.toString());
            // The name is the speaker of the last matching transcript line, not the first.
            upsertPlayer.setString(2, safeName(scan.playerName));
            upsertPlayer.setString(3, now);
            upsertPlayer.setString(4, now);
            upsertPlayer.executeUpdate();

            insertRecording.setString(1, serverKey);
            insertRecording.setString(2, playerUuid.toString());
            insertRecording.setString(3, date.toString());
            insertRecording.setString(4, DB_TIME.format(scan.startAt));
            insertRecording.setString(5, DB_TIME.format(scan.endAt));
            // Both paths lie inside the base directory here, so relativize gives paths such as
            // server/uuid/2024-05-01/recording-14.wav.
            insertRecording.setString(6, relativize(audioFile));
            insertRecording.setString(7, transcript != null ? relativize(transcript) : null);
            insertRecording.setString(8, scan.format);
            insertRecording.setLong(9, scan.durationMs);
            insertRecording.setString(10, now);
            insertRecording.executeUpdate();
        }
    }

    /**
     * Works out start and end times: a transcript with at least one matching line sets both from
     * its first and last timestamps. Without one, the start comes from the file name's hour and
     * the end is start plus the audio duration, or start plus one hour when the length is unknown.
     * For example, recording-14.wav lasting 90 s gives 14:00:00 to 14:01:30.
     */
    private RecordingScan inspectRecording(UUID playerUuid, LocalDate date, Path audioFile, Path transcriptFile) {
        LocalDateTime startAt = deriveStartFromFilename(date, audioFile.getFileName().toString());
        // The one-hour default stands only when neither the transcript nor the audio length gives
        // an end.
        LocalDateTime endAt = startAt.plusHours(1);
        String playerName = null;

        // A transcript with no line that matches the pattern yields null here and is treated like
        // a missing transcript.
        TranscriptMetadata transcriptMeta = transcriptFile != null ? readTranscriptMetadata(transcriptFile, date) : null;
        if (transcriptMeta != null) {
            if (transcriptMeta.playerName != null && !transcriptMeta.playerName.isBlank()) {
                playerName = transcriptMeta.playerName;
            }
            if (transcriptMeta.firstAt != null) startAt = transcriptMeta.firstAt;
            if (transcriptMeta.lastAt != null) endAt = transcriptMeta.lastAt;
        }

        // The length is read even when the transcript sets the times, because it is stored as
        // duration_ms either way; 0 means it could not be read.
        long durationMs = readAudioDurationMs(audioFile);
        // Measured length is used for the end only if no transcript timestamps set it.
        if (durationMs > 0L && (transcriptMeta == null || transcriptMeta.lastAt == null)) {
            endAt = startAt.plus(Duration.ofMillis(durationMs));
        }
        // Transcript times all take the folder's date, so a file whose lines run past midnight,
        // for example 23:59 and then 00:01, would end before it starts; the end is clamped to the
        // start instead.
        if (endAt.isBefore(startAt)) {
            endAt = startAt;
        }

        String fileName = audioFile.getFileName().toString().toLowerCase(Locale.ROOT);
        // Format follows the extension only: .mp3 becomes MP3 and everything else WAV.
        String format = fileName.endsWith(".mp3") ? "MP3" : "WAV";
        return new RecordingScan(playerName, startAt, endAt, durationMs, format);
    }

    /**
     * Scans every line and keeps the first timestamp, the last timestamp and the last speaker, all
     * dated with the folder's date; returns null when no line matched.
     */
    private static TranscriptMetadata readTranscriptMetadata(Path transcriptFile, LocalDate date) {
        LocalDateTime first = null;
        LocalDateTime last = null;
        String playerName = null;

        try (BufferedReader br = Files.newBufferedReader(transcriptFile)) {
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = TRANSCRIPT_LINE_PATTERN.matcher(line.trim());
                if (!m.matches()) continue;
                // A time like 25:00:00 passes the pattern but fails here; the catch below then
                // stops reading and keeps what earlier lines produced.
                LocalTime time = LocalTime.parse(m.group(1));
                LocalDateTime ts = LocalDateTime.of(date, time);
                if (first == null) first = ts;
                last = ts;
                // Overwritten on every match, so the final speaker in the file wins.
                playerName = m.group(2);
            }
        } catch (Exception ignored) {
        }

        // first, last and playerName are only ever set together, so this returns null exactly when
        // no line matched, and otherwise all three fields are non-null.
        if (first == null && playerName == null) return null;
        return new TranscriptMetadata(playerName, first, last);
    }

    /**
     * Gives the date at the hour in the file name, so recording-09-3.mp3 in 2024-05-01 becomes
     * 2024-05-01T09:00; any other name falls back to midnight of that date.
     */
    private static LocalDateTime deriveStartFromFilename(LocalDate date, String fileName) {
        Matcher m = RECORDING_PATTERN.matcher(fileName);
        if (m.matches()) {
            // The pattern admits any two digits, and LocalTime.of accepts only hours 0 to 23.
            int hour = Integer.parseInt(m.group(1));
            return LocalDateTime.of(date, LocalTime.of(hour, 0));
        }
        return LocalDateTime.of(date, LocalTime.MIDNIGHT);
    }

    /**
     * Returns the audio length in milliseconds, or 0 when the file cannot be opened, its format is
     * not supported or its frame count or rate is unknown.
     */
    private static long readAudioDurationMs(Path audioFile) {
        // Java Sound cannot read MP3, so an MP3's duration comes from its decoded preview WAV.
        try (AudioInputStream ais = AudioSystem.getAudioInputStream((audioFile.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mp3")
                ? FfmpegSupport.ensurePreviewWav(audioFile) : audioFile).toFile())) {
            // Java Sound reports an unknown frame length or rate as a non-positive value, and
            // those cases give 0 rather than a negative or infinite result.
            if (ais.getFormat().getFrameRate() > 0 && ais.getFrameLength() > 0) {
                // Frames times 1000 divided by frames per second, truncated: 441000 frames at
                // 44100 Hz gives 10000 ms.
                return (long) ((ais.getFrameLength() * 1000.0) / ais.getFormat().getFrameRate());
            }
        } catch (UnsupportedAudioFileException | IOException ignored) {
        }
        return 0L;
    }

    /**
     * Strips the last extension only: recording-14.wav becomes recording-14, and a name like
     * .hidden whose only dot comes first stays whole.
     */
    private static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Maps null and blank names to null so that the upsert CASE keeps the stored name.
     */
    private static String safeName(String playerName) {
        return playerName == null || playerName.isBlank() ? null : playerName;
    }

    /**
     * Looks up one UUID's current name over HTTP; any failure returns null rather than throwing.
     */
    private String resolveNameFromMojang(UUID uuid) {
        try {
            // The session server (system property vcm.sessionServer, default the real host) expects
            // the UUID without dashes. Any non-200 status, empty body
            // or parse error yields null, and errors are logged only at debug level.
            String compact = uuid.toString().replace("-", "");
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("vcm.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + compact))
                    .timeout(Duration.of(5, ChronoUnit.SECONDS))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> response = LOOKUP_HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200 || response.body() == null || response.body().isBlank()) {
                return null;
            }
            // A body that is not a JSON object throws, and the catch below turns that into null.
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // The name field is used only if present and a primitive value.
            return json.has("name") && json.get("name").isJsonPrimitive() ? json.get("name").getAsString() : null;
        } catch (Exception e) {
            LOG.debug("Could not resolve UUID {} externally", uuid, e);
            return null;
        }
    }

    /**
     * Null or blank text maps to LocalDateTime.MIN rather than null, so callers always get a
     * value; any other text must be in the DB_TIME format or parsing throws.
     */
    private static LocalDateTime parseDbTime(String value) {
        return value == null || value.isBlank() ? LocalDateTime.MIN : LocalDateTime.parse(value, DB_TIME);
    }

    /**
     * Reads getBaseDir() on every call, so stored rows follow the base directory if it changes.
     */
    private static Path resolveRelativePath(String relative) {
        return RecordingManager.get().getBaseDir().resolve(relative);
    }

    /**
     * Throws IllegalArgumentException when the two paths cannot be related, for example if they
     * have different roots.
     */
    private static String relativize(Path absolute) {
        return RecordingManager.get().getBaseDir().relativize(absolute).toString();
    }

    /**
     * Opens a new connection on every call; callers close it with try-with-resources, and no
     * connection is pooled or shared between calls.
     */
    private Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath().toAbsolutePath());
        try (Statement st = connection.createStatement()) {
            // busy_timeout is a per-connection setting, so it has to be applied to each new
            // connection.
            st.execute("PRAGMA busy_timeout=5000");
            st.execute("PRAGMA journal_mode=WAL");
        }
        return connection;
    }

    /**
     * The SQLite file metadata.db inside the base directory.
     */
    public Path dbPath() {
        return RecordingManager.get().getBaseDir().resolve("metadata.db");
    }

    /**
     * Transcript facts for one recording; readTranscriptMetadata only creates it with all three
     * fields set.
     */
    private record TranscriptMetadata(String playerName, LocalDateTime firstAt, LocalDateTime lastAt) {}
    /**
     * Per-file result of inspectRecording; playerName may be null, durationMs is 0 when unknown
     * and format is "MP3" or "WAV".
     */
    private record RecordingScan(String playerName, LocalDateTime startAt, LocalDateTime endAt, long durationMs, String format) {}
}
