/*
 * Builds a multipart POST request for uploads. Each putParam call adds one part to a shared
 * entity: text values as UTF-8 string parts, bitmaps as JPEG bytes and files as file parts.
 * getRequest attaches that entity to a POST to the task's url, and processEntity turns the JSON
 * reply into a COMPLETE or ERROR message for the response handler, based on its status field.
 */
package com.kakao.api;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

class KakaoFileTask extends KakaoTask {
    /**
     * Filled by every putParam call and sent as it is by getRequest; repeated keys become separate
     * parts.
     */
    private MultipartEntity multipartEntity;

    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress uses.
     */
    private static final int IMAGE_QUALITY = 75;

    public KakaoFileTask(KakaoResponseHandler responseHandler) {
        super(responseHandler);
        multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    }

    @Override
    public void putParam(String key, String value) {
        // Null or empty strings add no part at all, unlike the numeric overloads, which always add
        // one.
        if (TextUtils.isEmpty(value))
            return;

        try {
            multipartEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    @Override
    public void putParam(String key, int value) {
        try {
            multipartEntity.addPart(key, new StringBody(Integer.toString(value), Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    @Override
    public void putParam(String key, long value) {
        try {
            multipartEntity.addPart(key, new StringBody(Long.toString(value), Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }
    }

    /**
     * Bitmap을 JPEG로 압축하여 서버로 전송한다.
     */
    public void putParam(String key, Bitmap bmp, final String fileName) {
        if (bmp == null)
            return;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        // The whole image is compressed into memory first, so its byte count is known.
        bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, bos);
        final byte[] data = bos.toByteArray();

        String encodeFileName = fileName;
        try {
            // The file name is form-encoded, e.g. "my photo.jpg" becomes "my+photo.jpg"; if
            // encoding fails, the raw name is kept.
            encodeFileName = URLEncoder.encode(fileName, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Logger.getInstance().e(e);
        }

        InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream(data), "image/jpeg", encodeFileName) {
            @Override
            public long getContentLength() {
                return data.length;
            }
        };
        multipartEntity.addPart(key, isb);
    }

    public void putParam(String key, File file, String type) {
        // Skipped silently when the file, key or content type is missing.
        if ((file == null) || TextUtils.isEmpty(key) || TextUtils.isEmpty(type))
            return;

        FileBody contentPost = new FileBody(file, type);
        multipartEntity.addPart(key, contentPost);
    }

    @Override
    protected void processEntity(int statusCode, HttpEntity entity) throws Exception {
        String resultStr = EntityUtils.toString(entity);
        Logger.getInstance().d("--- response(" + statusCode + "): " + resultStr);

        JSONObject result = null;
        try {
            // A body that is not JSON leaves result null, and it is reported below as a default
            // error.
            result = new JSONObject(resultStr);
        } catch (JSONException e) {
            Logger.getInstance().e(e);
        }

        if (result == null) {
            responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, statusCode, Kakao.STATUS_UNKNOWN_ERROR, KakaoMessage.getDefaultError()));
            return;
        }

        // A missing status field throws JSONException out of this method.
        int kakaoStatus = result.getInt("status");
        switch (kakaoStatus) {
            // Status 0 is success; any other value is passed as arg2 of an ERROR message along
            // with the full JSON.
            case 0:
                responseHandler.sendMessage(Message.obtain(responseHandler, COMPLETE, statusCode, kakaoStatus, result));
                break;

            default:
                responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, statusCode, kakaoStatus, result));
                break;
        }
    }

    protected HttpUriRequest getRequest() throws Exception {
        // The entity built by putParam is sent here, so all parts must be added before the request
        // is made.
        HttpPost request = new HttpPost(url);
        request.setEntity(multipartEntity);
        return request;
    }
}
