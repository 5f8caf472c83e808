package com.renren.api.connect.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the Renren connect SDK (the library whose resources the app carries), which keeps
 * its session itself. No network is used: authorize() shows a sign-in page in the app's WebView;
 * its confirm link stores a new session in the SDK's own preferences, its cancel link cancels;
 * logout() drops the session. post() keeps a post, in preferences of its own, while the session
 * holds.
 */
public class Renren {
	private static final String URL_AUTHORIZE = "https://graph.renren.com/oauth/authorize";
	private static final long EXPIRES_IN_MS = 30L * 24 * 3600 * 1000;
	private final SharedPreferences store;
	private final SharedPreferences posts;

	public interface AuthListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public Renren(Context context) {
		store = context.getSharedPreferences("renren_sdk_session", Context.MODE_PRIVATE);
		posts = context.getSharedPreferences("renren_sdk_posts", Context.MODE_PRIVATE);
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
					// The expiry is always 30 days from now in this stub; the SDK takes it from
					// the expires_in the server sends back.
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

	/**
	 * Publishes the text, as a photo's caption when picPath is not null, for the session this SDK
	 * granted. Answers {"id": the new post's id} or, with no session or an expired one, {"error": ...}.
	 * The post is kept as post_ID_text and post_ID_pic (the picture's name).
	 */
	public String post(String text, String picPath) {
		if (!isSessionKeyValid()) {
			return "{\"error\":\"session key is invalid\"}";
		}
		int id = posts.getInt("posts", 0) + 1;
		posts.edit().putInt("posts", id).putString("post_" + id + "_text", text)
				.putString("post_" + id + "_pic", picPath == null ? null : new File(picPath).getName()).commit();
		return "{\"id\":" + id + "}";
	}
}
