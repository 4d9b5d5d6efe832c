package com.kakao.api;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup follows a builder order: construct, call setUrl and any addParam calls, then show.
 * onCreate loads whatever url holds at that moment.
 */
class KakaoDialog extends Dialog {
    /**
     * Each one is compared with URI.getHost() of every link the page follows; a matching link is
     * handled in code and never loaded.
     */
    private static final String HOST_APPAUTH = "appauth";
    private static final String HOST_NAVIGATE = "navigate";
    private static final String HOST_CANOPENURL = "canOpenURL";

    /**
     * Shown in the title bar; it is set by the constructor and replaced by the title parameter of
     * navigate links.
     */
    private String title;
    /**
     * Built by setUrl and addParam; once built it always ends with '?' or '&'.
     */
    private String url;
    /**
     * May be null; every send is guarded, so the dialog still works but reports nothing.
     */
    private KakaoResponseHandler loginResponseHandler;
    private WebView webView;
    /**
     * At most one loading indicator is kept here; onPageStarted replaces it, and the finish and
     * error callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    public KakaoDialog(Context context, KakaoResponseHandler responseHandler) {
        // The no-title theme is used when no custom title is given, so onCreate skips the title
        // bar styling.
        super(context, android.R.style.Theme_Black_NoTitleBar);
        loginResponseHandler = responseHandler;
    }

    public KakaoDialog(Context context, KakaoResponseHandler responseHandler, String customTitle) {
        // Theme_Black keeps the title bar, which onCreate decorates with customTitle.
        super(context, android.R.style.Theme_Black);
        loginResponseHandler = responseHandler;
        title = customTitle;
    }

    public KakaoDialog setUrl(String aUrl) {
        url = aUrl + "?";
        return this;
    }

    public KakaoDialog addParam(String key, String value) {
        url += key + "=" + value + "&";
        return this;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (title != null && !TextUtils.isEmpty(title)) {
            // The title bar background is read from a classpath resource; any failure here, such
            // as a missing resource or view, is only logged.
            try (InputStream inputStream = getClass().getResourceAsStream("/bg_tab_indicator.png")) {
                View v = getWindow().findViewById(android.R.id.title);
                // The image goes on the title view's parent, so the whole bar gets it and not just
                // the text area.
                ViewParent parent = v.getParent();
                Drawable drawable = Drawable.createFromStream(inputStream, title);
                ((View) parent).setBackgroundDrawable(drawable);

            } catch (Exception e) {
                Logger.getInstance().e(e);
            } finally {
                // Runs whether or not the styling succeeded, so the text title is always applied.
                setTitle(title);
            }
        }

        webView = new WebView(getContext());
        webView.setWebViewClient(new KakaoWebViewClient());
        webView.setWebChromeClient(new KakaoWebChromeClient());
        // JavaScript must be on for the page's alert, confirm and canOpenURL callback exchanges.
        webView.getSettings().setJavaScriptEnabled(true);
        // Stops the WebView from storing passwords and form entries typed into the page.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        // Loading starts before the view is attached; the clients set above already receive its
        // callbacks.
        webView.loadUrl(url);

        webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Despite the parameter name, compares the id with the package name of each installed
     * application and returns true only on an exact match, e.g. id "com.example.app" matches only
     * that package.
     */
    private boolean canOpenURL(String url) {
        PackageManager pm = getContext().getPackageManager();
        // Flags 0 asks for the plain list of all installed applications, which is then scanned one
        // by one.
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);
        for (ApplicationInfo app : applications) {
            if (app.packageName.equals(url))
                return true;
        }
        return false;
    }

    /**
     * Intercepts the special hosts and market links, and manages the loading indicator around each
     * page load.
     */
    private class KakaoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            URI uri = null;

            try {
                uri = new URI(url);
            } catch (URISyntaxException e) {
                // uri stays null and the url is handled below
            }

            if (uri != null) {
                // Query parameters are decoded as UTF-8 once and shared by all three host
                // branches.
                List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

                // navigate
                if (HOST_NAVIGATE.equals(uri.getHost())) {

                    // Only a title parameter is read; without one, the current title is set again
                    // unchanged.
                    for (NameValuePair param : params) {
                        String key = param.getName();
                        String value = param.getValue();
                        if ("title".equals(key)) {
                            title = value;
                        }
                    }

                    KakaoDialog.this.setTitle(title);
                    // Consumed, so the WebView does not try to load the navigate link itself.
                    return true;
                }

                // 인증 후 app으로의 리디렉션
                else if (HOST_APPAUTH.equals(uri.getHost())) {
                    // Every query parameter is copied into the response passed to the handler, not
                    // just the tokens.
                    JSONObject response = new JSONObject();
                    String accessToken = null;
                    String refreshToken = null;

                    for (NameValuePair param : params) {
                        try {
                            String key = param.getName();
                            String value = param.getValue();
                            response.put(key, value);

                            if ("access_token".equals(key)) {
                                accessToken = value;

                            } else if ("refresh_token".equals(key)) {
                                refreshToken = value;
                            }
                        } catch (JSONException e) {
                            Logger.getInstance().w(e.getMessage());
                        }
                    }

                    // Only the key names are logged, which keeps token values out of the log.
                    Logger.getInstance().d("response(web) keys: " + response.names());
                    // The access token is stored even when absent (null). An empty or missing
                    // refresh token leaves the earlier one in place.
                    KakaoTokenManager.getInstance().setAccessToken(accessToken);
                    if(!TextUtils.isEmpty(refreshToken)){
                        KakaoTokenManager.getInstance().setRefreshToken(refreshToken);
                    }
                    // Listeners are notified only after both tokens have been set.
                    KakaoTokenManager.getInstance().notifyTokenChanged();

                    if (loginResponseHandler != null) {
                        // arg1 is HTTP 200, arg2 is Kakao.STATUS_SUCCESS and obj is the parameter
                        // JSON, the same message shape the task classes send.
                        loginResponseHandler.sendMessage(Message.obtain(loginResponseHandler, KakaoTask.COMPLETE, HttpStatus.SC_OK, Kakao.STATUS_SUCCESS, response));
                    }

                    // The dialog closes only after the handler message is queued.
                    KakaoDialog.this.dismiss();
                    return true;
                }

                // javascript canOpenURL 처리
                else if (HOST_CANOPENURL.equals(uri.getHost())) {
                    // Both come from the link's query, e.g. id=some.package and callback=onResult.
                    String id = null;
                    String callback = null;

                    for (NameValuePair param : params) {
                        String key = param.getName();
                        String value = param.getValue();

                        if ("id".equals(key)) {
                            id = value;
                        }
                        else if ("callback".equals(key)) {
                            callback = value;
                        }
                    }

                    boolean ret = false;
                    // Without an id the answer is false.
                    if (!TextUtils.isEmpty(id)) {
                        ret = canOpenURL(id);
                    }

                    // Without a callback the link is not consumed; it falls through to the market
                    // check and default loading.
                    if (!TextUtils.isEmpty(callback)) {
                        // Calls the page function with 1 or 0; callback onResult with an installed
                        // package yields javascript:onResult(1).
                        webView.loadUrl(String.format("javascript:%s(%s)", callback, (ret ? "1" : "0")));
                        return true;
                    }
                }
            }

            // Market links go to the system through ACTION_VIEW instead of loading in the WebView.
            if(url.startsWith("market://")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.getInstance().e(e);
                }
                // Consumed even when no activity can open it, so the WebView never tries to load a
                // market URL.
                return true;
            }

            // Any other link gets the default WebViewClient handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            // An indicator still showing from an earlier load is dismissed first, so indicators
            // never stack when redirects start new pages.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            progressDialog = ProgressDialog.show(getContext(), null, "Loading...");
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // Replaces the failed page with a blank one, then clears the back-forward list.
            view.loadUrl("about:blank");
            view.clearHistory();
        }
    }

    /**
     * Replaces the WebView's JavaScript dialogs with native ones and sends script console output
     * to logcat.
     */
    private class KakaoWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            // The dialog can't be cancelled, so the only way out is OK, which confirms the
            // JsResult and lets the page script go on.
            new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            // True tells the WebView the alert is handled here, so it shows no dialog of its own.
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, final JsResult result) {
            // The confirm text may be JSON with message, positive and negative keys, e.g.
            // {"message":"Log out?","positive":"Yes"} shows "Log out?" with a Yes button and the
            // default Cancel.
            String jsonMessage = null;
            String jsonPositiveLabel = null;
            String jsonNegativeLabel = null;

            try {
                JSONObject json = new JSONObject(message);
                jsonMessage = json.optString("message");
                jsonPositiveLabel = json.optString("positive");
                jsonNegativeLabel = json.optString("negative");
            }
            catch (JSONException e) {
                // The finally block still runs before this return, so a plain-text message is
                // shown as it is, with OK and Cancel labels.
                Logger.getInstance().e("JSONException: " + e.getMessage());
                return true;
            }
            finally {
                // optString gives an empty string for a missing key, so each absent field falls
                // back here to the raw message, OK or Cancel.
                if (TextUtils.isEmpty(jsonMessage)) {
                    jsonMessage = message;
                }
                if (TextUtils.isEmpty(jsonPositiveLabel)) {
                    jsonPositiveLabel = getContext().getString(android.R.string.ok);
                }
                if (TextUtils.isEmpty(jsonNegativeLabel)) {
                    jsonNegativeLabel = getContext().getString(android.R.string.cancel);
                }

                // The dialog can't be cancelled, so the JsResult is always settled by one of the
                // two buttons.
                new AlertDialog.Builder(getContext())
                        .setMessage(jsonMessage)
                        .setPositiveButton(jsonPositiveLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(jsonNegativeLabel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }

            return true;
        }

        @Override
        @TargetApi(8)
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs the script message with its line and source; returning true marks the message
            // as handled.
            Log.d("KakaoAccountWebView", consoleMessage.message() + " -- (" + consoleMessage.lineNumber() + "/" + consoleMessage.sourceId() + ")");
            return true;
        }

        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // Older overload with the same log format, for platforms that still call this form.
            Log.d("KakaoAccountWebView", message + " -- (" + lineNumber + "/" + sourceID + ")");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first walks the page history; only with nothing left does it count as a cancel.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            else {
                if (loginResponseHandler != null) {
                    // Reported as an error with Kakao.STATUS_UNKNOWN_ERROR and the cancel-by-user
                    // message.
                    loginResponseHandler.sendMessage(Message.obtain(loginResponseHandler, KakaoTask.ERROR, HttpStatus.SC_OK, Kakao.STATUS_UNKNOWN_ERROR, KakaoMessage.getErrorCancelByUser()));
                }
            }
        }

        // After the cancel report, the default Dialog key handling still runs.
        return super.onKeyDown(keyCode, event);
    }

}
