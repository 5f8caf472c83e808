/*
 * Lets the signed-in user change their password. onClick checks the three fields in a fixed order
 * and, if they pass and the network is up, shows a progress dialog and starts ProfileResetTask,
 * which calls ProtocolHelper.resetPassword off the main thread. onPostExecute dismisses the dialog
 * and branches on the response's "result" string. "1" clears the stored user through SharedPref
 * and opens LoginActivity, and "3" reports a wrong original password. A null response (a
 * SystemException in the background) or a missing "result" key both end in a request-failed toast.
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
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>ProfileResetActivity.java</p>
 * <p>密码修改类</p>
 *
 */
public class ProfileResetActivity extends Activity implements View.OnClickListener{

	private Button btnLeft,btnRight;
	private ImageView ivTitle;
	private EditText et_original,et_new,et_re_password;
	/**
	 * Created on the first valid submit and reused for later ones; dismissed in onPostExecute
	 * whatever the outcome.
	 */
	private ProgressDialog pd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		setContentView(R.layout.profile_reset);
		
		findView();
		
		((StarappApplication) getApplicationContext()).addActivity(this);
	}
	
	/**
	 * find所有控件
	 */
	private void findView(){
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView)findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_resetpwd);
		btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.submit_selector);
		btnRight.setOnClickListener(this);
		
		et_original = (EditText)findViewById(R.id.et_original);
		et_new = (EditText)findViewById(R.id.et_new);
		et_re_password = (EditText)findViewById(R.id.et_re_password);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLeft:
		finish();
			break;
		case R.id.btnRight:
			//提交修改密码请求
			String oldPw = et_original.getText().toString().trim();
			String newPw = et_new.getText().toString().trim();
			String renewPw = et_re_password.getText().toString().trim();	
			
			// Checks stop at the first failure, so only one toast shows per tap and no request is
			// made.
			if (Utils.isBlank(oldPw)) {
				Toast.makeText(this, "请输入原密码", Toast.LENGTH_LONG).show();
				return;
			}
			// Length is counted after trimming: "  abc123  " counts as 6 characters and passes,
			// while 5 or 13 characters are rejected.
			if (Utils.isBlank(newPw) || newPw.length()<6 || newPw.length()>12) {
				Toast.makeText(this, "请输入6-12位密码", Toast.LENGTH_LONG).show();
				return;
			}
			if(oldPw.equals(newPw)){
				Toast.makeText(this, "新密码不能和原密码相同", Toast.LENGTH_LONG).show();
				return;
			}
			if (Utils.isBlank(renewPw)) {
				Toast.makeText(this, "请重复输入新密码", Toast.LENGTH_LONG).show();
				return;
			}
			// Reached only when renewPw is non-blank, so this catches typos in the repeated
			// password.
			if(!newPw.equals(renewPw)){
				Toast.makeText(this, "两次输入的新密码不一致", Toast.LENGTH_LONG).show();
				return;
			}
			// Without a network neither the dialog nor the task is started.
			if (NetUtil.checkNet(this)) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				// The repeated password is passed to the server as well, though at this point it
				// always equals newPw.
				new ProfileResetTask(oldPw, newPw, renewPw).execute();
			} else {
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 修改密码
	 */
	class ProfileResetTask extends AsyncTask<Void, Void, JSONObject> {

		private String oldPw;
		private String newPw;
		private String renewPw;
		
		public ProfileResetTask(String oldPw, String newPw, String renewPw) {
			this.oldPw = oldPw;
			this.newPw = newPw;
			this.renewPw = renewPw;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null when resetPassword throws SystemException; onPostExecute turns null into
			// the request-failed toast.
			JSONObject jObject = null;
			try {
				ProtocolHelper ph = new ProtocolHelper(ProfileResetActivity.this);
				jObject = ph.resetPassword(oldPw, newPw, renewPw);
			} catch (SystemException e) {
				MobclickAgent.reportError(ProfileResetActivity.this, Utils.getExceptionInfo(e));
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(pd != null){
				pd.dismiss();
			}
			if (result != null) {
				try {
					// getString throws JSONException if "result" is absent; that case falls to the
					// catch below.
					if(result.getString("result").equals("1")){
						Toast.makeText(ProfileResetActivity.this, "修改成功,请重新登录", Toast.LENGTH_LONG).show();
						
						// The stored user is cleared before LoginActivity opens, and this screen
						// finishes, so the user has to sign in with the new password.
						SharedPref.clearUserBean(ProfileResetActivity.this);
						startActivity(new Intent(ProfileResetActivity.this, LoginActivity.class));
						finish();
					}else if(result.getString("result").equals("3")){
						Toast.makeText(ProfileResetActivity.this, "原密码错误", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(ProfileResetActivity.this, "修改失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					MobclickAgent.reportError(ProfileResetActivity.this, Utils.getExceptionInfo(e));
					Toast.makeText(ProfileResetActivity.this, "请求失败", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(ProfileResetActivity.this, "请求失败", Toast.LENGTH_LONG).show();
			}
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
