/*
 * Serves a JSON HTTP API from one handler: route turns the method and first path segments into a
 * key such as "POST selfies/ID/likes", reading a numeric second segment as ID, then picks a
 * handler and writes its result as JSON. A GET of images/NAME that matches no other key returns
 * the stored image bytes, or 404. A Fail thrown anywhere becomes its status code with an error
 * body, and other runtime exceptions become 400. Account and post ids are list position plus one,
 * and callers are found by the access_token query parameter.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's backend, which can't be had here: profiles, log-in, selfies, likes,
 * admin picks and images, all kept in memory and built only from what clients send. Used by tests
 * and for running the app locally (the app reaches it through the setting selfie360.server).
 * Run: java backend.BackendServer PORT [ADMIN_USERNAME...] (port 0 = any free one).
 */
public class BackendServer {

    /** An account; Gson field names as the app's Profile. */
    private static class Account {
        int id;
        String name, username, email, password, password_confirmation, profile_url, access_token;
    }

    /** A posted selfie: the JSON the app sent plus the server's fields, its owner and admin verdict. */
    private static class Post {
        JsonObject json;
        Account owner;
        String status = "undecided";
    }

    /** A part of a multipart body. */
    private static class Part {
        String name, type;
        byte[] data;
    }

    /** A request that can't be served: answered with the code and a small JSON body. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\r\n]+)");

    private final Gson gson = new Gson();
    private final List<String> admins;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Part> images = new HashMap<>();
    private HttpServer server;

    private BackendServer(List<String> admins) {
        this.admins = admins;
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port); the given usernames are admins. */
    public static BackendServer start(int port, String... adminUsernames) throws IOException {
        BackendServer backend = new BackendServer(Arrays.asList(adminUsernames));
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // No executor: requests are served one at a time on the server's thread, so the state needs no locks.
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        System.out.println(start(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length)).getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Fail f) {
            sendJson(ex, f.code, error(f.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 400, error("bad request: " + e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        String route = method + " " + path[0] + (path.length > 1 ? "/" + (path[1].matches("\\d+") ? "ID" : path[1]) : "")
                + (path.length > 2 ? "/" + path[2] : "");
        Object answer;
        switch (route) {
            case "GET profiles":
                answer = findProfiles(query);
                break;
            case "POST profiles":
                answer = signUp(parseForm(new String(body, StandardCharsets.UTF_8)));
                break;
            case "POST login":
                answer = logIn(parseForm(new String(body, StandardCharsets.UTF_8)));
                break;
            case "GET profile":
                answer = ownProfile(caller(query));
                break;
            case "PUT profile":
                answer = editProfile(caller(query), parseMultipart(body, contentType));
                break;
            case "GET selfies":
            case "GET selfies/editors-picks":
                answer = listSelfies(path.length > 1, query);
                break;
            case "POST selfies":
                answer = postSelfie(caller(query), parseMultipart(body, contentType));
                break;
            case "DELETE selfies/ID":
                answer = deleteSelfie(query, Integer.parseInt(path[1]));
                break;
            case "POST selfies/ID/likes":
            case "DELETE selfies/ID/likes":
                answer = like(caller(query), post(Integer.parseInt(path[1])), method.equals("POST"));
                break;
            case "PUT selfies/ID/thumbs-up":
            case "PUT selfies/ID/thumbs-down":
                answer = judge(caller(query), post(Integer.parseInt(path[1])), path[2].equals("thumbs-up"));
                break;
            default:
                Part image = method.equals("GET") && path.length == 2 && path[0].equals("images") ? images.get(path[1]) : null;
                if (image == null)
                    throw new Fail(404, "not found");
                send(ex, 200, image.type, image.data);
                return;
        }
        sendJson(ex, 200, answer);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    // Profiles

    private JsonArray findProfiles(Map<String, String> query) {
        JsonArray found = new JsonArray();
        for (Account a : accounts) {
            if ((!query.containsKey("username") || query.get("username").equals(a.username))
                    && (!query.containsKey("email") || query.get("email").equals(a.email)))
                found.add(publicProfile(a));
        }
        return found;
    }

    private JsonObject signUp(Map<String, String> form) {
        Account sent = gson.fromJson(form.get("user"), Account.class);
        if (sent == null || empty(sent.username) || empty(sent.email) || empty(sent.password))
            throw new Fail(422, "username, email and password are required");
        checkFree(sent.username, sent.email, null);
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.name = sent.name;
        a.username = sent.username;
        a.email = sent.email;
        a.password = sent.password;
        a.access_token = UUID.randomUUID().toString().replace("-", "");
        accounts.add(a);
        return ownProfile(a);
    }

    private JsonObject logIn(Map<String, String> form) {
        for (Account a : accounts) {
            if (a.email.equals(form.get("email")) && a.password.equals(form.get("password")))
                return ownProfile(a);
        }
        throw new Fail(401, "wrong email or password");
    }

    private JsonObject editProfile(Account a, List<Part> parts) {
        Account sent = null;
        Part image = null;
        for (Part p : parts) {
            if (p.name.equals("user"))
                sent = gson.fromJson(new String(p.data, StandardCharsets.UTF_8), Account.class);
            else if (p.name.equals("image"))
                image = p;
        }
        if (sent == null)
            throw new Fail(422, "user is required");
        if (!empty(sent.password) && !sent.password.equals(sent.password_confirmation))
            throw new Fail(422, "passwords differ");
        checkFree(sent.username, sent.email, a);
        a.name = sent.name;
        if (!empty(sent.username))
            a.username = sent.username;
        if (!empty(sent.email))
            a.email = sent.email;
        if (!empty(sent.password))
            a.password = sent.password;
        if (image != null)
            a.profile_url = storeImage(image);
        return ownProfile(a);
    }

    /** Fails when the username or email belongs to an account other than self. */
    private void checkFree(String username, String email, Account self) {
        for (Account a : accounts) {
            if (a != self && (a.username.equals(username) || a.email.equals(email)))
                throw new Fail(409, "username or email already taken");
        }
    }

    /** The account whose token the query holds, or null. */
    private Account byToken(Map<String, String> query) {
        for (Account a : accounts) {
            if (a.access_token.equals(query.get("access_token")))
                return a;
        }
        return null;
    }

    private Account caller(Map<String, String> query) {
        Account a = byToken(query);
        if (a == null)
            throw new Fail(401, "unknown access token");
        return a;
    }

    private JsonObject publicProfile(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("username", a.username);
        o.addProperty("name", a.name);
        o.addProperty("profile_url", a.profile_url);
        return o;
    }

    private JsonObject ownProfile(Account a) {
        JsonObject o = publicProfile(a);
        o.addProperty("email", a.email);
        o.addProperty("access_token", a.access_token);
        o.addProperty("admin", admins.contains(a.username));
        return o;
    }

    // Selfies

    /** Newest first; the feed hides rejected ones, editors' picks hold picked or undecided ones. */
    private JsonArray listSelfies(boolean editorsPicks, Map<String, String> query) {
        String wanted = !editorsPicks ? null : query.containsKey("status") ? query.get("status") : "picked";
        String userId = query.get("user_id");
        List<Post> matching = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post p = posts.get(i);
            boolean shown = p != null && (userId != null ? userId.equals(String.valueOf(p.owner.id))
                    : wanted != null ? wanted.equals(p.status) : !p.status.equals("rejected"));
            if (shown)
                matching.add(p);
        }
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : matching.size();
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++)
            page.add(render(matching.get(i)));
        return page;
    }

    private JsonObject postSelfie(Account a, List<Part> parts) {
        Post p = new Post();
        p.owner = a;
        JsonObject urls = new JsonObject();
        for (Part part : parts) {
            if (part.name.equals("selfie"))
                p.json = gson.fromJson(new String(part.data, StandardCharsets.UTF_8), JsonObject.class);
            else
                urls.addProperty("url" + urls.size(), storeImage(part));
        }
        if (p.json == null)
            throw new Fail(422, "selfie is required");
        int id = posts.size() + 1;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        p.json.addProperty("id", id);
        p.json.add("urls", urls);
        p.json.add("likes", new JsonArray());
        p.json.addProperty("created_at", utc.format(new Date()));
        p.json.addProperty("share_path", "/s/" + id);
        posts.add(p);
        return render(p);
    }

    /** Deleted posts stay in the list as null so that ids keep matching positions. */
    private boolean deleteSelfie(Map<String, String> query, int id) {
        Account a = byToken(query);
        Post p = id >= 1 && id <= posts.size() ? posts.get(id - 1) : null;
        if (a == null || p == null || p.owner != a)
            return false;
        posts.set(id - 1, null);
        return true;
    }

    private JsonObject like(Account a, Post p, boolean add) {
        JsonArray likes = p.json.getAsJsonArray("likes");
        JsonArray kept = new JsonArray();
        for (JsonElement id : likes) {
            if (id.getAsInt() != a.id)
                kept.add(id);
        }
        if (add)
            kept.add(a.id);
        p.json.add("likes", kept);
        return render(p);
    }

    private boolean judge(Account a, Post p, boolean up) {
        if (!admins.contains(a.username))
            throw new Fail(403, "admins only");
        p.status = up ? "picked" : "rejected";
        return true;
    }

    private Post post(int id) {
        Post p = id >= 1 && id <= posts.size() ? posts.get(id - 1) : null;
        if (p == null)
            throw new Fail(404, "no such selfie");
        return p;
    }

    /** The selfie as sent to clients, with its author's current username and picture. */
    private JsonObject render(Post p) {
        Account a = p.owner;
        JsonObject user = new JsonObject();
        user.addProperty("id", a.id);
        user.addProperty("username", a.username);
        user.addProperty("profile_url", a.profile_url);
        JsonObject o = p.json.deepCopy();
        o.add("user", user);
        return o;
    }

    // Plumbing

    private String storeImage(Part part) {
        String name = "image" + (images.size() + 1) + ".jpg";
        if (part.type == null)
            part.type = "image/jpeg";
        images.put(name, part);
        return getUrl() + "/images/" + name;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseForm(String encoded) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** Splits a multipart/form-data body at its boundary, byte by byte. */
    private static List<Part> parseMultipart(byte[] body, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find())
            throw new Fail(415, "multipart/form-data expected");
        byte[] first = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, first, 0);
        while (at >= 0) {
            int start = at + first.length;
            int headersEnd = indexOf(body, blank, start);
            if (body.length < start + 2 || body[start] == '-' && body[start + 1] == '-' || headersEnd < 0)
                break;
            int end = indexOf(body, next, headersEnd + blank.length);
            if (end < 0)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = PART_NAME.matcher(headers);
            Matcher type = PART_TYPE.matcher(headers);
            Part part = new Part();
            part.name = name.find() ? name.group(1) : "";
            part.type = type.find() ? type.group(1).trim() : null;
            part.data = Arrays.copyOfRange(body, headersEnd + blank.length, end);
            parts.add(part);
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private void sendJson(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
