/* Stand-in for the maker's in-house library com.kevin.core (not served): RestClient sends one
 * request to the app's back end and parses the answer. Wire protocol: HTTP POST to baseUrl + path
 * (a leading '/' is added when missing), body application/x-www-form-urlencoded (or
 * application/json for postUrl), header "token" with the session token when there is one. The
 * answer is JSON {"code":0,"message":"...","data":...}: a non-zero code throws
 * RestException(code, message); an HTTP or I/O failure throws RestException(-1, ...). On success
 * "data" is parsed with Gson into the response class ({} when data is absent or null), or the
 * whole body when the class implements IOriginal. A numeric "time" field updates
 * ServerTimeManager. Base URL and token come from the app at start (setBaseUrl,
 * setTokenProvider); no address is built in. */
package com.kevin.core.http.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.kevin.core.http.net.exception.RestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class RestClient<T> {

    private static final Gson GSON = new Gson();
    private static volatile String baseUrl;
    private static volatile Supplier<String> tokenProvider;

    private final String path;
    private final boolean jsonBody;
    private final Map<String, Object> params;
    private final Set<String> preEncoded;
    private final Class<T> responseClass;

    RestClient(RestClientBuilder builder, Class<T> responseClass) {
        this.path = builder.path;
        this.jsonBody = builder.jsonBody;
        this.params = new LinkedHashMap<>(builder.params);
        this.preEncoded = new java.util.LinkedHashSet<>(builder.preEncoded);
        this.responseClass = responseClass;
    }

    /** Set by the app at start: where the back end is, e.g. the local server's address. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /** Set by the app at start: gives the current session token, or null/empty when logged out. */
    public static void setTokenProvider(Supplier<String> provider) {
        tokenProvider = provider;
    }

    public static RestClientBuilder builder() {
        return new RestClientBuilder();
    }

    /** Same as builder(): a new request builder. */
    public static RestClientBuilder getInstance() {
        return new RestClientBuilder();
    }

    public T execute() {
        String body = post();
        return parse(body);
    }

    public T request() {
        return execute();
    }

    public T run() {
        return execute();
    }

    private String post() {
        String base = baseUrl;
        if (base == null || base.isEmpty()) {
            throw new RestException(null, -1, "RestClient base URL is not set");
        }
        String p = path == null ? "" : path;
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection conn = null;
        try {
            byte[] payload;
            String contentType;
            if (jsonBody) {
                payload = GSON.toJson(params).getBytes(StandardCharsets.UTF_8);
                contentType = "application/json; charset=utf-8";
            } else {
                payload = formBody().getBytes(StandardCharsets.UTF_8);
                contentType = "application/x-www-form-urlencoded; charset=utf-8";
            }
            conn = (HttpURLConnection) new URL(base + p).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept", "application/json");
            Supplier<String> tp = tokenProvider;
            String token = tp == null ? null : tp.get();
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("token", token);
            }
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new RestException(null, -1, "HTTP " + status + " for " + p);
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            throw new RestException(e, -1, "request failed: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String formBody() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
            String value = valueText(e.getValue());
            sb.append(preEncoded.contains(e.getKey()) ? value : URLEncoder.encode(value, "UTF-8"));
        }
        return sb.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character) {
            return String.valueOf(value);
        }
        return GSON.toJson(value);
    }

    private T parse(String body) {
        JsonObject root;
        try {
            JsonElement el = new JsonParser().parse(body);
            if (!el.isJsonObject()) {
                throw new RestException(null, -2, "response is not a JSON object");
            }
            root = el.getAsJsonObject();
        } catch (RuntimeException e) {
            if (e instanceof RestException) {
                throw e;
            }
            throw new RestException(e, -2, "bad response: " + e.getMessage());
        }
        int code = intField(root, "code", 0);
        String message = stringField(root, "message");
        if (code != 0) {
            throw new RestException(null, code, message);
        }
        JsonElement time = root.get("time");
        if (time != null && time.isJsonPrimitive() && ((JsonPrimitive) time).isNumber()) {
            ServerTimeManager.getInstance().onServerTime(time.getAsLong());
        }
        try {
            if (IOriginal.class.isAssignableFrom(responseClass)) {
                return GSON.fromJson(root, responseClass);
            }
            JsonElement data = root.get("data");
            if (data == null || data.isJsonNull()) {
                return GSON.fromJson("{}", responseClass);
            }
            return GSON.fromJson(data, responseClass);
        } catch (RuntimeException e) {
            throw new RestException(e, -2, "cannot parse data as " + responseClass.getSimpleName()
                    + ": " + e.getMessage());
        }
    }

    private static int intField(JsonObject o, String name, int def) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) {
            return def;
        }
        try {
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static String stringField(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }
}
