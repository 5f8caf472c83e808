/*
 * Shares text and an optional picture to one of three networks. onCreate reads the extras and
 * fills the editor through the overridable layoutId and shareText. share validates the text and
 * sends the user to AuthorizeActivity when the chosen network is unbound; otherwise it runs
 * ShareTask. The task's result decides between a success toast, rebinding and an error message,
 * and a successful bind returns through onActivityResult to retry share.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.renren.api.connect.android.Renren;
import com.qq.zone.QZone;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares a photo (or a video's cover) from the local file in "extra_photo_url" with the text in
 * weibo_post_et, prefilled with "extra_share_content" or the photo_share text.
 * "extra_share_type" is 1 Weibo, 2 QQ Zone, 3 Renren; each network asks to sign in first while
 * unbound. The schedule and game share screens post the same way with their own layout and text.
 */
public class GalleryPhotoShareActivity extends Activity implements View.OnClickListener {
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	private EditText weibo_post_et;
	private ProgressDialog pd;
	private int shareType;
	private String photoPath;
	/**
	 * Written by ShareTask's background work and read in onPostExecute; -1 means no Weibo status
	 * code was caught.
	 */
	private int exceptionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(layoutId());
		// A missing type defaults to 1, Weibo, and any value other than 2 or 3 is also treated as
		// Weibo.
		shareType = getIntent().getIntExtra("extra_share_type", 1);
		photoPath = getIntent().getStringExtra("extra_photo_url");
		findViewById(R.id.btnLeft).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivTitle)).setImageResource(R.drawable.title_transpond);
		findViewById(R.id.btnRight).setOnClickListener(this);
		weibo_post_et = (EditText) findViewById(R.id.weibo_post_et);
		weibo_post_et.setText(shareText());
		// Without a path there is no preview, and ShareTask posts the text alone through
		// update.json.
		if (photoPath != null) {
			((ImageView) findViewById(R.id.iv_img)).setImageBitmap(BitmapFactory.decodeFile(photoPath));
		}
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Subclasses return their own layout, which must still contain the ids looked up in onCreate.
	 */
	protected int layoutId() {
		return R.layout.gallery_photo_share;
	}

	protected String shareText() {
		String content = getIntent().getStringExtra("extra_share_content");
		return content != null ? content : getString(R.string.photo_share);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			share();
			break;
		}
	}

	private void bind() {
		Intent intent = new Intent(this, AuthorizeActivity.class);
		intent.putExtra("extra_bind_from", shareType == 2 ? "bind_qq" : shareType == 3 ? "bind_renren" : "bind_weibo");
		// RESULT_OK for request 11 shares again.
		startActivityForResult(intent, 11);
	}

	private void share() {
		String content = weibo_post_et.getText().toString().trim();
		if (Utils.isBlank(content)) {
			Toast.makeText(this, R.string.weibo_content_is_empty, Toast.LENGTH_LONG).show();
		} else if (Utils.stringLengthIsOverByNum(content, 140)) {
			Toast.makeText(this, R.string.weibo_content_too_long, Toast.LENGTH_LONG).show();
		} else if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		} else if (!(shareType == 2 ? SharedPref.checkQQBind(this) : shareType == 3 ? new Renren(this).isSessionKeyValid()
				: SharedPref.checkWeiboBind(this))) {
			// Nothing is sent now; the typed text stays in the editor for the retry.
			bind();
		} else {
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.publish));
			}
			pd.show();
			new ShareTask(content).execute();
		}
	}

	/*
	 * 分享到新浪微博: statuses/upload.json with the picture, statuses/update.json without one. QQ Zone
	 * and Renren post through their SDKs, which answer the same way.
	 */
	class ShareTask extends AsyncTask<Void, Void, JSONObject> {
		String content;

		ShareTask(String content) {
			this.content = content;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Reset on each run so that a status code from an earlier failed attempt cannot steer
			// this result.
			exceptionCode = -1;
			try {
				// QQ Zone and Renren return from these branches, or return null when their reply
				// does not parse; only Weibo continues past this block.
				if (shareType == 2) {
					return new JSONObject(QZone.post(GalleryPhotoShareActivity.this, SharedPref.getQQAccessToken(GalleryPhotoShareActivity.this),
							SharedPref.getQQOpenid(GalleryPhotoShareActivity.this), content, photoPath));
				} else if (shareType == 3) {
					return new JSONObject(new Renren(GalleryPhotoShareActivity.this).post(content, photoPath));
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(GalleryPhotoShareActivity.this, Utils.getExceptionInfo(e));
				return null;
			}
			// The singleton is configured from SharedPref on every post rather than relying on
			// state left by AuthorizeActivity.
			Weibo weibo = Weibo.getInstance();
			weibo.setupConsumerConfig(WEIBO_APP_KEY, WEIBO_APP_SECRET);
			AccessToken accessToken = new AccessToken(SharedPref.getWeiboAccessToken(GalleryPhotoShareActivity.this), WEIBO_APP_SECRET);
			accessToken.setExpiresIn(SharedPref.getWeiboExpiresIn(GalleryPhotoShareActivity.this));
			weibo.setAccessToken(accessToken);
			WeiboParameters bundle = new WeiboParameters();
			bundle.add("source", Weibo.getAppKey());
			bundle.add("status", content);
			String url = "https://api.weibo.com/2/statuses/update.json";
			// A picture both switches the endpoint and adds the pic parameter holding the local
			// file path.
			if (photoPath != null) {
				bundle.add("pic", photoPath);
				url = "https://api.weibo.com/2/statuses/upload.json";
			}
			try {
				return new JSONObject(weibo.request(GalleryPhotoShareActivity.this, url, bundle, "POST", weibo.getAccessToken()));
			} catch (WeiboException e) {
				MobclickAgent.reportError(GalleryPhotoShareActivity.this, Utils.getExceptionInfo(e));
				// The Weibo status code is kept for onPostExecute; a JSONException leaves it at
				// -1, which shows the generic failure.
				exceptionCode = e.getStatusCode();
			} catch (JSONException e) {
				MobclickAgent.reportError(GalleryPhotoShareActivity.this, Utils.getExceptionInfo(e));
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// pd is always created in share before the task starts, so it is not null here.
			pd.dismiss();
			// For all three networks, success means the reply parsed and has a non-null id field.
			if (result != null && !result.isNull("id")) {
				Toast.makeText(GalleryPhotoShareActivity.this, R.string.send_sucess, Toast.LENGTH_LONG).show();
				finish();
			} else if (exceptionCode == 21301) {
				bind();
				Toast.makeText(GalleryPhotoShareActivity.this, R.string.weibo_auth_faild, Toast.LENGTH_LONG).show();
			} else if (exceptionCode == 21321) {
				bind();
				Toast.makeText(GalleryPhotoShareActivity.this, R.string.weibo_over_the_unaudited, Toast.LENGTH_LONG).show();
			} else if (exceptionCode == 20019 || exceptionCode == 20017) {
				Toast.makeText(GalleryPhotoShareActivity.this, R.string.weibo_repeat_content, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GalleryPhotoShareActivity.this, R.string.send_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled bind ends here with nothing sent, and the text stays in the editor.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			share();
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
