/*
 * Shows the about layout under the shared title bar. The left button closes the screen, the right
 * button is hidden and the title image is swapped in. The screen is registered with the
 * application so that exit can finish it.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * Static page about the app; its content lives in the layout.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_aboutus);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking; each onResume call here is paired with MobclickAgent.onPause
		// below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Only the left button has this listener, so any other click does nothing.
		if (v.getId() == R.id.btnLeft) {
			finish();
		}
	}
}
