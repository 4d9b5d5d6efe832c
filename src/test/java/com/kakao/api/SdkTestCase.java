package com.kakao.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the stand-in once, with the host properties set before the SDK loads, and gives each
 * test a new app, a fresh roster and a new Kakao.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Static so the server starts once and the SDK's own auth executor is remembered across tests.
     */
    static StandInServer server;
    static ExecutorService auth;
    Activity activity;
    Kakao kakao;

    @Before
    public void setUpSdk() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.setHostProperties();
            // The first execAuth is kept so that a test replacing it cannot affect the next test.
            auth = KakaoTaskManager.execAuth;
        }
        KakaoTaskManager.execAuth = auth;
        server.reset();
        // Clearing the singletons stops tokens, preferences and push state from carrying over.
        // Each class must keep a static field named "instance", or getDeclaredField throws.
        for (Class<?> singleton : new Class<?>[] {KakaoTokenManager.class, SharedUtil.class, KakaoPushManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "client1" is the client id the tests expect in URLs and checks.
        kakao = new Kakao(activity, "client1", "secret1", "app://redirect");
    }

    interface Request {
        void send(Result result) throws Exception;
    }

    /** Sends a request as an app does and waits for its answer. */
    Result call(Request request) throws Exception {
        Result result = new Result(activity);
        request.send(result);
        // The answer is posted to the main looper, which only runs while await idles it.
        return result.await();
    }

    /** Sets tokens that the stand-in issued, as an app does with tokens it saved. */
    JSONObject signIn() throws Exception {
        JSONObject tokens = server.newTokens();
        kakao.setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"));
        return tokens;
    }

    /** Sends each token request to a closed port, as when the token endpoint is down; counts them, and drops those past three. */
    static AtomicInteger unreachableTokenEndpoint() {
        AtomicInteger refreshes = new AtomicInteger();
        // One thread and an unbounded queue. Loopback port 1 has no listener, so each connection
        // fails.
        KakaoTaskManager.execAuth = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable task) {
                // Only KakaoTask instances may be submitted here. From the fourth on, tasks are
                // dropped unrun and their handlers never answered.
                if (refreshes.incrementAndGet() <= 3) {
                    ((KakaoTask) task).setUrl("http://127.0.0.1:1/oauth/token");
                    super.execute(task);
                }
            }
        };
        return refreshes;
    }

    /** The web view of the login dialog that is showing. */
    static WebView loginWebView() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The web view is the last child added to the dialog's content.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    /** Plays the login dialog's web view: follows the link on the stand-in's login page. */
    static void followLoginPage() throws Exception {
        WebView webView = loginWebView();
        // The link is read from the login page served for the URL the view loaded.
        String link = StandInServer.loginLink(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
    }

    /**
     * Runs the looper at least once even for 0 ms. The 5 ms sleeps let background threads post
     * their answers.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Records what the SDK hands to an app's handler. */
    static class Result extends KakaoResponseHandler {
        boolean started;
        boolean done;
        boolean complete;
        int httpStatus;
        int kakaoStatus;
        JSONObject body;

        Result(Activity activity) {
            super(activity);
        }

        @Override
        public void onStart() {
            started = true;
        }

        @Override
        protected void onComplete(int httpStatus, int kakaoStatus, JSONObject body) {
            complete = true;
            record(httpStatus, kakaoStatus, body);
        }

        /**
         * Leaves complete false.
         */
        @Override
        protected void onError(int httpStatus, int kakaoStatus, JSONObject body) {
            record(httpStatus, kakaoStatus, body);
        }

        private void record(int httpStatus, int kakaoStatus, JSONObject body) {
            done = true;
            this.httpStatus = httpStatus;
            this.kakaoStatus = kakaoStatus;
            this.body = body;
        }

        /** Idles the main looper until the answer has come, for ten seconds at most. */
        Result await() throws InterruptedException {
            // Ten seconds at most, so a lost answer fails the test instead of hanging it.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                idle(0);
            }
            // Fails the test instead of returning a Result that was never answered.
            assertTrue("no answer in time", done);
            return this;
        }
    }
}
