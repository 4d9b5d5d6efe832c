/*
 * Builds a GET request by appending URL-encoded key=value pairs to a query string, which
 * getRequest joins to the task's url.
 */
package com.kakao.api;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

class KakaoGetTask extends KakaoTask {
    /**
     * Starts with '?' and gains one "key=value&" per call, e.g. "?a=1&b=2&".
     */
    private String params = "?";

    public KakaoGetTask(KakaoResponseHandler responseHandler) {
        super(responseHandler);
    }

    public void putParam(String key, String value) {
        try {
            // Key and value are UTF-8 form-encoded, so "a b" becomes "a+b".
            key = URLEncoder.encode(key, "UTF-8");
            // A null or empty value becomes an empty one: putParam("q", null) adds "q=&".
            value = URLEncoder.encode(TextUtils.isEmpty(value) ? "" : value, "UTF-8");

            params = String.format("%s%s=%s&", params, key, value);
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    @Override
    public void putParam(String key, int value) {
        try {
            key = URLEncoder.encode(key, "UTF-8");
            String strValue = URLEncoder.encode(Integer.toString(value), "UTF-8");

            params = String.format("%s%s=%s&", params, key, strValue);
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    @Override
    public void putParam(String key, long value) {
        try {
            key = URLEncoder.encode(key, "UTF-8");
            String strValue = URLEncoder.encode(Long.toString(value), "UTF-8");

            params = String.format("%s%s=%s&", params, key, strValue);
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    @Override
    protected HttpUriRequest getRequest() {
        // With no params, this requests url followed by a bare '?'.
        HttpGet httpGet = new HttpGet(url + params);
        return httpGet;
    }

}
