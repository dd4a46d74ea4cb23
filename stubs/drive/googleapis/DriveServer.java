/*
 * Serves the OAuth token endpoint and the Drive v3 file endpoints from memory on the loopback
 * address. Each handler is synchronized on the server, so tokens, used codes and files change one
 * request at a time.
 */
package googleapis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside server behind GoogleCloudDrive, which a run cannot reach: a local HTTP
 * server for the OAuth token endpoint and the Drive v3 files endpoints it calls. Point the app at
 * it with the system property googleapis.url = url().
 * <ul>
 * <li>POST /oauth2/v4/token: trades an authorization code (once) for a bearer token and a refresh
 * token, and a refresh token for another bearer token.</li>
 * <li>GET /drive/v3/files?q=name = '...'&amp;spaces=...&amp;pageSize=n[&amp;orderBy=modifiedTime desc]:
 * lists matching files, oldest first, or newest first with that orderBy.</li>
 * <li>POST /upload/drive/v3/files?uploadType=multipart: keeps a new file from the metadata and
 * content parts it is sent.</li>
 * <li>GET /drive/v3/files/{id}[?alt=media]: the file's metadata or its bytes.</li>
 * <li>DELETE /drive/v3/files/{id}: deletes the file.</li>
 * </ul>
 * Every Drive call needs a token this server issued; files live in memory only.
 */
public class DriveServer {
    private static final class DriveFile {
        final String id;
        final String name;
        final String mimeType;
        final String space;
        final byte[] content;

        DriveFile(String id, String name, String mimeType, String space, byte[] content) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.space = space;
            this.content = content;
        }

        JSONObject meta() throws JSONException {
            return new JSONObject().put("kind", "drive#file").put("id", id).put("name", name).put("mimeType", mimeType);
        }
    }

    private final HttpServer server;
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<String> usedCodes = new ArrayList<>();
    private final List<String> refreshTokens = new ArrayList<>();
    /** In creation order. */
    private final Map<String, DriveFile> files = new LinkedHashMap<>();

    private DriveServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static DriveServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        DriveServer drive = new DriveServer(http);
        http.createContext("/oauth2/v4/token", drive::token);
        http.createContext("/drive/v3/files", drive::files);
        http.createContext("/upload/drive/v3/files", drive::upload);
        http.start();
        return drive;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the googleapis.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The names of the files kept in that space, oldest first. */
    public synchronized List<String> names(String space) {
        List<String> names = new ArrayList<>();
        for (DriveFile f : files.values())
            if (f.space.equals(space)) names.add(f.name);
        return names;
    }

    private synchronized void token(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, error("method not allowed"));
            return;
        }
        Map<String, String> form = parseQuery(new String(read(ex), StandardCharsets.UTF_8));
        String code = form.get("code");
        boolean refresh = "refresh_token".equals(form.get("grant_type"));
        if (!refresh && !"authorization_code".equals(form.get("grant_type")) || isEmpty(form.get("client_id"))
                || isEmpty(form.get("client_secret"))) {
            reply(ex, 400, error("invalid_request"));
            return;
        }
        if (refresh ? !refreshTokens.contains(form.get("refresh_token"))
                : isEmpty(code) || code.equals("null") || usedCodes.contains(code)) {
            reply(ex, 400, error("invalid_grant"));
            return;
        }
        if (!refresh) usedCodes.add(code);
        String token = UUID.randomUUID().toString();
        long expiresIn = 3599;
        tokens.put(token, System.currentTimeMillis() + expiresIn * 1000);
        try {
            JSONObject answer = new JSONObject().put("access_token", token).put("expires_in", expiresIn)
                    .put("token_type", "Bearer");
            if (!refresh) {
                refreshTokens.add(UUID.randomUUID().toString());
                answer.put("refresh_token", refreshTokens.get(refreshTokens.size() - 1));
            }
            reply(ex, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void files(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        try {
            if (path.equals("/drive/v3/files") || path.equals("/drive/v3/files/")) {
                if (method.equals("GET")) list(ex, query);
                else reply(ex, 405, error("method not allowed"));
                return;
            }
            DriveFile file = files.get(path.substring("/drive/v3/files/".length()));
            if (file == null) {
                reply(ex, 404, error("File not found"));
            } else if (method.equals("DELETE")) {
                files.remove(file.id);
                reply(ex, 204, null);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                reply(ex, 200, file.content, file.mimeType);
            } else if (method.equals("GET")) {
                reply(ex, 200, file.meta().toString());
            } else {
                reply(ex, 405, error("method not allowed"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Only the q forms name = '...' (with \' and \\ escapes) or none are understood. */
    private void list(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        String name = null;
        String q = query.get("q");
        if (q != null) {
            q = q.trim();
            if (!q.startsWith("name") || !q.substring(4).trim().startsWith("=")) {
                reply(ex, 400, error("Invalid Value: q"));
                return;
            }
            name = unquote(q.substring(q.indexOf('=') + 1).trim());
            if (name == null) {
                reply(ex, 400, error("Invalid Value: q"));
                return;
            }
        }
        String spaces = query.containsKey("spaces") ? query.get("spaces") : "drive";
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;

        List<DriveFile> all = new ArrayList<>(files.values());
        // Drive sorts by each file's modifiedTime. This stub only reverses creation order and
        // ignores any other orderBy value.
        if ("modifiedTime desc".equals(query.get("orderBy"))) Collections.reverse(all);
        JSONArray found = new JSONArray();
        for (DriveFile f : all) {
            // Results beyond pageSize are dropped with no nextPageToken, whereas Drive returns one
            // so the caller can fetch the next page.
            if (found.length() == pageSize) break;
            // Drive reads spaces as a comma-separated list. Here a file matches whenever its space
            // name occurs anywhere in the string.
            if ((name == null || f.name.equals(name)) && spaces.contains(f.space)) found.put(f.meta());
        }
        reply(ex, 200, new JSONObject().put("kind", "drive#fileList").put("files", found).toString());
    }

    private static String unquote(String literal) {
        if (literal.length() < 2 || literal.charAt(0) != '\'' || literal.charAt(literal.length() - 1) != '\'')
            return null;
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < literal.length() - 1; i++) {
            char c = literal.charAt(i);
            if (c == '\\' && i + 1 < literal.length() - 1) c = literal.charAt(++i);
            else if (c == '\'') return null;
            out.append(c);
        }
        return out.toString();
    }

    private synchronized void upload(HttpExchange ex) throws IOException {
        if (!authorized(ex)) return;
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        if (!ex.getRequestMethod().equals("POST") || !"multipart".equals(query.get("uploadType"))
                || type == null || !type.startsWith("multipart/related") || boundaryAt < 0) {
            reply(ex, 400, error("Bad multipart upload"));
            return;
        }
        // ISO-8859-1 keeps one char per byte, so the file part comes back byte for byte.
        String body = new String(read(ex), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(boundaryAt + "boundary=".length()).replace("\"", "").trim();
        List<String[]> parts = new ArrayList<>();
        int pos = body.indexOf(delimiter);
        while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
            int start = body.indexOf("\r\n", pos) + 2;
            int next = body.indexOf("\r\n" + delimiter, start);
            int headersEnd = body.indexOf("\r\n\r\n", start);
            if (start < 2 || next < 0 || headersEnd < 0 || headersEnd > next) break;
            parts.add(new String[] {body.substring(start, headersEnd), body.substring(headersEnd + 4, next)});
            pos = next + 2;
        }
        if (parts.size() != 2 || pos < 0) {
            reply(ex, 400, error("Bad multipart body"));
            return;
        }
        try {
            JSONObject meta = new JSONObject(new String(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            JSONArray parents = meta.optJSONArray("parents");
            // Only appDataFolder among the parents matters here, whereas Drive places the file in
            // the given parent folder.
            String space = parents != null && parents.toString().contains("\"appDataFolder\"") ? "appDataFolder" : "drive";
            String mime = meta.optString("mimeType", "application/octet-stream");
            DriveFile file = new DriveFile(UUID.randomUUID().toString().replace("-", ""), meta.optString("name", "Untitled"),
                    mime, space, parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
            files.put(file.id, file);
            reply(ex, 200, file.meta().toString());
        } catch (JSONException e) {
            reply(ex, 400, error("Bad metadata: " + e.getMessage()));
        }
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (expiry != null && System.currentTimeMillis() < expiry) return true;
        reply(ex, 401, error("Invalid Credentials"));
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (body != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
