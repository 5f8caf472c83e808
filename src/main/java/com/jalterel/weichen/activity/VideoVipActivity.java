/*
 * Shows a paged grid of videos fetched from the server and loads further pages as the user scrolls
 * to the end. onCreate wires the views and, when a network is available, starts LoadVideoTask.
 * That task fetches one page in the background, then on the UI thread builds or extends the
 * adapter, saves the page through the database adapter and advances pageNo. The scroll listener
 * starts the next task only when the grid rests on its last cell, no task is running and pageNo
 * has not passed totalPage. VideoAdapter binds each VideoBean to a recycled cell and loads covers
 * through a static drawable cache shared by every instance of this screen.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.VideoBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoVipActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener  {

	private Button btnLeft;
    private ImageView ivTitle;
    private Button btnRight;
	
	private TextView tvLoadMsg;
	private View progress;
	
	private GridView gvVideo;
	private VideoAdapter videoAdapter;
	
	private DataBaseAdapter dataBaseAdapter;
	
	/**
	 * Shared by every instance of this screen and handed to the image loader together with maxSize
	 * on each cover request.
	 */
	public static Map<String, Drawable> imageCache = new HashMap<String, Drawable>();
	public static int maxSize = 10;
	
	/**
	 * Set from the server's totalPage on each successful load; before the first one it is 0, so
	 * the check pageNo <= totalPage (1 <= 0) keeps the scroll listener from loading.
	 */
	private int totalPage;
	/**
	 * Next page to request; starts at 1 and is incremented after each successful load, so it stays
	 * one past the pages already shown.
	 */
	private int pageNo = 1;
	/**
	 * Raised when a task is created and lowered when it finishes, so the scroll listener starts at
	 * most one page load at a time.
	 */
	private boolean LIST_RECORD_TASK_RUNING = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.video_vip);
        
        findView();        
        
        // Without a network the load message shows the error instead and no page is requested.
        if (NetUtil.checkNet(this)) {
        	new LoadVideoTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}
        
        ((StarappApplication) getApplicationContext()).addActivity(this);
        
        // Assigned after the task starts, which still works because onPostExecute runs on the UI
        // thread and so cannot run before onCreate returns.
        dataBaseAdapter = ((StarappApplication) getApplicationContext()).getDbAdapter();
        
        // The static cache must exist before any grid item asks for images.
        if (imageCache == null) {
			imageCache = new HashMap<String, Drawable>();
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

	private void findView() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);
        
        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.title_video_list);
        
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
        
        gvVideo = (GridView) findViewById(R.id.gvVideo);
        gvVideo.setOnItemClickListener(this);
        gvVideo.setOnScrollListener(loadListener);
        
        progress = findViewById(R.id.progress);
        tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		VideoBean videoBean = (VideoBean) videoAdapter.getItem(position);
		Intent it = new Intent(this,VideoDetailActivity.class);
		it.putExtra("video_id", videoBean.getVideoId());
		startActivity(it);

	}
	
	class LoadVideoTask extends AsyncTask<Void, Void, JSONObject> {
		
		public LoadVideoTask() {
			// The constructor runs on the UI thread where the task is created, so the flag is up
			// before the scroll listener can check it again.
			LIST_RECORD_TASK_RUNING = true;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
	        
			JSONObject jsonObject = null;
			
			try {
				// Reads pageNo when the task runs; a SystemException is reported and leaves
				// jsonObject null, which onPostExecute treats as a failed load.
				jsonObject = new ProtocolHelper(VideoVipActivity.this).listVideo(1, pageNo);
			} catch (SystemException e) {
				MobclickAgent.reportError(VideoVipActivity.this, Utils.getExceptionInfo(e));
			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			progress.setVisibility(View.GONE);
			
			try {
				if (result != null) {
					String result_code = result.getString("result");
					// "1" means a page came back and "2" means the user is not logged in; any
					// other code, a null result or a JSON error shows the same failure toast.
					if (result_code.equals("1")) {
						totalPage = result.getInt("totalPage");
						List<VideoBean> videos = VideoBean.constractList(result.getJSONArray("value"));
						// With no adapter or an empty one, a new adapter is built from this page
						// and pageNo is reset to 1 before the increment below.
						if (videoAdapter == null || videoAdapter.getCount() == 0) {
							videoAdapter = new VideoAdapter(VideoVipActivity.this, videos);
							gvVideo.setAdapter(videoAdapter);
							pageNo = 1;
						} else {
							videoAdapter.add(videos);
						}
						// With totalPage 3, pageNo becomes 2, 3 and then 4 after three loads, and
						// at 4 the listener's pageNo <= totalPage check stops further loads.
						pageNo++;
						
						dataBaseAdapter.batchVideo(videos);
					} else if (result_code.equals("2")) {
						// not logged in: go to the login screen
						VideoVipActivity.this.startActivity(new Intent(VideoVipActivity.this,
								LoginActivity.class).putExtra(
										"extra_login_from", "login_from_video"));
						finish();
					} else {
						Toast.makeText(VideoVipActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(VideoVipActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(VideoVipActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
			}
			
			// Lowered on every path, failures included, so a later scroll can retry the same
			// pageNo.
			LIST_RECORD_TASK_RUNING = false;
		}

	}
	
	// loads the next page once the grid has been scrolled to its last item
	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {

		private int lastItem;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the last visible cell, e.g. first 8 with 6 visible gives 13.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Loads only when scrolling stops with the final cell visible, e.g. lastItem 13
				// with 14 items.
				if (lastItem == videoAdapter.getCount() - 1) {
					if (NetUtil.checkNet(VideoVipActivity.this)) {
						if (!LIST_RECORD_TASK_RUNING && pageNo <= totalPage) {
							new LoadVideoTask().execute();
						}
					}else{
						Toast.makeText(VideoVipActivity.this,R.string.NoSignalException, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		
	};
	
	static class VideoAdapter extends BaseAdapter {
		private Context mContext;
		private List<VideoBean> vbList;
		
		public VideoAdapter(Context context, List<VideoBean> vb) {
			mContext = context;
			// Keeps the given list itself, so add appends into the same list the task received.
			this.vbList = vb;
		}
		@Override
		public int getCount() {
			return vbList.size();
		}

		@Override
		public Object getItem(int position) {
			return vbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is just the position.
			return position;
		}

		public void add(List<VideoBean> vb) {
			vbList.addAll(vb);
			// Redraws the grid so the appended items appear.
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			ViewHolder viewHolder = null;

			// Inflates and looks up child views only for a new cell; a recycled cell reuses the
			// holder stored in its tag.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.video_grid_item, null);
				viewHolder = new ViewHolder();

				viewHolder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
				viewHolder.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
				viewHolder.ivFav = (ImageView) convertView.findViewById(R.id.ivFav);
				viewHolder.tvFav = (TextView) convertView.findViewById(R.id.tvFav);
				viewHolder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
				viewHolder.tvFile = (TextView) convertView.findViewById(R.id.tvFile);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			VideoBean videoBean = vbList.get(position);
			viewHolder.tvSubject.setText(videoBean.getSubject());
			viewHolder.tvFav.setText(videoBean.getCollectionCount()+"");
			viewHolder.tvComment.setText(videoBean.getReplyCount()+"");
			viewHolder.tvFile.setText(videoBean.getVideoSize()+"MB");

			// the cover url is used as tag so the loaded image can find its view
			viewHolder.ivVideo.setTag(videoBean.getVideoCovert());
			
			// The code treats a non-null return as a cover ready now and relies on the callback to
			// deliver the others later.
			Drawable cacheDrawable = AsyncImageLoader.getInstance().loadAsynDrawable(imageCache, maxSize, 
					videoBean.getVideoCovert(), FileUtil.getVideoTmpDir(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// A recycled view now carries a different cover url as its tag, so a
							// late image for an old url finds no view in this grid and is dropped.
							ImageView ivVideo = (ImageView) parent.findViewWithTag(imageUrl);
							if (ivVideo != null) {
								if (imageDrawable != null) {
									ivVideo.setImageDrawable(imageDrawable);
								}else{
									ivVideo.setImageDrawable(imageDrawable);
								}
							}
						}
					});
			if (cacheDrawable != null) {
				viewHolder.ivVideo.setImageDrawable(cacheDrawable);
			}else{
				// Clears a recycled cell's previous cover until the callback supplies this one.
				viewHolder.ivVideo.setImageDrawable(null);
			}
			return convertView;
		}

		private String formatPubTime(String pubtime) {
			return pubtime.substring(0,10).replace("-", ".");
		}
		
		static class ViewHolder {
			ImageView ivVideo;
			TextView tvPlayTime;
			TextView tvSubject;
			TextView tvPubTime;
			TextView tvFav;
			ImageView ivFav;
			TextView tvComment;
			TextView tvFile;
		}

	}

	
    @Override
    protected void onDestroy() {
		super.onDestroy();
		// The cache is static and shared with any other instance still open, so it is emptied
		// and replaced here, never left null.
		imageCache.clear();
		imageCache = new HashMap<String, Drawable>();
		// Only asks the runtime to collect the released drawables; the VM may ignore the request.
		System.gc();
	}
}
