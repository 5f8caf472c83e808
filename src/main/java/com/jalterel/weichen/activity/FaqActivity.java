/*
 * Fills three TextViews with fixed HTML questions and answers rendered by Html.fromHtml, under a
 * title bar whose left button closes the screen.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Static page of common questions, each an HTML snippet in its own TextView as in
 * IntegralActivity. It is opened from the settings and from the VIP page's pay help.
 */
public class FaqActivity extends Activity implements View.OnClickListener {

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;

	/**
	 * Html.fromHtml renders the b, br and font color tags, so each snippet shows as a bold
	 * question, a line break, and the answer with a highlighted part.
	 */
	private final static String faq_1 = "<b>如何成为VIP？</b><br/>在VIP购买页面先通过支付宝充值余额，"
			+ "再用余额购买<font color=\"#00C8FF\"><b>1、3、6、12</b></font>个月的VIP。";

	private final static String faq_2 = "<b>VIP有什么特权？</b><br/>VIP用户可以观看VIP视频、浏览VIP相册，"
			+ "获得的积分是普通用户的<font color=\"#00C8FF\">双</font>倍（充值除外）。";

	private final static String faq_3 = "<b>购买VIP时提示余额不足怎么办？</b><br/>请先充值，"
			+ "充值成功后余额会显示在VIP购买页面，再购买即可。";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide TextViews with the ids tvIntegral_1, tvIntegral_5 and
		// tvIntegral_13; the three snippets go into them in that order.
		setContentView(R.layout.faq);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_faq);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tvIntegral_1)).setText(Html.fromHtml(faq_1));
		((TextView) findViewById(R.id.tvIntegral_5)).setText(Html.fromHtml(faq_2));
		((TextView) findViewById(R.id.tvIntegral_13)).setText(Html.fromHtml(faq_3));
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
		// Only btnLeft is given this listener; btnRight is hidden.
		if (v.getId() == R.id.btnLeft) {
			finish();
		}
	}
}
