package com.meltavex.api.connect.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

/**
 * Stand-in for the Renren connect SDK (the library whose resources the app carries), which keeps
 * its session itself. No network is used: authorize() shows a sign-in page in the app's WebView;
 * its confirm link stores a new session in the SDK's own preferences, its cancel link cancels;
 * logout() drops the session.
 */
public class Renren {
	private static final String URL_AUTHORIZE = "https://graph.renren.com/oauth/authorize";
	private static final long EXPIRES_IN_MS = 30L * 24 * 3600 * 1000;
	private final SharedPreferences store;

	public interface AuthListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public Renren(Context context) {
		store = context.getSharedPreferences("renren_sdk_session", Context.MODE_PRIVATE);
	}

	public boolean isSessionKeyValid() {
		return store.getString("session_key", null) != null && store.getLong("expires_at", 0) > System.currentTimeMillis();
	}

	public void logout() {
		store.edit().clear().commit();
	}

	public void authorize(WebView view, final AuthListener listener) {
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String to) {
				String action = to.startsWith(URL_AUTHORIZE) ? Uri.parse(to).getQueryParameter("action") : null;
				if ("submit".equals(action)) {
					store.edit().putString("session_key", UUID.randomUUID().toString())
							.putLong("expires_at", System.currentTimeMillis() + EXPIRES_IN_MS).commit();
					listener.onComplete(new Bundle());
				} else if ("cancel".equals(action)) {
					listener.onCancel();
				}
				return action != null;
			}
		});
		String url = URL_AUTHORIZE + "?response_type=token&display=touch";
		view.loadDataWithBaseURL(url, "<html><body><p>人人网 请求访问你的帐号</p><p><a href=\"" + url
				+ "&action=submit\">授权</a></p><p><a href=\"" + url + "&action=cancel\">取消</a></p></body></html>",
				"text/html", "utf-8", null);
	}
}
