/*
 * Runs the example end to end under Robolectric. It starts a StandInServer and points the hosts at
 * it, builds ExampleActivity, and completes login by feeding the login web view the link
 * StandInServer.loginLink derives from the URL the view last loaded. It then pumps the main looper
 * until the chain logs its last step, prints the log, and stops the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The host's part, under Robolectric: starts the stand-in, points the hosts at it, starts the
 * example Activity, plays the login web view, and prints what the Activity logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        server.setHostProperties();
        // setup() runs onCreate, whose login call opens the dialog read on the next line.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(android.R.id.content);
        // The web view is taken to be the last child of the dialog's content view.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        String link = StandInServer.loginLink(shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);

        // The loop waits up to 20 seconds. Idling the main looper lets queued handler callbacks
        // run. Note that "loadLeaderboard failed" also matches, so the loop ends on that call's
        // success or failure.
        long end = System.currentTimeMillis() + 20000;
        while (!ShadowLog.getLogsForTag(ExampleActivity.TAG).toString().contains("loadLeaderboard")
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
        server.stop();
    }
}
