/*
 * Plays one video full-screen, getting it first if needed. If the bean's local file exists,
 * DecodeVideo passes it through Mp4Maker into targetPath and then starts playback. Otherwise, with
 * network and the user's consent when not on Wi-Fi, checkIsLoad runs DownloadVideo, which shows a
 * progress dialog and hands off to DecodeVideo when it finishes. Playback starts only after
 * MediaPlayer has reported both that it is prepared and that it knows the video size. A 100 ms
 * loop then drives the seek bar and time text, and the decoded file is deleted on completion and
 * on destroy.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.bean.VideoBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.des.Mp4Maker;
import com.jalterel.weichen.helper.DownloadHelper;
import com.jalterel.weichen.helper.DownloadProgressListener;
import com.jalterel.weichen.helper.ScoreJumpTask;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class VideoPlayActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		SurfaceHolder.Callback, View.OnClickListener
{
	private static final String TAG = "VideoPlayActivity";
	/**
	 * Set by onVideoSizeChanged and reset to 0 by doCleanUp; startVideoPlayback uses them as the
	 * surface's fixed buffer size.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView svVideo;// 用来显示视频的一个view
	private ImageView ivVideoPlay;
	private SurfaceHolder holder;// 控制SurfaceView
	private String videoPath;
	/**
	 * Static cancel flag shared with DownloadVideo. onPreExecute clears it, and cancel actions
	 * (button, dialog cancel, back key) set it.
	 */
	public static boolean isStop = false;
	private TextView tvSeekTime;
	private SeekBar seekbarVideo;
	private Button btnLeft;
	private VideoBean videoBean;
	private ProgressDialog pd;
	private TextView tvSubject;
	private RelativeLayout rlTopBar;
	private LinearLayout llBottomBar;
	private Animation topUpAnim;
	private Animation topDownAnim;
	private Animation bottomUpAnim;
	private Animation bottomDownAnim;
	/**
	 * True while the top and bottom bars are hidden; toggleAnim flips it and runnable sets it.
	 */
	private boolean isHide = false;
	/**
	 * runnable hides both bars. It is posted 3000 ms after playback starts or the bars are shown,
	 * and removed when the user pauses.
	 */
	private Handler handler;
	private Runnable runnable;
	/**
	 * Display size of the video after scaling to the screen, computed in startVideoPlayback.
	 */
	private int vWidth;
	private int vHeight;
	private Display currDisplay;
	private ImageView ivVideoFace;
	private Dialog downloadDialog;
	private View downloadProgressView;
	private TextView tvDownloadName;
	private TextView tvDownloadNum;
	private TextView tvDownloadPosition;
	private ProgressBar pbDownload;
	private Button btnCancel;
	private DownloadVideo downloadTask;
	/**
	 * Static download status read by DownloadVideo.onPostExecute: 3 while running, 2 after an
	 * error or missing storage, 4 after a cancel. Both 2 and 4 lead to finish() instead of
	 * decoding.
	 */
	private static int downloadState = 2;
	private int screenHeight;
	/**
	 * Path of the decoded copy written by DecodeVideo and read by playVideo. It is deleted in
	 * onCompletion and onDestroy.
	 */
	private String targetPath;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play_landcape);
		// Screen height is read here and later used to size the cover image so it fills the screen
		// vertically.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		videoBean = (VideoBean) getIntent().getSerializableExtra("videoBean");
		// Pauses the app-wide player engine so its audio does not play over the video.
		if (StarappApplication.getInstance().getPlayerEngineInterface().isPlaying())
		{
			StarappApplication.getInstance().getPlayerEngineInterface().pause();
		}
		findView();
		// Must run after findView, because it writes into the views and the holder found there.
		fillData();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void findView()
	{
		tvSubject = (TextView) findViewById(R.id.tvSubject);
		ivVideoPlay = (ImageView) findViewById(R.id.ivVideoPlay);
		tvSeekTime = (TextView) findViewById(R.id.tvSeekTime);
		seekbarVideo = (SeekBar) findViewById(R.id.seekbarVideo);
		seekbarVideo.setOnSeekBarChangeListener(seekBarChangeListener);
		svVideo = (SurfaceView) findViewById(R.id.svVideo);
		svVideo.setOnClickListener(this);
		ivVideoPlay.setOnClickListener(this);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		rlTopBar = (RelativeLayout) findViewById(R.id.rlTopBar);
		llBottomBar = (LinearLayout) findViewById(R.id.llBottomBar);
		topUpAnim = AnimationUtils.loadAnimation(this, R.anim.photo_up);
		topDownAnim = AnimationUtils.loadAnimation(this, R.anim.photo_down);
		bottomUpAnim = AnimationUtils.loadAnimation(this, R.anim.photo_buttom_up);
		bottomDownAnim = AnimationUtils.loadAnimation(this, R.anim.photo_buttom_down);
		ivVideoFace = (ImageView) findViewById(R.id.ivVideoFace);
		// 下载用进度条
		downloadProgressView = getLayoutInflater().inflate(R.layout.download, null);
		tvDownloadName = (TextView) downloadProgressView.findViewById(R.id.tvDownloadName);
		tvDownloadNum = (TextView) downloadProgressView.findViewById(R.id.tvDownloadNum);
		tvDownloadPosition = (TextView) downloadProgressView.findViewById(R.id.tvDownloadPosition);
		pbDownload = (ProgressBar) downloadProgressView.findViewById(R.id.pbDownload);
		btnCancel = (Button) downloadProgressView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		downloadDialog = createDownloadProgressDialog();
		handler = new Handler();
		// Hides the bars with the "up" animations. This is the delayed auto-hide step scheduled
		// through handler.
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				rlTopBar.startAnimation(topUpAnim);
				llBottomBar.startAnimation(bottomUpAnim);
				rlTopBar.setVisibility(View.GONE);
				llBottomBar.setVisibility(View.GONE);
				isHide = true;
			}
		};
	}

	private void fillData()
	{
		tvSubject.setText(videoBean.getSubject());
		holder = svVideo.getHolder();
		holder.addCallback(this);
		// Push-buffer surface type, which MediaPlayer needs on older Android versions to draw into
		// this SurfaceView.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoPath = videoBean.getLocalVideoPath();
		// Three cases: an existing local file is decoded right away; with network, Wi-Fi downloads
		// directly and mobile data asks first; with no network, only a toast is shown and the
		// cover stays up.
		if (!Utils.isBlank(videoBean.getLocalVideoPath()) && new File(videoPath).exists())
		{
			new DecodeVideo(videoPath).execute();
		}
		else
		{
			if (NetUtil.checkNet(this))
			{
				if (NetUtil.isWifi(this))
				{
					checkIsLoad(videoBean);
				}
				else
				{
					createDialogCheckWifi();
				}
			}
			else
			{
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}
		// Returns a cached drawable right away if one exists. Otherwise it may return null and
		// deliver the image later through imageLoaded, so both paths apply the same sizing.
		Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(
				videoBean.getBigVideoCovert(), FileUtil.getVideoTmpDir(),
				new AsyncImageLoader.ImageCallback()
				{
					@Override
					// 更新回调函数
					public void imageLoaded(Drawable imageDrawable, String imageUrl)
					{
						if (imageDrawable != null)
						{
							int oldwidth = imageDrawable.getIntrinsicWidth();
							int oldheight = imageDrawable.getIntrinsicHeight();
							ViewGroup.LayoutParams lp = ivVideoFace.getLayoutParams();
							lp.height = screenHeight;
							// Keeps the aspect ratio at full screen height. For example,
							// screenHeight 480 with a 640x360 image gives width 480*640/360 = 853;
							// multiplying before dividing avoids integer truncation.
							lp.width = screenHeight * oldwidth / oldheight;
							ivVideoFace.setLayoutParams(lp);
							ivVideoFace.setImageDrawable(imageDrawable);
						}
						else
						{
							ivVideoFace.setImageDrawable(imageDrawable);
						}
					}
				});
		// Same sizing as the callback, for the synchronous cache hit.
		if (cacheDrawable != null)
		{
			int oldwidth = cacheDrawable.getIntrinsicWidth();
			int oldheight = cacheDrawable.getIntrinsicHeight();
			ViewGroup.LayoutParams lp = ivVideoFace.getLayoutParams();
			lp.height = screenHeight;
			lp.width = screenHeight * oldwidth / oldheight;
			ivVideoFace.setLayoutParams(lp);
			ivVideoFace.setImageDrawable(cacheDrawable);
		}
		else
		{
			ivVideoFace.setImageDrawable(null);
		}
		ivVideoFace.setVisibility(View.VISIBLE);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnLeft:
				finish();
				break;
			// Cancel in the download dialog dismisses both dialogs, drops the task reference and
			// sets both static states to 4.
			case R.id.btnCancel:
				// 取消down
				if (downloadDialog != null && downloadDialog.isShowing())
				{
					downloadDialog.dismiss();
				}
				if (pd != null)
				{
					pd.dismiss();
					pd = null;
				}
				downloadTask = null;
				isStop = true;
				DownloadHelper.downloadState = 4;
				downloadState = 4;
				break;
			case R.id.svVideo:
				// With the bars visible, a tap toggles pause and play: pausing cancels the
				// auto-hide and keeps the bars up, while resuming schedules the hide again. With
				// the bars hidden, a tap only brings them back.
				if (!isHide)
				{
					if (mMediaPlayer != null && mMediaPlayer.isPlaying())
					{
						ivVideoPlay.setVisibility(View.VISIBLE);
						mMediaPlayer.pause();
						handler.removeCallbacks(runnable);
						rlTopBar.setVisibility(View.VISIBLE);
						llBottomBar.setVisibility(View.VISIBLE);
					}
					else
					{
						ivVideoPlay.setVisibility(View.GONE);
						if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
						{
							mMediaPlayer.start();
							handler.postDelayed(runnable, 3000);
						}
					}
				}
				else
				{
					toggleAnim();
				}
				break;
			case R.id.ivVideoPlay:
				// 开始播放
				ivVideoPlay.setVisibility(View.GONE);
				if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
				{
					mMediaPlayer.start();
					handler.postDelayed(runnable, 3000);
				}
				break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// While a download is active, Back only raises the cancel flags, and
			// DownloadVideo.onPostExecute later finishes the activity. Otherwise it releases the
			// player and finishes now.
			if (downloadTask != null && !isStop)
			{
				downloadTask = null;
				isStop = true;
				DownloadHelper.downloadState = 4;
				downloadState = 4;
			}
			else
			{
				releaseMediaPlayer();
				doCleanUp();
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void playVideo()
	{
		// Clears the readiness flags so a new player never inherits the state of the previous one.
		doCleanUp();
		try
		{
			// Create a new media player and set the listeners
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.setDataSource(targetPath);
			mMediaPlayer.setDisplay(holder);
			// Returns at once; preparation completes on the player's side, and onPrepared together
			// with onVideoSizeChanged starts playback.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Captured here for startVideoPlayback, which scales the video against this display.
			currDisplay = getWindowManager().getDefaultDisplay();
		}
		catch (Exception e)
		{
			Log.e(TAG, "error: " + e.getMessage(), e);
			// On any setup failure the player is released and the flags reset, so mMediaPlayer is
			// null and the UI actions guarded by null checks do nothing.
			releaseMediaPlayer();
			doCleanUp();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		Log.d(TAG, "surfaceCreated called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		Log.d(TAG, "surfaceDestroyed called");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
	{
		Log.v(TAG, "onVideoSizeChanged called");
		// A zero dimension means the size is not yet known; returning leaves mIsVideoSizeKnown
		// false, so playback waits for a later call.
		if (width == 0 || height == 0)
		{
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;
		Log.e(TAG, "mVideoWidth:" + mVideoWidth + ",mVideoHeight:" + mVideoHeight);
		// Whichever of onPrepared and onVideoSizeChanged comes second triggers playback; the first
		// only records its flag.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown)
		{
			startVideoPlayback();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		Log.d(TAG, "onCompletion called");
		// 视频播放完毕加积分
		new ScoreJumpTask(this, 8, videoBean.getVideoId()).execute();
		// 视频播放完删除临时视频
		if (!Utils.isBlank(targetPath))
		{
			// Deletes the decoded copy at targetPath; the source file at videoPath is left as it
			// is.
			File targetFile = new File(targetPath);
			if (targetFile.exists())
			{
				targetFile.delete();
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
	{
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		// Pauses, shows the play icon and dismisses the decode dialog before the activity finishes
		// below.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			ivVideoPlay.setVisibility(View.VISIBLE);
			mMediaPlayer.pause();
		}
		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}
		// Leaving the screen for any reason ends the activity, so onDestroy soon releases the
		// player and deletes the decoded file.
		finish();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		releaseMediaPlayer();
		doCleanUp();
		// Stops the self-reposting progress loop, which would otherwise keep running against a
		// released player.
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (!Utils.isBlank(targetPath))
		{
			File targetFile = new File(targetPath);
			if (targetFile.exists())
			{
				targetFile.delete();
			}
		}
		Log.i(TAG, "onDestroy");
	}

	private void releaseMediaPlayer()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp()
	{
		// Zeroes the size and both readiness flags so that only fresh callbacks can start playback
		// again.
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void startVideoPlayback()
	{
		Log.v(TAG, "startVideoPlayback");
		ivVideoFace.setVisibility(View.GONE);
		// Sizes the surface buffer to the native video size; the on-screen size is set separately
		// through layout params below.
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
		// Starts the 100 ms progress loop. It keeps reposting itself until onDestroy removes it.
		mHandler.post(mUpdateTimeTask);
		vWidth = mMediaPlayer.getVideoWidth();
		vHeight = mMediaPlayer.getVideoHeight();
		// Scales so the larger of the two ratios fits. For example, 1280x720 on an 800x480 display
		// gives ratios 1.6 and 1.5; dividing by 1.6 yields 800x450, centred, with the cover
		// resized to match.
		if (vWidth > currDisplay.getWidth() || vHeight > currDisplay.getHeight())
		{
			// 如果video的宽或者高超出了当前屏幕的大小，则要进行缩放
			float wRatio = (float) vWidth / (float) currDisplay.getWidth();
			float hRatio = (float) vHeight / (float) currDisplay.getHeight();

			// 选择大的一个进行缩放
			float ratio = Math.max(wRatio, hRatio);
			vWidth = (int) Math.ceil((float) vWidth / ratio);
			vHeight = (int) Math.ceil((float) vHeight / ratio);

			// 设置surfaceView的布局参数
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vWidth, vHeight);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			svVideo.setLayoutParams(lp);
			ViewGroup.LayoutParams videoFacelp = ivVideoFace.getLayoutParams();
			videoFacelp.width = vWidth;
			videoFacelp.height = vHeight;
			ivVideoFace.setLayoutParams(videoFacelp);
			// 然后开始播放video
			mMediaPlayer.start();
		}
		else
		{
			// The same math enlarges smaller videos. For example, 320x240 on 800x480 gives ratios
			// 0.4 and 0.5; dividing by 0.5 yields 640x480. Math.ceil rounds fractional pixels up.
			float wRatio = (float) vWidth / (float) currDisplay.getWidth();
			float hRatio = (float) vHeight / (float) currDisplay.getHeight();

			// 选择大的一个进行缩放
			float ratio = Math.max(wRatio, hRatio);
			vWidth = (int) Math.ceil((float) vWidth / ratio);
			vHeight = (int) Math.ceil((float) vHeight / ratio);
			// 设置surfaceView的布局参数
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(vWidth, vHeight);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			svVideo.setLayoutParams(lp);
			ViewGroup.LayoutParams videoFacelp = ivVideoFace.getLayoutParams();
			videoFacelp.width = vWidth;
			videoFacelp.height = vHeight;
			ivVideoFace.setLayoutParams(videoFacelp);
			// 然后开始播放video
			mMediaPlayer.start();
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		// Remembers whether the video was playing when the drag began, so it resumes only in that
		// case.
		private boolean doPlay = false;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			if (mMediaPlayer != null)
			{
				// Progress is in milliseconds, because mUpdateTimeTask sets the bar's max to
				// getDuration() and its progress to getCurrentPosition().
				mMediaPlayer.seekTo(seekbarVideo.getProgress());
				if (!mMediaPlayer.isPlaying() && doPlay)
				{
					mMediaPlayer.start();
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			{
				mMediaPlayer.pause();
				doPlay = true;
			}
			else
			{
				doPlay = false;
			}
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){}
	};

	public void toggleAnim()
	{
		if (!isHide)
		{
			rlTopBar.startAnimation(topUpAnim);
			llBottomBar.startAnimation(bottomUpAnim);
			rlTopBar.setVisibility(View.GONE);
			llBottomBar.setVisibility(View.GONE);
		}
		else
		{
			rlTopBar.startAnimation(topDownAnim);
			llBottomBar.startAnimation(bottomDownAnim);
			rlTopBar.setVisibility(View.VISIBLE);
			llBottomBar.setVisibility(View.VISIBLE);
			handler.postDelayed(runnable, 3000);
		}
		// Flips isHide to match the bars' new visibility.
		isHide = !isHide ? true : false;
	}

	/**
	 * Readiness flags shared by onPrepared, onVideoSizeChanged and doCleanUp; both must be true
	 * before startVideoPlayback runs.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private Handler mHandler = new Handler();
	/**
	 * Cached length in ms; 0 means not yet read, so the next tick reads it again.
	 */
	private int duration = 0;
	private String totalDuration;
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			if (mMediaPlayer != null)
			{
				// 获取影片长度
				if (duration == 0)
				{
					duration = mMediaPlayer.getDuration();
					seekbarVideo.setMax(duration);
					totalDuration = Utils.timeFormat(duration);
				}
				// 设置进度条
				seekbarVideo.setProgress(mMediaPlayer.getCurrentPosition());
				// Guards against a missing or zero formatted duration: null becomes the formatted
				// 0, and "00:00" is recomputed from duration on each tick.
				if (totalDuration == null)
				{
					totalDuration = Utils.timeFormat(0);
				}
				else if (totalDuration.equals("00:00"))
				{
					totalDuration = Utils.timeFormat(duration);
				}
				// 设置文字进度
				tvSeekTime.setText(Utils.timeFormat(mMediaPlayer.getCurrentPosition()) + "/"
						+ totalDuration);
			}
			// 設定每 100 毫秒更新一次
			mHandler.postDelayed(this, 100);
		}
	};

	private Dialog createDownloadProgressDialog()
	{
		// Builds the dialog once in findView around the inflated download layout, so DownloadVideo
		// only shows and updates it.
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(downloadProgressView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the dialog, for example with Back while it is showing, performs the
				// same cancel steps as btnCancel.
				dialog.dismiss();
				downloadTask = null;
				isStop = true;
				DownloadHelper.downloadState = 4;
				downloadState = 4;
			}

		});
		return dialog;
	}

	private void createDialogCheckWifi()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setTitle(R.string.has_no_wifi);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Confirming continues the download over mobile data; the negative button only
				// closes the dialog and leaves the cover shown.
				checkIsLoad(videoBean);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void checkIsLoad(VideoBean videoBean)
	{
		MobclickAgent.onEvent(this, "video_download");
		// 判断是否下载过
		boolean alreadyDownloaded = true;
		// The file counts as already downloaded unless the bean is null, the video directory is
		// missing, the bean's state is 0 or its local file is missing.
		if (videoBean == null)
		{
			alreadyDownloaded = false;
		}
		else
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File sdFile = Environment.getExternalStorageDirectory();
				File videoDir = new File(sdFile.getAbsolutePath() + "/" + "weichen/video/");
				if (videoDir.exists())
				{
					// This local variable holds the bean's own state and shadows the static field
					// only inside this block.
					int downloadState = videoBean.getDownloadState();
					if (downloadState == 0)
					{
						alreadyDownloaded = false;
					}
					else
					{
						String videoFilePath = videoBean.getLocalVideoPath();
						File videoFile = new File(videoFilePath);
						if (!videoFile.exists())
						{
							alreadyDownloaded = false;
						}
					}
				}
				else
				{
					alreadyDownloaded = false;
				}
			}
			else
			{
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
			}
		}
		if (alreadyDownloaded)
		{
			Toast.makeText(this, R.string.download_the_new, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				if (downloadTask != null)
				{
					Log.i(TAG, downloadTask.getStatus().name());
					// Here downloadState is the static field again; an old task is cancelled only
					// while the state is 3 and the task reports FINISHED.
					if (downloadState == 3
							&& (downloadTask.getStatus() == AsyncTask.Status.FINISHED || downloadTask.getStatus() == AsyncTask.Status.FINISHED))
					{
						downloadTask.cancel(true);
					}
				}
				// A new task starts only when no reference is held; the cancel paths clear it to
				// null.
				if (downloadTask == null)
				{
					downloadTask = new DownloadVideo(videoBean);
					downloadTask.execute();
				}
			}
			else
			{
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
			}
		}
	}

	class DecodeVideo extends AsyncTask<Void, VideoBean, Integer>
	{
		private String videoPath;

		public DecodeVideo(String videoPath)
		{
			super();
			this.videoPath = videoPath;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (pd == null)
			{
				pd = new ProgressDialog(VideoPlayActivity.this);
				pd.setMessage("正在解码...");
			}
			pd.show();
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				// Swaps the extension after the last dot. For example, ".../12.tmp4" becomes
				// ".../12.mp4", or ".../12.3gp" on Froyo and older.
				if (Utils.getAndroidSDKVersion() <= Build.VERSION_CODES.FROYO)
				{
					targetPath = videoPath.substring(0, videoPath.lastIndexOf(".")).trim() + ".3gp";
				}
				else
				{
					targetPath = videoPath.substring(0, videoPath.lastIndexOf(".")).trim() + ".mp4";
				}
				Log.i(TAG, "targetPath-----" + targetPath);
				Mp4Maker.decode(videoPath, targetPath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On any decode failure, including a path with no dot, the source file is deleted
				// so it is not decoded again.
				File srcFile = new File(videoPath);
				if (srcFile.exists())
				{
					srcFile.delete();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			try
			{
				if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}
				// Runs whether or not decoding succeeded; if targetPath cannot be opened,
				// playVideo logs the error and releases the player.
				playVideo();
				// Since isHide starts false, this call hides the bars as playback begins.
				toggleAnim();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Video download category
	 * 
	 */
	class DownloadVideo extends AsyncTask<Void, VideoBean, Integer>
	{
		private VideoBean videoBean;

		public DownloadVideo(VideoBean videoBean)
		{
			super();
			this.videoBean = videoBean;
		}

		@Override
		protected void onPreExecute()
		{
			// Clears any earlier cancel so this run starts out active; until the first progress
			// update, only the loading text is shown.
			isStop = false;
			tvDownloadName.setText("正在加载...");
			tvDownloadNum.setVisibility(View.GONE);
			tvDownloadPosition.setVisibility(View.GONE);
			pbDownload.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			if (!downloadDialog.isShowing())
			{
				downloadDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			// Marks the download as running; the cancel paths overwrite this with 4 from the UI
			// thread.
			downloadState = 3;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File sdFile = Environment.getExternalStorageDirectory();// 获取跟目录
				File videoDir = new File(sdFile.getAbsolutePath() + "/" + "weichen/video/");
				if (!videoDir.exists())
				{
					videoDir.mkdirs();
				}
				// A .nomedia file keeps the Android media scanner from indexing this directory.
				File nomedia = new File(videoDir.getAbsolutePath() + "/" + ".nomedia");
				if (!nomedia.exists())
				{
					try
					{
						nomedia.createNewFile();
					}
					catch (IOException e)
					{
						MobclickAgent.reportError(VideoPlayActivity.this, Utils.getExceptionInfo(e));
					}
				}
				String fileName = videoBean.getVideoId() + "";
				// The partial file is named by video id. If it is missing, the bean's position and
				// state restart from 0; a state of 0 also resets the position.
				File videoFile = new File(videoDir.getAbsolutePath() + "/" + fileName + ".tmp4");
				Log.i(TAG, "videoFile2-----" + videoFile);
				if (!videoFile.exists())
				{
					videoBean.setPosition(0);
					videoBean.setDownloadState(0);
				}
				else
				{
					if (videoBean.getDownloadState() == 0)
					{
						videoBean.setPosition(0);
					}
				}

				if (isStop)
				{
					downloadState = 4;
				}
				final VideoBean loadVideoFinal = videoBean;
				String videoUrl = videoBean.getVideoPath();
				// Froyo and older receive the 3gp URL, matching the .3gp target chosen in
				// DecodeVideo.
				if (Utils.getAndroidSDKVersion() <= Build.VERSION_CODES.FROYO)
				{
					videoUrl = videoBean.getTgpVideoPath();
				}
				// A single download thread.
				final int threadNum = 1;
				try
				{
					loadVideoFinal.setPosition(0);
					DownloadHelper downloadHelper = new DownloadHelper(VideoPlayActivity.this, videoUrl, new File(
							videoDir.getAbsolutePath()), threadNum, videoBean.getVideoId(), DataBaseAdapter.DownloadColumns.FILE_VIDEO);
					if (isStop)
					{
						downloadState = 4;
						DownloadHelper.downloadState = 4;
					}
					// Stores the total size so onProgressUpdate can show a "position/size" pair
					// and set the bar's max.
					videoBean.setFileSize(downloadHelper.getFileSize());
					downloadHelper.download(new DownloadProgressListener()
					{
						public void onDownloadSize(int size)
						{
							// Runs on the download thread; publishProgress moves each update onto
							// the UI thread.
							loadVideoFinal.setPosition(size);
							// 在doInBackground()中调用publishProgress()更新进度
							publishProgress(loadVideoFinal);
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, e.getMessage());
					MobclickAgent.reportError(VideoPlayActivity.this, Utils.getExceptionInfo(e));
					// Any failure in setup or download is reported to analytics and marked as
					// interrupted (2).
					downloadState = 2;
				}
			}
			else
			{
				downloadState = 2;
				Toast.makeText(VideoPlayActivity.this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
			}
			// After a normal run this is still 3, which matches no toast case; the branch below
			// then decodes.
			return downloadState;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			tvDownloadName.setText("");
			tvDownloadNum.setText("");
			tvDownloadPosition.setText("");
			pbDownload.setProgress(0);
			// Resets the bar so the next use of the dialog starts empty.
			pbDownload.setMax(1000);
			if (downloadDialog != null && downloadDialog.isShowing())
			{
				downloadDialog.dismiss();
			}
			if (result != null)
			{
				switch (result)
				{
					case 1:
						Toast.makeText(VideoPlayActivity.this, R.string.download_success, Toast.LENGTH_LONG)
								.show();
						break;
					case 2:
						Toast.makeText(VideoPlayActivity.this, R.string.download_interrupt, Toast.LENGTH_LONG)
								.show();
						break;
					case 4:
						Toast.makeText(VideoPlayActivity.this, R.string.download_cancel, Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			}
			// Checks the static field rather than result, so a cancel made while the task was
			// finishing still counts. The file at videoPath is then deleted and the activity
			// closes.
			if (downloadState == 2 || downloadState == 4)
			{
				File srcFile = new File(videoPath);
				if (srcFile.exists())
				{
					srcFile.delete();
				}
				finish();
			}
			else
			{
				// Otherwise decodes and plays the file at videoPath, the bean's local path read in
				// fillData.
				new DecodeVideo(videoPath).execute();
			}
		}

		@Override
		protected void onProgressUpdate(VideoBean... progress)
		{
			tvDownloadNum.setVisibility(View.VISIBLE);
			tvDownloadPosition.setVisibility(View.VISIBLE);
			pbDownload.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
			VideoBean video = progress[0];
			if (video != null)
			{
				String videoName = video.getSubject();
				int position = video.getPosition();
				// Converts bytes to K with (n + 1024) / 1024. For example, 0 shows as 1K, 1500 as
				// 2K and 5,000,000 as 4883K; the bar uses the same K units.
				position = (position + 1024) / 1024;
				int size = video.getFileSize();
				size = (size + 1024) / 1024;
				tvDownloadName.setText(videoName);
				tvDownloadNum.setText("1/1");
				tvDownloadPosition.setText(position + "K/" + size + "K");
				pbDownload.setMax(size);
				pbDownload.setProgress(position);
			}
		}
	}

}
