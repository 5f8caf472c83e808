/*
 * Shows a pull-to-refresh ranking list above three background circles that spin and drift across
 * the full screen. onCreate records the display size and wires the views and tags. It then starts
 * a network load through GetGameRankTask and a 50 ms Timer; pulling the list runs the same task
 * again. The task's result replaces the contents of rankList, the one ArrayList that
 * GameRankAdapter also reads, and then the adapter is notified. Timer ticks run off the main
 * thread and only post messages to iHandler, which is created on the main thread, so all view
 * changes happen there; onDestroy cancels the timer.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GameRankBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRankActivity extends Activity implements View.OnClickListener{
	private final static int HANDLE_TYPE_MOVE = 1;
	private final static int HANDLE_TYPE_ANIMATION = 2;
	
	/**
	 * Display size in pixels, read once in onCreate; move and the initBgRound methods use it as
	 * the bounds the circles bounce inside.
	 */
	private int screenHeight;
	private int screenWidth;

	private Button btnLeft;
	private PullToRefreshListView lvRank;
	private GameRankAdapter rankAdapter;
	private ArrayList<GameRankBean> rankList;
	
	private TextView tvScore;
	private TextView tvRank;
	
	/**
	 * Background circles; each one carries its own size and current direction in view tags, so
	 * move needs no per-circle fields.
	 */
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
		setContentView(R.layout.game_rank);
		findView();
		
		fillData();
		// Must follow findView: the first timer tick is scheduled with no delay and posts to
		// iHandler, which findView creates.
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
	
	/**
	 * 填充数据
	 */
	private void fillData(){
		if(NetUtil.checkNet(this)){
			// Shows the refresh header for the first load; the pull-gesture path in
			// onRefreshListener does not make this call.
			lvRank.setOnRefreshing();
			new GetGameRankTask().execute();
		}else{
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void findView(){
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		// This same list instance is handed to the adapter, so onPostExecute updates the rows by
		// changing it in place rather than replacing it.
		rankList = new ArrayList<>();
		lvRank = (PullToRefreshListView)findViewById(R.id.lv_game_rank);
		rankAdapter = new GameRankAdapter(rankList);
		lvRank.setAdapter(rankAdapter);
		lvRank.setonRefreshListener(onRefreshListener);
		
		tvScore = (TextView)findViewById(R.id.tv_score);
		tvRank = (TextView)findViewById(R.id.tv_rank);
		
		ivBgRound1 = (ImageView)findViewById(R.id.iv_bg_round1);
		ivBgRound3 = (ImageView)findViewById(R.id.iv_bg_round3);
		ivBgRound4 = (ImageView)findViewById(R.id.iv_bg_round4);
		
		// Fixed sizes that move and the initBgRound methods treat as each circle's width and
		// height, compared directly with display pixels instead of the view's measured size.
		ivBgRound1.setTag(R.id.tag_width, 176);
		ivBgRound1.setTag(R.id.tag_height, 176);
		ivBgRound3.setTag(R.id.tag_width, 93);
		ivBgRound3.setTag(R.id.tag_height, 93);
		ivBgRound4.setTag(R.id.tag_width, 117);
		ivBgRound4.setTag(R.id.tag_height, 117);
		
		// Starting direction is +1 on both axes, so each circle first moves one pixel right and
		// down per tick until an edge flips it.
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
	
	PullToRefreshListView.OnRefreshListener onRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			if(NetUtil.checkNet(GameRankActivity.this)){
				new GetGameRankTask().execute();
			}else{
				Toast.makeText(GameRankActivity.this, R.string.NoSignalException, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Fetches the ranking on a background thread. Any failure ends up as a null result, for which
	 * onPostExecute only ends the refresh, leaving the current rows and texts as they are.
	 */
	class GetGameRankTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				object = new ProtocolHelper(GameRankActivity.this).getRanks();
			} catch (SystemException | JSONException e) {
			}
			return object;
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Ends the refresh first, so the header clears even when the result is null or parsing
			// throws.
			lvRank.onRefreshComplete();
			try {
				if(result != null){
					GameRankBean rankBean = GameRankBean.constractGameRankList(result);
					if(rankBean != null){
						ArrayList<GameRankBean> rankList = rankBean.rankBeans;
						// An empty or missing list keeps the previous rows; only a non-empty one
						// replaces them. The local rankList shadows the field, hence the qualified
						// GameRankActivity.this.
						if(rankList != null && rankList.size() > 0){
							GameRankActivity.this.rankList.clear();
							GameRankActivity.this.rankList.addAll(rankList);
							rankAdapter.notifyDataSetChanged();
						}
						
						String score = rankBean.score;
						String rank = rankBean.rank;
						// Unlike the rows, a missing or empty score or rank clears the old text.
						if(score != null && !"".equals(score)){
							tvScore.setText(score);
						}else{
							tvScore.setText("");
						}
						
						if(rank != null && !"".equals(rank)){
							tvRank.setText(rank);
						}else{
							tvRank.setText("");
						}
					}
				}
			} catch (JSONException e) {

			}
		}
	}
	
	/**
	 * Reads rows straight from the list it was given; the position doubles as the item id and,
	 * plus one, as the rank number shown.
	 */
	private class GameRankAdapter extends BaseAdapter{
		
		private ArrayList<GameRankBean> rankList;
		
		public GameRankAdapter(ArrayList<GameRankBean> rankList){
			this.rankList = rankList;
		}
		
		@Override
		public int getCount() {
			return rankList.size();
		}

		@Override
		public Object getItem(int position) {
			return rankList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GameRankBean rankBean = rankList.get(position);
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is supplied; the holder stored as the
			// row's tag spares later findViewById calls.
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.game_rank_item, null);
				
				viewHolder = new ViewHolder();
				viewHolder.ivHeadImg = (ImageView)convertView.findViewById(R.id.iv_head_img);
				viewHolder.tvNum = (TextView)convertView.findViewById(R.id.tv_num);
				viewHolder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
				viewHolder.tvScore = (TextView)convertView.findViewById(R.id.tv_score);
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tvNum.setText((position+1) + "");
			viewHolder.tvName.setText(rankBean.userName);
			viewHolder.tvScore.setText(rankBean.score + "");
			final String headImgUrl = rankBean.headImage;
			// Tagging the avatar view with its URL lets the async callback find the view that
			// still shows this URL; a row recycled for another entry no longer matches and is left
			// alone.
			viewHolder.ivHeadImg.setTag(headImgUrl);
			if(!Utils.isBlank(headImgUrl)){
				if(!AsyncImageLoader.getInstance().containsUrl(headImgUrl)){
					// loadDrawable returns a drawable at once when it has one, otherwise null,
					// with imageLoaded called later; either way the image goes through
					// Utils.getRoundCornerBitmapWithPic before it is shown.
					Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(headImgUrl,FileUtil.getHeadTmpDir() , new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,String imageUrl) {
							ImageView ivImageView = (ImageView)lvRank.findViewWithTag(imageUrl);
							if(ivImageView != null && imageDrawable != null){
								Bitmap bitmap = Utils.getRoundCornerBitmapWithPic(imageDrawable, 0.1f);
								if(bitmap != null){
									ivImageView.setImageBitmap(bitmap);
								}
							}
						}
					});
					if(cacheDrawable != null){
						Bitmap bitmap = Utils.getRoundCornerBitmapWithPic(cacheDrawable, 0.1f);
						if(bitmap != null){
							viewHolder.ivHeadImg.setImageBitmap(bitmap);
						}
					}else{
						// No drawable yet, so the default avatar shows until the callback replaces
						// it.
						viewHolder.ivHeadImg.setImageResource(R.drawable.ic_default_avatar);
					}
				}else{
					// When containsUrl reports the URL, no load starts here and the default avatar
					// is shown.
					viewHolder.ivHeadImg.setImageResource(R.drawable.ic_default_avatar);
				}
			}else{
				viewHolder.ivHeadImg.setImageResource(R.drawable.ic_default_avatar);
			}
			
			return convertView;
		}
		
	}
	
	class ViewHolder{
		ImageView ivHeadImg;
		TextView tvNum;
		TextView tvName;
		TextView tvScore;
	}
	
	/**
	 * 移动背景圆，碰到屏幕边缘时反向
	 * 
	 * @param view
	 */
	private void move(View view) {
		// Moves the view by its margins, so it needs FrameLayout params plus the width, height and
		// direction tags set in findView; a missing tag fails on unboxing.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		int lLeft = layoutParams.leftMargin; // 左距
		int lTop = layoutParams.topMargin; // 顶距
		int lRight = layoutParams.rightMargin; // 右距
		int lBottom = layoutParams.bottomMargin; // 底距
		
		int bgWidth = (Integer)view.getTag(R.id.tag_width);
		int bgHeight = (Integer) view.getTag(R.id.tag_height);

		// 方向改变
		int xSpeed = (Integer) view.getTag(R.id.tag_change_size_x);
		int ySpeed = (Integer) view.getTag(R.id.tag_change_size_y);
		
		// Example with screenWidth 720 and tag width 176: leftMargin 544 gives 544 + 176 >= 720,
		// so xSpeed becomes -1, leftMargin 543 and rightMargin 720 - 719 = 1.
		if (lLeft + bgWidth >= screenWidth) {
			xSpeed = -1;
		}

		// Checked after the far-edge test, so when both hold the circle heads right; the vertical
		// pair below works the same way.
		if (lLeft <= 0) {
			xSpeed = 1;
		}

		if (lTop + bgHeight >= screenHeight) {
			ySpeed = -1;
		}
		if (lTop <= 0) {
			ySpeed = 1;
		}

		lLeft = lLeft + xSpeed;
		lTop = lTop + ySpeed;
		// Right and bottom margins are recomputed from the new left and top, so the four margins
		// always sum with the tagged size to the screen size.
		lRight = screenWidth - (lLeft + bgWidth);
		lBottom = screenHeight - (lTop + bgHeight);
		
		// Writing the direction back is what keeps a circle moving the same way on the next tick.
		view.setTag(R.id.tag_change_size_x, xSpeed);
		view.setTag(R.id.tag_change_size_y, ySpeed);
		layoutParams.setMargins(lLeft, lTop, lRight, lBottom);
		view.setLayoutParams(layoutParams);
	}

	private void initMessageHandler() {

		iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				switch (what) {
				// Runs on the main thread on every tick, moving each circle one pixel per 50 ms.
				case HANDLE_TYPE_MOVE:
					move(ivBgRound1);
					move(ivBgRound3);
					move(ivBgRound4);
					break;
				// Sent once, on the first tick: starts the endless spins and puts circles 3 and 4
				// at their start points, while circle 1 keeps its position from the layout.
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
		// The null check stops a second call from starting a second timer.
		if (timerTask == null) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// runTime is changed only inside this task; reaching 1 marks the first tick,
					// which sends the animation message before the first move message.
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
			// First tick with no delay, then one every 50 ms.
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
	
    /**
     * Returns a new animation on each call, so the three circles never share one instance: a full
     * turn about the view's centre every 2500 ms, repeated without end.
     */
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

    /**
     * Puts circle 3 in the bottom-left corner. With a 720x1280 display and tag size 93: left 0,
     * top 1187, right 627, bottom 0.
     */
    private void initBgRound3(){
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBgRound3.getLayoutParams();
		int lLeft = layoutParams.leftMargin; // 左距
		int lTop = layoutParams.topMargin; // 顶距
		int lRight = layoutParams.rightMargin; // 右距
		int lBottom = layoutParams.bottomMargin; // 底距
		
		// 以左下角为起点
		int showWidth = (Integer)ivBgRound3.getTag(R.id.tag_width);
		int showHeight = (Integer)ivBgRound3.getTag(R.id.tag_height);
		
		int newLeft = 0;
		int newTop = screenHeight - showHeight;
		int newRight = screenWidth - (newLeft + showWidth);		// 计算距右边的距离
		int newBottom = screenHeight - (newTop + showHeight);	// 计算距下边的距离
		
		layoutParams.setMargins(newLeft, newTop, newRight, newBottom);
		ivBgRound3.setLayoutParams(layoutParams);
    }
    
    /**
     * Puts circle 4 against the right edge with its top at mid-height. With 720x1280 and tag size
     * 117: left 603, top 640, right 0, bottom 1280 - 757 = 523.
     */
    private void initBgRound4(){
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBgRound4.getLayoutParams();
		int lLeft = layoutParams.leftMargin; // 左距
		int lTop = layoutParams.topMargin; // 顶距
		int lRight = layoutParams.rightMargin; // 右距
		int lBottom = layoutParams.bottomMargin; // 底距
		
		// 以右边中点为起点
		int showWidth = (Integer)ivBgRound4.getTag(R.id.tag_width);
		int showHeight = (Integer)ivBgRound4.getTag(R.id.tag_height);
		int newLeft = screenWidth - showWidth;
		int newTop = screenHeight / 2;
		int newRight = screenWidth - (newLeft + showWidth);
		int newBottom = screenHeight - (newTop + showHeight);
		
		layoutParams.setMargins(newLeft, newTop, newRight, newBottom);
		ivBgRound4.setLayoutParams(layoutParams);
    }
    
}
