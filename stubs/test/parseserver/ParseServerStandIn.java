/*
 * Stand-in for the game's Parse Server, which is not rebuilt: a small in-memory HTTP server on
 * localhost answering, under /parse/, the REST calls that the Parse Android SDK makes for the
 * game's jobs: equality queries with a limit, create, fetch, update and delete of objects, login
 * with authData, update of the current user, and logout. Errors answer in Parse's JSON form.
 */
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ParseServerStandIn {
    private static final String USER_CLASS = "_User";
    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer mServer;
    private final Map<String, Map<String, JSONObject>> mClasses = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();

    private static class ParseError extends Exception {
        final int status, code;

        ParseError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private ParseServerStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static ParseServerStandIn start(int port) throws IOException {
        return new ParseServerStandIn(port);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** "METHOD path" of every request so far, the method as the SDK meant it. */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Copies of the stored rows of a class ("_User" for users). */
    public synchronized List<JSONObject> rows(String className) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(className).values()) {
            rows.add(new JSONObject(row.toString()));
        }
        return rows;
    }

    /** Stores a row as if a client had created it, and gives its objectId. */
    public synchronized String insert(String className, JSONObject fields) throws Exception {
        return create(className, fields).getString("objectId");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            try {
                JSONObject body = readBody(exchange);
                String method = body.has("_method") ? (String) body.remove("_method") : exchange.getRequestMethod();
                String path = exchange.getRequestURI().getPath();
                mRequests.add(method + " " + path);
                if (!path.startsWith("/parse/")) {
                    throw new ParseError(404, 119, "unknown route " + path);
                }
                String[] parts = path.substring("/parse/".length()).split("/");
                String sessionToken = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");
                if (parts[0].equals("classes") && parts.length == 2) {
                    if (method.equals("GET")) {
                        answer = query(parts[1], body);
                    } else {
                        answer = create(parts[1], body);
                        status = 201;
                    }
                } else if (parts[0].equals("classes") && parts.length == 3) {
                    answer = object(parts[1], parts[2], method, body);
                } else if (parts[0].equals("users") && parts.length == 1 && body.has("authData")) {
                    answer = logInWith(body.getJSONObject("authData"));
                    status = answer.remove("created") != null ? 201 : 200;
                } else if (parts[0].equals("users") && parts.length == 2 && method.equals("PUT")) {
                    if (!parts[1].equals(mSessions.get(sessionToken))) {
                        throw new ParseError(400, 206, "cannot modify user " + parts[1]);
                    }
                    answer = object(USER_CLASS, parts[1], method, body);
                } else if (parts[0].equals("logout") && method.equals("POST")) {
                    mSessions.remove(sessionToken);
                    answer = new JSONObject();
                } else {
                    throw new ParseError(404, 119, "unsupported request " + method + " " + path);
                }
            } catch (JSONException e) {
                throw new ParseError(400, 107, "invalid JSON: " + e.getMessage());
            }
        } catch (ParseError e) {
            status = e.status;
            answer = new JSONObject();
            try {
                answer.put("code", e.code).put("error", e.getMessage());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON body, with the query string's parameters (where as JSON) added. */
    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
                body.put(URLDecoder.decode(keyValue[0], "UTF-8"), value.startsWith("{") ? new JSONObject(value) : value);
            }
        }
        return body;
    }

    private Map<String, JSONObject> table(String className) throws ParseError {
        if (!className.matches("_?[A-Za-z][A-Za-z0-9_]*")) {
            throw new ParseError(400, 103, "Invalid classname: " + className);
        }
        return mClasses.computeIfAbsent(className, name -> new LinkedHashMap<>());
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            builder.append(ALPHANUMERIC.charAt(mRandom.nextInt(ALPHANUMERIC.length())));
        }
        return builder.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Equality on each field of where; at most limit rows (100 when not given). */
    private JSONObject query(String className, JSONObject body) throws JSONException, ParseError {
        Object whereValue = body.opt("where");
        JSONObject where = whereValue instanceof JSONObject ? (JSONObject) whereValue
                : whereValue == null || whereValue.toString().isEmpty() ? new JSONObject() : new JSONObject(whereValue.toString());
        // Only where and limit are read here; order, skip, keys, include and count are ignored,
        // whereas Parse Server sorts, skips, projects, includes and counts by them.
        int limit = body.has("limit") ? Integer.parseInt(body.get("limit").toString()) : 100;
        JSONArray results = new JSONArray();
        for (JSONObject row : table(className).values()) {
            if (results.length() < limit && matches(where, row)) {
                results.put(new JSONObject(row.toString()));
            }
        }
        return new JSONObject().put("results", results);
    }

    private static boolean matches(JSONObject where, JSONObject row) throws ParseError {
        Iterator<String> keys = where.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object expected = where.opt(key);
            // A constraint object whose first key starts with $ is refused with code 102, and a
            // top-level $or or $and key matches no row, whereas Parse Server supports these query
            // operators.
            if (expected instanceof JSONObject && ((JSONObject) expected).keys().next().startsWith("$")) {
                throw new ParseError(400, 102, "only equality queries are supported, not " + expected);
            }
            Object actual = row.opt(key);
            if (actual == null || !actual.toString().equals(expected.toString())) {
                return false;
            }
        }
        return true;
    }

    private JSONObject create(String className, JSONObject body) throws JSONException, ParseError {
        JSONObject row = new JSONObject();
        String objectId = randomString(10);
        row.put("objectId", objectId).put("createdAt", now()).put("updatedAt", row.get("createdAt"));
        apply(row, body);
        table(className).put(objectId, row);
        return new JSONObject().put("objectId", objectId).put("createdAt", row.get("createdAt"));
    }

    private JSONObject object(String className, String objectId, String method, JSONObject body) throws JSONException, ParseError {
        JSONObject row = table(className).get(objectId);
        if (row == null) {
            throw new ParseError(404, 101, "Object not found.");
        }
        switch (method) {
            case "GET":
                return new JSONObject(row.toString());
            case "PUT":
                apply(row, body);
                row.put("updatedAt", now());
                return new JSONObject().put("updatedAt", row.get("updatedAt"));
            case "DELETE":
                table(className).remove(objectId);
                return new JSONObject();
            default:
                throw new ParseError(400, 119, "unsupported method " + method);
        }
    }

    /** Sets the sent fields (the ACL as it was sent); a Delete operation removes its field. */
    private static void apply(JSONObject row, JSONObject body) throws JSONException, ParseError {
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = body.get(key);
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("sessionToken")) {
                continue;
            }
            if (value instanceof JSONObject && ((JSONObject) value).has("__op")) {
                String op = ((JSONObject) value).getString("__op");
                // Only Delete is supported here; Increment, Add, AddUnique, Remove and relation
                // operations, which Parse Server applies, are refused with code 1.
                if (!op.equals("Delete")) {
                    throw new ParseError(400, 1, "unsupported operation " + op);
                }
                row.remove(key);
            } else {
                // Values are stored exactly as sent, with no schema type check and no ACL enforced
                // on later reads or writes, unlike Parse Server, which rejects a field of the
                // wrong type and filters results by ACL.
                row.put(key, value);
            }
        }
    }

    /** The user for that provider's id, found or created, with a new session token. */
    private JSONObject logInWith(JSONObject authData) throws JSONException, ParseError {
        // Only the first provider in authData is used, and its data is accepted without
        // validation, whereas Parse Server checks auth data through each provider's adapter.
        String provider = authData.keys().next();
        String id = authData.getJSONObject(provider).getString("id");
        JSONObject user = null;
        for (JSONObject row : table(USER_CLASS).values()) {
            JSONObject rowAuth = row.optJSONObject("authData");
            if (rowAuth != null && rowAuth.has(provider) && id.equals(rowAuth.getJSONObject(provider).optString("id"))) {
                user = row;
            }
        }
        boolean created = user == null;
        if (created) {
            String objectId = create(USER_CLASS, new JSONObject().put("username", randomString(25))).getString("objectId");
            user = table(USER_CLASS).get(objectId);
        }
        user.put("authData", authData);
        String sessionToken = "r:" + randomString(32);
        mSessions.put(sessionToken, user.getString("objectId"));
        JSONObject answer = new JSONObject(user.toString()).put("sessionToken", sessionToken);
        return created ? answer.put("created", true) : answer;
    }
}
