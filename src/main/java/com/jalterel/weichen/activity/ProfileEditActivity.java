/*
 * Lets the signed-in user edit profile fields and the avatar, then submits them on a background
 * task. fillData fills the form from the UserBean that SharedPref holds and starts loading the
 * current avatar. The pick flow through onClick and onActivityResult copies a chosen image and
 * records it in avatarFile. save checks the fields, builds a new UserBean from the form plus the
 * stored values, and hands it with avatarFile to ProfileEditTask, whose onPostExecute dismisses
 * the shared dialog and turns the reply's "result" code into a toast and, on success, the activity
 * result.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.comment.util.DataUtils;
import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.UserBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人资料: signature, sex, cellphone, email, birthday and the avatar. The save sends them
 * with ProtocolHelper.fullFillInfo, the avatar picked here as the file, and returns RESULT_OK so
 * that ProfileActivity reloads the profile.
 */
public class ProfileEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult checks to recognise the image picker's reply.
	 */
	private static final int PICK_AVATAR_REQUESTCODE = 1;

	private Button btnLeft, btnRight;
	private ImageView ivTitle, ivAvatar;
	private TextView tvUploadAvatar;
	private EditText etSignature, etCellphone, etEmail, etBirthday;
	private RadioButton rbMale, rbFemale;
	private ProgressDialog pd;
	/**
	 * Loaded in fillData and reused by save for every field the form does not edit, so uid, token
	 * and the other fields are sent unchanged.
	 */
	private UserBean userBean;
	/** The avatar picked on this screen; null keeps the current one. */
	private File avatarFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.profile_edit);
		// fillData writes into the views that findView looks up, so these two calls must stay in
		// this order.
		findView();
		fillData();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Looks up and wires each view once; the header's right button becomes the submit button that
	 * leads to save.
	 */
	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_profile_data);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.submit_selector);
		btnRight.setOnClickListener(this);

		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvUploadAvatar = (TextView) findViewById(R.id.tvUploadAvatar);
		tvUploadAvatar.setOnClickListener(this);
		etSignature = (EditText) findViewById(R.id.etSignature);
		rbMale = (RadioButton) findViewById(R.id.rbMale);
		rbFemale = (RadioButton) findViewById(R.id.rbFemale);
		etCellphone = (EditText) findViewById(R.id.etCellphone);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etBirthday = (EditText) findViewById(R.id.etBirthday);
	}

	private void fillData() {
		userBean = SharedPref.getUserBean(this);
		etSignature.setText(userBean.getSignature());
		// Only the exact strings 女 and 男 check a button; any other stored sex leaves both
		// unchecked, and save then sends that stored value back.
		if ("女".equals(userBean.getSex())) {
			rbFemale.setChecked(true);
		} else if ("男".equals(userBean.getSex())) {
			rbMale.setChecked(true);
		}
		etCellphone.setText(userBean.getCellphone());
		etEmail.setText(userBean.getEmail());
		etBirthday.setText(userBean.getBirthday());
		if (!Utils.isBlank(userBean.getHeadImage())) {
			// A non-null return value is shown at once below; the callback covers an image that
			// arrives later.
			Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(userBean.getHeadImage(),
					FileUtil.getHeadTmpDir(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// A picture picked meanwhile is not replaced by the old avatar.
							if (imageDrawable != null && avatarFile == null) {
								showAvatar(imageDrawable);
							}
						}
					});
			if (cacheDrawable != null) {
				showAvatar(cacheDrawable);
			}
		}
	}

	private void showAvatar(Drawable drawable) {
		// Every avatar shown here passes through this one helper, so cached, downloaded and picked
		// images get the same rounding.
		ivAvatar.setImageBitmap(Utils.getRoundCornerBitmapWithPic(drawable, 0.12F));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.tvUploadAvatar:
			// The copy in onActivityResult needs the head folder, so a blank folder path stops the
			// pick before the picker opens.
			if (Utils.isBlank(FileUtil.getHeadTmpDir())) {
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
				return;
			}
			// ACTION_GET_CONTENT with an image MIME type lets an installed picker return a content
			// URI, which onActivityResult reads.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
					PICK_AVATAR_REQUESTCODE);
			break;
		case R.id.btnRight:
			save();
			break;
		}
	}

	/**
	 * Reads the form, checks it, and starts the upload; nothing is sent if a check fails or there
	 * is no network.
	 */
	private void save() {
		String signature = etSignature.getText().toString().trim();
		String cellphone = etCellphone.getText().toString().trim();
		String email = etEmail.getText().toString().trim();
		String birthday = etBirthday.getText().toString().trim();
		// An empty cellphone or email is allowed; only a non-empty value must pass its format
		// check, and a failure stops the save with a toast.
		if (!Utils.isBlank(cellphone) && !Utils.isCellphone(cellphone)) {
			Toast.makeText(this, R.string.phone_prompt, Toast.LENGTH_LONG).show();
			return;
		}
		if (!Utils.isBlank(email) && !Utils.isEmail(email)) {
			Toast.makeText(this, R.string.regist_email_error, Toast.LENGTH_LONG).show();
			return;
		}
		// A checked button wins, female tested first; with neither checked the stored sex is kept,
		// e.g. a stored value other than 女 or 男 survives the edit.
		String sex = rbFemale.isChecked() ? "女" : rbMale.isChecked() ? "男" : userBean.getSex();
		// fullFillInfo appends " 00:00:00" to any birthday but null, so a blank one is sent as null.
		UserBean edited = new UserBean(userBean.getUid(), userBean.getToken(), userBean.getUsername(),
				userBean.getNick(), sex, cellphone, email, Utils.isBlank(birthday) ? null : birthday,
				signature, userBean.getHeadImage(), userBean.getAppSorce(), userBean.getRanking(),
				userBean.getIsVip(), userBean.getBalance(), userBean.getExpire());
		// Without a network the save only shows a toast, and the form keeps its values for another
		// try.
		if (NetUtil.checkNet(this)) {
			// One dialog is created on first use and reused by later saves; onPostExecute
			// dismisses this same field.
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.loading));
			}
			pd.show();
			// avatarFile is passed as it is now, null when no picture was picked, so a later pick
			// does not change a save already running.
			new ProfileEditTask(edited, avatarFile).execute();
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or a reply without a URI leaves avatarFile and
		// the shown avatar as they were.
		if (requestCode != PICK_AVATAR_REQUESTCODE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		// The picked picture is copied to the head folder, the file that the save uploads.
		File file = new File(FileUtil.getHeadTmpDir(), "avatar.jpg");
		// mkdirs lets the copy work when the head folder does not exist yet; every pick overwrites
		// the same avatar.jpg.
		file.getParentFile().mkdirs();
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			// The finally block closes the streams whether or not the copy throws.
			try {
				DataUtils.writeInStreamDataToOutStream(in, out, 8);
			} finally {
				in.close();
				out.close();
			}
		} catch (Exception e) {
			// A failed copy is only reported to Umeng; whether the file decodes below then decides
			// the outcome.
			MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
		}
		Drawable drawable = AsyncImageLoader.getInstance().fetchLocal(file.getPath());
		// avatarFile is set only when the copied file decodes, so a failed read also clears an
		// earlier pick and save keeps the current avatar.
		avatarFile = drawable != null ? file : null;
		if (drawable != null) {
			showAvatar(drawable);
		} else {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs fullFillInfo off the main thread and handles the reply on it, using the enclosing
	 * activity's pd, setResult and finish.
	 */
	class ProfileEditTask extends AsyncTask<Void, Void, JSONObject> {

		private UserBean user;
		private File avatar;

		public ProfileEditTask(UserBean user, File avatar) {
			this.user = user;
			this.avatar = avatar;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				// A SystemException from the protocol layer becomes null, which onPostExecute
				// shows as a failed request.
				return new ProtocolHelper(ProfileEditActivity.this).fullFillInfo(user, avatar);
			} catch (SystemException e) {
				MobclickAgent.reportError(ProfileEditActivity.this, Utils.getExceptionInfo(e));
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// The dialog is dismissed before any branch, so it closes on the null, error and
			// parse-failure paths too.
			if (pd != null) {
				pd.dismiss();
			}
			if (result == null) {
				Toast.makeText(ProfileEditActivity.this, "请求失败", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				String code = result.getString("result");
				// Result "1" is success: RESULT_OK tells the caller to reload, and finish closes
				// the form.
				if (code.equals("1")) {
					Toast.makeText(ProfileEditActivity.this, "修改成功", Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else if (code.equals("2")) {
					Toast.makeText(ProfileEditActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(ProfileEditActivity.this, LoginActivity.class));
				} else if (code.equals("-2")) {
					Toast.makeText(ProfileEditActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ProfileEditActivity.this, "修改失败", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				// A reply with no "result" key ends here and is shown like a failed request.
				MobclickAgent.reportError(ProfileEditActivity.this, Utils.getExceptionInfo(e));
				Toast.makeText(ProfileEditActivity.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking pairs this call with the one in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
