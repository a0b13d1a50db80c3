// Stand-in for the app's server, which can't be had: written from the client's own calls.
// Plain JDK HttpServer plus org.json, all state in memory,
// nothing seeded: every answer is computed from what earlier requests sent.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** Posts per page for loadImg, loadIReleaseImg and searchRelatedImg. */
    static final int PAGE_SIZE = 5;
    static final int DEFAULT_PORT = 18080;

    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Pattern IMAGE = Pattern.compile("image/(\\d+)\\.jpg");

    private static final class User {
        final String id;
        String nickName, faceUrl;

        User(String id) { this.id = id; }
    }

    private record Comment(String userId, String time, String detail) {}

    private static final class Post {
        final int id;
        final String authorId;
        final byte[] picture;
        final List<JSONObject> tags = new ArrayList<>(); // already in the answered shape
        final List<String> tagTexts = new ArrayList<>();  // text of non-voice tags, for search
        final List<Comment> comments = new ArrayList<>();
        int smile, surprise, anger;

        Post(int id, String authorId, byte[] picture) {
            this.id = id;
            this.authorId = authorId;
            this.picture = picture;
        }
    }

    // All state below is guarded by "this".
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> usersByPlatform = new HashMap<>();
    private final TreeMap<Integer, Post> posts = new TreeMap<>();
    private final Map<String, byte[]> voices = new HashMap<>();
    private int nextUserId = 1, nextPostId = 1, nextTagId = 1;

    // The HttpServer listens on an internal loopback port; the asked port belongs to SlashFront.
    private final HttpServer http;
    private final ExecutorService workers = Executors.newFixedThreadPool(4, daemon("stub-server"));
    private final ExecutorService connections = Executors.newCachedThreadPool(daemon("stub-server-conn"));
    private SlashFront front;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
    }

    /** Listens on the loopback address at {@code port} and starts serving. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        try {
            server.front = new SlashFront(port, server.http.getAddress().getPort(), server.connections);
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** Stops at once and releases the port. */
    public void stop() {
        if (front != null) front.close();
        http.stop(0);
        workers.shutdownNow();
        connections.shutdownNow();
    }

    /** Port from args[0] (default 18080); runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("stub server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
            Map<String, String> params = new HashMap<>();
            Forms.parseUrlEncoded(uri.getRawQuery(), params);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String boundary = Forms.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
            List<Forms.Part> parts = new ArrayList<>();
            if (boundary != null) {
                parts = Forms.parseMultipart(body, boundary);
                for (Forms.Part p : parts) {
                    if (p.filename() == null) params.putIfAbsent(p.name(), p.text());
                }
            } else if (body.length > 0) {
                Forms.parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }
            route(ex, path, params, parts);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, JSON_TYPE, "{\"flag\":\"false\"}".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p, List<Forms.Part> parts)
            throws IOException, JSONException {
        JSONObject answer = switch (path) {
            case "excuteLogin.action" -> login(p);
            case "loadImg.action" -> page(p, false);
            case "loadIReleaseImg.action" -> page(p, true);
            case "searchRelatedImg.action" -> search(p);
            case "insertApprise.action" -> apprise(p);
            case "getCommentListAction.action" -> comments(intOf(p.get("imgId")));
            case "insertCommentAction.action" -> addComment(p);
            case "ImageUpload_Release.action" -> upload(p, parts);
            default -> null;
        };
        if (answer != null) {
            json(ex, answer);
            return;
        }
        byte[] file = null;
        String type = null;
        Matcher m = IMAGE.matcher(path);
        synchronized (this) {
            if (m.matches()) {
                Post post = posts.get(intOf(m.group(1)));
                file = post == null ? null : post.picture;
                type = "image/jpeg";
            } else if (path.startsWith("voice/")) {
                file = voices.get(path.substring("voice/".length()));
                type = "audio/amr";
            }
        }
        if (file != null) {
            send(ex, 200, type, file);
        } else {
            send(ex, 404, JSON_TYPE, "{\"flag\":\"false\",\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- actions ----

    private synchronized JSONObject login(Map<String, String> p) throws JSONException {
        String key = p.get("platfromType") + "\u0000" + p.get("otherPlatformId");
        User user = usersByPlatform.get(key);
        if (user == null) {
            user = new User(String.valueOf(nextUserId++));
            usersByPlatform.put(key, user);
            usersById.put(user.id, user);
        }
        // The latest name and face picture sent win.
        user.nickName = p.getOrDefault("nickName", "");
        user.faceUrl = p.getOrDefault("faceUrl", "");
        return new JSONObject().put("id", user.id);
    }

    /** loadImg (every author; userId ignored) and loadIReleaseImg (only author userId). */
    private synchronized JSONObject page(Map<String, String> p, boolean mineOnly) throws JSONException {
        int before = intOf(p.get("imgId"));
        String author = p.get("userId");
        List<Post> found = new ArrayList<>();
        for (Post post : (before <= 0 ? posts : posts.headMap(before, false)).descendingMap().values()) {
            if (mineOnly && (author == null || !author.equals(post.authorId))) continue;
            found.add(post);
            if (found.size() == PAGE_SIZE) break;
        }
        return pageOf(found);
    }

    private synchronized JSONObject search(Map<String, String> p) throws JSONException {
        String keywords = p.getOrDefault("keywords", "");
        int skip = Math.max(0, intOf(p.get("indexStart")));
        List<Post> found = new ArrayList<>();
        for (Post post : posts.descendingMap().values()) {
            boolean hit = false;
            for (String text : post.tagTexts) hit |= text.contains(keywords);
            if (!hit) continue;
            if (skip > 0) {
                skip--;
                continue;
            }
            found.add(post);
            if (found.size() == PAGE_SIZE) break;
        }
        return pageOf(found);
    }

    private synchronized JSONObject apprise(Map<String, String> p) throws JSONException {
        Post post = posts.get(intOf(p.get("imgId")));
        if (post == null) return new JSONObject().put("appriseTypeModel", counts(new Post(0, null, null)));
        switch (intOf(p.get("appriseType"))) {
            case 1: post.smile++; break;
            case 2: post.surprise++; break;
            case 3: post.anger++; break;
            default: // unknown type: nothing counted
        }
        return new JSONObject().put("appriseTypeModel", counts(post));
    }

    private synchronized JSONObject addComment(Map<String, String> p) throws JSONException {
        int imgId = intOf(p.get("imgId"));
        Post post = posts.get(imgId);
        if (post != null) {
            post.comments.add(new Comment(p.get("userId"), LocalDateTime.now().format(TIME),
                    p.getOrDefault("commentDetail", "")));
        }
        return comments(imgId);
    }

    /** The comments of a post, newest first; an empty list for an unknown post. */
    private synchronized JSONObject comments(int imgId) throws JSONException {
        JSONArray list = new JSONArray();
        Post post = posts.get(imgId);
        if (post != null) {
            for (int i = post.comments.size() - 1; i >= 0; i--) {
                Comment c = post.comments.get(i);
                User u = c.userId() == null ? null : usersById.get(c.userId());
                list.put(new JSONObject()
                        .put("userName", u == null ? "" : u.nickName)
                        .put("commentTime", c.time())
                        .put("commentDetail", c.detail())
                        .put("userImgUrl", u == null ? "" : u.faceUrl));
            }
        }
        return new JSONObject().put("commentList", list);
    }

    /** Multipart: user_id, tagArrayList, then "file" parts: the picture, then one per voice tag. */
    private synchronized JSONObject upload(Map<String, String> p, List<Forms.Part> parts) throws JSONException {
        List<byte[]> files = new ArrayList<>();
        for (Forms.Part part : parts) {
            if ("file".equals(part.name())) files.add(part.data());
        }
        if (files.isEmpty()) return new JSONObject().put("flag", "false").put("error", "no picture");
        String tagText = p.get("tagArrayList");
        JSONArray sent = tagText == null || tagText.isBlank() ? new JSONArray() : new JSONArray(tagText);
        for (int i = 0; i < sent.length(); i++) sent.getJSONObject(i); // reject bad lists before storing
        Post post = new Post(nextPostId++, p.get("user_id"), files.get(0));
        int voiceCount = 0;
        for (int i = 0; i < sent.length(); i++) {
            JSONObject in = sent.getJSONObject(i);
            int type = in.optInt("type", 1);
            String voiceUrl = in.optString("tagUrl", "空");
            if (type == 2) {
                voiceCount++;
                voiceUrl = "空";
                if (voiceCount < files.size()) {
                    voiceUrl = post.id + "_" + voiceCount + ".amr";
                    voices.put(voiceUrl, files.get(voiceCount));
                }
            } else {
                post.tagTexts.add(in.optString("tagText", "空"));
            }
            post.tags.add(new JSONObject()
                    .put("tagId", nextTagId++)
                    .put("tagType", type)
                    .put("tagDetail", type == 2 ? "空" : in.optString("tagText", "空"))
                    .put("voiceUrl", voiceUrl)
                    .put("x", String.valueOf(in.opt("x")))
                    .put("y", String.valueOf(in.opt("y")))
                    .put("side", type == 2 ? 0 : in.optInt("side", 0))
                    .put("url", "null"));
        }
        posts.put(post.id, post);
        return new JSONObject().put("flag", "true").put("imgId", post.id);
    }

    // ---- shapes ----

    private JSONObject pageOf(List<Post> found) throws JSONException {
        if (found.isEmpty()) return new JSONObject().put("flag", "none");
        JSONArray list = new JSONArray();
        for (Post post : found) {
            User u = post.authorId == null ? null : usersById.get(post.authorId);
            JSONArray tags = new JSONArray();
            for (JSONObject t : post.tags) tags.put(t);
            list.put(new JSONObject()
                    .put("imgId", post.id)
                    .put("imgUrl", post.id + ".jpg")
                    .put("appriseTypeModel", counts(post))
                    .put("user", u == null ? JSONObject.NULL : new JSONObject()
                            .put("id", u.id).put("nickName", u.nickName).put("faceUrl", u.faceUrl))
                    .put("tagList", tags));
        }
        return new JSONObject().put("flag", "true").put("imgList", list);
    }

    private static JSONObject counts(Post post) throws JSONException {
        return new JSONObject()
                .put("smileTypeCount", post.smile)
                .put("angerTypeCount", post.anger)
                .put("surpriseTypeCount", post.surprise)
                .put("imgCommentCount", post.comments.size());
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, JSON_TYPE, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close"); // one request per connection, see SlashFront
        // A fixed length (-1 means an empty body) always yields a Content-Length header.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
