package com.qq.zone;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.UUID;

/**
 * Stand-in for the QQ Zone sign-in, for which the app names no SDK. No network is used:
 * authorize() shows a sign-in page in the app's WebView; its confirm link grants a new token with
 * the account's openid, its cancel link cancels. The app keeps what it is granted.
 */
public class QZone {
	private static final String URL_AUTHORIZE = "https://graph.qq.com/oauth2.0/authorize";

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
					values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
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
}
