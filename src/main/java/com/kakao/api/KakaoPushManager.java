/*
 * Keeps this device's push registration with the server. The push token is cached in memory and
 * saved through SharedUtil, while the alert setting is cached in memory only. Each server call
 * wraps the caller's handler in one that updates the cache on kakaoStatus 0, then forwards the
 * start event and the same COMPLETE or ERROR message to the caller. Every request is a POST
 * through KakaoTaskManager carrying the push type and, when a token exists, a device id derived
 * from it. initialize must run before getInstance returns anything but null.
 */
package com.kakao.api;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 카카오톡 푸시 관련
 */
public class KakaoPushManager {
    /**
     * Set by initialize; getInstance only reads it.
     */
    private static KakaoPushManager instance;

    private final static String PUSH_TOKEN = "PUSH_TOKEN";

    private String pushToken;
    /**
     * Not saved; it stays false until getPushInfo or a successful setPushAlert updates it.
     */
    private boolean pushAlert;

    private KakaoPushManager() {
        // Restores the token saved by an earlier setPushToken, so the registration survives
        // restarts.
        pushToken = SharedUtil.getInstance().getString(PUSH_TOKEN);
    }

    public static KakaoPushManager initialize() {
        // Later calls return the existing instance, keeping the loaded token.
        if (instance == null) {
            synchronized (KakaoPushManager.class) {
                instance = new KakaoPushManager();
            }
        }
        return instance;
    }

    public static KakaoPushManager getInstance() {
        if (instance == null) {
            // Only logs; callers still get null and must call initialize first.
            Logger.getInstance().e("KakaoPushManager not initialized.");
        }
        return instance;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        // Storing the same non-null token again is skipped. Null is always written, which is how
        // unregistering clears the stored token.
        if (pushToken != null && pushToken.equals(this.pushToken))
            return;

        this.pushToken = pushToken;
        SharedUtil.getInstance().putString(PUSH_TOKEN, this.pushToken);
    }

    public boolean isPushAlert() {
        return pushAlert;
    }

    /**
     * 푸시 알림을 설정한다.
     */
    public void setPushAlert(final boolean pushAlert, final KakaoResponseHandler responseHandler) {
        // Compared with the cached value; when nothing would change, no request is sent and the
        // handler gets no callback.
        if (this.pushAlert == pushAlert) {
            // TODO : 현재 설정과 같을 경우 에러 처리를 할 것인가?
            return;
        }

        // responseHandler must be non-null, as its context is read here.
        KakaoResponseHandler handler = new KakaoResponseHandler(responseHandler.getContext()) {

            @Override
            public void onStart() {
                super.onStart();
                responseHandler.onStart();
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                // The cache changes only on kakaoStatus 0; the caller is told the outcome either
                // way through the forwarded message.
                if (kakaoStatus == 0) {
                    KakaoPushManager.this.pushAlert = pushAlert;
                }

                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, result));
            }

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, result));
            }
        };

        // Sent with the device id of the stored token, e.g. push_type=gcm, device_id=...,
        // push_alert=true.
        ArrayList<NameValuePair> values = getCommonValues(pushToken);
        values.add(new BasicNameValuePair("push_alert", String.valueOf(pushAlert)));

        KakaoTaskManager.request(KakaoTask.HttpMethod.Post, UriManager.getJSONURI("push", "set_push_alert"), handler, values, false);
    }

    public String getPushType() {
        return "gcm";
    }

    /**
     * Derived from the token through SecurityUtil; with no token there is no id, and null is
     * returned.
     */
    private String getDeviceId(String pushToken) {
        if (TextUtils.isEmpty(pushToken)) {
            Logger.getInstance().w("pushToken is empty, must register first.");
            return null;
        }
        return SecurityUtil.encryptString(pushToken);
    }

    private ArrayList<NameValuePair> getCommonValues(String pushToken) {
        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("push_type", getPushType()));

        // device_id is left out entirely when there is no token, so unregister and getPushInfo
        // called before registering send only push_type.
        String deviceId = getDeviceId(pushToken);
        if (!TextUtils.isEmpty(deviceId)) {
            Logger.getInstance().d("deviceId : " + deviceId);
            values.add(new BasicNameValuePair("device_id", deviceId));
        }

        return values;
    }

    /**
     * Push token 등록
     */
    public void registerPushToken(final String pushToken, KakaoResponseHandler responseHandler) throws Exception {
        // An empty token is rejected before any request, and the caller's handler never hears of
        // it.
        if (TextUtils.isEmpty(pushToken))
            throw new Exception("push token is invalid during token register.");

        KakaoResponseHandler handler = new KakaoResponseHandler(responseHandler.getContext()) {

            @Override
            public void onStart() {
                super.onStart();
                responseHandler.onStart();
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                if(kakaoStatus == 0) {
                    // Saved only after the server accepts it, so a failed register keeps the
                    // earlier token.
                    KakaoPushManager.this.setPushToken(pushToken);
                }

                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, result));
            }

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, result));
            }
        };

        ArrayList<NameValuePair> values = getCommonValues(pushToken);
        // The raw token is sent alongside the device id derived from it.
        values.add(new BasicNameValuePair("push_token", pushToken));

        KakaoTaskManager.request(KakaoTask.HttpMethod.Post, UriManager.getJSONURI("push", "register"), handler, values, false);
    }

    /**
     * Push token 해제
     */
    public void unregisterPushToken(KakaoResponseHandler responseHandler) {
        KakaoResponseHandler handler = new KakaoResponseHandler(responseHandler.getContext()) {

            @Override
            public void onStart() {
                super.onStart();
                responseHandler.onStart();
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                if(kakaoStatus == 0) {
                    // Clears the token in memory and in SharedUtil, so later calls send no
                    // device_id.
                    KakaoPushManager.this.setPushToken(null);
                }

                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, result));
            }

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, result));
            }
        };

        // Identifies the device by the stored token, since this method takes no token argument.
        ArrayList<NameValuePair> values = getCommonValues(pushToken);

        KakaoTaskManager.request(KakaoTask.HttpMethod.Post, UriManager.getJSONURI("push", "deregister"), handler, values, false);
    }

    /**
     * 이 기기에서의 푸시 정보 얻기
     */
    public void getPushInfo(KakaoResponseHandler responseHandler) {
        KakaoResponseHandler handler = new KakaoResponseHandler(responseHandler.getContext()) {

            @Override
            public void onStart() {
                super.onStart();
                responseHandler.onStart();
            }

            @Override
            protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());

                if(kakaoStatus == 0) {
                    // A reply without push_alert is treated as alerts on.
                    KakaoPushManager.this.pushAlert = result.optBoolean("push_alert", true);
                }

                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, result));
            }

            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                Logger.getInstance().d("httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result.toString());
                responseHandler.sendMessage(Message.obtain(responseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, result));
            }
        };

        ArrayList<NameValuePair> values = getCommonValues(pushToken);

        KakaoTaskManager.request(KakaoTask.HttpMethod.Post, UriManager.getJSONURI("push", "get_push_info"), handler, values, false);
    }
}
