/*
 * Shows the game's start menu, whose images open the song choice, ranking and rules screens, while
 * btnLeft and Back close it; meanwhile three background images drift and spin. A Timer ticks every
 * 50 ms on its own thread and posts messages to a Handler created on the main thread, so all view
 * changes run there. The first tick also starts an endless rotation on each image. Each image
 * keeps its current x and y step in view tags, which move reads and rewrites. onDestroy cancels
 * the timer.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 初始游戏页面
 */
public class GameActivity extends Activity implements OnClickListener {
	private ImageView ivGameRank;
	private ImageView ivGameStart;
	private ImageView ivGameRules;
	private LinearLayout vAddSurFace;
	private int screenWidth;
	private int screenHeight;
	private ImageView ivBgRound1;
	private ImageView ivBgRound3;
	private ImageView ivBgRound4;
	Timer timer;
	TimerTask timerTask;
	Handler iHandler;
	private static final int HANDLE_TYPE_MOVE = 1;
	private static final int HANDLE_TYPE_ANIMATION = 2;
	private Button btnLeft;
	private Button btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		setContentView(R.layout.game);

		// findView must run before startTask, because it creates iHandler, which the timer task
		// uses on its first tick at delay 0.
		findView();
		startTask();
		// 添加到集合便于退出
		StarappApplication application = (StarappApplication) getApplicationContext();
		application.addActivity(this);
	}

	/**
	 * 获取控件
	 */
	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.INVISIBLE);

		ivGameStart = (ImageView) findViewById(R.id.iv_game_start);
		ivGameStart.setOnClickListener(this);
		ivGameRank = (ImageView) findViewById(R.id.iv_game_rank);
		ivGameRank.setOnClickListener(this);
		ivGameRules = (ImageView) findViewById(R.id.iv_game_rules);
		ivGameRules.setOnClickListener(this);
		vAddSurFace = (LinearLayout) findViewById(R.id.v_addSurface);

		ivBgRound1 = (ImageView) findViewById(R.id.iv_bg_round1);
		ivBgRound3 = (ImageView) findViewById(R.id.iv_bg_round3);
		ivBgRound4 = (ImageView) findViewById(R.id.iv_bg_round4);

		// Each image starts with a step of +1 on both axes, so its first move is one pixel right
		// and one down unless it already touches an edge.
		ivBgRound1.setTag(R.id.tag_change_size_x, 1);
		ivBgRound1.setTag(R.id.tag_change_size_y, 1);

		ivBgRound3.setTag(R.id.tag_change_size_x, 1);
		ivBgRound3.setTag(R.id.tag_change_size_y, 1);

		ivBgRound4.setTag(R.id.tag_change_size_x, 1);
		ivBgRound4.setTag(R.id.tag_change_size_y, 1);

		initMessageHandler();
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
	protected void onDestroy() {
		super.onDestroy();

		closeTimer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;

		// Back does what btnLeft does: it forces portrait, reports RESULT_OK and finishes, and
		// returning true consumes the key; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setResult(RESULT_OK);
			finish();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.iv_game_start:
			Intent it = new Intent(GameActivity.this,
					GameChooseSongActivity.class);
			startActivity(it);
			break;
		case R.id.iv_game_rank:
			Intent it2 = new Intent(GameActivity.this, GameRankActivity.class);
			startActivity(it2);
			break;
		case R.id.iv_game_rules:
			Intent it3 = new Intent(GameActivity.this, GameRuleActivity.class);
			startActivity(it3);
			break;
		default:
			break;
		}
	}

	/**
	 * 移动逻辑
	 */
	private void move(View bgRound) {
		// Moves the view one pixel per call on each axis and reverses a direction once a side
		// reaches the screen bounds. Example: with screenWidth 720, a view at 619..719 stepping +1
		// moves to 620..720; on the next call right equals 720, so the step becomes -1. Because
		// the left and top checks run last, they win when the view is as wide or tall as the
		// screen.
		int l = bgRound.getLeft();
		int t = bgRound.getTop();
		int r = bgRound.getRight();
		int b = bgRound.getBottom();

		int width = bgRound.getWidth();
		int height = bgRound.getHeight();

		int xSize = (Integer) bgRound.getTag(R.id.tag_change_size_x);
		int ySize = (Integer) bgRound.getTag(R.id.tag_change_size_y);

		if (r >= screenWidth) {
			xSize = -1;// 移动距离
		}

		if (l <= 0) {
			xSize = 1;// 移动距离
		}

		if (b >= screenHeight) {
			ySize = -1;// 移动距离
		}

		if (t <= 0) {
			ySize = 1;// 移动距离
		}

		// Right and bottom are rebuilt from the new top-left so the view keeps its size.
		l = l + xSize;
		t = t + ySize;
		r = l + width;
		b = t + height;

		bgRound.setTag(R.id.tag_change_size_x, xSize);
		bgRound.setTag(R.id.tag_change_size_y, ySize);
		bgRound.layout(l, t, r, b);// 下一帧的位置值
		bgRound.postInvalidate();
	}

	/**
	 * 初始化消息处理
	 */
	private void initMessageHandler() {
		// A Handler made without a looper binds to the creating thread, here the main thread in
		// onCreate, so move and startAnimation run on the UI thread although the messages come
		// from the timer thread.
		iHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLE_TYPE_MOVE:
					move(ivBgRound1);
					move(ivBgRound3);
					move(ivBgRound4);
					break;
				case HANDLE_TYPE_ANIMATION:
					ivBgRound1.startAnimation(getRotateAnimation());
					ivBgRound3.startAnimation(getRotateAnimation());
					ivBgRound4.startAnimation(getRotateAnimation());
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

	/**
	 * 开始定时任务
	 */
	private void startTask() {
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					// runTime counts ticks; only tick 1 queues the animation message, ahead of
					// that tick's move message, so the rotations start once and before the first
					// step.
					runTime++;
					if (runTime == 1) {
						Message msg = new Message();
						msg.what = HANDLE_TYPE_ANIMATION;
						iHandler.sendMessage(msg);
					}
					Message msg = new Message();
					msg.what = HANDLE_TYPE_MOVE;
					iHandler.sendMessage(msg);
				}
			};

			timer = new Timer();
			timer.schedule(timerTask, 0, 50);
		}
	}

	/**
	 * 关闭定时器
	 */
	private void closeTimer() {
		if (timer != null) {
			// cancel stops future ticks; messages already queued on iHandler may still be handled.
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
	}

	int runTime = 0;

	private RotateAnimation getRotateAnimation() {
		// Each call builds a new instance: a turn from 0 to 359 degrees about the view's own
		// centre every 2.5 seconds, repeated without end.
		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(2500);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		return rotateAnimation;
	}

}
