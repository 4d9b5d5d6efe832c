package com.kakao.api;

/**
 * URL 을 get 할 때 사용 하는 메소드 모음.
 *
 */
class UriManager {

    /**
     * 카카오 API 를 찌르기 위한 URL 생성
     *
     * @param uri uri path
     * @return url
     */
    static String getKakaoApiUrl(String uri) {
        // Host and path are joined with no separator added, so the path must start with "/". Every
        // getURI and getJSONURI result does.
        return String.format("%s%s", Config.KAKAO_API_HOST, uri);
    }

    /**
     * 카카오 게임 API 를 찌르기 위한 URL 생성
     *
     * @param uri uri path
     * @return url
     */
    static String getKakaoGameApiUrl(String uri) {
        // The domain is looked up on every call rather than taken from Config, so a changed domain
        // applies to the next URL built. A null domain is formatted as the text "null".
        return String.format("%s%s", SharedUtil.getInstance().getLeaderboardApiDomain(), uri);
    }

    /**
     * 카카오 인증 API 를 찌르기 위한 URL 생성
     */
    static String getKakaoAuthUrl(String uri) {
        return String.format("%s%s", Config.KAKAO_AUTH_HOST, uri);
    }

    /**
     * 카카오 스토리 파일 업로드를 위한 URL 생성
     */
    static String getKakaoKageUrl(String uri) {
        return String.format("%s%s", Config.KAKAO_KAGE_HOST, uri);
    }

    /**
     * 카카오 API 의 .json URI 를 위한 URL 생성
     */
    static String getKakaoApiDefaultUrl(String method) {
        return getKakaoApiUrl(getJSONURI(method));
    }

    /**
     * 카카오 API 의 .json URI 를 위한 URL 생성
     */
    static String getKakaoApiDefaultUrl(String collection, String method) {
        return getKakaoApiUrl(getJSONURI(collection, method));
    }

    /**
     * 카카오 API 의 User group URI 를 위한 URL 생성
     */
    static String getKakaoApiUsersUrl(String method) {
        return getKakaoApiUrl(getJSONURI(StringKeySet.users, method));
    }

    /**
     * 카카오 API 의 Chat group URI 를 위한 URL 생성
     */
    static String getKakaoApiChatsUrl(String method) {
        return getKakaoApiUrl(getJSONURI(StringKeySet.chats, method));
    }

    /**
     * 카카오 API 의 스토리 group URI 를 위한 URL 생성
     */
    static String getKakaoApiStoryUrl(String method) {
        return getKakaoApiUrl(getJSONURI(StringKeySet.story, method));
    }

    /**
     * 카카오 API 의 계정 관리 URI 를 위한 URL 생성
     */
    static String getKakaoApiAccountsUrl(String method) {
        return getKakaoApiUrl(getJSONURI(StringKeySet.accounts, method));
    }
    /**
     * 카카오 인증 API 의 .json URI 를 위한 URL 생성
     */
    static String getKakaoAuthDefaultUrl(String method) {
        return getKakaoAuthUrl(getJSONURI(method));
    }

    /**
     * 카카오 인증 API 의 .json URI 를 위한 URL 생성
     */
    static String getKakaoAuthDefaultUrl(String collection, String method) {
        return getKakaoAuthUrl(getJSONURI(collection, method));
    }

    /**
     * 카카오 인증 API 를 찌르기 위한 oauth가 붙은 URL 생성
     */
    static String getKakaoAuthOauthUrl(String method) {
        return getKakaoAuthUrl(getURI(StringKeySet.oauth, method));
    }


    /**
     * 토큰을 가져올 때 필요한 URL 생성
     */
    static String getKakaoAuthOauthTokenUrl() {
        // This uses getURI, not getJSONURI, so the path is "/oauth/token" with no ".json" suffix.
        return getKakaoAuthUrl(getURI(StringKeySet.oauth, StringKeySet.token));
    }

    /**
     * 카카오 스토리의 기본 path를 이용하는 URL 생성
     */
    static String getKakaoKageDefaultUrl(String method) {
        return getKakaoKageUrl(getURI(method));
    }

    /**
     * 카카오 스토리 파일 업로드를 위한 URL 생성
     */
    static String getKakaoKageUploadUrl() {
        // Kage URLs never get the .json suffix, so this one is the host plus "/upload".
        return getKakaoKageUrl(getURI(StringKeySet.upload));
    }

    /**
     * json으로 받기 위한 format 적용된 uri 리턴
     *
     * @param collection collection 객체 이름
     * @param method     REST API 스펙에 있는 메소드 이름
     * @return URL request에서 쓰이는 URI
     */
    static String getJSONURI(String collection, String method) {
        // Segments are inserted unescaped, so collection "users" and method "me" give
        // "/users/me.json". A null argument becomes the text "null".
        return String.format("/%s/%s.%s", collection, method, StringKeySet.json);
    }

    /**
     * json으로 받기 위한 format 적용된 uri 리턴
     *
     * @param method REST API 스펙에 있는 메소드 이름
     * @return URL request에서 쓰이는 URI
     */
    static String getJSONURI(String method) {
        return String.format("/%s.%s", method, StringKeySet.json);
    }
    /**
     * GET으로 받기 위한 format 적용된 uri 리턴
     *
     * @param collection collection 객체 이름
     * @param method REST API 스펙에 있는 메소드 이름
     * @return URL request에서 쓰이는 URI
     */
    static String getURI(String collection, String method) {
        // This works like getJSONURI without the suffix, so "oauth" and "token" give
        // "/oauth/token".
        return String.format("/%s/%s", collection, method);
    }

    /**
     * GET으로 받기 위한 format 적용된 uri 리턴
     *
     * @param method     REST API 스펙에 있는 메소드 이름
     * @return URL request에서 쓰이는 URI
     */
    static String getURI(String method) {
        return String.format("/%s", method);
    }

}
