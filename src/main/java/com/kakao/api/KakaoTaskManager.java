/*
 * Sends API requests, image and file uploads, and OAuth token requests, wrapping the caller's
 * KakaoResponseHandler in an inner handler that relays START, COMPLETE and ERROR messages back to
 * it. A missing access token or a 401 reply routes through refreshAccessToken, whose token task
 * stores the new tokens and then reissues the same request with isRetry true. A 401 on that retry
 * logs the user out instead of refreshing again. requestAccessToken exchanges a stored
 * authorization code for tokens. API calls go to a cached pool and token calls to a single-thread
 * executor.
 */
package com.kakao.api;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import com.kakao.api.KakaoTask.HttpMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTaskManager {
	/**
	 * Separate from KakaoTask's executors. Tasks are queued here with execute directly, so they
	 * skip KakaoTask.execute's null-handler and empty-URL checks.
	 */
	protected static ExecutorService execAPI = Executors.newCachedThreadPool();
	/**
	 * One worker, so token refreshes and code exchanges run strictly one after another in
	 * submission order.
	 */
	protected static ExecutorService execAuth = Executors.newSingleThreadExecutor();

	/**
	 * method picks KakaoGetTask or KakaoPostTask. graph is compared against UriManager URIs in
	 * onComplete and turned into the full URL by getKakaoApiUrl. pairs may be null for a request
	 * with no parameters.
	 */
	public static void request(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final ArrayList<NameValuePair> pairs, final boolean isRetry) {
		// With no access token, the first call goes straight to a refresh; the refresh then
		// reissues this request with isRetry true, which is sent as it is and never refreshes again.
		if (!isRetry && TextUtils.isEmpty(KakaoTokenManager.getInstance().getAccessToken())) {
			refreshAccessToken(method, graph, thirdPartyResponseHandler, pairs);
		} else {
			Logger.getInstance().d("--- requst(" + method + "): " + graph);

			// Each request gets its own wrapper, which captures isRetry and the arguments needed
			// for a later retry; the caller sees only the messages this wrapper forwards.
			KakaoResponseHandler apiResponseHandler = new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
				@Override
				public void onStart() {
					super.onStart();
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.START));
				}

				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					// Example: an expired token gives a 401, the refresh succeeds, and the request
					// is retried with isRetry true. If that retry also gets a 401, the session is
					// cleared and ERROR 401 reaches the caller.
					if (httpStatus == 401) {
						if (isRetry == false) {
							refreshAccessToken(method, graph, thirdPartyResponseHandler, pairs);
						} else {
							KakaoTokenManager.getInstance().logout();
							thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
						}
					} else {
						thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
					}
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					// These results are cached as they pass: the domain, and the caching interval in
					// ms, which decides how long the friends cache is used.
					if (graph.equals(UriManager.getJSONURI("users", "me"))) {
						if (jsonObj.has("domain")) {
							SharedUtil.getInstance().putApiDomain(jsonObj.optString("domain"));
						}
						if (jsonObj.has("caching_interval")) {
							SharedUtil.getInstance().putCachingInterval(jsonObj.optLong("caching_interval"));
						}
					} else if (graph.equals(UriManager.getJSONURI("friends"))) {
						// If sorting throws, the unsorted response is cached and delivered
						// instead.
						try {
							jsonObj = KakaoUtil.sortFriends(jsonObj);
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
						SharedUtil.getInstance().putFriendsCache(jsonObj);
					}
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonObj));
				}
			};

			KakaoTask task;
			if (method == HttpMethod.Get) {
				task = new KakaoGetTask(apiResponseHandler);
			} else {
				task = new KakaoPostTask(apiResponseHandler);
			}

			task.setUrl(UriManager.getKakaoApiUrl(graph));

			// Each value goes through putParam(String, String); run adds access_token and sdkver
			// later, on the worker thread.
			if (pairs != null) {
				for (NameValuePair pair : pairs) {
					task.putParam(pair.getName(), pair.getValue());
				}
			}

			execAPI.execute(task);
		}
	}

	public static void request(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final Bitmap image, final boolean isRetry) {
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getAccessToken())) {
			refreshAccessToken(method, graph, thirdPartyResponseHandler, image);
		} else {
			Logger.getInstance().d("--- requst(" + method + "): " + graph);

			// Upload replies are forwarded unchanged, with none of the caching the pairs overload
			// does.
			KakaoFileTask task = new KakaoFileTask(new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					if (httpStatus == 401) {
						if (isRetry == false) {
							refreshAccessToken(method, graph, thirdPartyResponseHandler, image);
						} else {
							KakaoTokenManager.getInstance().logout();
							thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
						}
					} else {
						thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
					}
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonObj));
				}
			});

			// The bitmap is sent under the name "upload" to the URL from getKakaoKageUrl rather
			// than the API URL. Its third argument is the client id plus ".jpg".
			task.setUrl(UriManager.getKakaoKageUrl(graph));
			task.putParam("upload", image, KakaoTokenManager.getInstance().getClientId() + ".jpg");

			execAPI.execute(task);
		}
	}

	public static void request(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final File file, final boolean isRetry) {
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getAccessToken())) {
			refreshAccessToken(method, graph, thirdPartyResponseHandler, file);
		} else {
			Logger.getInstance().d("--- requst(" + method + "): " + graph);

			KakaoFileTask task = new KakaoFileTask(new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					if (httpStatus == 401) {
						if (isRetry == false) {
							refreshAccessToken(method, graph, thirdPartyResponseHandler, file);
						} else {
							KakaoTokenManager.getInstance().logout();
							thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
						}
					} else {
						thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
					}
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonObj));
				}
			});

			task.setUrl(UriManager.getKakaoKageUrl(graph));
			// Passes "image/jpeg" as the third putParam argument, where the bitmap overload passes
			// a file name.
			task.putParam("upload", file, "image/jpeg");

			execAPI.execute(task);
		}
	}

	/**
	 * These overloads fix which one of pairs, image and file is set, so the six-argument version
	 * retries through the matching request overload.
	 */
	public static void refreshAccessToken(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final ArrayList<NameValuePair> pairs) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, pairs, null, null);
	}

	public static void refreshAccessToken(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final Bitmap image) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, null, image, null);
	}

	public static void refreshAccessToken(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final File file) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, null, null, file);
	}

	/**
	 * Only one of pairs, image and file is expected to be non-null; the first non-null one, in
	 * that order, chooses which request overload is retried. With none, the request had no
	 * parameters and is retried as such.
	 */
	public static void refreshAccessToken(final HttpMethod method, final String graph, final KakaoResponseHandler thirdPartyResponseHandler, final ArrayList<NameValuePair> pairs, final Bitmap image, final File file) {
		// With no refresh token no refresh can be made, so the session is cleared and the caller
		// gets ERROR 401 with -400, the same API status KakaoTokenTask uses for invalid_grant.
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getRefreshToken())) {
			KakaoTokenManager.getInstance().logout();
			thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, 401, -400, KakaoMessage.getInvalidGrant()));
			return;
		}

		Logger.getInstance().d("--- request(RefreshToken)");

		KakaoTokenTask task = new KakaoTokenTask(new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
				// A 400 is a parsed grant error from KakaoTokenTask, which has already logged out
				// on invalid_grant; it goes to the caller as the final answer. Any other failure,
				// such as an exception giving status 0, still retries the original request once
				// with isRetry true and no new tokens, so a 401 then ends in logout.
				switch (httpStatus) {
				case HttpStatus.SC_BAD_REQUEST:
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));
					break;
				default:
					if (pairs != null) {
						request(method, graph, thirdPartyResponseHandler, pairs, true);
					} else if (image != null) {
						request(method, graph, thirdPartyResponseHandler, image, true);
					} else if (file != null) {
						request(method, graph, thirdPartyResponseHandler, file, true);
					} else {
						request(method, graph, thirdPartyResponseHandler, pairs, true);
					}
					break;
				}
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
				String accessToken = jsonObj.optString("access_token");
				String refreshToken = jsonObj.optString("refresh_token");

				// optString gives "" for a missing field, so the access token is always replaced,
				// even by an empty string. The refresh token is kept unless the reply holds a new
				// non-empty one.
				KakaoTokenManager.getInstance().setAccessToken(accessToken);
				if (!TextUtils.isEmpty(refreshToken)) {
					KakaoTokenManager.getInstance().setRefreshToken(refreshToken);
				}
				KakaoTokenManager.getInstance().notifyTokenChanged();

				// The tokens are stored before the retry because run reads the access token when
				// the retried task executes. isRetry true makes a further 401 log out instead of
				// refreshing again.
				if (pairs != null) {
					request(method, graph, thirdPartyResponseHandler, pairs, true);
				} else if (image != null) {
					request(method, graph, thirdPartyResponseHandler, image, true);
				} else if (file != null) {
					request(method, graph, thirdPartyResponseHandler, file, true);
				} else {
					request(method, graph, thirdPartyResponseHandler, pairs, true);
				}
			}
		});

		task.setUrl(UriManager.getKakaoAuthOauthTokenUrl());
		task.putParam("grant_type", "refresh_token");
		task.putParam("client_id", KakaoTokenManager.getInstance().getClientId());
		task.putParam("client_secret", KakaoTokenManager.getInstance().getClientSecret());
		task.putParam("refresh_token", KakaoTokenManager.getInstance().getRefreshToken());

		// Each 401 starts its own refresh task; on this single worker they run one after another
		// rather than at once.
		execAuth.execute(task);
	}

	/**
	 * Exchanges the stored authorization code for tokens; on COMPLETE the caller's handler
	 * receives the token JSON.
	 */
	public static void requestAccessToken(final KakaoResponseHandler thirdPartyResponseHandler) {
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getAuthorizationCode())) {
			// An empty code fails at once with status 0 and -500, before any network call.
			thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, 0, -500, KakaoMessage.getDefaultError("Authorization code is null.")));
			return;
		}

		Logger.getInstance().d("--- request(AccessToken)");

		KakaoTokenTask task = new KakaoTokenTask(new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
			@Override
			public void onStart() {
				super.onStart();
				// Calls the caller's onStart directly, where the API wrapper posts a START message
				// instead.
				thirdPartyResponseHandler.onStart();
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
				String accessToken = jsonObj.optString("access_token");
				String refreshToken = jsonObj.optString("refresh_token");

				KakaoTokenManager.getInstance().setAccessToken(accessToken);
				if (!TextUtils.isEmpty(refreshToken)) {
					KakaoTokenManager.getInstance().setRefreshToken(refreshToken);
				}
				KakaoTokenManager.getInstance().notifyTokenChanged();

				thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.COMPLETE, httpStatus, kakaoStatus, jsonObj));

				// The code is removed after the caller is notified, on error as well as success,
				// so a later exchange needs a new code.
				SharedUtil.getInstance().removeAuthorizationCode();
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject jsonObj) {
				thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.ERROR, httpStatus, kakaoStatus, jsonObj));

				SharedUtil.getInstance().removeAuthorizationCode();
			}
		});

		task.setUrl(UriManager.getKakaoAuthOauthTokenUrl());
		task.putParam("grant_type", "authorization_code");
		task.putParam("client_id", KakaoTokenManager.getInstance().getClientId());
		task.putParam("client_secret", KakaoTokenManager.getInstance().getClientSecret());
		// The OAuth 2.0 authorization-code grant requires the same redirect_uri that was used to
		// obtain the code.
		task.putParam("redirect_uri", KakaoTokenManager.getInstance().getRedirectUri());
		task.putParam("code", KakaoTokenManager.getInstance().getAuthorizationCode());

		execAuth.execute(task);
	}
}
