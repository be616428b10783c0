/* Local back end (stand-in, see LocalServer): upload tokens and the file store (OSS). */
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import localserver.LocalServer.ApiError;
import localserver.LocalServer.Request;

/**
 * Uploads. The app asks getUploadToken for short-lived credentials and one object key, then puts
 * the file with the Aliyun OSS SDK; this server is that OSS endpoint too. The endpoint is given by
 * host name ("localhost:port"): the SDK then addresses it as a custom domain, PUT /key, where
 * every key starts with the bucket's name; requests are signed (OSS signature 1) with the issued
 * key and token. (Given as an IP the SDK would need a Host header setting the app does not make.)
 * The photo wall's files go to a MinIO-style bucket through a one-time upload address
 * (GetMinioUploadUrl). UploadAvatar takes an image as base64. Stored objects are served back by
 * GET at their address.
 */
class UploadApi {

    static final String OSS_BUCKET = "vchat-oss";
    static final String MINIO_BUCKET = "vchat-minio";
    /** Credentials live this long. */
    static final long TOKEN_LIFE_MS = 60 * 60 * 1000L;

    /** Credentials issued by getUploadToken. */
    private static class Token {
        String accessKeyId;
        String accessKeySecret;
        String securityToken;
        String keyDir;
        long expiresAt;
    }

    /** A stored object and its content type. */
    private static class StoredObject {
        final byte[] data;
        final String contentType;

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private final LocalServer server;
    private final SecureRandom random = new SecureRandom();
    /** Access key id to its credentials. */
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Object path ("bucket/..." for the MinIO bucket, the object key for OSS) to the object. */
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    /** One-time MinIO upload tokens to the object key they allow. */
    private final Map<String, String> minioUploads = new ConcurrentHashMap<>();

    UploadApi(LocalServer server) {
        this.server = server;
    }

    void register() {
        server.on("/xchat/upload/uploadApi/getUploadToken", this::getUploadToken);
        server.on("/xchat/upload/uploadApi/UploadAvatar", this::uploadAvatar);
        server.on("/xchat/upload/uploadApi/GetMinioUploadUrl", this::getMinioUploadUrl);
        server.onRaw("/" + OSS_BUCKET + "/", this::serveOss);
        server.onRaw("/" + MINIO_BUCKET + "/", this::serveMinio);
    }

    /** Credentials for one upload: the key is made here, under the oss_type's folder. */
    private Object getUploadToken(Request r) throws ApiError {
        State.User user = r.user();
        String fileType = r.require("file_type").replaceAll("[^A-Za-z0-9]", "");
        String folder = r.get("oss_type", "default").replaceAll("[^A-Za-z0-9_-]", "");
        Token token = new Token();
        token.accessKeyId = "STS." + randomHex(8);
        token.accessKeySecret = randomHex(16);
        token.securityToken = randomHex(24);
        token.keyDir = OSS_BUCKET + "/" + folder + "/" + user.user_id + "/";
        token.expiresAt = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokens.put(token.accessKeyId, token);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("endpoint", endpoint(server));
        info.put("bucket", OSS_BUCKET);
        info.put("object_key", token.keyDir + UUID.randomUUID() + (fileType.isEmpty() ? "" : "." + fileType));
        info.put("access_key_id", token.accessKeyId);
        info.put("access_key_secret", token.accessKeySecret);
        info.put("security_token", token.securityToken);
        info.put("expiration", iso.format(new Date(token.expiresAt)));
        return info;
    }

    /**
     * Stores a base64 image; answers its path (the object key) and its address. The login screen
     * sends a Facebook or Google account's photo before there is a session.
     */
    private Object uploadAvatar(Request r) throws ApiError {
        String owner = r.token == null ? null : String.valueOf(r.user().user_id);
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(r.require("file_base"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(LocalServer.ERR_PARAM, "file_base is not base64");
        }
        String name = r.get("file_name", "avatar.jpg").replaceAll("[^A-Za-z0-9._-]", "_");
        String key = OSS_BUCKET + "/avatar/" + (owner == null ? "new" : owner) + "/" + UUID.randomUUID() + "_" + name;
        objects.put(key, new StoredObject(data, contentType(name)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("path", key);
        answer.put("url", server.baseUrl + "/" + key);
        return answer;
    }

    /** A one-time address to PUT one photo-wall file to, and the address it is served at then. */
    private Object getMinioUploadUrl(Request r) throws ApiError {
        State.User user = r.user();
        String fileType = r.get("file_type", "").replaceAll("[^A-Za-z0-9]", "");
        String key = "wall/" + user.user_id + "/" + UUID.randomUUID() + (fileType.isEmpty() ? "" : "." + fileType);
        String once = randomHex(16);
        minioUploads.put(once, key);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("upload_url", server.baseUrl + "/" + MINIO_BUCKET + "/" + key + "?upload_token=" + once);
        answer.put("url", server.baseUrl + "/" + MINIO_BUCKET + "/" + key);
        return answer;
    }

    /** The OSS endpoint: this server by host name. */
    static String endpoint(LocalServer server) {
        return server.baseUrl.replaceFirst("^https?://[^:/]+", "localhost");
    }

    /**
     * The address an object is served at, for an address in the OSS virtual-host form the app
     * builds ("http://bucket.endpoint/key") or a bare object key; other text is kept.
     */
    static String publicUrl(LocalServer server, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        String virtualHost = "http://" + OSS_BUCKET + "." + endpoint(server) + "/";
        if (value.startsWith(virtualHost)) {
            return server.baseUrl + "/" + value.substring(virtualHost.length());
        }
        if (value.startsWith(OSS_BUCKET + "/")) {
            return server.baseUrl + "/" + value;
        }
        return value;
    }

    // ---- the object store ----

    private void serveOss(HttpExchange exchange) throws IOException {
        String key = objectPath(exchange);
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            serveObject(exchange, key);
            return;
        }
        // OSS also takes DELETE, POST and multipart uploads; here any method but GET, HEAD or PUT
        // gets 405.
        if (!"PUT".equals(method)) {
            ossError(exchange, 405, "MethodNotAllowed", "only PUT and GET");
            return;
        }
        byte[] body = read(exchange.getRequestBody());
        Headers h = exchange.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            ossError(exchange, 403, "AccessDenied", "missing signature");
            return;
        }
        String akId = auth.substring(4, auth.lastIndexOf(':'));
        String signature = auth.substring(auth.lastIndexOf(':') + 1);
        Token token = tokens.get(akId);
        if (token == null || !token.securityToken.equals(h.getFirst("x-oss-security-token"))) {
            ossError(exchange, 403, "InvalidAccessKeyId", "unknown access key or security token");
            return;
        }
        if (token.expiresAt < System.currentTimeMillis()) {
            ossError(exchange, 403, "SecurityTokenExpired", "the security token has expired");
            return;
        }
        if (!key.startsWith(token.keyDir)) {
            ossError(exchange, 403, "AccessDenied", "key outside the granted folder");
            return;
        }
        // Unlike OSS, the Date header is only signed, never checked against the clock (OSS refuses
        // a request about 15 minutes off), and a Content-MD5 header is signed but not compared
        // with the body, which OSS rejects on a mismatch.
        if (!signature.equals(sign(token.accessKeySecret, exchange, "/" + OSS_BUCKET + "/" + key))) {
            ossError(exchange, 403, "SignatureDoesNotMatch", "the request signature does not match");
            return;
        }
        store(exchange, key, body, h.getFirst("Content-Type"));
    }

    private void serveMinio(HttpExchange exchange) throws IOException {
        String bucketKey = objectPath(exchange);
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) || "HEAD".equals(method)) {
            serveObject(exchange, bucketKey);
            return;
        }
        if (!"PUT".equals(method)) {
            ossError(exchange, 405, "MethodNotAllowed", "only PUT and GET");
            return;
        }
        byte[] body = read(exchange.getRequestBody());
        String query = exchange.getRequestURI().getRawQuery();
        String once = query == null ? null : query.replaceFirst("^.*upload_token=([^&]*).*$", "$1");
        // A MinIO presigned address carries an S3 signature and works until it expires. This token
        // never expires and is spent on its first PUT, even when the path then does not match.
        String key = once == null ? null : minioUploads.remove(once);
        if (key == null || !bucketKey.equals(MINIO_BUCKET + "/" + key)) {
            ossError(exchange, 403, "AccessDenied", "no upload allowed at this address");
            return;
        }
        store(exchange, bucketKey, body, exchange.getRequestHeaders().getFirst("Content-Type"));
    }

    /** Keeps the object; answers its MD5 as the ETag, as OSS and MinIO do. */
    private void store(HttpExchange exchange, String bucketKey, byte[] body, String type) throws IOException {
        if (type == null || type.isEmpty()) {
            type = contentType(bucketKey);
        }
        objects.put(bucketKey, new StoredObject(body, type));
        String etag = md5Hex(body).toUpperCase();
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        exchange.getResponseHeaders().set("x-oss-request-id", randomHex(12));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void serveObject(HttpExchange exchange, String bucketKey) throws IOException {
        StoredObject object = objects.get(bucketKey);
        if (object == null) {
            ossError(exchange, 404, "NoSuchKey", "the specified key does not exist");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", object.contentType);
        exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(object.data).toUpperCase() + "\"");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // A Range header is ignored here: the whole object comes back with 200, where OSS answers
        // 206 with just the range.
        exchange.sendResponseHeaders(200, object.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(object.data);
        }
    }

    private static String objectPath(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawPath().substring(1);
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** OSS signature version 1: HMAC-SHA1 over verb, Content-MD5, type, date, x-oss headers, resource. */
    private static String sign(String secret, HttpExchange exchange, String resource) {
        Headers h = exchange.getRequestHeaders();
        StringBuilder text = new StringBuilder();
        text.append(exchange.getRequestMethod()).append('\n');
        text.append(orEmpty(h.getFirst("Content-MD5"))).append('\n');
        text.append(orEmpty(h.getFirst("Content-Type"))).append('\n');
        text.append(orEmpty(h.getFirst("Date"))).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> e : h.entrySet()) {
            String name = e.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, e.getValue().get(0).trim());
            }
        }
        for (Map.Entry<String, String> e : ossHeaders.entrySet()) {
            text.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        text.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void ossError(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>local</RequestId><HostId>127.0.0.1</HostId></Error>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.getResponseHeaders().set("x-oss-request-id", "local");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".aac") || n.endsWith(".acc")) return "audio/aac";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
