/*
 * Checks the session side of the SDK as an app sees it: setup checks on the client values, holding
 * and clearing tokens, log filtering, sign-in through the web dialog and through the messenger
 * app, exchange of a stored authorization code, and logout and unregister. Each test starts from
 * the fresh app, roster and Kakao that SdkTestCase builds, then drives the SDK through its public
 * calls, the dialog's WebViewClient or the activity result an app forwards. Results arrive on the
 * main looper, so tests either await a Result or check result.done at once when the answer is
 * expected without any request.
 */
package com.kakao.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SessionTest extends SdkTestCase {
    /**
     * JUnit makes a new instance for each test, so this list starts empty each time; each listener
     * call adds one "access refresh" entry, and a null token prints as "null".
     */
    private final List<String> toldTokens = new ArrayList<String>();

    /**
     * Call this before the action whose token changes the test checks; tests that never call it
     * leave toldTokens empty.
     */
    private void listen() {
        kakao.setTokenListener(new Kakao.KakaoTokenListener() {
            public void onSetTokens(String accessToken, String refreshToken) {
                toldTokens.add(accessToken + " " + refreshToken);
            }
        });
    }

    @Test
    public void setUpRejectsAnEmptyValue() {
        // Each row blanks a different one of client id, secret and redirect URI, using both an
        // empty string and a null.
        String[][] values = {{"", "secret", "uri"}, {"id", null, "uri"}, {"id", "secret", ""}};
        for (String[] value : values) {
            try {
                new Kakao(activity, value[0], value[1], value[2]);
                fail("accepted an empty value");
            } catch (Exception expected) {
                // A rejected setup must leave the client id from setUpSdk in place, so a failed
                // constructor is not expected to overwrite the earlier one.
                assertEquals("client1", KakaoTokenManager.getInstance().getClientId());
            }
        }
    }

    @Test
    public void sessionHoldsBothTokensAndLogsFromTheSetLevel() {
        listen();
        // A session needs both tokens: with only an access token, hasTokens stays false.
        kakao.setTokens("access", null);
        assertFalse(kakao.hasTokens());
        kakao.setTokens("access", "refresh");
        assertTrue(kakao.hasTokens());
        assertTrue(kakao.isValidSession());
        KakaoTokenManager.getInstance().logout();
        assertFalse(kakao.hasTokens());
        // Only the logout is expected to reach the listener, as "null null"; the two setTokens
        // calls made by the app add nothing.
        assertEquals("[null null]", toldTokens.toString());

        // Logger is not among the singletons that setUpSdk resets, so this block clears the log
        // first and sets Debug again at the end, keeping its level from leaking into later tests.
        ShadowLog.clear();
        kakao.setLogLevel(Kakao.LogLevel.Warn);
        Logger.getInstance().d("debug line");
        Logger.getInstance().w("warn line");
        kakao.setLogLevel(Kakao.LogLevel.Release);
        Logger.getInstance().e("error line");
        kakao.setLogLevel(Kakao.LogLevel.Debug);
        // Exactly one line is expected: Warn drops the debug line, and Release drops even the
        // error line.
        assertEquals(1, ShadowLog.getLogsForTag("KakaoSDK").size());
        assertEquals("warn line", ShadowLog.getLogsForTag("KakaoSDK").get(0).msg);
    }

    @Test
    public void webLoginStoresTheTokensOfTheLoginPage() throws Exception {
        listen();
        Result result = new Result(activity);
        kakao.login(activity, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(loginWebView()).getLastLoadedUrl()
                .startsWith(server.url() + "/sdks/main.html?client_id=client1&"));
        followLoginPage();
        result.await();
        assertTrue(result.complete);
        String accessToken = result.body.getString("access_token");
        assertEquals(accessToken, KakaoTokenManager.getInstance().getAccessToken());
        // The listener must hear the page's tokens exactly once.
        assertEquals("[" + accessToken + " " + result.body.getString("refresh_token") + "]", toldTokens.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyWithNoHistoryReportsACancel() throws Exception {
        Result result = new Result(activity);
        kakao.login(activity, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = loginWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Two page starts and one finish, as with a redirect; no progress dialog may still be
        // showing afterwards.
        client.onPageStarted(webView, server.url(), null);
        client.onPageStarted(webView, server.url(), null);
        client.onPageFinished(webView, server.url());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        // The web view has no history to go back to, so the back key is expected to close the
        // login with a cancel error instead of a completion.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        result.await();
        assertFalse(result.complete);
        assertEquals(Kakao.STATUS_UNKNOWN_ERROR, result.kakaoStatus);
        assertEquals(KakaoMessage.getErrorCancelByUser().toString(), result.body.toString());
        assertFalse(kakao.hasTokens());
    }

    /**
     * Installs the messenger with the given version code and registers an activity for its
     * kakaoauth login intent; the tests use 71 where app login is expected and 70 where the web
     * dialog is expected instead.
     */
    private void installMessenger(int versionCode) {
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.kakao.talk";
        messenger.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        ResolveInfo login = new ResolveInfo();
        login.activityInfo = new ActivityInfo();
        login.activityInfo.packageName = "com.kakao.talk";
        login.activityInfo.name = "com.kakao.talk.Login";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND, Uri.parse("kakaoauth://requestemailidlogin?client_id=client1")), login);
    }

    @Test
    public void appLoginExchangesTheMessengersCodeForTokens() throws Exception {
        listen();
        installMessenger(71);
        Result result = new Result(activity);
        kakao.login(activity, result);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("requestemailidlogin", started.intent.getData().getHost());
        assertNull(ShadowDialog.getLatestDialog());

        // Plays the messenger's answer with the same request code and an authorization code, which
        // the SDK is expected to exchange at /oauth/token.
        kakao.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("authorization_code", "code-1"), activity, result);
        result.await();
        assertTrue(result.complete);
        assertTrue(kakao.hasTokens());
        assertEquals(1, toldTokens.size());
        assertTrue(server.paths.contains("/oauth/token"));
    }

    @Test
    public void appLoginErrorsAndFallbacks() throws Exception {
        installMessenger(70);
        kakao.login(activity, new Result(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Forgets the fallback dialog, so the last check in this test sees only a dialog shown by
        // the change-account answer.
        ShadowDialog.reset();

        // Three failing answers: a cancel that carries a code, a request code of 1 instead of
        // 17797, and an OK without a code. Each must report an error at once, with no await, and
        // none may reach the token endpoint.
        Intent withCode = new Intent().putExtra("authorization_code", "code-2");
        Intent[] intents = {withCode, withCode, new Intent()};
        int[] requestCodes = {17797, 1, 17797};
        int[] resultCodes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        for (int i = 0; i < intents.length; i++) {
            Result result = new Result(activity);
            kakao.onActivityResult(requestCodes[i], resultCodes[i], intents[i], activity, result);
            assertTrue(result.done);
            assertFalse(result.complete);
            assertEquals(Kakao.STATUS_UNKNOWN_ERROR, result.kakaoStatus);
        }
        assertFalse(server.paths.contains("/oauth/token"));

        Result result = new Result(activity);
        // A change-account answer is expected to reopen the login dialog instead of answering the
        // handler.
        kakao.onActivityResult(17797, Activity.RESULT_OK, new Intent().putExtra("changeaccount", true), activity, result);
        assertFalse(result.done);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void authorizeExchangesAStoredCodeUnderTenMinutesOld() throws Exception {
        // No time is set here, so the code's age is whatever putAuthorizationCode leaves. It is
        // expected to count as fresh, be exchanged, and then be removed from storage.
        SharedUtil.getInstance().putAuthorizationCode("stored-code");
        Result result = new Result(activity);
        kakao.authorize(result);
        result.await();
        assertTrue(result.complete);
        assertTrue(kakao.hasTokens());
        assertFalse(SharedUtil.getInstance().has(SharedUtil.KEY_AUTHORIZATION_CODE));
    }

    @Test
    public void authorizeSendsNothingForAnOlderCode() throws Exception {
        SharedUtil.getInstance().putAuthorizationCode("old-code");
        // Back-dates the code by 11 minutes; authorize must then neither answer nor send a
        // request, and idle(200) gives a request time to show up in server.paths.
        SharedUtil.getInstance().putLong(SharedUtil.KEY_AUTHORIZATION_CODE_GOT_AT, System.currentTimeMillis() - 11 * 60 * 1000);
        Result result = new Result(activity);
        kakao.authorize(result);
        idle(200);
        assertFalse(result.done);
        assertTrue(server.paths.isEmpty());
    }

    @Test
    public void logoutAndUnregisterClearTheTokensOnceTheServerConfirms() throws Exception {
        listen();
        // signIn sets tokens directly, so the listener is not told of them; the localUser call
        // checks that the session works before it is ended.
        signIn();
        assertTrue(call(r -> kakao.localUser(r)).complete);
        assertTrue(call(r -> kakao.logout(r)).complete);
        assertFalse(kakao.hasTokens());
        signIn();
        assertTrue(call(r -> kakao.localUser(r)).complete);
        assertTrue(call(r -> kakao.unregister(r)).complete);
        assertFalse(kakao.hasTokens());
        // Only unregister's effect on the caching interval stored after localUser is checked here.
        assertFalse(SharedUtil.getInstance().has(SharedUtil.KEY_CACHING_INTERVAL));
        assertEquals("[null null, null null]", toldTokens.toString());
    }
}
