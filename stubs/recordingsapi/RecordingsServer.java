// Stand-in for the recordings API server (https://api.sessionreplay.example), which can't be had
// here: a JDK HttpServer on 127.0.0.1 at a free port. POST /devices/{deviceId}/recordings/{recordingId}
// with the right X-Api-Key stores the un-gzipped multipart part "file" as
// <folder>/<deviceId>/<recordingId>.mp4 and its x-vexo-recordings-* headers as <recordingId>.headers,
// and answers 201; a wrong or missing key answers 401; anything else 404.
package recordingsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class RecordingsServer implements AutoCloseable {
    private final HttpServer server;
    private final File folder;
    private final String apiKey;

    public RecordingsServer(File folder, String apiKey) throws IOException {
        this.folder = folder;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(handle(exchange), -1);
            }
        });
        server.start();
    }

    /** The base URL to set as the session_replay_api_url system property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private int handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5
                || !"devices".equals(path[1]) || !"recordings".equals(path[3])) return 404;
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) return 401;

        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int part = body.indexOf("name=\"file\"");
        if (part < 0) return 404;
        int start = body.indexOf("\r\n\r\n", part) + 4;
        byte[] gzipped = body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] video = new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes();

        File deviceDir = new File(folder, path[2]);
        deviceDir.mkdirs();
        Files.write(new File(deviceDir, path[4] + ".mp4").toPath(), video);
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-vexo-recordings-")) headers.append(name).append(": ").append(header.getValue().get(0)).append('\n');
        }
        Files.writeString(new File(deviceDir, path[4] + ".headers").toPath(), headers);
        return 201;
    }
}
