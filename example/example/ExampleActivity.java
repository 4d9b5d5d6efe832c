/*
 * Sets up the SDK client, opens the login dialog, and once login completes runs a fixed chain of
 * calls, one per completed response: the local user, the friends, the game's own entry, a score
 * update and the "DEFAULT" leaderboard. Each callback logs its result under TAG. An error ends the
 * chain, because only onComplete moves it on.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoLeaderboard;
import com.kakao.api.KakaoResponseHandler;

import org.json.JSONObject;

/**
 * An app's use of the library: set up, log in with the web dialog, then read the user and the
 * friends, and post a score to the game's leaderboard. Each result is logged under "Example".
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";

    private Kakao kakao;
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the constructor throws, onCreate returns here, so no listener is set and login
            // never starts.
            kakao = new Kakao(this, "example-client", "example-secret", "example://oauth");
        } catch (Exception e) {
            Log.e(TAG, "setup failed", e);
            return;
        }
        kakao.setTokenListener(new Kakao.KakaoTokenListener() {
            public void onSetTokens(String accessToken, String refreshToken) {
                // Only whether both tokens are non-null is logged, never the token values.
                Log.i(TAG, "tokens set: " + (accessToken != null && refreshToken != null));
            }
        });
        // Login's Logged handler calls next() when it completes, which starts the chain at step 0.
        kakao.login(this, new Logged("login"));
    }

    private void next() {
        KakaoLeaderboard leaderboard = KakaoLeaderboard.getInstance();
        // The post-increment means each completed call runs the current step and queues the
        // following one. After step 4, completing loadLeaderboard calls next() once more, which
        // lands in default and ends the chain.
        switch (step++) {
        case 0: kakao.localUser(new Logged("localUser")); break;
        case 1: kakao.friends(new Logged("friends")); break;
        case 2: leaderboard.loadGameMe(new Logged("loadGameMe")); break;
        case 3: leaderboard.updateResult(new Logged("updateResult"), "DEFAULT", 4200, 10, null, null); break;
        case 4: leaderboard.loadLeaderboard(new Logged("loadLeaderboard"), "DEFAULT"); break;
        default: break;
        }
    }

    /**
     * Because KakaoResponseHandler is bound to the main looper, every callback runs on the main
     * thread, so step needs no locking.
     */
    private class Logged extends KakaoResponseHandler {
        private final String call;

        Logged(String call) {
            super(ExampleActivity.this);
            this.call = call;
        }

        @Override
        protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
            Log.i(TAG, call + ": " + result);
            next();
        }

        @Override
        protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
            Log.i(TAG, call + " failed (" + httpStatus + ", " + kakaoStatus + "): " + result);
        }
    }
}
