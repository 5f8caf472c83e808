/*
 * Lists three account bindings and toggles each one. onCreate wires the buttons and labels them
 * through showBindState. A click on a bound network asks to unbind it, while a click on an unbound
 * one opens AuthorizeActivity with request 11. onActivityResult relabels the buttons once that
 * screen returns RESULT_OK.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.renren.api.connect.android.Renren;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows which networks are bound and binds or unbinds them. Each binds through AuthorizeActivity;
 * Sina Weibo and QQ Zone keep their tokens in SharedPref, Renren its session in its own SDK.
 */
public class AccountBindActivity extends Activity implements View.OnClickListener {
	private Button bindSinaBtn;
	private Button bindQQBtn;
	private Button bindRenrenBtn;
	private Renren renren;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_bind);
		findViewById(R.id.btnLeft).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivTitle)).setImageResource(R.drawable.title_bind);
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		bindSinaBtn = (Button) findViewById(R.id.bind_sina_btn);
		bindSinaBtn.setOnClickListener(this);
		bindQQBtn = (Button) findViewById(R.id.bind_qq_btn);
		bindQQBtn.setOnClickListener(this);
		bindRenrenBtn = (Button) findViewById(R.id.bind_renren_btn);
		bindRenrenBtn.setOnClickListener(this);
		// One Renren instance serves both the label check and logout, so both read the same
		// session.
		renren = new Renren(this);
		showBindState();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Button labels mirror the stored state: unbind when bound, account_bind otherwise. It runs
	 * again after every bind or unbind, so the text keeps up with the state.
	 */
	private void showBindState() {
		bindSinaBtn.setText(SharedPref.checkWeiboBind(this) ? R.string.unbind : R.string.account_bind);
		bindQQBtn.setText(SharedPref.checkQQBind(this) ? R.string.unbind : R.string.account_bind);
		bindRenrenBtn.setText(renren.isSessionKeyValid() ? R.string.unbind : R.string.account_bind);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.bind_sina_btn:
			// The bound check is read again at click time rather than taken from the button text.
			bindOrUnbind(SharedPref.checkWeiboBind(this), v.getId(), "bind_weibo");
			break;
		case R.id.bind_qq_btn:
			bindOrUnbind(SharedPref.checkQQBind(this), v.getId(), "bind_qq");
			break;
		case R.id.bind_renren_btn:
			bindOrUnbind(renren.isSessionKeyValid(), v.getId(), "bind_renren");
			break;
		}
	}

	private void bindOrUnbind(boolean bound, int id, String bindFrom) {
		if (bound) {
			confirmUnbind(id);
		} else if (NetUtil.checkNet(this)) {
			Intent intent = new Intent(this, AuthorizeActivity.class);
			intent.putExtra("extra_bind_from", bindFrom);
			// 11 must match the requestCode checked in onActivityResult.
			startActivityForResult(intent, 11);
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}

	private void confirmUnbind(final int id) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(R.string.unbind_promt);
		ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (id == R.id.bind_sina_btn) {
					SharedPref.clearWeiboBind(AccountBindActivity.this);
				} else if (id == R.id.bind_qq_btn) {
					SharedPref.clearQQBind(AccountBindActivity.this);
				} else {
					// Only the three bind buttons reach confirmUnbind, so this branch is Renren's.
					renren.logout();
				}
				showBindState();
			}
		});
		// Cancel passes a null listener, which just closes the dialog and leaves the binding
		// untouched.
		ab.setNegativeButton(R.string.cancel, null);
		ab.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed authorisation leaves the labels as they were, and no message is
		// shown.
		if (requestCode == 11 && resultCode == RESULT_OK) {
			Toast.makeText(this, R.string.account_bind_success, Toast.LENGTH_LONG).show();
			showBindState();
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
