/*
 * Static helpers for the SDK: package version lookups, intent availability, JSON encoding of
 * message metadata, and in-place sorting of JSON arrays of objects. KakaoGameUtil reuses sort with
 * its own comparator.
 */
package com.kakao.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class KakaoUtil {
    /**
     * The package looked up by getKakaoTalkVersion.
     */
    private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

    /**
     * @return the messenger app's versionCode, 0 when it is not installed
     */
    static int getKakaoTalkVersion(Context context) {
        return getVersionCode(context, KAKAOTALK_PACKAGE);
    }

    static int getAppVersion(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * A package that is not installed gives 0 rather than an exception.
     */
    private static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category. An empty
        // result means false.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Each map becomes one object, in list order. For example, [{key=level}] gives
     * [{"key":"level"}].
     */
    static String makeJsonMetaInfo(List<Map<String, String>> metaInfo) {
        JSONArray array = new JSONArray();
        for (Map<String, String> item : metaInfo) {
            array.put(new JSONObject(item));
        }
        return array.toString();
    }

    static String makeJsonMetaInfoObject(Map<String, Object> metaInfo) {
        return new JSONObject(metaInfo).toString();
    }

    /**
     * Sorts the app friends and the other friends by nickname.
     */
    static JSONObject sortFriends(JSONObject friends) throws JSONException {
        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones. A
        // missing nickname counts as "" and sorts first.
        Comparator<JSONObject> byNickname = new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("nickname").compareTo(b.optString("nickname"));
            }
        };
        sort(friends, StringKeySet.app_friends_info, byNickname);
        sort(friends, StringKeySet.friends_info, byNickname);
        return friends;
    }

    /**
     * Sorts the array stored under key, if there is one, in place of the old one.
     */
    static void sort(JSONObject json, String key, Comparator<JSONObject> comparator) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        // A missing or non-array value leaves the object unchanged.
        if (array == null) return;
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws if an element is not an object, leaving the array unsorted.
            items.add(array.getJSONObject(i));
        }
        Collections.sort(items, comparator);
        // A new array replaces the old one under the same key. Collections.sort is stable, so
        // equal keys keep their order.
        json.put(key, new JSONArray(items));
    }
}
