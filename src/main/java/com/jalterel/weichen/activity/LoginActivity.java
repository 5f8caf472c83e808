/*
 * Login screen that checks the entered name and password, then runs the login request off the main
 * thread. Clicking the login button validates the fields, checks the network, shows a progress
 * dialog and starts LoginTask. LoginTask calls ProtocolHelper.login and, on the UI thread, maps
 * the response's "result" code to a toast. On success it saves the user to SharedPref and then
 * routes on the caller-supplied loginFrom value. The register button opens RegisterActivity for a
 * result, and a returned name is filled into the name field.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	private EditText et_login_name;
	private EditText et_login_password;
	private Button btn_login;
	private Button btn_register;

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;

	/**
	 * Request code for RegisterActivity; onActivityResult does not compare it and acts on any
	 * RESULT_OK.
	 */
	public static final int REGIST_REQUESTCODE = 1;
	/**
	 * Created on the first login attempt that has network, then reused; LoginTask dismisses it
	 * when the request finishes.
	 */
	private ProgressDialog pd;
	/**
	 * Null when the caller sent no "extra_login_from" extra, so every comparison checks for null
	 * first.
	 */
	private String loginFrom = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginFrom = getIntent().getStringExtra("extra_login_from");
		// The orientation is requested before setContentView, so game callers get the screen in
		// landscape.
		if(loginFrom != null && loginFrom.equals("login_from_game")){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.login);
		findView();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_login);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_login_password = (EditText) findViewById(R.id.et_login_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btn_register:
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivityForResult(intent, REGIST_REQUESTCODE);
			break;
		case R.id.btn_login:
			// The trimmed values are the ones validated and sent, so a whitespace-only entry goes
			// to the blank check as empty.
			String loginName = et_login_name.getText().toString().trim();
			String password = et_login_password.getText().toString().trim();
			if (Utils.isBlank(loginName)) {
				Toast.makeText(this, R.string.login_name, Toast.LENGTH_LONG)
						.show();
				return;
			}
			if (Utils.isBlank(password)) {
				Toast.makeText(this, R.string.login_password, Toast.LENGTH_LONG)
						.show();
				return;
			}
			// When there is no network only a toast is shown: no dialog and no task.
			if (NetUtil.checkNet(this)) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.login));
				}
				pd.show();
				new LoginTask(loginName, password).execute();
			} else {
				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked. On RESULT_OK, data must carry "extra_regist", which
		// prefills the name; the password field is left as it was.
		if (resultCode == RESULT_OK) {
			String loginName = data.getStringExtra("extra_regist");
			et_login_name.setText(loginName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume and onPause are called as a pair so the analytics session matches
		// the activity's visible time.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 登录
	 */
	class LoginTask extends AsyncTask<Void, Void, JSONObject> {

		private String loginName;
		private String password;

		public LoginTask(String loginName, String password) {
			this.loginName = loginName;
			this.password = password;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				object = new ProtocolHelper(LoginActivity.this).login(loginName,
						password);
			} catch (SystemException se) {
				MobclickAgent.reportError(LoginActivity.this,Utils.getExceptionInfo(se));
				Log.e(TAG, se.getMessage());
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null)
				Log.i(TAG, result.toString());
			// The dialog is dismissed before any outcome is handled, so it closes on success, on
			// an error code and on null.
			if (pd != null)
				pd.dismiss();
			if (result != null) {
				try {
					// Codes: "1" success, "2" login name error, "3" account frozen, "0" system
					// error, and anything else the generic failure. A missing "result" key throws
					// JSONException and ends in the same failure toast.
					String result_code = result.getString("result");
					if (result_code.equals("1")) {
						Toast.makeText(LoginActivity.this,
								R.string.login_success, Toast.LENGTH_LONG)
								.show();
						// The SystemException catch below covers this step, because building the
						// UserBean from the response or storing it is the only work in this try
						// that can raise it.
						SharedPref.setUserBean(
								LoginActivity.this,
								new UserBean(result));
						// Most sources start their target screen. "login_from_game" and
						// "login_from_comment" only set RESULT_OK for the caller.
						// "login_from_photo_detail" finishes at once. A null or unmatched value
						// starts nothing.
						if(loginFrom!=null && loginFrom.equals("login_from_murmur")){
							startActivity(new Intent(LoginActivity.this,MurmurActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_schedule")){
							startActivity(new Intent(LoginActivity.this,ScheduleActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_rank")){
							startActivity(new Intent(LoginActivity.this,RankActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_profile")){
							startActivity(new Intent(LoginActivity.this,ProfileActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_game")){
							setResult(RESULT_OK);
						}else if(loginFrom!=null && loginFrom.equals("login_from_comment")){
							setResult(RESULT_OK);
						}else if(loginFrom!=null && loginFrom.equals("login_from_fanwall")){
							startActivity(new Intent(LoginActivity.this,FanWallActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_vipbuy")){
							startActivity(new Intent(LoginActivity.this,VipBuyActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_video")){
							startActivity(new Intent(LoginActivity.this,VideoActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_photo_detail")){
							finish();
						}else if(loginFrom!=null && loginFrom.equals("login_from_gallery")){
							startActivity(new Intent(LoginActivity.this,GalleryActivity.class));
						}else if(loginFrom!=null && loginFrom.equals("login_from_fanwall")){
							startActivity(new Intent(LoginActivity.this,FanWallActivity.class));
						}
						// Runs after every success branch, so the login screen always closes once
						// the user is saved.
						finish();
					} else if (result_code.equals("2")) {
						Toast.makeText(LoginActivity.this,
								R.string.regist_loginname_error,
								Toast.LENGTH_LONG).show();
					} else if (result_code.equals("3")) {
						Toast.makeText(LoginActivity.this, "帐号被冻结",
								Toast.LENGTH_LONG).show();
					} else if(result_code.equals("0")){
					    Toast.makeText(LoginActivity.this, "系统错误",
								Toast.LENGTH_LONG).show();
				    } else {
						Toast.makeText(LoginActivity.this,
								R.string.login_fail, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, R.string.login_fail,
							Toast.LENGTH_LONG).show();
				} catch (SystemException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, R.string.login_fail,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LoginActivity.this, R.string.login_fail,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
