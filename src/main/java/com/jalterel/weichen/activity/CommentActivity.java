/*
 * Collects comment text, checks it, and posts it through ProtocolHelper.addByType on a background
 * task. onClick validates the text, shows the progress dialog and starts PostCommentTask. The
 * task's onPostExecute dismisses the dialog and maps the server's result code to a toast. It
 * finishes with RESULT_OK only on "1".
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
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a comment on an item ("intent_data", its id) of a type ("intent_sec_data": 1 murmur,
 * 2 photo, 3 schedule, 4 fan wall, 5 video), or a reply to the CommentBean in "intent_comment".
 * On success the caller gets RESULT_OK with the item id in "intent_result_msg_id".
 */
public class CommentActivity extends Activity implements View.OnClickListener {

	private Button btnLeft, btnRight;
	private ImageView ivTitle;
	private EditText etComment;
	private ProgressDialog pd;
	private int msgId;
	private int type;
	/**
	 * Null unless this is a reply; in that case the task sends 0 as the parent id.
	 */
	private CommentBean comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// Missing extras default to 0 for both the id and the type.
		msgId = getIntent().getIntExtra("intent_data", 0);
		type = getIntent().getIntExtra("intent_sec_data", 0);
		comment = (CommentBean) getIntent().getSerializableExtra("intent_comment");
		findView();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_comment);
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
			// Trimmed first, so input made only of spaces counts as blank.
			String content = etComment.getText().toString().trim();
			if (Utils.isBlank(content)) {
				Toast.makeText(this, R.string.publish_prompt, Toast.LENGTH_LONG).show();
				return;
			}
			if (NetUtil.checkNet(this)) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.publish));
				}
				// The one dialog is reused across presses. It is dismissed either in onPostExecute
				// or at once when the login screen opens.
				pd.show();
				// Swaps the ASCII double quote, single quote and semicolon for their full-width
				// forms, so it's becomes it‘s. None of the three is special in a regex, so
				// replaceAll treats them literally.
				content = content.replaceAll("\"", "“").replaceAll("'", "‘").replaceAll(";", "；");
				// A logged-out user gets the login screen; the text stays for the next press.
				if (SharedPref.checkLogin(this)) {
					// The cleaned text goes to the task, while the field itself keeps what was
					// typed.
					new PostCommentTask(content).execute();
				} else {
					Intent login = new Intent(this, LoginActivity.class);
					login.putExtra("extra_login_from", "login_from_comment");
					startActivity(login);
					pd.dismiss();
				}
			} else {
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
			// Runs on every path past the blank check, whether or not the post started.
			Utils.closeKeyBox(this);
			break;
		default:
			break;
		}
	}

	class PostCommentTask extends AsyncTask<Void, Void, JSONObject> {

		String content;

		public PostCommentTask(String content) {
			this.content = content;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				int parentId = comment == null ? 0 : comment.getId();
				object = new ProtocolHelper(CommentActivity.this).addByType(parentId, content, msgId, type);
			} catch (SystemException se) {
				// On failure only the report is made: object stays null, and onPostExecute just
				// dismisses the dialog without any message.
				MobclickAgent.reportError(CommentActivity.this, Utils.getExceptionInfo(se));
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result == null) {
				return;
			}
			try {
				// A reply without a result key throws JSONException, which is reported with no
				// toast.
				String code = result.getString("result");
				if (code.equals("1")) {
					Toast.makeText(CommentActivity.this, R.string.publish_success, Toast.LENGTH_LONG).show();
					setResult(RESULT_OK, new Intent().putExtra("intent_result_msg_id", msgId));
					finish();
				} else if (code.equals("2")) {
					Toast.makeText(CommentActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(CommentActivity.this, LoginActivity.class));
				} else if (code.equals("-2")) {
					Toast.makeText(CommentActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(CommentActivity.this, R.string.publish_fail, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(CommentActivity.this, Utils.getExceptionInfo(e));
			}
		}
	}
}
