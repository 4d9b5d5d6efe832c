package com.kakao.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON bodies for errors found on the device, and the alert texts for story statuses.
 */
class KakaoMessage {
    /**
     * Uses the unknown-error status with a generic message, for failures that have no text of
     * their own.
     */
    static JSONObject getDefaultError() {
        return getDefaultError("Unknown error.");
    }

    static JSONObject getDefaultError(String message) {
        return make(Kakao.STATUS_UNKNOWN_ERROR, "message", message);
    }

    /**
     * Cancellation shares the unknown-error status, so callers can tell it apart only by its
     * message text.
     */
    static JSONObject getErrorCancelByUser() {
        return make(Kakao.STATUS_UNKNOWN_ERROR, "message", "Canceled by user.");
    }

    /**
     * Unlike the others, this body carries its text under "error", not "message".
     */
    static JSONObject getInvalidGrant() {
        return make(Kakao.STATUS_INVALID_GRANT, "error", "invalid_grant");
    }

    /**
     * A failed put is only logged and the object is still returned, so callers never get null.
     */
    private static JSONObject make(int status, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            json.put(key, value);
        } catch (JSONException e) {
            Logger.getInstance().e(e);
        }
        return json;
    }

    /**
     * The alert text for a story status, in Korean for "ko" and in English otherwise; null for
     * other statuses.
     */
    static String getMessageWithLanguage(int status, String language) {
        boolean korean = "ko".equals(language);
        switch (status) {
        case Kakao.STATUS_EXCEED_POST_LIMIT:
            return korean ? "오늘 올릴 수 있는 스토리 수를 넘었습니다." : "You have reached today's limit of story posts.";
        case Kakao.STATUS_UNREGISTERED_USER:
            return korean ? "가입되지 않은 사용자입니다." : "This user is not registered.";
        case Kakao.STATUS_NOT_STORY_USER:
            return korean ? "스토리 사용자가 아닙니다." : "This user does not use the story service.";
        default:
            return null;
        }
    }
}
