package com.kakao.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.kakao.api.util.SimpleEncryption;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference storage for one client id. Every write below commits synchronously on the calling
 * thread and returns whether the commit succeeded.
 */
class SharedUtil {
    /**
     * SharedPreferences 파일 이름
     */
    private static final String NAME = "kakao.3pa";


    static final String KEY_AUTHORIZATION_CODE = "AuthorizationCode";

    static final String KEY_AUTHORIZATION_CODE_GOT_AT = "AuthorizationCodeGotAt";

    /**
     * friend list 캐시 키.
     */
    static final String KEY_FRIENDLIST = "Friend_1.2.5c";

    /**
     * friend list 캐시 갱신 시간 키.
     */
    static final String KEY_FRIENDLIST_UPDATED_AT = "FriendListUpdatedAt_1.2.5c";

    /**
     * API Domain 캐시 키
     */
    static final String KEY_API_DOMAIN = "Domain_1.2.5c";
    /**
     * caching Interval 키
     */
    static final String KEY_CACHING_INTERVAL = "CachingInterval_1.2.5c";

    /**
     * 리더보드 캐시 시간 키
     */
    static final String KEY_LEADERBOARD_CACHE_UPDATED_AT = "LeaderboardCacheUpdatedAt_1.2.5c";

    /**
     * 리더보드 캐시 키
     */
    static final String KEY_LEADERBOARD_CACHE = "LeaderboardCache_1.2.5c";

    /**
     * 리더보드 갱신 시간 키
     */
    static final String KEY_LEADERBOARD_UPDATED_AT = "LeaderboardUpdatedAt_1.2.5c";

    /**
     * Game API Domain 캐시 키
     */
    static final String KEY_LEADERBOARD_API_DOMAIN = "LeaderBoardAPIDomain_1.2.5c";
    /**
     * 리더보드 caching Interval 키
     */
    static final String KEY_LEADERBOARD_CACHING_INTERVAL = "LeaderBoardCachingInterval_1.2.5c";

    /**
     * me 캐시 키.
     */
    static final String KEY_LEADERBOARD_ME = "LeaderBoardMe_1.2.5c";

    /**
     * update token 캐시 키.
     */
    static final String KEY_LEADERBOARD_UPDATE_TOKEN = "LeaderBoardUpdateToken_1.2.5c";

    /**
     * Milliseconds by which the server clock is ahead of the device clock. 0 means unknown.
     */
    static final String KEY_LEADERBOARD_SERVER_TIME_DIFF = "LeaderBoardServerTimeDiff_1.2.5c";

    /**
     * Holds the reset time string as stored; getLeaderboardNextScoreResetSeconds parses it.
     */
    static final String KEY_LEADERBOARD_NEXT_SCORE_RESET_TIME = "LeaderBoardNextScoreResetTime_1.2.5c";
    /**
     * caching interval 기본 값 10분
     */
    static final long DEFAULT_CACHING_INTERVAL = 10 * 60 * 1000;

    private static SharedUtil instance;

    private SharedUtil(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /**
     * Only the first call creates the instance. Later calls return it unchanged, even with a
     * different clientId. The application context is kept, so no Activity is retained.
     */
    public static SharedUtil initialize(Context context, String clientId) {
        if (instance == null) {
            synchronized (SharedUtil.class) {
                instance = new SharedUtil(context.getApplicationContext(), clientId);
            }
        }

        return instance;
    }

    /**
     * 인스턴스 객체를 반환한다.
     *
     * @return 인스턴스 객체
     */

    public static SharedUtil getInstance() {
        // Before initialize this logs an error and returns null, so callers that dereference the
        // result throw.
        if (instance == null) {
            Logger.getInstance().e(
                    "SharedPreference not initialized.");
        }
        return instance;
    }

    /**
     * SharedPreferences 인스턴스
     */
    private SharedPreferences pref;

    /**
     * Shared Preference 에 데이터를 삽입하기 위해 사용한다.
     */
    private SharedPreferences.Editor editor;

    /**
     * 어플리케이션의 클라이언트 ID
     */
    private String clientId;

    /**
     * 어플리케이션의 Context
     */
    private Context context;

    /**
     * 문자열 데이터를 Shared Preference에 저장한다.
     *
     * @param key   key 값
     * @param value 저장할 값
     * @return 저장 결과
     */
    public boolean putString(String key, String value) {
        return getEditor().putString(key, value).commit();
    }

    /**
     * 문자열 데이터를 Shared Preference에서 가져온다.
     *
     * @param key key 값
     * @return value 값. 없을 경우 null
     */
    public String getString(String key) {
        return getPref().getString(key, null);
    }

    /**
     * boolean 데이터를 Shared Preference에 저장한다.
     *
     * @param key   key 값
     * @param value 저장할 boolean 값
     * @return 저장 결과
     */
    public boolean putBoolean(String key, boolean value) {
        return getEditor().putBoolean(key, value).commit();
    }

    /**
     * boolean 데이터를 Shared Preference에서 가져온다.
     *
     * @param key key 문자열
     * @return value 값. 없을 경우 false
     */
    public boolean getBoolean(String key) {
        return getPref().getBoolean(key, false);
    }

    /**
     * long 데이터를 Shared Preference에 저장한다.
     *
     * @param key   key 값
     * @param value 저장할 long 값
     * @return 저장 결과
     */
    public boolean putLong(String key, long value) {
        return getEditor().putLong(key, value).commit();
    }

    /**
     * long 데이터를 Shared Preference에서 가져온다.
     *
     * @param key key 값
     * @return value 값. 없을 경우 0
     */
    public long getLong(String key) {
        return getPref().getLong(key, 0);
    }

    /**
     * int 데이터를 Shared Preference에 저장한다.
     *
     * @param key   key 값
     * @param value 저장할 int 값
     * @return 저장 결과
     */
    public boolean putInt(String key, int value) {
        return getEditor().putInt(key, value).commit();
    }

    /**
     * int 데이터를 Shared Preference에서 가져온다.
     *
     * @param key key 값
     * @return value 값. 없을 경우 0
     */
    public int getInt(String key) {
        return getPref().getInt(key, 0);
    }

    /**
     * 주어진 key 가 존재하는지 알려준다.
     *
     * @param key key 값
     * @return 존재하면 true. 아니면 false
     */
    public boolean has(String key) {
        return getPref().contains(key);
    }

    /**
     * 주어진 key 값과 연관된 데이터를 지운다.
     *
     * @param key key 값
     * @return 제거 결과
     */
    public boolean remove(String key) {
        return getEditor().remove(key).commit();
    }

    /**
     * Removes the API domain, caching interval and friend list with its time in one commit.
     * Leaderboard entries and the authorization code stay.
     */
    public boolean removeCache() {
        return getEditor().remove(KEY_API_DOMAIN)
                .remove(KEY_CACHING_INTERVAL).remove(KEY_FRIENDLIST)
                .remove(KEY_FRIENDLIST_UPDATED_AT).commit();
    }


    /**
     * 모든 데이터를 지운다.
     *
     * @return 제거 결과
     */
    public boolean clear() {
        // Removes every key in this client's file, including the leaderboard entries and the
        // authorization code.
        return getEditor().clear().commit();
    }

    /**
     * 캐시된 리스트를 셋팅한다.
     *
     * @param value 저장할 리스트 json 객체
     * @return 저장 성공시 true
     */
    public boolean putFriendsCache(JSONObject value) {
        // The list and its device-clock time in ms go into one commit, so the time always belongs
        // to the stored list.
        return getEditor().putString(KEY_FRIENDLIST, value.toString())
                .putLong(KEY_FRIENDLIST_UPDATED_AT,
                        System.currentTimeMillis()).commit();
    }

    /**
     * 캐시된 친구 목록을 반환한다.
     *
     * @return 캐시된 리스트가 있을 경우 JSON 리스트 문자열
     */
    public String getFriendsCache() {
        return getPref().getString(KEY_FRIENDLIST, null);
    }

    /**
     * 친구 캐시가 언제된 것인지 반환한다.
     *
     * @return 캐시된 시간
     */
    public long getFriendCachedTime() {
        // 0 when no friend list has been cached.
        return getPref().getLong(KEY_FRIENDLIST_UPDATED_AT, 0);
    }

    /**
     * API Domain 을 캐시한다.
     *
     * @param value 캐시할 문자열
     * @return 저장 결과
     */
    public boolean putApiDomain(String value) {
        return getEditor().putString(KEY_API_DOMAIN, value).commit();
    }

    /**
     * 캐시된 API domain 을 반환한다.
     *
     * @return API Domain
     */
    public String getApiDomain() {
        try {
            // The default host is returned when the key is absent. If the key holds a non-string
            // value, getString throws and the catch returns the same default.
            return getPref().getString(KEY_API_DOMAIN, Config.KAKAO_API_HOST);
        } catch (Exception e) {
            Logger.getInstance().w("API Domain is null.");
            return Config.KAKAO_API_HOST; // Default Host
        }
    }

    /**
     * Caching Interval 을 put
     *
     * @param value 캐시 주기 (1/1000 second)
     * @return 저장 결과
     */
    public boolean putCachingInterval(long value) {
        return getEditor().putLong(KEY_CACHING_INTERVAL, value).commit();
    }

    /**
     * Caching Interval 을 get
     *
     * @return Caching Interval (1/1000 second)
     */
    public long getCachingInterval() {
        // Milliseconds. The default is 600,000 when no interval has been stored.
        return getPref().getLong(KEY_CACHING_INTERVAL, DEFAULT_CACHING_INTERVAL); // Default Caching Interval
    }

    /**
     * 캐시된 데이터를 지운다.
     *
     * @return 제거 결과
     */
    public boolean removeAllLeaderboardCache() {
        // KEY_LEADERBOARD_NEXT_SCORE_RESET_TIME is not in this list and survives.
        return getEditor().remove(KEY_LEADERBOARD_CACHE)
                .remove(KEY_LEADERBOARD_CACHE_UPDATED_AT)
                .remove(KEY_LEADERBOARD_UPDATED_AT)
                .remove(KEY_LEADERBOARD_API_DOMAIN)
                .remove(KEY_LEADERBOARD_ME)
                .remove(KEY_LEADERBOARD_CACHING_INTERVAL)
                .remove(KEY_LEADERBOARD_UPDATE_TOKEN)
                .remove(KEY_LEADERBOARD_SERVER_TIME_DIFF)
                .commit();
    }

    /**
     * 캐시된 리더보드 목록을 반환한다.
     *
     * @return 캐시된 리스트가 있을 경우 JSON 리스트 문자열
     */
    public String getLeaderboardCache() {
        return getPref().getString(KEY_LEADERBOARD_CACHE, null);
    }

    /**
     * 캐시된 리더보드 목록을 셋팅한다.
     *
     * @param value 저장할 리스트 json 객체
     * @return 저장 성공시 true
     */
    public boolean putLeaderboardCache(JSONObject value) {
        // No time is recorded here; putLeaderboardCachedTime sets it separately.
        return getEditor().putString(KEY_LEADERBOARD_CACHE, value.toString()).commit();
    }

    /**
     * 리더보드 캐시가 언제된 것인지 반환한다.
     *
     * @return 캐시된 시간
     */
    public long getLeaderboardCachedTime() {
        return getPref().getLong(KEY_LEADERBOARD_CACHE_UPDATED_AT, 0);
    }

    /**
     * 리더보드 캐시 시간을 셋팅한다
     */
    public void putLeaderboardCachedTime() {
        // The commit result is not returned to the caller.
        getEditor().putLong(KEY_LEADERBOARD_CACHE_UPDATED_AT, System.currentTimeMillis()).commit();
    }
    /**
     * 리더보드 갱신 시간을 반환한다
     */
    public long getLeaderboardUpdatedTime() {
        return getPref().getLong(KEY_LEADERBOARD_UPDATED_AT, 0);
    }
    /**
     * 리더보드 갱신 시간을 셋팅한다
     */
    public void putLeaderboardUpdatedTime() {
        getEditor().putLong(KEY_LEADERBOARD_UPDATED_AT, System.currentTimeMillis()).commit();
    }

    /**
     * Game API domain 리턴
     */
    public String getLeaderboardApiDomain() {
        try {
            return getPref().getString(KEY_LEADERBOARD_API_DOMAIN, Config.KAKAO_GAMEAPI_HOST);
        } catch (Exception e) {
            Logger.getInstance().w("Game API Domain is null.");
            return Config.KAKAO_GAMEAPI_HOST; // Default Host
        }
    }
    /**
     * Game API domain 을 캐시한다
     */
    public boolean putLeaderboardApiDomain(String value) {
        return getEditor().putString(KEY_LEADERBOARD_API_DOMAIN, value).commit();
    }
    /**
     * Game API domain 을 삭제
     */
    public boolean removeLeaderboardApiDomain () {
        return getEditor().remove(KEY_LEADERBOARD_API_DOMAIN).commit();
    }
    /**
     * Game API me 를 반환함
     */
    public String getLeaderboardMe() {

        return getPref().getString(KEY_LEADERBOARD_ME, null);
    }
    /**
     * Game API me 를 셋팅함
     */
    public boolean putLeaderboardMe(JSONObject value) {
        return getEditor().putString(KEY_LEADERBOARD_ME, value.toString()).commit();
    }

    public long getLeaderboardCachingInterval() {
        return getPref().getLong(KEY_LEADERBOARD_CACHING_INTERVAL, DEFAULT_CACHING_INTERVAL); // Default Caching Interval
    }

    public boolean putLeaderboardCachingInterval(long value) {
        return getEditor().putLong(KEY_LEADERBOARD_CACHING_INTERVAL, value).commit();
    }

    public String getLeaderboardUpdateToken() {
        return getPref().getString(KEY_LEADERBOARD_UPDATE_TOKEN, null);
    }

    public boolean putLeaderboardUpdateToken(String updateToken) {
        return getEditor().putString(KEY_LEADERBOARD_UPDATE_TOKEN, updateToken).commit();
    }

    public boolean removeLeaderboardUpdateToken() {
        return getEditor().remove(KEY_LEADERBOARD_UPDATE_TOKEN).commit();
    }

    /**
     * authorization code 를 발급 시간과 함께 캐시함.
     *
     * @param authorizationCode 캐시할 authorization code
     * @return 저장 결과
     */
    public boolean putAuthorizationCode(String authorizationCode) {
        return getEditor().putString(KEY_AUTHORIZATION_CODE, authorizationCode)
                .putLong(KEY_AUTHORIZATION_CODE_GOT_AT, System.currentTimeMillis())
                .commit();
    }

    /**
     * 캐시된 auth 토큰을 반환한다.
     *
     * @return 토큰
     */
    public String getAuthorizationCode() {
        return getPref().getString(KEY_AUTHORIZATION_CODE, null);
    }

    /**
     * auth 토큰 이 언제 발급되었는지를 반환한다.
     *
     * @return 발급된 시간
     */
    public long getAuthorizationCodeGotAt() {
        return getPref().getLong(KEY_AUTHORIZATION_CODE_GOT_AT, 0);
    }

    /**
     * auth 토큰을 지운다.
     *
     * @return 제거 결과
     */
    public boolean removeAuthorizationCode() {
        return getEditor().remove(KEY_AUTHORIZATION_CODE)
                .remove(KEY_AUTHORIZATION_CODE_GOT_AT).commit();
    }

    public long getLeaderboardServerTimeDiff() {
        return getPref().getLong(KEY_LEADERBOARD_SERVER_TIME_DIFF, 0);
    }

    public boolean putLeaderboardServerTimeDiff(long serverTimeDiff){
        return getEditor().putLong(KEY_LEADERBOARD_SERVER_TIME_DIFF, serverTimeDiff).commit();

    }

    /**
     * Seconds until the stored reset time, measured on the device clock. Returns 0 when nothing is
     * stored or parsing fails, and a negative value once the time has passed.
     */
    public double getLeaderboardNextScoreResetSeconds(){
        String dateString = getPref().getString(KEY_LEADERBOARD_NEXT_SCORE_RESET_TIME, null);
        DateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        if (dateString == null)
            return 0;
        // Only strings with exactly one '+' pass. A negative offset has no '+' and yields 0.
        String splits[] = dateString.split("\\+");
        if (splits.length != 2)
            return 0;
        // The offset text, e.g. 0900, is matched literally by the pattern and also names the zone
        // "GMT+0900" that the date fields are read in.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+"+splits[1]);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + splits[1]));

        Date temp;
        try {
            temp = dateFormat.parse(dateString);
            // Subtracting the server-minus-device offset turns the server-clock time into
            // device-clock time.
            long newDate = temp.getTime() - getLeaderboardServerTimeDiff();
            long timeDiff = newDate - System.currentTimeMillis();
            // A reset 90,000 ms away gives 90.0. The float keeps milliseconds exact only up to
            // 2^24 ms (about 4.6 hours); larger gaps are rounded.
            return (float)timeDiff/1000;
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean putLeaderboardNextScoreResetTime(String scoreResetTime){
        return getEditor().putString(KEY_LEADERBOARD_NEXT_SCORE_RESET_TIME, scoreResetTime).commit();
    }

    /**
     * Unix seconds on the server clock. The device clock is used when the offset is 0. With device
     * time 1,000,000 ms and an offset of 5,000 ms, the result is "1005".
     */
    public String timeStamp(){
        long serverTimeDiff = getLeaderboardServerTimeDiff();
        long compensatedClientTime = 0;
        if (serverTimeDiff != 0){
            compensatedClientTime = (System.currentTimeMillis() + serverTimeDiff)/1000;
        } else {
            compensatedClientTime = System.currentTimeMillis()/1000;
        }
        return String.valueOf(compensatedClientTime);
    }

    /**
     * The key is the user_id from the cached leaderboard me entry. Returns null for an empty
     * timestamp, or when me is absent, unparseable or has no user_id.
     */
    public String encryptTimeStamp(String timeStamp){
        String userId = null;
        String me = SharedUtil.getInstance().getLeaderboardMe();
        try {
            if (me != null) {
                JSONObject meObject = new JSONObject(me);
                userId = meObject.get(StringKeySet.user_id).toString();
            }
        } catch (JSONException e){
            Logger.getInstance().e(e);
        }

        if (timeStamp == null || timeStamp.length() == 0) return null;
        else if (userId == null || userId.length() == 0) return null;

        return encryptStringBase64(timeStamp, userId);
    }


    /**
     * key must not be null. NO_WRAP yields one line without newlines.
     */
    public String encryptByteBase64(byte[] source, int sourceLen, String key) {
        byte []encryptedSource = SimpleEncryption.encryptKtByte(source, sourceLen, key, key.length());
        return Base64.encodeToString(encryptedSource, Base64.NO_WRAP);
    }

    public String encryptStringBase64(String source, String key) {
        // Returns null when either the key or the source is null or empty.
        if (key == null || key.length() == 0) return null;
        else if (source == null || source.length() == 0) return null;

        byte []encryptedSource = SimpleEncryption.encryptKtString(source, source.length(), key, key.length());
        return Base64.encodeToString(encryptedSource, Base64.NO_WRAP);
    }

    /**
     * short-cut 을 위해 사용한다.
     *
     * @return Editor 객체
     */
    private SharedPreferences.Editor getEditor() {
        // One Editor is created on first use and shared by every write.
        if (editor == null) {
            synchronized (SharedUtil.class) {
                editor = getPref().edit();
            }
        }
        return editor;
    }

    /**
     * short-cut 을 위해 사용한다.
     *
     * @return SharedPreferences 객체
     */
    private SharedPreferences getPref() {
        // The file is "kakao.3pa.<clientId>", so each client id gets its own preferences, or
        // "kakao.3pa" when clientId is null. MODE_PRIVATE limits access to this app.
        if (pref == null) {
            synchronized (SharedUtil.class) {
                pref = context.getSharedPreferences(clientId != null ?
                        (NAME + "." + clientId) : NAME, Context.MODE_PRIVATE);
            }
        }
        return pref;
    }

}
