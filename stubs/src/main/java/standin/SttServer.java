// Stand-in for the companion app (APP) and a remote transcription API (API): an HTTP server on
// 127.0.0.1 that answers GET with 200 and a multipart POST with a "file" part with {"text": ...},
// the text coming from stubs/whisper-cli. Usage: SttServer [port] (default 8178).
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * A POST body is scanned for the "file" part, which is written to a temporary WAV beside an empty
 * temporary model file and passed to whisper-cli, whose trimmed output with whitespace runs
 * collapsed becomes the text; failures are only logged.
 */
public final class SttServer {
    private final HttpServer server;

    public SttServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SttServer server = new SttServer(args.length > 0 ? Integer.parseInt(args[0]) : 8178);
        System.out.println("[stt-server] listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 200, "ok");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] wav = type == null || !type.contains("boundary=") ? null
                    : filePart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            if (wav == null) {
                reply(exchange, 400, "{\"error\": \"multipart file part missing\"}");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("text", recognize(wav));
            reply(exchange, 200, answer.toString());
        } catch (IOException | RuntimeException e) {
            System.out.println("[stt-server] error: " + e.getMessage());
        }
    }

    private static String recognize(byte[] wav) throws IOException {
        Path audio = Files.createTempFile("stt-server-", ".wav");
        Path model = Files.createTempFile("stt-server-model-", ".bin");
        try {
            Files.write(audio, wav);
            Process process = new ProcessBuilder(System.getProperty("standin.whisperCli", "stubs/whisper-cli"),
                    "-m", model.toString(), "-f", audio.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            process.waitFor();
            return text.replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(audio);
            Files.deleteIfExists(model);
        }
    }

    /** The content of the part named "file". */
    private static byte[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = "--" + boundary;
        int at = 0;
        while ((at = text.indexOf(marker, at)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + marker, headersEnd);
            if (headersEnd < 0 || next < 0) return null;
            if (text.substring(at, headersEnd).contains("name=\"file\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
