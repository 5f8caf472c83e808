/*
 * Shows a paged grid of videos loaded from the server, plus a banner image that leads to the VIP
 * area. onCreate binds the views and, if the network is up, starts the first LoadVideoTask. Each
 * task fetches page pageNo, then creates or extends the adapter, advances pageNo and hands the
 * page to the database adapter. The scroll listener starts the next task when the grid comes to
 * rest on its last item, guarded by the running flag and totalPage. Cover and banner images go
 * through one static drawable cache, which onDestroy empties and replaces.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends Activity implements OnClickListener, OnItemClickListener{
	
	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	private DataBaseAdapter dataBaseAdapter;
	
	private View progress;
	private TextView tvLoadMsg;
	private ImageView ivVipEnter;
	
	private VideoAdapter videoAdapter;
	private GridView gvVideo;
	/**
	 * Page number the next request asks for; it moves forward only after a successful load.
	 */
	private int pageNo=1;
	/**
	 * Replaced by the server's count on each successful load; starting at 1 lets page 1 pass the
	 * scroll guard's pageNo<=totalPage check.
	 */
	private int totalPage=1;
	private int screenWidth;//屏幕宽度
	/**
	 * Sent unchanged with every list request; nothing in this class assigns it again.
	 */
	private int isVip=0;//0 普通用户
	
	/**
	 * Set by LoadVideoTask's constructor and cleared at the end of onPostExecute, so the scroll
	 * listener cannot start a second request while one is in flight.
	 */
	private boolean LIST_RECORD_TASK_RUNING=false;
	/**
	 * Static, so every instance and the static adapter share the same map; it is passed to
	 * AsyncImageLoader together with maxSize.
	 */
	public static Map<String,Drawable> imageCache=new HashMap<String,Drawable>();
	public static int maxSize=10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_list);
		// Kept so the banner can be stretched to the full screen width once its image arrives.
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		findView();
		// Without a network the first page is never requested, so the message stays shown and
		// videoAdapter stays unset.
		if (NetUtil.checkNet(VideoActivity.this)) {
			new LoadVideoTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}
		
		((StarappApplication)getApplicationContext()).addActivity(this);
		dataBaseAdapter=((StarappApplication)getApplicationContext()).getDbAdapter();
		// The shared static cache must exist before the first image is asked for.
		if(imageCache==null){
			imageCache=new HashMap<String, Drawable>();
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
	
	private void findView(){
		btnLeft=(Button)this.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		ivTitle=(ImageView)this.findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_video_list);
		
		btnRight=(Button)findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.video_vip_selector);
		btnRight.setOnClickListener(this);
		
		ivVipEnter=(ImageView)findViewById(R.id.ivVipEnter);
		ivVipEnter.setOnClickListener(this);
		
		gvVideo=(GridView)this.findViewById(R.id.gvVideo);
		gvVideo.setOnItemClickListener(this);
		gvVideo.setOnScrollListener(loadListener);
		
		progress=this.findViewById(R.id.progress);
		tvLoadMsg=(TextView)progress.findViewById(R.id.tvLoadMsg);
		
		// VIP users lose the right-hand button, but the banner still reaches the VIP screen
		// through onClick.
		if(SharedPref.isVip(VideoActivity.this)){
			btnRight.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLeft:
			this.finish();
			break;
		case R.id.btnRight:
		case R.id.ivVipEnter:
			// The stored VIP flag is read again on each click, not taken from when the screen was
			// built.
			if(SharedPref.isVip(VideoActivity.this)){
				startActivity(new Intent(this,VideoVipActivity.class));
			}else{
				startActivity(new Intent(this,VipBuyActivity.class));
			}
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the adapter's list, which holds every page loaded so far in order.
		VideoBean videoBean=(VideoBean) videoAdapter.getItem(position);
		Intent intent=new Intent(this, VideoDetailActivity.class);
		intent.putExtra("video_id", videoBean.getVideoId());
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Other instances may still use the shared cache, so it is emptied and replaced, never
		// left null.
		if(imageCache!=null){
			imageCache.clear();
			imageCache=new HashMap<String, Drawable>();
		}
		System.gc();
	}
	
	/**
	 * Fetches one page in the background; onPostExecute on the UI thread applies the banner and
	 * records and then clears the running flag.
	 */
	class LoadVideoTask extends AsyncTask<Void, Void, JSONObject>{
		
		public LoadVideoTask(){
			LIST_RECORD_TASK_RUNING=true;
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jsonResult=null;
			try {
				// A SystemException is reported to analytics and leaves the result null, which
				// ends in the failure toast.
				jsonResult=new ProtocolHelper(VideoActivity.this).listVideo(isVip, pageNo);
			} catch (SystemException e) {
				MobclickAgent.reportError(VideoActivity.this, Utils.getExceptionInfo(e));
			}
			return jsonResult;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progress.setVisibility(View.GONE);
			if(result!=null){
				try{
					String result_code=result.getString("result");
					if(result_code.equals("1")){
						
						totalPage=result.getInt("totalPage");
						
						String entrancePhoto=result.getString("entrancePhoto");
						// The returned drawable and the callback's drawable are applied the same
						// way, so the banner is set whichever path supplies it.
						Drawable d=AsyncImageLoader.getInstance().loadAsynDrawable(imageCache, maxSize, entrancePhoto, 
								FileUtil.getVideoTmpDir(), new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, String imageUrl) {
										if(imageDrawable!=null){
											int oldwidth=imageDrawable.getIntrinsicWidth();
											int oldheight=imageDrawable.getIntrinsicHeight();
											
											ViewGroup.LayoutParams lp=ivVipEnter.getLayoutParams();
											lp.width=screenWidth;
											// Keeps the aspect ratio at full width: a 640x200
											// image on a 480-pixel screen gives 480*200/640 = 150.
											// Integer division truncates.
											lp.height=(screenWidth*oldheight)/oldwidth;
											ivVipEnter.setLayoutParams(lp);
											
											ivVipEnter.setImageDrawable(imageDrawable);
										}
									}
						});
						if(d!=null){
							int oldwidth=d.getIntrinsicWidth();
							int oldheight=d.getIntrinsicHeight();
							
							LayoutParams lp=ivVipEnter.getLayoutParams();
							lp.width=screenWidth;
							lp.height=(screenWidth*oldheight)/oldwidth;
							ivVipEnter.setLayoutParams(lp);
							
							ivVipEnter.setImageDrawable(d);
						}
						
						JSONArray jsonRecords=result.getJSONArray("value");
						List<VideoBean> list=VideoBean.constractList(jsonRecords);
						
						// For the first page or an empty adapter, a new adapter is built and
						// pageNo is reset to 1, so the increment below leaves it at 2.
						if (videoAdapter == null || videoAdapter.getCount()==0) {
							videoAdapter=new VideoAdapter(VideoActivity.this, list);
							gvVideo.setAdapter(videoAdapter);
							pageNo=1;
						} else {
							videoAdapter.add(list);
						}
						// On both paths pageNo now names the page after the one just shown.
						pageNo+=1;
						
						// Only pages with result code 1 reach the database; failed or login
						// responses store nothing.
						dataBaseAdapter.batchVideo(list);
					}else if(result_code.equals("2")){
						startActivity(new Intent(VideoActivity.this,LoginActivity.class).putExtra("extra_login_from","login_from_video"));
						VideoActivity.this.finish();
					}else{
						Toast.makeText(VideoActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
					}
				}catch (Exception e){
					e.printStackTrace();
					Toast.makeText(VideoActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(VideoActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
			}
			// The flag is cleared on every outcome, including failures, so a later scroll can
			// retry the same pageNo.
			LIST_RECORD_TASK_RUNING=false;
		}
	}
	
	/**
	 * Backs the grid with a list of VideoBean that grows one server page at a time.
	 */
	static class VideoAdapter extends BaseAdapter {

		private Context mContext;
		private List<VideoBean> vbList;

		public VideoAdapter(Context context, List<VideoBean> vbList) {
			this.mContext = context;
			this.vbList = vbList;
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
			return position;
		}
		/**
		 * Appends to the same list the constructor received and redraws the grid, so existing
		 * positions keep their items.
		 */
		public void add(List<VideoBean> _vbList) {
			vbList.addAll(_vbList);
			this.notifyDataSetChanged();
		}
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			ViewHolder viewHolder;
			// A recycled cell keeps its ViewHolder in its tag, so the child lookups run only once
			// per inflated cell.
			if (convertView==null) {
				convertView=LayoutInflater.from(mContext).inflate(R.layout.video_grid_item, null);
				viewHolder=new ViewHolder();
				viewHolder.ivVideo=(ImageView)convertView.findViewById(R.id.ivVideo);
				viewHolder.tvSubject=(TextView)convertView.findViewById(R.id.tvSubject);
				viewHolder.ivFav=(ImageView)convertView.findViewById(R.id.ivFav);
				viewHolder.tvFav=(TextView)convertView.findViewById(R.id.tvFav);
				viewHolder.tvComment=(TextView)convertView.findViewById(R.id.tvComment);
				viewHolder.tvFile=(TextView)convertView.findViewById(R.id.tvFile);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			VideoBean vb=vbList.get(position);
			
			viewHolder.tvSubject.setText(vb.getSubject());
			viewHolder.tvFav.setText(vb.getCollectionCount()+"");
			viewHolder.tvComment.setText(vb.getReplyCount()+"");
			// On FROYO and older the TGP size is shown, on newer versions the plain size; both are
			// labelled in MB.
			if(Utils.getAndroidSDKVersion()<=Build.VERSION_CODES.FROYO){//单位均采用M
				viewHolder.tvFile.setText(vb.getTgpVideoSize()+"MB");
			}else{
				viewHolder.tvFile.setText(vb.getVideoSize()+"MB");
			}
			// Tagging the image with the cover URL lets the callback find the cell that still
			// shows that URL. A recycled cell gets a new tag, so a late image for its old item
			// finds no match.
			viewHolder.ivVideo.setTag(vb.getVideoCovert());
			Drawable cacheDrawable=AsyncImageLoader.getInstance().loadAsynDrawable(
					imageCache, maxSize, vb.getVideoCovert(),
					FileUtil.getVideoTmpDir(),
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							// The lookup goes through the grid that asked for this view.
							ImageView ivVideo=(ImageView)parent.findViewWithTag(imageUrl);
							if(ivVideo!=null){
								if(imageDrawable!=null){
									ivVideo.setImageDrawable(imageDrawable);
								}else{
									ivVideo.setImageDrawable(null);
								}
							}
						}
			});
			// An uncached cover blanks the image, so a recycled cell does not keep showing the
			// previous item's cover until its own arrives.
			if(cacheDrawable!=null){
				viewHolder.ivVideo.setImageDrawable(cacheDrawable);	
			}else{
				viewHolder.ivVideo.setImageDrawable(null);
			}
			return convertView;
		}
		
		/**
		 * Holds one cell's child views so getView does not look them up on every bind.
		 */
		static class ViewHolder{
			ImageView ivVideo;
			TextView tvSubject;
			TextView tvPubTime;
			TextView tvPlayTime;
			ImageView ivFav;
			TextView tvFav;
			TextView tvComment;
			TextView tvFile;
		}
		
		private String formatPubTime(String pubtime){
			return pubtime.substring(0, 10).replace("-", ".");
		}
	}
	
	/**
	 * Starts the next page when scrolling stops with the last loaded item on screen.
	 */
	OnScrollListener loadListener=new OnScrollListener(){
		private int lastItem;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Index of the last visible cell. For example, first 12 with 8 visible gives 19.
			lastItem=firstVisibleItem+visibleItemCount-1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState==OnScrollListener.SCROLL_STATE_IDLE){
				// With 20 items loaded, a last index of 19 matches getCount()-1 and asks for the
				// next page.
				if(lastItem==videoAdapter.getCount()-1){
					if(NetUtil.checkNet(VideoActivity.this)){
						// Nothing is loaded once pageNo passes totalPage or while a task is still
						// running.
						if(!LIST_RECORD_TASK_RUNING && pageNo<=totalPage){
							new LoadVideoTask().execute();
						}
					}else{
						Toast.makeText(VideoActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
	
}
