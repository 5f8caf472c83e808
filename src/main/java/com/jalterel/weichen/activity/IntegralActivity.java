/*
 * Shows a static page of point-earning rules by rendering fourteen HTML text constants into
 * fourteen matching TextViews. onCreate inflates the layout, then findView sets up the header and
 * fills each text view, and finally the activity registers itself with the application object.
 * onResume and onPause report the screen to MobclickAgent as a matched pair. The left header
 * button closes the page.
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

public class IntegralActivity extends Activity implements View.OnClickListener {

	/**
	 * These are the header controls; only btnLeft listens for clicks, and btnRight is hidden in
	 * findView.
	 */
	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	
	/**
	 * Each tvIntegral_n is filled with integral_n, and findView pairs them by hand, so adding a
	 * rule means adding a field, a constant and a lookup with the same number.
	 */
	private TextView tvIntegral_1;
	private TextView tvIntegral_2;
	private TextView tvIntegral_3;
	private TextView tvIntegral_4;
	private TextView tvIntegral_5;
	private TextView tvIntegral_6;
	private TextView tvIntegral_7;
	private TextView tvIntegral_8;
	private TextView tvIntegral_9;
	private TextView tvIntegral_10;
	private TextView tvIntegral_11;
	private TextView tvIntegral_12;
	private TextView tvIntegral_13;
	private TextView tvIntegral_14;
	
	/**
	 * Each rule is an HTML fragment so that Html.fromHtml turns every font and b pair into a
	 * colored, bold span around the point value. For example, integral_2 displays as plain text
	 * with "10" shown bold in color #00C8FF. The color is repeated as a literal in every fragment,
	 * so changing it means editing each one.
	 */
	private final static String integral_1 = "完善个人资料可获" + "<font color=\"#00C8FF\"><b>" + "25" + "</b></font>"
			+ "点积分；其中添加头像、邮箱、手机分别可获得" 
			+ "<font color=\"#00C8FF\"><b>" + "5" + "</b></font>"
			+ "积分，填写性别、生日、昵称共可获得"
			+ "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" 
			+ "点积分；";
	
	private final static String integral_2 = "完成帐号注册可获得" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；";
	
	private final static String integral_3 = "一键关注官方微博可获得" + "<font color=\"#00C8FF\"><b>" + "30" + "</b></font>" + "点积分；";
	
	private final static String integral_4 = "在iOS进行APP评分可获得" + "<font color=\"#00C8FF\"><b>" + "30" + "</b></font>" + "点积分。";
	
	private final static String integral_5 = "每天首次登录账户可获" + "<font color=\"#00C8FF\"><b>" + "5" + "</b></font>" + "点积分；";
	
	private final static String integral_6 = "使用APP听完一首歌可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；";
	
	private final static String integral_7 = "评论私语可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；";
	
	private final static String integral_8 = "相片评论可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；"
											+ "分享可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "点积分，每日上限点" + "<font color=\"#00C8FF\"><b>" + "20" + "</b></font>" + "积分；";

	private final static String integral_9 = "观看一次视频可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；"
											+ "评论视频可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；"
											+ "分享视频可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "积分，每日上限点" + "<font color=\"#00C8FF\"><b>" + "20" + "</b></font>" + "积分；";
	
	private final static String integral_10 = "关注一次行程可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "积分、分享行程可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "积分；"
											+ "评论行程可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "积分；";
	
	private final static String integral_11 = "在留言墙发表留言可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "20" + "</b></font>" + "点积分；"
											+ "评论留言可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；";
	
	private final static String integral_12 = "每次游戏可获" + "<font color=\"#00C8FF\"><b>" + "1" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>" + "点积分；"
											+ "分享成绩可获" + "<font color=\"#00C8FF\"><b>" + "2" + "</b></font>" + "点积分，每日上限" + "<font color=\"#00C8FF\"><b>" + "20" + "</b></font>" + "点积分；";

	private final static String integral_13 = "充值奖励：每次充值所得积分为充值金额的" + "<font color=\"#00C8FF\"><b>" + "10" + "</b></font>倍；";
	
	/**
	 * Unlike the others, this fragment has font tags without a b element, so its highlighted words
	 * are colored but not bold.
	 */
	private final static String integral_14 = "<font color=\"#00C8FF\">VIP</font>" + "用户获得的积分是以上普通用户积分关联操作（充值除外）得分的<font color=\"#00C8FF\">双</font>倍。";
	
	
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findView runs, because findViewById only searches the
		// inflated content; in the reverse order every lookup would return null and the following
		// setText calls would throw.
		this.setContentView(R.layout.integral);
		
		this.findView();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}
	
	/**
	 * Looks up and configures every view in one pass. It must run after setContentView and before
	 * any click can arrive.
	 */
	private void findView(){
		btnLeft = (Button) this.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) this.findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_integral);
		btnRight = (Button) this.findViewById(R.id.btnRight);
		// GONE removes the right button from layout entirely, so it takes no space in the title
		// bar, unlike INVISIBLE.
		btnRight.setVisibility(View.GONE);
		
		// Html.fromHtml parses each constant again every time the activity is created; the strings
		// themselves are static and built once per class load.
		tvIntegral_1 = (TextView) this.findViewById(R.id.tvIntegral_1);
		tvIntegral_1.setText(Html.fromHtml(integral_1));
		tvIntegral_2 = (TextView) this.findViewById(R.id.tvIntegral_2);
		tvIntegral_2.setText(Html.fromHtml(integral_2));
		tvIntegral_3 = (TextView) this.findViewById(R.id.tvIntegral_3);
		tvIntegral_3.setText(Html.fromHtml(integral_3));
		tvIntegral_4 = (TextView) this.findViewById(R.id.tvIntegral_4);
		tvIntegral_4.setText(Html.fromHtml(integral_4));
		tvIntegral_5 = (TextView) this.findViewById(R.id.tvIntegral_5);
		tvIntegral_5.setText(Html.fromHtml(integral_5));
		tvIntegral_6 = (TextView) this.findViewById(R.id.tvIntegral_6);
		tvIntegral_6.setText(Html.fromHtml(integral_6));
		tvIntegral_7 = (TextView) this.findViewById(R.id.tvIntegral_7);
		tvIntegral_7.setText(Html.fromHtml(integral_7));
		tvIntegral_8 = (TextView) this.findViewById(R.id.tvIntegral_8);
		tvIntegral_8.setText(Html.fromHtml(integral_8));
		tvIntegral_9 = (TextView) this.findViewById(R.id.tvIntegral_9);
		tvIntegral_9.setText(Html.fromHtml(integral_9));
		tvIntegral_10 = (TextView) this.findViewById(R.id.tvIntegral_10);
		tvIntegral_10.setText(Html.fromHtml(integral_10));
		tvIntegral_11 = (TextView) this.findViewById(R.id.tvIntegral_11);
		tvIntegral_11.setText(Html.fromHtml(integral_11));
		tvIntegral_12 = (TextView) this.findViewById(R.id.tvIntegral_12);
		tvIntegral_12.setText(Html.fromHtml(integral_12));
		tvIntegral_13 = (TextView) this.findViewById(R.id.tvIntegral_13);
		tvIntegral_13.setText(Html.fromHtml(integral_13));
		tvIntegral_14 = (TextView) this.findViewById(R.id.tvIntegral_14);
		tvIntegral_14.setText(Html.fromHtml(integral_14));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This call is paired with MobclickAgent.onPause below so the analytics agent can bracket
		// the time this screen is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only btnLeft registers this listener, so the switch has a single case; finish() closes
		// this page and returns to whatever activity is beneath it. Any other id reaching here is
		// ignored.
		switch(v.getId()){
			case R.id.btnLeft:
				this.finish();
				break;
		
		}

	}

}
