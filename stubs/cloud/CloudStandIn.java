/*
 * Stand-in for the cloud the app talks to (anonymous sign-in, token refresh and the document
 * store), for tests and the start command on this machine. It is not the real service: one small
 * in-memory server on the loopback address that does the calls GuardHelper.requestJson makes,
 * reached through the system property guardian.cloud.url, which turns
 * https://<host>.googleapis.com/... into <guardian.cloud.url>/<host>.googleapis.com/...
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudStandIn {
    private final HttpServer server;
    /** Full document path (collection/id) to the stored document. */
    public final Map<String, JSONObject> documents = new TreeMap<>();
    /**
     * Tokens issued here stay valid until the server stops, whatever expiresIn says, whereas the
     * real service stops accepting an ID token once its hour is up.
     */
    private final Set<String> idTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private CloudStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port and points the app at it. */
    public static CloudStandIn start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CloudStandIn c = new CloudStandIn(s);
        s.createContext("/", c::handle);
        s.start();
        System.setProperty("guardian.cloud.url", c.baseUrl());
        return c;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("guardian.cloud.url");
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/identitytoolkit.googleapis.com/v1/accounts:signUp")) {
                String id = issue();
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, id);
                out = new JSONObject().put("idToken", id).put("refreshToken", refresh).put("expiresIn", "3600")
                        .put("localId", UUID.randomUUID().toString().replace("-", "")).toString();
            } else if (path.startsWith("/securetoken.googleapis.com/v1/token")) {
                String refresh = new JSONObject(body).optString("refresh_token");
                if (!refreshTokens.containsKey(refresh)) {
                    code = 400;
                    out = error(400, "INVALID_REFRESH_TOKEN");
                } else {
                    out = new JSONObject().put("id_token", issue()).put("refresh_token", refresh).put("expires_in", "3600").toString();
                }
            } else if (path.startsWith("/firestore.googleapis.com/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !idTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    code = 401;
                    out = error(401, "UNAUTHENTICATED");
                } else {
                    String rest = URLDecoder.decode(path.substring(path.indexOf("/documents") + "/documents".length()), "UTF-8");
                    Object[] r = firestore(method, rest, ex.getRequestURI().getRawQuery(), body);
                    code = (Integer) r[0];
                    out = (String) r[1];
                }
            } else {
                code = 404;
                out = error(404, "NOT_FOUND");
            }
        } catch (Exception e) {
            code = 400;
            out = error(400, String.valueOf(e));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String issue() {
        String id = UUID.randomUUID().toString();
        idTokens.add(id);
        return id;
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}";
    }

    private synchronized Object[] firestore(String method, String rest, String query, String body) throws Exception {
        if (rest.equals(":runQuery") && method.equals("POST")) {
            return new Object[]{200, runQuery(new JSONObject(body).getJSONObject("structuredQuery")).toString()};
        }
        String docPath = rest.startsWith("/") ? rest.substring(1) : rest;
        if (method.equals("POST")) {
            String id = "";
            if (query != null) {
                for (String kv : query.split("&")) {
                    if (kv.startsWith("documentId=")) id = URLDecoder.decode(kv.substring(11), "UTF-8");
                }
            }
            if (id.isEmpty()) id = UUID.randomUUID().toString().replace("-", "");
            String full = docPath + "/" + id;
            if (documents.containsKey(full)) return new Object[]{409, error(409, "ALREADY_EXISTS")};
            // Stored documents here carry only name, fields and createTime, while the real
            // document store also returns updateTime.
            JSONObject doc = new JSONObject().put("name", full)
                    .put("fields", new JSONObject(body).optJSONObject("fields") == null ? new JSONObject() : new JSONObject(body).getJSONObject("fields"))
                    .put("createTime", java.time.Instant.now().toString());
            documents.put(full, doc);
            return new Object[]{200, doc.toString()};
        }
        if (method.equals("GET")) {
            JSONObject doc = documents.get(docPath);
            return doc == null ? new Object[]{404, error(404, "NOT_FOUND")} : new Object[]{200, doc.toString()};
        }
        if (method.equals("DELETE")) {
            documents.remove(docPath);
            return new Object[]{200, "{}"};
        }
        // Any other method, PATCH included, gets 405 here, while the real document API uses PATCH
        // to write a document.
        return new Object[]{405, error(405, "METHOD_NOT_ALLOWED")};
    }

    /** One collection, an optional field filter (EQUAL or IN on a string field) and a limit. */
    private JSONArray runQuery(JSONObject q) throws org.json.JSONException {
        String collection = q.getJSONArray("from").getJSONObject(0).getString("collectionId");
        // Only a single fieldFilter is read here. A compositeFilter or unaryFilter leaves filter
        // null, so every document of the collection matches, unlike the real query, which applies
        // them. orderBy is not read either.
        JSONObject filter = q.optJSONObject("where") == null ? null : q.getJSONObject("where").optJSONObject("fieldFilter");
        int limit = q.optInt("limit", Integer.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : documents.entrySet()) {
            String p = e.getKey();
            if (!p.substring(0, p.lastIndexOf('/')).equals(collection) || out.length() >= limit) continue;
            if (filter != null && !matches(e.getValue().getJSONObject("fields"), filter)) continue;
            out.put(new JSONObject().put("document", e.getValue()).put("readTime", java.time.Instant.now().toString()));
        }
        if (out.length() == 0) out.put(new JSONObject().put("readTime", java.time.Instant.now().toString()));
        return out;
    }

    private static boolean matches(JSONObject fields, JSONObject filter) throws org.json.JSONException {
        JSONObject f = fields.optJSONObject(filter.getJSONObject("field").getString("fieldPath"));
        if (f == null) return false;
        String have = f.optString("stringValue", null);
        JSONObject value = filter.getJSONObject("value");
        // Only EQUAL and IN on string values are evaluated here. Any other operator or value type
        // never matches, though the real query supports them.
        switch (filter.getString("op")) {
            case "EQUAL":
                return have != null && have.equals(value.optString("stringValue", null));
            case "IN":
                JSONArray values = value.getJSONObject("arrayValue").getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    if (have != null && have.equals(values.getJSONObject(i).optString("stringValue", null))) return true;
                }
                return false;
            default:
                return false;
        }
    }
}
