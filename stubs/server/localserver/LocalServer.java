/*
 * Stand-in for the app's back end (not available): a small HTTP server on 127.0.0.1 that keeps
 * its state in memory and answers each endpoint the app calls from the request and that state.
 * Wire protocol (see com.kevin.core.http.net.RestClient): POST, form-encoded or JSON params, the
 * session in the "token" header; answers {"code":0,"message":"","data":...}, or a non-zero code
 * with a message on failure.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class LocalServer {

    /** An endpoint: computes the answer's data from the request, or throws ApiError. */
    public interface Endpoint {
        Object handle(Request request) throws ApiError;
    }

    /** A failure the app checks for: its code and message go back to the app. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final int ERR_SESSION = 401;
    public static final int ERR_PARAM = 400;
    public static final int ERR_NOT_FOUND = 404;

    /** One call: its params and the session's user. */
    public class Request {
        public final Map<String, String> params;
        final String token;

        Request(Map<String, String> params, String token) {
            this.params = params;
            this.token = token;
        }

        /** The logged-in user; a missing or unknown session is refused. */
        public State.User user() throws ApiError {
            State.User user = token == null ? null : state.userBySession(token);
            if (user == null) {
                throw new ApiError(ERR_SESSION, "session expired, please log in again");
            }
            return user;
        }

        public String require(String name) throws ApiError {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(ERR_PARAM, "missing param " + name);
            }
            return value;
        }

        public String get(String name, String fallback) {
            String value = params.get(name);
            return value == null ? fallback : value;
        }

        public long getLong(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        public int getInt(String name, int fallback) {
            return (int) getLong(name, fallback);
        }
    }

    final Gson gson = new Gson();
    public final State state = new State();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private HttpServer server;
    /** This server's address once started, e.g. "http://127.0.0.1:8080". */
    public String baseUrl;
    /** Plain HTTP handlers by path prefix (object storage), served before the endpoints. */
    private final Map<String, HttpHandler> rawHandlers = new ConcurrentHashMap<>();

    public LocalServer() {
        new AccountApi(this).register();
        new CommonApi(this).register();
        new InviteApi(this).register();
        new PayApi(this).register();
        new RoomApi(this).register();
        new MatchApi(this).register();
        new UploadApi(this).register();
        new ProfileApi(this).register();
        new MatchTimesApi(this).register();
        new ChatApi(this).register();
        new GiftApi(this).register();
        new DiscoverApi(this).register();
        new MessageListApi(this).register();
        new HomeApi(this).register();
        new ClubApi(this).register();
        new AdApi(this).register();
        new TaskApi(this).register();
        new CallApi(this).register();
        new InduceApi(this).register();
        new GroupApi(this).register();
        new FriendApi(this).register();
    }

    /**
     * Registers an endpoint; "/xchat/user/userApi/X", "/xchat.user/userApi/X" and
     * "xchat/user/userApi/X" are one path.
     */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(normalize(path), endpoint);
    }

    /** The endpoint registered for path, or null; lets an Api wrap another Api's endpoint. */
    public Endpoint endpoint(String path) {
        return endpoints.get(normalize(path));
    }

    static String normalize(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.replaceFirst("^xchat\\.", "xchat/");
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        baseUrl = base;
        Map<String, Object> h5 = new HashMap<>();
        for (String page : new String[]{"policy", "protocol", "faq", "gameCenter", "set_cost", "rankUrl", "mcn_center", "luckyWheel", "host_center", "become_vip"}) {
            h5.put(page, base + "/h5/" + page);
        }
        state.config.put("h5", h5);
        return base;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves every request whose path starts with prefix through handler, outside the JSON protocol. */
    public void onRaw(String prefix, HttpHandler handler) {
        rawHandlers.put(prefix, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        for (Map.Entry<String, HttpHandler> raw : rawHandlers.entrySet()) {
            if (exchange.getRequestURI().getPath().startsWith(raw.getKey())) {
                raw.getValue().handle(exchange);
                return;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            String path = normalize(exchange.getRequestURI().getPath());
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new ApiError(ERR_NOT_FOUND, "no such endpoint: " + path);
            }
            Map<String, String> params = parse(exchange);
            Object data = endpoint.handle(new Request(params, exchange.getRequestHeaders().getFirst("token")));
            answer.put("code", 0);
            answer.put("message", "");
            answer.put("data", data == null ? new HashMap<>() : data);
        } catch (ApiError e) {
            answer.put("code", e.code);
            answer.put("message", e.getMessage());
        } catch (RuntimeException e) {
            answer.put("code", 500);
            answer.put("message", String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, String> parse(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            parseForm(query, params);
        }
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else if (!body.isEmpty()) {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
