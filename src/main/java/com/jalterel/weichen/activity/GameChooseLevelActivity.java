/*
 * Lets the player pick a difficulty from 1 to 3 for a song passed in the intent, shows that song's
 * name and picture, then starts the game screen with the song and level. Choosing level n shows
 * the level markers up to n and switches that level's title image to its highlighted drawable. As
 * on the start menu, a 50 ms Timer posts to a main-thread Handler that makes three background
 * images drift and rotate. On the first tick, two of them are placed at fixed spots before they
 * start moving. onDestroy cancels the timer.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.bean.GameMusicBean;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 选择难度页面
 */
public class GameChooseLevelActivity extends Activity implements
		OnClickListener {

	private View vLevel2;
	private View vLevel3;
	private Button btnLeft;
	/**
	 * Static, so every instance shares it; the play button sets it to 1.
	 */
	public static int openTime = 0;
	private Button btnPlay;
	private ImageView ivLevel1;
	private ImageView ivLevel2;
	private ImageView ivLevel3;
	private ImageView ivLevel1TT;
	private ImageView ivLevel2TT;
	private ImageView ivLevel3TT;
	/**
	 * Difficulty sent to GameMainActivity as intent_sec_data; stays 1 unless another level is
	 * tapped.
	 */
	private int level = 1;

	Timer timer;
	TimerTask timerTask;
	Handler iHandler;
	private static final int HANDLE_TYPE_MOVE = 1;
	private static final int HANDLE_TYPE_ANIMATION = 2;
	private ImageView ivBgRound1;
	private ImageView ivBgRound3;
	private ImageView ivBgRound4;
	private int screenWidth;
	private int screenHeight;
	private TextView tvSongName;
	private ImageView ivHeadImg;
	GameMusicBean gameMusicBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		
		setContentView(R.layout.game_choose_level);

		// This can be null when the intent lacks the extra; fillData then leaves the name and
		// picture as laid out, and play forwards null.
		gameMusicBean = (GameMusicBean) getIntent()
				.getSerializableExtra("intent_data");
		findView();
		fillData();
		startTask();
		

		StarappApplication application = (StarappApplication) getApplicationContext();
		application.addActivity(this);
	}

	private void fillData() {
		if (gameMusicBean != null) {
			String name = gameMusicBean.name;
			this.tvSongName.setText(name);
			String resUrl = gameMusicBean.resUrl;
			String photoUrl = gameMusicBean.musicPhoto;
			// The picture address is the resource base joined with the photo path, and it is also
			// stored as the view's tag.
			String imgPath = resUrl + photoUrl;
			ivHeadImg.setTag(imgPath);
			if (!Utils.isBlank(imgPath)) {
				// The loader joins a load of this picture that the song list may still be running.
				Drawable cacheDrawable = AsyncImageLoader.getInstance()
						.loadDrawable(imgPath, FileUtil.getHeadTmpDir(),
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										ivHeadImg
												.setImageDrawable(imageDrawable);
									}
								});
				// A drawable returned at once is shown now; otherwise the view is cleared here,
				// and the callback sets whatever drawable it is later handed.
				if (cacheDrawable != null) {
					ivHeadImg.setImageDrawable(cacheDrawable);
				} else {
					ivHeadImg.setImageDrawable(null);
				}
			}
		}

	}

	private void findView() {
		btnPlay = (Button) findViewById(R.id.btn_level_play);
		btnPlay.setOnClickListener(this);

		vLevel2 = findViewById(R.id.v_level2);
		// The container and the image of levels 2 and 3 both select their level, so a tap on
		// either counts; level 1 is chosen only through its image.
		vLevel3 = findViewById(R.id.v_levle3);

		ivLevel1 = (ImageView) findViewById(R.id.iv_level1);
		ivLevel2 = (ImageView) findViewById(R.id.iv_level2);
		ivLevel3 = (ImageView) findViewById(R.id.iv_level3);

		ivLevel1.setOnClickListener(this);
		ivLevel2.setOnClickListener(this);
		ivLevel3.setOnClickListener(this);
		vLevel2.setOnClickListener(this);
		vLevel3.setOnClickListener(this);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		ivLevel1TT = (ImageView) findViewById(R.id.iv_level1_tt);
		ivLevel2TT = (ImageView) findViewById(R.id.iv_level2_tt);
		ivLevel3TT = (ImageView) findViewById(R.id.iv_level3_tt);

		tvSongName = (TextView) findViewById(R.id.tv_name);
		ivHeadImg = (ImageView) findViewById(R.id.iv_headimg);

		ivBgRound1 = (ImageView) findViewById(R.id.iv_bg_round1);
		ivBgRound3 = (ImageView) findViewById(R.id.iv_bg_round3);
		ivBgRound4 = (ImageView) findViewById(R.id.iv_bg_round4);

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
			finish();
			break;
		case R.id.v_level2:
		case R.id.iv_level2:
			// Level 2 shows its marker and hides level 3's, level 3 shows both, and level 1 hides
			// both, so the visible markers reach up to the chosen level; only that level's title
			// uses the _a drawable.
			level = 2;

			ivLevel2.setVisibility(View.VISIBLE);
			ivLevel3.setVisibility(View.INVISIBLE);

			ivLevel1TT.setBackgroundResource(R.drawable.level1_tt);
			ivLevel2TT.setBackgroundResource(R.drawable.level2_tt_a);
			ivLevel3TT.setBackgroundResource(R.drawable.level3_tt);

			break;
		case R.id.v_levle3:
		case R.id.iv_level3:
			level = 3;

			ivLevel2.setVisibility(View.VISIBLE);
			ivLevel3.setVisibility(View.VISIBLE);

			ivLevel1TT.setBackgroundResource(R.drawable.level1_tt);
			ivLevel2TT.setBackgroundResource(R.drawable.level2_tt);
			ivLevel3TT.setBackgroundResource(R.drawable.level3_tt_a);
			break;
		case R.id.iv_level1:
			level = 1;

			ivLevel2.setVisibility(View.INVISIBLE);
			ivLevel3.setVisibility(View.INVISIBLE);

			ivLevel1TT.setBackgroundResource(R.drawable.level1_tt_a);
			ivLevel2TT.setBackgroundResource(R.drawable.level2_tt);
			ivLevel3TT.setBackgroundResource(R.drawable.level3_tt);
			break;
		case R.id.btn_level_play:
			// Carries the song and level to GameMainActivity, then finishes, so going back from
			// the game skips this screen.
			openTime=1;
			Intent it = new Intent(GameChooseLevelActivity.this,
					GameMainActivity.class);
			it.putExtra("intent_data", gameMusicBean);
			it.putExtra("intent_sec_data", level);
			startActivity(it);
			finish();
			break;
		default:
			break;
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		closeTimer();
	}

	/**
	 * 移动逻辑
	 */
	private void move(View bgRound) {
		int l = bgRound.getLeft();
		int t = bgRound.getTop();
		int r = bgRound.getRight();
		int b = bgRound.getBottom();

		int width = bgRound.getWidth();
		int height = bgRound.getHeight();

		// The step tags start at +1 in findView and are rewritten on every call, so each image
		// keeps its direction between ticks.
		int xSize = (Integer) bgRound.getTag(R.id.tag_change_size_x);
		int ySize = (Integer) bgRound.getTag(R.id.tag_change_size_y);

		// Example: initBgRound3 leaves ball 3 with bottom equal to screenHeight and left 0, so
		// ySize becomes -1 and xSize +1, and it starts moving up and right.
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

					// This runs before the first move message, which the timer queues after this
					// one in the same tick, so the two balls start bouncing from the placed spots.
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

	/**
	 * 开始定时任务
	 */
	private void startTask() {
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					runTime++;
					// Only the first tick sends the animation message; every tick sends a move
					// message.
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
		// Cancelling stops future ticks; messages already queued may still reach the handler.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
	}

	int runTime = 0;

	private RotateAnimation getRotateAnimation() {
		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 359f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(2500);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		return rotateAnimation;
	}

	/**
	 * 设置球3位置
	 */
	private void initBgRound3() {
		// 获取控件尺寸
		int width = ivBgRound3.getWidth();
		int height = ivBgRound3.getHeight();

		// Places the view against the left and bottom edges, keeping its current size.
		ivBgRound3.layout(0, screenHeight - height, width, screenHeight);
		ivBgRound3.postInvalidate();
	}

	/**
	 * 设置球4位置
	 */
	private void initBgRound4() {
		// 获取控件尺寸
		int width = ivBgRound4.getWidth();
		int height = ivBgRound4.getHeight();

		// Places the view against the right edge with its top at mid-height. Example: on a
		// 720x1280 screen, a 100x100 view gets the bounds 620, 640, 720, 740. move then turns it
		// left at once, since right equals screenWidth, while its y step stays +1.
		ivBgRound4.layout(screenWidth - width, screenHeight / 2, screenWidth,
				screenHeight / 2 + height);
		ivBgRound4.postInvalidate();
	}
}
