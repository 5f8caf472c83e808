/*
 * Shows one video's detail screen. The video is loaded from the local database by the "video_id"
 * extra; its title and cover are shown, and its comments are paged in from the server, five per
 * page, into a list with a load-more footer. Buttons favorite the video, share its cached cover
 * through a dialog, play it, or open the comment screen, whose successful return reloads the
 * comments from page one. The activity and its two AsyncTask inner classes share pageNo, totalPage
 * and the progress dialog pd; findView must run before fillData because fillData writes into the
 * views it looks up.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.bean.VideoBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every button, the cover image and the share dialog's buttons in one onClick,
 * and handles list row clicks in onItemClick.
 */
public class VideoDetailActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * Both ways of opening CommentActivity use this code, and onActivityResult reloads comments
	 * only for this code together with RESULT_OK.
	 */
	public static final int COMMENT_REQUESTCODE = 1;
	private Button btnLeft, btnRight, btnComment;
	private Button btnFav;
	private Button btnRetrans;
	private Button btnCancel;
	private Button btnShareToWeibo, btnShareToQQ, btnShareToRenren;
	private ImageView ivTitle, ivVideo;
	private TextView tvTitle, tvMore, tvLoadMsg;
	private ListView lvVideoDetail;
	private View progress,footerView;
	private ProgressBar progressBar;
	private VideoCommentAdapter videoCommentAdapter;
	private ProgressDialog pd;
	/**
	 * Next comment page to request. It starts at 1 and is incremented only after a page loads
	 * successfully.
	 */
	int pageNo = 1;
	/**
	 * Page count from the last successful response. It stays 0 until one arrives.
	 */
	int totalPage;
	private DataBaseAdapter dataBaseAdapter;
	private VideoBean videoBean;
	private View dialogView;
    private Dialog shareDialog;
    /**
     * Assigned in the btnRetrans case and read by the three share cases.
     */
    private File localCoverFile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_detail);
		// The default is -1 when the extra is missing. fillData reads videoBean directly, so the
		// id must match a stored video.
		int videoId = getIntent().getIntExtra("video_id", -1);
		dataBaseAdapter = ((StarappApplication)getApplicationContext()).getDbAdapter();
		videoBean = dataBaseAdapter.findVideoById(videoId);
		findView();		
		fillData();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session for this screen; the matching call is in onPause.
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
		ivTitle.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setVisibility(View.VISIBLE);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		ivVideo = (ImageView) findViewById(R.id.ivVideo);
		ivVideo.setOnClickListener(this);
		btnFav = (Button) findViewById(R.id.btnFav);
		btnFav.setOnClickListener(this);
		btnRetrans = (Button)findViewById(R.id.btnRetrans);
		btnRetrans.setOnClickListener(this);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnComment.setOnClickListener(this);
		lvVideoDetail = (ListView) findViewById(R.id.lvVideoDetail);
		lvVideoDetail.setOnItemClickListener(this);
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView)progress.findViewById(R.id.tvLoadMsg);
		// The footer is added before any adapter is set, so it is in place when the first page
		// binds.
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar)footerView.findViewById(R.id.progressBar);
		tvMore = (TextView)footerView.findViewById(R.id.tvMore);
		lvVideoDetail.addFooterView(footerView);
		// The share layout is inflated once, and createShareDialog wraps this same view, so its
		// buttons are wired here before the dialog is built.
		dialogView = getLayoutInflater().inflate(R.layout.share_dialog, null);
		btnShareToWeibo = (Button)dialogView.findViewById(R.id.btnShareToWeibo);
		btnShareToQQ = (Button)dialogView.findViewById(R.id.btnShareToQQ);
		btnShareToRenren = (Button)dialogView.findViewById(R.id.btnShareToRenren);
		btnCancel = (Button)dialogView.findViewById(R.id.dialog_cancel);
		btnShareToWeibo.setOnClickListener(this);
		btnShareToQQ.setOnClickListener(this);
		btnShareToRenren.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		shareDialog = createShareDialog();
	}

	private void fillData() {
		tvTitle.setText(videoBean.getSubject());
		// Only the string "1" counts as favorited. A null or any other value leaves the default
		// button background.
		if(videoBean.getIsCollection() != null && videoBean.getIsCollection().equals("1"))
			btnFav.setBackgroundResource(R.drawable.ic_fav_sel);
		// Returns a cached drawable right away when one exists; otherwise the callback sets the
		// image later. The cover goes to the video temp directory, the same place btnRetrans looks
		// for the file to share.
		Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(videoBean.getVideoCovert(), FileUtil.getVideoTmpDir(), new AsyncImageLoader.ImageCallback() {			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if(imageDrawable != null){
 					ivVideo.setImageDrawable(imageDrawable);
 				}else{ 					
 					ivVideo.setImageDrawable(imageDrawable);
 				}
			}
		});
		// Shows the cached cover at once, or clears the image until the callback fires.
		if(cacheDrawable != null)
			ivVideo.setImageDrawable(cacheDrawable);
		else
			ivVideo.setImageDrawable(null);
		// Without a network the full-screen progress view stays visible with the error text,
		// because only LoadVideoCommentTask.onPostExecute hides it.
		if (NetUtil.checkNet(this))
			new LoadVideoCommentTask().execute();
		else		
			tvLoadMsg.setText(R.string.NoSignalException);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnComment:
			Intent intent = new Intent(this, CommentActivity.class);
			// Sends the video id and the number 5; onItemClick sends the same pair plus the tapped
			// comment.
			intent.putExtra("intent_data", videoBean.getVideoId());
			intent.putExtra("intent_sec_data",5);
			startActivityForResult(intent,COMMENT_REQUESTCODE);
			break;
		case R.id.btnShareToWeibo:
			// The three share cases differ only in extra_share_type (1, 2 or 3). Each dismisses
			// the dialog and hands the local cover path, resource type 2 and the video id to
			// GalleryPhotoShareActivity.
			shareDialog.dismiss();
			Intent galleryShare = new Intent(VideoDetailActivity.this, GalleryPhotoShareActivity.class);
			galleryShare.putExtra("extra_photo_url", localCoverFile.getPath());
			galleryShare.putExtra("extra_share_type", 1);
			galleryShare.putExtra("extra_res_type", 2);
			galleryShare.putExtra("extra_res_id", videoBean.getVideoId());
			galleryShare.putExtra("extra_share_content", "明星视频分享，视频主题:"+videoBean.getSubject()+" 发布时间："+videoBean.getPubTime()+" app下载地址：www.app-download.example 来自#明星官方手机应用#");
			startActivity(galleryShare);
			break;
		case R.id.btnShareToQQ:
			shareDialog.dismiss();
			Intent galleryShareQQ = new Intent(VideoDetailActivity.this, GalleryPhotoShareActivity.class);
			galleryShareQQ.putExtra("extra_photo_url", localCoverFile.getPath());
			galleryShareQQ.putExtra("extra_share_type", 2);
			galleryShareQQ.putExtra("extra_res_type", 2);
			galleryShareQQ.putExtra("extra_res_id", videoBean.getVideoId());
			galleryShareQQ.putExtra("extra_share_content", "明星视频分享，视频主题:"+videoBean.getSubject()+" 发布时间："+videoBean.getPubTime()+" app下载地址：www.app-download.example 来自#明星官方手机应用#");
			startActivity(galleryShareQQ);
			break;
		case R.id.btnShareToRenren:
			shareDialog.dismiss();
			Intent galleryShareRenren = new Intent(VideoDetailActivity.this, GalleryPhotoShareActivity.class);
			galleryShareRenren.putExtra("extra_photo_url", localCoverFile.getPath());
			galleryShareRenren.putExtra("extra_share_type", 3);
			galleryShareRenren.putExtra("extra_res_type", 2);
			galleryShareRenren.putExtra("extra_res_id", videoBean.getVideoId());
			galleryShareRenren.putExtra("extra_share_content", "明星视频分享，视频主题:"+videoBean.getSubject()+" 发布时间："+videoBean.getPubTime()+" app下载地址：www.app-download.example 来自#明星官方手机应用#");
			startActivity(galleryShareRenren);
			break;
		case R.id.dialog_cancel:
			shareDialog.dismiss();
			break;
		case R.id.ivVideo:
			Intent play = new Intent(this, VideoPlayActivity.class);
			play.putExtra("videoBean", videoBean);
			startActivity(play);
			break;
		case R.id.btnFav: 
			// The local flag is checked first, so an already favorited video never causes a
			// network call.
			if(videoBean.getIsCollection() != null && videoBean.getIsCollection().equals("1")){//已经收藏过了,出现提示											
					Toast.makeText(this,"您已收藏过了",Toast.LENGTH_LONG).show();
					return;
			}
			if(NetUtil.checkNet(this)){
				// pd is shared with the comment reload in onActivityResult, so each sets its own
				// message before showing it.
				if (pd == null) {
					pd = new ProgressDialog(this);
				}
				pd.setMessage("正在收藏...");	
				pd.show();
				// pd is dismissed in AddCollectionTask.onPostExecute whatever the outcome.
				new AddCollectionTask().execute();
			}else 
				Toast.makeText(this,R.string.NoSignalException,Toast.LENGTH_LONG).show();			
			break;
		case R.id.btnRetrans:
			// The share dialog opens only when a file named after the cover URL exists in the
			// video temp directory, the same directory fillData gives the image loader. The share
			// buttons are reachable only through that dialog, so localCoverFile is set whenever
			// they run.
			localCoverFile = new File(FileUtil.getVideoTmpDir(),Utils.createImageName(videoBean.getVideoCovert()));
			if(localCoverFile.exists())
				shareDialog.show();
			else
				Toast.makeText(this,R.string.photo_loading,Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	private Dialog createShareDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		// A back press or a tap outside the dialog just closes it; no share screen is opened.
		dialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer is added after all comment rows and there are no header views, so a click
		// whose position equals the item count is the "load more" footer. Any other position is a
		// comment row. While a page loads the footer shows its spinner, and a tap on it does
		// nothing.
		if (position == videoCommentAdapter.getCount()){
			// The spinner is visible only while a later page loads, as set by onPreExecute when
			// pageNo is above 1.
			if (progressBar.getVisibility() == View.VISIBLE)
				return;
			if (NetUtil.checkNet(this)) 
 				new LoadVideoCommentTask().execute();
 			else 
 				Toast.makeText(this,R.string.NoSignalException,Toast.LENGTH_LONG).show();
 		}else{
 			Intent intent = new Intent(this, CommentActivity.class);
			// Passes the tapped comment, presumably so CommentActivity can reply to it, along with
			// the same id and 5 as btnComment.
			intent.putExtra("intent_comment", (CommentBean)videoCommentAdapter.getItem(position));
			intent.putExtra("intent_data", videoBean.getVideoId());
			intent.putExtra("intent_sec_data",5);
			startActivityForResult(intent,COMMENT_REQUESTCODE);
 		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from CommentActivity triggers a reload; a cancel leaves the
		// list as it is.
		if(requestCode == COMMENT_REQUESTCODE && resultCode == Activity.RESULT_OK){//评论成功后,需要刷新		
			if (NetUtil.checkNet(this)) {
				if (pd == null) {
					pd = new ProgressDialog(this);
				}
				pd.setMessage("正在加载...");
				pd.show();
				// The adapter is kept but emptied and pageNo is reset, so onPostExecute takes its
				// append branch and refills the list starting from page one.
				if (videoCommentAdapter != null)
					videoCommentAdapter.clear();
				pageNo = 1;
				new LoadVideoCommentTask().execute();
			}
			else
				Toast.makeText(this, R.string.NoSignalException,Toast.LENGTH_LONG).show();
		}
	}	

	class LoadVideoCommentTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			// The first page relies on the full-screen progress view; the footer spinner is used
			// only for later pages.
			if(pageNo>1){//分页加载中
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
			}					
		}
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				// Requests page pageNo with a page size of 5. A SystemException is reported to
				// analytics and yields null.
				result = new ProtocolHelper(VideoDetailActivity.this).listLeaveWord(videoBean.getVideoId(), pageNo,
						5);
			} catch (SystemException e) {
				MobclickAgent.reportError(VideoDetailActivity.this,Utils.getExceptionInfo(e));			
			}
			return result;
		}

		protected void onPostExecute(JSONObject result) {
			// Every outcome clears all loading indicators and puts the footer text back to "load
			// more".
			if (pd != null)
				pd.dismiss();
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			// A null result or a "result" other than "1" adds nothing and leaves pageNo unchanged,
			// so the next footer tap asks for the same page again.
			if (result != null) {
				try {
					if (result.getString("result").equals("1")) {
						totalPage = result.getInt("totalPage");
						List<CommentBean> commentBeans = CommentBean.constractList(result.getJSONArray("value"));	
						// The first successful response creates and binds the adapter; later ones
						// append to its list.
						if (videoCommentAdapter == null) {
							videoCommentAdapter = new VideoCommentAdapter(VideoDetailActivity.this,
									commentBeans);
							lvVideoDetail.setAdapter(videoCommentAdapter);			
							pageNo = 1;						
						} else {
							videoCommentAdapter.add(commentBeans);
						}
						// Advances to the next page only after a successful response.
						pageNo++;						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SystemException e) {
					e.printStackTrace();
				}
			}
			
			// With totalPage 3, pageNo reaches 4 after the third page, so the footer is hidden. If
			// the first load fails, totalPage is still 0 and pageNo 1 exceeds it, so the footer is
			// hidden as well.
			if(pageNo > totalPage){
				footerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Backs the comment list with the list it was given; add and clear change that list in place.
	 */
	class VideoCommentAdapter extends BaseAdapter {
		Context mContext;
		List<CommentBean> commentBeans;

		public VideoCommentAdapter(Context context,
				List<CommentBean> commentBeans) {
			this.mContext = context;
			this.commentBeans = commentBeans;
		}

		/**
		 * Appends a page and notifies the list view so it redraws with the new rows above the
		 * footer.
		 */
		public void add(List<CommentBean> commentBeans) {
			this.commentBeans.addAll(commentBeans);
			notifyDataSetChanged();
		}

		public void clear() {
			commentBeans.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return commentBeans.size();
		}

		/**
		 * onItemClick calls this only for positions below getCount, which excludes the footer.
		 */
		public Object getItem(int position) {
			return commentBeans.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its ViewHolder in the view tag, so the three TextViews are
			// looked up only when a row is first inflated.
			ViewHolder holder = null;
			CommentBean commentBean = commentBeans.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.comment_item, null);
				holder = new ViewHolder();
				holder.tvNickName = (TextView) convertView
						.findViewById(R.id.tvNick);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tvDateTime);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvComment);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.tvNickName.setText(commentBean.getAuthor());
			holder.tvTime.setText(commentBean.getCreatedAt());
			holder.tvContent.setText(commentBean.getContent());
			return convertView;
		}

		class ViewHolder {
			TextView tvNickName, tvTime, tvContent;
		}
	}	
	
	/**
	 * Asks the server to favorite this video, using resource type 2, the same type the share
	 * intents send.
	 */
	class AddCollectionTask extends AsyncTask<Void, Void,JSONObject> {
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				result = new ProtocolHelper(VideoDetailActivity.this).addCollection(2,videoBean.getVideoId());				
			} catch (SystemException e) {
				MobclickAgent.reportError(VideoDetailActivity.this,Utils.getExceptionInfo(e));	
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (pd != null)
				pd.dismiss();
			if (result != null) {
				try { 
					// "1" means success, "-1" means already favorited, and any other code means
					// failure. On success the database row is updated, but the in-memory videoBean
					// flag is not changed here.
					String result_code = result.getString("result");
					if (result_code.equals("1")){
						Toast.makeText(VideoDetailActivity.this,"收藏成功",Toast.LENGTH_LONG).show();
						btnFav.setBackgroundResource(R.drawable.ic_fav_sel);
						dataBaseAdapter.updateCollection("1",videoBean.getVideoId());
					}else if (result_code.equals("-1")){						
						Toast.makeText(VideoDetailActivity.this,"您已收藏过了",Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(VideoDetailActivity.this,"收藏失败",Toast.LENGTH_LONG).show();
					}						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null result means the request threw a SystemException that doInBackground
				// reported.
				Toast.makeText(VideoDetailActivity.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
