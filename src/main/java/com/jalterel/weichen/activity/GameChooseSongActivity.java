/*
 * Shows a pull-to-refresh list of game songs, lets the user download a song's files or open the
 * level screen for a ready one, and animates three background images. The list comes from a
 * network request, a cached JSON file or a single built-in song, and checkOutSongsList fills the
 * shared musicList that SongAdapter renders. Each row's downloadState drives both the click
 * handling and its icon: 0 leads to a download, 2 is shown while DownloadMusicTask runs, and 1
 * opens GameChooseLevelActivity. A Timer posts messages every 50 ms to a UI-thread Handler, which
 * starts the rotations on the first tick and nudges the images around the screen on every tick.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GameMusicBean;
import com.jalterel.weichen.helper.DownloadListener;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileLoadUtil;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GameChooseSongActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GameChooseSongActivity";
	private static final int HANDLE_TYPE_MOVE = 1;
	private static final int HANDLE_TYPE_ANIMATION = 2;
	/**
	 * Set from the server reply in checkOutSongsList; getView prefixes each song's photo path with
	 * it.
	 */
	private String resUrl;
	private String baseUrl;
	private Button btnLeft, btnRight;
    private PullToRefreshListView lvSongList;
	private SongAdapter musicAdapter;
	private ArrayList<GameMusicBean> musicList;
	/**
	 * Read once in onCreate and used as the bounds inside which move, initBgRound3 and
	 * initBgRound4 place the background images.
	 */
	private int screenHeight, screenWidth;
	/**
	 * Index into musicList of the last clicked row, kept so the no-Wi-Fi dialog's OK button knows
	 * which song to download.
	 */
	private int currPosition;
	Dialog downloadDialog;
	private ImageView ivBgRound1, ivBgRound3, ivBgRound4;
	Timer timer;
	TimerTask timerTask;
	Handler iHandler;
	
	PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			refreshMusicList();
		}
	};
	
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// List positions run one ahead of musicList indices, so tapping position 1 selects
			// musicList index 0.
			currPosition = position-1;
			GameMusicBean musicBean = musicList.get(position-1);
			int downloadState = musicBean.downloadState;
			// State 2 (download in progress) and any other value fall through both branches, so
			// tapping a row that is downloading does nothing.
			if(downloadState == 1) {
				Intent intent = new Intent(GameChooseSongActivity.this, GameChooseLevelActivity.class);
				intent.putExtra("intent_data", musicBean);
				startActivity(intent);
			} else if(downloadState == 0) {
				// On Wi-Fi the download starts at once; otherwise the dialog asks first and its OK
				// button starts it through downloadDialogListener.
				if(NetUtil.isWifi(GameChooseSongActivity.this)) {
					new DownloadMusicTask(musicBean).execute();
				} else {
					downloadDialog.show();
				}
			}
		}
	};
	
	DialogInterface.OnClickListener downloadDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface v, int id) {
            // Only the positive button acts; cancel just dismisses the dialog.
            switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                	GameMusicBean musicBean = musicList.get(currPosition);
                	new DownloadMusicTask(musicBean).execute();
                    break;
            }
        }
    };
	
	class GetMusicList extends AsyncTask<Void, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return new ProtocolHelper(GameChooseSongActivity.this).getMusicList();
			} catch (SystemException e) {
    		} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			// The refresh spinner is stopped whether or not the request worked.
			lvSongList.onRefreshComplete();
			if (obj == null) {
				Toast.makeText(GameChooseSongActivity.this, R.string.NoSignalException, Toast.LENGTH_SHORT).show();
			}
			// checkOutSongsList ignores null, so a failed request leaves the current list
			// unchanged.
			checkOutSongsList(obj);
		}
		
	}
	
	/**
	 * Downloads one song's three cadence files and its music file into weichen/bgmusic/ on
	 * external storage, marking the row as state 2 before and settling it to 0 or 1 afterwards.
	 */
	class DownloadMusicTask extends AsyncTask<Void, Integer, Integer> {
		GameMusicBean gameMusicBean;
		public DownloadMusicTask(GameMusicBean gameMusicBean) {
			this.gameMusicBean = gameMusicBean;
		}
		@Override
		protected Integer doInBackground(Void... params) {
			// Locals shadow the activity's resUrl and baseUrl fields, so the bean's own URLs are
			// used.
			String resUrl = gameMusicBean.resUrl;
			String baseUrl = gameMusicBean.baseUrl;
			
			String absolutePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String path = absolutePath + "/" + "weichen/bgmusic/";
			/*下载cadence1*/
			String cadenceUrl1 = resUrl + gameMusicBean.cadenceFile1;
			FileLoadUtil cadenceLoader1 = new FileLoadUtil(0, gameMusicBean.getCadenceFile1Name(), path, cadenceUrl1);
			cadenceLoader1.download();
			/*下载cadence2*/
			String cadenceUrl2 = resUrl + gameMusicBean.cadenceFile2;
			FileLoadUtil cadenceLoader2 = new FileLoadUtil(0, gameMusicBean.getCadenceFile2Name(), path, cadenceUrl2);
			cadenceLoader2.download();
			/*下载cadence3*/
			String cadenceUrl3 = resUrl + gameMusicBean.cadenceFile3;
			FileLoadUtil cadenceLoader3 = new FileLoadUtil(0, gameMusicBean.getCadenceFile3Name(), path, cadenceUrl3);
			cadenceLoader3.download();
			/*下载music*/
			String musicResUrl = baseUrl + gameMusicBean.filePath +gameMusicBean.fileName;
			FileLoadUtil loadMusicFile = new FileLoadUtil(0, gameMusicBean.fileName, path, musicResUrl);
			// Only the music file reports progress and breaks; the cadence downloads run without a
			// listener.
			loadMusicFile.setOnDownloadListener(downloadListener);
			loadMusicFile.download();
			// The result is unused; onPostExecute decides the row's state from the file on disk
			// instead.
			return null;
		}
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
			if(values.length == 1) {
				Log.i(TAG, "position:" + values[0]);
			}
			if(values.length == 2) {
				Log.i(TAG, "position:" + values[0] + "|size:" 
						+ values[1]);
			}
		}
	
		@Override
		protected void onPreExecute() {
			// Rows are matched by song name, and only the first row with that name is updated.
			String currName = gameMusicBean.name;
			if(musicList != null) {
				int listSize = musicList.size();
				for(int i=0 ; i<listSize; i++) {
					GameMusicBean gameMusicBean = musicList.get(i);
					String name = gameMusicBean.name;
					if(currName.equals(name)) {
						musicList.get(i).downloadState = 2;
						// Changing the state to 2 makes getView show the pulsing loading icon for
						// that row.
						musicAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			String currName = gameMusicBean.name;
			if(musicList != null) {
				int listSize = musicList.size();
				for(int i=0 ; i<listSize; i++) {
					GameMusicBean gameMusicBean = musicList.get(i);
					String name = gameMusicBean.name;
					if(currName.equals(name)) {
						// A download that broke off deleted its music file, so the song is not ready.
						musicList.get(i).downloadState = new File(Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/weichen/bgmusic/" + gameMusicBean.fileName).exists() ? 1 : 0;
						musicAdapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}
		
		/**
		 * Called by FileLoadUtil during the music download; its progress calls are forwarded to
		 * onProgressUpdate through publishProgress.
		 */
		DownloadListener downloadListener = new DownloadListener() { 
			@Override
			public void downloadState(int position) {
				publishProgress(position);
			}

			@Override
			public void downloadEnd() {
			}

			@Override
			public void startDownloadState(int size) {
				publishProgress(0, size);
			}

			@Override
			public void downloadBreak(int position) {
				// Deletes the partial music file so that a later onPostExecute or
				// checkOutSongsList does not take it for a finished download.
				String absolutePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				String path = absolutePath + "/" + "weichen/bgmusic/";
				String fileName = gameMusicBean.fileName;
				File fileTemp = new File(path + fileName);
				if (fileTemp.exists()) {
					fileTemp.delete();
				}
				// This runs on the download's worker thread; the row is changed on the UI thread.
				final String currName = gameMusicBean.name;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(musicList != null) {
							int listSize = musicList.size();
							for(int i=0 ; i<listSize; i++) {
								GameMusicBean gameMusicBean = musicList.get(i);
								String name = gameMusicBean.name;
								if(currName.equals(name)) {
									// Resetting to 0 shows the download icon again so the user can
									// retry.
									musicList.get(i).downloadState = 0;
									musicAdapter.notifyDataSetChanged();
									return;
								}
							}
						}
					}
				});
			}

			@Override
			public void startDownloadState(String urlName, String fileName, int fileSize) {
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, which is why these window
		// calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
        screenWidth = display.getWidth();
		setContentView(R.layout.game_choose_song);
		// findView must run before fillData and startTask: it creates musicList, the adapter and
		// iHandler that those calls rely on.
		findView();
		try {
			// fillData declares JSONException but refreshMusicList handles its own parse errors,
			// so this catch is empty.
			fillData();
		} catch (JSONException e) {
		}
		startTask();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void fillData() throws JSONException {
		// Shows the list's refreshing state before the first load, which onRefreshComplete later
		// clears.
		lvSongList.setOnRefreshing();
		refreshMusicList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 系统统计
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 系统统计
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 50 ms timer so it no longer posts messages once the activity is gone.
		this.closeTimer();
	}
	
	/**
	 * Picks the source of the song list: without network it uses the JSON cached on the SD card,
	 * and if that is missing or blank it falls back to the single built-in song; with network it
	 * starts GetMusicList.
	 */
	private void refreshMusicList() {
		if(!NetUtil.checkNet(this)) {
			String jsonData = "";
			// Without an SD card jsonData stays blank and the built-in song is used.
			if (Utils.existSdcard()) {
            	jsonData = Utils.getJsonFromFile("bgmusic", "bgmusic_list");
			}
            if(!Utils.isBlank(jsonData)) {
            	JSONObject obj  = null;
            	try {
            		obj = new JSONObject(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	// If the cached text is not valid JSON, the list is left unchanged.
            	if(obj != null) {
            		checkOutSongsList(obj);
            	}
            } else {
            	// The fallback song plays from bundled raw resources, so it is marked ready (state
            	// 1) without any download.
            	GameMusicBean musicBean = new GameMusicBean();
    			musicBean.downloadState = 1;
    			musicBean.gameBgMusicType = 1;
    			musicBean.resFileId = R.raw.v_space;
    			musicBean.rhythmFile1 = R.raw.v_space_primary;
    			musicBean.rhythmFile2 = R.raw.v_space_intermediate;
    			musicBean.rhythmFile3 = R.raw.v_space_senior;
    			musicBean.name = "V Space";
    			// The list is cleared and refilled rather than replaced because SongAdapter holds
    			// the same ArrayList instance.
    			musicList.clear();
    			musicList.add(musicBean);
    			musicAdapter.notifyDataSetChanged();
    			lvSongList.onRefreshComplete();
            }
		} else {
			new GetMusicList().execute();
		}
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnLeft.setOnClickListener(this);
		btnRight.setVisibility(View.INVISIBLE);
		musicList = new ArrayList<GameMusicBean>();
		lvSongList = (PullToRefreshListView) this.findViewById(R.id.lv_choose_song);
		musicAdapter = new SongAdapter(musicList);
		lvSongList.setAdapter(musicAdapter);
		lvSongList.setOnItemClickListener(itemClickListener);
		lvSongList.setonRefreshListener(onRefreshListener);
		// The dialog is built once here and reused for every no-Wi-Fi click.
		downloadDialog = createDownloadDialog();
		
		ivBgRound1 = (ImageView) findViewById(R.id.iv_bg_round1);
		ivBgRound3 = (ImageView) findViewById(R.id.iv_bg_round3);
		ivBgRound4 = (ImageView) findViewById(R.id.iv_bg_round4);
		// Each background image carries its size in pixels and its current step direction as view
		// tags, which move, initBgRound3 and initBgRound4 read back.
		ivBgRound1.setTag(R.id.tag_width, 176);
		ivBgRound1.setTag(R.id.tag_height, 176);
		ivBgRound3.setTag(R.id.tag_width, 93);
		ivBgRound3.setTag(R.id.tag_height, 93);
		ivBgRound4.setTag(R.id.tag_width, 117);
		ivBgRound4.setTag(R.id.tag_height, 117);
		// Step values of 1 start every image moving right and down by one pixel per tick.
		ivBgRound1.setTag(R.id.tag_change_size_x, 1);
		ivBgRound1.setTag(R.id.tag_change_size_y, 1);
		ivBgRound3.setTag(R.id.tag_change_size_x, 1);
		ivBgRound3.setTag(R.id.tag_change_size_y, 1);
		ivBgRound4.setTag(R.id.tag_change_size_x, 1);
		ivBgRound4.setTag(R.id.tag_change_size_y, 1);
		initMessageHandler();
	}
	
	private Dialog createDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.has_no_wifi);
        builder.setPositiveButton(R.string.ok, downloadDialogListener);
        builder.setNegativeButton(R.string.cancel, downloadDialogListener);
        return builder.create();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Applies a song-list reply: result "1" replaces the list, "2" shows a message and opens
	 * LoginActivity, and "-2" only shows a message.
	 */
	private void checkOutSongsList(JSONObject obj) {
		if(obj != null) {
		GameMusicBean gameMusicBean = null;
        	try {
				gameMusicBean = GameMusicBean.constractMusicBean(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	if(gameMusicBean != null) {
            	String result = gameMusicBean.result;
            	// The URLs are stored before the list changes because getView and later downloads
            	// build paths from them.
            	if("1".equals(result)) {
            		baseUrl = gameMusicBean.baseUrl;
            		resUrl = gameMusicBean.resUrl;
        			ArrayList<GameMusicBean> musicBeans = gameMusicBean.gameMusicBeans;
            		if(musicBeans != null) {
            			int musicSize = musicBeans.size();
            			for(int i=0; i<musicSize; i++){
            				GameMusicBean musicBean = musicBeans.get(i);
            				String songName = musicBean.name;
            				String songNameTmp = songName.toLowerCase();
            				// Any name containing both "v" and "space", such as "V Space Mix"
            				// lowered to "v space mix", is treated as the built-in song and wired
            				// to the bundled raw files.
            				if(songNameTmp.contains("v") && songNameTmp.contains("space")) {
                    			musicBeans.get(i).downloadState = 1;
                    			musicBeans.get(i).gameBgMusicType = 1;
                    			musicBeans.get(i).resFileId = R.raw.v_space;
                    			musicBeans.get(i).rhythmFile1 = R.raw.v_space_primary;
                    			musicBeans.get(i).rhythmFile2 = R.raw.v_space_intermediate;
                    			musicBeans.get(i).rhythmFile3 = R.raw.v_space_senior;
                    		} else {
                    			// Other songs count as downloaded (state 1) only if their music
                    			// file already exists in weichen/bgmusic/; otherwise they keep the
                    			// state parsed from the reply.
                    			musicBeans.get(i).gameBgMusicType = 2;
            					String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            					String path = absolutePath + "/" + "weichen/bgmusic/";
            					String fileName = musicBean.fileName;
            					String size = musicBean.size;
            					File file = new File(path, fileName);
            					if (file.exists()) {
            						musicBeans.get(i).downloadState = 1;
            					}
                    		}
            			}
            			// Cleared and refilled in place so the adapter, which holds this same
            			// list, sees the change.
            			musicList.clear();
            			musicList.addAll(musicBeans);
            			musicAdapter.notifyDataSetChanged();
            			lvSongList.onRefreshComplete();
            		}
            	} else if(result.equals("2")) {
               		Toast.makeText(GameChooseSongActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
               		startActivity(new Intent(GameChooseSongActivity.this, LoginActivity.class));
            	} else if(result.equals("-2")) {
               		Toast.makeText(GameChooseSongActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
            	}
        	}
		}
	}
	
	/**
	 * Renders musicList rows with a ViewHolder cached in each row view's tag, so recycled views
	 * skip the findViewById lookups.
	 */
	class SongAdapter extends BaseAdapter {
		private ArrayList<GameMusicBean> musicList;
		
		public SongAdapter(ArrayList<GameMusicBean> musicList) {
			this.musicList = musicList;
		}

		public int getCount() {
			return musicList.size();
		}

		public Object getItem(int position) {
			return musicList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GameMusicBean musicBean = musicList.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.game_choose_song_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
				viewHolder.tvSongName = (TextView) convertView.findViewById(R.id.tv_song_name);
				viewHolder.tvScore = (TextView) convertView.findViewById(R.id.tv_score);
				viewHolder.ivLoadState = (ImageView) convertView.findViewById(R.id.iv_load_state);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Integer loadState = musicBean.downloadState;
			String songName = musicBean.name;
			viewHolder.tvSongName.setText(songName);
			// A recycled row may still carry the pulsing animation from a song that was loading,
			// so it is cleared before the icon is chosen.
			viewHolder.ivLoadState.setAnimation(null);
        	if(loadState.intValue() == 0) {
        		viewHolder.ivLoadState.setImageResource(R.drawable.download_selector);
        	} else if(loadState.intValue() == 1) {
        		viewHolder.ivLoadState.setImageResource(R.drawable.right_selector);
        	} else if(loadState.intValue() == 2) {
        		// State 2 shows the loading icon, fading in and out through getAlphaAnimation.
        		viewHolder.ivLoadState.setImageResource(R.drawable.ic_loading);
        		viewHolder.ivLoadState.startAnimation(getAlphaAnimation());
        	} else {
        		viewHolder.ivLoadState.setImageResource(R.drawable.download_selector);
        	}
        	String musicPhoto = musicBean.musicPhoto;
        	String bgPhotoPath = resUrl + musicPhoto;
        	// The image view is tagged with its URL so the async callback can find the right view
        	// later with findViewWithTag, even after rows are recycled.
        	viewHolder.ivHeadImg.setTag(bgPhotoPath);
        	if (!Utils.isBlank(bgPhotoPath)) {
    			if(!AsyncImageLoader.getInstance().containsUrl(bgPhotoPath)) {
    				// loadDrawable returns a drawable it can supply at once, or null, in which
    				// case the callback sets the image when loading finishes.
    				Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(
    						bgPhotoPath, FileUtil.getHeadTmpDir(),
    						new AsyncImageLoader.ImageCallback() {
    							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
    								ImageView ivImageView = (ImageView) lvSongList
    										.findViewWithTag(imageUrl);
    								if (ivImageView != null && imageDrawable != null) {
    									ivImageView.setImageDrawable(imageDrawable);
    								}
    								// Redraws the list after each load so visible rows pick up the
    								// image.
    								SongAdapter.this.notifyDataSetChanged();
    							}
    						}
    					);
    				if (cacheDrawable != null) {
    					viewHolder.ivHeadImg.setImageDrawable(cacheDrawable);
    				} else {
    					viewHolder.ivHeadImg.setImageDrawable(null);
    				}
    			} else {
    				viewHolder.ivHeadImg.setImageDrawable(null);
    			}
    		}
			return convertView;
		}

		class ViewHolder {
			ImageView ivHeadImg;
			TextView tvSongName;
			TextView tvScore;
			ImageView ivLoadState;
		}
	}
	
	private AlphaAnimation getAlphaAnimation() {
		// Fades from transparent to opaque over one second and reverses forever, giving a pulse.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(1000L);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		return alphaAnimation;
	}
	
	/**
	 * Moves a background image one pixel along each axis per call, keeping it inside the screen.
	 * Example: with screenWidth 480 and width 176, once l reaches 304 (304 + 176 >= 480) xSize
	 * becomes -1 and the image starts moving left.
	 */
	private void move(View bgRound) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bgRound.getLayoutParams();
		int l = params.leftMargin;
		int t = params.topMargin;
		int r = params.rightMargin;
		int b = params.bottomMargin;
		// The tags set in findView must be present, or these unboxing casts fail.
		int width = (Integer) bgRound.getTag(R.id.tag_width);
		int height = (Integer) bgRound.getTag(R.id.tag_height);
		int xSize = (Integer) bgRound.getTag(R.id.tag_change_size_x);
		int ySize = (Integer) bgRound.getTag(R.id.tag_change_size_y);
		// Bounce off the screen edges
		if (l + width >= screenWidth) {
			xSize = -1;
		} 
		if (l <= 0) {
			xSize = 1;
		}
		if (t + height >= screenHeight) {
			ySize = -1;
		}
		if (t <= 0) {
			ySize = 1;
		}
		l = l + xSize;
		t = t + ySize;
		// Right and bottom margins are recomputed so the image keeps its width and height inside
		// the FrameLayout.
		r = screenWidth - (l+width);
		b = screenHeight - (t+height);
		// The direction is written back so the next tick continues the same way until an edge
		// flips it.
		bgRound.setTag(R.id.tag_change_size_x, xSize);
		bgRound.setTag(R.id.tag_change_size_y, ySize);
		params.setMargins(l, t, r, b);
		bgRound.setLayoutParams(params);
	}
	
	private void initMessageHandler() {
		// Created on the UI thread during onCreate, so timer messages are handled there and may
		// touch the views.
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
					// After the rotations start, images 3 and 4 are moved to their starting
					// corners; image 1 keeps its layout position.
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
	 * Counts timer ticks so that the rotation message is sent only on the first one.
	 */
	int runTime = 0;
	
	private void startTask() {
		// The null check keeps a second call from starting another timer while one exists.
		if (timerTask == null) {
			timerTask = new TimerTask() {
				public void run() {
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
			// Ticks start at once and repeat every 50 ms, so each image moves about 20 pixels per
			// second along each axis.
			timer.schedule(timerTask, 0, 50);
		}
	}


	/**
	 * Both fields are nulled so a later startTask call would build a fresh timer and task.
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

	private RotateAnimation getRotateAnimation() {
		// One full turn about the view's centre every 2.5 seconds, repeated forever.
		RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 359.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(2500);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		return rotateAnimation;
	}
	
	private void initBgRound3() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBgRound3.getLayoutParams();
		int l = params.leftMargin;
		int t = params.topMargin;
		int r = params.rightMargin;
		int b = params.bottomMargin;
		int width = (Integer) ivBgRound3.getTag(R.id.tag_width);
		int height = (Integer) ivBgRound3.getTag(R.id.tag_height);
		l = 0;
		// Places image 3 at the bottom-left corner: left margin 0, top margin screenHeight minus
		// its 93-pixel height.
		t = screenHeight-height;
		r = screenWidth - (l+width);
		b = screenHeight - (t+height);
		params.setMargins(l, t, r, b);
		ivBgRound3.setLayoutParams(params);
	}
	
	private void initBgRound4() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBgRound4.getLayoutParams();
		int l = params.leftMargin;
		int t = params.topMargin;
		int r = params.rightMargin;
		int b = params.bottomMargin;
		int width = (Integer) ivBgRound4.getTag(R.id.tag_width);
		int height = (Integer) ivBgRound4.getTag(R.id.tag_height);
		// Places image 4 flush with the right edge, its top at the vertical middle of the screen.
		l = screenWidth-width;
		t = screenHeight / 2;
		r = screenWidth - (l+width);
		b = screenHeight - (t+height);
		params.setMargins(l, t, r, b);
		ivBgRound4.setLayoutParams(params);
	}
}
