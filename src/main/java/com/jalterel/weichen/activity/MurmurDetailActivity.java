/*
 * Shows one murmur (its text, an audio item with a play toggle, reply count and time) as a list
 * header and pages its comments beneath it, fetching each page in a background task. The
 * MurmurBean comes in the "extra_murmur" intent extra. The shared MurmurPlayer singleton plays the
 * audio, and its listeners set the header's play label. Each successful load advances pageIndex,
 * and the footer is hidden once pageIndex passes the server's page total; tapping the footer
 * fetches the next page. A positive result from the comment screen reloads page 1 in place of the
 * current list, and leaving returns the possibly updated bean with RESULT_CANCELED.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.activity.MurmurActivity.MurmurPlayListener;
import com.jalterel.weichen.activity.MurmurActivity.MurmurPlayer;
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.bean.MurmurBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

public class MurmurDetailActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Compared with requestCode in onActivityResult, where a match takes the updated bean from the
	 * returned data and reloads the comments from page 1.
	 */
	public static final int COMMENT_REQUESTCODE = 1;	//评论列表返回代码
	public static final int REQUEST_COMMENT = 2;
	private static final String TAG = "MurmurDetailActivity";
	private View vPlayer;
	TextView tvPlayer;
	private TextView tvLoadMsg;
	ImageView ivPlayer;
	private TextView tvMore;
	private View footerView;
	/**
	 * Set from the server's "totalPage" on each successful load; stays 0 until then, so a failed
	 * first load hides the footer.
	 */
	private int pageSum;//一共的页数
	/**
	 * Next page to request: starts at 1, grows by one after each successful load and is reset to 1
	 * before a refresh. With totalPage 3, the footer stays visible after loads one and two
	 * (pageIndex 2 and 3) and hides after the third (pageIndex 4).
	 */
	private int pageIndex = 1;
	private MurmurBean murmurBean;
	private View progress;    //加载转圈
	private ProgressBar progressBar;    //底部加载转圈
	private Button btnRight;
	private Button btnLeft;
	private String murmurUrl;
	private ImageView ivTitle;
	private Button btnComment;
	private ListView detailList ;
	private MurmurCommentAdapter murmurCommentAdapter;	//碎语评论适配器
	private boolean isRefresh = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.murmur_detail);
		// The caller must supply this extra, because findView and the first load read the bean
		// straight away.
		murmurBean = (MurmurBean)getIntent().getSerializableExtra("extra_murmur");
		// Views must exist before the task starts, since onPostExecute touches the progress views,
		// footer and list.
		findView();
		if(NetUtil.checkNet(this)){
			new LoadMurmurCommentTask().execute(murmurBean.getId(),pageIndex,20);
		}else{
			// The loading panel stays visible and shows the no-signal text in place of the list.
			tvLoadMsg.setText(R.string.NoSignalException);
		}
		((StarappApplication)getApplicationContext()).addActivity(this);
	}
	private void findView(){
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_murmur_det);
		
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.ic_edit_selector);
		btnRight.setOnClickListener(this);
		detailList = (ListView)findViewById(R.id.murmur_detail_list);
		detailList.setOnItemClickListener(this);
		//添加headerview、footerview
		detailList.addHeaderView(initHeaderView());
		detailList.addFooterView(initFooterView());
		
		//加载中。。。
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
	}
	
	private View initHeaderView(){
		// Reuses the murmur list-item layout so the header looks like the row the user tapped.
		View headView = LayoutInflater.from(this).inflate(R.layout.murmur_item, null);
		TextView tvContents = (TextView) headView.findViewById(R.id.tv_content);
		vPlayer = headView.findViewById(R.id.v_play);
		ivPlayer = (ImageView) headView.findViewById(R.id.iv_play);
		tvPlayer = (TextView) headView.findViewById(R.id.tv_play);
		vPlayer.setOnClickListener(this);
		btnComment = (Button) headView.findViewById(R.id.btn_comment);
		btnComment.setOnClickListener(this);
		TextView tvDatetime = (TextView) headView.findViewById(R.id.tv_time);
		//填充view
		tvContents.setText(murmurBean.getContent());
		//播放停止时恢复显示语音时长
		MurmurPlayer.getInstance().setMurmurPlayListener(new MurmurPlayListener() {
			@Override
			public void onStop() {
				tvPlayer.setText(murmurBean.getAudioTime() + "s");
			}
		});
		// A null URL means nothing has been selected for playback yet, so the plain duration is
		// shown.
		murmurUrl = MurmurPlayer.getInstance().selectedMurmur();
		if(null == murmurUrl){	//未有播放
			tvPlayer.setText(String.valueOf(murmurBean.getAudioTime()) + "s");
		}else{	//正在播放 或者 暂停、停止时已经播放完毕或暂停或未播放
			// "playing" is shown only when the player is running and its URL is this murmur's
			// path; any other murmur playing leaves this header at its duration.
			if(MurmurPlayer.getInstance().isPlay() && murmurUrl.equals(createMurmurPath())){	//正在播放 并且 播放的语音是同一条
				tvPlayer.setText("playing");
			}else{		//暂停、停止时已经播放完毕或暂停或未播放
				tvPlayer.setText(String.valueOf(murmurBean.getAudioTime()) + "s");
			}
		}
		//填充评论数
		btnComment.setText(String.valueOf(murmurBean.getReplyCount()));
		//填充时间
		String createdTime = murmurBean.getCreatedTime();
		// Drops the first two characters and everything from the last colon on; a "yyyy-MM-dd
		// HH:mm:ss" value shows as "yy-MM-dd HH:mm". A value with no colon makes substring throw.
		tvDatetime.setText(createdTime.substring(2, createdTime.lastIndexOf(":")));
		return headView;
	}

	private View initFooterView(){
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar)footerView.findViewById(R.id.progressBar);
		tvMore = (TextView)footerView.findViewById(R.id.tvMore);
		// Removes the footer's background so it blends with the list; the white text matches.
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		return footerView;
	}
	
	/**
	 * Base URL + audio path + file name. The same string is handed to the player and compared with
	 * its selected URL, so the two must be built the same way.
	 */
	private String createMurmurPath(){
		StringBuilder urlSb = new StringBuilder();
		urlSb.append(murmurBean.getBaseUrl())
		.append(murmurBean.getAudioPath())
		.append(murmurBean.getAudioName());
		String murmurUrl = urlSb.toString();
		return murmurUrl;
	}
	/**
	 * onLoadMurmurCommentTask Begin
	 */
	class LoadMurmurCommentTask extends AsyncTask<Integer, Void, JSONObject>{
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// Stays null when the request throws; the error goes to analytics and onPostExecute
			// then skips the list update.
			JSONObject json = null;
			try{
				json = new ProtocolHelper(MurmurDetailActivity.this)
				.listLeaveWord(murmurBean.getId(), pageIndex, 1);
			}catch(Exception e){
				MobclickAgent.reportError(MurmurDetailActivity.this, Utils.getExceptionInfo(e));
			}
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Both spinners are hidden and the footer text reset whatever the outcome, so a failed
			// load can be retried from the footer.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if(null != result){
				try {
					// Only a "result" of "1" counts as success; anything else leaves the list,
					// pageSum and pageIndex as they were.
					if(result.getString("result").equals("1")){
						pageSum = result.getInt("totalPage");
						List<CommentBean> mcbList = CommentBean.constractList(result.getJSONArray("value"));
						// The first success creates the adapter around the parsed list; later
						// pages are appended to that same list.
						if(null == murmurCommentAdapter){
							murmurCommentAdapter = new MurmurCommentAdapter(MurmurDetailActivity.this, mcbList);
							detailList.setAdapter(murmurCommentAdapter);
						}else{
							// isRefresh is set when returning from a comment screen, so the
							// reloaded first page replaces the list instead of being appended. It
							// is cleared so that later pages append again.
							if (isRefresh) {//清空评论列表
								murmurCommentAdapter.clear();
								isRefresh = false;
							}
							murmurCommentAdapter.add(mcbList);
						}
						pageIndex++;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Missing keys or bad JSON end up here, after the list may already be partly
					// updated.
					Toast.makeText(MurmurDetailActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
				
			}
			// Runs for failed loads too, using whatever pageSum was last set.
			if(pageIndex > pageSum){
				footerView.setVisibility(View.GONE);
			}else{
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * onLoadMurmurCommentTask End
	 */
	/**
	 * murmurCommentAdapter Begin
	 */
	class MurmurCommentAdapter extends BaseAdapter{
		Context mContext;
		List<CommentBean> murmurCommentList;
		
		public MurmurCommentAdapter(Context mContext,List<CommentBean> murmurCommentList){
			this.mContext = mContext;
			this.murmurCommentList = murmurCommentList;
		}
		/**
		 * Returns the backing list itself, not a copy.
		 */
		public List<CommentBean> getCommentList(){
			return murmurCommentList;
		}
		@Override
		public int getCount() {
			return murmurCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return murmurCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		public void add(List<CommentBean> result){
			murmurCommentList.addAll(result);
			notifyDataSetChanged();
		}
		public void clear() {
			murmurCommentList.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentBean murmurCommentBean = murmurCommentList.get(position);
			ViewHolder viewHolder;
			if(null == convertView){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvNickName = (TextView) convertView.findViewById(R.id.tvNick);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvComment);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvNickName.setText(murmurCommentBean.getAuthor());
			String createdAt = murmurCommentBean.getCreatedAt();
			viewHolder.tvTime.setText(createdAt);
			viewHolder.tvContent.setText(murmurCommentBean.getContent());
			return convertView;
		}
		class ViewHolder{
			TextView tvNickName;
			TextView tvTime;	//时间
			TextView tvContent;	//内容
		}
	}
	/**
	 * murmurCommentAdapter End
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLeft:
			// Hands the bean back so the caller can refresh its copy, such as the reply count.
			setResult(Activity.RESULT_CANCELED, new Intent().putExtra("extra_murmur", murmurBean));
			finish();
			break;
		case R.id.btnRight:
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("intent_data", murmurBean.getId());
			intent.putExtra("intent_sec_data", 1);
			// Both the edit button and the comment-count button open the comment screen with the
			// murmur id and 1, under request code 12.
			startActivityForResult(intent, 12);
			break;
		case R.id.btn_comment:	//跳转到评论列表
			Intent commIntent = new Intent(this,CommentActivity.class);
			commIntent.putExtra("intent_data",murmurBean.getId());
			commIntent.putExtra("intent_sec_data",1);
			startActivityForResult(commIntent, 12);
			break;
		case R.id.v_play:	//播放/暂停
			// Acts as a toggle: a running player is stopped whichever murmur it holds, otherwise
			// this murmur's audio is built.
			if(MurmurPlayer.getInstance().isPlay()){	//正在播放
				MurmurPlayer.getInstance().stopPlayer();
				tvPlayer.setText(String.valueOf(murmurBean.getAudioTime()) + "s");
			}else{
				try {
					tvPlayer.setText("loading");
					MurmurPlayer.getInstance().build(createMurmurPath());
					// Playback starts only once the player reports prepared, so the label reads
					// "loading" until then.
					MurmurPlayer.getInstance().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							tvPlayer.setText("playing");
							MurmurPlayer.getInstance().play();
						}
					});
					MurmurPlayer.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							MurmurPlayer.getInstance().stopPlayer();
							tvPlayer.setText(murmurBean.getAudioTime() + "s");
						}
					});
				} catch (IllegalArgumentException e1) {
					MobclickAgent.reportError(this, Utils.getExceptionInfo(e1));
				} catch (IllegalStateException e2) {
					MobclickAgent.reportError(this, Utils.getExceptionInfo(e2));
				}
			}
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//进入评论列表返回
		if(requestCode == COMMENT_REQUESTCODE){
			if(NetUtil.checkNet(this)){
				if(null != data){
					progress.setVisibility(View.VISIBLE);
					murmurBean = (MurmurBean)data.getSerializableExtra("extra_murmur");
					btnComment.setText(String.valueOf(murmurBean.getReplyCount()));
					pageIndex = 1;
					isRefresh = true;
					new LoadMurmurCommentTask().execute(murmurBean.getId(),pageIndex,20);
				}
			}else{
				tvLoadMsg.setText(R.string.NoSignalException);
			}
		}
		//返回评论成功
		if(resultCode == RESULT_OK && requestCode == 12){
			if(NetUtil.checkNet(this)){
				if(null != data){
					progress.setVisibility(View.VISIBLE);
					// The count goes up by one locally, without waiting for the reloaded data, so
					// the button updates at once.
					murmurBean.setReplyCount(murmurBean.getReplyCount() + 1);
					btnComment.setText(String.valueOf(murmurBean.getReplyCount()));
					pageIndex = 1;
					isRefresh = true;
					new LoadMurmurCommentTask().execute(murmurBean.getId(),pageIndex);
				}
			}else{
				tvLoadMsg.setText(R.string.NoSignalException);
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			// Same exit as the left title button, so the caller gets the bean back either way.
			setResult(Activity.RESULT_CANCELED, new Intent().putExtra("extra_murmur", murmurBean));
			finish();
			handled = true;
			break;
		}
		default:{
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return handled;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions count the header. With 20 comments the header is 0, comments are 1 to 20
		// (adapter index position - 1) and the footer is 21.
		if(position == murmurCommentAdapter.getCount() + 1){
			// the footer's bar shows while a page is still loading
			if(progressBar.getVisibility() == View.VISIBLE){
				return;
			}
			if(NetUtil.checkNet(this)){
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
				new LoadMurmurCommentTask().execute(murmurBean.getId(),pageIndex,20);
			}else{
				progressBar.setVisibility(View.GONE);
				tvMore.setText(R.string.load_more);
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}else if(position > 0){
			List<CommentBean> commentList = murmurCommentAdapter.getCommentList();
			if(null != commentList){
				Intent intent = new Intent(this, CommentActivity.class);
				// Passes the tapped comment along with the murmur id, using the header offset to
				// pick the right item.
				intent.putExtra("intent_comment",(CommentBean)murmurCommentAdapter.getItem(position - 1));
				intent.putExtra("intent_data", murmurBean.getId());
				intent.putExtra("intent_sec_data", 1);
				startActivityForResult(intent, 12);
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Starts the analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
