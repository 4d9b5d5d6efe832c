/*
 * Tests the game leaderboard API end to end against the test server. Each test signs in, and most
 * then load the game info and the user's game entry before calling reads or writes. The tests
 * check the response bodies, the paths the server recorded, and what SharedUtil cached.
 */
package com.kakao.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GameApiTest extends SdkTestCase {
    private final KakaoLeaderboard leaderboard = KakaoLeaderboard.getInstance();

    /**
     * Most game tests need this first: gameWritesSendNothingBeforeLoadGameMeOrWithBadData shows
     * that writes send nothing until the user's game entry has been loaded.
     */
    private void loadGameMe() throws Exception {
        signIn();
        assertTrue(call(r -> leaderboard.loadGameInfo(r)).complete);
        assertTrue(call(r -> leaderboard.loadGameMe(r)).complete);
    }

    /**
     * Joins the user_ids in array order, so the assertions that use it also check the sort order.
     */
    private static String userIds(JSONArray users) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            ids.append(users.getJSONObject(i).getString("user_id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void gameReadsLoadTheUserFriendsMessagesAndLeaderboard() throws Exception {
        // Loading the user's entry is expected to store a positive reset countdown, the user 1000,
        // and a caching interval of 60000.
        loadGameMe();
        assertTrue(SharedUtil.getInstance().getLeaderboardNextScoreResetSeconds() > 0);
        assertTrue(SharedUtil.getInstance().getLeaderboardMe().contains("1000"));
        assertEquals(60000, SharedUtil.getInstance().getLeaderboardCachingInterval());

        JSONObject friends = call(r -> leaderboard.loadGamefriends(r)).body;
        // Scored app friends are expected in descending score order, with 1000 last. The unscored
        // friend appears separately under friends.
        assertEquals("1001 1002 1000", userIds(friends.getJSONArray("app_friends")));
        assertEquals("1003", userIds(friends.getJSONArray("friends")));
        // The stored cache is expected to equal the returned body exactly.
        assertEquals(friends.toString(), SharedUtil.getInstance().getLeaderboardCache());
        assertEquals(1, call(r -> leaderboard.loadMessages(r)).body.getJSONArray("messages").length());
        assertEquals("1001 1002", userIds(call(r -> leaderboard.loadLeaderboard(r, "DEFAULT")).body.getJSONArray("scores")));
    }

    @Test
    public void gameWritesReachTheServerEncrypted() throws Exception {
        loadGameMe();
        call(r -> leaderboard.loadGamefriends(r));
        Result gift = call(r -> leaderboard.sendGameMessage(activity, r, "1002", false, "hi", "a heart", 1, new byte[] {1, 2, 3}, null));
        // The bytes {1,2,3} are expected back as the Base64 text "AQID".
        assertEquals("AQID", gift.body.getString("data"));
        assertTrue(SharedUtil.getInstance().getLeaderboardCache().contains("last_message_sent_at"));
        assertTrue(call(r -> leaderboard.sendInviteMessage(activity, r, "1003", false, "come and play", null)).complete);

        // useHeart is expected to leave 3 hearts and store an update token, which the following
        // updateResult consumes, leaving it null.
        assertEquals(3, call(r -> leaderboard.useHeart(r, 1)).body.getInt("heart"));
        assertTrue(SharedUtil.getInstance().getLeaderboardUpdateToken() != null);
        assertTrue(call(r -> leaderboard.updateResult(r, "DEFAULT", 2000, 10, new byte[] {7}, new byte[] {8})).complete);
        assertNull(SharedUtil.getInstance().getLeaderboardUpdateToken());
        HashMap<String, Integer> scores = new HashMap<String, Integer>();
        scores.put("DEFAULT", 2500);
        scores.put("weekly", 300);
        assertTrue(call(r -> leaderboard.updateResults(r, scores, 12, null, null)).complete);
        // After DEFAULT is raised to 2500, user 1000 is expected to lead that leaderboard.
        assertEquals("1000 1001 1002", userIds(call(r -> leaderboard.loadLeaderboard(r, "DEFAULT")).body.getJSONArray("scores")));
        assertEquals(300, call(r -> leaderboard.loadLeaderboard(r, "weekly")).body.getJSONArray("scores").getJSONObject(0).getInt("score"));

        assertTrue(call(r -> leaderboard.updateMe(r, 9, 9, new byte[] {5}, null)).complete);
        assertTrue(call(r -> leaderboard.blockMessage(r, true)).complete);
        // The third cached app friend is expected to still be 1000, with block_message set in its
        // entry.
        JSONObject cachedMe = new JSONObject(SharedUtil.getInstance().getLeaderboardCache()).getJSONArray("app_friends").getJSONObject(2);
        assertEquals("1000", cachedMe.getString("user_id"));
        assertTrue(cachedMe.optBoolean("block_message"));
        assertTrue(call(r -> leaderboard.acceptMessage(r, "m1")).complete);
        assertTrue(call(r -> leaderboard.acceptAllMessages(r)).complete);
        JSONObject me = call(r -> leaderboard.loadGameMe(r)).body;
        assertEquals(10, me.getInt("heart"));
        assertEquals(12, me.getInt("exp"));
        // The public_data byte {5} sent through updateMe is expected back as "BQ==".
        assertEquals("BQ==", me.getString("public_data"));
        assertTrue(me.getBoolean("block_message"));

        assertTrue(call(r -> leaderboard.deleteMe(r)).complete);
        // deleteMe is expected to remove the leaderboard cache completely.
        assertNull(SharedUtil.getInstance().getLeaderboardCache());
    }

    @Test
    public void gameWritesSendNothingBeforeLoadGameMeOrWithBadData() throws Exception {
        signIn();
        // Before the user's entry is loaded, no timestamp can be encrypted. The two writes below
        // are expected to neither call back nor reach the server.
        assertNull(SharedUtil.getInstance().encryptTimeStamp(SharedUtil.getInstance().timeStamp()));
        Result early = new Result(activity);
        leaderboard.updateResult(early, "DEFAULT", 100, 0, null, null);
        leaderboard.useHeart(early, 1);
        idle(200);
        assertFalse(early.done);
        assertTrue(server.paths.isEmpty());

        loadGameMe();
        int sent = server.paths.size();
        // An empty payload and a 21-byte payload are each expected to fail with 400 and
        // STATUS_INVALID_REQUEST, without the server recording a request.
        for (byte[] data : new byte[][] {new byte[0], new byte[21]}) {
            Result result = call(r -> leaderboard.sendGameMessage(activity, r, "1001", false, "hi", "gift", 1, data, null));
            assertEquals(400, result.httpStatus);
            assertEquals(Kakao.STATUS_INVALID_REQUEST, result.kakaoStatus);
        }
        assertEquals(sent, server.paths.size());
    }

    @Test
    public void gameFriendsComeAsAMergedDiffUntilTheScoresReset() throws Exception {
        loadGameMe();
        call(r -> leaderboard.loadGamefriends(r));
        // After a full friends load and a score update, the next load is expected to fetch only
        // scores.json and merge it, putting 1000 first with 3000.
        call(r -> leaderboard.updateResult(r, "DEFAULT", 3000, 0, null, null));
        JSONObject merged = call(r -> leaderboard.loadGamefriends(r)).body;
        assertTrue(server.paths.contains("/game/friends/scores.json"));
        assertEquals("1000 1001 1002", userIds(merged.getJSONArray("app_friends")));
        assertEquals(3000, merged.getJSONArray("app_friends").getJSONObject(0).getInt("score"));
        assertEquals("1003", userIds(merged.getJSONArray("friends")));

        // A reset time in the past is expected to make the next load fetch the full friends.json
        // again.
        SharedUtil.getInstance().putLeaderboardNextScoreResetTime("2000-01-01T00:00:00+09:00");
        server.paths.clear();
        call(r -> leaderboard.loadGamefriends(r));
        assertEquals("[/game/friends.json]", server.paths.toString());

        // The reset time is written one hour ahead in a +05:45 offset, and the server time
        // difference is 600000 ms. The countdown is expected to be 3600 − 600 = 3000 seconds,
        // within 2.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+05:45'");
        format.setTimeZone(TimeZone.getTimeZone("GMT+05:45"));
        SharedUtil.getInstance().putLeaderboardNextScoreResetTime(format.format(new Date(System.currentTimeMillis() + 3600000)));
        SharedUtil.getInstance().putLeaderboardServerTimeDiff(600000);
        assertEquals(3000, SharedUtil.getInstance().getLeaderboardNextScoreResetSeconds(), 2);
    }

    @Test
    public void gameRequestsAreRetriedOnceAfterATokenRefresh() throws Exception {
        JSONObject tokens = signIn();
        kakao.setTokens("stale", tokens.getString("refresh_token"));
        // A stale access token with a valid refresh token is expected to still complete through
        // KakaoGameTaskManager.request.
        assertTrue(call(r -> KakaoGameTaskManager.request(KakaoTask.HttpMethod.Get, UriManager.getJSONURI("game"), r, (ArrayList<NameValuePair>) null, false)).complete);

        AtomicInteger refreshes = unreachableTokenEndpoint();
        kakao.setTokens("", "refresh");
        // With an empty access token and an unreachable token endpoint, the call is expected to
        // end with 401 after exactly one refresh attempt, and the tokens to be cleared.
        assertEquals(401, call(r -> leaderboard.loadGameInfo(r)).httpStatus);
        assertEquals(1, refreshes.get());
        assertFalse(kakao.hasTokens());
    }
}
