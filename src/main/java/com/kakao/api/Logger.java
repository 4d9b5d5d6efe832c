/*
 * Writes the SDK's log messages under one tag through android.util.Log, filtered by a level shared
 * through the single instance.
 */
package com.kakao.api;

import android.util.Log;

/**
 * Writes the SDK's log through android.util.Log under one tag, from the set level up.
 * Release writes nothing.
 */
class Logger {
    private static final String TAG = "KakaoSDK";
    private static Logger instance;

    /**
     * Until setLogLevel is called, the level is Debug.
     */
    private Kakao.LogLevel logLevel = Kakao.LogLevel.Debug;

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void setLogLevel(Kakao.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    private boolean isLoggable(Kakao.LogLevel level) {
        // Release suppresses every call. Otherwise a message is written when its level is at or
        // after the set level in Kakao.LogLevel's declaration order.
        return logLevel != Kakao.LogLevel.Release && level.compareTo(logLevel) >= 0;
    }

    public void d(String message) {
        if (isLoggable(Kakao.LogLevel.Debug)) Log.d(TAG, String.valueOf(message));
    }

    public void w(String message) {
        if (isLoggable(Kakao.LogLevel.Warn)) Log.w(TAG, String.valueOf(message));
    }

    public void e(String message) {
        if (isLoggable(Kakao.LogLevel.Error)) Log.e(TAG, String.valueOf(message));
    }

    public void e(Exception e) {
        // String.valueOf turns a null exception message into "null". The stack trace is still
        // passed along.
        if (isLoggable(Kakao.LogLevel.Error)) Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
