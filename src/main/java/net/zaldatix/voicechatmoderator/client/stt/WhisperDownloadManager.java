/*
 * Installs whisper.cpp on a background daemon thread. It downloads the release zip, extracts it
 * into a folder named after the binary version and finds the command-line executable inside. It
 * then downloads the model file and, last, writes both absolute paths into VcmConfig and saves it.
 * The single worker thread writes progress into volatile fields, and any thread may poll them
 * through the getters. ensureInstalled is the only entry point; a failing step sets ERROR and
 * makes the returned future complete exceptionally.
 */
package net.zaldatix.voicechatmoderator.client.stt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.zaldatix.voicechatmoderator.client.config.VcmConfig;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the whisper.cpp release zip and its ggml model into game dir/voicechatmoderator/whisper
 * and stores both paths in the config. The download locations come from the system properties
 * vcm.whisperBinaryUrl and vcm.whisperModelUrl, whose defaults are the real ones.
 */
public final class WhisperDownloadManager {
    /**
     * install walks DOWNLOADING_BINARY, EXTRACTING, DOWNLOADING_MODEL and DONE in that order, and
     * any exception jumps to ERROR from whichever step was active.
     */
    public enum DownloadState { IDLE, DOWNLOADING_BINARY, EXTRACTING, DOWNLOADING_MODEL, DONE, ERROR }

    private static final Logger LOG = LoggerFactory.getLogger("VCM/WhisperDownload");
    private static final WhisperDownloadManager INSTANCE = new WhisperDownloadManager();
    private static final String BINARY_ASSET = "whisper-bin-x64.zip";
    /**
     * The 10 s limit covers only opening the connection, not the transfer. NORMAL redirects are
     * followed except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Written by the worker thread and read by pollers; volatile makes each new value visible to
     * them without locking.
     */
    private volatile DownloadState state = DownloadState.IDLE;
    private volatile float progress;
    private volatile String statusMessage = "";
    private volatile String errorMessage = "";
    /**
     * Guarded by the monitor of ensureInstalled, the only method that reads or writes it.
     */
    private CompletableFuture<Void> running;

    private WhisperDownloadManager() {
    }

    public static WhisperDownloadManager get() {
        return INSTANCE;
    }

    public DownloadState getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** Installs binary and model off the calling thread; an install already running is shared. */
    public synchronized CompletableFuture<Void> ensureInstalled() {
        // A finished future, whether it succeeded or failed, starts a fresh install, so calling
        // again after DONE downloads everything again.
        if (running == null || running.isDone()) {
            // The executor starts one new thread per install, and daemon status keeps that thread
            // from blocking JVM shutdown.
            running = CompletableFuture.runAsync(this::install, runnable -> {
                Thread thread = new Thread(runnable, "VCM-WhisperDownload");
                thread.setDaemon(true);
                thread.start();
            });
        }
        return running;
    }

    private void install() {
        VcmConfig cfg = VcmConfig.get();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("voicechatmoderator").resolve("whisper");
        // Only the error text is cleared here; the state changes with the first setStep inside
        // download.
        errorMessage = "";
        try {
            Files.createDirectories(dir);
            String binaryBase = System.getProperty("vcm.whisperBinaryUrl", "https://github.com/ggml-org/whisper.cpp/releases/download");
            Path zip = dir.resolve(BINARY_ASSET);
            // With version 1.8.4 the URL becomes binaryBase + "/v1.8.4/whisper-bin-x64.zip".
            download(binaryBase + "/v" + cfg.whisperBinaryVersion + "/" + BINARY_ASSET, zip,
                    DownloadState.DOWNLOADING_BINARY, "whisper.cpp " + cfg.whisperBinaryVersion + " wird heruntergeladen");

            setStep(DownloadState.EXTRACTING, "whisper.cpp wird entpackt");
            // The version in the folder name lets installs of different versions sit side by side.
            Path binDir = dir.resolve("bin-" + cfg.whisperBinaryVersion);
            unzip(zip, binDir);
            Files.deleteIfExists(zip);
            // Lowercasing with Locale.ROOT keeps the "win" check independent of the user's locale.
            String cliName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win") ? "whisper-cli.exe" : "whisper-cli";
            Path cli;
            // Files.walk searches at any depth because the executable may sit in a subfolder of
            // the archive. The try closes the stream's directory handles.
            try (Stream<Path> files = Files.walk(binDir)) {
                cli = files.filter(p -> p.getFileName().toString().equals(cliName)).findFirst()
                        .orElseThrow(() -> new IOException(cliName + " fehlt im Archiv"));
            }
            // Zip extraction keeps no permission bits, so on Unix-like systems the extracted file
            // would otherwise not be executable.
            cli.toFile().setExecutable(true);

            // A model name of small gives ggml-small.bin, fetched from modelBase +
            // "/ggml-small.bin".
            String modelFile = "ggml-" + cfg.whisperModelName + ".bin";
            String modelBase = System.getProperty("vcm.whisperModelUrl", "https://huggingface.co/ggerganov/whisper.cpp/resolve/main");
            Path model = dir.resolve(modelFile);
            download(modelBase + "/" + modelFile, model, DownloadState.DOWNLOADING_MODEL, "Modell " + modelFile + " wird heruntergeladen");

            // The paths are stored only after both downloads have succeeded, so the config never
            // points at a half-finished install.
            cfg.whisperCppPath = cli.toAbsolutePath().toString();
            cfg.whisperModelPath = model.toAbsolutePath().toString();
            VcmConfig.save();
            setStep(DownloadState.DONE, "whisper.cpp ist installiert");
            // Set after setStep because setStep zeroes the progress.
            progress = 1f;
        } catch (Exception e) {
            // The message is assigned before state, so a poller that sees ERROR through the
            // volatile write also sees the message.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            state = DownloadState.ERROR;
            statusMessage = "Download fehlgeschlagen";
            LOG.error("Whisper download failed", e);
            // Rethrowing makes the future from ensureInstalled complete exceptionally rather than
            // normally.
            throw new IllegalStateException(errorMessage, e);
        }
    }

    /**
     * Message and progress are written before state, so a poller that reads the new state also
     * sees its text and a reset bar.
     */
    private void setStep(DownloadState newState, String message) {
        statusMessage = message;
        progress = 0f;
        state = newState;
    }

    /** Downloads into a temporary file first, so a broken download never leaves a half file. */
    private void download(String url, Path target, DownloadState step, String message) throws IOException, InterruptedException {
        setStep(step, message);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
        HttpResponse<InputStream> response;
        try {
            response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            // Wraps connection failures with the URL so that errorMessage names the address that
            // failed.
            throw new IOException("Keine Verbindung zu " + url, e);
        }
        try (InputStream in = response.body()) {
            // Checked inside the try so the body stream is closed even when the status is
            // rejected; a non-200 reply writes nothing to disk.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " für " + url);
            }
            // Without a Content-Length header total stays -1, and the progress for this step stays
            // at 0.
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            Path part = target.resolveSibling(target.getFileName() + ".part");
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: 16 MiB read out of 32 MiB gives 0.5. The min caps the value if more
                    // bytes arrive than were announced.
                    if (total > 0) progress = Math.min(1f, done / (float) total);
                }
            }
            // If the loop fails, only the .part file is left behind and a target from an earlier
            // run stays untouched.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void unzip(Path zip, Path targetDir) throws IOException {
        Files.createDirectories(targetDir);
        // At least 1, so an empty zip cannot cause a division by zero below.
        long total = Math.max(1L, Files.size(zip));
        try (InputStream raw = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Normalizing resolves "..", so an entry such as ../x points outside targetDir and
                // is rejected by the next check.
                Path out = targetDir.resolve(entry.getName()).normalize();
                if (!out.startsWith(targetDir)) throw new IOException("Ungültiger Archiveintrag: " + entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // ZipInputStream reads only to the end of the current entry, so the copy
                    // writes exactly that entry.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // getCompressedSize is -1 when unknown, which leaves progress unchanged. Example:
                // a 3 MB entry in a 10 MB zip adds 0.3, and the min keeps the total at most 1.
                progress = Math.min(1f, entry.getCompressedSize() > 0 ? progress + entry.getCompressedSize() / (float) total : progress);
            }
        }
    }
}
