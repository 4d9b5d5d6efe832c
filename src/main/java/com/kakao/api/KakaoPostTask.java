/*
 * Builds a form-encoded POST whose body holds the parameters in the order they were added.
 */
package com.kakao.api;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form-encoded POST of its params.
 */
class KakaoPostTask extends KakaoTask {
    /**
     * Order is kept, and a key added twice is sent twice.
     */
    private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    public KakaoPostTask(KakaoResponseHandler responseHandler) {
        super(responseHandler);
    }

    @Override
    public void putParam(String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    @Override
    public void putParam(String key, int value) {
        // Numbers are sent as decimal text, so 4200 becomes "4200".
        putParam(key, Integer.toString(value));
    }

    @Override
    public void putParam(String key, long value) {
        putParam(key, Long.toString(value));
    }

    @Override
    protected HttpUriRequest getRequest() throws Exception {
        HttpPost httpPost = new HttpPost(url);
        // Encodes with the base class's DEFAULT_CHARACTER_SET against its url.
        httpPost.setEntity(new UrlEncodedFormEntity(params, DEFAULT_CHARACTER_SET));
        return httpPost;
    }
}
