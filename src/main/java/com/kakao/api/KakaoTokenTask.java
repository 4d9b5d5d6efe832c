/*
 * Posts OAuth token requests on the single-thread auth executor and turns the reply into handler
 * messages. A 200 becomes COMPLETE with API status 0. A 400 becomes ERROR carrying the parsed
 * JSON, marked -400 with a logout when the error is invalid_grant. Other statuses give ERROR with
 * no JSON.
 */
package com.kakao.api;

import android.os.Message;
import android.text.TextUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class KakaoTokenTask extends KakaoPostTask {
	public KakaoTokenTask(KakaoResponseHandler rh) {
		super(rh);
	}

	@Override
	public void execute() {
		if (responseHandler == null) {
			Logger.getInstance().e("KakaoResponseHandler is null");
			return;
		}
		if (TextUtils.isEmpty(url)) {
			Logger.getInstance().e("Request URL is null");
			return;
		}
		execAuth.execute(this);
	}

	/**
	 * Same checks as execute, but queued with submit; the returned Future is dropped.
	 */
	public void submit() {
		if (responseHandler == null) {
			Logger.getInstance().e("KakaoResponseHandler is null");
			return;
		}
		if (TextUtils.isEmpty(url)) {
			Logger.getInstance().e("Request URL is null");
			return;
		}
		execAuth.submit(this);
	}

	@Override
	protected void onPostExecute(HttpResponse httpResponse) throws Exception {
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		switch (httpStatus) {
		case HttpStatus.SC_OK:
		// 400 bodies are parsed too, because the token endpoint reports grant errors as JSON with
		// an "error" field.
		case HttpStatus.SC_BAD_REQUEST:
			processEntity(httpStatus, httpResponse.getEntity());
			break;
		default:
			// No obj is attached, unlike the base class, so handlers receive a null JSON for these
			// statuses.
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500));
			break;
		}
	}

	@Override
	protected void processEntity(int httpStatus, HttpEntity httpEntity) throws Exception {
		String lazyJSONStr = EntityUtils.toString(httpEntity);
		httpEntity.consumeContent();
		// The body carries the issued tokens, so only the status is logged
		Logger.getInstance().d("--- response(" + httpStatus + ")");
		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(lazyJSONStr);
		} catch (Exception e) {
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, KakaoMessage.getDefaultError()));
			return;
		} finally {
			// Runs on the success path and the parse-failure path alike. The body is already read,
			// and onPreExecute made a new client for this task.
			httpClient.getConnectionManager().shutdown();
		}

		if (httpStatus == HttpStatus.SC_OK) {
			// The JSON "status" field is not checked; any parseable 200 reply counts as success.
			responseHandler.sendMessage(Message.obtain(responseHandler, COMPLETE, httpStatus, 0, jsonResponse));
		} else {
			String error = jsonResponse.optString("error");
			if (error.equals("invalid_grant")) {
				// A rejected grant invalidates the stored session
				jsonResponse.putOpt("status", -400);
				KakaoTokenManager.getInstance().logout();
				responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -400, jsonResponse));
			} else {
				responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, jsonResponse));
			}
		}
	}
}
