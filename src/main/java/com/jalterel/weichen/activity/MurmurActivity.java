/*
 * Shows a paged list of audio messages fetched from a server, plays one message at a time, and
 * leads to the comment, detail and VIP purchase screens. The first page loads in onCreate when a
 * network is available, and each tap on the list footer loads the next page through
 * LoadMurmurTask, which fills the list that MurmurAdapter also holds. Playback goes through the
 * MurmurPlayer singleton, and the adapter's playingMap, keyed by createMurmurPath, records which
 * row is playing so that recycled rows draw the right state. baseUrl comes from the first
 * successful load, and every audio URL is built from it.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.bean.MurmurBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles clicks on the title buttons and on list rows, including the footer row that loads more.
 */
public class MurmurActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;

	private ListView lvMurmur;
	private View footerView;
	
	private TextView tvMore;
	private ProgressBar progressBar;

	private MurmurAdapter murmurAdapter;
	/**
	 * The adapter holds this same list object, so LoadMurmurTask changes the adapter's data by
	 * adding to this list and then notifying the adapter.
	 */
	private ArrayList<MurmurBean> murmurList;
	private View progress;
	private TextView tvLoadMsg;

	/**
	 * The next page to request. It starts at 1 and advances only after a page loads successfully.
	 */
	private int pageIndex=1;
	/**
	 * The page count reported by the server. It stays 0 until a load succeeds.
	 */
	private int totalPage=0;
	
	/**
	 * The server prefix for audio paths, set on each successful load and null before the first
	 * one.
	 */
	private String baseUrl;

	private static final int REQUEST_CODE_COMMENT = 11;
	static final int REQUEST_CODE_MURMUR_DETAIL = 12;
	private boolean isRefresh = false;
	/**
	 * True while a LoadMurmurTask is running, so footer taps cannot start a second load at the
	 * same time.
	 */
	boolean isLoad = false;
	
	Dialog dialogVip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.murmur);
		findView();
		// With no network, no task runs and the message stays in the progress view, because only
		// onPostExecute hides that view.
		if(NetUtil.checkNet(this)){
			new LoadMurmurTask().execute();
		}else{
			tvLoadMsg.setText(R.string.NoSignalException);
		}
		((StarappApplication) getApplicationContext()).addActivity(this);
		// Pauses the application's other player so that its audio does not play over murmur
		// playback.
		if(StarappApplication.getInstance().getPlayerEngineInterface().isPlaying()){
			StarappApplication.getInstance().getPlayerEngineInterface().pause();
		}
	}
	
	private void findView(){

		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		ivTitle=(ImageView)findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_murmur);

		btnRight=(Button)findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.INVISIBLE);

		lvMurmur=(ListView)findViewById(R.id.murmur_list);
		// The footer is added before setAdapter because older platform versions require that
		// order.
		lvMurmur.addFooterView(initFooterView());
		murmurList=new ArrayList<MurmurBean>();
		murmurAdapter=new MurmurAdapter(this,murmurList);
		lvMurmur.setAdapter(murmurAdapter);
		lvMurmur.setOnItemClickListener(this);

		progress=findViewById(R.id.progress);
		tvLoadMsg=(TextView)progress.findViewById(R.id.tvLoadMsg);
		
		dialogVip = createVipTipDialog();
	}
	/**
	 * Keeps the footer, its spinner and its label in fields so that onItemClick and onPostExecute
	 * can switch them between the loading and load-more states.
	 */
	private View initFooterView() {
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		return footerView;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// the footer row loads the next page, unless a page is still loading
		if(position==murmurAdapter.getCount()){
			if(isLoad){
				return;
			}
			if(NetUtil.checkNet(this)){
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
				new LoadMurmurTask().execute();
			}else{
				// No task starts here, so isLoad stays false and the next tap can try again.
				progressBar.setVisibility(View.GONE);
				tvMore.setText(R.string.load_more);
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}else{
			MurmurBean murmurBean = (MurmurBean) murmurAdapter.getItem(position);
			// The bean carries the current baseUrl into the extra sent to the detail screen.
			murmurBean.setBaseUrl(baseUrl);
			
			// A VIP-only item (isVip 1) opened by a non-VIP user shows the prompt. Any other item
			// opens the detail screen, and onActivityResult ignores that screen's result because
			// it handles only comment results.
			if (!SharedPref.isVip(this)&&murmurBean.getIsVip()==1)
				dialogVip.show();
			else {
				Intent intent = new Intent(this,MurmurDetailActivity.class);
				intent.putExtra("extra_murmur",murmurBean);
				startActivityForResult(intent, REQUEST_CODE_MURMUR_DETAIL);
			}
		}
	}

	/**
	 * Built once in findView and reused. The positive button opens VipBuyActivity, and the
	 * negative button only lets the dialog close.
	 */
	private Dialog createVipTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("私家私语需要VIP用户,想成为VIP用户么?");
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MurmurActivity.this, VipBuyActivity.class);
				startActivity(intent);
			}
		});
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		return builder.create();
	}
	
	/**
	 * The result is both the playback URL and the playingMap key. For example, baseUrl "base/",
	 * path "a/" and name "b.mp3" give "base/a/b.mp3".
	 */
	private String createMurmurPath(MurmurBean murmurBean) {
		return baseUrl + murmurBean.getAudioPath() + murmurBean.getAudioName();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared player so that audio does not outlive this screen. This also fires
		// any stop listener that is set.
		MurmurPlayer.getInstance().stopPlayer();
	}

	/**
	 * Called by MurmurPlayer.stopPlayer after the player is released.
	 */
	public interface MurmurPlayListener{
		void onStop();
	}
	
	/**
	 * A lazily created, process-wide MediaPlayer. stopPlayer releases it and clears the static
	 * reference, so the next getInstance makes a fresh instance that has no listener and has
	 * isStop false.
	 */
	static class MurmurPlayer extends MediaPlayer{
		private static MurmurPlayer mMurmurPlayer = null;
		private boolean isStop = false;
		private MurmurPlayListener mMurmurPlayListener;
		private String murmurUrl = null;
		
		public static synchronized MurmurPlayer getInstance(){
			if(mMurmurPlayer == null){
				mMurmurPlayer = new MurmurPlayer();
			}
			return mMurmurPlayer;
		}

		/**
		 * Resets the player, then prepares the URL asynchronously, and onPrepared reports when it
		 * is ready. Exceptions are caught without a callback, which leaves the player unprepared.
		 */
		public void build(String url){
			try {
				murmurUrl = url;
				if(mMurmurPlayer!=null){
					mMurmurPlayer.reset();
				}
				mMurmurPlayer.setDataSource(url);
				mMurmurPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
		}

		/**
		 * Returns the last built URL only while audio is playing, and clears it otherwise.
		 */
		public String selectedMurmur(){
			if(!isPlay()){
				murmurUrl=null;
			}
			return murmurUrl;
		}

		/**
		 * isPlaying can throw IllegalStateException in some player states, so that case counts as
		 * not playing.
		 */
		public boolean isPlay(){
			boolean playing = false;
			try {
				if(mMurmurPlayer!=null){
					playing = mMurmurPlayer.isPlaying();
				}
			} catch (IllegalStateException e) {}
			return playing;
		}

		/**
		 * Skips start when stopPlayer ran on this instance after the last play, and clears the
		 * flag either way, so only one start is suppressed.
		 */
		public void play(){
			if(mMurmurPlayer!=null && !isStop){
				mMurmurPlayer.start();
			}
			isStop = false;
		}

		/**
		 * stop throws if playback never started. The finally block still resets, releases and
		 * drops the singleton, and the listener is notified even when no player existed.
		 */
		public void stopPlayer(){
			if(mMurmurPlayer!=null){
				try {
					mMurmurPlayer.stop();
				} catch (IllegalStateException e) {
				}finally{
					mMurmurPlayer.reset();
					mMurmurPlayer.release();
					mMurmurPlayer=null;
				}
			}
			if(mMurmurPlayListener!=null){
				mMurmurPlayListener.onStop();
			}
			isStop = true;
		}

		public void setMurmurPlayListener(MurmurPlayListener murmurPlayListener) {
			this.mMurmurPlayListener = murmurPlayListener;
		}
	}
	
	/**
	 * The position of the row whose audio was last started, or -1 when none is selected. The three
	 * view fields below are that row's views, and the playback callbacks update them directly.
	 */
	private int currentIndex = -1;
	private View currentVPlay;
	private TextView currTVPlay;
	private ImageView currIVPlay;

	class LoadMurmurTask extends AsyncTask<Void, Void, JSONObject> {
		
		protected void onPreExecute() {
			isLoad = true;

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject murmurs = null;
			try {
				// Requests page pageIndex off the main thread. Any failure is reported to
				// analytics and turns into a null result.
				murmurs = new ProtocolHelper(MurmurActivity.this).getMurmurs(pageIndex);
			} catch (Exception e) {
				MobclickAgent.reportError(MurmurActivity.this, Utils.getExceptionInfo(e));
			}
			
			return murmurs;
		}

		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			isLoad = false;
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			// A null result shows no toast, so the only visible change is that the loading
			// indicators are hidden.
			if(result != null){
				try {
					// Code "1" means success, "2" sends the user to login, "-2" shows a toast, and
					// any other code or a JSON error shows the failure toast.
					String result_code = result.getString("result");
					if(result_code.equals("1")){
						totalPage = result.getInt("totalPage");
						baseUrl = result.getString("baseUrl");
						List<MurmurBean> mbList = MurmurBean.constractList(baseUrl,result.getJSONArray("value"));
						// Page 1 replaces the list and later pages are appended to it.
						if(pageIndex == 1) {
							murmurList.clear();
						}
						murmurList.addAll(mbList);
						// Rebuilds playingMap with every path set to false, so after this refresh
						// every row shows its duration.
						murmurAdapter.notifyDataChangedAndInitMap();
						pageIndex++;
					}else if(result_code.equals("2")){ // 在其他设备登录
						Toast.makeText(MurmurActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
						startActivity(new Intent(MurmurActivity.this, LoginActivity.class));
					}else if(result_code.equals("-2")){
            			Toast.makeText(MurmurActivity.this,"该帐号已被冻结",Toast.LENGTH_LONG).show();
            		}else{
						Toast.makeText(MurmurActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(MurmurActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
			}
			// pageIndex has already moved past the last loaded page. With totalPage 3, loading
			// page 3 leaves pageIndex at 4 and hides the footer. If no page ever loaded, totalPage
			// is still 0, so 1 > 0 also hides it.
			if(pageIndex>totalPage){
				footerView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds MurmurBean rows over the activity's list, which it shares by reference. playingMap
	 * marks the audio path that is playing or preparing.
	 */
	public class MurmurAdapter extends BaseAdapter{

		private List<MurmurBean> mbList;
		private Context mContext;
		public Map<String,Boolean> playingMap = new HashMap<String, Boolean>();

		public MurmurAdapter(Context context,List<MurmurBean> result){
			this.mContext = context;
			this.mbList = result;
			init();
		}

		/**
		 * Resets every path to false. Rows with equal paths share one entry.
		 */
		public void init() {
			playingMap.clear();
			for(int i=0;i<mbList.size();i++){
				playingMap.put(createMurmurPath(mbList.get(i)), false);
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

		public void notifyDataChangedAndInitMap() {
			init();
			notifyDataSetChanged();
		}
		
		/**
		 * Appends to the shared list and adds false entries for the new paths only, so existing
		 * play states remain.
		 */
		public void add(List<MurmurBean> mbList){
			this.mbList.addAll(mbList);
			for(int i=0;i<mbList.size();i++){
				playingMap.put(createMurmurPath(mbList.get(i)), false);
			}
			notifyDataSetChanged();
		}
		
		public void clear(){
			mbList.clear();
			notifyDataSetChanged();
		}

		public void changeCommentCount(MurmurBean mb){
			// Replaces the element that equals mb, using MurmurBean.equals to find it.
			mbList.set(mbList.indexOf(mb), mb);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			final MurmurBean murmurBean = mbList.get(position);
			// Listeners are attached only when a row view is inflated. The tags set on every bind
			// let the shared listener read the current position and bean.
			if(convertView==null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.murmur_item, null);
				vh = new ViewHolder();

				vh.tvContents = (TextView) convertView.findViewById(R.id.tv_content);
				vh.vPlay = convertView.findViewById(R.id.v_play);
				vh.ivPlay = (ImageView) convertView.findViewById(R.id.iv_play);
				vh.tvPlay = (TextView) convertView.findViewById(R.id.tv_play);
				vh.vPlay.setOnClickListener(rowClickListener);
				vh.btnComment = (Button) convertView.findViewById(R.id.btn_comment);
				vh.btnComment.setOnClickListener(rowClickListener);
				vh.tvDatetime = (TextView) convertView.findViewById(R.id.tv_time);
				vh.llVip = (LinearLayout) convertView.findViewById(R.id.llVip);
				vh.llNotVip = (LinearLayout) convertView.findViewById(R.id.llNotVip);
				
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			Log.i("MurmurActivity", "MurmurActivity-->");
			vh.vPlay.setTag(position);
			vh.btnComment.setTag(murmurBean);

			vh.tvContents.setText(new StringBuilder(getString(R.string.two_space)).append(murmurBean.getContent()).toString());
			// The marked row shows "playing" once the player reports playback, and "loading" while
			// it is still preparing.
			if(playingMap.get(createMurmurPath(murmurBean))){
				if(MurmurPlayer.getInstance().isPlay()){
					vh.tvPlay.setText("playing");
					vh.ivPlay.setImageResource(R.drawable.ic_horn_play);
				}else{
					vh.tvPlay.setText("loading");
					vh.ivPlay.setImageResource(R.drawable.ic_horn_stop);
				}
			}else{
				vh.tvPlay.setText(murmurBean.getAudioTime() + "'s");
				vh.ivPlay.setImageResource(R.drawable.ic_horn_stop);
			}
			
			vh.btnComment.setText(String.valueOf(murmurBean.getReplyCount()));
			String createdTime = murmurBean.getCreatedTime();
			// Drops the first two characters and everything from the last colon on, so a value
			// that ends in hours:minutes:seconds shows only up to the minutes.
			vh.tvDatetime.setText(createdTime.substring(2, createdTime.lastIndexOf(":")));
				
			// A VIP user, or any non-VIP item, shows llVip. A non-VIP user viewing a VIP item
			// shows llNotVip.
			if (SharedPref.isVip(mContext)) {
				vh.llVip.setVisibility(View.VISIBLE);
				vh.llNotVip.setVisibility(View.GONE);
			} else {// 非Vip
				if (murmurBean.getIsVip() == 1) {// 此条私语为Vip内容
					vh.llVip.setVisibility(View.GONE);
					vh.llNotVip.setVisibility(View.VISIBLE);
				} else {
					vh.llVip.setVisibility(View.VISIBLE);
					vh.llNotVip.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}

		class ViewHolder{

			TextView tvContents;
			Button btnComment;
			TextView tvDatetime;
			TextView tvPlay;
			ImageView ivPlay;
			View vPlay;

			LinearLayout llVip;
			LinearLayout llNotVip;
		}

		/**
		 * One listener is shared by every row's play area and comment button.
		 */
		private View.OnClickListener rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.v_play:
					// Stopping first fires the old onStop while currentIndex still names the
					// previous row, so that row's map entry and labels are reset before the index
					// changes.
					MurmurPlayer.getInstance().stopPlayer();
					int currentIndex = (Integer) v.getTag();
					// tapping the item that was last started only stops it, and lets the next tap
					// play it again
					if(MurmurActivity.this.currentIndex!=currentIndex){
						currentVPlay = v;
						MurmurActivity.this.currentIndex = (Integer) v.getTag();
						currTVPlay = (TextView) currentVPlay.findViewById(R.id.tv_play);
						currIVPlay = (ImageView) currentVPlay.findViewById(R.id.iv_play);
						currTVPlay.setText("loading");
						currIVPlay.setImageResource(R.drawable.ic_horn_stop);
						MurmurBean murmurBean = (MurmurBean) murmurAdapter.getItem(MurmurActivity.this.currentIndex);
						// The row is marked as playing before preparation, so a rebind during
						// loading shows "loading".
						playingMap.put(createMurmurPath(murmurBean), true);
						try {
							// prepareAsync reports through the main thread's looper, so listeners
							// set after build in this same handler are in place before onPrepared
							// runs.
							MurmurPlayer.getInstance().build(createMurmurPath(murmurBean));
							MurmurPlayer.getInstance().setMurmurPlayListener(new MurmurPlayListener() {
								@Override
								public void onStop() {
									MurmurBean murmurBean = (MurmurBean) murmurAdapter.getItem(MurmurActivity.this.currentIndex);
									playingMap.put(createMurmurPath(murmurBean), false);
									currTVPlay.setText(murmurBean.getAudioTime() + "s");
									currIVPlay.setImageResource(R.drawable.ic_horn_stop);
									murmurAdapter.notifyDataSetChanged();
								}
							});
							MurmurPlayer.getInstance().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								@Override
								public void onPrepared(MediaPlayer mp) {
									currTVPlay.setText("playing");
									currIVPlay.setImageResource(R.drawable.ic_horn_play);
									murmurAdapter.notifyDataSetChanged();
									MurmurPlayer.getInstance().play();
								}
							});
							MurmurPlayer.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Releasing the player here also fires onStop, which returns
									// the row to its duration label; the next tap plays it again.
									MurmurPlayer.getInstance().stopPlayer();
									// stopPlayer above has already fired onStop while the index
									// was valid. Clearing the index afterwards lets the next tap
									// on any row start playback.
									MurmurActivity.this.currentIndex = -1;
								}
							});
						} catch (IllegalArgumentException e) {
							MobclickAgent.reportError(MurmurActivity.this, Utils.getExceptionInfo(e));
						} catch (IllegalStateException e) {
							MobclickAgent.reportError(MurmurActivity.this, Utils.getExceptionInfo(e));
						}
					}else{
						// The same row was tapped again, so it stays stopped, and clearing the
						// index makes the next tap play it.
						MurmurActivity.this.currentIndex = -1;
					}
					break;
				case R.id.btn_comment:
					Intent intent = new Intent(MurmurActivity.this,CommentActivity.class);
					// Passes the murmur id and 1 to the comment screen. The matching result is
					// handled in onActivityResult.
					intent.putExtra("intent_data",((MurmurBean) v.getTag()).getId());
					intent.putExtra("intent_sec_data", 1);
					startActivityForResult(intent, REQUEST_CODE_COMMENT);
					break;
				default:
					break;
				}
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so that analytics can track the session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful comment result is handled. It adds one to the reply count of the
		// murmur whose id comes back, and the default of -1 matches only a murmur with id -1.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_COMMENT:
				int msgId = data.getIntExtra("intent_result_msg_id",-1);
				if(murmurList!=null){
					for (int i = 0, size = murmurList.size(); i < size; i++) {
						MurmurBean murmurBean = murmurList.get(i);
						int murmurId = murmurBean.getId();
						if(murmurId==msgId){
							murmurList.get(i).setReplyCount(murmurBean.getReplyCount()+1);
							// Redraws the list with the new count. Rebuilding the map also clears
							// any row's playing mark.
							murmurAdapter.notifyDataChangedAndInitMap();
							break;
						}
					}
				}
				
				break;
			default:
				break;
			}
		}
	}
}
