/*
 * Deletes recording data under the recording root, which is laid out as server, then player, then
 * date folders, and refreshes the metadata index after each purge so listings drop removed
 * entries. Manual purges target one recording, one player on one or all servers, one server, or
 * everything; top-level folders whose names start with "_" are not treated as servers when looking
 * up a player. The automatic purge reads its settings from the config and removes date folders
 * older than the configured number of days. Failures are logged rather than thrown.
 */
package net.zaldatix.voicechatmoderator.client.export;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.zaldatix.voicechatmoderator.client.recording.RecordingManager;
import net.zaldatix.voicechatmoderator.client.recording.RecordingMetadataRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes recorded data from the local filesystem.
 *
 * <p>Includes manual purges (server/player) and automatic purge based on
 * {@link VcmConfig#purgeAfterDays} when enabled.</p>
 */
public class PurgeService {

    private static final Logger LOG = LoggerFactory.getLogger("VCM/Purge");

    /** Recursively deletes a directory and all contents. */
    public static void purge(Path dir) {
        // A missing path or a plain file is ignored silently.
        if (!Files.isDirectory(dir)) return;
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Files are deleted as they are visited, and a directory is removed only in
                    // postVisitDirectory, after all of its contents.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException exc)
                        throws IOException {
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
            LOG.info("Purged: {}", dir);
        } catch (IOException e) {
            // The first failure stops the walk, so part of the tree may already be gone.
            LOG.error("Purge failed for {}", dir, e);
        }
    }

    public static void purgeRecording(RecordingMetadataRepository.RecordingInfo recording) {
        if (recording == null) {
            return;
        }

        deleteIfExists(recording.audioPath());
        if (recording.transcriptPath() != null) {
            deleteIfExists(recording.transcriptPath());
        }

        // Removes folders that became empty, stopping below the recording root.
        cleanupEmptyParents(recording.audioPath() != null ? recording.audioPath().getParent() : null);
        RecordingMetadataRepository.get().rescan();
    }

    public static void purgePlayer(String serverKey, String playerUuid) {
        if (playerUuid == null || playerUuid.isBlank()) {
            return;
        }

        Path base = RecordingManager.get().getBaseDir();
        // With a server key, only that server's player folder is removed; without one, the
        // player's folder is removed under every server folder.
        if (serverKey != null && !serverKey.isBlank()) {
            purge(base.resolve(serverKey).resolve(playerUuid));
        } else if (Files.isDirectory(base)) {
            try (DirectoryStream<Path> servers = Files.newDirectoryStream(base)) {
                for (Path server : servers) {
                    // Folders starting with "_" are skipped because they are not server folders.
                    if (!Files.isDirectory(server) || server.getFileName().toString().startsWith("_")) {
                        continue;
                    }
                    purge(server.resolve(playerUuid));
                }
            } catch (IOException e) {
                LOG.error("Failed to purge player {}", playerUuid, e);
            }
        }

        // Rescans even when nothing was found, so the index always reflects the disk afterwards.
        RecordingMetadataRepository.get().rescan();
    }

    public static void purgeServer(String serverKey) {
        if (serverKey == null || serverKey.isBlank()) {
            return;
        }

        purge(RecordingManager.get().getBaseDir().resolve(serverKey));
        RecordingMetadataRepository.get().rescan();
    }

    public static void purgeAllRecordingsData() {
        Path base = RecordingManager.get().getBaseDir();
        if (Files.isDirectory(base)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(base)) {
                for (Path entry : entries) {
                    // Unlike the player lookup, this removes every entry, including those whose
                    // names start with "_".
                    if (Files.isDirectory(entry)) {
                        purge(entry);
                    } else {
                        deleteIfExists(entry);
                    }
                }
            } catch (IOException e) {
                LOG.error("Failed to purge all recordings", e);
            }
        }

        try {
            // The root is recreated so later recording and scanning find it in place.
            Files.createDirectories(base);
        } catch (IOException e) {
            LOG.error("Failed to recreate recording root after purge", e);
        }

        RecordingMetadataRepository.get().rescan();
    }

    /**
     * Automatically purges recordings older than the configured number of days.
     */
    public static int autoPurge() {
        VcmConfig cfg = VcmConfig.get();
        // Returns 0 with no disk access when purging is disabled or the day count is not positive.
        if (!cfg.purgeEnabled || cfg.purgeAfterDays <= 0) return 0;

        Path base = RecordingManager.get().getBaseDir();
        if (!Files.isDirectory(base)) return 0;

        Instant cutoff = Instant.now().minus(cfg.purgeAfterDays, ChronoUnit.DAYS);
        LOG.info("Auto-purge: removing recordings older than {} days", cfg.purgeAfterDays);

        int purgedCount = 0;

        try (DirectoryStream<Path> serverDirs = Files.newDirectoryStream(base)) {
            for (Path serverDir : serverDirs) {
                // A failure opening a player or date listing is not caught at that level and ends
                // the whole scan through the outer handler; only errors while checking one date
                // folder are ignored.
                if (!Files.isDirectory(serverDir) || serverDir.getFileName().toString().startsWith("_")) continue;
                try (DirectoryStream<Path> playerDirs = Files.newDirectoryStream(serverDir)) {
                    for (Path playerDir : playerDirs) {
                        if (!Files.isDirectory(playerDir)) continue;
                        // Check each date directory
                        try (DirectoryStream<Path> dateDirs = Files.newDirectoryStream(playerDir)) {
                            for (Path dateDir : dateDirs) {
                                if (!Files.isDirectory(dateDir)) continue;
                                try {
                                    // For example, with 7 days configured, a folder named for a
                                    // day is removed once the start of the following day lies more
                                    // than 7 days in the past.
                                    Instant dirTime = resolveAgeReference(dateDir, cutoff);
                                    if (dirTime != null && dirTime.isBefore(cutoff)) {
                                        purge(dateDir);
                                        purgedCount++;
                                    }
                                } catch (IOException ignored) {}
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Auto-purge scan failed", e);
        }

        // Rescans only when something was removed, and returns the count of removed date folders.
        if (purgedCount > 0) {
            RecordingMetadataRepository.get().rescan();
        }
        return purgedCount;
    }

    private static Instant resolveAgeReference(Path dateDir, Instant fallbackCutoff) throws IOException {
        String folderName = dateDir.getFileName().toString();
        try {
            // A folder named as an ISO date ages from the end of that day in the system time zone,
            // so a whole day of recordings is kept until all of it is past the cutoff.
            return LocalDate.parse(folderName)
                    .plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant();
        } catch (Exception ignored) {
            if (Files.exists(dateDir)) {
                // Folders without a date name fall back to their last-modified time.
                return Files.getLastModifiedTime(dateDir).toInstant();
            }
            // Returning the cutoff itself is never before the cutoff, so a folder that vanished
            // meanwhile is not purged.
            return fallbackCutoff;
        }
    }

    private static void deleteIfExists(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            LOG.error("Failed to delete {}", path, e);
        }
    }

    private static void cleanupEmptyParents(Path start) {
        Path base = RecordingManager.get().getBaseDir().toAbsolutePath().normalize();
        Path current = start == null ? null : start.toAbsolutePath().normalize();
        // Walks upward from the given folder, deleting each one while it is empty and strictly
        // inside the root; for base/server/uuid/day it can remove day, uuid and server but never
        // base.
        while (current != null && !current.equals(base) && current.startsWith(base)) {
            try (DirectoryStream<Path> children = Files.newDirectoryStream(current)) {
                // The first non-empty folder ends the walk, since no folder above it can be empty.
                if (children.iterator().hasNext()) {
                    return;
                }
            } catch (IOException e) {
                LOG.debug("Could not inspect directory {} for cleanup", current, e);
                return;
            }

            try {
                Files.deleteIfExists(current);
            } catch (IOException e) {
                LOG.debug("Could not delete empty directory {}", current, e);
                return;
            }

            current = current.getParent();
        }
    }
}
