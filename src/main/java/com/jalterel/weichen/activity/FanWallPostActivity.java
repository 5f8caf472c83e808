/*
 * Lets the user write a fan-wall post and submit it. Tapping the right button validates and
 * rewrites the text, then starts PostCommentTask when logged in, or opens LoginActivity otherwise.
 * The task posts in the background and, on success, returns RESULT_OK and closes the screen. One
 * progress dialog is created on first use and shared between the click handler and the task.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FanWallPostActivity extends Activity implements View.OnClickListener{
	
	private Button btnLeft, btnRight;
	private ImageView ivTitle;
	private EditText etComment;
	/**
	 * Created lazily on the first submit and reused; PostCommentTask dismisses it when the request
	 * ends.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fanwall_post);
		findView();
	}
	
	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_fanwall_det);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		etComment = (EditText) findViewById(R.id.etComment);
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
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			String content = etComment.getText().toString().trim();
			if(Utils.isBlank(content)){
				Toast.makeText(this, R.string.publish_prompt, Toast.LENGTH_LONG).show();
				return;
			}
			if(NetUtil.checkNet(this)){
				if(pd == null){
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.publish));
				}
				pd.show();
				// Swaps ASCII double quotes, single quotes and semicolons for full-width forms
				// before sending; for example, it's; ok becomes it‘s； ok.
				content = content.replaceAll("\"", "“").replaceAll("'", "‘").replaceAll(";", "；");
				if(SharedPref.checkLogin(this)){
					new PostCommentTask(content).execute();
				}else{
					Intent login = new Intent(this, LoginActivity.class);
					login.putExtra("extra_login_from", "login_from_comment");
					startActivity(login);
					pd.dismiss();
				}
		    }else{
		    	Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		    }	
			// Runs after every branch except blank content, which returns early.
			Utils.closeKeyBox(FanWallPostActivity.this);
			break;
		default:
			break;
		}
	} 
	
	class PostCommentTask extends AsyncTask<Void, Void, JSONObject>{
		
		String content;
		
		public PostCommentTask(String content){
			this.content = content;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try{
				// Only SystemException is caught; it is reported to analytics and yields null,
				// which onPostExecute ignores after closing the dialog.
				object = new ProtocolHelper(FanWallPostActivity.this).addByType(0, content, 0, 4); 
			} catch(SystemException se){
				MobclickAgent.reportError(FanWallPostActivity.this, Utils.getExceptionInfo(se));
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result == null || "".equals(result)) {
				return;
			}
			try {
				if (result.getString("result").equals("1")) {
					// 发表成功
					Toast.makeText(FanWallPostActivity.this, R.string.publish_success, Toast.LENGTH_LONG).show();
					// Sets RESULT_OK so that a caller which started this screen for a result
					// learns the post succeeded.
					setResult(RESULT_OK);
					FanWallPostActivity.this.finish();
				} else if (result.getString("result").equals("2")) {
					Toast.makeText(FanWallPostActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(FanWallPostActivity.this, LoginActivity.class));
				} else if (result.getString("result").equals("-2")) {
					Toast.makeText(FanWallPostActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(FanWallPostActivity.this, R.string.publish_fail,
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A response without a string "result" field ends here and is reported to
				// analytics, with no message shown to the user.
				MobclickAgent.reportError(FanWallPostActivity.this, Utils.getExceptionInfo(e));
			}
		}
	}
}
