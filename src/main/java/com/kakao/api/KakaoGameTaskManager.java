/*
 * Sends game API requests and relays their start, error and completion to the caller's handler as
 * Message objects. When no access token is stored it first refreshes it, and it refreshes again
 * after a 401 on a first attempt. request builds a GET or POST task, and the wrapping handler
 * updates leaderboard data in SharedUtil according to the exact graph URI called.
 * refreshAccessToken posts a refresh_token grant on the auth executor, stores the returned tokens
 * and replays the original call with isRetry true. A replayed request in this class never
 * refreshes again, so repeated 401s end in logout rather than a loop.
 */
package com.kakao.api;

import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoGameTaskManager extends KakaoTaskManager {
	/**
	 * isRetry is false for a caller's first attempt. With it false and no stored access token, the
	 * call is routed through refreshAccessToken, which calls back here with isRetry true.
	 */
	public static void request(KakaoTask.HttpMethod method, String graph, final KakaoResponseHandler thirdPartyResponseHandler,
			final ArrayList<NameValuePair> pairs, final boolean isRetry) {
		if (!isRetry && TextUtils.isEmpty(KakaoTokenManager.getInstance().getAccessToken())) {
			refreshAccessToken(method, graph, thirdPartyResponseHandler, pairs);
		} else {
			Logger.getInstance().d("--- requstGameApi(" + method + "): " + graph);
			final String finalGraph = graph;
			final KakaoTask.HttpMethod finalMethod = method;
			// The wrapper sees every response before the caller does, so cache side effects happen
			// before the caller's COMPLETE message is sent.
			KakaoResponseHandler apiResponseHandler = new KakaoResponseHandler(thirdPartyResponseHandler.getContext()) {
				@Override
				public void onStart() {
					super.onStart();
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler, KakaoTask.START));
				}

				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject responseContent) {
					// A 401 on a first attempt triggers a token refresh and replay. On a replayed
					// attempt the session is logged out and the error is forwarded instead.
					if (httpStatus == 401) {
						if (!isRetry) {
							KakaoGameTaskManager.refreshAccessToken(finalMethod, finalGraph, thirdPartyResponseHandler, pairs);
						} else {
							KakaoTokenManager.getInstance().logout();
							thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler,
									KakaoTask.ERROR, httpStatus, kakaoStatus, responseContent));
						}
					} else {
						thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler,
								KakaoTask.ERROR, httpStatus, kakaoStatus, responseContent));
					}
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject responseContent) {
					// Each branch compares the requested graph with a UriManager JSON URI, so only
					// exact matches touch the cache. Any other graph goes straight to COMPLETE
					// unchanged.
					if (finalGraph.equals(UriManager.getJSONURI("user"))) {
						// Only user_id is copied into the stored "me" record. A JSONException is
						// logged and the remaining fields are still processed.
						if (responseContent.has("user_id")) {
							try {
								JSONObject meInfo = new JSONObject();
								meInfo.put("user_id",
										responseContent.getString("user_id"));
								SharedUtil.getInstance().putLeaderboardMe(meInfo);
							} catch (JSONException e) {
								Logger.getInstance().e(e);
							}
						}
						// A response without api_domain clears the stored domain rather than
						// leaving the previous one in place.
						if (responseContent.has("api_domain")) {
							SharedUtil.getInstance().putLeaderboardApiDomain(
									responseContent.optString("api_domain"));
						} else {
							SharedUtil.getInstance().removeLeaderboardApiDomain();
						}
						if (responseContent.has("friends_cache_expire_in")) {
							SharedUtil.getInstance().putLeaderboardCachingInterval(
									responseContent.optLong("friends_cache_expire_in"));
						}
						if (responseContent.has("server_time")) {
							long serverTime = responseContent.optLong("server_time");
							// server_time is multiplied by 1000 before subtracting the local clock
							// in milliseconds. For example, server_time 1000 with a local clock of
							// 999500 ms stores a difference of +500.
							long serverTimeDiff = 1000l * serverTime - System.currentTimeMillis();
							SharedUtil.getInstance().putLeaderboardServerTimeDiff(serverTimeDiff);
							Logger.getInstance().d(
									"serverTime:" + 1000l * serverTime + " currentTime:" + System.currentTimeMillis()
											+ " serverTimeDiff:" + serverTimeDiff);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("user", "delete"))) {
						SharedUtil.getInstance().removeAllLeaderboardCache();
					} else if (finalGraph.equals(UriManager.getJSONURI("messages", "game"))) {
						try {
							JSONObject updateInfo = new JSONObject();
							updateInfo.put("last_message_sent_at",
									responseContent.optString("message_sent_at"));
							JSONObject item = null;
							Logger.getInstance().d("messages:" + responseContent.optString("receiver_id"));
							String receiverId = responseContent.optString("receiver_id");
							// optString yields an empty string for a missing receiver_id, so the
							// length check skips the cache write. Only that receiver's entry gets
							// the new last_message_sent_at.
							if (receiverId != null && receiverId.length() > 0) {
								item = KakaoGameUtil.updateLeaderboardCache(receiverId, updateInfo);
								SharedUtil.getInstance().putLeaderboardCache(item);
							}
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("messages", "invite"))) {
						try {
							JSONObject updateInfo = new JSONObject();
							updateInfo.put("last_message_sent_at",
									responseContent.optString("message_sent_at"));
							JSONObject item = null;
							Logger.getInstance().d("invite:" + responseContent.optString("receiver_id"));
							String receiverId = responseContent.optString("receiver_id");
							if (receiverId != null && receiverId.length() > 0) {
								item = KakaoGameUtil.updateLeaderboardCache(receiverId, updateInfo);
								SharedUtil.getInstance().putLeaderboardCache(item);
							}
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("friends"))) {
						try {
							// The friend list is sorted before caching. The cached and updated
							// times are set only when putLeaderboardCache reports success.
							responseContent = KakaoGameUtil.sortLeaderboard(responseContent);
							if (SharedUtil.getInstance().putLeaderboardCache(responseContent)) {
								SharedUtil.getInstance().putLeaderboardCachedTime();
								SharedUtil.getInstance().putLeaderboardUpdatedTime();
							}
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("friends", "scores"))) {
						try {
							// The scores response is merged by updateAppFriends. Unlike the full
							// friends fetch, only the updated time is refreshed and the cached
							// time is left as it was.
							responseContent = KakaoGameUtil.updateAppFriends(responseContent);
							if (SharedUtil.getInstance().putLeaderboardCache(responseContent)) {
								SharedUtil.getInstance().putLeaderboardUpdatedTime();
							}
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("user", "use_heart"))) {
						// The token stored after use_heart stays until a later update_result call
						// removes it.
						if (responseContent.has("update_token")) {
							try {
								SharedUtil.getInstance().putLeaderboardUpdateToken(
										responseContent.optString("update_token"));
							} catch (Exception e) {
								Logger.getInstance().e(e);
							}
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("user", "update_result"))) {
						SharedUtil.getInstance().removeLeaderboardUpdateToken();
					} else if (finalGraph.equals(UriManager.getJSONURI("user", "block_message"))) {
						try {
							JSONObject updateInfo = new JSONObject();
							updateInfo.put("block_message", responseContent.optBoolean("block_message"));
							SharedUtil.getInstance().putLeaderboardCache(
									KakaoGameUtil.updateLeaderboardCache(responseContent.optString("user_id"), updateInfo));
						} catch (JSONException e) {
							Logger.getInstance().e(e);
						}
					} else if (finalGraph.equals(UriManager.getJSONURI("game"))) {
						// optString returns an empty string when the field is absent, and that
						// empty value is stored.
						String nextScoreResetTime = responseContent.optString("next_score_reset_time");
						SharedUtil.getInstance().putLeaderboardNextScoreResetTime(nextScoreResetTime);
					}
					// For the friends and scores graphs, the object forwarded is the sorted or
					// merged result, not the raw server body.
					thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler,
							KakaoTask.COMPLETE, httpStatus, kakaoStatus, responseContent));
				}
			};
			KakaoTask apiTask;
			// Every method other than Get is sent as a POST task.
			if (method == KakaoTask.HttpMethod.Get) {
				apiTask = new KakaoGetTask(apiResponseHandler);
			} else {
				apiTask = new KakaoPostTask(apiResponseHandler);
			}
			apiTask.setUrl(UriManager.getKakaoGameApiUrl(graph));
			// With null pairs the task is sent without parameters.
			if (pairs != null) {
				for (NameValuePair pair : pairs) {
					apiTask.putParam(pair.getName(), pair.getValue());
				}
			}
			execAPI.execute(apiTask);
		}
	}

	/**
	 * The overloads differ only in which of pairs, image or file is non-null. That argument
	 * decides which request variant is replayed after the refresh.
	 */
	public static void refreshAccessToken(KakaoTask.HttpMethod method, String graph,
			final KakaoResponseHandler thirdPartyResponseHandler, final ArrayList<NameValuePair> pairs) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, pairs, null, null);
	}

	public static void refreshAccessToken(KakaoTask.HttpMethod method, String graph,
			final KakaoResponseHandler thirdPartyResponseHandler, final Bitmap image) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, null, image, null);
	}

	public static void refreshAccessToken(KakaoTask.HttpMethod method, String graph,
			final KakaoResponseHandler thirdPartyResponseHandler, final File file) {
		refreshAccessToken(method, graph, thirdPartyResponseHandler, null, null, file);
	}

	public static void refreshAccessToken(final KakaoTask.HttpMethod method, final String graph,
			final KakaoResponseHandler thirdPartyResponseHandler, final ArrayList<NameValuePair> pairs,
			final Bitmap image, final File file) {
		Logger.getInstance().e("########################################");
		Logger.getInstance().e("KakaoGameTaskManager");
		// Without a refresh token no network call is made. The session is logged out and the
		// caller gets 401 with kakao status -400 and the invalid-grant message.
		if (TextUtils.isEmpty(KakaoTokenManager.getInstance().getRefreshToken())) {
			KakaoTokenManager.getInstance().logout();
			thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler,
					KakaoTask.ERROR, HttpStatus.SC_UNAUTHORIZED,
					-400, KakaoMessage.getInvalidGrant()));
		} else {
			Logger.getInstance().d("--- request(RefreshToken)");
			KakaoResponseHandler tokenResponseHandler = new KakaoResponseHandler(
					thirdPartyResponseHandler.getContext()) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject responseContent) {
					// A 400 from the token endpoint is reported and the original request is
					// dropped. Any other failure still replays the request with isRetry true.
					switch (httpStatus) {
					case 400:
						thirdPartyResponseHandler.sendMessage(Message.obtain(thirdPartyResponseHandler,
								KakaoTask.ERROR, httpStatus, kakaoStatus, responseContent));
						break;
					default:
						// Replay order is pairs, then image, then file. With all three null, the
						// game request is replayed with null pairs, so it is sent without
						// parameters.
						if (pairs != null) {
							KakaoGameTaskManager.request(method, graph, thirdPartyResponseHandler, pairs, true);
						} else if (image != null) {
							KakaoTaskManager.request(method, graph, thirdPartyResponseHandler, image, true);
						} else if (file != null) {
							KakaoTaskManager.request(method, graph, thirdPartyResponseHandler, file, true);
						} else {
							KakaoGameTaskManager.request(method, graph, thirdPartyResponseHandler, pairs, true);
						}
						break;
					}
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject responseContent) {
					// The access token is always overwritten, with an empty string if the field is
					// missing. The refresh token is replaced only when a non-empty one is
					// returned.
					String accessToken = responseContent.optString("access_token");
					String refreshToken = responseContent.optString("refresh_token");
					KakaoTokenManager.getInstance().setAccessToken(accessToken);
					if (!TextUtils.isEmpty(refreshToken)) {
						KakaoTokenManager.getInstance().setRefreshToken(refreshToken);
					}
					// Listeners are notified only after both tokens have been stored, so they
					// never see a half-updated pair.
					KakaoTokenManager.getInstance().notifyTokenChanged();
					if (pairs != null) {
						KakaoGameTaskManager.request(method, graph, thirdPartyResponseHandler, pairs, true);
					} else if (image != null) {
						KakaoTaskManager.request(method, graph, thirdPartyResponseHandler, image, true);
					} else if (file != null) {
						KakaoTaskManager.request(method, graph, thirdPartyResponseHandler, file, true);
					} else {
						KakaoGameTaskManager.request(method, graph, thirdPartyResponseHandler, pairs, true);
					}
				}
			};
			KakaoTokenTask tokenTask = new KakaoTokenTask(tokenResponseHandler);
			tokenTask.setUrl(UriManager.getKakaoAuthOauthTokenUrl());
			// The refresh token is read from the token manager when the task is built. It is the
			// same value checked for emptiness above.
			tokenTask.putParam("grant_type", "refresh_token");
			tokenTask.putParam("client_id", KakaoTokenManager.getInstance().getClientId());
			tokenTask.putParam("client_secret", KakaoTokenManager.getInstance().getClientSecret());
			tokenTask.putParam("refresh_token", KakaoTokenManager.getInstance().getRefreshToken());
			// Token calls run on execAuth, separately from the execAPI executor used for game
			// requests.
			execAuth.execute(tokenTask);
		}
	}
}
