/*
 * Collects a registration form, checks it on the device in a fixed order, and sends it to the
 * server off the UI thread. onClick reads and trims the four fields and shows one toast for the
 * first check that fails. Only when every check passes and NetUtil reports a connection does it
 * start a RegistTask. The task shows a shared progress dialog, calls ProtocolHelper.register in
 * the background, then turns the server's "result" code into a toast. On code "1" it returns the
 * username to the caller, stores username and nickname through SharedPref, and finishes.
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
import com.jalterel.weichen.bean.UserBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	private EditText et_username;
	private EditText et_pwd;
	private EditText et_repwd;
	/**
	 * Created by the first RegistTask and reused by later ones, so repeated submissions show the
	 * same dialog.
	 */
	private ProgressDialog pd;
	private EditText et_nick;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// findView must run after setContentView, because it looks up views in the inflated
		// layout.
		findView();
		
		((StarappApplication) this.getApplicationContext()).addActivity(this);
	}

	private void findView(){
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_regist);
		
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setBackgroundResource(R.drawable.submit_selector);
		
		et_username = (EditText) findViewById(R.id.et_username);
		et_nick = (EditText) findViewById(R.id.et_nick);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			// All four values are trimmed, so surrounding spaces are neither checked nor sent.
			String registname = et_username.getText().toString().trim();
			String nickname = et_nick.getText().toString().trim();
			String password = et_pwd.getText().toString().trim();
			String repassword = et_repwd.getText().toString().trim();
			// Checks run in order and stop at the first failure, so each tap shows one toast; a
			// blank username is reported even if the passwords also differ.
			if(Utils.isBlank(registname)){
				Toast.makeText(RegisterActivity.this, R.string.regist_name, Toast.LENGTH_LONG).show();
			}
			else if(!Utils.isEmail(registname)){
				Toast.makeText(RegisterActivity.this, R.string.regist_email_error, Toast.LENGTH_LONG).show();
			}
			else if(Utils.isBlank(nickname)){
				Toast.makeText(RegisterActivity.this, R.string.regist_nickname, Toast.LENGTH_LONG).show();
			}
			else if(Utils.stringLengthIsOverByNum(nickname, 6)){
				Toast.makeText(RegisterActivity.this, "昵称不能超过6个汉字或12个字符", Toast.LENGTH_LONG).show();
			}
			else if(Utils.isBlank(password) || password.length() < 6 || password.length() > 12){
				Toast.makeText(RegisterActivity.this, R.string.regist_password, Toast.LENGTH_LONG).show();
			}
			//验证重复密码
			else if(Utils.isBlank(repassword)){
				Toast.makeText(RegisterActivity.this, R.string.regist_re_password, Toast.LENGTH_LONG).show();
			}
			else if(!repassword.equals(password)){
				Toast.makeText(RegisterActivity.this, R.string.regist_re_password_error, Toast.LENGTH_LONG).show();
			}
			else{
				//检测网络
				if(NetUtil.checkNet(this)){
					// The checked values go to the task's constructor, so the background thread
					// works on these strings rather than reading the EditTexts.
					new RegistTask(registname, nickname, password).execute();
				}else{
					Toast.makeText(RegisterActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}
	/**
	 * 注册
	 */
	class RegistTask extends AsyncTask<Void, Void, JSONObject>{

		/**
		 * registname and nickname are read again in onPostExecute to build the result intent and
		 * the stored user.
		 */
		private String registname;
		private String password;
		private String nickname;
		
		public RegistTask(String uname, String nickname, String pwd) {
			this.registname = uname;
			this.nickname = nickname;
			this.password = pwd;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(pd == null){
				pd = new ProgressDialog(RegisterActivity.this);
			    pd.setMessage(getString(R.string.regist));
			}
			pd.show();
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null when register throws SystemException; the error goes to analytics and
			// onPostExecute treats null as a failed registration.
			JSONObject result = null;
			try {
				result = new ProtocolHelper(RegisterActivity.this).register(this.registname, this.password, this.nickname);
			} catch (SystemException e) {
				MobclickAgent.reportError(RegisterActivity.this, Utils.getExceptionInfo(e));
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Dismissed before any branch, so the dialog closes on success and on every failure
			// path.
			if(pd != null){
				pd.dismiss();
			}
			if(result != null){
				try {
					// getString throws if "result" is missing, and the catch below turns that into
					// the generic failure toast.
					String result_code = result.getString("result");
					//注册成功
					if(result_code.equals("1")){
						Toast.makeText(RegisterActivity.this, R.string.regist_success, Toast.LENGTH_LONG).show();
						//返回注册的用户名
						setResult(RESULT_OK, new Intent().putExtra("extra_regist", registname));
						//保存用户名 昵称
						UserBean userBean = new UserBean();
						userBean.setUsername(registname);
						userBean.setNick(nickname);
						SharedPref.setUserBean(RegisterActivity.this ,userBean);
						finish();
					}else if(result_code.equals("2")){
						Toast.makeText(RegisterActivity.this, R.string.regist_loginname_error, Toast.LENGTH_LONG).show();
					}else if(result_code.equals("3")){
						Toast.makeText(RegisterActivity.this, "帐号已存在", Toast.LENGTH_LONG).show();
					}else if(result_code.equals("6")){
						Toast.makeText(RegisterActivity.this, R.string.regist_nickname_error, Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(RegisterActivity.this, R.string.regist_fail, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RegisterActivity.this, R.string.regist_fail, Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(RegisterActivity.this, R.string.regist_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so analytics can time how long this screen is in
		// front.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
