/*
 * Collects a feedback message and an optional phone number and submits them. Tapping the right
 * button checks the input in order: content present, content not over 140 by
 * Utils.stringLengthIsOverByNum, and, only if a phone number was typed, that it passes
 * Utils.isCellphone. Valid input with a network connection shows a shared progress dialog and
 * starts FeedBackTask. The task sends the request, dismisses the dialog, and finishes the activity
 * on success.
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
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity implements View.OnClickListener{
	
	private Button btnLeft, btnRight;  
	private ImageView ivTitle;
	private EditText feed_back_phone_num, feed_back_content;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.feed_back);
		findView();
		((StarappApplication)getApplicationContext()).addActivity(this);
	}
	
	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_feedback);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.submit_selector);
		btnRight.setOnClickListener(this);
		feed_back_phone_num = (EditText) findViewById(R.id.feed_back_phone_num);
		feed_back_content = (EditText) findViewById(R.id.feed_back_content);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish(); 
			break;
		case R.id.btnRight:
			String phone_num = feed_back_phone_num.getText().toString().trim();
			String content = feed_back_content.getText().toString().trim();
			if(Utils.isBlank(content)){
				Toast.makeText(this, "请输入您的建议或反馈", Toast.LENGTH_LONG).show();
				return;
			}
			if(Utils.stringLengthIsOverByNum(content, 140)){
				Toast.makeText(this, R.string.weibo_content_too_long, Toast.LENGTH_LONG).show();
				return;
			}
			// An empty phone number is allowed; only a typed number must be a valid cellphone
			// number.
			if(!Utils.isBlank(phone_num)){
				if(!Utils.isCellphone(phone_num)){
					Toast.makeText(this, R.string.phone_prompt, Toast.LENGTH_LONG).show();
					return;
				}
			}
			if(NetUtil.checkNet(this)){
				if(pd == null){
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.publish));
				}
				pd.show();
				// Replaces ASCII double quotes, single quotes and semicolons with full-width
				// forms, so a;b is sent as a；b.
				content = content.replaceAll("\"", "“").replaceAll("'", "‘").replaceAll(";", "；");
				// Arguments go in as phone number, then content; doInBackground reads them back by
				// index in that order.
				new FeedBackTask().execute(phone_num,content);
		    }else{
		    	Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		    }	
			break;
		default:
			break;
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
	
	class FeedBackTask extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			try {
				// addOpinion takes the content first and the phone number second, hence params[1]
				// before params[0].
				object = new ProtocolHelper(FeedBackActivity.this).addOpinion(params[1],params[0]);
			} catch (SystemException se) {
				MobclickAgent.reportError(FeedBackActivity.this, Utils.getExceptionInfo(se));
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(pd != null){
				pd.dismiss();
			}
			// A null result comes from a reported SystemException; the dialog is already
			// dismissed, so the user stays on the filled-in form.
			if(result == null){
				return;
			}
			try {
				// "1" shows the success toast and closes the screen; "2" means the account has
				// logged in elsewhere and opens the login screen; "-2" means a frozen account; any
				// other code shows the publish-failed toast.
				if(result.getString("result").equals("1")){
					Toast.makeText(FeedBackActivity.this, R.string.feedback_success, Toast.LENGTH_LONG).show();
					finish(); 
				}else if(result.getString("result").equals("2")){
					Toast.makeText(FeedBackActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(FeedBackActivity.this, LoginActivity.class));
				}else if(result.getString("result").equals("-2")){
					Toast.makeText(FeedBackActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(FeedBackActivity.this, R.string.publish_fail, Toast.LENGTH_LONG).show();
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	
}
