package com.qq.zone;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for the QQ Zone sign-in and posting, for which the app names no SDK. No network is
 * used: authorize() shows a sign-in page in the app's WebView; its confirm link grants a new token
 * with the account's openid and remembers the grant in this stand-in's own preferences, its cancel
 * link cancels. The app keeps what it is granted. post() keeps a post there for a granted token.
 */
public class QZone {
	private static final String URL_AUTHORIZE = "https://graph.qq.com/oauth2.0/authorize";
	private static final String STORE = "qzone_sdk";

	public interface AuthListener {
		/** values: "access_token", "expires_in" (seconds) and "openid". */
		void onComplete(Bundle values);

		void onCancel();
	}

	public static void authorize(WebView view, final AuthListener listener) {
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String to) {
				String action = to.startsWith(URL_AUTHORIZE) ? Uri.parse(to).getQueryParameter("action") : null;
				if ("submit".equals(action)) {
					Bundle values = new Bundle();
					String token = UUID.randomUUID().toString().replace("-", "");
					// Every grant goes to the same fixed openid, whoever confirms; QQ's own
					// sign-in gives the openid of the account that signed in.
					v.getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
							.putString("grant_" + token, "QQ0000000001").commit();
					values.putString("access_token", token);
					values.putString("expires_in", "7776000");
					values.putString("openid", "QQ0000000001");
					listener.onComplete(values);
				} else if ("cancel".equals(action)) {
					listener.onCancel();
				}
				return action != null;
			}
		});
		String url = URL_AUTHORIZE + "?response_type=token&display=mobile";
		view.loadDataWithBaseURL(url, "<html><body><p>QQ空间 请求访问你的帐号</p><p><a href=\"" + url
				+ "&action=submit\">授权</a></p><p><a href=\"" + url + "&action=cancel\">取消</a></p></body></html>",
				"text/html", "utf-8", null);
	}

	/**
	 * Posts the text, with the picture file when picPath is not null, as the account of a token this
	 * stand-in granted. Answers {"id": the new post's id} or, for a token it never granted to that
	 * openid, {"error": ...}. The post is kept as post_ID_text and post_ID_pic (the picture's name).
	 */
	public static String post(Context context, String token, String openid, String text, String picPath) {
		SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
		String granted = store.getString("grant_" + token, null);
		if (granted == null || !granted.equals(openid)) {
			return "{\"error\":\"access token is invalid\"}";
		}
		int id = store.getInt("posts", 0) + 1;
		store.edit().putInt("posts", id).putString("post_" + id + "_text", text)
				.putString("post_" + id + "_pic", picPath == null ? null : new File(picPath).getName()).commit();
		return "{\"id\":" + id + "}";
	}
}
