package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Receives the result of an API call on the main thread: onStart, then onComplete or onError
 * with the HTTP status, the API status and the JSON body.
 */
public abstract class KakaoResponseHandler extends Handler {
    private final Context context;

    public KakaoResponseHandler(Context context) {
        // Bound to the main looper, so callbacks run on the main thread whichever thread sends the
        // message.
        super(Looper.getMainLooper());
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other what values are ignored. COMPLETE and ERROR must carry a JSONObject (or null) in
        // obj, or the cast throws.
        switch (msg.what) {
        case KakaoTask.START:
            onStart();
            break;
        case KakaoTask.COMPLETE:
            onComplete(msg.arg1, msg.arg2, (JSONObject) msg.obj);
            break;
        case KakaoTask.ERROR:
            onError(msg.arg1, msg.arg2, (JSONObject) msg.obj);
            break;
        }
    }

    /**
     * Does nothing by default; overriding is optional.
     */
    public void onStart() {
    }

    protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
