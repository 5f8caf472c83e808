/*
 * Shows a bundled HTML agreement and reports back whether the user accepted it. onCreate keeps the
 * amount it was started with. onClick either just closes, or records acceptance in SharedPref and
 * hands that amount back as the result. The Umeng calls in onResume and onPause mark the visible
 * period for analytics.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.util.SharedPref;
import com.umeng.analytics.MobclickAgent;

/**
 * The recharge agreement, shown before the first recharge. OK marks it read and returns RESULT_OK
 * with the "recharge_money" it was started with, which VipBuyActivity then deposits; leaving by
 * the back button deposits nothing.
 */
public class IsdnActivity extends Activity implements View.OnClickListener {

	private static final String EXTRA_RECHARGE_MONEY = "recharge_money";

	private int rechargeMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.isdn);
		// Without the extra the amount falls back to VipBuyActivity.RECHARGE_1, so an accepted
		// result always carries some amount.
		rechargeMoney = getIntent().getIntExtra(EXTRA_RECHARGE_MONEY, VipBuyActivity.RECHARGE_1);

		findViewById(R.id.btnLeft).setOnClickListener(this);
		((ImageView) findViewById(R.id.ivTitle)).setImageResource(R.drawable.title_isdn);
		// The title bar's right button has no role on this screen, so it is hidden.
		findViewById(R.id.btnRight).setVisibility(View.GONE);
		((WebView) findViewById(R.id.wvIsdn)).loadUrl("file:///android_asset/isdn.html");
		((Button) findViewById(R.id.btnOk)).setOnClickListener(this);

		((StarappApplication) getApplicationContext()).addActivity(this);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Closing here sets no result, so the caller receives the default RESULT_CANCELED.
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnOk:
			// Acceptance is saved before the result is set, so it is stored whatever the caller
			// does with the result.
			SharedPref.setIsdn(this);
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECHARGE_MONEY, rechargeMoney));
			finish();
			break;
		default:
			break;
		}
	}
}
