package com.kakao.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

class KakaoDialog extends Dialog {
	private static final String HOST_NAVIGATE = "navigate";
	private static final String HOST_APPAUTH = "appauth";
	private static final String HOST_CANOPENURL = "canOpenURL";
	private WebView webView;
	private ProgressDialog progressDialog;
	private String url;
	private KakaoResponseHandler loginResponseHandler;
	private String title;

	public KakaoDialog(Context context, KakaoResponseHandler responseHandler) {
		super(context, android.R.style.Theme_Black_NoTitleBar);
		this.loginResponseHandler = responseHandler;
	}

	public KakaoDialog(Context context, KakaoResponseHandler responseHandler, String title) {
		super(context, android.R.style.Theme_Black);
		this.loginResponseHandler = responseHandler;
		this.title = title;
	}

	public KakaoDialog setUrl(String url) {
		this.url = url + "?";
		return this;
	}

	public KakaoDialog addParam(String key, String value) {
		url += key + "=" + value + "&";
		return this;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.title != null && !TextUtils.isEmpty(this.title)) {
			try {
				View title = getWindow().findViewById(android.R.id.title);
				ViewParent titleBar = title.getParent();
				InputStream inputStream = this.getClass().getResourceAsStream("/bg_tab_indicator.png");
				Drawable background = Drawable.createFromStream(inputStream, this.title);
				((View) titleBar).setBackgroundDrawable(background);
			} catch (Exception e) {
				Logger.getInstance().e(e);
			} finally {
				this.setTitle(this.title);
			}
		}
		webView = new WebView(getContext());
		webView.setWebViewClient(new KakaoWebViewClient());
		webView.setWebChromeClient(new KakaoWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.loadUrl(url);
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private boolean canOpenURL(String packageName) {
		PackageManager pm = getContext().getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			if (app.packageName.matches(packageName)) {
				return true;
			}
		}
		return false;
	}

	private class KakaoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {}
			if (uri != null) {
				List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(uri, "UTF-8");
				if (HOST_NAVIGATE.equals(uri.getHost())) {
					for (NameValuePair nameValuePair : nameValuePairs) {
						String name = nameValuePair.getName();
						String value = nameValuePair.getValue();
						if ("title".equals(name)) {
							title = value;
						}
					}
					setTitle(title);
					return true;
				} else if (HOST_APPAUTH.equals(uri.getHost())) {
					JSONObject response = new JSONObject();
					String AccessToken = null;
					String RefreshToken = null;
					for (NameValuePair nameValuePair : nameValuePairs) {
						try {
							String name = nameValuePair.getName();
							String value = nameValuePair.getValue();
							response.put(name, value);
							if ("access_token".equals(name)) {
								AccessToken = value;
							} else if ("refresh_token".equals(name)) {
								RefreshToken = value;
							}
						} catch (JSONException e) {
							Logger.getInstance().w(e.getMessage());
						}
					}
					// only the keys are logged, the values hold the tokens
					Logger.getInstance().d("response(web): " + response.names());
					KakaoTokenManager.getInstance().setAccessToken(AccessToken);
					if (!TextUtils.isEmpty(RefreshToken)) {
						KakaoTokenManager.getInstance().setRefreshToken(RefreshToken);
					}
					KakaoTokenManager.getInstance().notifyTokenChanged();
					if (loginResponseHandler != null) {
						loginResponseHandler.sendMessage(Message.obtain(loginResponseHandler,
								1, 200, 0, response));
					}
					dismiss();
					return true;
				} else if (HOST_CANOPENURL.equals(uri.getHost())) {
					String openId = null;
					String callback = null;
					for (NameValuePair nameValuePair : nameValuePairs) {
						String name = nameValuePair.getName();
						String value = nameValuePair.getValue();
						if ("id".equals(name)) {
							openId = value;
						} else if ("callback".equals(name)) {
							callback = value;
						}
					}
					boolean isOpenable = false;
					if (!TextUtils.isEmpty(openId)) {
						isOpenable = canOpenURL(openId);
					}
					if (!TextUtils.isEmpty(callback)) {
						webView.loadUrl(String.format("javascript:%s(%s)", callback, isOpenable ? "1" : "0"));
						return true;
					}
				}
			}
			if (url.startsWith("market://")) {
				KakaoDialog.this.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressDialog = ProgressDialog.show(KakaoDialog.this.getContext(), null, "Loading...");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			view.loadUrl("about:blank");
			view.clearHistory();
		}
	}

	private class KakaoWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(KakaoDialog.this.getContext()).setMessage(message)
					.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setCancelable(false).create().show();
			return true;
		}

		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			String contentMessage = null;
			String positiveButtonName = null;
			String negativeButtonName = null;
			try {
				JSONObject object = new JSONObject(message);
				contentMessage = object.optString("message");
				positiveButtonName = object.optString("positive");
				negativeButtonName = object.optString("negative");
			} catch (JSONException e) {
				Logger.getInstance().e("JSONException: " + e.getMessage());
				return true;
			} finally {
				contentMessage = TextUtils.isEmpty(contentMessage) ? message : contentMessage;
				positiveButtonName = TextUtils.isEmpty(positiveButtonName) ? getContext().getString(
						android.R.string.ok) : positiveButtonName;
				negativeButtonName = TextUtils.isEmpty(negativeButtonName) ? getContext()
						.getString(android.R.string.cancel) : negativeButtonName;
				new AlertDialog.Builder(KakaoDialog.this.getContext())
						.setMessage(contentMessage)
						.setPositiveButton(positiveButtonName,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNegativeButton(negativeButtonName,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
			}
			return true;
		}

		@TargetApi(8)
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Logger.getInstance().d(
					"KakaoAccountWebView",
					consoleMessage.message() + " -- (" + consoleMessage.lineNumber() + "/"
							+ consoleMessage.sourceId() + ")");
			return true;
		}

		@Override
		@Deprecated
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			Logger.getInstance()
					.d("KakaoAccountWebView",
							message + " -- (" + lineNumber + "/" + sourceID + ")");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else if (loginResponseHandler != null) {
				loginResponseHandler.sendMessage(Message.obtain(loginResponseHandler,
						2, 200, -500,
						KakaoMessage.getErrorCancelByUser()));
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
