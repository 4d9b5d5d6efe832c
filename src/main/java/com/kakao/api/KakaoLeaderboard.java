package com.kakao.api;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Helper class for leaderboard APIs.<br>
 * <br>
 */
public class KakaoLeaderboard {

    /**
     * This is the upper bound, in bytes, on the game data attached by sendGameMessage.
     */
    private static final int MAX_MSG_DATA_LENGTH = 20;

    /**
     * The instance is lazily created and shared. It is published through the double-checked block
     * in getInstance.
     */
    private static KakaoLeaderboard instance = null;

    public static KakaoLeaderboard getInstance() {
        // The first check skips locking once the instance exists. The second check, made inside
        // the lock, stops two threads from both creating an instance on first use.
        if (instance == null) {
            synchronized (KakaoLeaderboard.class) {
                if (instance == null) {
                    instance = new KakaoLeaderboard();
                }
            }
        }
        return instance;
    }

    /**
     * 게임 정보를 가져온다.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */
    public void loadGameInfo(KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("game");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // This is an unencrypted GET with no parameters. It is not guarded by
        // checkEnableEncryption, so it can run before any stored state exists.
        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                UriManager.getJSONURI("game"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Loads the user's information.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */
    public void loadGameMe(KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("user");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // This is an unencrypted GET. Per the checks in checkEnableEncryption, the stored user id
        // is expected to be present after this call.
        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                UriManager.getJSONURI("user"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * 게임 친구 정보를 가져온다.<br>
     * <br>
     * 캐시가 유효하면 변경된 점수만 가져온다.
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */
    public void loadGamefriends(final KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("friends");

        // This wrapper forwards every result to the caller's handler as message what=1 (complete)
        // or what=2 (error), with the raw and mapped status codes passed in arg1 and arg2. When
        // neither "app_friends" nor "friends" is present, the result is only logged and is still
        // delivered as complete.
        KakaoResponseHandler leaderboardResponseHandler = new KakaoResponseHandler(responseHandler.getContext()) {
            @Override
            protected void onComplete(int rawStatusCode, int statusCode, JSONObject resultObj) {
                if (!resultObj.has("app_friends") && !resultObj.has("friends")) {
                    Logger.getInstance().e("friends info is null.");
                }
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, rawStatusCode, statusCode, resultObj));
            }

            @Override
            protected void onError(int rawStatusCode, int statusCode, JSONObject resultObj) {
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, rawStatusCode, statusCode, resultObj));
            }
        };

        // The cache path is taken only when three things hold: the last full fetch is within the
        // caching interval (abs() also covers a clock moved backwards), a cached leaderboard
        // exists under that key, and the next score reset is still in the future. If any of these
        // fails, the full friends list is fetched instead.
        long diff = Math.abs(SharedUtil.getInstance().getLeaderboardCachedTime() - System.currentTimeMillis());
        if (diff < SharedUtil.getInstance().getLeaderboardCachingInterval() &&
                SharedUtil.getInstance().has(SharedUtil.KEY_LEADERBOARD_CACHE) &&
                SharedUtil.getInstance().getLeaderboardNextScoreResetSeconds() > 0) {
            // The diff request is sent with the same wrapping handler, so the caller receives the
            // changed scores through the same message codes as a full fetch.
            loadDiffScores(leaderboardResponseHandler, SharedUtil.getInstance().getLeaderboardUpdatedTime());
        } else {
            KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                    UriManager.getJSONURI("friends"),
                    leaderboardResponseHandler,
                    new ArrayList<NameValuePair>(),
                    false
            );
        }
    }

    /**
     * 게임 친구 변경 정보를 가져온다.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param updatedTime     The last leaderboard update time in milliseconds.
     */
    private void loadDiffScores(KakaoResponseHandler responseHandler, long updatedTime) {
        Logger.getInstance().d("friends/scores");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The stored update time is in milliseconds, but the server parameter is in seconds. For
        // example, 1700000000123 ms is sent as "1700000000", with the remainder dropped by integer
        // division.
        params.add(new BasicNameValuePair("leaderboard_updated_at", Long.toString(updatedTime / 1000)));
        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                UriManager.getJSONURI("friends", "scores"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * 쪽지 정보를 가져온다.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */
    public void loadMessages(final KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("messages");

        // This works the same way as the friends wrapper: a missing "messages" key is only logged,
        // and the result is still passed on as what=1.
        KakaoResponseHandler leaderboardResponseHandler = new KakaoResponseHandler(responseHandler.getContext()) {
            @Override
            protected void onComplete(int rawStatusCode, int statusCode, JSONObject resultObj) {
                if (!resultObj.has("messages")) {
                    Logger.getInstance().e("message is null.");
                }
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, rawStatusCode, statusCode, resultObj));
            }

            @Override
            protected void onError(int rawStatusCode, int statusCode, JSONObject resultObj) {
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, rawStatusCode, statusCode, resultObj));
            }
        };

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                UriManager.getJSONURI("messages"),
                leaderboardResponseHandler,
                new ArrayList<NameValuePair>(),
                false
        );
    }

    /**
     * Loads the leaderboard
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     *
     * @param leaderboardKey The required parameter, The key of game leader board.
     */
    public void loadLeaderboard(KakaoResponseHandler responseHandler, String leaderboardKey) {
        Logger.getInstance().d("loadLeaderboard");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The leaderboard key becomes a path segment of the URI, not a parameter. The parameter
        // list is sent empty.
        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get,
                UriManager.getJSONURI("leaderboards", leaderboardKey),
                responseHandler,
                params,
                false
        );


    }

    /**
     * Encrypted calls need both a stored timestamp and a stored user id. The timestamp is set
     * after loadGameInfo and the id after loadGameMe. If either is empty, the error is logged and
     * the calling method returns without invoking the response handler at all.
     */
    private boolean checkEnableEncryption() {
        String timestamp = SharedUtil.getInstance().timeStamp();
        if (TextUtils.isEmpty(timestamp)) {
            Logger.getInstance().e("[kakao-andrkod-sdk] Please call this api before called loadGameInfo");
            return false;
        }

        String id = SharedUtil.getInstance().getLeaderboardMe();
        if (TextUtils.isEmpty(id)) {
            Logger.getInstance().e("[kakao-andrkod-sdk] Please call this api before called loadGameMe");
            return false;
        }

        return true;
    }

    /**
     * Sends a game invitation message with optional game data to the user or the room.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param id              The receiver's id or roomId.<br>
     *                        대화방으로 보내려면 roomId를 입력한다.
     * @param toRoom          A boolean value; True is sent to the room
     *                        false is send to the user room<br>
     *                        id가 room_id이면 true를 아니면 false 설정한다.
     * @param message         The required parameter. 초대메시지
     * @param gameMessage     User-customized message delivered to the target.
     * @param heart           The amount of the heart sent with the message.
     * @param data            The optional game header information (1 to 20 bytes).
     * @param metaInfo        The optional variable for the user-defined information.<br>
     *                        Ex.)<br>
     *                        {<br>
     *                        {"key" : "age"},<br>
     *                        {"key" : "income", "value" : "1000-2000"}<br>
     *                        }
     * @param context         The android context
     */
    public void sendGameMessage(Context context, KakaoResponseHandler responseHandler, String id, boolean toRoom, String message, String gameMessage, int heart, byte[] data, List<Map<String, String>> metaInfo) {
        Logger.getInstance().d("sendGameMessage");

        // If the guard fails, this returns silently and the handler never receives a callback.
        if (!checkEnableEncryption()) {
            return;
        }

        // The same timestamp encrypts "ts" and also keys every other encrypted field in this
        // request. All of those values must therefore be derived from this single read.
        String timestamp = SharedUtil.getInstance().timeStamp();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        String encryptedHeart = SharedUtil.getInstance().encryptStringBase64(Integer.toString(heart), timestamp);
        if (encryptedHeart != null && encryptedHeart.length() > 0) {
            params.add(new BasicNameValuePair("heart", encryptedHeart));
        }

        if (data != null) {
            // Data must be 1 to MAX_MSG_DATA_LENGTH (20) bytes. A null array simply skips the
            // field. A zero-length array or one of 21 or more bytes is rejected before any request
            // is made.
            if(data.length > 0 && data.length<=MAX_MSG_DATA_LENGTH) {
                String encryptedData = SharedUtil.getInstance().encryptByteBase64(data, data.length, timestamp);
                // If encryption yields null or an empty string, the data field is omitted quietly
                // and the message is still sent.
                if (encryptedData != null && encryptedData.length() > 0)
                    params.add(new BasicNameValuePair("data", encryptedData));
            } else {
                // The rejection is reported locally as an error, with what=2, raw status 400,
                // status -12 and an empty JSON body. No network request is sent.
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, HttpStatus.SC_BAD_REQUEST, Kakao.STATUS_INVALID_REQUEST, new JSONObject()));
                return;
            }
        }

        // The message text is added as given, with no null check and no encryption.
        params.add(new BasicNameValuePair("msg", message));
        params.add(new BasicNameValuePair("game_msg", gameMessage));

        if (metaInfo != null) {
            params.add(new BasicNameValuePair("metainfo", KakaoUtil.makeJsonMetaInfo(metaInfo)));
        }

        // Exactly one of the two id fields is sent, so toRoom must match the kind of id the caller
        // passes.
        if (toRoom) {
            params.add(new BasicNameValuePair("chat_id", id));
        } else {
            params.add(new BasicNameValuePair("receiver_id", id));
        }
        // The app version is read from the given context and sent in plain text with each message.
        params.add(new BasicNameValuePair("appver", Integer.toString(KakaoUtil.getAppVersion(context))));

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("messages", "game"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Sends an invitation message to the user or the room.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param id              The receiver's id or id of a room.<br>
     *                        대화방으로 보내려면 room_id를 입력한다.
     * @param toRoom          A boolean value; True is sent to the room.
     *                        False is send to the user room.<br>
     *                        id가 room_id이면 true를 아니면 false 설정한다.
     * @param message         A message text. This is required parameter.<br>
     *                        초대메시지 Ex.) 따따블로 신나게 한번 놀아보자구!
     * @param metaInfo        The optional variable for user-defined information.<br>
     *                        Example)<br>
     *                        {<br>
     *                        {"key" : "level"},<br>
     *                        {"key" : "points", "value" : 100}<br>
     *                        }
     * @param context         The android context
     */
    public void sendInviteMessage(Context context, KakaoResponseHandler responseHandler, String id, boolean toRoom, String message, List<Map<String, String>> metaInfo) {
        Logger.getInstance().d("sendInviteMessage");

        // This uses the same guard as sendGameMessage. The timestamp read below is used only to
        // encrypt "ts", because no other field of the invite is encrypted.
        if (!checkEnableEncryption()) {
            return;
        }

        String timestamp = SharedUtil.getInstance().timeStamp();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("msg", message));

        if (metaInfo != null) {
            params.add(new BasicNameValuePair("metainfo", KakaoUtil.makeJsonMetaInfo(metaInfo)));
        }

        if (toRoom) {
            params.add(new BasicNameValuePair("chat_id", id));
        } else {
            params.add(new BasicNameValuePair("receiver_id", id));
        }

        // The order of fields differs from sendGameMessage, but each field is added at most once.
        params.add(new BasicNameValuePair("appver", Integer.toString(KakaoUtil.getAppVersion(context))));

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("messages", "invite"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * 하트를 사용한다.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param heart           The number of hearts to use; negative values are not sent.
     */
    public void useHeart(KakaoResponseHandler responseHandler, int heart) {
        Logger.getInstance().d("useHeart");

        if (!checkEnableEncryption()) {
            return;
        }

        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // Zero is allowed and is sent as "0". Negative values leave out heart_count entirely.
        // Unlike the other numeric fields, this one is sent in plain text.
        if (heart >= 0) {
            params.add(new BasicNameValuePair("heart_count", Integer.toString(heart)));
        }

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && !encryptedTimeStamp.isEmpty()) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "use_heart"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Updates the user's game results to the game server.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param scores          The game specific score.<br>
     *                        ex. { { "main", 3293 }, { "best", 3293 } }<br>
     *                        Retrieve the leaderboard key and the score and put them in the request body.<br>
     *                        게임서버 등록된 리더보드 키와 스코어를 각각 입력한다.
     * @param exp             The score of experience.
     * @param publicData      The data can be read by both API and the User API request.
     * @param privateData     The data can be accessed only by the API request.
     */
    public void updateResults(KakaoResponseHandler responseHandler, HashMap<String, Integer> scores, int exp, byte[] publicData, byte[] privateData) {
        Logger.getInstance().d("updateResults");

        if (!checkEnableEncryption()) {
            return;
        }
        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && !encryptedTimeStamp.isEmpty()) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        // The update token is sent as stored, unencrypted. When it is absent or empty, the request
        // goes out without it.
        String updateToken = SharedUtil.getInstance().getLeaderboardUpdateToken();
        if (updateToken != null && !updateToken.isEmpty()) {
            params.add(new BasicNameValuePair("update_token", updateToken));
        }

        // Each leaderboard key becomes its own "scores[key]" field. For example, {"main":3293}
        // produces scores[main] set to the encrypted form of "3293". A null Integer value would
        // throw during toString before the null check below is reached. Zero and negative scores
        // are still sent here, unlike in updateResult.
        Iterator it = scores.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String leaderboardKey = (String) pairs.getKey();
            String score = ((Integer) pairs.getValue()).toString();
            // Entries with a null or empty key are skipped without any error.
            if (leaderboardKey != null && !leaderboardKey.isEmpty() && score != null && !score.isEmpty()) {
                String encryptedScore = SharedUtil.getInstance().encryptStringBase64(score, timestamp);
                if (encryptedScore != null && !encryptedScore.isEmpty()) {
                    params.add(new BasicNameValuePair(String.format("scores[%s]", leaderboardKey), encryptedScore));
                }
            }
        }

        // An exp of zero or below is left out, so this request cannot set exp to zero.
        if (exp > 0) {
            String encryptedExp = SharedUtil.getInstance().encryptStringBase64(Integer.toString(exp), timestamp);
            if (encryptedExp != null && !encryptedExp.isEmpty()) {
                params.add(new BasicNameValuePair("exp", encryptedExp));
            }
        }

        // A zero-length array is still encrypted and sent. Only a null array leaves the field out.
        if (publicData != null) {
            String encryptedPublicData = SharedUtil.getInstance().encryptByteBase64(publicData, publicData.length, timestamp);
            if (encryptedPublicData != null && !encryptedPublicData.isEmpty()) {
                params.add(new BasicNameValuePair("public_data", encryptedPublicData));
            }
        }

        if (privateData != null) {
            String encryptedPrivateData = SharedUtil.getInstance().encryptByteBase64(privateData, privateData.length, timestamp);
            if (encryptedPrivateData != null && encryptedPrivateData.length() > 0) {
                params.add(new BasicNameValuePair("private_data", encryptedPrivateData));
            }
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "update_results"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Updates the user's game result to the game server.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param leaderboardKey  The key of the leaderboard to update.
     * @param score           The game-specific score; only positive values are sent.
     * @param exp             The score of experience.
     * @param publicData      The data can be read both by the API and by the API request.
     * @param privateData     The data can be read only by the API request.
     * @see #loadLeaderboard(KakaoResponseHandler, String)
     */
    public void updateResult(KakaoResponseHandler responseHandler, String leaderboardKey, int score, int exp, byte[] publicData, byte[] privateData) {
        Logger.getInstance().d("updateResult");

        if (!checkEnableEncryption()) {
            return;
        }
        String timestamp = SharedUtil.getInstance().timeStamp();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && !encryptedTimeStamp.isEmpty()) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        String updateToken = SharedUtil.getInstance().getLeaderboardUpdateToken();
        if (updateToken != null && !updateToken.isEmpty()) {
            params.add(new BasicNameValuePair("update_token", updateToken));
        }

        // The key is sent unencrypted. An empty string is still sent; only null leaves it out.
        if (leaderboardKey != null) {
            params.add(new BasicNameValuePair("leaderboard_key", leaderboardKey));
        }

        // Only positive scores are sent. A score of zero or below leaves the "score" field out but
        // still posts the request.
        if (score > 0) {
            String encryptedScore = SharedUtil.getInstance().encryptStringBase64(Integer.toString(score), timestamp);
            if (encryptedScore != null && !encryptedScore.isEmpty()) {
                params.add(new BasicNameValuePair("score", encryptedScore));
            }
        }

        if (exp > 0) {
            String encryptedExp = SharedUtil.getInstance().encryptStringBase64(Integer.toString(exp), timestamp);
            if (encryptedExp != null && !encryptedExp.isEmpty()) {
                params.add(new BasicNameValuePair("exp", encryptedExp));
            }
        }

        if (publicData != null) {
            // The logs the raw public data in Base64 before it is encrypted.
            Logger.getInstance().d("updatedMe publicData:" + Base64.encodeToString(publicData, Base64.DEFAULT));
            String encryptedPublicData = SharedUtil.getInstance().encryptByteBase64(publicData, publicData.length, timestamp);
            if (encryptedPublicData != null && !encryptedPublicData.isEmpty()) {
                params.add(new BasicNameValuePair("public_data", encryptedPublicData));
            }
        }

        if (privateData != null) {
            // The logs the raw private data in Base64 before it is encrypted.
            Logger.getInstance().d("updatedMe privateData:" + Base64.encodeToString(privateData, Base64.DEFAULT));
            String encryptedPrivateData = SharedUtil.getInstance().encryptByteBase64(privateData, privateData.length, timestamp);
            if (encryptedPrivateData != null && !encryptedPrivateData.isEmpty()) {
                params.add(new BasicNameValuePair("private_data", encryptedPrivateData));
            }
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "update_result"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Updates the user information to the game server.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param heart           The heart value to send; only positive values are sent.
     * @param currentHeart    The current heart value to apply.
     * @param publicData      The data can be read by both the API and by the user API request.
     * @param privateData     The data can be accessed only by the API request.
     */
    public void updateMe(KakaoResponseHandler responseHandler, int heart, int currentHeart, byte[] publicData, byte[] privateData) {
        Logger.getInstance().d("updateMe");

        if (!checkEnableEncryption()) {
            return;
        }
        String timestamp = SharedUtil.getInstance().timeStamp();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request is still posted, with "_method" set to "put" in the body. The same pattern
        // appears in deleteMe with "delete".
        params.add(new BasicNameValuePair("_method", "put"));

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);
        if (encryptedTimeStamp != null && !encryptedTimeStamp.isEmpty()) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        // Both heart values are sent only when positive. Zero or a negative value leaves the field
        // out, so neither can be set to zero through this call.
        if (heart > 0) {
            String encryptedHeart = SharedUtil.getInstance().encryptStringBase64(Integer.toString(heart), timestamp);
            if (encryptedHeart != null && !encryptedHeart.isEmpty()) {
                params.add(new BasicNameValuePair("heart", encryptedHeart));
            }
        }

        // currentHeart is encrypted with the same request timestamp as heart.
        if (currentHeart > 0) {
            String encryptedCurrentHeart = SharedUtil.getInstance().encryptStringBase64(Integer.toString(currentHeart), timestamp);
            if (encryptedCurrentHeart != null && !encryptedCurrentHeart.isEmpty()) {
                params.add(new BasicNameValuePair("current_heart", encryptedCurrentHeart));
            }
        }

        if (publicData != null) {
            String encryptedPublicData = SharedUtil.getInstance().encryptByteBase64(publicData, publicData.length, timestamp);
            if (encryptedPublicData != null && encryptedPublicData.length() > 0) {
                params.add(new BasicNameValuePair("public_data", encryptedPublicData));
            }

        }

        if (privateData != null) {
            String encryptedPrivateData = SharedUtil.getInstance().encryptByteBase64(privateData, privateData.length, timestamp);
            if (encryptedPrivateData != null && encryptedPrivateData.length() > 0) {
                params.add(new BasicNameValuePair("private_data", encryptedPrivateData));
            }
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "update"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Deletes all the user information.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */

    public void deleteMe(KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("deleteMe");

        if (!checkEnableEncryption()) {
            return;
        }

        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The post to user/delete also carries "_method" set to "delete" as a form field.
        params.add(new BasicNameValuePair("_method", "delete"));
        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);

        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        // The same guard applies here. If the stored state is missing, no delete request is sent
        // and no callback is made.
        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "delete"),
                responseHandler,
                params,
                false
        );
    }


    /**
     * Sets whether messages to the user are blocked.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param blockFlag       쪽지 수신을 차단할지 여부를 설정한다.
     */
    public void blockMessage(KakaoResponseHandler responseHandler, boolean blockFlag) {
        Logger.getInstance().d("blockMessage");

        if (!checkEnableEncryption()) {
            return;
        }
        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // The flag is sent in plain text as "true" or "false", from String.valueOf.
        params.add(new BasicNameValuePair("block", String.valueOf(blockFlag)));

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);

        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("user", "block_message"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Accepts the received gift to collect the game-specific data in the gift.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     * @param messageId       The message id 입력.
     */
    public void acceptMessage(KakaoResponseHandler responseHandler, String messageId) {
        Logger.getInstance().d("acceptMessage");

        if (!checkEnableEncryption()) {
            return;
        }
        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        // Only one id is placed in the "ids[]" array field. A null messageId is added as it is.
        params.add(new BasicNameValuePair("ids[]", messageId));

        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);

        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("messages", "accept"),
                responseHandler,
                params,
                false
        );
    }

    /**
     * Accepts all the received gifts to collect the game-specific type of data in the gifts.<br>
     * <br>
     *
     * @param responseHandler The response handler to handle the result to API
     *                        request.
     */
    public void acceptAllMessages(KakaoResponseHandler responseHandler) {
        Logger.getInstance().d("acceptAllMessages");

        if (!checkEnableEncryption()) {
            return;
        }

        String timestamp = SharedUtil.getInstance().timeStamp();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // No message ids are sent. Only the encrypted timestamp goes with the accept_all request.
        String encryptedTimeStamp = SharedUtil.getInstance().encryptTimeStamp(timestamp);

        if (encryptedTimeStamp != null && encryptedTimeStamp.length() > 0) {
            params.add(new BasicNameValuePair("ts", encryptedTimeStamp));
        }

        KakaoGameTaskManager.request(KakaoTask.HttpMethod.Post,
                UriManager.getJSONURI("messages", "accept_all"),
                responseHandler,
                params,
                false
        );
    }
}
