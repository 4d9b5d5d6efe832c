/*
 * Holds the string constants this package uses for URL path segments, request parameter names and
 * JSON keys, so each spelling is defined once. UriManager joins some of them into paths, for
 * example "/" + users + "/" + method + "." + json, and SharedUtil uses user_id to read the cached
 * user object. Each value is the literal text sent to or read from the server, so renaming a field
 * is harmless but editing its string changes the request or lookup. Public fields can be used
 * outside com.kakao.api; the rest are visible only inside the package.
 */
package com.kakao.api;

/**
 * String key set을 보관하는 class
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class StringKeySet {
    // for URL Path ( User Info )
    public static final String app_friends_info = "app_friends_info";
    public static final String friends_info = "friends_info";
    // for URL Path ( API 도메인 )
    static final String domain = "domain";
    static final String caching_interval = "caching_interval";
    // for URI
    static final String oauth = "oauth";
    static final String authorization_code = "authorization_code";
    static final String grant_type = "grant_type";
    static final String redirect_uri = "redirect_uri";
    static final String client_id = "client_id";
    static final String client_secret = "client_secret";
    /**
     * UriManager.getKakaoAuthOauthTokenUrl joins this after oauth, producing "/oauth/token"
     * appended to the auth host.
     */
    static final String token = "token";
    static final String access_token = "access_token";
    static final String refresh_token = "refresh_token";
    /**
     * Used as the collection in UriManager.getKakaoApiUsersUrl, so a method name of "me" becomes
     * "/users/me.json" on the API host.
     */
    static final String users = "users";
    static final String chats = "chats";
    static final String chat_id = "chat_id";
    static final String story = "story";
    static final String me = "me";
    public static final String friends = "friends";
    static final String accounts = "accounts";
    // Storylink parameters
    static final String v = "v";
    static final String appver = "appver";
    static final String lang = "lang";
    static final String link = "link";
    static final String metainfo = "metainfo";
    static final String os = "os";
    static final String sdk_ver = "sdk_ver";
    static final String android = "android";
    /**
     * UriManager.getJSONURI appends this after a literal dot, so the value must not carry its own
     * leading dot; "send" becomes "/send.json".
     */
    static final String json = "json";
    static final String canpost = "canpost";
    static final String gcenter = "gcenter";
    static final String content = "content";
    public static final String media_path = "media_path";
    static final String html = "html";
    static final String permission = "permission";
    static final String F = "F";
    static final String A = "A";
    static final String changeaccount = "changeaccount";
    static final String logout = "logout";
    static final String unregister = "unregister";
    static final String template_id = "template_id";
    static final String link_v3 = "link_v3";
    static final String sdkver = "sdkver";
    /**
     * UriManager.getKakaoKageUploadUrl turns this into "/upload" on the kage host with no ".json"
     * suffix, unlike the users, chats, story and accounts paths.
     */
    static final String upload = "upload";
    static final String post = "post";
    static final String code = "code";
    static final String push = "push";
    public static final String push_alert = "push_alert";
    static final String register = "register";
    public static final String push_token = "push_token";
    static final String get_push_info = "get_push_info";
    static final String deregister = "deregister";
    static final String set_push_alert = "set_push_alert";
    static final String send = "send";
    static final String push_type = "push_type";
    public static final String need_reg = "need_reg";
    static final String device_id = "device_id";
    static final String msg = "msg";
    static final String message = "message";
    static final String custom_field = "custom_field";
    static final String payment = "payment";
    static final String submit = "submit";
    static final String receiver_id = "receiver_id";
    static final String platform = "platform";
    static final String price = "price";
    static final String currency = "currency";

    // for Leaderboard URI
    public static final String game = "game";
    public static final String user = "user";
    public static final String update = "update";
    public static final String delete = "delete";
    public static final String leaderboards = "leaderboards";
    public static final String app_friends = "app_friends";
    public static final String friends_cache_expire_in = "friends_cache_expire_in";
    public static final String messages = "messages";
    public static final String scores = "scores";
    /**
     * A String.format pattern rather than a plain key: formatting it with default_leaderboard
     * yields "scores[DEFAULT]".
     */
    public static final String scores_format = "scores[%s]";
    public static final String leaderboard_updated_at = "leaderboard_updated_at";
    public static final String heart_count = "heart_count";
    public static final String use_heart = "use_heart";
    public static final String game_msg = "game_msg";
    public static final String block_message = "block_message";
    public static final String heart = "heart";
    public static final String server_time = "server_time";
    public static final String current_heart = "current_heart";
    public static final String invite = "invite";
    public static final String block = "block";
    public static final String message_sent_at = "message_sent_at";
    public static final String last_message_sent_at = "last_message_sent_at";
    public static final String next_score_reset_time = "next_score_reset_time";
    public static final String public_data = "public_data";
    public static final String data = "data";
    /**
     * SharedUtil.encryptTimeStamp looks this key up in the cached leaderboard me JSON; if the key
     * is absent, the JSONException is logged, the user id stays null and the method returns null
     * instead of an encrypted timestamp.
     */
    public static final String user_id = "user_id";
    /**
     * The brackets are part of the name itself, so the text goes out as "ids[]" exactly.
     */
    public static final String ids = "ids[]";
    public static final String update_result = "update_result";
    public static final String update_results = "update_results";
    public static final String update_token = "update_token";
    public static final String ts = "ts";
    public static final String score = "score";
    public static final String exp = "exp";
    /**
     * The value is the upper-case word "DEFAULT" rather than the field name, so compare against
     * the constant instead of the lowercase spelling.
     */
    public static final String default_leaderboard = "DEFAULT";

    // for Leaderboard Parameter
    public static final String _method = "_method";
    public static final String leaderboard_key = "leaderboard_key";
    public static final String private_data = "private_data";
    public static final String api_domain = "api_domain";
    public static final String accept = "accept";
    public static final String accept_all = "accept_all";
}
