/*
 * Runs one round of a tap-to-the-beat game: after a 3-2-1-go countdown it plays a song and, at
 * each time listed in the level's rhythm data, pops a growing circle at a random spot of a 4 by 3
 * grid for the player to tap. A java.util.Timer ticks every 10 ms on its own thread, advancing the
 * countdown, the age of each circle and the play clock, and posts messages to a main-thread
 * Handler that draws the countdown, the time text and the circles. A tap scores by how long its
 * circle had been growing and builds a combo that an untapped circle resets. Five circles shown
 * with no tap between them end the round with a failure panel. When the song completes, a result
 * dialog shows hit counts and percentages and asks the server for the player's rank, which can
 * then be shared.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GameMusicBean;
import com.jalterel.weichen.bean.GameRankBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.helper.ScoreJumpTask;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The timer thread writes fields such as runtime, currCountDownTime and showTime1 to showTime3,
 * and the UI thread reads and resets them; only the timer's bgPlayer block and releaseMedia take
 * the activity lock.
 */
public class GameMainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GameMainActivity";
	private static final int LOCAL_AUDIO = 1;// 本地音乐
	private static final int STREAM_AUDIO = 2;// 网络音乐
	private static final int RESOURCES_AUDIO = 3;// 内置资源音乐
	private static final int REQUEST_CODE_OPEN_LOGIN = 11;
	/**
	 * Message.what values sent from the timer thread to iHandler. The COUNT_DOWN_* values below
	 * travel in arg1 of a HANDLE_TYPE_COUNT_DOWN message and are also set as the countdown image's
	 * plain tag, so the end of its fade can recognise the GO step.
	 */
	private static final int HANDLE_TYPE_TIME = 11;// 进度条
	private static final int HANDLE_TYPE_SHOW_POINT = 12;// 绘制圆点
	private static final int HANDLE_TYPE_COUNT_DOWN = 13;// 倒计时
	private static final int COUNT_DOWN_THREE = 14;// 倒计时-3
	private static final int COUNT_DOWN_TWO = 15;// 倒计时-2
	private static final int COUNT_DOWN_ONE = 16;// 倒计时-1
	private static final int COUNT_DOWN_GO = 17;// 倒计时-go.这个时候要播放音乐
	/**
	 * Stored under R.id.tag_state on a circle's scale view: showPoint sets STATE_IS_SHOW and a tap
	 * sets STATE_IS_CLICK. When the grow animation ends, the combo is reset unless the state is
	 * STATE_IS_CLICK.
	 */
	private static final int STATE_IS_SHOW = 21;
	private static final int STATE_IS_CLICK = 22;

	/**
	 * Points per tap by timing band, applied in onClick; good and great add the same amount, so
	 * only perfect taps raise the score faster. FAILED_TIME is how many circles may appear with no
	 * tap between them before the round fails.
	 */
	private static final int GOOD_SCORE_ADD = 10;
	private static final int WELL_SCORE_ADD = 10;
	private static final int PERFECT_SCORE_ADD = 20;
	private static final int FAILED_TIME = 5;

	private Button btnLeft;

	/**
	 * Grid of circle spots, cell columns by row rows, 12 in all; initCalculationPoint,
	 * initCalculationLine and the random pick in the handler all derive from these two values.
	 */
	private int cell = 4;
	private int row = 3;

	private MediaPlayer bgPlayer;// 背景音乐播放器
	private MediaPlayer soundPlayer;

	private TextView tvSongName, tvTime, tvScore, tvCombo;
	private ImageView ivPlay, ivGameLine;
	private View vTitle;

	/**
	 * Index of the next entry of currRhythmArr that the timer waits for; the array holds beat
	 * times in seconds.
	 */
	private int currRhythmPoint;
	private float[] currRhythmArr;
	boolean onCurr = true;
	/**
	 * Play clock in milliseconds, compared against each beat time scaled to milliseconds.
	 */
	int runtime = 0;
	Handler iHandler;
	Timer timer;
	TimerTask timerTask;
	int countDownTime = 4500;
	int currCountDownTime;
	int score = 0;
	boolean isPlay = true;

	/**
	 * Flat x,y pairs: the spot at grid index k has its x at points[2k] and its y at points[2k +
	 * 1].
	 */
	private int[] points;
	private ProgressBar progressBar;
	private GameMusicBean gameMusicBean;
	private int level = 1;
	private Random random;

	private View vRound1, vRound2, vRound3;
	private ImageView ivRoundBase1, ivRoundBase2, ivRoundBase3;
	private ImageView ivRoundScale1, ivRoundScale2, ivRoundScale3;
	private ImageView ivRoundGood, ivRoundWell, ivRoundPerfect;

	private int comboMax = 0;// 最大连击
	private int clickTime = FAILED_TIME;// 连续未点共次数
	private int comboTime = -1;// 连击次数-1,1,2,3
	private TextView tvPerfect;
	private boolean isShow = false;// 是否显示
	private int createTime = 0;// 创建次数
	private int showTime = 0;// 显示出来的总次数
	private int lastShowTime = 0;
	/**
	 * Milliseconds since circle 1, 2 or 3 last appeared: zeroed when that circle is shown and
	 * raised by 10 on every timer tick. A tap reads it to choose the score band.
	 */
	private int showTime1;
	private int showTime2;
	private int showTime3;
	/**
	 * 0 while the matching circle has not been tapped since it appeared; a tap raises it, so
	 * further taps on the same appearance score nothing.
	 */
	private int eventTime1;
	private int eventTime2;
	private int eventTime3;
	private View vFailed;
	private ImageButton ibBack, ibPlayAgain;
	private ArrayList<Integer[]> lines;

	private int screenHeight;
	private int screenWidth;

	private AnimationDrawable musicLineDrawable;

	private Dialog resultDialog;
	private float density;
	private int perfect;
	private int great;
	private int good;
	private int miss;

	private Button btnDialogConfirm, btnDialogShare, btnDialogAgain, btnDialogRank;
	private TextView tvDialogScore, tvDialogName, tvDialogLevel;
	private TextView tvDialogPerfectNum, tvDialogPerfectPercent;
	private TextView tvDialogGreatNum, tvDialogGreatPercent;
	private TextView tvDialogGoodNum, tvDialogGoodPercent;
	private TextView tvDialogMissNum, tvDialogMissPercent;
	private TextView tvDialogComboNum, tvDialogComboPercent;
	private TextView tvDialogRank;
	private View dialogV, dialogShareV;

	private Dialog shareDialog;
	private Button btnShareToWeibo, btnShareToQQ, btnShareToRenren, btnCancel;
	private String path;

	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;

	private GameRankBean gameRankBean;
	/**
	 * Grid index of the previous circle, used to keep two circles in a row off the same spot; it
	 * starts at 0.
	 */
	private int lastRandomPosition;

	/**
	 * Reads the song bean from the "intent_data" extra and the difficulty from "intent_sec_data".
	 * findView must run before fillData because fillData uses the views it binds, and findView
	 * already reads gameMusicBean.name, so the bean extra must be present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Pauses the app-wide player so its track does not play over the game song.
		if (StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
			StarappApplication.getInstance().getPlayerEngineInterface().pause();
		}

		// Raw pixel size of the default display; the circle, effect and text margins below are all
		// computed against these values.
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		density = Utils.getDensity(this);
		setContentView(R.layout.game_main);
		Intent intent = getIntent();
		gameMusicBean = (GameMusicBean) intent.getSerializableExtra("intent_data");
		// This is -1 when the extra is missing, and getCurrRhythm loads nothing for it, so fillData
		// closes the screen.
		level = intent.getIntExtra("intent_sec_data", -1);

		createTime++;

		findView();

		fillData();

		// Any call state other than idle pauses the song. Nothing here resumes it when the call
		// ends, so the player must press play again.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				Log.e(StarappApplication.TAG, "onCallStateChanged");
				if (state != TelephonyManager.CALL_STATE_IDLE && isPlay) {
					pauseAudio();
				}
			}
		};
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Analytics session tracking for this screen, paired with the call in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Leaving the screen mid-song pauses the track, clears score, combo and counters and stops
		// the timer; the play button then starts the round again with its countdown.
		if (isPlay) {
			pauseAudio();
			initForReplay();
			closeTimer();
			isRestart = true;
		}
	}

	/**
	 * Binds views and click listeners, and inflates the result and share dialog layouts once so
	 * that later code only fills and shows them.
	 */
	private void findView() {

		vGame = findViewById(R.id.view_game);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		ivPlay = (ImageView) findViewById(R.id.iv_play);
		ivPlay.setOnClickListener(this);

		vTitle = findViewById(R.id.v_title);
		ivGameLine = (ImageView) findViewById(R.id.iv_music_line);
		// The music line is a frame animation; playAudio, pauseAudio, the failure path and the
		// completion listener start and stop it along with the song.
		ivGameLine.setBackgroundResource(R.drawable.frame_music_line);
		musicLineDrawable = (AnimationDrawable) ivGameLine.getBackground();

		vRound1 = findViewById(R.id.v_round_1);
		ivRoundBase1 = (ImageView) findViewById(R.id.iv_round_base_1);
		ivRoundScale1 = (ImageView) findViewById(R.id.iv_round_scale_1);
		ivRoundScale1.setOnClickListener(this);
		vRound2 = findViewById(R.id.v_round_2);
		ivRoundBase2 = (ImageView) findViewById(R.id.iv_round_base_2);
		ivRoundScale2 = (ImageView) findViewById(R.id.iv_round_scale_2);
		ivRoundScale2.setOnClickListener(this);
		vRound3 = findViewById(R.id.v_round_3);
		ivRoundBase3 = (ImageView) findViewById(R.id.iv_round_base_3);
		ivRoundScale3 = (ImageView) findViewById(R.id.iv_round_scale_3);
		ivRoundScale3.setOnClickListener(this);

		ivRoundGood = (ImageView) findViewById(R.id.iv_round_good);
		// Effect views carry their base size in tags. addEffect centres them on a circle using
		// half of this value and scales the full value by density for the right and bottom
		// margins.
		ivRoundGood.setTag(R.id.tag_width, 418);
		ivRoundGood.setTag(R.id.tag_height, 418);

		ivRoundWell = (ImageView) findViewById(R.id.iv_round_well);
		ivRoundWell.setTag(R.id.tag_width, 418);
		ivRoundWell.setTag(R.id.tag_height, 418);

		ivRoundPerfect = (ImageView) findViewById(R.id.iv_round_perfect);
		ivRoundPerfect.setTag(R.id.tag_width, 418);
		ivRoundPerfect.setTag(R.id.tag_height, 418);

		tvPerfect = (TextView) findViewById(R.id.tv_perfect);

		tvSongName = (TextView) findViewById(R.id.tv_song_name);
		tvTime = (TextView) findViewById(R.id.tv_time);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);

		String songName = gameMusicBean.name;
		if (!Utils.isBlank(songName)) {
			tvSongName.setText(gameMusicBean.name);
		}

		ivCountDown = (ImageView) findViewById(R.id.iv_count_down);

		vFailed = findViewById(R.id.v_game_failed);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibPlayAgain = (ImageButton) findViewById(R.id.ib_play_again);
		ibBack.setOnClickListener(this);
		ibPlayAgain.setOnClickListener(this);

		tvScore = (TextView) findViewById(R.id.tv_score);
		tvCombo = (TextView) findViewById(R.id.tv_combo);

		// dialog
		dialogV = getLayoutInflater().inflate(R.layout.rank_dialog, null);
		tvDialogScore = (TextView) dialogV.findViewById(R.id.tv_score);
		tvDialogName = (TextView) dialogV.findViewById(R.id.tv_name);
		tvDialogLevel = (TextView) dialogV.findViewById(R.id.tv_level);
		tvDialogPerfectNum = (TextView) dialogV.findViewById(R.id.tv_perfect_num);
		tvDialogPerfectPercent = (TextView) dialogV.findViewById(R.id.tv_perfect_percent);
		tvDialogGreatNum = (TextView) dialogV.findViewById(R.id.tv_great_num);
		tvDialogGreatPercent = (TextView) dialogV.findViewById(R.id.tv_great_percent);
		tvDialogGoodNum = (TextView) dialogV.findViewById(R.id.tv_good_num);
		tvDialogGoodPercent = (TextView) dialogV.findViewById(R.id.tv_good_percent);
		tvDialogMissNum = (TextView) dialogV.findViewById(R.id.tv_miss_num);
		tvDialogMissPercent = (TextView) dialogV.findViewById(R.id.tv_miss_percent);
		tvDialogComboNum = (TextView) dialogV.findViewById(R.id.tv_combo_num);
		tvDialogComboPercent = (TextView) dialogV.findViewById(R.id.tv_combo_percent);
		tvDialogRank = (TextView) dialogV.findViewById(R.id.tv_num);
		btnDialogConfirm = (Button) dialogV.findViewById(R.id.btn_confirm);
		btnDialogShare = (Button) dialogV.findViewById(R.id.btn_share);
		btnDialogAgain = (Button) dialogV.findViewById(R.id.btn_play_again);
		btnDialogRank = (Button) dialogV.findViewById(R.id.btn_rank);

		btnDialogConfirm.setOnClickListener(this);
		btnDialogShare.setOnClickListener(this);
		btnDialogAgain.setOnClickListener(this);
		btnDialogRank.setOnClickListener(this);

		dialogShareV = getLayoutInflater().inflate(R.layout.share_dialog, null);
		btnShareToWeibo = (Button) dialogShareV.findViewById(R.id.btnShareToWeibo);
		btnShareToQQ = (Button) dialogShareV.findViewById(R.id.btnShareToQQ);
		btnShareToRenren = (Button) dialogShareV.findViewById(R.id.btnShareToRenren);
		btnCancel = (Button) dialogShareV.findViewById(R.id.dialog_cancel);
		btnShareToWeibo.setOnClickListener(this);
		btnShareToQQ.setOnClickListener(this);
		btnShareToRenren.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		shareDialog = createShareDialog();
	}

	/**
	 * Built once in findView and reused; cancelling it only dismisses it and leaves the game
	 * screen open.
	 */
	private Dialog createShareDialog() {

		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogShareV);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Puts all round state back to the start. isPlay = false stops runtime and circles until the
	 * song plays again, and currCountDownTime = 0 makes a running timer replay the countdown. It
	 * does not touch bgPlayer or the timer.
	 */
	private void initForReplay() {
		currCountDownTime = 0;
		currRhythmPoint = 0;
		runtime = 0;
		clickTime = FAILED_TIME;
		showTime1 = 0;
		showTime2 = 0;
		showTime3 = 0;
		eventTime1 = 0;
		eventTime2 = 0;
		eventTime3 = 0;
		comboMax = 0;
		comboTime = -1;
		isShow = false;
		perfect = great = good = miss = 0;
		score = 0;
		tvCombo.setText("X" + 0);
		tvScore.setText(0 + "");
		vGame.setBackgroundResource(R.drawable.game_bg);

		isPlay = false;
		showTime = 0;
		lastShowTime = 0;
		progressBar.setProgress(0);
		ivPlay.setEnabled(true);
		tvTime.setText("00:00" + "/" + "00:00");
	}

	/**
	 * Loads the rhythm, precomputes grid spots and the handler, then either starts the countdown
	 * at once or waits for the play button. The static GameChooseLevelActivity.openTime flag is
	 * consumed here: only a value of 1 autostarts, and it is reset to 0, so each time it is set
	 * gives one autostart.
	 */
	private void fillData() {
		Log.i(TAG, "fillData");
		try {
			// A missing cadence file throws FileNotFoundException, which is swallowed and leaves
			// currRhythmArr null for the check below.
			currRhythmArr = getCurrRhythm();
		} catch (FileNotFoundException e) {
		}
		// Without its rhythm (a rhythm file that did not download) the round cannot be played.
		if (currRhythmArr == null) {
			Toast.makeText(this, R.string.download_interrupt, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		initCalculationPoint();
		initCalculationLine();
		initMessageHandler();

		if (GameChooseLevelActivity.openTime == 1) {
			GameChooseLevelActivity.openTime = 0;
			startTask();
		} else {
			ivPlay.setImageResource(R.drawable.ic_play);
			isPlay = false;
			isRestart = true;
		}
		Log.i(TAG, "----------isPlay:" + isPlay);

		random = new Random();

		resultDialog = createRankDialog();

		bgPlayer = new MediaPlayer();
		soundPlayer = new MediaPlayer();
	}

	/**
	 * Fills the result dialog after the song ends; total is the number of beats in the level, not
	 * the number of taps.
	 */
	private void fillDialogData() {
		tvDialogScore.setText(score + "");
		tvDialogName.setText(gameMusicBean.name);
		tvDialogLevel.setText(level + "");

		// Percentages are truncated by the int cast and miss takes the remainder, so the four
		// always add to 100. For 40 beats with 10 perfect, 7 great and 13 good: 25%, 17% and 32%,
		// a miss count of 10 and a miss percent of 26.
		float total = currRhythmArr.length;
		int perfectPercent = (int) ((perfect / total) * 100);
		tvDialogPerfectNum.setText(perfect + "");
		tvDialogPerfectPercent.setText(perfectPercent + "%");

		int greatPercent = (int) ((great / total) * 100);
		tvDialogGreatNum.setText(great + "");
		tvDialogGreatPercent.setText(greatPercent + "%");

		int goodPercent = (int) ((good / total) * 100);
		tvDialogGoodNum.setText(good + "");
		tvDialogGoodPercent.setText(goodPercent + "%");

		miss = (int) (total - perfect - great - good);
		int missPercent = 100 - perfectPercent - greatPercent - goodPercent;
		tvDialogMissNum.setText(miss + "");
		tvDialogMissPercent.setText(missPercent + "%");

		tvDialogComboNum.setText(comboMax + "");
		tvDialogComboPercent.setVisibility(View.INVISIBLE);

		// The rank lookup needs network. Without a login the login screen opens and
		// onActivityResult runs the lookup only on RESULT_OK, so no rank is fetched if login is
		// abandoned.
		if (NetUtil.checkNet(this)) {
			if (SharedPref.checkLogin(this)) {
				new GetRankTask().execute();
			} else {
				Intent intent = new Intent(GameMainActivity.this, LoginActivity.class);
				intent.putExtra("extra_login_from", "login_from_game");
				startActivityForResult(intent, REQUEST_CODE_OPEN_LOGIN);
			}
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Three 4-step paths over the grid's corner indices; with cell 4 and row 3 they are 0,3,11,8,
	 * then 8,11,3,0, then 0,11,3,8.
	 */
	private void initCalculationLine() {
		lines = new ArrayList<Integer[]>();

		Integer[] line1 = new Integer[4];
		line1[0] = 0;
		line1[1] = cell - 1;
		line1[2] = cell * row - 1;
		line1[3] = cell * (row - 1);
		lines.add(line1);

		Integer[] line2 = new Integer[4];
		line2[0] = cell * (row - 1);
		line2[1] = cell * row - 1;
		line2[2] = cell - 1;
		line2[3] = 0;
		lines.add(line2);

		Integer[] line3 = new Integer[4];
		line3[0] = 0;
		line3[1] = cell * row - 1;
		line3[2] = cell - 1;
		line3[3] = cell * (row - 1);
		lines.add(line3);
	}

	/**
	 * Spreads the spots evenly: the width into cell + 1 gaps and the height below a 200 px band
	 * into row + 1 gaps, then shifts each y by +100 and -50. On a 480 by 800 screen cellItem is 96
	 * and rowItem 150, so the first spot is (96, 200) and the last (384, 500).
	 */
	private void initCalculationPoint() {
		int titleHeight = 200;
		int activityHeight = screenHeight - titleHeight;
		int activityWidth = screenWidth;

		int cellItem = activityWidth / (cell + 1);
		int rowItem = activityHeight / (row + 1);

		int pointSize = cell * row;
		points = new int[pointSize * 2];
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < cell; j++) {
				int x = (j + 1) * cellItem;
				int y = (i + 1) * rowItem + 100;
				int currPosition = cell * i + j;
				points[currPosition * 2] = x;
				points[currPosition * 2 + 1] = y - 50;
			}
		}

	}

	/**
	 * Returns the level's beat times in seconds, parsed from comma-separated text, so "1.5,2.25"
	 * gives {1.5, 2.25}. Built-in songs (type 1) read a raw resource; every other type reads the
	 * level's cadence file from the folder that startAudio also uses. A level outside 1 to 3
	 * leaves text empty and yields null.
	 */
	private float[] getCurrRhythm() throws FileNotFoundException {
		String text = "";
		float[] result = null;
		if (gameMusicBean != null) {
			// A null type is handled as 2, so it takes the external-file branch, like the
			// LOCAL_AUDIO default in startAudio.
			Integer gameBgMusicType = gameMusicBean.gameBgMusicType == null ? 2 : gameMusicBean.gameBgMusicType;
			if (gameBgMusicType == 1) {
			    
				if (level == 1) {
					text = Utils.readStream(getResources().openRawResource(R.raw.v_space_primary));
				}
				if (level == 2) {
					text = Utils.readStream(getResources().openRawResource(R.raw.v_space_intermediate));
				}
				if (level == 3) {
					text = Utils.readStream(getResources().openRawResource(R.raw.v_space_senior));
				}
			} else {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath();
				String filePath = path + "/" + "weichen/bgmusic/";
				FileInputStream in = null;
				if (level == 1) {
					String fileName = gameMusicBean.getCadenceFile1Name();
					in = new FileInputStream(new File(filePath, fileName));
				}
				if (level == 2) {
					String fileName = gameMusicBean.getCadenceFile2Name();
					in = new FileInputStream(new File(filePath, fileName));
				}
				if (level == 3) {
					String fileName = gameMusicBean.getCadenceFile3Name();
					in = new FileInputStream(new File(filePath, fileName));
				}

				if (in != null) {
					text = Utils.readStream(in);
				}
			}
		}

		if (!Utils.isBlank(text)) {
			String[] timeArr = text.split(",");
			if (timeArr != null) {
				int length = timeArr.length;
				result = new float[length];
				for (int i = 0; i < length; i++) {
					// Float.parseFloat accepts surrounding whitespace; a token that is not a
					// number throws NumberFormatException, which is not among the exceptions
					// fillData catches.
					result[i] = Float.parseFloat(timeArr[i]);
				}
				return result;
			}

		}
		return result;
	}

	/**
	 * Handles every button and circle tap on the UI thread.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			releaseMedia();
			finish();
			break;
		// Toggles pause and resume. After onPause, or when fillData did not autostart, isRestart
		// makes the button run a fresh countdown instead of resuming.
		case R.id.iv_play:
			Log.i(TAG, ">>>>>>>.--isPlay:" + isPlay);
			if (isPlay) {
				pauseAudio();
			} else {
				if (isRestart) {
					isRestart = false;
					initForReplay();
					startTask();
				} else {
				    playAudio();
				}

			}
			break;
		// A tap on circle 1, scored once per appearance. The combo band picks the effect and
		// background: comboTime 0 (the first hit after a break) gives good and bg 1, 1 to 5 good
		// and bg 2, 6 to 10 well and bg 3, above 10 perfect and bg 4. Circles 2 and 3 below repeat
		// this with their own counters.
		case R.id.iv_round_scale_1:
			if (eventTime1 == 0) {
				showTime--;
				clickTime = FAILED_TIME;
				comboTime++;
				v.setTag(R.id.tag_state, STATE_IS_CLICK);
				if (comboTime <= 0) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_1);
				} else if (comboTime > 0 && comboTime <= 5) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_2);
				} else if (comboTime > 5 && comboTime <= 10) {
					addEffect(v, ivRoundWell);
					vGame.setBackgroundResource(R.drawable.game_bg_3);
				} else if (comboTime > 10) {
					addEffect(v, ivRoundPerfect);
					vGame.setBackgroundResource(R.drawable.game_bg_4);
				}

				// The score band comes from how long the circle has been growing in its 1000 ms
				// animation: up to 650 ms good, over 650 up to 750 great, over 750 up to 1000
				// perfect with the floating text, and 0 or over 1000 also good. A tap 700 ms after
				// the circle appears gives great and +10.
				if (showTime1 > 0 && showTime1 <= 650) {
					score += GOOD_SCORE_ADD;
					good++;
				} else if (showTime1 > 650 && showTime1 <= 750) {
					score += WELL_SCORE_ADD;
					great++;
				} else if (showTime1 > 750 && showTime1 <= 1000) {
					score += PERFECT_SCORE_ADD;
					perfect++;
					addPerfectText(v);
				} else {
					score += GOOD_SCORE_ADD;
					good++;
				}
				tvScore.setText(String.valueOf(score));
				eventTime1++;
				tvCombo.setText("X" + comboTime);
			}
			break;
		case R.id.iv_round_scale_2:
			if (eventTime2 == 0) {
				showTime--;
				clickTime = FAILED_TIME;
				comboTime++;
				v.setTag(R.id.tag_state, STATE_IS_CLICK);
				if (comboTime <= 0) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_1);
				} else if (comboTime > 0 && comboTime <= 5) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_2);
				} else if (comboTime > 5 && comboTime <= 10) {
					addEffect(v, ivRoundWell);
					vGame.setBackgroundResource(R.drawable.game_bg_3);
				} else if (comboTime > 10) {
					addEffect(v, ivRoundPerfect);
					vGame.setBackgroundResource(R.drawable.game_bg_4);
				}

				if (showTime2 > 0 && showTime2 <= 650) {
					score += GOOD_SCORE_ADD;
					good++;
				} else if (showTime2 > 650 && showTime2 <= 750) {
					score += WELL_SCORE_ADD;
					great++;
				} else if (showTime2 > 750 && showTime2 <= 1000) {
					score += PERFECT_SCORE_ADD;
					perfect++;
					addPerfectText(v);
				} else {
					score += GOOD_SCORE_ADD;
					good++;
				}
				eventTime2++;
				tvScore.setText(String.valueOf(score));
				tvCombo.setText("X" + comboTime);
			}
			break;
		case R.id.iv_round_scale_3:
			if (eventTime3 == 0) {
				showTime--;
				clickTime = FAILED_TIME;
				comboTime++;
				v.setTag(R.id.tag_state, STATE_IS_CLICK);
				if (comboTime <= 0) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_1);
				} else if (comboTime > 0 && comboTime <= 5) {
					addEffect(v, ivRoundGood);
					vGame.setBackgroundResource(R.drawable.game_bg_2);
				} else if (comboTime > 5 && comboTime <= 10) {
					addEffect(v, ivRoundWell);
					vGame.setBackgroundResource(R.drawable.game_bg_3);
				} else if (comboTime > 10) {
					addEffect(v, ivRoundPerfect);
					vGame.setBackgroundResource(R.drawable.game_bg_4);
				}

				if (showTime3 > 0 && showTime3 <= 650) {
					score += GOOD_SCORE_ADD;
					good++;
				} else if (showTime3 > 650 && showTime3 <= 750) {
					score += WELL_SCORE_ADD;
					great++;
				} else if (showTime3 > 750 && showTime3 <= 1000) {
					score += PERFECT_SCORE_ADD;
					perfect++;
					addPerfectText(v);
				} else {
					score += GOOD_SCORE_ADD;
					good++;
				}
				eventTime3++;
				tvScore.setText(String.valueOf(score));
				tvCombo.setText("X" + comboTime);
			}
			break;
		// Hides the failure panel and starts the round again from the countdown.
		case R.id.ib_play_again:
			vFailed.setVisibility(View.GONE);
			restart();
			break;
		// Stops the timer before leaving; the song player is released in onDestroy.
		case R.id.ib_back:
			vFailed.setVisibility(View.GONE);
			closeTimer();
			finish();
			break;
		// Confirm and the dialog's cancel both close the game screen.
		case R.id.btn_confirm:
			if (resultDialog.isShowing()) {
				resultDialog.dismiss();
			}
			finish();
			break;
		case R.id.btn_share:
			shareDialog.show();
			break;
		case R.id.btn_play_again:
			if (resultDialog.isShowing()) {
				resultDialog.dismiss();
			}
			restart();
			break;
		case R.id.btn_rank:
			Intent rankIntent = new Intent(this, GameRankActivity.class);
			startActivity(rankIntent);
			break;
		// Without a successful rank lookup gameRankBean is null, so a bean holding only the score
		// is shared. The three share buttons differ only in extra_share_type 1, 2 or 3.
		case R.id.btnShareToWeibo:
			shareDialog.dismiss();
			Intent weiboIntent = new Intent(GameMainActivity.this, GameWeiboPostActivity.class);

			if (gameRankBean == null) {
				gameRankBean = new GameRankBean();
				gameRankBean.score = score + "";
			}

			weiboIntent.putExtra("intent_data", gameRankBean);
			weiboIntent.putExtra("extra_share_type", 1);
			startActivity(weiboIntent);
			break;
		case R.id.btnShareToQQ:
			shareDialog.dismiss();
			Intent qqIntent = new Intent(GameMainActivity.this, GameWeiboPostActivity.class);

			if (gameRankBean == null) {
				gameRankBean = new GameRankBean();
				gameRankBean.score = score + "";
			}
			qqIntent.putExtra("intent_data", gameRankBean);
			qqIntent.putExtra("extra_share_type", 2);
			startActivity(qqIntent);
			break;
		case R.id.btnShareToRenren:
			shareDialog.dismiss();
			Intent renrenIntent = new Intent(GameMainActivity.this, GameWeiboPostActivity.class);

			if (gameRankBean == null) {
				gameRankBean = new GameRankBean();
				gameRankBean.score = score + "";
			}
			
			renrenIntent.putExtra("intent_data", gameRankBean);
			renrenIntent.putExtra("extra_share_type", 3);
			startActivity(renrenIntent);
			break;
		case R.id.dialog_cancel:
			shareDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the spot in the scale view's tags for addEffect and addPerfectText and centres the
	 * round container on (x, y) from its measured size. It then grows the circle from 10% to full
	 * size around its centre over 1000 ms. Left and top subtract the unscaled half size, while
	 * right and bottom use the density-scaled size.
	 */
	private void showPoint(View vRound, ImageView ivRoundScale, int x, int y) {
		ivRoundScale.setTag(R.id.tag_first, x);
		ivRoundScale.setTag(R.id.tag_second, y);
		ivRoundScale.setTag(R.id.tag_state, STATE_IS_SHOW);

		vRound.setVisibility(View.VISIBLE);

		int width = vRound.getMeasuredWidth();
		int height = vRound.getMeasuredHeight();

		int halfWidth = width / 2;
		int halfHeight = height / 2;
		width = (int) (width * density);
		height = (int) (height * density);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vRound.getLayoutParams();
		int moveLeft = x - halfWidth;
		int moveTop = y - halfHeight;
		int moveRight = screenWidth - moveLeft - width;
		int moveBottom = screenHeight - moveTop - height;
		params.setMargins(moveLeft, moveTop, moveRight, moveBottom);
		vRound.setLayoutParams(params);
		vRound.requestLayout();

		ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		scaleAnimation.setDuration(1000);
		ivRoundScale.setVisibility(View.VISIBLE);

		Animation.AnimationListener animationListener = new CusAnimationLinstener(vRound, ivRoundScale);
		scaleAnimation.setAnimationListener(animationListener);
		ivRoundScale.startAnimation(scaleAnimation);
	}

	/**
	 * Places the text with its top-left corner at the circle's centre point, fades it from half to
	 * full opacity over 500 ms and hides it when done.
	 */
	private void addPerfectText(View vRound) {
		int x = (Integer) vRound.getTag(R.id.tag_first);
		int y = (Integer) vRound.getTag(R.id.tag_second);

		int width = tvPerfect.getMeasuredWidth();
		int height = tvPerfect.getMeasuredHeight();

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvPerfect.getLayoutParams();
		int moveLeft = x;
		int moveTop = y;
		int moveRight = screenWidth - moveLeft - width;
		int moveBottom = screenHeight - moveTop - height;
		params.setMargins(moveLeft, moveTop, moveRight, moveBottom);
		tvPerfect.setLayoutParams(params);
		tvPerfect.requestLayout();

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5F, 1.0f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				tvPerfect.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvPerfect.setVisibility(View.GONE);
			}
		});

		tvPerfect.startAnimation(alphaAnimation);

	}

	/**
	 * Tag values come from the tapped scale view, set by showPoint, and from the effect view, set
	 * in findView. With tag size 418 and x = 300 the effect's left margin is 300 - 209 = 91. The
	 * effect turns half a circle in 500 ms and is then made invisible.
	 */
	private void addEffect(View vRound, View vEffect) {

		isShow = false;

		vRound.setVisibility(View.VISIBLE);
		vEffect.setVisibility(View.VISIBLE);

		int x = (Integer) vRound.getTag(R.id.tag_first);
		int y = (Integer) vRound.getTag(R.id.tag_second);
		int width = (Integer) vEffect.getTag(R.id.tag_width);
		int height = (Integer) vEffect.getTag(R.id.tag_height);

		int halfWidth = width / 2;
		int halfHeight = height / 2;
		width = (int) (width * density);
		height = (int) (height * density);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vEffect.getLayoutParams();
		int moveLeft = x - halfWidth;
		int moveTop = y - halfHeight;
		int moveRight = screenWidth - moveLeft - width;
		int moveBottom = screenHeight - moveTop - height;
		params.setMargins(moveLeft, moveTop, moveRight, moveBottom);
		vEffect.setLayoutParams(params);
		vEffect.requestLayout();

		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setAnimationListener(new CusRotateAnimationListener(vEffect));

		vEffect.startAnimation(rotateAnimation);
	}

	/**
	 * Acts only while bgPlayer is actually playing, so during the countdown or after the song has
	 * stopped it changes nothing, isPlay included.
	 */
	private void pauseAudio() {
		if (bgPlayer != null && bgPlayer.isPlaying()) {
			bgPlayer.pause();
			ivPlay.setImageResource(R.drawable.ic_play);
			musicLineDrawable.stop();
			isPlay = false;
		}
	}

	/**
	 * Resumes a paused song; it does not prepare one, so it only has an effect after startAudio
	 * has set bgPlayer up.
	 */
	private void playAudio() {
		if (bgPlayer != null && !bgPlayer.isPlaying()) {
			bgPlayer.start();
			musicLineDrawable.start();
			ivPlay.setImageResource(R.drawable.ic_pause);
			isPlay = true;
		}
	}

	/* 首次进入要显示倒计时。 */
	boolean isRestart = false;

	/**
	 * Used by both retry buttons.
	 */
	private void restart() {
		initForReplay();

		startTask();
	}

	/**
	 * Runs when the GO image finishes fading. Type 1 songs play a bundled raw resource; every
	 * other type, null included, plays fileName from the external weichen/bgmusic folder.
	 * prepare() runs synchronously, and any exception while setting up or starting is swallowed,
	 * leaving bgPlayer silent; the timer then posts nothing, because it only works while bgPlayer
	 * is playing.
	 */
	private void startAudio() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String filePath = path + "/" + "weichen/bgmusic/";
		String fileName = gameMusicBean.fileName;
		path = filePath + fileName;

		int type = LOCAL_AUDIO;
		if (gameMusicBean.gameBgMusicType != null && gameMusicBean.gameBgMusicType == 1) {
			type = RESOURCES_AUDIO;
		}
		switch (type) {
		case LOCAL_AUDIO:

			try {
				bgPlayer.reset();
				bgPlayer.setDataSource(path);
				bgPlayer.prepare();
				bgPlayer.start();
			} catch (Exception e) {
			}
			break;
		case RESOURCES_AUDIO:
			String resPath = "android.resource://com.jalterel.weichen/" + R.raw.v_space;
			try {
				bgPlayer.reset();
				bgPlayer.setDataSource(this, Uri.parse(resPath));
				bgPlayer.prepare();
				bgPlayer.start();
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
		bgPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				currRhythmPoint = 0;
				runtime = 0;
				isPlay = true;
				musicLineDrawable.start();
			}
		});
		// At the end of the song: stop the line animation and timer, then show and fill the result
		// dialog, and let the device lock while the screen is kept on.
		bgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlay = false;
				musicLineDrawable.stop();
				closeTimer();
				if (resultDialog != null && !resultDialog.isShowing()) {
					resultDialog.show();
				}
				fillDialogData();

				getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
				new ScoreJumpTask(GameMainActivity.this, 5, 0).execute();
			}
		});

	}

	/**
	 * Cancelling the result dialog, for example with back, also closes the game screen.
	 */
	private Dialog createRankDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogV);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				resultDialog.dismiss();
				finish();
			}
		});

		return dialog;
	}

	/**
	 * Stops without releasing, so bgPlayer stays non-null but must be reset and prepared before it
	 * can play again, as startAudio does.
	 */
	private void stopMedia() {
		if (bgPlayer != null) {
			bgPlayer.stop();
		}
	}

	/**
	 * Cancels the timer first, then stops, releases and nulls the song player. A second call finds
	 * bgPlayer null and only runs closeTimer again.
	 */
	private synchronized void releaseMedia() {
		closeTimer();
		if (bgPlayer != null) {
			bgPlayer.stop();
			bgPlayer.release();
			bgPlayer = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseMedia();
		if (resultDialog != null) {
			resultDialog.dismiss();
			resultDialog = null;
		}
	}

	private ImageView ivCountDown;
	private View vGame;

	/**
	 * The Handler is built on the UI thread during onCreate, so messages that the timer thread
	 * posts are handled there, where views may be changed.
	 */
	private void initMessageHandler() {
		iHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				// HANDLE_TYPE_TIME
				if (what == HANDLE_TYPE_TIME) {
					// arg1 is the song length and arg2 the position, both in ms, each shown as
					// [h:]mm:ss. 245000 becomes 04:05 and 3725000 becomes 1:02:05.
					int duration = msg.arg1;
					int currentPosition = msg.arg2;
					String totalTime = "";
					int hour = duration / 1000 / 60 / 60;
					if (hour > 0) {
						totalTime = hour + ":";
					}
					int minutes = (duration % (1000 * 60 * 60)) / 1000 / 60;
					if (minutes < 10) {
						totalTime += "0" + minutes + ":";
					} else {
						totalTime += minutes + ":";
					}
					int seconds = (duration % (1000 * 60)) / 1000;
					if (seconds < 10) {
						totalTime += "0" + seconds;
					} else {
						totalTime += seconds;
					}
					tvTime.setText("00:00/" + totalTime);
					progressBar.setMax(duration);

					String currTime = "";
					hour = currentPosition / 1000 / 60 / 60;
					if (hour > 0) {
						currTime = hour + ":";
					}
					minutes = (currentPosition % (1000 * 60 * 60)) / 1000 / 60;
					if (minutes < 10) {
						currTime += "0" + minutes + ":";
					} else {
						currTime += minutes + ":";
					}
					seconds = (currentPosition % (1000 * 60)) / 1000;
					if (seconds < 10) {
						currTime += "0" + seconds;
					} else {
						currTime += seconds;
					}
					tvTime.setText(currTime + "/" + totalTime);
					progressBar.setProgress(currentPosition);
				}

				if (what == HANDLE_TYPE_SHOW_POINT) {

                    int rhythmPoint = msg.arg1;

                    
                    // Picks one of the 12 spots. If it equals the previous one it moves to the
                    // next index, wrapping from the last to 0, so the same spot never shows twice
                    // in a row.
                    int pointSize = points.length / 2;
                    int randomPosition = random.nextInt(pointSize);// 随机数
                    int x, y;

                    if (lastRandomPosition == randomPosition) {
                        if (randomPosition == pointSize - 1) {
                            randomPosition = 0;
                        } else {
						randomPosition++;
					}
				}
				lastRandomPosition = randomPosition;

					
					x = points[randomPosition * 2];
					y = points[randomPosition * 2 + 1];

					// comboMax is only updated when a circle appears, so taps after the last
					// circle is shown do not raise it.
					if (comboTime > comboMax) {
						comboMax = comboTime;
					}
					isShow = true;
					lastShowTime = showTime;
					showTime++;
					// Beat k uses circle k % 3, so the three circle views take turns and up to
					// three can be on screen at once; showing one zeroes its age and tap counters.
					if (rhythmPoint % 3 == 0) {
						showTime1 = 0;
						eventTime1 = 0;
						showPoint(vRound1, ivRoundScale1, x, y);
					} else if (rhythmPoint % 3 == 1) {
						showTime2 = 0;
						eventTime2 = 0;
						showPoint(vRound2, ivRoundScale2, x, y);
					} else if (rhythmPoint % 3 == 2) {
						showTime3 = 0;
						eventTime3 = 0;
						showPoint(vRound3, ivRoundScale3, x, y);
					} else {
						showTime2 = 0;
						eventTime2 = 0;
						showPoint(vRound2, ivRoundScale2, x, y);
					}

					// Each circle shown takes one from clickTime and each tap restores 5, so five
					// appearances with no tap between them reach 0. The failure panel then shows,
					// play is disabled and the song is stopped, which also keeps the timer from
					// posting more circles.
					clickTime--;
					if (clickTime == 0) {// 5次都没响应
						vFailed.setVisibility(View.VISIBLE);
						ivPlay.setEnabled(false);
						musicLineDrawable.stop();
						progressBar.setProgress(0);
						stopMedia();
					}
				}
				// Steps 3, 2 and 1 play the same sound and GO plays its own. Each step tags
				// ivCountDown so that createAlphaAnimation's end handler can tell when GO has
				// finished. The first step keeps the screen on for the rest of the round.
				if (what == HANDLE_TYPE_COUNT_DOWN) {
					int arg1 = msg.arg1;
					if (arg1 == COUNT_DOWN_THREE) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						ivCountDown.setVisibility(View.VISIBLE);
						ivCountDown.setImageResource(R.drawable.count_down_3);
						playSound(R.raw.countdown321);

						ivCountDown.setTag(COUNT_DOWN_THREE);
						ivCountDown.startAnimation(createAlphaAnimation(ivCountDown));
					} else if (arg1 == COUNT_DOWN_TWO) {
						ivCountDown.setVisibility(View.VISIBLE);
						ivCountDown.setImageResource(R.drawable.count_down_2);
						playSound(R.raw.countdown321);
						ivCountDown.setTag(COUNT_DOWN_TWO);
						ivCountDown.startAnimation(createAlphaAnimation(ivCountDown));
					} else if (arg1 == COUNT_DOWN_ONE) {
						ivCountDown.setVisibility(View.VISIBLE);
						ivCountDown.setImageResource(R.drawable.count_down_1);
						playSound(R.raw.countdown321);
						ivCountDown.setTag(COUNT_DOWN_ONE);
						ivCountDown.startAnimation(createAlphaAnimation(ivCountDown));
					} else if (arg1 == COUNT_DOWN_GO) {
						ivCountDown.setVisibility(View.VISIBLE);
						ivCountDown.setImageResource(R.drawable.count_down_go);
						playSound(R.raw.go);
						ivCountDown.setTag(COUNT_DOWN_GO);
						ivCountDown.startAnimation(createAlphaAnimation(ivCountDown));
					}
				}

				super.handleMessage(msg);
			}
		};
	}

	private void startTask() {
		// A TimerTask can be scheduled only once, so a new one is built whenever closeTimer has
		// cleared it. While the timer is still running this method does nothing. A restart then
		// depends on initForReplay zeroing currCountDownTime to replay the countdown.
		if (timerTask == null) {
			timerTask = new TimerTask() {

				@Override
				public void run() {
					// Each tick is nominally 10 ms, so these are milliseconds since each circle
					// appeared; they keep rising while nothing is shown.
					showTime1 += 10;
					showTime2 += 10;
					showTime3 += 10;

					// The countdown advances on every tick whatever isPlay is: images at 1, 2, 3
					// and 4 s after currCountDownTime was zeroed. The equality tests match because
					// the counter grows from 0 in steps of 10. The song starts when the GO image's
					// 500 ms fade ends, about 4.5 s in.
					currCountDownTime += 10;
					Message msgCountDown = new Message();
					msgCountDown.what = HANDLE_TYPE_COUNT_DOWN;
					if (currCountDownTime == 1000) {
						msgCountDown.arg1 = COUNT_DOWN_THREE;
						iHandler.sendMessage(msgCountDown);
					} else if (currCountDownTime == 2000) {
						msgCountDown.arg1 = COUNT_DOWN_TWO;
						iHandler.sendMessage(msgCountDown);
					} else if (currCountDownTime == 3000) {
						msgCountDown.arg1 = COUNT_DOWN_ONE;
						iHandler.sendMessage(msgCountDown);
					} else if (currCountDownTime == 4000) {
						msgCountDown.arg1 = COUNT_DOWN_GO;
						iHandler.sendMessage(msgCountDown);
					}

					if (isPlay) {
						// runtime only counts while isPlay is set. It is zeroed in onPrepared and
						// in initForReplay, so rhythm times are measured from that moment.
						runtime += 10;
						// fillData creates bgPlayer after startTask may already have run, and
						// releaseMedia nulls it. This check keeps the timer from touching it
						// during those ticks; releaseMedia holds the same lock, so it cannot
						// release the player between the check and the calls.
						synchronized (GameMainActivity.this) {
							if (bgPlayer != null && bgPlayer.isPlaying()) {
								int duration = bgPlayer.getDuration();
								int currentPosition = bgPlayer.getCurrentPosition();
								if (!onCurr) {
									releaseMedia();
								}
								Message msg = new Message();
								msg.what = HANDLE_TYPE_TIME;
								msg.arg1 = duration;
								msg.arg2 = currentPosition;
								iHandler.sendMessage(msg);
								// Past the last beat the index wraps to 0; runtime is by then past
								// the early times, so no further circle appears unless a time
								// matches again.
								int arrLength = currRhythmArr.length;
								if (currRhythmPoint >= arrLength) {
									currRhythmPoint = 0;
								}
								float rhythmTime = currRhythmArr[currRhythmPoint];
								int rhythmTimeMill = (int) (rhythmTime * 1000);

								// A beat fires when runtime is within 10 ms of it: 2.5 s becomes
								// 2500 and would match at runtime 2490, 2500 and 2510, but fires
								// only once because the index then advances. The index advances
								// only on a match, so if runtime passes a beat's window without
								// this check running, that beat and all later ones stay pending.
								if (runtime <= rhythmTimeMill + 10 && runtime >= rhythmTimeMill - 10) {

									Message msg2 = new Message();
									msg2.what = HANDLE_TYPE_SHOW_POINT;
									msg2.arg1 = currRhythmPoint;
									iHandler.sendMessage(msg2);

									currRhythmPoint++;
								}
							}
						}
					}
				}
			};
			// Fixed-delay schedule every 10 ms, starting at once; the timer thread keeps ticking
			// until closeTimer cancels it.
			timer = new Timer();
			timer.schedule(timerTask, 0, 10);
		}

	}

	/**
	 * Cancels the timer and drops the task so that startTask builds both anew; cancel does not
	 * interrupt a tick that is already running.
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

	/**
	 * Fades the view from half to full opacity over 500 ms, showing it at the start and hiding it
	 * at the end. The end handler starts the song only when the view's plain tag is COUNT_DOWN_GO.
	 */
	private CusAlphaAnimation createAlphaAnimation(final View view) {
		CusAlphaAnimation animation = new CusAlphaAnimation(0.5f, 1.0f, view);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
				Integer tag = (Integer) view.getTag();
				if (tag != null && tag == COUNT_DOWN_GO) {
					startAudio();
				}
			}
		});
		animation.setDuration(500);
		return animation;
	}

	class CusAlphaAnimation extends AlphaAnimation {
		private View view;

		public CusAlphaAnimation(float fromAlpha, float toAlpha, View view) {
			super(fromAlpha, toAlpha);
			this.view = view;
		}
	}

	/**
	 * Asks the server for the player's rank for this score off the UI thread; a SystemException
	 * yields a null result.
	 */
	class GetRankTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				result = new ProtocolHelper(GameMainActivity.this).getOwnerRank(score, 0);
			} catch (SystemException e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// If parsing fails, gameRankBean keeps its previous value. A result of "1" shows the
			// rank in the dialog; any other result clears the bean, so sharing falls back to a
			// score-only bean.
			try {
				gameRankBean = new GameRankBean(result);
			} catch (JSONException e) {
			}
			if (gameRankBean != null) {
				String status = gameRankBean.result;
				if ("1".equals(status)) {
					String rank = gameRankBean.rank;
					if (!Utils.isBlank(rank)) {
						tvDialogRank.setText(gameRankBean.rank);
					} else {
						tvDialogRank.setText("");
					}
				} else {
					gameRankBean = null;
				}
			}
		}

	}

	/**
	 * Reuses one player for the countdown sounds: reset, point it at the raw resource and prepare
	 * synchronously. Errors are reported to analytics and start() is still called. The play button
	 * shows pause from the first countdown step on.
	 */
	private void playSound(int soundID) {
		try {
			soundPlayer.reset();
			soundPlayer.setDataSource(this, Uri.parse("android.resource://com.jalterel.weichen/" + soundID));
			soundPlayer.prepare();
		} catch (IllegalArgumentException e) {
			MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
		} catch (SecurityException e) {
			MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
		} catch (IllegalStateException e) {
			MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
		} catch (IOException e) {
			MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
		}
		soundPlayer.start();
		ivPlay.setImageResource(R.drawable.ic_pause);
	}

	/**
	 * Only a successful return from the login screen opened in fillDialogData triggers the rank
	 * lookup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_OPEN_LOGIN:
				new GetRankTask().execute();
				break;
			}
		}
	}

	/**
	 * BACK releases the song player and timer, then the default handling runs. HOME releases them,
	 * opens the home screen and finishes this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			releaseMedia();
			Log.i(TAG, "KEYCODE_Back");
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			releaseMedia();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			finish();
			Log.i(TAG, "KEYCODE_HOME");
		}
		Log.i(TAG, "Test");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttachedToWindow() {

		// The window is already added here. Before Android 4.0 the new type still applies (and lets
		// onKeyDown see HOME); from 4.0 on the window manager refuses the change and throws.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
		super.onAttachedToWindow();
	}

	/**
	 * Ends a circle's appearance by hiding its container. If the circle was shown but not tapped,
	 * it sets comboTime back to -1 so the next hit starts the combo at 0.
	 */
	class CusAnimationLinstener implements Animation.AnimationListener {
		private View vRound;
		private ImageView ivRoundScale;

		public CusAnimationLinstener(View vRound, ImageView ivRoundScale) {
			this.vRound = vRound;
			this.ivRoundScale = ivRoundScale;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			vRound.setVisibility(View.GONE);
			Integer state = (Integer) ivRoundScale.getTag(R.id.tag_state);
			if (state != null && state != STATE_IS_CLICK) {
				comboTime = -1;
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	/**
	 * Hides the effect with INVISIBLE after its turn, so it keeps its layout slot for the next
	 * addEffect.
	 */
	class CusRotateAnimationListener implements Animation.AnimationListener {
		private View vEffect;

		public CusRotateAnimationListener(View vEffect) {
			this.vEffect = vEffect;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			vEffect.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
