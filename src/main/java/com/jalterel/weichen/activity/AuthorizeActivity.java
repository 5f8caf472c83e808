/*
 * Runs one network's sign-in inside the embedded WebView and records the granted token. onCreate
 * picks the SDK from the extra and passes it an AuthDialogListener. The listener's callbacks store
 * the result and end the screen.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.util.SharedPref;
import com.renren.api.connect.android.Renren;
import com.qq.zone.QZone;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

/**
 * Binds the account that "extra_bind_from" names (bind_weibo, bind_qq or bind_renren): the
 * network's sign-in page runs in weibo_webview. Once the user grants access, the token is stored
 * (SharedPref.setWeiboInfo or setQQInfo; Renren keeps its own session) and the screen ends with
 * RESULT_OK; cancelling or going back ends it with RESULT_CANCELED.
 */
public class AuthorizeActivity extends Activity implements View.OnClickListener {
	/**
	 * Also used as the secret of the AccessToken built in onComplete.
	 */
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	private String bindFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorize);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		((ImageView) findViewById(R.id.ivTitle)).setImageResource(R.drawable.title_bind);
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		// A missing extra is null, which matches neither check below and so falls through to the
		// Weibo sign-in.
		bindFrom = getIntent().getStringExtra("extra_bind_from");
		WebView webView = (WebView) findViewById(R.id.weibo_webview);
		if ("bind_qq".equals(bindFrom)) {
			QZone.authorize(webView, new AuthDialogListener());
		} else if ("bind_renren".equals(bindFrom)) {
			new Renren(this).authorize(webView, new AuthDialogListener());
		} else {
			// The Weibo singleton is configured with key and secret here before authorize; the
			// share screen configures it again before posting.
			Weibo weibo = Weibo.getInstance();
			weibo.setupConsumerConfig(WEIBO_APP_KEY, WEIBO_APP_SECRET);
			weibo.authorize(webView, new AuthDialogListener());
		}
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLeft) {
			finish();
		}
	}

	/**
	 * Stores the token, expires_in and the current time in millis, the form checkWeiboBind and checkQQBind read.
	 */
	class AuthDialogListener implements WeiboDialogListener, QZone.AuthListener, Renren.AuthListener {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			// Taken at completion, so it marks when the token was granted.
			String now = String.valueOf(System.currentTimeMillis());
			// QQ also needs the openid, which the share screen later passes to QZone.post.
			if ("bind_qq".equals(bindFrom)) {
				SharedPref.setQQInfo(AuthorizeActivity.this, token, expires_in, values.getString("openid"), now);
			} else if (!"bind_renren".equals(bindFrom)) {
				SharedPref.setWeiboInfo(AuthorizeActivity.this, token, expires_in, now);
				// Sets the token on the Weibo singleton too, so the singleton matches what was
				// just stored.
				AccessToken accessToken = new AccessToken(token, WEIBO_APP_SECRET);
				accessToken.setExpiresIn(expires_in);
				Weibo.getInstance().setAccessToken(accessToken);
			}
			// RESULT_OK is the only result ever set; every other path finishes with the default
			// RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onError(DialogError e) {
			// A failure shows a toast and finishes, so the caller sees only RESULT_CANCELED and
			// keeps the old binding state.
			Toast.makeText(AuthorizeActivity.this, R.string.weibo_auth_faild, Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		public void onCancel() {
			finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(AuthorizeActivity.this, R.string.weibo_auth_faild, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
