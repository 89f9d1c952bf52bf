/*
 * A small replacement of the online rowing logbook's web API and of Strava's upload, for running
 * the app here. It keeps everything in memory: accounts, OAuth tokens, results with their strokes,
 * and GPX uploads. The app is pointed at it by its "serverAddress" setting (see Utils).
 *
 *   POST   /oauth/access_token                  form: grant_type client_credentials | password | refresh_token
 *   POST   /api/users                           JSON account (bearer token)
 *   GET    /api/users/me
 *   GET    /api/users/me/results                ?page=&number=&updated_after=yyyy-MM-dd HH:mm:ss (GMT)
 *   POST   /api/users/me/results                JSON result
 *   PATCH  /api/users/me/results/{id}           (also POST, as the app sends it with X-HTTP-Method-Override)
 *   DELETE /api/users/me/results/{id}
 *   GET    /api/users/me/results/{id}/strokes
 *   POST   /api/v3/uploads                      Strava: multipart GPX file with a bearer token
 *
 * Errors are JSON objects with "message" and "status_code" (and "errors" for a refused account).
 * Run (after mvn -B compile; org.json comes from the android-all jar on the class path):
 *   mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp "target/classes:$(cat target/cp.txt)" logbookserver.LogbookServer 8080
 * Tests: LogbookServer.start(0) on a free port, getPort(), stop().
 */
package logbookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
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
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogbookServer {

    static final int EXPIRES_IN = 3600;
    static final String[] ACCOUNT_FIELDS = {"username", "password", "email"};

    final HttpServer server;
    /** username -> account, as sent, with "id" added */
    final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** access token -> username ("" for a client token) and its expiry */
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, Long> accessExpiry = new HashMap<>();
    /** refresh token -> username */
    final Map<String, String> refreshTokens = new HashMap<>();
    /** result id -> result as stored; its strokes and last change are kept beside it */
    final Map<Long, JSONObject> results = new LinkedHashMap<>();
    final Map<Long, JSONArray> strokes = new HashMap<>();
    final Map<Long, Long> updatedAt = new HashMap<>();
    /** Strava uploads in order: id, token, data_type, name, description, activity_type, file name, file */
    public final List<JSONObject> stravaUploads = new ArrayList<>();
    long nextUserId = 1;
    long nextResultId = 1;

    LogbookServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the port (0: a free one); stop it with stop(). */
    public static LogbookServer start(int port) throws IOException {
        return new LogbookServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LogbookServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Logbook and Strava upload server on http://127.0.0.1:" + s.getPort());
    }

    /** A reply: HTTP code and JSON body. */
    static class Reply extends Exception {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }

    static Reply error(int code, String message) throws JSONException {
        return new Reply(code, new JSONObject().put("message", message).put("status_code", code));
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Reply r) {
            reply = r;
        } catch (JSONException e) {
            try {
                reply = error(400, "Invalid request: " + e.getMessage());
            } catch (JSONException impossible) {
                throw new IOException(impossible);
            }
        }
        byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Date", httpDate(new Date()));
        exchange.sendResponseHeaders(reply.code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    Reply route(HttpExchange exchange) throws Reply, JSONException, IOException {
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override.toUpperCase(Locale.US);
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());

        if (path.equals("/oauth/access_token") && method.equals("POST")) {
            return accessToken(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        if (path.equals("/api/v3/uploads") && method.equals("POST")) {
            return stravaUpload(exchange, body);
        }
        if (!path.startsWith("/api/users")) throw error(404, "Not found");
        String tokenUser = tokenUser(exchange);
        if (path.equals("/api/users") && method.equals("POST")) {
            return createUser(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        }
        if (!path.startsWith("/api/users/me")) throw error(404, "Not found");
        if (tokenUser.equals("")) throw error(401, "Unauthenticated.");
        JSONObject user = users.get(tokenUser);
        long userId = user.getLong("id");

        String[] parts = path.split("/");
        // /api/users/me = 4 parts, /results = 5, /results/{id} = 6, /results/{id}/strokes = 7
        if (parts.length == 4 && method.equals("GET")) {
            return new Reply(200, new JSONObject().put("data", publicUser(user)));
        }
        if (parts.length < 5 || !parts[4].equals("results")) throw error(404, "Not found");
        if (parts.length == 5 && method.equals("GET")) return listResults(userId, query);
        if (parts.length == 5 && method.equals("POST")) {
            return storeResult(userId, new JSONObject(), new JSONObject(new String(body, StandardCharsets.UTF_8)), 201);
        }
        if (parts.length == 5) throw error(405, "Method not allowed");
        if (parts.length > 7) throw error(404, "Not found");
        JSONObject result;
        try {
            result = results.get(Long.parseLong(parts[5]));
        } catch (NumberFormatException e) {
            result = null;
        }
        if (result == null || result.getLong("user_id") != userId) throw error(404, "Result not found");
        long id = result.getLong("id");
        if (parts.length == 7) {
            if (!parts[6].equals("strokes") || !method.equals("GET")) throw error(404, "Not found");
            JSONArray list = strokes.get(id);
            return new Reply(200, new JSONObject().put("data", list == null ? new JSONArray() : list));
        }
        if (method.equals("PATCH")) {
            return storeResult(userId, result, new JSONObject(new String(body, StandardCharsets.UTF_8)), 200);
        }
        if (method.equals("DELETE")) {
            results.remove(id);
            strokes.remove(id);
            updatedAt.remove(id);
            return new Reply(200, new JSONObject().put("message", "Result deleted"));
        }
        throw error(405, "Method not allowed");
    }

    Reply accessToken(Map<String, String> form) throws Reply, JSONException {
        String grant = form.getOrDefault("grant_type", "");
        if (form.getOrDefault("client_id", "").equals("")) throw error(401, "Client authentication failed.");
        String username;
        if (grant.equals("client_credentials")) {
            username = "";
        } else if (grant.equals("password")) {
            username = form.getOrDefault("username", "");
            JSONObject user = users.get(username);
            if (user == null || !user.getString("password").equals(form.get("password"))) {
                throw error(401, "The user credentials were incorrect.");
            }
        } else if (grant.equals("refresh_token")) {
            username = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (username == null) throw error(401, "The refresh token is invalid.");
        } else {
            throw error(400, "The authorization grant type is not supported.");
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, username);
        accessExpiry.put(token, System.currentTimeMillis() + EXPIRES_IN * 1000L);
        JSONObject reply = new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", EXPIRES_IN);
        if (!username.equals("")) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, username);
            reply.put("refresh_token", refresh);
        }
        return new Reply(200, reply);
    }

    /** The user of the request's bearer token: "" for a client token; a missing or expired token is refused. */
    String tokenUser(HttpExchange exchange) throws Reply, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        String username = accessTokens.get(token);
        if (username == null || accessExpiry.get(token) < System.currentTimeMillis()) throw error(401, "Unauthenticated.");
        return username;
    }

    Reply createUser(JSONObject account) throws Reply, JSONException {
        JSONObject errors = new JSONObject();
        for (String field : ACCOUNT_FIELDS) {
            if (account.optString(field, "").equals("")) errors.put(field, new JSONArray().put("The " + field + " field is required."));
        }
        if (users.containsKey(account.optString("username"))) {
            errors.put("username", new JSONArray().put("The username has already been taken."));
        }
        if (errors.length() > 0) {
            throw new Reply(422, new JSONObject().put("message", "Validation failed").put("errors", errors).put("status_code", 422));
        }
        account.put("id", nextUserId++);
        users.put(account.getString("username"), account);
        return new Reply(201, new JSONObject().put("data", publicUser(account)));
    }

    static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject shown = new JSONObject(user.toString());
        shown.remove("password");
        return shown;
    }

    Reply listResults(long userId, Map<String, String> query) throws Reply, JSONException {
        int page = Math.max(1, parseInt(query.get("page"), 1));
        int number = Math.max(1, parseInt(query.get("number"), 50));
        long after = 0;
        if (query.containsKey("updated_after")) {
            try {
                after = gmtFormat().parse(query.get("updated_after")).getTime();
            } catch (ParseException e) {
                throw error(422, "updated_after must be yyyy-MM-dd HH:mm:ss");
            }
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : results.values()) {
            if (r.getLong("user_id") == userId && updatedAt.get(r.getLong("id")) >= after) found.add(r);
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * number; i < Math.min(found.size(), page * number); i++) data.put(found.get(i));
        JSONObject pagination = new JSONObject()
                .put("total", found.size())
                .put("count", data.length())
                .put("per_page", number)
                .put("current_page", page)
                .put("total_pages", (found.size() + number - 1) / number);
        return new Reply(200, new JSONObject().put("data", data).put("meta", new JSONObject().put("pagination", pagination)));
    }

    /**
     * Stores the sent fields on the result (a new one or the one updated): the stroke array is
     * kept apart and stroke_data tells whether it exists; verified is kept as a boolean.
     */
    Reply storeResult(long userId, JSONObject result, JSONObject sent, int code) throws Reply, JSONException {
        boolean created = !result.has("id");
        if (created && (!sent.has("date") || !sent.has("distance") || !sent.has("time") || !sent.has("type"))) {
            throw error(422, "A result needs date, distance, time and type");
        }
        Iterator<String> keys = sent.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("id") && !key.equals("user_id")) result.put(key, sent.get(key));
        }
        if (created) {
            result.put("id", nextResultId++);
            result.put("user_id", userId);
            result.put("ranked", false);
        }
        long id = result.getLong("id");
        if (sent.has("stroke_data")) strokes.put(id, sent.optJSONArray("stroke_data"));
        result.put("stroke_data", strokes.get(id) != null && strokes.get(id).length() > 0);
        result.put("verified", result.optBoolean("verified", false));
        // a date sent without seconds is stored with them, as the logbook keeps dates
        if (result.getString("date").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) result.put("date", result.getString("date") + ":00");
        results.put(id, result);
        updatedAt.put(id, System.currentTimeMillis());
        return new Reply(code, new JSONObject().put("data", result));
    }

    Reply stravaUpload(HttpExchange exchange, byte[] body) throws Reply, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token is accepted, and none is checked against an account, unlike
        // Strava, which refuses an unknown or expired token with 401; here the token is only
        // stored with the upload.
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().equals("")) {
            throw new Reply(401, new JSONObject().put("message", "Authorization Error")
                    .put("errors", new JSONArray().put(new JSONObject().put("resource", "Athlete").put("field", "access_token").put("code", "invalid"))));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw error(400, "multipart/form-data expected");
        JSONObject upload = new JSONObject().put("token", auth.substring(7).trim());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String value = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String name = headerValue(headers, "name");
            if (name == null) continue;
            if (name.equals("file")) upload.put("file_name", headerValue(headers, "filename"));
            upload.put(name, value);
        }
        if (!upload.has("file") || !upload.optString("data_type").matches("fit|fit\\.gz|tcx|tcx\\.gz|gpx|gpx\\.gz")) {
            throw new Reply(400, new JSONObject().put("message", "Bad Request")
                    .put("errors", new JSONArray().put(new JSONObject().put("resource", "Upload").put("field", upload.has("file") ? "data_type" : "file").put("code", "invalid"))));
        }
        // Upload ids count up from 1, and an upload stays as stored, never processed into an
        // activity. Strava processes an upload afterwards and reports its progress at GET
        // /api/v3/uploads/{id}. Here that path gets the 404 in route, since it neither equals
        // /api/v3/uploads nor starts with /api/users.
        long id = stravaUploads.size() + 1;
        upload.put("id", id);
        stravaUploads.add(upload);
        // The reply holds only id, id_str and status, while Strava's upload reply also carries
        // external_id, error and activity_id.
        return new Reply(201, new JSONObject().put("id", id).put("id_str", "" + id)
                .put("status", "Your activity is still being processed."));
    }

    static String headerValue(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
