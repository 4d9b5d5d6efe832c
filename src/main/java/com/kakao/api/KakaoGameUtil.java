/*
 * Merges leaderboard changes into the JSON cache held by SharedUtil and keeps app_friends in
 * descending score order. Each public method reads a fresh copy of the cache, edits it and returns
 * it; neither writes it back to SharedUtil.
 */
package com.kakao.api;

import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the leaderboard cache of SharedUtil: sorted by score, with changes merged in.
 */
class KakaoGameUtil {
    /**
     * Compares b to a so that higher scores come first: 3000 sorts before 1000. A missing score
     * counts as 0 through optLong.
     */
    private static final Comparator<JSONObject> BY_SCORE_DESCENDING = new Comparator<JSONObject>() {
        public int compare(JSONObject a, JSONObject b) {
            return Long.compare(b.optLong(StringKeySet.score), a.optLong(StringKeySet.score));
        }
    };

    /**
     * Sorts in place and returns the same object, so callers can chain it.
     */
    static JSONObject sortLeaderboard(JSONObject leaderboard) throws JSONException {
        KakaoUtil.sort(leaderboard, StringKeySet.app_friends, BY_SCORE_DESCENDING);
        return leaderboard;
    }

    /**
     * @return the cache with the diff's app friends merged in by user id, sorted by score
     */
    static JSONObject updateAppFriends(JSONObject diff) throws JSONException {
        // Returns a new object parsed from the stored string, so the edits below do not change
        // what SharedUtil holds.
        JSONObject cache = getCache();
        JSONArray changed = diff.optJSONArray(StringKeySet.app_friends);
        if (changed != null) {
            // A cache without app_friends gets an empty array here, so the first diff fills it.
            if (!cache.has(StringKeySet.app_friends)) {
                cache.put(StringKeySet.app_friends, new JSONArray());
            }
            JSONArray appFriends = cache.getJSONArray(StringKeySet.app_friends);
            for (int i = 0; i < changed.length(); i++) {
                JSONObject item = changed.getJSONObject(i);
                // Entries are matched on user_id as a string. An item with no user_id is matched
                // as "".
                JSONObject cached = find(appFriends, item.optString(StringKeySet.user_id));
                if (cached == null) {
                    appFriends.put(item);
                } else {
                    // The diff's fields overwrite the cached ones, and fields the diff lacks are
                    // kept.
                    putAll(cached, item);
                }
            }
        }
        // Sorting after the merge lets a raised score move up. For example, cached 1001:2000 and
        // 1000:1000, with diff 1000:3000, gives 1000 then 1001.
        return sortLeaderboard(cache);
    }

    /**
     * @return the cache with updateInfo's fields put into the user's entry of app_friends or friends
     */
    static JSONObject updateLeaderboardCache(String userId, JSONObject updateInfo) throws JSONException {
        JSONObject cache = getCache();
        // app_friends is searched before friends. A user found in neither leaves the cache
        // unchanged.
        JSONObject cached = find(cache.optJSONArray(StringKeySet.app_friends), userId);
        if (cached == null) {
            cached = find(cache.optJSONArray(StringKeySet.friends), userId);
        }
        if (cached != null) {
            putAll(cached, updateInfo);
        }
        return cache;
    }

    private static JSONObject getCache() throws JSONException {
        String cache = SharedUtil.getInstance().getLeaderboardCache();
        // With no stored cache the method starts from an empty object. A malformed stored string
        // throws JSONException.
        return cache == null ? new JSONObject() : new JSONObject(cache);
    }

    private static JSONObject find(JSONArray users, String userId) {
        // A null array behaves as empty, and entries that are not objects are skipped.
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && user.optString(StringKeySet.user_id).equals(userId)) {
                return user;
            }
        }
        return null;
    }

    private static void putAll(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }
}
