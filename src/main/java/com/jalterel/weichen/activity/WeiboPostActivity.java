/*
 * Lets the user repost or comment on a Weibo status passed in the launching intent. onCreate reads
 * the post type and the status, and findView sets the title image and any prefilled text. The
 * right button runs postContentToWeibo, which checks the input and starts WeiboPostTask. The task
 * posts on a background thread and leaves a status code in the shared exceptionCode field, which
 * onPostExecute reads to choose a message. Two of those codes open AuthorizeActivity, and a
 * successful result from it resubmits the post.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.bean.WeiboBean;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboPostActivity extends Activity implements View.OnClickListener {
	private static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String WEIBO_APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	private Button btnLeft;  
	private ImageView ivTitle;  
	private Button btnRight ;  
	private WeiboBean weiboBean;
	private EditText weibo_post_et;
	private ProgressDialog pd;
	/**
	 * A value of 1 means repost. The blank-text check looks only for 2, and every value other than
	 * 1, including the -1 default, takes the comment path in the task.
	 */
	private int postType;
	/**
	 * Holds -1 while no recognized error is pending. doInBackground writes it on the worker thread
	 * and onPostExecute reads it afterwards on the UI thread.
	 */
	int exceptionCode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.comment);
		// Falls back to -1 when the extra is absent, which then behaves as a comment.
		postType = getIntent().getIntExtra("extra_weibo_post_type", -1);
		// Required: WeiboPostTask reads this bean's id on every post, whatever the post type.
		weiboBean = (WeiboBean) getIntent().getSerializableExtra("extra_weibo");
		findView();
		((StarappApplication)(this.getApplicationContext())).addActivity(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle =(ImageView) findViewById(R.id.ivTitle);
		if (postType == 1) {
			ivTitle.setImageResource(R.drawable.title_transpond);
		} else {
			ivTitle.setImageResource(R.drawable.title_comment);
		}
		btnRight =(Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		weibo_post_et = (EditText) findViewById(R.id.etComment);
		// The text is prefilled only when reposting a status that is itself a retweet. For
		// example, screen name "bob" and text "hi" give "//@bob:hi".
		if (postType == 1 && weiboBean.getRetweeted_status() != null) {
			weibo_post_et.setText("//@"+weiboBean.getScreen_name()+":"+weiboBean.getText());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			postContentToWeibo();
			break;
		default:
			break;
		}
	}

	/*
	 * 绑定新浪微博
	 */
	public void bindWeibo() {
		Intent i = new Intent(this,AuthorizeActivity.class);
		i.putExtra("extra_bind_from", "bind_weibo");
		// The request code 11 must match the check in onActivityResult, or the post is not
		// resubmitted after binding.
		startActivityForResult(i,11);
	}
	
	private void postContentToWeibo() {
		String content = weibo_post_et.getText().toString().trim();
		// Only comments must be non-empty. A blank repost passes, because the task supplies text
		// for it.
		if (postType == 2 && Utils.isBlank(content)) {
			Toast.makeText(this, R.string.publish_prompt, Toast.LENGTH_LONG).show();
		}else if (Utils.stringLengthIsOverByNum(content, 140)) {
			Toast.makeText(this, R.string.weibo_content_too_long, Toast.LENGTH_LONG).show();
		}else if (NetUtil.checkNet(this)) {
			// The dialog is created once and reused for later attempts, and onPostExecute
			// dismisses it.
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.publish));
			}
			pd.show();
			new WeiboPostTask(content).execute();
		}else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}
	
	/*
	 * 发布微博
	 */
	class WeiboPostTask extends AsyncTask<Void, Void, JSONObject> {
		public static final String repost_url = "https://api.weibo.com/2/statuses/repost.json";
		public static final String create_comment_url = "https://api.weibo.com/2/comments/create.json";
		String content;
		public WeiboPostTask(String content) {
			this.content = content;
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Reset on each run so that a code left by an earlier failed attempt cannot pick the
			// message for this one.
			exceptionCode = -1;
			Weibo weibo = Weibo.getInstance();
			weibo.setupConsumerConfig(WEIBO_APP_KEY, WEIBO_APP_SECRET);// 设置 App Key 和 Secret
			// The token and its expiry are reread from SharedPref on every run, so a token saved
			// during rebinding is used by the retried post.
			AccessToken accessToken = new AccessToken(SharedPref.getWeiboAccessToken(WeiboPostActivity.this), WEIBO_APP_SECRET);
			accessToken.setExpiresIn(SharedPref.getWeiboExpiresIn(WeiboPostActivity.this));
			weibo.setAccessToken(accessToken);

			WeiboParameters bundle = new WeiboParameters();
			// Sends the app key that setupConsumerConfig installed just above.
			bundle.add("source", Weibo.getAppKey());	//应用程序的appkey
			bundle.add("id", String.valueOf(weiboBean.getId()));	//需要转发或评论的微博ID
			String url;
			if (postType==1) {//评论并转发
				// For a blank repost the text falls back to the original status text, and then to
				// a default string if that is blank too.
				if (Utils.isBlank(content)) {
					content = weiboBean.getText();
					if (Utils.isBlank(content)) {//默认转发微博
						content = getResources().getString(R.string.weibo_repost);
					}
					bundle.add("status", content);	//需要发布的微博文本内容
				}else {
					bundle.add("status", content);	//需要发布的微博文本内容
				}
				url = repost_url;
			} else {
				bundle.add("comment", content);	//评论的内容
				url = create_comment_url;
			}
			// Every failure returns null. Only the status codes below set exceptionCode, which
			// onPostExecute uses to choose a message; any other failure shows the fail message.
			try {
				String wangyuexin = weibo.request(WeiboPostActivity.this,url, bundle, "POST", weibo.getAccessToken());
				return new JSONObject(wangyuexin);
			} catch (WeiboException e) {
				MobclickAgent.reportError(WeiboPostActivity.this, Utils.getExceptionInfo(e));
				// Both 21301 and 21321 make onPostExecute start the rebinding flow. 20019 and
				// 20017 share the repeat-content message.
				if (e.getStatusCode() == 21301) {//授权过期
					exceptionCode = 21301;
					return null;
				}else if (e.getStatusCode() == 21321) {
					exceptionCode = 21321;
					return null;
				}else if (e.getStatusCode() == 20019 || e.getStatusCode() == 20017) {
					exceptionCode = e.getStatusCode();
					return null;
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(WeiboPostActivity.this, Utils.getExceptionInfo(e));
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}
			if (result != null) {
				try {
					// Success is judged only by a non-null "id" in the response. Only success
					// closes the screen; a response without an id leaves the text in place for
					// another try.
					if (!result.isNull("id")) {
						if (postType == 1) {
							Toast.makeText(WeiboPostActivity.this, R.string.weibo_repost_success,Toast.LENGTH_LONG).show();
							MobclickAgent.onEvent(WeiboPostActivity.this, "sina_transmit");
						}else{
							Toast.makeText(WeiboPostActivity.this, R.string.weibo_comment_success,Toast.LENGTH_LONG).show();
							MobclickAgent.onEvent(WeiboPostActivity.this, "sina_comment");
						}
						WeiboPostActivity.this.finish();
					}else if (postType==1) {
						Toast.makeText(WeiboPostActivity.this, R.string.weibo_repost_fail,Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(WeiboPostActivity.this, R.string.weibo_comment_fail,Toast.LENGTH_LONG).show();
					}
				} catch (Resources.NotFoundException e) {
					MobclickAgent.reportError(WeiboPostActivity.this, Utils.getExceptionInfo(e));
				}
			}else if (exceptionCode == 21301) {
				bindWeibo();
				Toast.makeText(WeiboPostActivity.this, R.string.weibo_auth_faild, Toast.LENGTH_LONG).show();
			}else if (exceptionCode == 21321) {
				bindWeibo();
				Toast.makeText(WeiboPostActivity.this, R.string.weibo_over_the_unaudited, Toast.LENGTH_LONG).show();
			}else if (exceptionCode == 20019 || exceptionCode == 20017) {
				Toast.makeText(WeiboPostActivity.this, R.string.weibo_repeat_content, Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(WeiboPostActivity.this, postType == 1 ? R.string.weibo_repost_fail : R.string.weibo_comment_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Saves the returned token, its expiry and the current time in milliseconds to SharedPref,
	 * installs the token on the Weibo singleton, and then resubmits the post. Errors and
	 * cancellation are ignored.
	 */
	class AuthDialogListener implements WeiboDialogListener {
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String time = System.currentTimeMillis() + "";
			SharedPref.setWeiboInfo(WeiboPostActivity.this, token, expires_in, time);
			AccessToken accessToken = new AccessToken(token, WEIBO_APP_SECRET);
			accessToken.setExpiresIn(expires_in);
			Weibo.getInstance().setAccessToken(accessToken);
			postContentToWeibo();
		}
		public void onError(DialogError e) {}
		public void onCancel() {}
		public void onWeiboException(WeiboException e) {}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resubmits only after a successful bind. The text is read again from the box, so any
		// edits made in between are sent.
		if (resultCode == RESULT_OK && requestCode == 11) {
			postContentToWeibo();
		}
	}
	
	/**
	 * Pairs with onPause so the analytics session brackets the visible time of this screen.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
