/*
 * Runs one HTTP call on a worker thread and reports it to a KakaoResponseHandler as START, then
 * COMPLETE or ERROR messages whose arg1 is the HTTP status, arg2 the API status and obj a
 * JSONObject. run adds the access token and SDK version through the subclass's putParam.
 * onPreExecute then builds the request and client and posts START, and the client executes the
 * request. onPostExecute sorts the reply by HTTP status before processEntity reads the "status"
 * field of the JSON body. Subclasses supply the request and how parameters are stored, and gzip
 * bodies are inflated by a response interceptor.
 */
package com.kakao.api;

import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

abstract class KakaoTask implements Runnable {
	/**
	 * Shared by every task instance; the cached pool adds threads as needed, so tasks queued
	 * through execute run in parallel with no ordering between them.
	 */
	protected static ExecutorService execAPI = Executors.newCachedThreadPool();
	/**
	 * Single-thread executors run their tasks one at a time in submission order; KakaoTokenTask
	 * queues its token requests on execAuth.
	 */
	protected static ExecutorService execAuth = Executors.newSingleThreadExecutor();
	protected static ExecutorService execPost = Executors.newSingleThreadExecutor();
	protected static final String DEFAULT_CHARACTER_SET = "UTF-8";
	/**
	 * In milliseconds: onPreExecute gives 10 s to connect and twice that, 20 s, for socket reads.
	 */
	protected static final int HTTP_CLIENT_TIMEOUT = 10000;
	public static final int START = 0;
	public static final int COMPLETE = 1;
	public static final int ERROR = 2;
	protected KakaoResponseHandler responseHandler;
	protected HttpUriRequest request;
	protected DefaultHttpClient httpClient;
	protected String url;

	public enum HttpMethod {
		Get, Post;
	}

	public KakaoTask(KakaoResponseHandler rh) {
		this.responseHandler = rh;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Must run after the parameters are put, because it calls getRequest. It must also run before
	 * httpClient.execute, which uses both fields set here.
	 */
	protected void onPreExecute() throws Exception {
		request = getRequest();
		request.addHeader("Accept-Encoding", "gzip");
		httpClient = getHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_CLIENT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_CLIENT_TIMEOUT * 2);
		responseHandler.sendMessage(Message.obtain(responseHandler, START));
	}

	protected void onPostExecute(HttpResponse httpResponse) throws Exception {
		int httpStatus = httpResponse.getStatusLine().getStatusCode();
		switch (httpStatus) {
		case HttpStatus.SC_OK:
			processEntity(httpStatus, httpResponse.getEntity());
			break;
		case HttpStatus.SC_UNAUTHORIZED:
			try {
				// The 401 body is read as text and passed to getDefaultError; if reading or
				// converting it throws, the catch sends the plain default error. arg2 is -500 in
				// every non-200 branch here.
				responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, KakaoMessage.getDefaultError(EntityUtils.toString(httpResponse.getEntity()))));
			} catch (Exception e) {
				Logger.getInstance().e(e);
				responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, KakaoMessage.getDefaultError()));
			} 
			break;
		default:
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, KakaoMessage.getDefaultError()));
			break;
		}
	}

	protected void processEntity(int httpStatus, HttpEntity httpEntity) throws Exception {
		String lazyJSONStr = EntityUtils.toString(httpEntity);
		Logger.getInstance().d("--- response(" + httpStatus + "): " + lazyJSONStr);
		JSONObject jsonResponse = null;
		try {
			jsonResponse = new JSONObject(lazyJSONStr);
		} catch (Exception e) {
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, -500, KakaoMessage.getDefaultError()));
			return;
		}
		// A missing "status" field counts as -500 and falls to the error branch. Example:
		// {"status":10} gives COMPLETE with arg2 10, and {"status":3} gives ERROR with arg2 3 and
		// the whole JSON as obj.
		int kakaoStatus = jsonResponse.optInt("status", -500);
		switch (kakaoStatus) {
		case 0:
		case 10:
			responseHandler.sendMessage(Message.obtain(responseHandler, COMPLETE, httpStatus, kakaoStatus, jsonResponse));
			break;
		default:
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, httpStatus, kakaoStatus, jsonResponse));
			break;
		}
	}

	public void execute() {
		// Both checks only log and return, so the handler never gets an ERROR message when either
		// fails.
		if (responseHandler == null) {
			Logger.getInstance().e("KakaoResponseHandler is null");
			return;
		}
		if (TextUtils.isEmpty(url)) {
			Logger.getInstance().e("Request URL is null");
			return;
		}
		execAPI.execute(this);
	}

	protected DefaultHttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();

		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
				// Requests built in onPreExecute already carry this header, so it is added only to
				// requests made without it.
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		// Transparently unzip gzip-encoded response bodies
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response, final HttpContext context) {
				final HttpEntity entity = response.getEntity();
				final Header encoding = entity.getContentEncoding();
				if (encoding != null) {
					// Content-Encoding may list several codings; the first element named gzip,
					// compared case-insensitively, wraps the entity once and the loop stops.
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new InflatingEntity(response.getEntity()));
							break;
						}
					}
				}
			}
		});

		return client;
	}

	protected abstract HttpUriRequest getRequest() throws Exception;

	public abstract void putParam(String key, String value);

	public abstract void putParam(String key, int value);

	public abstract void putParam(String key, long value);

	/**
	 * Each getContent call returns a new GZIPInputStream over the wrapped entity's compressed
	 * stream.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The inflated size is unknown and the declared length describes the compressed bytes,
			// so -1 reports the length as unknown to readers such as EntityUtils.
			return -1;
		}
	}

	public void run() {
		try {
			// Added before onPreExecute, because that method calls getRequest to build the request
			// the client sends.
			putParam("access_token", KakaoTokenManager.getInstance().getAccessToken());
			putParam("sdkver", Kakao.SDK_VERSION);
			onPreExecute();
			HttpResponse httpResponse = httpClient.execute(request);
			onPostExecute(httpResponse);
		} catch (Exception e) {
			Logger.getInstance().e(e);
			responseHandler.sendMessage(Message.obtain(responseHandler, ERROR, 0, 0, KakaoMessage.getDefaultError()));
		}
	}
}
