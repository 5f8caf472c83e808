/*
 * Shows a fixed sequence of full-screen images in a ViewPager, with every page's tap routed to the
 * activity's onClick. onClick moves on one page or, after the last, leaves the help. HelpAdapter
 * builds one ImageView for each position in helpResIds.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * The help pages help1..help6, swiped or tapped through. A tap on the last page ends the help; on
 * the first run (extra_fist_login) it then opens the home screen, since the splash has finished.
 */
public class WelcomeHelpActivity extends Activity implements View.OnClickListener {

	/**
	 * Array order is page order, and getCount and onClick both take their bounds from this array's
	 * length, so adding an image needs no other change.
	 */
	private static final int[] helpResIds = {
		R.drawable.help1,
		R.drawable.help2,
		R.drawable.help3,
		R.drawable.help4,
		R.drawable.help5,
		R.drawable.help6
	};
	private ViewPager welcome_help_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_help);
		welcome_help_page = (ViewPager) findViewById(R.id.welcome_help_page);
		welcome_help_page.setAdapter(new HelpAdapter());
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
		// With six pages, a tap on index 4 moves to index 5; a tap on index 5 gives 6, which is
		// not below the length, so the help ends.
		int next = welcome_help_page.getCurrentItem() + 1;
		if (next < helpResIds.length) {
			welcome_help_page.setCurrentItem(next);
			return;
		}
		// When the extra is absent or false, finishing simply returns to whatever opened the help.
		if (getIntent().getBooleanExtra("extra_fist_login", false)) {
			startActivity(new Intent(this, HomeActivity.class));
		}
		finish();
	}

	class HelpAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return helpResIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView itself, so views and keys are compared by
			// identity.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView page = new ImageView(WelcomeHelpActivity.this);
			// FIT_XY stretches each image to fill the page without keeping its aspect ratio.
			page.setScaleType(ImageView.ScaleType.FIT_XY);
			page.setImageResource(helpResIds[position]);
			// All pages share the activity as their click listener, which reads the pager's
			// current item rather than this position.
			page.setOnClickListener(WelcomeHelpActivity.this);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem added; the adapter keeps no pages of its
			// own.
			container.removeView((View) object);
		}
	}
}
