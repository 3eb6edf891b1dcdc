/*
 * Replacement for the app's REST server, which can't be had here: a small in-process HTTP server on
 * 127.0.0.1 that answers the POST JSON endpoints that api/ApiHelper calls, from one in-memory Store.
 * Errors come back as HTTP 200 with status "failed", errorCode and reason, as the app expects.
 * Endpoint groups register themselves in the constructor; files it serves (photos, reports) are
 * under /files/.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hk.com.cynerex.android.projects.andesfit.api.RestHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    /** One endpoint: takes the request body, returns the response fields (status "ok" is added). */
    public interface Endpoint {
        JsonObject handle(JsonObject request) throws ApiError;
    }

    /** A refusal: sent as status "failed" with this errorCode and reason. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    public final Store store = new Store();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer http;

    public ApiServer() {
        UserEndpoints.register(this);
        ProfileEndpoints.register(this);
        MeasureEndpoints.register(this);
        MeasureSyncEndpoints.register(this);
        GoalEndpoints.register(this);
        ReportEndpoints.register(this);
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Starts on a free loopback port and returns the API base URL, ending with "/". */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::serveApi);
        http.createContext("/files/", this::serveFile);
        http.start();
        return baseUrl() + "api/";
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Keeps the bytes and returns the URL the app can load them from. */
    public String putFile(String name, byte[] content) {
        store.files.put(name, content);
        return baseUrl() + "files/" + name;
    }

    /** The user that the request's userId and token belong to; 401 if unknown, 402 once expired. */
    public Store.User authenticate(JsonObject request) throws ApiError {
        Store.User user = store.users.get(request.has("userId") ? request.get("userId").getAsInt() : 0);
        String token = request.has("token") && !request.get("token").isJsonNull()
                ? request.get("token").getAsString() : null;
        if (user == null || user.token == null || !user.token.equals(token)) {
            throw new ApiError(401, "Invalid user or token");
        }
        if (user.tokenExpiry.before(new Date())) {
            throw new ApiError(402, "Token expired");
        }
        return user;
    }

    public static Gson gson() {
        return RestHelper.getGson();
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject response;
        synchronized (store) {
            try {
                Endpoint endpoint = endpoints.get(path);
                if (endpoint == null) {
                    throw new ApiError(501, "Unknown method " + path);
                }
                JsonElement body = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                response = endpoint.handle(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                response.addProperty("status", "ok");
            } catch (ApiError e) {
                response = new JsonObject();
                response.addProperty("status", "failed");
                response.addProperty("errorCode", e.code);
                response.addProperty("reason", e.getMessage());
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        send(exchange, response.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] content = store.files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, content);
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
