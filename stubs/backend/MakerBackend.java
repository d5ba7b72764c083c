/*
 * Stand-in for the SDK maker's backend (the hosts SdkApiEnvironment, AdApiEnvironment and the GRT and
 * upload settings name), which can't be had here. A plain JVM HTTP server (the JDK's) on 127.0.0.1:
 *
 *   POST ab/v2.0/sdk/config[/sandbox], monetize/v1.0/sdk/config[/sandbox], grt/v1.0/sdk/config
 *        Body {"productId", "clientConfigVersion" (ad: "version")}; headers `timestamp` and `sign`, as
 *        ClientSignatureUtil computes them. Answers {code,msg,message,etag,timestamp,data} with data the
 *        file ab_config.json, ad_config.json or grt_config.json of the data folder, or data null when
 *        the client's version is the file's. A wrong sign gets HTTP 401, a body that isn't a JSON
 *        object HTTP 400, a blank productId code 400.
 *   GET  device/v1.0/getDuid?androidId=..&oaid=..  Answers {code:200,data:{duid}}, one duid an androidId.
 *   POST stats/v1/event/upload  An event bundle {"events":[...], ...} as plain, gzip or base64-gzip text;
 *        each event is appended as one JSON line to the events file, and the bundle's userProperties
 *        kept in userProperties (in order); a malformed bundle gets HTTP 400.
 *
 * Settings: start(port (0 = a free one), data folder, events file); MakerBackend.refuseUploads (false by
 * default): true answers every event upload HTTP 503, as a collector that refuses them.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class MakerBackend {

    private static final String SECRET = "YOUR_BI_CLIENT_SECRET_KEY";
    /** Serializes as the client's GsonUtil.gson does, so the normalized body signs the same. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public static volatile boolean refuseUploads;

    private final HttpServer server;
    private final Path dataDir;
    private final Path eventsFile;
    /** Each accepted bundle's userProperties (JSON null when it had none). */
    public final java.util.List<JsonElement> userProperties = new java.util.concurrent.CopyOnWriteArrayList<>();

    private MakerBackend(HttpServer server, Path dataDir, Path eventsFile) {
        this.server = server;
        this.dataDir = dataDir;
        this.eventsFile = eventsFile;
    }

    public static MakerBackend start(int port, Path dataDir, Path eventsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MakerBackend backend = new MakerBackend(server, dataDir, eventsFile);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    /** "http://127.0.0.1:PORT/", the form SdkApiEnvironment's hosts have. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/sandbox$", "");
            switch (path) {
                case "/ab/v2.0/sdk/config": config(exchange, "ab_config.json"); break;
                case "/monetize/v1.0/sdk/config": config(exchange, "ad_config.json"); break;
                case "/grt/v1.0/sdk/config": config(exchange, "grt_config.json"); break;
                case "/device/v1.0/getDuid": duid(exchange); break;
                case "/stats/v1/event/upload": upload(exchange); break;
                default: answer(exchange, 404, 404, "no such endpoint", null, null);
            }
        } catch (RuntimeException e) {
            answer(exchange, 500, 500, String.valueOf(e), null, null);
        } finally {
            exchange.close();
        }
    }

    private void config(HttpExchange exchange, String file) throws IOException {
        String body = readBody(exchange);
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (timestamp == null || !sha256Hex(normalize(body) + timestamp + SECRET).equals(sign)) {
            answer(exchange, 401, 401, "sign mismatch", null, null);
            return;
        }
        JsonObject request = jsonObject(body);
        if (request == null) {
            answer(exchange, 400, 400, "request body is not a JSON object", null, null);
            return;
        }
        JsonElement productId = request.get("productId");
        if (productId == null || !productId.isJsonPrimitive() || productId.getAsString().isBlank()) {
            answer(exchange, 200, 400, "productId required", null, null);
            return;
        }
        JsonObject data = JsonParser.parseString(Files.readString(dataDir.resolve(file))).getAsJsonObject();
        int version = data.get("version").getAsInt();
        JsonElement clientVersion = request.has("clientConfigVersion") ? request.get("clientConfigVersion") : request.get("version");
        boolean current = clientVersion != null && clientVersion.getAsInt() == version;
        answer(exchange, 200, 200, "success", String.valueOf(version), current ? null : data);
    }

    private void duid(HttpExchange exchange) throws IOException {
        String androidId = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("androidId=")) androidId = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8);
        }
        if (androidId == null || androidId.isBlank()) {
            answer(exchange, 200, 400, "androidId required", null, null);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("duid", UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString());
        answer(exchange, 200, 200, "success", null, data);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (refuseUploads) {
            answer(exchange, 503, 503, "uploads refused", null, null);
            return;
        }
        JsonObject bundle = jsonObject(readBody(exchange));
        if (bundle == null || !bundle.has("events") || !bundle.get("events").isJsonArray()) {
            answer(exchange, 400, 400, "malformed event bundle", null, null);
            return;
        }
        StringBuilder lines = new StringBuilder();
        bundle.getAsJsonArray("events").forEach(event -> lines.append(GSON.toJson(event)).append('\n'));
        synchronized (this) {
            Files.writeString(eventsFile, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        userProperties.add(bundle.has("userProperties") ? bundle.get("userProperties") : JsonNull.INSTANCE);
        answer(exchange, 200, 200, "success", null, null);
    }

    /** The body as text: gzip bytes and base64 text of gzip bytes are unpacked. */
    private static String readBody(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        if (isGzip(raw)) return gunzip(raw);
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            byte[] decoded = Base64.getDecoder().decode(text);
            if (isGzip(decoded)) return gunzip(decoded);
        } catch (IllegalArgumentException notBase64) {
            // plain text
        }
        return text;
    }

    private static boolean isGzip(byte[] bytes) {
        return bytes.length >= 2 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b;
    }

    private static String gunzip(byte[] bytes) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject jsonObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Top-level keys sorted, as the client normalizes the body before signing. */
    private static String normalize(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) return GSON.toJson(element);
            JsonObject sorted = new JsonObject();
            for (String key : new TreeSet<>(element.getAsJsonObject().keySet())) {
                sorted.add(key, element.getAsJsonObject().get(key));
            }
            return GSON.toJson(sorted);
        } catch (RuntimeException e) {
            return body;
        }
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, int code, String msg, String etag, JsonElement data)
            throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.addProperty("message", msg);
        envelope.addProperty("etag", etag);
        envelope.addProperty("timestamp", System.currentTimeMillis());
        envelope.add("data", data);
        byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
