/*
 * Shows one fan-wall comment at the top of the screen and pages through its replies in a list
 * below it. onResume fills the header from the comment passed in the launching intent. When the
 * network is up, it then starts FanWallDetailTask for page 1, and tapping the list footer starts
 * the same task for the next page. The task and the click handlers share pageIndex, pageSum and
 * isLoad: the task clears the list only when pageIndex is 1, appends each page it receives, and
 * advances pageIndex on success. The right title button opens CommentActivity for the shown
 * comment.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FanWallDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button btnLeft, btnRight;
	private ImageView ivTitle;
	private ListView lvWallDetail;
	private ArrayList<CommentBean> wallList;
	private FanWallDetailAdapter wallDetailAdapter;
	private View progress, footerView;
	private TextView tvLoadMsg, tvMore;
	private ProgressBar progressBar;
	// 任务执行的页码
	private int pageIndex = 1;
	// 总的页码
	private int pageSum;
	/**
	 * True from a task's onPreExecute until its onPostExecute; while it is set, footer taps do not
	 * start a second task.
	 */
	private boolean isLoad;
	// 父评论
	private CommentBean commentBean;
	
	private ImageView ivHeaderHeadImg;
	private TextView tvHeaderName, tvHeaderContent, tvHeaderTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fanwall_detail);
		// The parent comment must arrive as the serializable "intent_data" extra, because
		// fillData, onClick and the task all read it.
		commentBean = (CommentBean) getIntent().getSerializableExtra("intent_data");
		findView();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, not only on create, so coming back from CommentActivity resets to
		// page 1 and reloads the replies.
		fillData();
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
		ivTitle.setImageResource(R.drawable.title_fanwall_det);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setBackgroundResource(R.drawable.ic_edit_selector);
		
		ivHeaderHeadImg = (ImageView) findViewById(R.id.iv_head_img);
		tvHeaderName = (TextView) findViewById(R.id.tv_name);
		tvHeaderContent = (TextView) findViewById(R.id.tv_content);
		tvHeaderTime = (TextView) findViewById(R.id.tv_time);
		
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		lvWallDetail = (ListView) findViewById(R.id.lvWallDetail);
		wallList = new ArrayList<CommentBean>();
		wallDetailAdapter = new FanWallDetailAdapter(wallList);
		lvWallDetail.setAdapter(wallDetailAdapter);
		lvWallDetail.setOnItemClickListener(this);
		// 加载更多
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		// No header views are added to the list, so the footer sits at the position equal to the
		// adapter's count; onItemClick uses that to recognise a footer tap.
		lvWallDetail.addFooterView(footerView);
	}

	private void fillData() {
		tvHeaderName.setText(commentBean.getAuthor());
		tvHeaderContent.setText(commentBean.getContent());
		tvHeaderTime.setText(commentBean.getCreatedAt());
		
		if(!Utils.isBlank(commentBean.getHeadImage())){
			// A non-null return is drawn at once with rounded corners; otherwise the default
			// avatar shows, and the callback replaces it if it later delivers a drawable.
			Drawable d = AsyncImageLoader.getInstance().loadDrawable(commentBean.getPath() + commentBean.getHeadImage(),FileUtil.getHeadTmpDir(),new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					if(imageDrawable != null){
						ivHeaderHeadImg.setImageBitmap(Utils.getRoundCornerBitmapWithPic(imageDrawable, 0.15f));
					}
				}
			});
			if(d != null){
				ivHeaderHeadImg.setImageBitmap(Utils.getRoundCornerBitmapWithPic(d, 0.15f));
			} else {
				ivHeaderHeadImg.setImageResource(R.drawable.ic_default_avatar);
			}
		} else {
			ivHeaderHeadImg.setImageResource(R.drawable.ic_default_avatar);
		}
		
		if (NetUtil.checkNet(this)) {
			// Resetting to 1 makes the task clear wallList before appending, so the list holds
			// fresh data instead of repeating pages already shown.
			pageIndex = 1;
			new FanWallDetailTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("intent_comment", commentBean);
			intent.putExtra("intent_data", commentBean.getId());
			intent.putExtra("intent_sec_data", 4);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == wallDetailAdapter.getCount() && !isLoad) {
			// pageSum stays 0 until a response carries totalPage, so a footer tap before any
			// success shows the last-page toast. With totalPage 3, taps load pages 2 and 3; after
			// that pageIndex is 4 and the toast shows.
			if (pageIndex > pageSum) {
				Toast.makeText(this, R.string.last_page, Toast.LENGTH_LONG).show();
			} else if (NetUtil.checkNet(this)) {
				progressBar.setVisibility(View.VISIBLE);
				tvMore.setText(R.string.loading);
				new FanWallDetailTask().execute();
			} else {
				progressBar.setVisibility(View.GONE);
				tvMore.setText(R.string.load_more);
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Wraps the same wallList instance that the activity fills, so the task's addAll plus
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private class FanWallDetailAdapter extends BaseAdapter {
		// 适配器列表
		private List<CommentBean> wallList;

		public FanWallDetailAdapter(List<CommentBean> wallList) {
			this.wallList = wallList;
		}

		public int getCount() {
			return wallList.size();
		}

		public Object getItem(int position) {
			return wallList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentBean commBean = wallList.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.fanwall_detail_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final String headImgUrl = commBean.getPath() + commBean.getHeadImage();
			if (headImgUrl != null && !"".equals(headImgUrl)) {
				// Tagging the image view with its URL lets the callback find the view still meant
				// for that URL; if the row has been recycled for another comment, the tag no
				// longer matches and the late image is dropped.
				viewHolder.ivHeadImg.setTag(headImgUrl);
				Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(headImgUrl, FileUtil.getHeadTmpDir(), new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView ivPhoto = (ImageView) lvWallDetail.findViewWithTag(imageUrl);
						if (ivPhoto != null && imageDrawable != null) {
							ivPhoto.setImageBitmap(Utils.getRoundCornerBitmapWithPic(imageDrawable, 0.15f));
						}
					}
				});
				if (cacheDrawable != null) {
					viewHolder.ivHeadImg.setImageBitmap(Utils.getRoundCornerBitmapWithPic(cacheDrawable, 0.15f));
				} else {
					viewHolder.ivHeadImg.setImageResource(R.drawable.ic_default_avatar);
				}
			} else {
				viewHolder.ivHeadImg.setImageResource(R.drawable.ic_default_avatar);
			}
			viewHolder.tvName.setText(commBean.getAuthor());
			String time =  commBean.getCreatedAt();
			viewHolder.tvTime.setText(time);
			viewHolder.tvContent.setText(commBean.getContent());
			return convertView;
		}

		class ViewHolder {
			ImageView ivHeadImg;
			TextView tvName;
			TextView tvTime;
			TextView tvContent;
		}

	}

	/**
	 * 向服务器提交的查询一级评论详情的数据（粉丝墙）
	 * 
	 */
	class FanWallDetailTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			isLoad = true;
			// Page 1 means a fresh load, so the full-screen progress view is shown and old replies
			// are removed; later pages keep the list and use the footer's spinner.
			if (pageIndex == 1) {
				progress.setVisibility(View.VISIBLE);
				wallList.clear();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// Any exception is reported to the analytics service and becomes a null result,
				// which onPostExecute treats as nothing to add.
				object = new ProtocolHelper(FanWallDetailActivity.this).listLeaveWordByParent(commentBean.getId(), pageIndex);
			} catch (Exception e) {
				MobclickAgent.reportError(FanWallDetailActivity.this, Utils.getExceptionInfo(e));
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Every outcome, including a null result, clears isLoad and resets both progress
			// indicators so the footer can be tapped again.
			isLoad = false;
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (result != null) {
				try {
					if (result.getString("result").equals("1")) {
						// 更新总的页数
						if (result.has("totalPage")) {
							// totalPage is optional; when it is absent, the previous pageSum is
							// kept.
							pageSum = result.getInt("totalPage");
						}
						List<CommentBean> commList = CommentBean.constractList(result.getJSONArray("value"));
						wallList.addAll(commList);
						wallDetailAdapter.notifyDataSetChanged();
						// Advanced only after a successful page, so a failed or rejected request
						// leaves pageIndex on the same page for the next tap.
						pageIndex++;
					} else if (result.getString("result").equals("2")) {
						// Result "2" says the account has logged in on another device and opens
						// the login screen; "-2" reports a frozen account. Other codes change
						// nothing but the indicators.
						Toast.makeText(FanWallDetailActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
						startActivity(new Intent(FanWallDetailActivity.this, LoginActivity.class));
					} else if (result.getString("result").equals("-2")) {
						Toast.makeText(FanWallDetailActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// A malformed response, such as one missing "result" or "value", lands here
					// with a failure toast; replies appended earlier stay in the list.
					Toast.makeText(FanWallDetailActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
			}
			// Hides the footer once every page is loaded: with totalPage 2, after page 2 succeeds
			// pageIndex becomes 3, and 3 > 2 hides it.
			if (pageIndex > pageSum) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}
}
