package com.syrelio.budka.taxitv.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's API server, for tests and runs on this machine only (127.0.0.1). It
 * answers what GeoScreenAPI, ContentLoader and AppAutoUpdater ask, from stubs/data/server.json,
 * and serves the files in stubs/data/files with HEAD and ranged GET. It keeps the requests, device
 * info and events it receives, so a run can read them back.
 */
public class ApiServerStub {

    private static final File DataDir = new File(System.getProperty("stubs.data", "stubs/data"));

    private final JsonObject data;
    private final HttpServer server;
    private volatile boolean geoStreamsForbidden = false;
    private final Set<String> revokedTokens = Collections.synchronizedSet(new HashSet<>());
    /**
     * Every request as "METHOD path", with " Range: ..." where the client sent one.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> deviceInfos = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());

    public ApiServerStub() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(DataDir, "server.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handleAPI);
        server.createContext("/files/", this::handleFile);
        server.start();
    }

    public String baseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String knownToken() {
        return data.get("token").getAsString();
    }

    /**
     * Sets a value in the settings the server hands out, as its admin would.
     */
    public void putSetting(String key, JsonElement value) {
        JsonArray settings = data.getAsJsonArray("settings");
        for (int i = settings.size() - 1; i >= 0; i--) {
            if (settings.get(i).getAsJsonObject().get("key").getAsString().equals(key)) {
                settings.remove(i);
            }
        }
        JsonObject setting = new JsonObject();
        setting.addProperty("key", key);
        setting.add("value", value);
        settings.add(setting);
    }

    /**
     * From now on every request with this token is answered with the force-logout code 666.
     */
    public void revokeToken(String token) {
        revokedTokens.add(token);
    }

    /**
     * From now on the geo stream list is answered with the GeoStreamForbidden code 5.
     */
    public void forbidGeoStreams() {
        geoStreamsForbidden = true;
    }

    public void stop() {
        server.stop(0);
    }

    private void handleAPI(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = query.get("access_token");
        JsonObject body = readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        JsonObject answer;
        if (revokedTokens.contains(token)) {
            answer = errorCode(666);
        } else if (!knownToken().equals(token)) {
            answer = errorCode(2);
        } else if (path.equals("/v1/setting")) {
            answer = new JsonObject();
            answer.add("device_id", data.get("device_id"));
            answer.addProperty("timestamp", System.currentTimeMillis());
            answer.add("settings", data.get("settings"));
        } else if (path.equals("/v1/device-info")) {
            deviceInfos.add(body);
            answer = new JsonObject();
        } else if (path.equals("/v1/media")) {
            answer = mediaList(body.getAsJsonArray("stream_list"), query.get("cache-hash"));
        } else if (path.equals("/v1/geo-stream/list")) {
            answer = geoStreamsForbidden ? errorCode(5) : geoStreamList();
        } else if (path.equals("/v1/event/create")) {
            for (JsonElement event : body.getAsJsonArray("bulk")) {
                events.add(event.getAsJsonObject());
            }
            answer = new JsonObject();
        } else if (path.equals("/v1/time/now-utc")) {
            answer = new JsonObject();
            answer.addProperty("milli", System.currentTimeMillis());
        } else if (path.equals("/v1/budka")) {
            answer = new JsonObject();
            answer.add("reboot_timestamp", data.get("reboot_timestamp"));
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The media and playback lists of the asked streams (the top-level ones for none), with the
     * files' URLs and MD5 checksums filled in. A client that sent the current hash gets only the
     * hash back.
     */
    private JsonObject mediaList(JsonArray streamIds, String clientHash) throws IOException {
        JsonArray media = new JsonArray();
        JsonArray playbacks = new JsonArray();
        List<JsonObject> sources = new ArrayList<>();
        if (streamIds == null || streamIds.size() == 0) {
            sources.add(data);
        } else {
            for (JsonElement stream : data.getAsJsonArray("streams")) {
                if (streamIds.contains(stream.getAsJsonObject().get("id"))) {
                    sources.add(stream.getAsJsonObject());
                }
            }
        }
        for (JsonObject source : sources) {
            for (JsonElement item : source.getAsJsonArray("media")) {
                JsonObject entry = item.getAsJsonObject().deepCopy();
                String file = entry.remove("file").getAsString();
                entry.addProperty("url", baseURL() + "files/" + file);
                entry.addProperty("checksum", md5(Files.readAllBytes(new File(DataDir, "files/" + file).toPath())));
                media.add(entry);
            }
            playbacks.addAll(source.getAsJsonArray("playback_list"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("cache-hash", md5((media.toString() + playbacks).getBytes(StandardCharsets.UTF_8)));
        if (!answer.get("cache-hash").getAsString().equals(clientHash)) {
            answer.add("media", media);
            answer.add("playback_list", playbacks);
        }
        return answer;
    }

    private JsonObject geoStreamList() {
        JsonArray streams = new JsonArray();
        for (JsonElement item : data.getAsJsonArray("streams")) {
            JsonObject stream = item.getAsJsonObject().deepCopy();
            stream.remove("media");
            stream.remove("playback_list");
            stream.addProperty("geo_stream_img_url", baseURL() + "files/" + stream.remove("image").getAsString());
            streams.add(stream);
        }
        JsonObject answer = new JsonObject();
        answer.add("full_name", data.get("full_name"));
        answer.add("stream_list", streams);
        return answer;
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = new File(DataDir, "files/" + new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        int status = 200;
        exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (range != null ? " Range: " + range : ""));
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            content = Arrays.copyOfRange(content, from, content.length);
            status = 206;
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        send(exchange, status, content);
    }

    private static JsonObject errorCode(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static JsonObject readBody(HttpExchange exchange) {
        try {
            JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            return body != null ? body : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int idx = pair.indexOf('=');
                if (idx > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
