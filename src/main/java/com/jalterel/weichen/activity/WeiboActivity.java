/*
 * Shows a user's Weibo timeline as a paged list, loaded ten posts at a time from the
 * statuses/user_timeline API. LoadWeiboTask fetches a page off the main thread and, on success,
 * fills or extends WeiboAdapter, advances page and starts LoadHeadImgTask. LoadHeadImgTask saves
 * one profile picture to external storage and keeps it in the static headImg, which every row
 * draws as its avatar. The refresh button, the list footer and the authorization listener each
 * start LoadWeiboTask; the fields page, isRefresh and exceptionCode carry state from the click
 * handlers and doInBackground into onPostExecute.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.EmotionsBean;
import com.jalterel.weichen.bean.WeiboBean;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "WeiboActivity";
	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	private View progress;
	private TextView tvLoadMsg;
	/**
	 * Static so the static WeiboAdapter's image callback can look up a row's ImageView by its URL
	 * tag.
	 */
	static ListView lvWeibo;
	private WeiboAdapter weiboAdapter;
	/**
	 * Next page to request; starts at 1 and is incremented after each successful load, so the
	 * first load asks for page 1 and the footer then asks for page 2.
	 */
	private int page = 1;
	private boolean isRefresh = false;
	private View footerView;
	private TextView tvMore;
	private ProgressBar progressBar;
	/**
	 * Avatar bitmap shared by all rows and passed on to the detail screen; it stays null until
	 * LoadHeadImgTask decodes a saved file.
	 */
	static Bitmap headImg;
	/**
	 * Set to -1 at the start of each doInBackground and to a status code for the handled API
	 * errors, so onPostExecute can pick the message to show.
	 */
	int exceptionCode = -1;
	/**
	 * Screen density, kept static because the static adapter reads it to choose between thumbnail
	 * and medium-size images.
	 */
	private static float mDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo);

		// Density must be set before the first load, since getView reads it as soon as rows are
		// drawn.
		mDensity = Utils.getDensity(this);

		findView();

		// Without a network the task is not started and the progress view shows the no-signal text
		// instead.
		if (NetUtil.checkNet(this)) {
			new LoadWeiboTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}

		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_weibo);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.refresh_selector);
		btnRight.setOnClickListener(this);

		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		lvWeibo = (ListView) findViewById(R.id.lv_weibo);
		lvWeibo.setOnItemClickListener(this);
		// The footer is added after all posts, so its row position equals the adapter count;
		// onItemClick depends on this to tell it apart from a post.
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView
				.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		lvWeibo.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			// Ignores taps while a refresh is running. isRefresh is cleared in
			// LoadWeiboTask.onPostExecute whether or not the load worked.
			if (!isRefresh) {
				progress.setVisibility(View.VISIBLE);
				// isRefresh makes the load fetch the newest posts, and onPostExecute clear the old
				// rows and restart page before adding them; a failed refresh keeps page as it was.
				isRefresh = true;
				if (NetUtil.checkNet(this)) {
					new LoadWeiboTask().execute();
				} else {
					isRefresh = false;
					tvLoadMsg.setText(R.string.NoSignalException);
				}
			}
			break;
		}
	}

	/**
	 * Starts authorization with request code 11, only while this window has focus, so a background
	 * or covered activity does not open it.
	 */
	public void bindWeibo() {
		if (hasWindowFocus()) {
			Intent intent = new Intent(this, AuthorizeActivity.class);
			intent.putExtra("extra_bind_from", "bind_weibo");
			startActivityForResult(intent, 11);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// The footer row's position equals getCount, so a tap on it loads the next page instead of
		// opening a post.
		if (position == weiboAdapter.getCount()) {
			if (NetUtil.checkNet(this)) {
				// The footer shows a spinner and loading text until onPostExecute sets it back to
				// the load-more text.
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
				new LoadWeiboTask().execute();

			} else {
				progressBar.setVisibility(View.GONE);
				tvMore.setText(R.string.load_more);
				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}

		} else {
			Intent intent = new Intent(this, WeiboDetailActivity.class);
			WeiboBean weibo = (WeiboBean) weiboAdapter.getItem(position);
			// The shared avatar is stored in the bean as bytes so the detail screen gets it with
			// the intent; an encoding failure is reported and the post still opens without it.
			if(headImg!=null){
				try {
					weibo.setHeadImg(Utils.Bitmap2Bytes(headImg));
				} catch (Exception e) {
					MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
				}
			}
			intent.putExtra("extra_weibo", weibo);
			startActivity(intent);
		}
	}

	/**
	 * 用户点击授权
	 */
	class AuthDialogListener implements WeiboDialogListener {
		/**
		 * Saves the new token, its lifetime and the time it was saved to SharedPref, sets it on
		 * the shared Weibo instance and reloads the timeline.
		 */
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String currTime = System.currentTimeMillis() + "";
			SharedPref.setWeiboInfo(WeiboActivity.this, token, expires_in,
					currTime);
			AccessToken accessToken = new AccessToken(token,
					"YOUR_WEIBO_CONSUMER_SECRET");
			accessToken.setExpiresIn(expires_in);
			Weibo.getInstance().setAccessToken(accessToken);
			new LoadWeiboTask().execute();

		}

		@Override
		public void onError(DialogError e) {
			Log.e(TAG, "Auth error : " + e.getMessage());
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e(TAG, "Auth exception : " + e.getMessage());
		}
	}

	/**
	 * Load Emotions
	 * 
	 */
	class LoadEmotionsTask extends
			AsyncTask<Void,  Map<String,EmotionsBean>, Map<String,EmotionsBean>> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Map<String, EmotionsBean> doInBackground(Void... params) {
			// Loads the face emotion list, first from a local JSON file and, when that returns an
			// empty string, from the emotions API, whose response is then written under
			// weichen/emotions/face on external storage.
			String type = "face";
			String jsonData = Utils.getJsonFromFile("emotions/face",
					type);
			if ("".equals(jsonData)) {
				Weibo weibo = Weibo.getInstance();
				weibo.setupConsumerConfig("YOUR_WEIBO_APP_KEY",
						"YOUR_WEIBO_CONSUMER_SECRET");
				AccessToken accessToken = new AccessToken(SharedPref
						.getWeiboAccessToken(WeiboActivity.this),
						"YOUR_WEIBO_CONSUMER_SECRET");
				accessToken.setExpiresIn(SharedPref
						.getWeiboExpiresIn(WeiboActivity.this));
				weibo.setAccessToken(accessToken);

				WeiboParameters bundle = new WeiboParameters();
				bundle.add("source", Weibo.getAppKey());
				bundle.add("type", type);
				try {
					// Uses the token and expiry stored in SharedPref, in the same way as
					// LoadWeiboTask.
					jsonData = weibo.request(WeiboActivity.this,
							"https://api.weibo.com/2/emotions.json", bundle, "GET",
							weibo.getAccessToken());
					
					if(!"".equals(jsonData) && Utils.existSdcard()){
						File sdCard = Environment.getExternalStorageDirectory();
						Utils.saveJsonToFile(jsonData,sdCard.getAbsolutePath()+"/"+"weichen"+"/"+"emotions"+"/"+type, type);
					}
				} catch (WeiboException e) {
					MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
					Log.i(TAG, e.getMessage());
				}
			}
			if (!"".equals(jsonData)) {
				Map<String,EmotionsBean> emotionMap = null;
				try {
					JSONArray emotionsArray = new JSONArray(jsonData);
					if (emotionsArray != null) {
						// The parsed map is published at once so the adapter has it before the
						// slower GIF downloads below finish.
						emotionMap = EmotionsBean.constractMap(emotionsArray);
						if(emotionMap!=null)
							publishProgress(emotionMap);
						
						// Downloads a GIF only for emotions flagged hot whose file is not yet in
						// the emotions folder, naming it after the last part of its URL plus .gif.
						for (Map.Entry<String, EmotionsBean>  entry: emotionMap.entrySet()) {
							EmotionsBean emotionsBean = entry.getValue();
							if(emotionsBean.isHot()){
								String url = emotionsBean.getUrl();
								String destSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+"weichen"+"/"+"emotions"+"/"+type;
								String fileName = Utils.getFileNameFromUrl(url);
								File emotionFile = new File(destSavePath, fileName+".gif");
								if(!emotionFile.exists()){
									NetUtil.breakpointDownload(0, fileName+".gif", destSavePath, url);
								}
							}
						}
						// The map is returned too, so onPostExecute sets it on the adapter again
						// after the downloads.
						return emotionMap;
					}
				} catch (JSONException e) {
					MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
					Log.i(TAG, e.getMessage());
				} catch (SystemException e) {
					MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
					Log.i(TAG, e.getMessage());
				}
			}

			return null;
		}

	

		@Override
		protected void onPostExecute( Map<String,EmotionsBean> result) {
			// A null result, from a failed request or parse, leaves the adapter's emotion map as
			// it was.
			if (result != null) {
				weiboAdapter.setEmotionMap(result);
				weiboAdapter.notifyDataSetChanged();
			}

		}

		@Override
		protected void onProgressUpdate(Map<String,EmotionsBean>... values) {
			Map<String,EmotionsBean> result = values[0];
			if (result != null) {
				weiboAdapter.setEmotionMap(result);
				weiboAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Load the head image of the first weibo that has one
	 * 
	 */
	class LoadHeadImgTask extends AsyncTask<List<WeiboBean>, Void, Void> {

		@Override
		protected Void doInBackground(List<WeiboBean>... params) {
			List<WeiboBean> weiboList = params[0];

			if (weiboList != null) {
				for (int i = 0; i < weiboList.size(); i++) {
					WeiboBean weibo = weiboList.get(i);
					String imgUrl = weibo.getProfile_image_url();
					if (imgUrl == null || "".equals(imgUrl)) {
						continue;
					} else {
						if (Utils.existSdcard()) {
							File sdCardFile = Environment
									.getExternalStorageDirectory();
							File path = new File(sdCardFile.getAbsolutePath()+ "/"	+ "weichen");
							if(!path .exists())
								path .mkdirs();
							// Always saved under the same name, so each load replaces the previous
							// avatar file.
							NetUtil.breakpointDownload(0, "weibo_head_img",
									path.getAbsolutePath(), imgUrl);
						}

						break;
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Decodes the saved file on the main thread; if decoding gives null, the previous
			// headImg is kept, and the list is still redrawn.
			if (Utils.existSdcard()) {
				File sdCardFile = Environment.getExternalStorageDirectory();
				Bitmap bitmapTmp = BitmapFactory.decodeFile(sdCardFile
						.getAbsolutePath()
						+ "/"
						+ "weichen"
						+ "/" + "weibo_head_img");
				if (bitmapTmp != null) {
					headImg = bitmapTmp;
				}
				weiboAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Load Weibo
	 * 
	 * 
	 */
	class LoadWeiboTask extends AsyncTask<Void, Void, List<WeiboBean>> {

		@Override
		protected List<WeiboBean> doInBackground(Void... params) {
			// Cleared at the start so an error code from an earlier run cannot pick this run's
			// message.
			exceptionCode = -1;
			Weibo weibo = Weibo.getInstance();
			weibo.setupConsumerConfig("YOUR_WEIBO_APP_KEY",
					"YOUR_WEIBO_CONSUMER_SECRET");
			// The token is rebuilt from SharedPref on every load, so a token saved by
			// AuthDialogListener is picked up by the next request.
			AccessToken accessToken = new AccessToken(SharedPref
					.getWeiboAccessToken(WeiboActivity.this),
					"YOUR_WEIBO_CONSUMER_SECRET");
			accessToken.setExpiresIn(SharedPref
					.getWeiboExpiresIn(WeiboActivity.this));
			weibo.setAccessToken(accessToken);

			WeiboParameters bundle = new WeiboParameters();
			bundle.add("source", Weibo.getAppKey());
			bundle.add("uid", "YOUR_WEIBO_UID");
			bundle.add("count", "10");
			// A refresh always requests page 1; otherwise the stored page, so the first load gets
			// page 1 and each footer tap the next one.
			bundle.add("page", String.valueOf(isRefresh ? 1 : page));
			try {
				String response = weibo.request(WeiboActivity.this,
						"https://api.weibo.com/2/statuses/user_timeline.json", bundle, "GET",
						weibo.getAccessToken());
				JSONObject jsonObject = new JSONObject(response);
				JSONArray jsonArray = jsonObject.getJSONArray("statuses");
				// Parses the statuses array of the response into beans; a JSON or system error is
				// reported and ends in a null result.
				return WeiboBean.constractList(jsonArray);

			} catch (WeiboException e) {
				MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
				// 21301 and 21321 both lead to bindWeibo with different toasts, and 20019 or 20017
				// to a toast only; any other status code leaves exceptionCode at -1, so
				// onPostExecute just hides the progress views.
				if (e.getStatusCode() == 21301) {
					exceptionCode = 21301;
					return null;
				} else if (e.getStatusCode() == 21321) {
					exceptionCode = 21321;
					return null;
				}else if(e.getStatusCode() == 20019|| e.getStatusCode() == 20017){
					exceptionCode = e.getStatusCode();
					return null;
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
				Log.i(TAG, e.getMessage());
			} catch (SystemException e) {
				MobclickAgent.reportError(WeiboActivity.this, Utils.getExceptionInfo(e));
				Log.i(TAG, e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<WeiboBean> result) {
			super.onPostExecute(result);
			// Both progress views are reset before the result is checked, so a failed load also
			// stops the spinners.
			progress.setVisibility(View.GONE);

			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (result != null) {
				// The first successful load creates the adapter around the returned list itself,
				// and later pages are appended to that same list.
				if (weiboAdapter == null) {
					weiboAdapter = new WeiboAdapter(WeiboActivity.this, result);
					lvWeibo.setAdapter(weiboAdapter);
				} else {
					if (isRefresh) {
						weiboAdapter.clear();
						// Page is reset to 1 here and raised to 2 below, so after a refresh the
						// footer loads page 2.
						page = 1;
						isRefresh = false;
					}
					weiboAdapter.add(result);
					weiboAdapter.notifyDataSetChanged();
				}
				page++;
				// Each successful page starts a new avatar download from the first post in that
				// page that has a profile URL.
				new LoadHeadImgTask().execute(result);

			} else if (exceptionCode == 21301) {
				bindWeibo();
				Toast.makeText(WeiboActivity.this,
						R.string.weibo_auth_faild, Toast.LENGTH_LONG).show();

			} else if (exceptionCode == 21321) {
				bindWeibo();
				Toast.makeText(WeiboActivity.this,
						R.string.weibo_over_the_unaudited, Toast.LENGTH_LONG).show();

			}else if(exceptionCode == 20019 || exceptionCode == 20017){
				Toast.makeText(WeiboActivity.this,
						R.string.weibo_repeat_content, Toast.LENGTH_LONG).show();
			}
			// Cleared on every path, so a failed refresh does not block the next tap of the
			// refresh button.
			isRefresh = false;
		}
	}

	/**
	 * Weibo Adapter
	 * 
	 * 
	 */
	static class WeiboAdapter extends BaseAdapter {
		Context mContext;
		private List<WeiboBean> wbList;
		Map<String,EmotionsBean> emotionMap;

		public Map<String,EmotionsBean> getEmotionMap() {
			return emotionMap;
		}

		public void setEmotionMap(Map<String,EmotionsBean> emotionMap) {
			this.emotionMap = emotionMap;
		}

		/**
		 * Keeps the given list without copying it, so add and clear change the caller's list as
		 * well.
		 */
		public WeiboAdapter(Context context, List<WeiboBean> result) {
			mContext = context;
			wbList = result;
		}

		@Override
		public int getCount() {
			return wbList.size();
		}

		@Override
		public Object getItem(int position) {
			return wbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void add(List<WeiboBean> result) {
			wbList.addAll(result);
			notifyDataSetChanged();
		}

		public void clear() {
			wbList.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder only
			// when convertView is null; otherwise the holder is read from the tag.
			ViewHolder holder = null;
			final WeiboBean wb = wbList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.weibo_item, null);
				holder = new ViewHolder();
				holder.ivHead = (ImageView) convertView
						.findViewById(R.id.iv_weibo_head);
				holder.tvText = (TextView) convertView
						.findViewById(R.id.tv_weibo_text);
				holder.ivImg = (ImageView) convertView
						.findViewById(R.id.iv_weibo_img);
				// One listener serves every row and tells image, retweet and comment taps apart by
				// view id, reading its data from the tags set below.
				holder.ivImg.setOnClickListener(rowClickListener);
				holder.btnRetweet = (Button) convertView
						.findViewById(R.id.btn_weibo_retweet);
				holder.btnRetweet.setOnClickListener(rowClickListener);
				holder.btnComment = (Button) convertView
						.findViewById(R.id.btn_weibo_comment);
				holder.btnComment.setOnClickListener(rowClickListener);
				holder.tvCreatedat = (TextView) convertView
						.findViewById(R.id.tv_weibo_createdat);
				holder.ll_weibo_content = (LinearLayout) convertView
						.findViewById(R.id.ll_weibo_content);
				holder.tvRetweetText = (TextView) convertView
						.findViewById(R.id.tv_weibo_retweet_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The buttons carry the post bean so rowClickListener can pass it to the post screen.
			holder.btnRetweet.setTag(wb);
			holder.btnComment.setTag(wb);
			// For a repost the row shows the repost's own text plus the original's author and text
			// on a background, and the counts, time and picture come from the original post.
			WeiboBean rw = wb.getRetweeted_status();
			String profile_image_url = wb.getProfile_image_url();
			if (rw == null) {
				holder.ll_weibo_content.setBackgroundDrawable(null);
				holder.tvText.setText(wb.getText());
				holder.tvRetweetText.setVisibility(View.GONE);
			} else {
				holder.ll_weibo_content.setBackgroundResource(R.drawable.weibo_bg);
				holder.tvText.setText(wb.getText());
				holder.tvRetweetText.setVisibility(View.VISIBLE);
				holder.tvRetweetText.setText(rw.getScreen_name() + ":"
						+ rw.getText());
			}

			holder.btnRetweet
					.setText(String.valueOf(rw == null ? wb.getReposts_count()
							: rw.getReposts_count()));
			holder.btnComment
					.setText(String.valueOf(rw == null ? wb.getComments_count()
							: rw.getComments_count()));
			holder.tvCreatedat.setText(rw == null ? wb.getCreated_at() : rw
					.getCreated_at());

			holder.ivHead.setTag(profile_image_url);
			// Every row draws the same avatar, the shared headImg with rounded corners, or the
			// default head image while it is null.
			if (headImg != null) {
				Bitmap headBitmap = Utils.toRoundCorner(headImg, 4);
				holder.ivHead.setImageBitmap(headBitmap);
			} else {
				Bitmap headBitmap = Utils.toRoundCorner(BitmapFactory
						.decodeResource(mContext.getResources(),
								R.drawable.default_head_img), 4);
				holder.ivHead.setImageBitmap(headBitmap);
			}

			String imageUrl = null;
			// Low-density screens at 1.0 or below get the thumbnail; a 1.5 screen, for example,
			// gets the medium-size picture.
			if(mDensity<=1.0){
				if(rw==null){
					imageUrl = wb.getThumbnail_pic();
				}else{
					imageUrl = rw.getThumbnail_pic();
				}
					
			}else{
				if(rw==null){
					imageUrl = wb.getBmiddle_pic();
				}else{
					imageUrl = rw.getBmiddle_pic();
				}
				
			}
			Log.i(TAG, "weiboimgUrl:"+imageUrl);
			if (!Utils.isBlank(imageUrl)) {
				// The display URL is the tag the image callback finds this view by, and the second
				// tag holds the original picture URL for the full-screen view.
				holder.ivImg.setTag(imageUrl);
				holder.ivImg.setTag(R.id.tag_second, rw==null?wb.getOriginal_pic():rw.getOriginal_pic());
				if (!AsyncImageLoader.getInstance().containsUrl(
						imageUrl)) {
					Drawable cacheDrawable = AsyncImageLoader
							.getInstance().loadDrawable(
									imageUrl,
									FileUtil.getVideoTmpDir(),
									new AsyncImageLoader.ImageCallback() {
										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// By the time the image arrives the row may show
											// another post, so the view is found by URL tag and is
											// left as it is if none matches.
											ImageView ivImageView = (ImageView) lvWeibo
													.findViewWithTag(imageUrl);
											if (ivImageView != null
													&& imageDrawable != null) {
												ivImageView
														.setImageDrawable(imageDrawable);
											}
											notifyDataSetChanged();
										}

									});
					// A drawable returned at once is shown straight away; otherwise the view is
					// cleared until the callback fills it.
					if (cacheDrawable != null) {
						holder.ivImg.setImageDrawable(cacheDrawable);
					} else {
						holder.ivImg.setImageDrawable(null);
					}
				} else {
					// When containsUrl reports the URL, no new load is started here and the view
					// is left empty.
					holder.ivImg.setImageDrawable(null);
				}
			} else {
				holder.ivImg.setImageDrawable(null);
			}

			return convertView;
		}

		static class ViewHolder {
			ImageView ivHead;
			TextView tvText;
			ImageView ivImg;
			Button btnRetweet;
			Button btnComment;
			TextView tvCreatedat;
			TextView tvRetweetText;
			LinearLayout ll_weibo_content;
		}

		private View.OnClickListener rowClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.iv_weibo_img:
					Intent showIntent = new Intent(mContext, WeiboImageShowActivity.class);
					// Opens the full-screen viewer with the original picture URL stored as this
					// image's second tag.
					showIntent.putExtra("extra_weibo_original_pic", (String)view.getTag(R.id.tag_second));
					mContext.startActivity(showIntent);
					break;
				case R.id.btn_weibo_retweet:
					Intent postIntent = new Intent(mContext, WeiboPostActivity.class);
					// Post type 1 opens the post screen for a retweet and type 2 for a comment,
					// both with the row's bean.
					postIntent.putExtra("extra_weibo_post_type", 1);
					postIntent.putExtra("extra_weibo", (WeiboBean)view.getTag());
					mContext.startActivity(postIntent);
					break;
				case R.id.btn_weibo_comment:
					Intent postIntent2 = new Intent(mContext, WeiboPostActivity.class);
					postIntent2.putExtra("extra_weibo_post_type", 2);
					postIntent2.putExtra("extra_weibo", (WeiboBean)view.getTag());
					mContext.startActivity(postIntent2);
					break;
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟的MobclickAgent
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟的MobclickAgent
		MobclickAgent.onPause(this);
	}
}
