package com.kakao.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.kakao.api.imagecache.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK; credentials and tokens live in shared singletons, so separate instances
 * share one session.
 */
public class Kakao {
  /**
   *  request status code
   */
  public static final int STATUS_SUCCESS =  0;
  /**
   * Negative status values are errors; zero and positive values count as success.
   */
  public static final int STATUS_SUCCESS_NOT_VERIFIED = 10;
  public static final int STATUS_UNKNOWN_ERROR = -500;
  public static final int STATUS_INSUFFICIENT_PERMISSION =  -100;
  public static final int STATUS_NOT_STORY_USER =  -21;
  public static final int STATUS_EXCEED_POST_LIMIT =  -20;
  public static final int STATUS_INVITE_MESSAGE_BLOCKED =  -17;
  public static final int STATUS_MESSAGE_BLOCK_USER =  -16;
  public static final int STATUS_CHAT_NOT_FOUND = -15;
  public static final int STATUS_UNSUPPORTED_DEVICE =  -14;
  public static final int STATUS_UNREGISTERED_USER =  -13;
  public static final int STATUS_INVALID_REQUEST =  -12;
  public static final int STATUS_DEACTIVATED_USER =  -11;
  public static final int STATUS_NOT_FOUNT =  -10;
  public static final int STATUS_INVALID_GRANT =  -400;
  public static final int STATUS_NOT_AUTHORIZED_AGE =  -450;
  public static final int STATUS_LOWER_AGE_LIMIT =  -451;
  public static final int STATUS_UNDER_MAINTENANCE =  -9798;

  public interface KakaoTokenListener {
    public void onSetTokens(String accessToken, String refreshToken);
  }

  public enum LogLevel {
    Verbose,
    Debug,
    Info,
    Warn,
    Error,
    Release
  }

  public static final String EXTRA_KEY_IMAGE_PATH = "EXTRA_IMAGE_PATH";

  public static final String SDK_VERSION = "1.1.7";

  private static final int MINIMUM_VERSION = 71;

  /**
   * Request code used to match the KakaoTalk login result in onActivityResult; other request codes
   * are reported as errors there.
   */
  private static final int DEFAULT_AUTH_ACTIVITY_CODE = 17797;

    /**
     * Set once an activity result arrives and never cleared, so authorize() does nothing after
     * that on this instance.
     */
    private boolean callRequestAccessToken = false;

  /**
   @param context application or activity context
   @param clientId kakao api key for app. required.
   @param clientSecret client secret. required.
   @param redirectUri redirect uri. required.
   */

  public Kakao(Context context, String clientId, String clientSecret, String redirectUri) throws Exception {
    // All three values are checked before any of them is stored, so a failed check leaves the
    // token manager unchanged.
    if (TextUtils.isEmpty(clientId)) throw new Exception("clientId is invalid during init kakao sdk.");
    if (TextUtils.isEmpty(clientSecret)) throw new Exception("clientSecret is invalid during init kakao sdk.");
    if (TextUtils.isEmpty(redirectUri)) throw new Exception("redirectUri is invalid during init kakao sdk.");

    KakaoTokenManager.getInstance().setClientId(clientId);
    KakaoTokenManager.getInstance().setClientSecret(clientSecret);
    KakaoTokenManager.getInstance().setRedirectUri(redirectUri);

    // Shared storage must be ready before push setup, which may read stored push state.
    SharedUtil.initialize(context, clientId);
    KakaoPushManager.initialize();
  }

  /**
   * set access token and refresh token manually.
   * @param accessToken access token
   * @param refreshToken refresh token
   */
  public void setTokens(String accessToken, String refreshToken) {
    KakaoTokenManager.getInstance().setTokens(accessToken, refreshToken);
  }

  /**
   * set kakao token listener.
   * @param listener new access token listener
   */
  public void setTokenListener(KakaoTokenListener listener) {
    KakaoTokenManager.getInstance().setTokenListener(listener);
  }

  /**
   * set log level.
   * @param logLevel Verbose, Debug, Info, Warn, Error, Release
   */

  public void setLogLevel(LogLevel logLevel) {
    Logger.getInstance().setLogLevel(logLevel);
  }

  /**
   * <p> verify current user session.</p>
   * @deprecated use {@link com.kakao.api.Kakao#hasTokens()} 
   * @return if true means current session is available. otherwise false.
   */
  @Deprecated
  public boolean isValidSession() {
    return hasTokens();
  }

  /**
   * check whether Access Token and Refresh Token were set or not.
   * @return boolean true/false
   */
  public boolean hasTokens() {
    return KakaoTokenManager.getInstance().hasTokens();
  }

  /**
   * <p>NOT recommended.</p>. use login() method instead of.
   * <p>it is authorize with previous authorization code, not recommend.</p>
   * @param handler default custom KakaoResponseHandler
   *
   */

  public void authorize(KakaoResponseHandler handler) {
    // Skipped when a login result already started a token request, or when neither the code nor
    // its timestamp was ever stored.
    if(callRequestAccessToken || (SharedUtil.getInstance().has("AuthorizationCode") == false && SharedUtil.getInstance().has("AuthorizationCodeGotAt") == false))
      return;
    // the stored authorization code is only reused within 10 minutes of being received
    if(Math.abs(SharedUtil.getInstance().getAuthorizationCodeGotAt() - System.currentTimeMillis()) < 600000) {
      KakaoTokenManager.getInstance().setAuthorizationCode(SharedUtil.getInstance().getAuthorizationCode());
      KakaoTaskManager.requestAccessToken(handler);
    }
  }

    /**
     <p>Start Auth(log-in) Activity.</p>
     <p>if KakaoTalk (version 71 or later) can handle the email id login request, start that activity for result.</p>
     <p>otherwise show the login webview.</p>
     @param activity current activity  
     @param handler default KakaoResponseHandler to start Activity for Auth Activity Result Intent
     *
     */
  public void login(Activity activity, KakaoResponseHandler handler) {
    Logger.getInstance().d("login()");
    // Falls back to the web view when KakaoTalk is missing, too old, or cannot take the request.
    boolean startLogin = this.startKakaoLoginWithKakaoTalk(activity, handler);
    if(startLogin == false) this.startKakaoLoginWithWebView(activity, handler);
  }

  private boolean startKakaoLoginWithKakaoTalk(Activity activity, KakaoResponseHandler handler) {
    // The client id is placed into the URI without encoding, so it must already be URI-safe.
    Intent requestIntent = new Intent(Intent.ACTION_SEND, 
        Uri.parse("kakaoauth://requestemailidlogin?client_id=" + KakaoTokenManager.getInstance().getClientId()));
    int v = KakaoUtil.getKakaoTalkVersion(activity);
    // Both checks are needed: the intent may resolve on a KakaoTalk build older than version 71.
    if(KakaoUtil.isIntentAvailable(activity, requestIntent) && v >= Kakao.MINIMUM_VERSION) {
      // The result comes back through the caller's onActivityResult, which must forward it to this
      // class.
      activity.startActivityForResult(requestIntent, Kakao.DEFAULT_AUTH_ACTIVITY_CODE);
      return true;
    }
    return false;
  }

  private void startKakaoLoginWithWebView(Activity activity, KakaoResponseHandler handler) {
    if(activity == null) {
      Logger.getInstance().e("startKakaoLoginWithWebView, Activity is null.");
      // message what: 1 = success, 2 = failure
      handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, 0, STATUS_UNKNOWN_ERROR, KakaoMessage.getDefaultError()));
      return;
    }

    // Language and KakaoTalk version let the login page adapt; the version is sent even when
    // KakaoTalk is not installed.
    Locale locale = activity.getResources().getConfiguration().locale;
    int v = KakaoUtil.getKakaoTalkVersion(activity);
    KakaoDialog dialog = new KakaoDialog(activity, handler, "카카오 로그인");
    dialog.setUrl(Config.KAKAO_AUTH_HOST + "/sdks/main.html")
      .addParam("client_id", KakaoTokenManager.getInstance().getClientId())
      .addParam("client_secret", KakaoTokenManager.getInstance().getClientSecret())
      .addParam("os", "android")
      .addParam("lang", locale.getLanguage())
      .addParam("v", Integer.toString(v))
      .addParam("sdk_ver", Kakao.SDK_VERSION)
      .show();
  }

  /**
   * <p>Authorization Activity Result. (implemtation call from activity override onActivityResult()</p>
   * <p>if result has authroization code, request access token with it.</p>
   * @param activity current activity
   * @param handler need to set custom response handler
   *
   */

  public void onActivityResult(int requestCode, int resultCode, Intent intent, Activity activity, KakaoResponseHandler handler) {
    // Set before any check, so even a cancelled or unrelated result blocks later authorize()
    // calls.
    this.callRequestAccessToken = true;
    Logger.getInstance().d("onActivityResult()");
    if (requestCode == Kakao.DEFAULT_AUTH_ACTIVITY_CODE && resultCode == Activity.RESULT_OK && intent != null) {
      String code = intent.getStringExtra("authorization_code");
      boolean isAccountChanged = intent.getBooleanExtra("changeaccount", false);
      // A missing code together with an account change means the user chose another account, so
      // login continues in the web view.
      if (TextUtils.isEmpty(code)) {
        Logger.getInstance().e("authorization_code is null.");
        if(isAccountChanged && activity != null) {
          this.startKakaoLoginWithWebView(activity, handler);
        } else {
          // Reports HTTP 200 because the failure came from the activity result, not from the
          // server.
          handler.onError(HttpURLConnection.HTTP_OK, STATUS_UNKNOWN_ERROR, KakaoMessage.getDefaultError());
        }

      } else {
        // The code is stored so authorize() can reuse it within ten minutes.
        SharedUtil.getInstance().putAuthorizationCode(code);

        KakaoTokenManager.getInstance().setAuthorizationCode(code);
        KakaoTaskManager.requestAccessToken(handler);
      }
    } else {
      handler.onError(HttpURLConnection.HTTP_OK, STATUS_UNKNOWN_ERROR, KakaoMessage.getDefaultError());
    }
  }

  /**
   * <p>request local user of log-in user.</p>
   * @param handler need to set custom response handler
   */

  public void localUser(KakaoResponseHandler handler) {
    Logger.getInstance().d("localUser");
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Get, 
        UriManager.getJSONURI("users", "me"), 
        handler,
        new ArrayList<NameValuePair>(),
        false);
  }

  /**
   * <p>get list of friends. a cached list is used while it is still fresh.</p>
   * @param handler need to set custom response handler
   */
  public void friends(KakaoResponseHandler handler) {
    Logger.getInstance().d("getFriends");
    // The cache is used only while it is within the caching interval and stored under
    // SharedUtil.KEY_FRIENDLIST, the key that putFriendsCache writes.
    if(Math.abs(SharedUtil.getInstance().getFriendCachedTime() - System.currentTimeMillis()) < SharedUtil.getInstance().getCachingInterval() && SharedUtil.getInstance().has(SharedUtil.KEY_FRIENDLIST)) {
      try {
        JSONObject param = new JSONObject(SharedUtil.getInstance().getFriendsCache());
        // Cached data is delivered as a success with HTTP 200, as if fetched from the server.
        handler.sendMessage(Message.obtain(handler, KakaoTask.COMPLETE, HttpURLConnection.HTTP_OK, STATUS_SUCCESS, param));
        return;
      } catch (JSONException e) { Logger.getInstance().e(e.getMessage()); }
    }
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Get, 
        UriManager.getJSONURI("friends"),
        handler,
        new ArrayList<NameValuePair>(),
        false);
  }

  /**
   * <p>send message to a friend or a chat room.</p>
   * @param context current application or activity
   * @param handler need to set custom response handler
   * @param userOrChatIds chat id or user id
   * @param isChat if true message will send to chat room, false message send to friends
   * @param message message to send friends
   * @param metaInfo optional, may be null.
   */
  public void sendMessage(Context context, KakaoResponseHandler handler, String userOrChatIds, boolean isChat, String message, List<Map<String, String>> metaInfo) {
    Logger.getInstance().d("sendMessage");
    ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("msg", message));
    // The metainfo parameter is sent only when metaInfo is given; without it only the message text
    // is sent.
    if(metaInfo != null) param.add(new BasicNameValuePair("metainfo", KakaoUtil.makeJsonMetaInfo(metaInfo)));
    // The same id string goes under chat_id or receiver_id, chosen by the isChat flag.
    if(isChat) {
      param.add(new BasicNameValuePair("chat_id", userOrChatIds));
    } else {
      param.add(new BasicNameValuePair("receiver_id", userOrChatIds));
    }
    param.add(new BasicNameValuePair("appver", Integer.toString(KakaoUtil.getAppVersion(context))));
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post, 
        UriManager.getJSONURI("chats", "link"),
        handler,
        param,
        false
        );
  }
  
  /**
   * <p>send link message to a friend or a chat room.</p>
   * @param context current application or activity
   * @param handler need to set custom response handler
   * @param userOrChatIds chat id or user id
   * @param isChat if true message will send to chat room, false message send to friends
   * @param templateId template id to use
   * @param templateArgs null optional.
   */
  public void sendLinkMessage(Context context, KakaoResponseHandler handler, String userOrChatIds, boolean isChat, String templateId, Map<String, Object> templateArgs) {
    Logger.getInstance().d("sendLinkMessage");
    ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("template_id", templateId));
    if(templateArgs != null) param.add(new BasicNameValuePair("metainfo", KakaoUtil.makeJsonMetaInfoObject(templateArgs)));
    if(isChat) {
      param.add(new BasicNameValuePair("chat_id", userOrChatIds));
    } else {
      param.add(new BasicNameValuePair("receiver_id", userOrChatIds));
    }
    param.add(new BasicNameValuePair("appver", Integer.toString(KakaoUtil.getAppVersion(context))));
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getJSONURI("chats", "link_v3"),
        handler,
        param,
        false
        );
  }
  
  /**
   * Asks the server whether a story may be posted; the outcome reaches only the given handler.
   */
  private void canPostStory(KakaoResponseHandler handler, Locale locale) {
    try {
      Context context = handler.getContext();
    // Sends the app's versionName, while the chat calls send the result of getAppVersion.
    String currentAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
      param.add(new BasicNameValuePair("appver", currentAppVersion));
      param.add(new BasicNameValuePair("lang", locale.getLanguage()));
      KakaoTaskManager.request(KakaoTask.HttpMethod.Get, UriManager.getJSONURI("story", "canpost"), handler, param, false);

    } catch(PackageManager.NameNotFoundException e) {  Logger.getInstance().e(e); handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, 0, STATUS_UNKNOWN_ERROR)); }
  }

  public void startPostStoryActivity(KakaoResponseHandler handler, final Activity activity, final Class<?> StoryActivity, final Bitmap image) {
    Logger.getInstance().d("startPostStoryActivity() with Bitmap");
    final Locale locale = activity.getResources().getConfiguration().locale;
    // Wraps the caller's handler so the story activity opens only after the server allows posting.
    KakaoResponseHandler startStoryHandler = new KakaoResponseHandler(activity.getApplicationContext()) {

      @Override
      protected void onError(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        if (jsonBody == null) {
          Logger.getInstance().e("startPostStoryActivity, onError");
          handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, 0, STATUS_UNKNOWN_ERROR));

        } else {
          // These three statuses show a localized alert and are then reported to the caller as a
          // user cancel. Other statuses are passed on unchanged.
          switch(kakaoStatus) {
            case STATUS_EXCEED_POST_LIMIT:
            case STATUS_UNREGISTERED_USER:
            case STATUS_NOT_STORY_USER: {
              Kakao.this.alert(activity, KakaoMessage.getMessageWithLanguage(kakaoStatus, locale.getLanguage()));
              handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, STATUS_UNKNOWN_ERROR, KakaoMessage.getErrorCancelByUser()));
              break;
            }
            default: handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonBody));
          }
        }
      }

      @Override
      protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        try {
          Intent intent = new Intent(activity, StoryActivity);
          // The handler holds only the application context, so the new-task flag keeps
          // startActivity working if the activity has finished.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // The bitmap is written to a file and its path is passed as an extra, so the image
          // itself does not travel through the intent.
          intent.putExtra(Kakao.EXTRA_KEY_IMAGE_PATH, ImageUtils.writeStoryImage(activity, image));
          activity.startActivity(intent);
        } catch (IOException e) {
          handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, STATUS_UNKNOWN_ERROR, KakaoMessage.getDefaultError()));
        }
      }
    };
    this.canPostStory(startStoryHandler, locale);
  }

  /**
   * <p>Upload image for post story.</p>
   * @param handler need to set custom response handler
   * @param image Bitmap to upload
   */
  public void uploadImage(KakaoResponseHandler handler, Bitmap image) {
    Logger.getInstance().d("uploadImage");
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getURI("upload"),
        handler,
        image,
        false
        );
  }
  
  /**
   * <p>Upload image for post story.</p>
   * @param handler need to set custom response handler
   * @param file File to upload
   */
  public void uploadImageFile(KakaoResponseHandler handler, File file) {
    Logger.getInstance().d("uploadImageFile");
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getURI("upload"),
        handler,
        file,
        false
        );
  }
  
  /**
   * <p>post story.</p>
   * @param handler need to set custom response handler
   * @param story content
   * @param mediaPath image media path if someone were attached images in post.
   * @param permssion sent as permission "F" if true, "A" otherwise.
   * @param metaInfo optional, may be null.
   */
  public void postStory(KakaoResponseHandler handler,
                        String story,
                        String mediaPath,
                        boolean permssion, ArrayList<Map<String, String>> metaInfo) {
    Logger.getInstance().d("postStory");

    // An empty version is sent when the package lookup fails; posting still goes ahead.
    String currentAppVersion = "";
    try {
      currentAppVersion = handler.getContext().getPackageManager().getPackageInfo(handler.getContext().getPackageName(), 0).versionName;
    } catch(PackageManager.NameNotFoundException e) { Logger.getInstance().e(e); }
    ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("appver", currentAppVersion));
    param.add(new BasicNameValuePair("content", story));
    param.add(new BasicNameValuePair("media_path", mediaPath));	
    // true is sent as "F" and false as "A".
    param.add(new BasicNameValuePair("permission", permssion ? "F" : "A"));
    if(metaInfo != null) param.add(new BasicNameValuePair("metainfo", KakaoUtil.makeJsonMetaInfo(metaInfo)));
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getJSONURI("story", "post"),
        handler,
        param,
        false
        );
  }
  
  /**
   * <p>logout.</p>
   * @param handler need to set custom response handler
   * ** if succeed kakao logout, take down current access or refresh token.
   */
  public void logout(KakaoResponseHandler handler) {
    Logger.getInstance().d("logout");
    // Tokens are cleared only after the server confirms logout; on error the local session stays.
    KakaoResponseHandler logoutHandler = new KakaoResponseHandler(handler.getContext()) {
      @Override
      public void onStart() {
        // super runs first so the wrapper's own start handling comes before the caller's onStart.
        super.onStart();
        handler.onStart();
      }

      @Override
      protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        KakaoTokenManager.getInstance().unregister();
        handler.sendMessage(Message.obtain(handler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonBody));
      }

      public void onError(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonBody));
      }
    };
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Get,
        UriManager.getJSONURI("accounts", "logout"),
        logoutHandler,
        new ArrayList<NameValuePair>(),
        false
        );
  }
  
  /**
   * <p>unregister kakaotalk user</p>
   * @param handler need to set custom response handler
   * ** if succeed unregister user, take down current access or refresh token.
   */
  public void unregister(KakaoResponseHandler handler) {
    Logger.getInstance().d("unregister");
    // Like logout, local tokens are cleared only after the server confirms.
    KakaoResponseHandler unregisterHandler =
        new KakaoResponseHandler(handler.getContext()) {
          @Override
          public void onStart() {
            super.onStart();
            handler.onStart();
          }

          @Override
          protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
            KakaoTokenManager.getInstance().unregister();
            handler.sendMessage(Message.obtain(handler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonBody));
          }

          public void onError(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
            handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonBody));
          }
        };
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Get,
        UriManager.getJSONURI("accounts", "unregister"),
        unregisterHandler,
        new ArrayList<NameValuePair>(),
        false
        );
  }

  /**
   * <p>Register user push token</p>
   * @param pushToken push token
   * @param handler need to set custom response handler for push
   */
  public void registerPushToken(String pushToken, KakaoResponseHandler handler) throws Exception {
    Logger.getInstance().d("register push token");
    KakaoPushManager.getInstance().registerPushToken(pushToken, handler);
  }

  /**
   * <p>Unregister user push token</p>
   * @param handler need to set custom response handler
   */
  public void unregisterPushToken(KakaoResponseHandler handler) {
    Logger.getInstance().d("unregister push token");
    KakaoPushManager.getInstance().unregisterPushToken(handler);
  }

  /**
   * <p>Get user push info</p>
   * @param handler need to set custom response handler
   */
  public void getPushInfo(KakaoResponseHandler handler) {
    Logger.getInstance().d("get push info");
    KakaoPushManager.getInstance().getPushInfo(handler);
  }

  /**
   * <p>Change user push-alert setting</p>
   * @param alert push alert setting
   * @param handler need to set custom response handler
   */
  public void setPushAlert(boolean alert, KakaoResponseHandler handler) {
    Logger.getInstance().d("set push alert");
    KakaoPushManager.getInstance().setPushAlert(alert, handler);
  }

  public boolean isPushAlert() {
    return KakaoPushManager.getInstance().isPushAlert();
  }

  public String getPushToken() {
    return KakaoPushManager.getInstance().getPushToken();
  }

  /**
   * <p>Send push message</p>
   * @param receiverId target user's ID
   * @param message push message
   * @param customField custom field
   * @param handler need to set custom response handler for push
   */
  public void sendPushMessage(String receiverId, String message, String customField, KakaoResponseHandler handler) {
    Logger.getInstance().d("send push message");
    KakaoResponseHandler pushMessageHandler = new KakaoResponseHandler(handler.getContext()) {
      @Override
      public void onStart() {
        super.onStart();
        handler.onStart();
      }

      @Override
      protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        // jsonBody is dereferenced here, so a success with no body throws; onError concatenates it
        // instead and tolerates null.
        Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + jsonBody.toString());
        handler.sendMessage(Message.obtain(handler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonBody));
      }

      @Override
      public void onError(int httpStatus, int kakaoStatus, JSONObject jsonBody) {
        Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + jsonBody);
        handler.sendMessage(Message.obtain(handler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonBody));
      }
    };
    ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("receiver_id", receiverId));
    param.add(new BasicNameValuePair("message", message));
    param.add(new BasicNameValuePair("custom_field", customField));
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getJSONURI("push", "send"),
        pushMessageHandler,
        param,
        false
        );
  }

  /**
   * <p>send payment information</p>
   * @param handler need to set custom response handler
   * @param paymentMethodId payment method identifier
   * @param price payment price
   * @param currency currency of payment price. currency code which has 3 characters. ex) ‘KRW’
   */
  public void sendPaymentInfo(
      KakaoResponseHandler handler,
      String paymentMethodId,
      float price,
      String currency
      ) {
    Logger.getInstance().d("sendPaymentInfo");
    ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("platform", paymentMethodId));
    // String.valueOf on a float may use exponent form for very large or very small prices, for
    // example 1.0E7.
    param.add(new BasicNameValuePair("price", String.valueOf(price)));
    // The default-locale toUpperCase can change letters in some locales, such as Turkish with 'i'.
    // A null currency throws here before any request is sent.
    param.add(new BasicNameValuePair("currency", currency.toUpperCase()));
    param.add(new BasicNameValuePair("os", "android"));
    KakaoTaskManager.request(
        KakaoTask.HttpMethod.Post,
        UriManager.getJSONURI("payment", "submit"),
        handler,
        param,
        false
        );
  }

  private void alert (Activity activity, CharSequence message) {
    // Empty or null messages and a missing activity show nothing; the caller has still already
    // been told of the error.
    if (activity != null && message != null && message.length() != 0 ) {
      new AlertDialog.Builder(activity)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, null)
      .create()
      .show();
    } else {
      return;
    }
  }
}
