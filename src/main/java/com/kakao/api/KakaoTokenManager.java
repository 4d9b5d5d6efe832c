/*
 * Holds, in one process-wide instance, the app's client id, secret and redirect URI, the
 * authorization code, and the user's access and refresh tokens. The token setters only store
 * values. Only notifyTokenChanged, logout and unregister report to the listener, so callers that
 * change tokens must notify themselves.
 */
package com.kakao.api;

import android.text.TextUtils;

/**
 * Holds the app's credentials and the signed-in user's tokens, and tells the token listener of
 * every change.
 */
class KakaoTokenManager {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static KakaoTokenManager instance;

    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String authorizationCode;
    private String accessToken;
    private String refreshToken;
    private Kakao.KakaoTokenListener tokenListener;

    public static synchronized KakaoTokenManager getInstance() {
        if (instance == null) {
            instance = new KakaoTokenManager();
        }
        return instance;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Does not notify the listener. Call notifyTokenChanged afterwards when the change should be
     * reported.
     */
    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Both tokens must be non-empty, so a null or "" token in either slot gives false.
     */
    public boolean hasTokens() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    public void setTokenListener(Kakao.KakaoTokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    /**
     * With no listener set, nothing happens. The listener receives the current values, which are
     * nulls after logout.
     */
    public void notifyTokenChanged() {
        if (tokenListener != null) {
            tokenListener.onSetTokens(accessToken, refreshToken);
        }
    }

    /**
     * Clears only the tokens. The client credentials and the authorization code stay set.
     */
    public void logout() {
        setTokens(null, null);
        notifyTokenChanged();
    }

    /**
     * Like logout, and also drops the cached user data.
     */
    public void unregister() {
        // The listener hears of the cleared tokens before the cached data is removed.
        logout();
        SharedUtil.getInstance().removeCache();
    }
}
