/*
 * Shows the user's downloaded videos in a grid and downloaded music in a list, and lets them
 * select entries and delete both the files and their database records. The activity keeps mode
 * flags (isVideo, isEdit, isSelectAll) that the click handlers and both adapters' getView read, so
 * the same two bottom buttons switch tabs outside edit mode and act as select-all and delete
 * inside it. Data comes from AsyncTasks that query the application's database adapter off the UI
 * thread and install an adapter on first load. Each adapter holds a map from item id to a selected
 * flag, which toggling, select-all and deletion all work through.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.bean.MusicBean;
import com.jalterel.weichen.bean.VideoBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadMgrActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button btnLeft;
	private Button btnRight;
	private Button btnRight_back;
	private ImageView ivTitle;
	private GridView gvVideo;
	private DownloadVideoAdapter dvAdapter;
	/**
	 * True while rows show checkboxes; the bottom buttons then mean select/delete instead of
	 * switching tabs, and item taps toggle selection.
	 */
	private boolean isEdit = false;
	/**
	 * True means the next left-button press selects everything; it flips on each press and
	 * exitEdit resets it.
	 */
	private boolean isSelectAll = true;
	/**
	 * Shared by both load tasks, created by whichever runs first and reused afterwards.
	 */
	private ProgressDialog pd;
	private DownloadMusicAdapter dmAdapter;
	private ListView lvMusic;
	/**
	 * Which tab is shown; decides which adapter the edit actions operate on.
	 */
	private boolean isVideo = true;
	private Button download_left_btn;
	private Button download_right_btn;
	/**
	 * Fetched in onCreate before the first load task starts, because doInBackground uses it.
	 */
	private DataBaseAdapter dataBaseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_mgr);
		// Views must be bound before the load task runs, since onPostExecute sets the adapter on
		// gvVideo.
		findView();
		dataBaseAdapter = ((StarappApplication) getApplicationContext()).getDbAdapter();
		new LoadDownloadVideoTask().execute();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	 @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
		// Dismissed so the dialog is not left showing over a paused window; a task still running
		// dismisses it again in onPostExecute, guarded only by the null check.
		if (pd != null) {
			pd.dismiss();
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	/**
	 * btnRight (enter edit) and btnRight_back (leave edit) share a slot and are swapped by onClick
	 * and exitEdit.
	 */
	private void findView() {
		btnLeft = ((Button) findViewById(R.id.btnLeft));
		btnRight = ((Button) findViewById(R.id.btnRight));
		btnRight.setBackgroundResource(R.drawable.ic_editset_selector);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		btnRight_back=(Button) findViewById(R.id.btnRight_back);
		btnRight_back.setBackgroundResource(R.drawable.canceledit_selector);
		btnRight_back.setOnClickListener(this);
		ivTitle = ((ImageView) findViewById(R.id.ivTitle));
		ivTitle.setBackgroundResource(R.drawable.title_video_download);
		gvVideo = ((GridView) findViewById(R.id.gvVideo));
		gvVideo.setOnItemClickListener(this);

		download_left_btn = ((Button) findViewById(R.id.download_left_btn));
		download_right_btn = ((Button) findViewById(R.id.download_right_btn));
		
		lvMusic = (ListView) findViewById(R.id.download_music_list);
		lvMusic.setOnItemClickListener(this);
		
		download_left_btn.setOnClickListener(this);
		download_right_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		// Edit mode needs a loaded, non-empty adapter for the current tab; notifyDataSetChanged
		// makes getView redraw rows with checkboxes visible.
		case R.id.btnRight:
			if (isVideo) {
				if (dvAdapter != null && dvAdapter.getCount() > 0) {
					isEdit = true;	
					btnRight.setVisibility(View.GONE);
			        btnRight_back.setVisibility(View.VISIBLE);
					dvAdapter.notifyDataSetChanged();
					download_left_btn.setBackgroundResource(R.drawable.ic_select_selector);
					download_right_btn.setBackgroundResource(R.drawable.ic_delete_selector);
				} else {
					Toast.makeText(this, "没有可编辑的数据", Toast.LENGTH_LONG)
							.show();
				}
			} else {
				if (dmAdapter != null && dmAdapter.getCount() > 0) {
					isEdit = true;
					btnRight.setVisibility(View.GONE);
			        btnRight_back.setVisibility(View.VISIBLE);
					dmAdapter.notifyDataSetChanged();
					download_left_btn.setBackgroundResource(R.drawable.ic_select_selector);
					download_right_btn.setBackgroundResource(R.drawable.ic_delete_selector);
				} else {
					Toast.makeText(this, "没有可编辑的数据", Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		case R.id.btnRight_back:
			exitEdit();
			break;
		// Inside edit mode this alternates select-all and unselect-all; outside it, it switches to
		// the video tab and reloads.
		case R.id.download_left_btn:
			if (isEdit) {
				if (isSelectAll) {
					download_left_btn.setBackgroundResource(R.drawable.ic_cancel_selector);
					isSelectAll = false;
					if (isVideo) {
						dvAdapter.selectAll();
					}else{
						dmAdapter.selectAll();
					}
				} else {
					download_left_btn.setBackgroundResource(R.drawable.ic_select_selector);
					isSelectAll = true;
					if (isVideo) {
						dvAdapter.unselectAll();
					}else{
						dmAdapter.unselectAll();
					}
				}
			}else{
				lvMusic.setVisibility(View.GONE);
				gvVideo.setVisibility(View.VISIBLE);
				download_left_btn.setBackgroundResource(R.drawable.ic_video_pressed);
				download_right_btn.setBackgroundResource(R.drawable.ic_music);
				ivTitle.setBackgroundResource(R.drawable.title_video_download);
				isVideo = true;
				// A fresh task is created each time because an AsyncTask instance can execute only
				// once.
				new LoadDownloadVideoTask().execute();
			}
			break;
		case R.id.download_right_btn:
			// Confirmation is shown only when at least one item is selected; with none selected
			// the press does nothing. Edit mode stays on after a delete.
			if (isEdit) {
				if (isVideo) {
					if (dvAdapter.getSelected() != null
							&& dvAdapter.getSelected().size() > 0) {
						AlertDialog.Builder ab = new AlertDialog.Builder(this);
						ab.setTitle("删除");
						ab.setMessage("确定删除选中视频?");
						ab.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										// Removes the files, then the database rows, then the list
										// entries, and redraws.
										dvAdapter.deleteSelected();
										Toast.makeText(DownloadMgrActivity.this, "删除成功", Toast.LENGTH_LONG).show();
									}
								});
						ab.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						ab.show();
					}
				} else {
					if (dmAdapter.getSelected() !=null && dmAdapter.getSelected().size()>0) {
						AlertDialog.Builder ab=new AlertDialog.Builder(this);
						ab.setTitle("删除");
						ab.setMessage("确定删除选中音乐?");
						ab.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dmAdapter.deleteSelected();								
								Toast.makeText(DownloadMgrActivity.this, "删除成功", Toast.LENGTH_LONG).show();
							}
						});
						ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						ab.show();
					}
				}
			}else{
				// Outside edit mode the right button switches to the music tab and loads its data.
				lvMusic.setVisibility(View.VISIBLE);
				gvVideo.setVisibility(View.GONE);
				download_right_btn.setBackgroundResource(R.drawable.ic_music_pressed);
				download_left_btn.setBackgroundResource(R.drawable.ic_video);
				ivTitle.setBackgroundResource(R.drawable.title_music_download);
				isVideo = false;
				new LoadDownloadMusicTask().execute();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		switch (parent.getId()) {
		case R.id.gvVideo:
			// Taps change nothing outside edit mode; position indexes the adapter's list directly.
			if (isEdit) {
				dvAdapter.toggleItem(position);
			}
			break;
		case R.id.download_music_list:
			if (isEdit) {
				dmAdapter.toggleItem(position);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Leaves edit mode for the current tab only, clearing its selection so re-entering edit starts
	 * with nothing checked. It dereferences that tab's adapter, which onClick has already checked
	 * is non-null before edit mode could begin.
	 */
	private void exitEdit() {
		isEdit = false;
		isSelectAll = true;
		btnRight.setVisibility(View.VISIBLE);
        btnRight_back.setVisibility(View.GONE);
		if (isVideo) {
			dvAdapter.unselectAll();
			download_left_btn.setBackgroundResource(R.drawable.ic_video_pressed);
			download_right_btn.setBackgroundResource(R.drawable.ic_music);
		}else{
			dmAdapter.unselectAll();
			download_left_btn.setBackgroundResource(R.drawable.ic_video);
			download_right_btn.setBackgroundResource(R.drawable.ic_music_pressed);
		}
	}

	// 下载视频界面数据适配器
	class DownloadVideoAdapter extends BaseAdapter {
		private List<VideoBean> videoBeans;
		/**
		 * Keyed by VideoBean id, not position, so a selection stays with its item when earlier
		 * rows are removed; beans sharing an id share one flag.
		 */
		private Map<Integer, Boolean> videoMap = new HashMap<Integer, Boolean>();
		public DownloadVideoAdapter(Context mContext,
				List<VideoBean> videoBeans) {
			this.videoBeans = videoBeans;
			// Every id starts unselected. toggleItem, getSelected and getView unbox the map value,
			// so each listed id must have an entry.
			for (int i = 0; i < videoBeans.size(); i++) {
				videoMap.put(videoBeans.get(i).getId(), false);
			}
		}

		@Override
		public int getCount() {
			return videoBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return videoBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void toggleItem(int position) {
			// Flips the stored flag, e.g. false becomes true, then redraws so the checkbox image
			// updates.
			if (videoMap.get(videoBeans.get(position).getId())) {
				videoMap.put(videoBeans.get(position).getId(), false);
			} else {
				videoMap.put(videoBeans.get(position).getId(), true);
			}
			this.notifyDataSetChanged();
		}

		public void selectAll() {
			for (int i = 0; i < videoBeans.size(); i++)
				videoMap.put(videoBeans.get(i).getId(), true);
			this.notifyDataSetChanged();
		}

		public void unselectAll() {
			for (int i = 0; i < videoBeans.size(); i++)
				videoMap.put(videoBeans.get(i).getId(), false);
			this.notifyDataSetChanged();
		}

		/**
		 * Returns selected beans in list order; the result is never null, only empty.
		 */
		public List<VideoBean> getSelected() {
			List<VideoBean> selectedCom = new ArrayList<VideoBean>();
			for (int i = 0; i < videoBeans.size(); i++) {
				if (videoMap.get(videoBeans.get(i).getId()))
					selectedCom.add(videoBeans.get(i));
			}
			return selectedCom;
		}

		/**
		 * Collects the flagged beans itself and removes them via removeAll, which matches by
		 * VideoBean.equals. Map entries for removed ids are left in videoMap.
		 */
		public void removeSelected() {
			List<VideoBean> selectedCom = new ArrayList<VideoBean>();
			for (int i = 0; i < videoBeans.size(); i++) {
				if (videoMap.get(videoBeans.get(i).getId()))
					selectedCom.add(videoBeans.get(i));
			}
			videoBeans.removeAll(selectedCom);
			this.notifyDataSetChanged();
		}

		/**
		 * File.delete results are not checked. The database is updated once for the whole batch,
		 * then removeSelected drops the same beans from the in-memory list; with nothing selected,
		 * only removeSelected runs and removes nothing.
		 */
		public void deleteSelected() {
			List<VideoBean> selectedVideos = getSelected();
			if (selectedVideos != null && selectedVideos.size() > 0) {
				for (VideoBean vb : selectedVideos) {
					File videoFile = new File(vb.getLocalVideoPath());
					if (videoFile.exists()) {
						videoFile.delete();
					}
				}
				
				dataBaseAdapter.deleteVideos(selectedVideos);
			}
			
			removeSelected();
		}

		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			private ImageView ivImage;
			private TextView tvName;
			private TextView tvSize;
			private TextView tvTime;
			private ImageView cb_check;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final VideoBean videoBean = videoBeans.get(position);
			ViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.download_mgr_item, null);
				viewHolder.ivImage = (ImageView) convertView
						.findViewById(R.id.ivImage);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewHolder.tvSize = (TextView) convertView
						.findViewById(R.id.tvSize);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				viewHolder.cb_check = (ImageView) convertView
						.findViewById(R.id.cb_check);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Checkbox state is reapplied on every bind because a recycled row still carries the
			// previous row's image and visibility.
			if (isEdit) {
				viewHolder.cb_check.setVisibility(View.VISIBLE);
				if (videoMap.get(videoBean.getId())) {
					viewHolder.cb_check
							.setImageResource(R.drawable.ic_checkbox_sel);
				} else {
					viewHolder.cb_check
							.setImageResource(R.drawable.ic_checkbox_nor);
				}
			} else {
				viewHolder.cb_check.setVisibility(View.GONE);
			}
			viewHolder.tvName.setText(videoBean.getSubject());
			// Size is read from the file on disk at each bind, not from the bean.
			viewHolder.tvSize.setText(Utils.formatFileSize(new File(videoBean
					.getLocalVideoPath())));
			viewHolder.tvTime.setText(formatPubTime(videoBean.getPubTime()));
			// Tagging the image view with the cover URL lets the load callback find it again with
			// findViewWithTag; if the row has since been rebound to another item, its tag no
			// longer matches and the lookup finds nothing for the old URL.
			viewHolder.ivImage.setTag(videoBean.getVideoCovert());
			Drawable cacheDrawable = AsyncImageLoader.getInstance()
					.loadDrawable(videoBean.getVideoCovert(),
							FileUtil.getVideoTmpDir(),
							new AsyncImageLoader.ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView ivVideo = (ImageView) gvVideo
											.findViewWithTag(imageUrl);
									if (ivVideo != null) {
										if (imageDrawable != null) {
											ivVideo.setImageDrawable(imageDrawable);
										} else {
											ivVideo.setImageDrawable(imageDrawable);
										}
									}
								}
							});
			// A returned drawable is shown at once; otherwise the image is cleared so a recycled
			// row does not keep the previous item's cover.
			if (cacheDrawable != null) {
				viewHolder.ivImage.setImageDrawable(cacheDrawable);
			} else {
				viewHolder.ivImage.setImageDrawable(null);
			}
			return convertView;

		}

		/**
		 * pubtime must be non-null with at least ten characters, or substring throws; e.g. a value
		 * starting "YYYY-MM-DD hh:mm" yields "YYYY.MM.DD".
		 */
		private String formatPubTime(String pubtime) {
			// 取前10位日期, 并将"-"替换为"."
			return pubtime.substring(0, 10).replace("-", ".");
		}
	}

	// 异步加载视频数据
	class LoadDownloadVideoTask extends
			AsyncTask<Void, Void, List<VideoBean>> {

		/**
		 * Reuses the shared dialog if it already exists and shows it before the query starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pd == null) {
				pd = new ProgressDialog(DownloadMgrActivity.this);
				pd.setMessage("正在加载...");
			}
			pd.show();
		}

		@Override
		protected List<VideoBean> doInBackground(Void... params) {
			// Runs on a background thread; only the query happens here, and all view work waits
			// for onPostExecute.
			return dataBaseAdapter.findAllVideoDownloaded();
		}

		@Override
		protected void onPostExecute(List<VideoBean> result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}
			// An adapter is created only on the first load; on later loads the result is dropped
			// and the existing adapter and its list stay in place. The first result must be
			// non-null, because the constructor calls size() on it.
			if (dvAdapter == null) {
				dvAdapter = new DownloadVideoAdapter(
						DownloadMgrActivity.this, result);
				gvVideo.setAdapter(dvAdapter);
			}
		}
	}

	/**
	 * Same selection design as the video adapter, with selection flags in musicMap keyed by
	 * MusicBean id and rows in a ListView without cover images.
	 */
	class DownloadMusicAdapter extends BaseAdapter {

		private List<MusicBean> musicBeans;
		private Map<Integer, Boolean> musicMap = new HashMap<Integer, Boolean>();


		/**
		 * Every id starts unselected so the unboxing lookups in toggleItem, getSelected and
		 * getView find an entry.
		 */
		public DownloadMusicAdapter(Context mContext, List<MusicBean> musicBeans) {
			this.musicBeans = musicBeans;
			for (int i = 0; i < musicBeans.size(); i++) {
				musicMap.put(musicBeans.get(i).getId(), false);
			}
		}

		@Override
		public int getCount() {
			return musicBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return musicBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {

			public TextView tvMusicName;
			public TextView tvMusicSize;
			public ImageView cb_check;
		}

		public void toggleItem(int position) {
			// Flips the flag for the item at this position and redraws its checkbox.
			if (musicMap.get(musicBeans.get(position).getId())) {
				musicMap.put(musicBeans.get(position).getId(), false);
			} else {
				musicMap.put(musicBeans.get(position).getId(), true);
			}
			this.notifyDataSetChanged();
		}

		public void selectAll() {
			for (int i = 0; i < musicBeans.size(); i++) {
				musicMap.put(musicBeans.get(i).getId(), true);
			}
			this.notifyDataSetChanged();
		}

		public void unselectAll() {
			for (int i = 0; i < musicBeans.size(); i++)
				musicMap.put(musicBeans.get(i).getId(), false);
			this.notifyDataSetChanged();
		}

		/**
		 * Joins every id flagged true in musicMap with commas, in HashMap iteration order, and
		 * trims the trailing comma: ids 3 and 7 selected give "3,7" or "7,3"; none selected gives
		 * an empty string. It walks the map's keys, not musicBeans.
		 */
		public String getSelectedIds() {
			StringBuffer ids = new StringBuffer();
			Set<Integer> set = musicMap.keySet();
			Iterator<Integer> it = set.iterator();
			while (it.hasNext()) {
				Integer id = it.next();
				if (musicMap.get(id)) {
					ids.append(id).append(",");
				}
			}
			if (ids.length() > 0) {
				ids.deleteCharAt(ids.length() - 1);
			}
			return ids.toString();
		}

		/**
		 * Returns selected beans in list order; never null.
		 */
		public List<MusicBean> getSelected() {
			List<MusicBean> selectedCom = new ArrayList<MusicBean>();
			for (int i = 0; i < musicBeans.size(); i++) {
				if (musicMap.get(musicBeans.get(i).getId())) {
					selectedCom.add(musicBeans.get(i));
				}
			}
			return selectedCom;
		}

		/**
		 * Removal matches by MusicBean.equals; the removed ids stay in musicMap.
		 */
		public void removeSelected() {
			List<MusicBean> selectedCom = new ArrayList<MusicBean>();
			for (int i = 0; i < musicBeans.size(); i++) {
				if (musicMap.get(musicBeans.get(i).getId())) {
					selectedCom.add(musicBeans.get(i));
				}
			}
			musicBeans.removeAll(selectedCom);
			this.notifyDataSetChanged();
		}

		/**
		 * Deletes existing files, then the database rows in one call, then the list entries; the
		 * order matches the video adapter's deleteSelected.
		 */
		public void deleteSelected() {
			List<MusicBean> selectedMusics = getSelected();
			if (selectedMusics != null && selectedMusics.size() > 0) {
				for (MusicBean mb : selectedMusics) {
					File musicFile = new File(mb.getLocalMusicPath());
					if (musicFile.exists()) {
						musicFile.delete();
					}
				}
				dataBaseAdapter.deleteMusics(selectedMusics);
			}
			removeSelected();
		}
		
		/**
		 * Empties the list the adapter was constructed with; musicMap is not touched.
		 */
		public void clear() {
			this.musicBeans.clear();
			this.notifyDataSetChanged();
		}
		
		/**
		 * Rows are recycled through the ViewHolder stored in each view's tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MusicBean musicBean = musicBeans.get(position);
			ViewHolder viewHolder = null;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.download_mgr_list_item, null);
				viewHolder.tvMusicName = (TextView) convertView
						.findViewById(R.id.tvMusicName);
				viewHolder.tvMusicSize = (TextView) convertView
						.findViewById(R.id.tvMusicSize);
				viewHolder.cb_check = (ImageView) convertView
						.findViewById(R.id.cb_check);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Reapplied on every bind because recycled rows keep the prior row's checkbox state.
			if (isEdit) {
				viewHolder.cb_check.setVisibility(View.VISIBLE);
				if (musicMap.get(musicBean.getId())) {
					viewHolder.cb_check
							.setImageResource(R.drawable.ic_checkbox_sel);
				} else {
					viewHolder.cb_check
							.setImageResource(R.drawable.ic_checkbox_nor);
				}
			} else {
				viewHolder.cb_check.setVisibility(View.GONE);
			}
			viewHolder.tvMusicName.setText(musicBean.getName());
			// File size is read from disk each time the row is bound.
			viewHolder.tvMusicSize.setText(Utils.formatFileSize(new File(
					musicBean.getLocalMusicPath())));

			return convertView;
		}
	}


	// 异步加载音乐数据
	class LoadDownloadMusicTask extends
			AsyncTask<Void, Void, List<MusicBean>> {

		/**
		 * Shares and reuses the activity's progress dialog, as the video task does.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pd == null) {
				pd = new ProgressDialog(DownloadMgrActivity.this);
				pd.setMessage("正在加载...");
			}
			pd.show();
		}

		@Override
		protected List<MusicBean> doInBackground(Void... params) {
			// Database query on a background thread.
			return dataBaseAdapter.findAllMusicDownloaded();
		}

		@Override
		protected void onPostExecute(List<MusicBean> result) {
			super.onPostExecute(result);
			if (pd != null) {
				pd.dismiss();
			}
			// Only the first load installs an adapter; later results are ignored, so the list
			// shown stays the one from that first load. The first result must be non-null.
			if (dmAdapter == null) {
				dmAdapter = new DownloadMusicAdapter(DownloadMgrActivity.this,
						result);
				lvMusic.setAdapter(dmAdapter);
			}

		}
	}
}
