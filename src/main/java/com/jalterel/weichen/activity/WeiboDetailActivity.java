/*
 * Shows one Weibo post as the header of a list and pages its comments below it from the Weibo
 * comments API. onCreate reads the post from the intent, builds the header from it, then starts
 * LoadWeiboCommentTask, which fetches one page in the background; onPostExecute then creates or
 * fills WeiboCommentAdapter. The fields page and isRefresh are shared between the click handlers
 * and the task. The refresh button resets them, the footer row reuses them to fetch the next page,
 * and each successful load advances page. Other buttons open WeiboPostActivity or
 * WeiboImageShowActivity with the post or its picture URL.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.WeiboBean;
import com.jalterel.weichen.bean.WeiboCommentBean;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboDetailActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView weibo_detail_list;
	private WeiboBean mWeiboBean;
	private WeiboCommentAdapter weiboCommentAdapter;
	private Button weibo_comment_pinglun_btn;
	private Button weibo_comment_zhuanping_btn;
	/**
	 * Next comment page to request, starting at 1. onPostExecute raises it only after a non-null
	 * result, so a failed load asks for the same page again.
	 */
	private int page = 1;
	private View footerView;
	private ProgressBar progressBar;
	private TextView tvMore;
	/**
	 * Set by the refresh button and cleared by the next successful load, which first empties the
	 * adapter and then adds the new page.
	 */
	private boolean isRefresh = false;
	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	/**
	 * Screen density. initHeaderView picks the thumbnail picture at 1.0 or below and the medium
	 * picture above it.
	 */
	private float mDensity;
	/**
	 * Full-area loading view that holds tvLoadMsg. It is separate from the footer's progressBar,
	 * which is used when loading more.
	 */
	private View progress;
	private TextView tvLoadMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.weibo_detail);
		// The post must be set before findView, because initHeaderView reads it to build the list
		// header.
		mWeiboBean = (WeiboBean) getIntent().getSerializableExtra("extra_weibo");
		mDensity = Utils.getDensity(this);
		findView();
		// Without a network no task starts, and the loading view shows the no-signal text instead
		// of comments.
		if (NetUtil.checkNet(this)) {
			new LoadWeiboCommentTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_weibo_det);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.refresh_selector);
		btnRight.setOnClickListener(this);

		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		// 评论列表
		weibo_detail_list = (ListView) findViewById(R.id.lv_weibo_detail);
		weibo_detail_list.setOnItemClickListener(this);
		// The header takes list position 0, so comment rows sit at 1..count and the footer at
		// count+1, which onItemClick relies on.
		weibo_detail_list.addHeaderView(initHeaderView());
		// 添加底部，加载更多布局
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		footerView.setBackgroundDrawable(null);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		weibo_detail_list.addFooterView(footerView);

		// 转评
		weibo_comment_zhuanping_btn = (Button) findViewById(R.id.weibo_comment_zhuanping_btn);
		weibo_comment_zhuanping_btn.setOnClickListener(this);
		// 评论
		weibo_comment_pinglun_btn = (Button) findViewById(R.id.weibo_comment_pinglun_btn);
		weibo_comment_pinglun_btn.setOnClickListener(this);
	}

	private View initHeaderView() {

		// 在这组建ListView的头部
		View headView = LayoutInflater.from(this).inflate(R.layout.weibo_item,
				null);
		// 头像显示
		final ImageView ivHead = (ImageView) headView
				.findViewById(R.id.iv_weibo_head);
		// 微博文本
		TextView tvText = (TextView) headView.findViewById(R.id.tv_weibo_text);
		// 微博图片
		final ImageView ivImg = (ImageView) headView
				.findViewById(R.id.iv_weibo_img);
		ivImg.setOnClickListener(this);
		// 转发按钮
		Button btnRetweet = (Button) headView
				.findViewById(R.id.btn_weibo_retweet);
		// 评论按钮
		Button btnComment = (Button) headView
				.findViewById(R.id.btn_weibo_comment);
		// 发布时间
		TextView tvCreatedat = (TextView) headView
				.findViewById(R.id.tv_weibo_createdat);

		LinearLayout ll_weibo_content = (LinearLayout) headView
				.findViewById(R.id.ll_weibo_content);
		// 转发内容
		TextView tvRetweetText = (TextView) headView
				.findViewById(R.id.tv_weibo_retweet_text);

		// When the shown post is a retweet, the header keeps the outer post's text but takes
		// counts, time and pictures from the retweeted post.
		WeiboBean retweetWb = mWeiboBean.getRetweeted_status();

		String profile_image_url = mWeiboBean.getProfile_image_url();

		if (retweetWb == null) {
			ll_weibo_content.setBackgroundDrawable(null);
			tvText.setText(mWeiboBean.getText());
			tvRetweetText.setVisibility(View.GONE);
		} else {
			// Retweets get a framed background, with the retweeted post's "name:text" under the
			// outer text. Plain posts hide that line.
			ll_weibo_content.setBackgroundResource(R.drawable.weibo_bg);
			tvText.setText(mWeiboBean.getText());
			tvRetweetText.setVisibility(View.VISIBLE);
			tvRetweetText.setText(retweetWb.getScreen_name() + ":" + retweetWb.getText());
		}

		// 转发微博的外部监听
		btnRetweet.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnRetweet.setText(String.valueOf(retweetWb == null ? mWeiboBean
				.getReposts_count() : retweetWb.getReposts_count()));
		btnComment.setText(String.valueOf(retweetWb == null ? mWeiboBean
				.getComments_count() : retweetWb.getComments_count()));
		tvCreatedat
				.setText(retweetWb == null ? mWeiboBean.getCreated_at()
						: retweetWb.getCreated_at());

		ivHead.setTag(profile_image_url);

		// Avatar bytes carried by the bean are decoded and rounded with radius 4, and with no
		// bytes the default avatar is rounded the same way. If bytes are present but don't decode
		// to a bitmap, the image view is left as the layout set it.
		byte[] headImgArr = mWeiboBean.getHeadImg();
		if (headImgArr != null) {
			Bitmap headImg = Utils.Bytes2Bitmap(headImgArr);
			if (headImg != null) {
				headImg = Utils.toRoundCorner(headImg, 4);
				ivHead.setImageBitmap(headImg);
			}
		} else {
			Bitmap headBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_head_img);
			headBitmap = Utils.toRoundCorner(headBitmap, 4);
			ivHead.setImageBitmap(headBitmap);
		}

		String imageUrl = null;
		// 判断分辨率
		if (mDensity <= 1.0) {
			if (retweetWb == null) {
				imageUrl = mWeiboBean.getThumbnail_pic();
			} else {
				imageUrl = retweetWb.getThumbnail_pic();
			}
		} else {
			if (retweetWb == null) {
				imageUrl = mWeiboBean.getBmiddle_pic();
			} else {
				imageUrl = retweetWb.getBmiddle_pic();
			}
		}

		if (!Utils.isBlank(imageUrl)) {
			// tag_second holds the original-size URL that onClick passes to WeiboImageShowActivity
			// when the picture is tapped.
			ivImg.setTag(R.id.tag_first, imageUrl);
			ivImg.setTag(R.id.tag_second, retweetWb == null ? mWeiboBean
					.getOriginal_pic() : retweetWb.getOriginal_pic());
			// A cached drawable is returned at once and shown below. Otherwise the view is
			// cleared, and the callback sets the picture when it arrives.
			Drawable cacheDrawable = AsyncImageLoader.getInstance()
					.loadDrawable(imageUrl, FileUtil.getHeadTmpDir(),
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										ivImg.setImageDrawable(imageDrawable);
									}
								}
							});
			if (cacheDrawable != null) {
				ivImg.setImageDrawable(cacheDrawable);
			} else {
				ivImg.setImageDrawable(null);
			}
		} else {
			ivImg.setImageDrawable(null);
		}

		return headView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;

		case R.id.btnRight:
			progress.setVisibility(View.VISIBLE);
			// A refresh restarts from page 1 and sets isRefresh, so the next result replaces the
			// list instead of being appended to it.
			page = 1;
			isRefresh = true;
			// Without a network the loading view stays visible and shows the no-signal message.
			if (NetUtil.checkNet(this)) {
				new LoadWeiboCommentTask().execute();
			} else {
				tvLoadMsg.setText(R.string.NoSignalException);
			}
			break;

		// The bottom-bar pinglun button and the header comment button both open WeiboPostActivity
		// with type 2 and the outer post. The zhuanping button and the header retweet button use
		// type 1.
		case R.id.weibo_comment_pinglun_btn:

			Intent pinglun_intent = new Intent(this, WeiboPostActivity.class);
			pinglun_intent.putExtra("extra_weibo_post_type", 2);
			pinglun_intent.putExtra("extra_weibo", mWeiboBean);
			startActivity(pinglun_intent);
			break;

		case R.id.weibo_comment_zhuanping_btn:

			Intent zhuanping_intent = new Intent(this, WeiboPostActivity.class);
			zhuanping_intent.putExtra("extra_weibo_post_type", 1);
			zhuanping_intent.putExtra("extra_weibo", mWeiboBean);
			startActivity(zhuanping_intent);

			break;
		// The tapped view is the header picture, whose tag_second was set in initHeaderView. With
		// no picture URL that tag was never set, so null is passed on.
		case R.id.iv_weibo_img:
			Intent iv_weibo_image_intent = new Intent(this,
					WeiboImageShowActivity.class);// 微博图片大图显示 在这里Activity
			iv_weibo_image_intent.putExtra("extra_weibo_original_pic",
					(String) v.getTag(R.id.tag_second));

			startActivity(iv_weibo_image_intent);

			break;

		case R.id.btn_weibo_comment:
			Intent pinglun_intent_item = new Intent(this,
					WeiboPostActivity.class);
			pinglun_intent_item.putExtra("extra_weibo_post_type", 2);

			pinglun_intent_item.putExtra("extra_weibo", mWeiboBean);
			startActivity(pinglun_intent_item);
			break;

		case R.id.btn_weibo_retweet:
			Intent zhuanping_intent_item = new Intent(this,
					WeiboPostActivity.class);
			zhuanping_intent_item.putExtra("extra_weibo_post_type", 1);
			zhuanping_intent_item.putExtra("extra_weibo", mWeiboBean);
			startActivity(zhuanping_intent_item);
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footer check: with 20 comments loaded, rows are positions 1..20 and the footer is 21, so
		// only position 21 loads more. Clicks on the header or on comment rows do nothing here.
		if (position == weiboCommentAdapter.getCount() + 1) {
			if (NetUtil.checkNet(this)) {
				// The footer shows its spinner and loading text until onPostExecute restores the
				// load-more text.
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
				new LoadWeiboCommentTask().execute();
			} else {
				progressBar.setVisibility(View.GONE);
				tvMore.setText(R.string.load_more);
				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Loads one page of comments for the shown post. It returns null on any of the three caught
	 * errors, which onPostExecute treats as nothing to add.
	 */
	class LoadWeiboCommentTask extends
			AsyncTask<Integer, Void, List<WeiboCommentBean>> {

		@Override
		protected List<WeiboCommentBean> doInBackground(Integer... params) {
			// The shared Weibo instance is configured again on each run and given an access token
			// rebuilt from the stored preferences.
			Weibo mweibo = Weibo.getInstance();
			mweibo.setupConsumerConfig("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET");

			AccessToken accessToken = new AccessToken(
					SharedPref.getWeiboAccessToken(WeiboDetailActivity.this),
					"YOUR_WEIBO_APP_SECRET");
			accessToken.setExpiresIn(SharedPref
					.getWeiboExpiresIn(WeiboDetailActivity.this));
			mweibo.setAccessToken(accessToken);

			// Sends the post id, 20 comments per page, and the value of page as it stands when the
			// background work runs.
			WeiboParameters bundle = new WeiboParameters();
			bundle.add("source", Weibo.getAppKey());
			bundle.add("id", String.valueOf(mWeiboBean.getId()));
			bundle.add("count", "20");
			bundle.add("page", String.valueOf(page));
			String wangyuexin;
			try {
				wangyuexin = mweibo.request(WeiboDetailActivity.this,
						"https://api.weibo.com/2/comments/show.json", bundle, "GET",
						mweibo.getAccessToken());

				// Only the response's "comments" array is used, and WeiboCommentBean.constractList
				// turns it into beans.
				JSONObject wangyuexin_test = new JSONObject(wangyuexin);
				JSONArray comments_jsonarray = wangyuexin_test
						.getJSONArray("comments");
				return WeiboCommentBean.constractList(comments_jsonarray);
			} catch (WeiboException e) {
				// Errors are reported to analytics rather than shown to the user, and control
				// falls through to return null.
				MobclickAgent.reportError(WeiboDetailActivity.this,
						Utils.getExceptionInfo(e));
			} catch (JSONException e) {
				MobclickAgent.reportError(WeiboDetailActivity.this,
						Utils.getExceptionInfo(e));
			} catch (SystemException e) {
				MobclickAgent.reportError(WeiboDetailActivity.this,
						Utils.getExceptionInfo(e));
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<WeiboCommentBean> result) {
			super.onPostExecute(result);
			// Both loading indicators are reset whatever the result, so a failed load leaves the
			// list as it was, with the footer ready for another try.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (result != null) {
				// The first successful result becomes the adapter's own list. Later results are
				// appended to it, or replace its contents after a refresh.
				if (weiboCommentAdapter == null) {
					weiboCommentAdapter = new WeiboCommentAdapter(
							WeiboDetailActivity.this, result);
					weibo_detail_list.setAdapter(weiboCommentAdapter);
				} else {
					if (isRefresh) {
						weiboCommentAdapter.clear();
						isRefresh = false;
					}
					weiboCommentAdapter.add(result);
				}
				page++;
			}
		}
	}

	/**
	 * Backs the comment rows with the list it was given. add and clear change that same list and
	 * notify the list view each time.
	 */
	class WeiboCommentAdapter extends BaseAdapter {

		Context mContext;
		List<WeiboCommentBean> weiboCommentList;

		public WeiboCommentAdapter(Context context,
				List<WeiboCommentBean> weiboCommentList) {
			this.mContext = context;
			this.weiboCommentList = weiboCommentList;
		}

		@Override
		public int getCount() {
			return weiboCommentList.size();
		}

		@Override
		public Object getItem(int position) {
			return weiboCommentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void add(List<WeiboCommentBean> result) {
			weiboCommentList.addAll(result);
			notifyDataSetChanged();
		}

		public void clear() {
			weiboCommentList.clear();
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WeiboCommentBean weiboCommentBean = weiboCommentList.get(position);
			ViewHolder viewHolder;
			// Rows are reused: a new row is inflated only when the list passes no convertView, and
			// its ViewHolder keeps the three text views found once.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.profile_comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvNickName = (TextView) convertView
						.findViewById(R.id.tvNick);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tvDateTime);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvComment);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvNickName.setText(weiboCommentBean.getScreen_name());
			viewHolder.tvTime.setText(weiboCommentBean.getCreated_at());
			viewHolder.tvContent.setText(weiboCommentBean.getText());
			return convertView;
		}

		class ViewHolder {
			TextView tvNickName;
			TextView tvTime;
			TextView tvContent;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking follows the screen's resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
