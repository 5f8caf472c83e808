/*
 * Shows the game's rules as fixed text over the same spinning, drifting background circles as the
 * ranking screen, and the back button closes the screen. onCreate reads the display size, binds
 * the views and direction tags, builds iHandler and then starts a 50 ms Timer whose ticks post
 * messages to it. Unlike the ranking screen, circles move by calling layout() with their measured
 * size and current bounds instead of editing margins, so no size tags are needed.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class GameRuleActivity extends Activity implements View.OnClickListener{

	private final static int HANDLE_TYPE_MOVE = 1;
	private final static int HANDLE_TYPE_ANIMATION = 2;
	private int screenHeight;
	private int screenWidth;

	private Button btnLeft;
	private TextView tvRule;
	private ImageView ivBgRound1;
	private ImageView ivBgRound3;
	private ImageView ivBgRound4;

	Handler iHandler;
	Timer timer;
	TimerTask timerTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	// 全屏显示
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		setContentView(R.layout.game_rule);
		findView();
		// Must follow findView, because the first tick, sent with no delay, goes straight to
		// iHandler.
		startTask();
		// 将Activity添加到Activity栈
        ((StarappApplication)getApplicationContext()).addActivity(this);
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
	
	private void findView(){
		
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		tvRule = (TextView)findViewById(R.id.tv_rule);
		tvRule.setText("        屏幕中的圆点会随着音乐的节奏随机出现，快速准确地点击屏幕中出现的圆点，根据圆点出现和点击的时机获得对应的分值；当连续点中圆点将加大分值地获取。连续点错5次，游戏失败。");
		ivBgRound1 = (ImageView)findViewById(R.id.iv_bg_round1);
		ivBgRound3 = (ImageView)findViewById(R.id.iv_bg_round3);
		ivBgRound4 = (ImageView)findViewById(R.id.iv_bg_round4);
		// Both axes start at +1; move reads and rewrites these tags on every tick.
		ivBgRound1.setTag(R.id.tag_change_size_x, 1);
		ivBgRound1.setTag(R.id.tag_change_size_y, 1);
		ivBgRound3.setTag(R.id.tag_change_size_x, 1);
		ivBgRound3.setTag(R.id.tag_change_size_y, 1);
		ivBgRound4.setTag(R.id.tag_change_size_x, 1);
		ivBgRound4.setTag(R.id.tag_change_size_y, 1);
		
		
		initMessageHandler();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 移动背景圆，碰到屏幕边缘时反向
	 * 
	 * @param view
	 */
	private void move(View view) {
		// Works from the view's current bounds, which are all zero until the view is laid out.
		// Example: left 0 and width 100 set xSpeed to 1 and lay the view out from 1 to 101.
		int xSize = view.getWidth();
		int ySize = view.getHeight();
		int xPosition = view.getLeft();
		int yPosition = view.getTop();

		int right = view.getRight(); // 距右边距离(以屏幕左上角为起点)
		int bottom = view.getBottom(); // 距底部距离(以屏幕左上角为起点)

		// 方向改变
		int xSpeed = (Integer) view.getTag(R.id.tag_change_size_x);
		int ySpeed = (Integer) view.getTag(R.id.tag_change_size_y);
		if (right >= screenWidth) {
			xSpeed = -1;
		}

		// Tested after the right edge, so the left edge wins when both hold; the vertical pair
		// works the same way.
		if (xPosition <= 0) {
			xSpeed = 1;
		}

		if (bottom >= screenHeight) {
			ySpeed = -1;
		}
		if (yPosition <= 0) {
			ySpeed = 1;
		}

		xPosition = xPosition + xSpeed;
		yPosition = yPosition + ySpeed;
		view.setTag(R.id.tag_change_size_x, xSpeed);
		view.setTag(R.id.tag_change_size_y, ySpeed);
		// Width and height stay fixed; only the top-left corner shifts, by one pixel on each axis.
		right = xSize + xPosition;
		bottom = ySize + yPosition;
		view.layout(xPosition, yPosition, right, bottom);
		view.postInvalidate();
	}
	
	private void initMessageHandler() {

		iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				case HANDLE_TYPE_MOVE:
					move(ivBgRound1);
					move(ivBgRound3);
					move(ivBgRound4);
					break;
				// First tick only: starts the endless spins and moves circles 3 and 4 to their
				// start points.
				case HANDLE_TYPE_ANIMATION:
					ivBgRound1.startAnimation(getRotateAnimation());
					ivBgRound3.startAnimation(getRotateAnimation());
					ivBgRound4.startAnimation(getRotateAnimation());
					initBgRound3();
					initBgRound4();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void startTask() {
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Reaching 1 marks the first tick, which sends the animation message before
					// the first move message.
					runTime++;
					if(runTime == 1){
						Message animationMsg = new Message();
						animationMsg.what = HANDLE_TYPE_ANIMATION;
						iHandler.sendMessage(animationMsg);
					}	
						
					Message message = new Message();
					message.what = HANDLE_TYPE_MOVE;
					iHandler.sendMessage(message);

				}
			};
			timer = new Timer();
			timer.schedule(timerTask, 0, 50);
		}
	}

	int runTime = 0;
	/**
	 * Cancelling stops further ticks; messages already posted to iHandler may still be handled
	 * afterwards.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
	}
	
    private RotateAnimation getRotateAnimation()  
    {  
    	RotateAnimation rotateAnimation = new RotateAnimation(  
                0.0f, 359.f,
                Animation.RELATIVE_TO_SELF, 0.5f,  
                Animation.RELATIVE_TO_SELF, 0.5f);
    	rotateAnimation.setDuration(2500);
    	rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;  
    }  

    private void initBgRound3(){
    	// Bottom-left corner using the view's own size; for example, height 93 on a 1280-pixel
    	// display gives top 1187 and bottom 1280.
    	int xSize = ivBgRound3.getWidth();
		int ySize = ivBgRound3.getHeight();
		int newLeft = 0;
		int newTop = screenHeight - ySize;
		int newRight = newLeft + xSize;
		int newBottom = screenHeight;
		ivBgRound3.layout(newLeft, newTop, newRight, newBottom);
		ivBgRound3.postInvalidate();
    }
    private void initBgRound4(){
		// Against the right edge with its top at half the display height, keeping the measured
		// width and height.
		int xSize = ivBgRound4.getWidth();
		int ySize = ivBgRound4.getHeight();
		int newLeft = screenWidth - xSize;
		int newTop = screenHeight / 2;
		int newRight = newLeft + xSize;
		int newBottom = newTop + ySize;
		ivBgRound4.layout(newLeft, newTop, newRight, newBottom);
		ivBgRound4.postInvalidate();
		
    }
}
