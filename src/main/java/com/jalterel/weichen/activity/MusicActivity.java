/*
 * Plays the songs of the albums stored in the local database through the application-wide player
 * engine, and shows the title, a seek bar, a swipe-driven volume icon and lyrics that scroll with
 * the track. Startup runs onCreate, then findView, then fillData, then initMusic. After that, the
 * engine listener's onTrackProgress drives the per-track labels, the seek bar and the lyric time.
 * Downloads flow from the download popup into downloadSong or downloadSpecial, through a Wi-Fi
 * check into checkIsLoad, and then into one DownloadMusic task at a time. Cancelling works through
 * the static isStop and downloadState flags, which are shared with DownloadHelper.downloadState.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.MusicAblumBean;
import com.jalterel.weichen.bean.MusicBean;
import com.jalterel.weichen.bean.SongLyric;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.helper.DownloadHelper;
import com.jalterel.weichen.helper.DownloadProgressListener;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.helper.ScanHelper;
import com.jalterel.weichen.helper.ScoreJumpTask;
import com.jalterel.weichen.media.Album;
import com.jalterel.weichen.media.PlayerEngine;
import com.jalterel.weichen.media.PlayerEngineListener;
import com.jalterel.weichen.media.Playlist;
import com.jalterel.weichen.media.PlaylistEntry;
import com.jalterel.weichen.media.Track;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.LyricView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for button clicks, song-list item clicks, touches on the volume
 * icon and child clicks in the album list.
 */
public class MusicActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		View.OnTouchListener, ExpandableListView.OnChildClickListener {
	private static final String TAG = "MusicActivity";
	private SeekBar sbMusic;// 进度条
	private ImageView ivVoice;// 语音
	private LyricView lyricView;// 滚词
	/**
	 * Songs of the album currently loaded into the player. It starts as the first album's list and
	 * onChildClick replaces it. SongDialogAdapter reads this field on every call, so replacing it
	 * changes what the song list shows.
	 */
	private List<MusicBean> mbList;
	/**
	 * All albums from the database. It is read once in initMusic to build the album adapter.
	 */
	private List<MusicAblumBean> mabList;
	private SongLyric songLyric; // 歌词集合对象

	/**
	 * Tracks whether the play button shows its pause image. btnPlay toggles it, and it is set to
	 * true after a list click or a finished download.
	 */
	private boolean isStart = false;
	private Button btnPlay;// 播放按钮
	private Button btnLeft;// 退出按钮
	private Button btnDownload;// 下载
	private Button btnCancel;// 取消下载按钮
	private Button btnMusicList;// 当前分支音乐列表按钮
	private Button btnMusicAblum;// 所有专辑列表按钮
	private TextView tvLyricTip;// 请稍后...歌词名

	private ProgressBar pbDownload;
	private SongDialogAdapter songDialogAdapter;
	private AblumDialogAdapter ablumDialogAdapter;

	private PopupWindow popupWindow;
	private Dialog downloadDialog;

	private TextView tvMusicTitle;
	private TextView tvDownloadName;

	/**
	 * Six volume images ordered from quietest to loudest. voicePosition indexes them and starts at
	 * the last one, index 5.
	 */
	private int[] voices = { R.drawable.ic_voice1, R.drawable.ic_voice2, R.drawable.ic_voice3, R.drawable.ic_voice4,
			R.drawable.ic_voice5, R.drawable.ic_voice6 };
	private int voicePosition = voices.length - 1;// 音量图片显示

	private TextView tvCurrentTime;
	private TextView tvTotalTime;
	private TextView tvSongDownload;
	private TextView tvSpecialDownload;// 专辑下载
	private TextView tvMusicDialog;
	private TextView tvDownloadNum;
	private TextView tvDownloadPosition;
	private TextView tvMusicAblum;

	private ListView lvMusicDialog;
	private ExpandableListView lvAblumDialog;

	private LinearLayout llWifiTip;

	/**
	 * X positions of the finger on ACTION_DOWN and ACTION_UP on the volume icon. Their difference
	 * gives the swipe direction in onTouch.
	 */
	private float eventX1;
	private float eventX2;

	private Button btnDownloadSong;// 歌曲下载
	private Button btnDownloadSpecial;// 专辑下载

	private View downloadProgressView;
	private View downloadView;

	/**
	 * Scale factor for layout sizes. For example, popups are screenWidth - 20 * mDensity wide,
	 * which is 680 px on a 720 px screen at density 2.
	 */
	private float mDensity;// 设备的像素分辨率

	private DataBaseAdapter dataBaseAdapter;
	/**
	 * Cooperative stop flag for DownloadMusic. Both cancel paths set it, onPreExecute clears it,
	 * and doInBackground checks it between songs.
	 */
	public static boolean isStop = false;
	private DownloadMusic downloadTask;
	/**
	 * Download result code. 3 is set when doInBackground starts, then it becomes 1 (success), 2
	 * (failure) or 4 (cancelled). Because it is static, every instance of this activity shares it.
	 */
	private static int downloadState = 2;

	/**
	 * onTrackProgress multiplies the engine's progress count by this value before passing it to
	 * the lyric view, the time label and the seek bar. For example, a count of 25 becomes 2500.
	 */
	private final static int timeInterval = 100;// 歌词滚动间隔
	/**
	 * Formatted total time for the label. It is null after a track change until onTrackProgress
	 * fills it.
	 */
	private String totalDuration;// 总播放时长

	private int screenWidth;

	private AudioManager mAudioManager;
	private int maxVolume;

	/**
	 * Captured on the first progress callback of each track. Later callbacks read it to decide
	 * whether the lyric time should be updated.
	 */
	private Track selectedTrack;
	private Album selectedAlbum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.music);
	
		mDensity = Utils.getDensity(MusicActivity.this);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		
		dataBaseAdapter = ((StarappApplication) getApplicationContext()).getDbAdapter();
		
		
		findView();
		fillData();
		
		// maxVolume is read later by onTouch to split the music stream into six steps.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		((StarappApplication) this.getApplicationContext()).addActivity(this);
	}

	/**
	 * Binds the main layout and inflates two detached layouts once: the download-choice content
	 * and the download-progress content. Both are reused each time the popup or dialog is shown.
	 */
	private void findView() {
		btnLeft = (Button) this.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		tvMusicTitle = (TextView) this.findViewById(R.id.tvMusicTitle);

		btnDownload = (Button) this.findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);

		btnMusicList = (Button) this.findViewById(R.id.btnMusicList);
		btnMusicList.setOnClickListener(this);

		tvMusicAblum = (TextView) this.findViewById(R.id.tvMusicAblum);
		tvMusicAblum.setOnClickListener(this);

		btnMusicAblum = (Button) this.findViewById(R.id.btnMusicAblum);
		btnMusicAblum.setOnClickListener(this);

		btnPlay = (Button) this.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);

		sbMusic = (SeekBar) this.findViewById(R.id.sbMusic);
		sbMusic.setOnSeekBarChangeListener(seekBarChangeListener);

		tvCurrentTime = (TextView) this.findViewById(R.id.tvCurrentTime);
		tvTotalTime = (TextView) this.findViewById(R.id.tvTotalTime);

		ivVoice = (ImageView) this.findViewById(R.id.ivVoice);
		ivVoice.setOnTouchListener(this);

		lyricView = (LyricView) this.findViewById(R.id.lyricView);
		lyricView.setMovementMethod(ScrollingMovementMethod.getInstance());
		lyricView.setTextSize(16 * mDensity);//设置文字大小

		tvLyricTip = (TextView) this.findViewById(R.id.tvLyricTip);
		tvLyricTip.setOnClickListener(this);

		// The same downloadView is wrapped in a new PopupWindow every time createDownloadDialog
		// runs.
		downloadView = getLayoutInflater().inflate(R.layout.music_download, null);

		btnDownloadSong = (Button) downloadView.findViewById(R.id.btnDownloadSong);
		btnDownloadSong.setOnClickListener(this);
		tvSongDownload = (TextView) downloadView.findViewById(R.id.tvSongDownload);

		btnDownloadSpecial = (Button) downloadView.findViewById(R.id.btnDownloadSpecial);
		btnDownloadSpecial.setOnClickListener(this);
		tvSpecialDownload = (TextView) downloadView.findViewById(R.id.tvSpecialDownload);

		downloadProgressView = getLayoutInflater().inflate(R.layout.download, null);

		tvDownloadName = (TextView) downloadProgressView.findViewById(R.id.tvDownloadName);
		tvDownloadNum = (TextView) downloadProgressView.findViewById(R.id.tvDownloadNum);
		tvDownloadPosition = (TextView) downloadProgressView.findViewById(R.id.tvDownloadPosition);
		pbDownload = (ProgressBar) downloadProgressView.findViewById(R.id.pbDownload);

		btnCancel = (Button) downloadProgressView.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		// This must come after downloadProgressView is inflated, because the dialog takes that
		// view as its content.
		downloadDialog = createDownloadProgressDialog();

	}

	/**
	 * Uses the first song of the first album to prepare the lyric view. If its local lyric file
	 * exists, scrolling is enabled. Otherwise scrolling is off and the lyric is fetched when a
	 * network is available. The labels are then taken from the engine's selected track.
	 */
	private void fillData() {
		// 加载播放列表
		initMusic();

		if (mbList != null && mbList.size() > 0) {
			String lyricPath = mbList.get(0).getLocalLyricPath();
			// The SongLyric is built even when the path is blank or the file is missing, so the
			// view always receives a lyric object here.
			songLyric = new SongLyric(lyricPath);
			if (!Utils.isBlank(lyricPath) && new File(lyricPath).exists()) {

				lyricView.setAutoScroll(true);

			} else {
				lyricView.setAutoScroll(false);
					if (NetUtil.checkNet(this)) {
						loadLyric();
					} else {
						Toast.makeText(this, R.string.NoSignalException,
								Toast.LENGTH_LONG).show();
					}
			}
			lyricView.setLyric(songLyric);
			// Starting at the first timestamp makes the view open on the first lyric line.
			if (songLyric != null && songLyric.getAllTimes().length > 0) {
				lyricView.setTime(songLyric.getAllTimes()[0]);
			}
			lyricView.postInvalidate();

			// The title and album come from the engine's selection rather than mbList, so they
			// match the track already playing when the screen is reopened.
			Track track = StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack()
					.getTrack();
			Album album = StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack()
					.getAlbum();
			tvMusicTitle.setText(track.getName());
			tvMusicAblum.setText("专辑:" + album.getName());
			tvSongDownload.setText("歌曲下载 : " + track.getName());
			tvSpecialDownload.setText("专辑下载 : " + album.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StarappApplication.getInstance().getPlayerEngineInterface().setListener(mPlayerEngineListener);

		duration = 0;
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Handles three engine states. If the engine is playing, only the button is set to its pause
	 * state. If it is paused, the first album is loaded only when the engine has no playlist, and
	 * the seek bar is restored from the engine. If it is stopped, the first album is loaded. The
	 * adapters are created only when the loaded album has songs.
	 */
	private void initMusic() {
		mabList = dataBaseAdapter.findAllAblums();
		
		// With no albums in the database, mbList stays null, so openPlaylist and fillData do
		// nothing beyond their toasts.
		if(mabList.isEmpty()){
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}

		if (!mabList.isEmpty())
			mbList = mabList.get(0).getMusicBeanList();

		if (!StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
			if (StarappApplication.getInstance().getPlayerEngineInterface().isPause()) {
				if (StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist() == null
						|| StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist().isEmpty()) {
					openPlaylist(mbList);
				}
				sbMusic.setMax(StarappApplication.getInstance().getPlayerEngineInterface().getDuration());
				sbMusic.setProgress(StarappApplication.getInstance().getPlayerEngineInterface().getCurrentPosition());
			} else {
				openPlaylist(mbList);
			}
		} else {
			btnPlay.setBackgroundResource(R.drawable.ic_pause);
			isStart = true;
		}

		// SongDialogAdapter's constructor reads mbList.get(0), so it must only be built for a
		// non-empty list.
		if (mbList != null && mbList.size() > 0) {
			songDialogAdapter = new SongDialogAdapter(this);
			ablumDialogAdapter = new AblumDialogAdapter(this, mabList);
		}

	}

	/**
	 * Converts the beans with ScanHelper.formatMusicList and hands the result to the engine as its
	 * playlist. For a null or empty list, the engine is left unchanged and only a toast is shown.
	 */
	private void openPlaylist(List<MusicBean> mbList) {
		if (mbList != null && mbList.size() > 0) {
			StarappApplication.getInstance().getPlayerEngineInterface().openPlaylist(ScanHelper.formatMusicList(mbList));
		} else {
			Toast.makeText(this, "音乐数据尚未下载", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();

			break;
		case R.id.btnCancel:
			// Cancelling only raises the stop flags. The running task keeps going until it checks
			// isStop, and keeps its reference until onPostExecute, so no second task can start
			// and reset isStop under it.
			isStop = true;
			DownloadHelper.downloadState = 4;
			downloadState = 4;
			break;
		case R.id.btnDownload:
			createDownloadDialog();
			break;
		case R.id.tvLyricTip:
			if (lyricView.getLyric() == null) {
				loadLyric();
			}
			break;
		case R.id.btnMusicList:
			createMusicDialog();
			break;
		case R.id.btnPlay:
			// Without a network, the toggle does nothing: isStart, the icon and playback all stay
			// as they are.
			if (NetUtil.checkNet(this)) {
				if (isStart) {
					isStart = false;
					btnPlay.setBackgroundResource(R.drawable.ic_play);
					StarappApplication.getInstance().getPlayerEngineInterface().pause();
				} else {
					isStart = true;
					btnPlay.setBackgroundResource(R.drawable.ic_pause);
					StarappApplication.getInstance().getPlayerEngineInterface().play();
				}

			} else {
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();

			}
			break;
		case R.id.btnMusicAblum:
			createAblumDialog();
			break;
		case R.id.btnDownloadSong:
			downloadSong();
			break;

		case R.id.btnDownloadSpecial:
			downloadSpecial();
			break;
		}
	}

	private void loadLyric() {
		// The track and id are captured now, so the fetched lyric is attached to the track that
		// asked for it even if the selection or the playlist changes before the download ends.
		Track selectedTrack = StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist()
				.getSelectedTrack().getTrack();
		if (NetUtil.checkNet(this)) {
			new LoadLyricTask(selectedTrack, selectedTrack.getId(), selectedTrack.getUrl()).execute();
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}

	}

	/** 歌曲下载 */
	private void downloadSong() {
		// This runs from a button inside the download popup, so the popup is closed first.
		if (popupWindow != null) {
			popupWindow.dismiss();
		}

		List<MusicBean> mbList = new ArrayList<MusicBean>();
		// 现需播放的歌曲
		Track track = null;
		PlayerEngine playerEngine = StarappApplication.getInstance().getPlayerEngineInterface();
		if (playerEngine != null) {
			Playlist playList = playerEngine.getPlaylist();
			if (playList != null) {
				PlaylistEntry playListEntry = playList.getSelectedTrack();
				if (playListEntry != null) {
					track = playListEntry.getTrack();
				}

			}
		}
		MusicBean mb = null;
		if (track != null) {
			mb = dataBaseAdapter.findMusicById(track.getId());
		}
		if (mb != null) {
			if (Utils.isBlank(mb.getFileName())) {
				Toast.makeText(this, "该歌曲暂时不能下载", Toast.LENGTH_LONG).show();
				return;
			}
			mbList.add(mb);
		} else {
			Toast.makeText(this, "该歌曲暂时不能下载", Toast.LENGTH_LONG).show();
			return;
		}

		// 播放界面的WIFI判断
		if (NetUtil.checkNet(MusicActivity.this)) {
			if (NetUtil.isWifi(MusicActivity.this)) {
				checkIsLoad(mbList);
			} else {
				createDialogCheckWifi(mbList);
			}
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}

	}

	/** 专辑下载 */
	private void downloadSpecial() {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		Album album = null;
		PlayerEngine playerEngine = StarappApplication.getInstance().getPlayerEngineInterface();
		if (playerEngine != null) {
			Playlist playList = playerEngine.getPlaylist();
			if (playList != null) {
				PlaylistEntry playListEntry = playList.getSelectedTrack();
				if (playListEntry != null) {
					album = playListEntry.getAlbum();
				}
			}
		}

		List<MusicBean> mbList = null;
		if (album != null)
			mbList = dataBaseAdapter.findMusics(album.getId());

		if (mbList == null || mbList.size() == 0) {
			Toast.makeText(this, "该专辑暂时不能下载", Toast.LENGTH_LONG).show();
			return;
		}

		if (mbList != null && mbList.size() > 0) {
			if (Utils.isBlank(mbList.get(0).getFileName())) {
				Toast.makeText(this, "该专辑暂时不能下载", Toast.LENGTH_LONG).show();
				return;
			}
		}

		List<MusicBean> mbList_temp = new ArrayList<MusicBean>();
		for (MusicBean mb : mbList) {
			if (!ScanHelper.isDownLoaded(mb.getLocalMusicPath())) {
				mbList_temp.add(mb);
			}
		}

		// If every song is already on disk, nothing is started.
		if (mbList_temp.size() == 0) {
			Toast.makeText(this, "该专辑已下载", Toast.LENGTH_LONG).show();
			return;
		}

		// 播放界面的WIFI判断
		if (NetUtil.checkNet(MusicActivity.this)) {
			if (NetUtil.isWifi(MusicActivity.this)) {

				checkIsLoad(mbList_temp);
			} else {

				createDialogCheckWifi(mbList_temp);

			}
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}

	}

	/** 音乐下载提示对话框 */
	private void createDownloadDialog() {

		llWifiTip = (LinearLayout) downloadView.findViewById(R.id.llWifiTip);
		if (NetUtil.isWifi(this)) {
			llWifiTip.setVisibility(View.GONE);
		}
		// Each popup replaces the popupWindow field, which the download and list handlers use to
		// dismiss whichever popup is open.
		popupWindow = new PopupWindow(downloadView, this.screenWidth - (int) (20 * mDensity),
		// 注意要是窗口高度
				WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置点触非窗口显示消失
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(lyricView, Gravity.TOP, 0, (int) (105 * mDensity));

	}

	/** 显示当前分支音乐列表 */
	private void createMusicDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View musicListView = factory.inflate(R.layout.music_list, null);
		tvMusicDialog = (TextView) musicListView.findViewById(R.id.tvMusicDialog);
		lvMusicDialog = (ListView) musicListView.findViewById(R.id.lvMusicDialog);
		lvMusicDialog.setOnItemClickListener(this);
		tvMusicDialog.setText("所有歌曲");
		lvMusicDialog.setAdapter(songDialogAdapter);

		popupWindow = new PopupWindow(musicListView, this.screenWidth - (int) (20 * mDensity),
		// 注意要是窗口高度
				LayoutParams.WRAP_CONTENT);
		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置点触非窗口显示消失
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(lyricView, Gravity.BOTTOM, 0, (int) (60 * mDensity));

	}

	/** 显示所有专辑列表 */
	private void createAblumDialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		View albumListView = factory.inflate(R.layout.music_expand_list, null);
		tvMusicDialog = (TextView) albumListView.findViewById(R.id.tvMusicDialog);
		lvAblumDialog = (ExpandableListView) albumListView.findViewById(R.id.lvAblumDialog);
		// 分组时指示器属性
		lvAblumDialog.setGroupIndicator(this.getResources().getDrawable(R.drawable.expandable_selector));
		lvAblumDialog.setOnChildClickListener(this);

		tvMusicDialog.setText("所有专辑");
		lvAblumDialog.setAdapter(ablumDialogAdapter);

		popupWindow = new PopupWindow(albumListView, screenWidth - (int) (20 * mDensity),
		// 注意要是窗口高度
				LayoutParams.WRAP_CONTENT);
		// 设置背景
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// 设置点触非窗口显示消失
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(lyricView, Gravity.BOTTOM, 0, (int) (60 * mDensity));

	}

	// 点击列表项开始播放
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// If the engine is already playing, isStart and the icon are left unchanged.
		if (!StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
			isStart = true;
			btnPlay.setBackgroundResource(R.drawable.ic_pause);
		}

		openPlaylist(mbList);
		StarappApplication.getInstance().getPlayerEngineInterface().skipTo(position);
		lvMusicDialog.setSelection(position);
		currentPosition = position;

		if (popupWindow != null)
			popupWindow.dismiss();
	}

	// 点击列表项开始播放
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (!StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {

			isStart = true;
			btnPlay.setBackgroundResource(R.drawable.ic_pause);
		}

		MusicAblumBean mab = (MusicAblumBean) ablumDialogAdapter.getGroup(groupPosition);
		mbList = mab.getMusicBeanList();
		openPlaylist(mbList);
		StarappApplication.getInstance().getPlayerEngineInterface().skipTo(childPosition);
		currentPosition = childPosition;

		if (popupWindow != null)
			popupWindow.dismiss();
		return true;
	}

	/**
	 * If the track's lyric file exists, builds a SongLyric and shows it from its first timestamp.
	 * Audition tracks get autoscroll off and blank lines, one per timestamp. If the path is blank
	 * or the file is missing, the view is hidden, the tip is shown and loadLyric is called. On
	 * success, loadLyric's task calls this method again with the saved path.
	 */
	private void initSongLyric(Track track, long duration) {
		if (!Utils.isBlank(track.getLrcfile())) {
			File file = new File(track.getLrcfile());
			if (file.exists()) {
				tvLyricTip.setVisibility(View.GONE);
				songLyric = new SongLyric(track.getLrcfile());
				if (track.isAudition()) {
					lyricView.setAutoScroll(false);
					lyricView.setMaxLines(songLyric.getAllTimes().length);
				}

				lyricView.setLyric(songLyric);
				// The start time is reset before setTime, so timing restarts for the new lyric.
				lyricView.resetStartTime();
				if (track.isAudition()) {
					Long[] allTimes = songLyric.getAllTimes();
					lyricView.setText("");
					for (int i = 0; i < allTimes.length; i++) {
						lyricView.append("     \n");
					}
				}
				if (songLyric.getAllTimes().length > 0) {
					lyricView.setTime(songLyric.getAllTimes()[0]);
				}
				lyricView.postInvalidate();
				lyricView.setVisibility(View.VISIBLE);
			} else {
				lyricView.setVisibility(View.GONE);
				lyricView.setLyric(null);
				tvLyricTip.setVisibility(View.VISIBLE);
				loadLyric();
			}
		} else {

			lyricView.setVisibility(View.GONE);
			lyricView.setLyric(null);
			tvLyricTip.setVisibility(View.VISIBLE);
			loadLyric();
		}

	}

	/** 下载进度条的提示框 */
	private Dialog createDownloadProgressDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(downloadProgressView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 手动取消
				isStop = true;
				DownloadHelper.downloadState = 4;
				downloadState = 4;
			}
		});
		return dialog;
	}

	/**
	 * 判断是否用WIFI联网，
	 * */
	private void createDialogCheckWifi(final List<MusicBean> musicBeans) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(null);
		builder.setTitle(R.string.has_no_wifi);
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				checkIsLoad(musicBeans);
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/** 1检查是否已经下载 */
	private void checkIsLoad(List<MusicBean> musicBeans) {
		MobclickAgent.onEvent(this, "music_download");

		int musicBeanSize = musicBeans.size();
		// allDownloaded ends up true only when the SD card is mounted, the music folder exists, and every
		// song has a non-zero download state and an existing file. In that case nothing is
		// downloaded.
		boolean allDownloaded = true;

		if (musicBeanSize <= 0) {
			allDownloaded = false;
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdFile = Environment.getExternalStorageDirectory();
			// 音乐下载路径
			File musicDir = new File(sdFile.getAbsolutePath() + "/" + "weichen/music/");

			if (musicDir.exists()) {

				for (int i = 0; i < musicBeanSize; i++) {
					MusicBean musicBean = musicBeans.get(i);

					// This local variable shadows the static downloadState and holds the bean's
					// own state.
					int downloadState = musicBean.getDownloadState();
					// 未下载完成
					if (downloadState == 0) {
						allDownloaded = false;
						break;
					}

					String mp3FilePath = musicBean.getLocalMusicPath();
					File mp3File = new File(mp3FilePath);
					if (!mp3File.exists()) {
						allDownloaded = false;
						break;
					}
				}
			} else {
				allDownloaded = false;
			}
		} else {
			allDownloaded = false;
		}

		if (allDownloaded) {
			Toast.makeText(this, R.string.download_the_new, Toast.LENGTH_LONG).show();
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// Only a null downloadTask lets a new task start. onPostExecute is what sets it
				// back to null.
				if (downloadTask != null) {
					Log.i(TAG, downloadTask.getStatus().name());
					// 正在下载
					if (downloadState == 3) {
						if (downloadTask.getStatus() == AsyncTask.Status.FINISHED
								|| downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
							downloadTask.cancel(true);
						}
					}
				}

				// 执行新任务
				if (downloadTask == null) {
					// The task keeps the list it was given, and onPostExecute clears downloadTask
					// when it finishes.
					downloadTask = new DownloadMusic(musicBeans);
					downloadTask.execute();
				}
			} else {
				Toast.makeText(this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
			}
		}
	}

	// 2下载
	class DownloadMusic extends AsyncTask<Void, MusicBean, Integer> {
		// 待下载的音乐
		private List<MusicBean> musicBeans;

		public DownloadMusic(List<MusicBean> musicBeans) {
			this.musicBeans = musicBeans;
		}

		@Override
		protected void onPreExecute() {
			// isStop is cleared on the UI thread before the background work starts, so a cancel
			// from an earlier run cannot stop this one.
			isStop = false;
			// 加载提示框
			tvDownloadName.setText("正在加载...");
			tvDownloadNum.setVisibility(View.GONE);
			tvDownloadPosition.setVisibility(View.GONE);
			pbDownload.setVisibility(View.GONE);

			btnCancel.setVisibility(View.GONE);

			if (!downloadDialog.isShowing()) {
				downloadDialog.show();
			}

			// performClick goes through onClick, so isStart and the icon flip together with the
			// pause. The direct pause still stops playback if onClick's network check fails.
			if (StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
				btnPlay.performClick();
				StarappApplication.getInstance().getPlayerEngineInterface().pause();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The value 3 marks the run as active. checkIsLoad reads it, and it is turned into 1
			// at the end if nothing changed it.
			downloadState = 3;
			// 开始下载
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// 音乐下载路径
				File sdFile = Environment.getExternalStorageDirectory();
				File musicDir = new File(sdFile.getAbsolutePath() + "/" + "weichen/music/");
				if (!musicDir.exists()) {
					musicDir.mkdirs();
				}
				// 创建.nomeida文件
				File nomedia = new File(musicDir.getAbsolutePath() + "/" + ".nomedia");
				if (!nomedia.exists()) {
					try {
						nomedia.createNewFile();
					} catch (IOException e) {
						MobclickAgent.reportError(MusicActivity.this, Utils.getExceptionInfo(e));

					}
				}

				List<MusicBean> unloadMusics = new ArrayList<MusicBean>();
				int musicBeansSize = musicBeans.size();
				for (int i = 0; i < musicBeansSize; i++) {
					MusicBean music = musicBeans.get(i);
					// Files are named by music id. For example, id 42 becomes weichen/music/42.mp3
					// under the external storage root.
					String fileName = String.valueOf(music.getMusicId());
					File file = new File(musicDir.getAbsolutePath() + "/" + fileName + ".mp3");

					// A missing file is queued with its position and state reset to 0. An existing
					// file is queued only while its state is still 0. isStop is checked after each
					// song so the scan can end early.
					if (!file.exists()) {// 不存在
						music.setPosition(0);
						music.setDownloadState(0);
						unloadMusics.add(music);
					} else {// 存在
						if (music.getDownloadState() == 0) {
							unloadMusics.add(music);
						}
					}
					if (isStop) {
						downloadState = 4;
						break;
					}
				}

				int unloadMusicsSize = unloadMusics.size();
				for (int i = 0; i < unloadMusicsSize; i++) {
					final MusicBean loadMusic = unloadMusics.get(i);
					// 下载中..1/1
					loadMusic.setDownloadInfo((i + 1) + "/" + unloadMusicsSize);
					String musicUrl = loadMusic.getFilePath();
					int musicID = loadMusic.getMusicId();

					// 文件保存位置
					String mp3Path = musicDir.getAbsolutePath();
					try {
						DownloadHelper downloadHelper = new DownloadHelper(MusicActivity.this, musicUrl,
								new File(mp3Path), 1, musicID, DataBaseAdapter.DownloadColumns.FILE_MUSIC);
						// isStop is checked only between songs, after the helper is built and
						// before its download starts. The static DownloadHelper.downloadState is
						// set together with the local state, as the cancel handlers do.
						if (isStop) {
							downloadState = 4;
							DownloadHelper.downloadState = 4;
							break;
						}
						// The size is recorded before downloading, so onProgressUpdate can show a
						// total from the first update.
						loadMusic.setFileSize(downloadHelper.getFileSize());
						downloadHelper.download(new DownloadProgressListener() {
							@Override
							public void onDownloadSize(int size) {
								// The same bean object is published on each callback, so the UI
								// shows whatever position it holds when onProgressUpdate runs.
								loadMusic.setPosition(size);
								publishProgress(loadMusic);
							}
						});
					} catch (Exception e) {
						// A failure on one song sets state 2 and the loop continues. Since only 3
						// is turned into 1 below, one failure makes the whole run report as
						// interrupted.
						Log.e(TAG, String.valueOf(e.getMessage()));
						MobclickAgent.reportError(MusicActivity.this, Utils.getExceptionInfo(e));
						downloadState = 2;
					}

				}

				if (downloadState == 3)
					downloadState = 1;
			} else {
				// doInBackground runs off the UI thread, so the toast is posted with
				// runOnUiThread.
				downloadState = 2;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MusicActivity.this, R.string.sdcard_not_exist, Toast.LENGTH_LONG).show();
					}
				});
			}
			// The static value is returned, so a cancel that set 4 during the run is what
			// onPostExecute receives.
			return downloadState;
		}

		@Override
		protected void onProgressUpdate(MusicBean... values) {
			tvDownloadNum.setVisibility(View.VISIBLE);
			tvDownloadPosition.setVisibility(View.VISIBLE);
			pbDownload.setVisibility(View.VISIBLE);

			btnCancel.setVisibility(View.VISIBLE);
			MusicBean music = values[0];
			if (music != null) {
				String musicName = music.getName();
				int position = music.getPosition();
				// Rounds bytes up into kilobytes plus one. For example, 0 gives 1, 1024 gives 2,
				// and 3,500,000 gives 3418. The bar's max and progress use the same unit.
				position = (position + 1024) / 1024;
				int size = music.getFileSize();
				size = (size + 1024) / 1024;
				tvDownloadName.setText(musicName);
				tvDownloadNum.setText(music.getDownloadInfo());
				tvDownloadPosition.setText(position + "K/" + size + "K");
				pbDownload.setMax(size);
				pbDownload.setProgress(position);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			tvDownloadName.setText("");
			tvDownloadNum.setText("");
			tvDownloadPosition.setText("");
			pbDownload.setProgress(0);
			// Widgets are reset to neutral values so the next run starts blank.
			pbDownload.setMax(1000);

			if (downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}

			if (result != null) {
				// Result 4 means cancelled, 1 means success and 2 means interrupted; a run that
				// ends still marked 3 (running) comes back as 1.
				switch (result) {
				case 4:
					Toast.makeText(MusicActivity.this, R.string.download_cancel, Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(MusicActivity.this, R.string.download_success, Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(MusicActivity.this, R.string.download_interrupt, Toast.LENGTH_LONG).show();
					break;
				}
			}

			// On failure or cancel, songs the database still marks as not downloaded lose any
			// local file that ScanHelper.isDownLoaded reports. This removes partial files.
			if (downloadState == 2 || downloadState == 4) {

				List<MusicBean> mbListTemp = dataBaseAdapter.findAllMusicUnload();
				for (MusicBean mb : mbListTemp) {
					if (ScanHelper.isDownLoaded(mb.getLocalMusicPath())) {
						new File(mb.getLocalMusicPath()).delete();
					}
				}
			}

			// Playback was paused in onPreExecute. Here mbList is reloaded, the engine skips to
			// the last tapped song, and the button is set back to its pause state.
			openPlaylist(mbList);
			lyricView.setAutoScroll(true);
			StarappApplication.getInstance().getPlayerEngineInterface().skipTo(currentPosition);
			btnPlay.setBackgroundResource(R.drawable.ic_pause);
			isStart = true;

			downloadTask = null;

		}
	}

	/**
	 * Song list for the current mbList. getCount and getView read the field directly.
	 * Playing-state highlights are kept in a map keyed by music id. currentMusicId is -1 at
	 * construction, so the first song is always the one highlighted at first.
	 */
	private class SongDialogAdapter extends BaseAdapter {
		private Context mContext;
		private int currentMusicId = -1;

		private Map<Integer, Boolean> playingMap = new HashMap<Integer, Boolean>();

		public SongDialogAdapter(Context context) {
			mContext = context;

			// The map holds the ids from the list at construction. Ids from a later album are
			// absent until selectItem adds them, and absent rows render white.
			for (int i = 0; i < mbList.size(); i++) {
				playingMap.put(mbList.get(i).getMusicId(), false);
			}

			if (currentMusicId == -1) {
				playingMap.put(mbList.get(0).getMusicId(), true);
			} else {
				playingMap.put(currentMusicId, true);
			}
		}

		@Override
		public int getCount() {
			return mbList.size();
		}

		@Override
		public Object getItem(int position) {
			return mbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 选择条目
		public void selectItem(int musicId) {

			for (int i = 0; i < mbList.size(); i++) {
				playingMap.put(mbList.get(i).getMusicId(), false);
			}

			playingMap.put(musicId, true);

			currentMusicId = musicId;
			notifyDataSetChanged();
		}

		class ViewHolder {
			ImageView ivMusicTryIcon;
			TextView tvMusicNameOrAblumName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			MusicBean musicBean = mbList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.music_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivMusicTryIcon = (ImageView) convertView.findViewById(R.id.ivMusicTryIcon);
				viewHolder.tvMusicNameOrAblumName = (TextView) convertView.findViewById(R.id.tvMusicNameOrAblumName);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// 如果被选中，则改变颜色
			if (Boolean.TRUE.equals(playingMap.get(musicBean.getMusicId()))) {
				viewHolder.tvMusicNameOrAblumName.setTextColor(mContext.getResources().getColor(R.color.blue_color));
			} else {
				viewHolder.tvMusicNameOrAblumName.setTextColor(Color.WHITE);
			}

			// The try icon shows only for songs not yet on disk.
			if (ScanHelper.isDownLoaded(musicBean.getLocalMusicPath())) {
				viewHolder.ivMusicTryIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.ivMusicTryIcon.setVisibility(View.VISIBLE);
			}
			viewHolder.tvMusicNameOrAblumName.setText(musicBean.getName());
			return convertView;
		}

	}

	/**
	 * Expandable list with one group per album and its songs as children. It is built once from
	 * the album list given to the constructor.
	 */
	private class AblumDialogAdapter extends BaseExpandableListAdapter {
		List<MusicAblumBean> groups = new ArrayList<MusicAblumBean>();
		List<List<MusicBean>> childs = new ArrayList<List<MusicBean>>();
		private Context context;

		public AblumDialogAdapter(Context context, List<MusicAblumBean> mabList) {
			this.context = context;
			// groups is a separate ArrayList, so later changes to the list passed in do not change
			// the group count.
			groups.addAll(mabList);
			for (MusicAblumBean mab : mabList) {
				childs.add(mab.getMusicBeanList());
			}
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A new item layout is inflated on every call, and convertView is not reused.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			MusicBean musicBean = (MusicBean) getChild(groupPosition, childPosition);

			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.music_expand_list_item, null);

			TextView tv = (TextView) linearLayout.findViewById(R.id.tvMusicNameOrAblumName);
			tv.setText(musicBean.getName());

			ImageView imageView = (ImageView) linearLayout.findViewById(R.id.ivMusicTryIcon);
			if (ScanHelper.isDownLoaded(musicBean.getLocalMusicPath())) {
				imageView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setVisibility(View.VISIBLE);
			}

			return linearLayout;
		}

		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			MusicAblumBean mab = groups.get(groupPosition);

			TextView textView = new TextView(context);
			textView.setTextColor(context.getResources().getColor(android.R.color.white));
			textView.setText(mab.getAlbumName());

			// Padding is in raw pixels, while the text size is in sp.
			textView.setPadding(40, 10, 0, 10);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			return textView;
		}

		/**
		 * Ids are positions, so they are not stable.
		 */
		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Fetches one song's lyric file, saves its path for the track that requested it and reloads the
	 * lyric view if that track is still selected.
	 */
	class LoadLyricTask extends AsyncTask<Void, Void, String> {
		private Track track;
		private int musicId;
		private String lrcUrl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tvLyricTip.setVisibility(View.VISIBLE);
			tvLyricTip.setText("正在下载歌词...");
		}

		public LoadLyricTask(Track track, int musicId, String lrcUrl) {
			this.track = track;
			this.musicId = musicId;
			this.lrcUrl = lrcUrl;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			ProtocolHelper protocolHelper = null;
			String localLyricPath = null;
			try {
				protocolHelper = new ProtocolHelper(MusicActivity.this);
				localLyricPath = protocolHelper.downloadLyric(musicId, lrcUrl);
			} catch (SystemException e) {
				MobclickAgent.reportError(MusicActivity.this, Utils.getExceptionInfo(e));
			}

			return localLyricPath;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			tvLyricTip.setVisibility(View.GONE);
			if (!Utils.isBlank(result)) {

				// The path is saved in the database under musicId. The track is updated so that
				// initSongLyric finds the file and treats the track as a full song, not an
				// audition.
				dataBaseAdapter.updateLocalLyricPath(musicId, result);

				track.setLrcfile(result);
				track.setAudition(false);
				// The view only shows the lyric while that track is still the selected one.
				if (track != StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist()
						.getSelectedTrack().getTrack()) {
					return;
				}

				// The handler is created on the UI thread here, so initSongLyric runs on the next
				// loop pass, after onPostExecute returns.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						initSongLyric(track, track.getDuration());

					}

				});
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			eventX1 = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			eventX2 = event.getX();
			if (eventX2 - eventX1 > 0) {
				voicePosition++;
				if (voicePosition > voices.length - 1) {
					voicePosition = voices.length - 1;
				}
				ivVoice.setImageResource(voices[voicePosition]);
			} else {
				voicePosition--;
				if (voicePosition < 0) {
					voicePosition = 0;
				}
				ivVoice.setImageResource(voices[voicePosition]);
			}
			// 此处只有6张图片,需调整为6个等级
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 6 * (voicePosition + 1), 0);
			break;
		}

		return true;
	}

	/**
	 * Receives positions from onTrackProgress and moves the lyric view to them. It is created when
	 * the activity is constructed, on the UI thread.
	 */
	private Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			
			lyricView.setTime((Integer)msg.obj);
			lyricView.postInvalidate();
		}
	};
	/**
	 * Index in mbList of the last tapped song. DownloadMusic.onPostExecute skips back to it.
	 */
	private int currentPosition = 0;
	/**
	 * Zero means the per-track setup is still pending. onResume and onTrackChanged reset it.
	 */
	private int duration = 0;

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackChanged(PlaylistEntry entry) {
			duration = 0;
			totalDuration = null;
			new ScoreJumpTask(MusicActivity.this, 3, 0).execute();
		}

		@Override
		public boolean onTrackStart() {
			return true;
		}

		// The first callback of a track, when duration is 0, does the setup. Later callbacks for
		// non-audition tracks send the scaled time to hand. The parameter shadows the
		// currentPosition field.
		@Override
		public void onTrackProgress(final int currentPosition) {
			try {
				// 歌曲开始播放时
				if (duration == 0) {
					duration = StarappApplication.getInstance().getPlayerEngineInterface().getDuration();
					// A duration above 600000 is set back to 0, so the setup runs again on the
					// next callback.
					if(duration > 600000) {
						// 处理有时获取的时长异常
						duration = 0;
					}
					
					totalDuration = Utils.timeFormat(duration);

					sbMusic.setMax(duration);

					// 显示当前播放项目
					selectedTrack = StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist()
							.getSelectedTrack().getTrack();
					tvMusicTitle.setText(selectedTrack.getName());
					songDialogAdapter.selectItem(selectedTrack.getId());

					selectedAlbum = StarappApplication.getInstance().getPlayerEngineInterface().getPlaylist()
							.getSelectedTrack().getAlbum();
					tvMusicAblum.setText("专辑:" + selectedAlbum.getName());
					tvSongDownload.setText("歌曲: " + selectedTrack.getName());
					tvSpecialDownload.setText("专辑 : " + selectedAlbum.getName());

					// initSongLyric is posted instead of called directly, so it runs after this
					// callback returns.
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							initSongLyric(selectedTrack, duration);

						}

					});

				} else if (!selectedTrack.isAudition()) {
					Message message = hand.obtainMessage();
					message.obj = currentPosition*timeInterval;
					hand.sendMessage(message);
				}

		
				// 总时长为空时
				if (totalDuration == null) {
					totalDuration = Utils.timeFormat(0);
					
				} else if (totalDuration.equals("00:00")) {
					
					
					totalDuration = Utils.timeFormat(duration);
				}

				// Update the progress bar
				tvCurrentTime.setText(Utils.timeFormat(currentPosition*timeInterval));
				tvTotalTime.setText("/" + totalDuration);
				// While the user drags, the seek listener pauses playback, so progress updates
				// stop and do not move the thumb under the finger.
				if (StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
					sbMusic.setProgress(currentPosition*timeInterval);
				}
			} catch (Exception e) {
				MobclickAgent.reportError(MusicActivity.this, Utils.getExceptionInfo(e));
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackStop() {

		}

		@Override
		public void onTrackPause() {
		}

		@Override
		public void onTrackStreamError() {
		}
	};

	/**
	 * Pauses playback while the thumb is dragged and remembers in doPlay whether it was playing.
	 * On release it seeks to the thumb's progress, in the same units as setMax(duration), and
	 * resumes only if it had been playing and the engine reports paused.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		private boolean doPlay = false;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			seekBar.setProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
				StarappApplication.getInstance().getPlayerEngineInterface().pause();
				doPlay = true;
			} else {
				doPlay = false;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			StarappApplication.getInstance().getPlayerEngineInterface().seekTo(seekBar.getProgress());
			if (StarappApplication.getInstance().getPlayerEngineInterface().isPause()) {
				if (doPlay)
					StarappApplication.getInstance().getPlayerEngineInterface().play();
			}
		}
	};

}
