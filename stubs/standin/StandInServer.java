/*
 * Stand-in for the maker's sign-in service, REST API, upload host and game server, which can't be
 * had here. It is a small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, a free
 * port), started by the tests and by the example. It keeps its state in memory for one run and
 * computes each answer from what it was sent. The hosts it serves: sign-in at url(), REST at
 * url() + "/api", game at url() + "/game", upload at url() + "/kage"; setHostProperties() points
 * the library's Config at them.
 */
package standin;

import com.kakao.api.util.SimpleEncryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
    public static final String ME = "1000";
    private static final String DEFAULT_BOARD = "DEFAULT";
    private static final int STORY_LIMIT = 3;

    /** The path of every request that reached it, in order. */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    /** Access token to the refresh token it was issued with. */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final List<String> usedCodes = new ArrayList<String>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final List<JSONObject> giftMessages = new ArrayList<JSONObject>();
    private int serial;
    private int stories;
    private String pushToken;
    private boolean pushAlert;

    public StandInServer() throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        reset();
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the library's hosts at this server; call it before any SDK class loads. */
    public void setHostProperties() {
        System.setProperty("sdk.auth.host", url());
        System.setProperty("sdk.api.host", url() + "/api");
        System.setProperty("sdk.gameapi.host", url() + "/game");
        System.setProperty("sdk.kage.host", url() + "/kage");
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the login page at pageUrl, as the web view would, and gives its link to the app. */
    public static String loginLink(String pageUrl) throws IOException {
        String page = new String(new URL(pageUrl).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        return link.find() ? link.group(1) : null;
    }

    /** Seeds the roster anew: the user, two friends who play the game, one who does not, and a gift. */
    public synchronized void reset() throws JSONException {
        paths.clear();
        accessTokens.clear();
        usedCodes.clear();
        users.clear();
        giftMessages.clear();
        stories = 0;
        pushToken = null;
        pushAlert = true;
        long seeded = System.currentTimeMillis() - 60000;
        addUser(ME, "Me", true, 0, seeded);
        addUser("1001", "Mina", true, 1500, seeded);
        addUser("1002", "Dan", true, 900, seeded);
        addUser("1003", "Chul", false, 0, seeded);
        giftMessages.add(new JSONObject().put("message_id", "m1").put("sender_id", "1001")
                .put("heart", 1).put("message", "A heart for you"));
    }

    private void addUser(String id, String nickname, boolean player, int score, long updatedAt) throws JSONException {
        JSONObject scores = new JSONObject();
        if (score > 0) scores.put(DEFAULT_BOARD, score);
        users.put(id, new JSONObject().put("user_id", id).put("nickname", nickname).put("player", player)
                .put("heart", 5).put("exp", 0).put("scores", scores).put("updated_at", updatedAt));
    }

    /** A fresh access and refresh token of the signed-in user. */
    public synchronized JSONObject newTokens() throws JSONException {
        String access = "at" + (++serial) + "-" + System.nanoTime();
        String refresh = "rt" + serial + "-" + System.nanoTime();
        accessTokens.put(access, refresh);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        int code = 200;
        String type = "application/json; charset=UTF-8";
        String answer;
        try {
            Map<String, String> params = params(exchange);
            if (path.equals("/sdks/main.html")) {
                JSONObject tokens = newTokens();
                type = "text/html; charset=UTF-8";
                answer = "<html><body><a href=\"kakaoapp://appauth?access_token=" + tokens.getString("access_token")
                        + "&refresh_token=" + tokens.getString("refresh_token") + "\">Log in as "
                        + params.get("client_id") + "</a></body></html>";
            } else if (path.equals("/oauth/token")) {
                JSONObject tokens = token(params);
                code = tokens.has("error") ? 400 : 200;
                answer = tokens.toString();
            } else if (!accessTokens.containsKey(params.get("access_token"))) {
                code = 401;
                answer = new JSONObject().put("error", "invalid_token").toString();
            } else if (path.startsWith("/api/")) {
                answer = rest(path.substring(4), params).toString();
            } else if (path.startsWith("/game/")) {
                answer = game(path.substring(5), params).toString();
            } else if (path.equals("/kage/upload") && params.containsKey("upload")) {
                answer = status(0).put("media_path", "/upload/" + (++serial) + ".jpg")
                        .put("size", Integer.parseInt(params.get("upload"))).toString();
            } else {
                code = 404;
                answer = status(-10).toString();
            }
        } catch (Exception e) {
            code = 400;
            answer = "{\"status\":-12}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject token(Map<String, String> params) throws JSONException {
        String grantType = params.get("grant_type");
        // This checks only that a client id and secret were sent, not their values, and any unused
        // code is accepted; a real OAuth token endpoint also rejects an unknown client and codes
        // it did not issue.
        if (empty(params.get("client_id")) || empty(params.get("client_secret"))) {
            return new JSONObject().put("error", "invalid_client");
        }
        if ("authorization_code".equals(grantType) && !empty(params.get("code")) && !usedCodes.contains(params.get("code"))) {
            usedCodes.add(params.get("code"));
            return newTokens();
        }
        if ("refresh_token".equals(grantType) && accessTokens.containsValue(params.get("refresh_token"))) {
            accessTokens.values().removeAll(Collections.singleton(params.get("refresh_token")));
            return newTokens();
        }
        return new JSONObject().put("error", "invalid_grant");
    }

    private JSONObject rest(String path, Map<String, String> params) throws JSONException {
        JSONObject me = users.get(ME);
        switch (path) {
        case "/users/me.json":
            return status(0).put("user_id", ME).put("nickname", me.get("nickname")).put("caching_interval", 2000);
        case "/friends.json":
            JSONObject friends = status(0).put("app_friends_info", new JSONArray()).put("friends_info", new JSONArray());
            for (String id : new String[] {"1001", "1002", "1003"}) {
                JSONObject user = users.get(id);
                friends.getJSONArray(user.getBoolean("player") ? "app_friends_info" : "friends_info")
                        .put(new JSONObject().put("user_id", id).put("nickname", user.get("nickname")));
            }
            return friends;
        case "/chats/link.json":
        case "/chats/link_v3.json":
            String receiver = params.get("receiver_id");
            if (receiver != null && (receiver.equals(ME) || !users.containsKey(receiver))) return status(-10);
            return status(0).put("receiver_id", receiver).put("chat_id", params.get("chat_id"))
                    .put("msg", params.get("msg")).put("template_id", params.get("template_id"));
        case "/story/canpost.json":
            return status(stories >= STORY_LIMIT ? -20 : 0);
        case "/story/post.json":
            stories++;
            return status(0).put("content", params.get("content")).put("media_path", params.get("media_path"));
        case "/accounts/logout.json":
        case "/accounts/unregister.json":
            accessTokens.remove(params.get("access_token"));
            return status(0);
        case "/push/register.json":
            pushToken = params.get("push_token");
            return status(0).put("device_id", params.get("device_id"));
        case "/push/deregister.json":
            pushToken = null;
            return status(0);
        case "/push/get_push_info.json":
            return status(0).put("push_alert", pushAlert).put("push_token", pushToken);
        case "/push/set_push_alert.json":
            pushAlert = Boolean.parseBoolean(params.get("push_alert"));
            return status(0).put("push_alert", pushAlert);
        case "/push/send.json":
            if (!ME.equals(params.get("receiver_id")) || pushToken == null) return status(-13);
            return status(0).put("receiver_id", ME).put("message", params.get("message"));
        case "/payment/submit.json":
            return status(0).put("price", params.get("price")).put("currency", params.get("currency"));
        default:
            return status(-10);
        }
    }

    private JSONObject game(String path, Map<String, String> params) throws JSONException {
        JSONObject me = users.get(ME);
        long now = System.currentTimeMillis();
        switch (path) {
        case "/game.json":
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+09:00'");
            format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            return status(0).put("next_score_reset_time", format.format(new Date(now + 86400000L)));
        case "/user.json":
            return player(me).put("status", 0).put("heart", me.get("heart")).put("private_data", me.opt("private_data"))
                    .put("friends_cache_expire_in", 60000).put("server_time", now / 1000)
                    .put("message_count", giftMessages.size()).put("block_message", me.optBoolean("block_message"));
        case "/friends.json":
            return friends(0);
        case "/friends/scores.json":
            return friends(Long.parseLong(params.get("leaderboard_updated_at")) * 1000);
        case "/messages.json":
            return status(0).put("messages", new JSONArray(giftMessages));
        }
        if (path.startsWith("/leaderboards/")) {
            String key = path.substring("/leaderboards/".length(), path.length() - ".json".length());
            List<JSONObject> scores = new ArrayList<JSONObject>();
            for (JSONObject user : users.values()) {
                if (user.getJSONObject("scores").has(key)) {
                    scores.add(new JSONObject().put("user_id", user.get("user_id")).put("nickname", user.get("nickname"))
                            .put("score", user.getJSONObject("scores").getLong(key)));
                }
            }
            scores.sort((a, b) -> Long.compare(b.optLong("score"), a.optLong("score")));
            return status(0).put("leaderboard_key", key).put("scores", new JSONArray(scores));
        }
        // Every write carries "ts", the time in seconds encrypted with the user's id, and the
        // fields encrypted with that time.
        String ts = decrypt(params.get("ts"), ME);
        if (!ts.matches("\\d+") || Math.abs(Long.parseLong(ts) - now / 1000) > 600) return status(-12);
        switch (path) {
        case "/messages/game.json":
        case "/messages/invite.json":
            JSONObject receiver = users.get(params.get("receiver_id"));
            boolean game = path.equals("/messages/game.json");
            if (receiver == null || receiver == me || (game && !receiver.getBoolean("player"))) return status(-10);
            JSONObject sent = status(0).put("receiver_id", receiver.get("user_id")).put("message_sent_at", now / 1000);
            if (game) {
                int heart = Integer.parseInt(decrypt(params.get("heart"), ts));
                me.put("heart", me.getInt("heart") - heart);
                receiver.put("heart", receiver.getInt("heart") + heart);
                sent.put("heart", heart).put("data", reencode(params.get("data"), ts));
            }
            return sent;
        case "/user/use_heart.json":
            int count = Integer.parseInt(params.get("heart_count"));
            if (count > me.getInt("heart")) return status(-12);
            me.put("heart", me.getInt("heart") - count);
            return status(0).put("heart", me.get("heart")).put("update_token", "ut" + (++serial));
        case "/user/update_result.json":
        case "/user/update_results.json":
            JSONObject scores = me.getJSONObject("scores");
            for (Map.Entry<String, String> param : params.entrySet()) {
                Matcher m = Pattern.compile("scores\\[(.+)\\]").matcher(param.getKey());
                if (m.matches()) scores.put(m.group(1), Long.parseLong(decrypt(param.getValue(), ts)));
            }
            if (params.containsKey("score")) {
                String key = empty(params.get("leaderboard_key")) ? DEFAULT_BOARD : params.get("leaderboard_key");
                scores.put(key, Long.parseLong(decrypt(params.get("score"), ts)));
            }
            me.put("updated_at", now);
            // falls through: exp and data are kept as for user/update
        case "/user/update.json":
            if (params.containsKey("exp")) me.put("exp", Integer.parseInt(decrypt(params.get("exp"), ts)));
            if (params.containsKey("heart")) me.put("heart", Integer.parseInt(decrypt(params.get("heart"), ts)));
            if (params.containsKey("public_data")) me.put("public_data", reencode(params.get("public_data"), ts));
            if (params.containsKey("private_data")) me.put("private_data", reencode(params.get("private_data"), ts));
            return player(me).put("status", 0).put("scores", me.get("scores")).put("heart", me.get("heart"));
        case "/user/delete.json":
            addUser(ME, "Me", true, 0, now);
            return status(0);
        case "/user/block_message.json":
            me.put("block_message", Boolean.parseBoolean(params.get("block")));
            return status(0).put("user_id", ME).put("block_message", me.get("block_message"));
        case "/messages/accept.json":
        case "/messages/accept_all.json":
            int accepted = 0;
            for (Iterator<JSONObject> it = giftMessages.iterator(); it.hasNext();) {
                JSONObject message = it.next();
                if (path.endsWith("accept_all.json") || message.get("message_id").equals(params.get("ids[]"))) {
                    me.put("heart", me.getInt("heart") + message.getInt("heart"));
                    it.remove();
                    accepted++;
                }
            }
            return status(accepted > 0 || path.endsWith("accept_all.json") ? 0 : -10).put("heart", me.get("heart")).put("accepted", accepted);
        default:
            return status(-10);
        }
    }

    /** The players whose scores changed at or after the given time, and the friends who don't play. */
    private JSONObject friends(long changedSince) throws JSONException {
        JSONObject answer = status(0).put("app_friends", new JSONArray()).put("friends", new JSONArray());
        for (JSONObject user : users.values()) {
            if (!user.getBoolean("player")) {
                answer.getJSONArray("friends").put(new JSONObject().put("user_id", user.get("user_id")).put("nickname", user.get("nickname")));
            } else if (user.getLong("updated_at") >= changedSince) {
                answer.getJSONArray("app_friends").put(player(user).put("score", user.getJSONObject("scores").optLong(DEFAULT_BOARD)));
            }
        }
        return answer;
    }

    private static JSONObject player(JSONObject user) throws JSONException {
        return new JSONObject().put("user_id", user.get("user_id")).put("nickname", user.get("nickname"))
                .put("exp", user.get("exp")).put("public_data", user.opt("public_data"));
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static byte[] decryptBytes(String encrypted, String key) {
        byte[] source = Base64.getDecoder().decode(encrypted == null ? "" : encrypted);
        return SimpleEncryption.encryptKtByte(source, source.length, key, key.length());
    }

    private static String decrypt(String encrypted, String key) {
        return new String(decryptBytes(encrypted, key), StandardCharsets.UTF_8);
    }

    /** Encrypted bytes as they were before encryption, in Base64; null when none were sent. */
    private static String reencode(String encrypted, String key) {
        return encrypted == null ? null : Base64.getEncoder().encodeToString(decryptBytes(encrypted, key));
    }

    /** The query's and the body's parameters; a multipart file part gives its size in bytes. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type);
        if (!boundary.find()) {
            parseForm(body, params);
            return params;
        }
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (start < 0 || !name.find() || name.start() > start) continue;
            String content = part.substring(start + 4, part.length() - 2);
            boolean file = part.substring(0, start).contains("filename=");
            params.put(name.group(1), file ? Integer.toString(content.length())
                    : new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (empty(form)) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }
}
