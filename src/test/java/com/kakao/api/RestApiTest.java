/*
 * Tests the REST API calls against the test server: user and friends loading with caching, chat
 * and link messages, story image upload and posting, push settings, payment info, and token
 * refresh and session loss. It also covers how tasks turn response bodies into onComplete or
 * onError. The assertions read the Result fields and the paths the server recorded.
 */
package com.kakao.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RestApiTest extends SdkTestCase {
    /**
     * Counts how many times the server recorded the given path.
     */
    private int requests(String path) {
        return Collections.frequency(server.paths, path);
    }

    @Test
    public void localUserCachesTheCachingInterval() throws Exception {
        signIn();
        Result me = call(r -> kakao.localUser(r));
        assertTrue(me.started);
        assertTrue(me.complete);
        assertEquals("1000", me.body.getString("user_id"));
        assertEquals(2000, SharedUtil.getInstance().getCachingInterval());
    }

    @Test
    public void friendsAreSortedAndCachedForTheCachingInterval() throws Exception {
        signIn();
        call(r -> kakao.localUser(r));
        JSONArray appFriends = call(r -> kakao.friends(r)).body.getJSONArray("app_friends_info");
        // Friends are expected sorted by nickname, with Dan before Mina.
        assertEquals("Dan", appFriends.getJSONObject(0).getString("nickname"));
        assertEquals("Mina", appFriends.getJSONObject(1).getString("nickname"));

        // A second call within the caching interval is expected to complete from the cache without
        // onStart, leaving a single recorded request.
        Result cached = call(r -> kakao.friends(r));
        assertTrue(cached.complete);
        assertFalse(cached.started);
        assertEquals(appFriends.toString(), cached.body.getJSONArray("app_friends_info").toString());
        assertEquals(1, requests("/api/friends.json"));

        // Sleeping 2100 ms passes the 2000 interval, so the next call is expected to reach the
        // server again.
        Thread.sleep(2100);
        assertTrue(call(r -> kakao.friends(r)).started);
        assertEquals(2, requests("/api/friends.json"));
    }

    @Test
    public void chatMessagesGoToAFriendOrAChat() throws Exception {
        signIn();
        List<Map<String, String>> metaInfo = new ArrayList<Map<String, String>>();
        metaInfo.add(Collections.singletonMap("key", "level"));
        Result message = call(r -> kakao.sendMessage(activity, r, "1001", false, "hello", metaInfo));
        assertTrue(message.complete);
        assertEquals("1001", message.body.getString("receiver_id"));
        Map<String, Object> args = Collections.<String, Object>singletonMap("score", 3);
        // The true flag is expected to address a chat by id rather than a user.
        Result link = call(r -> kakao.sendLinkMessage(activity, r, "chat-7", true, "template-1", args));
        assertTrue(link.complete);
        assertEquals("chat-7", link.body.getString("chat_id"));
        // An unknown receiver is expected to fail with STATUS_NOT_FOUNT.
        Result stranger = call(r -> kakao.sendMessage(activity, r, "9999", false, "hello", null));
        assertFalse(stranger.complete);
        assertEquals(Kakao.STATUS_NOT_FOUNT, stranger.kakaoStatus);
    }

    /**
     * Idles the looper for up to 10 seconds until an Activity start is recorded, then takes it off
     * the queue.
     */
    private Intent awaitStartedActivity() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle(0);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storyImageUploadAndPost() throws Exception {
        signIn();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        kakao.startPostStoryActivity(new Result(activity), activity, Activity.class, image);
        Intent started = awaitStartedActivity();
        // The story Activity is expected to receive the path of a non-empty image file.
        assertTrue(new File(started.getStringExtra(Kakao.EXTRA_KEY_IMAGE_PATH)).length() > 0);

        Result upload = call(r -> kakao.uploadImage(r, image));
        assertTrue(upload.complete);
        assertTrue(upload.body.getInt("size") > 0);
        File file = new File(activity.getCacheDir(), "upload.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[123]);
        out.close();
        Result uploadFile = call(r -> kakao.uploadImageFile(r, file));
        // A file of 123 bytes is expected to be reported with size 123. Its media_path then feeds
        // postStory.
        assertEquals(123, uploadFile.body.getInt("size"));

        String mediaPath = uploadFile.body.getString("media_path");
        Result post = call(r -> kakao.postStory(r, "a story", mediaPath, true, null));
        assertTrue(post.complete);
        assertEquals(mediaPath, post.body.getString("media_path"));
    }

    @Test
    public void storyOverThePostLimitShowsAnAlertAndReportsACancel() throws Exception {
        signIn();
        // Three posts come first, so the following startPostStoryActivity is expected to hit the
        // post limit.
        for (int i = 0; i < 3; i++) {
            call(r -> kakao.postStory(r, "a story", "", false, null));
        }
        Result result = new Result(activity);
        kakao.startPostStoryActivity(result, activity, Activity.class, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Instead of starting the story Activity, the SDK is expected to show the English limit
        // alert and report a user cancel as an error.
        result.await();
        assertFalse(result.complete);
        assertEquals(KakaoMessage.getErrorCancelByUser().toString(), result.body.toString());
        assertEquals(KakaoMessage.getMessageWithLanguage(Kakao.STATUS_EXCEED_POST_LIMIT, "en"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushTokenAlertAndMessage() throws Exception {
        signIn();
        try {
            // An empty push token is expected to throw at once, before any request.
            kakao.registerPushToken("", new Result(activity));
            fail("accepted an empty push token");
        } catch (Exception expected) {
        }
        assertTrue(call(r -> kakao.registerPushToken("push-1", r)).complete);
        assertEquals("push-1", kakao.getPushToken());
        assertTrue(call(r -> kakao.getPushInfo(r)).complete);
        assertTrue(kakao.isPushAlert());
        // isPushAlert is expected true after getPushInfo and false after setPushAlert(false).
        assertTrue(call(r -> kakao.setPushAlert(false, r)).complete);
        assertFalse(kakao.isPushAlert());
        assertEquals("hi", call(r -> kakao.sendPushMessage("1000", "hi", "{}", r)).body.getString("message"));
        assertTrue(call(r -> kakao.unregisterPushToken(r)).complete);
        assertNull(kakao.getPushToken());
        // After unregisterPushToken, the cached token is expected to be null and a push message to
        // fail with STATUS_UNREGISTERED_USER.
        assertEquals(Kakao.STATUS_UNREGISTERED_USER, call(r -> kakao.sendPushMessage("1000", "hi", "{}", r)).kakaoStatus);
    }

    @Test
    public void pushAlertSetToItsValueSendsNothing() throws Exception {
        signIn();
        Result result = new Result(activity);
        // Setting the push alert to its current value is expected to send no request and call no
        // callback.
        kakao.setPushAlert(kakao.isPushAlert(), result);
        idle(200);
        assertFalse(result.done);
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void paymentInfoIsSent() throws Exception {
        signIn();
        Result payment = call(r -> kakao.sendPaymentInfo(r, "card", 1200f, "krw"));
        assertTrue(payment.complete);
        // A price of 1200f is expected as "1200.0", and "krw" is expected upper-cased.
        assertEquals("1200.0", payment.body.getString("price"));
        assertEquals("KRW", payment.body.getString("currency"));
    }

    @Test
    public void rejectedAccessTokenIsRefreshedAndTheRequestRetried() throws Exception {
        JSONObject tokens = signIn();
        List<String> told = new ArrayList<String>();
        kakao.setTokenListener((access, refresh) -> told.add(access));
        kakao.setTokens("stale", tokens.getString("refresh_token"));
        Result me = call(r -> kakao.localUser(r));
        assertTrue(me.complete);
        // A stale access token is expected to cause one refresh and a retry of the same path. The
        // listener is expected to receive the new token first.
        assertEquals("[/api/users/me.json, /oauth/token, /api/users/me.json]", server.paths.toString());
        assertNotEquals("stale", KakaoTokenManager.getInstance().getAccessToken());
        assertEquals(KakaoTokenManager.getInstance().getAccessToken(), told.get(0));

        kakao.setTokens("stale", KakaoTokenManager.getInstance().getRefreshToken());
        // The lower-level KakaoTaskManager.request, called with false as its last argument, is
        // expected to refresh and complete too.
        assertTrue(call(r -> KakaoTaskManager.request(KakaoTask.HttpMethod.Get, UriManager.getJSONURI("users", "me"), r, (ArrayList<NameValuePair>) null, false)).complete);
    }

    @Test
    public void sessionIsDroppedWhenTheTokenCannotBeRenewed() throws Exception {
        kakao.setTokens("stale", null);
        // With no refresh token, the call is expected to end with 401 and STATUS_INVALID_GRANT.
        Result noRefreshToken = call(r -> kakao.localUser(r));
        assertEquals(401, noRefreshToken.httpStatus);
        assertEquals(Kakao.STATUS_INVALID_GRANT, noRefreshToken.kakaoStatus);

        kakao.setTokens("stale", "unknown");
        // A refresh token the server does not know is expected to give 400 with
        // STATUS_INVALID_GRANT and to clear both tokens.
        Result invalidGrant = call(r -> kakao.friends(r));
        assertEquals(400, invalidGrant.httpStatus);
        assertEquals(Kakao.STATUS_INVALID_GRANT, invalidGrant.kakaoStatus);
        assertFalse(kakao.hasTokens());

        kakao.setTokens("stale", "refresh");
        Result retry = call(r -> KakaoTaskManager.request(KakaoTask.HttpMethod.Get, UriManager.getJSONURI("users", "me"),
                r, new ArrayList<NameValuePair>(), true));
        assertEquals(401, retry.httpStatus);
        assertFalse(kakao.hasTokens());
        // The recorded paths show which requests reached the server across the three cases above.
        assertEquals("[/api/users/me.json, /api/friends.json, /oauth/token, /api/users/me.json]", server.paths.toString());

        AtomicInteger refreshes = unreachableTokenEndpoint();
        kakao.setTokens("", "refresh");
        // With an empty access token and an unreachable token endpoint, exactly one refresh is
        // expected to be attempted before 401, and the tokens to be dropped.
        assertEquals(401, call(r -> kakao.localUser(r)).httpStatus);
        assertEquals(1, refreshes.get());
        assertFalse(kakao.hasTokens());
    }

    @Test
    public void taskResultsByApiStatus() throws Exception {
        // Statuses 0 and 10 are expected to complete, while -13 and a body that is not JSON are
        // expected to report errors. The non-JSON body is expected to carry status -500.
        String[] bodies = {"{\"status\":0}", "{\"status\":10}", "{\"status\":-13,\"reason\":\"x\"}", "not json"};
        boolean[] complete = {true, true, false, false};
        int[] statuses = {0, 10, -13, -500};
        for (int i = 0; i < bodies.length; i++) {
            Result result = new Result(activity);
            new KakaoGetTask(result).processEntity(200, new StringEntity(bodies[i]));
            result.await();
            assertEquals(complete[i], result.complete);
            assertEquals(statuses[i], result.kakaoStatus);
        }
        Result error = new Result(activity);
        // The POST task is expected to handle a body the same way, passing the error body's fields
        // through to onError.
        new KakaoPostTask(error).processEntity(200, new StringEntity(bodies[2]));
        assertEquals("x", error.await().body.getString("reason"));
    }
}
