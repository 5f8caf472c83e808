/*
 * Shows one schedule entry, taken from the serialized ScheduleBean in the launching intent, as a
 * header above a paged comment list, with a "want to" action and a share dialog. onCreate wires
 * the views once through findView; every onResume calls fillData, which resets the list and
 * adapter, fills the header from the bean and starts LoadScheduleCommentTask at page 1. The load
 * task and onItemClick share pageNo, totalPage, isLoad and totalComment: each successful load
 * advances pageNo, and the footer that loads more disappears once pageNo passes totalPage.
 * AddWantToTask posts the "want to" action, and the share buttons open ScheduleShareActivity with
 * a share type.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.jalterel.weichen.Constants;
import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.bean.ScheduleBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行程详情
 */
public class ScheduleDetailActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "ScheduleDetailActivity";

	private Button btnLeft, btnRight, btnComment;

	private ImageView ivTitle;

	private TextView tvTitle, tvTime,  tvContent;
	
	private LinearLayout llWantTo, llShare;
	
	private TextView tvWantTo, tvShare;

	/**
	 * progress is the full-screen loading view whose tvLoadMsg shows the no-network message;
	 * scheduleV and footerView are the list's header and footer.
	 */
	private View progress, scheduleV, footerView;

	private TextView tvLoadMsg, tvMore;
	
	private TextView tv_day, tv_month;

	private ProgressBar progressBar;

	// 存放评论数据的集合
	private List<CommentBean> commentList;

	ListView commentLV;

	ScheduleCommentAdapter commentAdapter;

	ScheduleBean scheduleBean;

	private ProgressDialog pd;
	
	// 分享站点dialog
	Dialog shareDialog;
	
	View dialogV;
	
	Button btnCancel, btnShareToWeibo, btnShareToQQ, btnShareToRenren;
	
	/**
	 * Next page to request: set to 1 in fillData and raised by one after each successful load, so
	 * after the first page with totalPage 3 it is 2.
	 */
	int pageNo = 1;

	/**
	 * True from onPreExecute until the end of onPostExecute, so footer taps made during a load
	 * start no second task.
	 */
	boolean isLoad = false;

	/**
	 * Taken from the last successful response only; until one arrives it is 0, so pageNo 1 already
	 * counts as past the last page.
	 */
	int totalPage;
	/**
	 * Running count of loaded comments shown on btnComment; reset to 0 whenever page 1 is loaded.
	 */
	private int totalComment;
	
	/**
	 * Copied from the bean in fillData and read by both background tasks.
	 */
	int scheduleId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_detail);
		// Must run before onResume, because fillData writes into the views that findView assigns.
		findView();

		// 将行程详情页加入到setting的管理中
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, so coming back from a comment or share screen reloads comments
		// from page 1.
		fillData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findView() {
		// 返回按钮
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		// logo
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_schedule_det);

		// 评论按钮
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.ic_edit_selector);
		btnRight.setOnClickListener(this);
		
		scheduleV = getLayoutInflater().inflate(R.layout.schedule_header, null);
		tv_month = (TextView) scheduleV.findViewById(R.id.schedule_month);
		tv_day = (TextView) scheduleV.findViewById(R.id.schedule_day);
		tvTitle = (TextView) scheduleV.findViewById(R.id.schedule_title);
		tvTime = (TextView) scheduleV.findViewById(R.id.schedule_date);
		tvContent = (TextView) scheduleV.findViewById(R.id.schedule_content);
		btnComment = (Button) scheduleV.findViewById(R.id.btn_comment);
		//加入想去，分享
		llWantTo = (LinearLayout) scheduleV.findViewById(R.id.llWantTo);
		llShare =  (LinearLayout) scheduleV.findViewById(R.id.llShare);
		llWantTo.setOnClickListener(this);
		llShare.setOnClickListener(this);
		tvWantTo = (TextView) scheduleV.findViewById(R.id.tvWantTo);
		tvShare = (TextView) scheduleV.findViewById(R.id.tvShare);
		
		commentLV = (ListView) findViewById(R.id.schedule_comment_list);
		// The header takes list position 0, shifting every comment position by one; header and
		// footer are added here, before fillData calls setAdapter, as older ListView versions
		// require.
		commentLV.addHeaderView(scheduleV);
		// 初始化listView頁腳資訊
		footerView = LayoutInflater.from(this)
				.inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		// The footer is a list row, so its taps arrive in onItemClick rather than through a click
		// listener.
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		commentLV.addFooterView(footerView);
		// 点击页脚，加载更多
		commentLV.setOnItemClickListener(this);
		
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		
		//分享dialog
		dialogV = getLayoutInflater().inflate(
				R.layout.share_dialog, null);
		btnShareToWeibo = (Button) dialogV.findViewById(R.id.btnShareToWeibo);
		btnShareToQQ = (Button) dialogV.findViewById(R.id.btnShareToQQ);
		btnShareToRenren = (Button) dialogV.findViewById(R.id.btnShareToRenren);
		btnCancel = (Button) dialogV.findViewById(R.id.dialog_cancel);
		
		btnShareToWeibo.setOnClickListener(this);
		btnShareToQQ.setOnClickListener(this);
		btnShareToRenren.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Built once around dialogV; its buttons report to onClick, which dismisses the dialog
		// before acting.
		shareDialog = createShareDialog();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
			
		case R.id.btnRight:
			// 跳转至评论页面
			Intent intent = new Intent(this, CommentActivity.class);
			// Passes the schedule id and the fixed value 3, the same extras that onItemClick sends
			// with a chosen comment.
			intent.putExtra("intent_data", scheduleBean.getId());
			intent.putExtra("intent_sec_data", 3);
			startActivity(intent);
			break;
			case R.id.llWantTo: {
				// 想去
				if (NetUtil.checkNet(this)) {
					if (pd == null) {
						pd = new ProgressDialog(this);
						pd.setMessage("正在添加想去...");
					}
					pd.show();
					new AddWantToTask().execute();
				} else {
					Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG)
							.show();
				}
			}
				break;
			case R.id.llShare:
				shareDialog.show();
				break;
			case R.id.btnShareToWeibo:
				// 分享本行程至微博
				shareDialog.dismiss();
				// The shown count is the bean's stored share count plus one; the bean itself is
				// not updated, so repeated shares show the same number.
				tvShare.setText(String.valueOf(Integer.parseInt(scheduleBean.getShareCount()) + 1));
				Intent weiboIntent = new Intent(ScheduleDetailActivity.this,
						ScheduleShareActivity.class);
				weiboIntent.putExtra("intent_data", scheduleBean);
				// Share type 1 is Weibo, 2 is QQ and 3 is Renren, matching the three share
				// buttons.
				weiboIntent.putExtra("extra_share_type", 1);
				startActivity(weiboIntent);
				break;
			case R.id.btnShareToQQ:
				// 分享至QQ
				shareDialog.dismiss();
				tvShare.setText(String.valueOf(Integer.parseInt(scheduleBean.getShareCount()) + 1));
				Intent qqIntent = new Intent(ScheduleDetailActivity.this,
						ScheduleShareActivity.class);
				qqIntent.putExtra("intent_data", scheduleBean);
				qqIntent.putExtra("extra_share_type", 2);
				startActivity(qqIntent);
				break;
			case R.id.btnShareToRenren:
				// 分享至人人网
				shareDialog.dismiss();
				tvShare.setText(String.valueOf(Integer.parseInt(scheduleBean.getShareCount()) + 1));
				Intent renrenIntent = new Intent(ScheduleDetailActivity.this,
						ScheduleShareActivity.class);
				renrenIntent.putExtra("intent_data", scheduleBean);
				renrenIntent.putExtra("extra_share_type", 3);
				startActivity(renrenIntent);
				break;
			case R.id.dialog_cancel:
				shareDialog.dismiss();
				break;
		}
	}
	
	/**
	 * 显示分享站点dialog
	 */
	private Dialog createShareDialog() {
		// Uses the shared dialogV, so this method must run after the dialog buttons have been
		// looked up.
		Dialog customWindow = new Dialog(this, R.style.dialog);
		customWindow.setContentView(dialogV);
		customWindow.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return customWindow;
	}

	private void fillData() {
		// 加载评论
		//这里是应该是要重新设置的
		commentList = new ArrayList<CommentBean>();
		commentAdapter = new ScheduleCommentAdapter(this, commentList);
		commentLV.setAdapter(commentAdapter);
		
		scheduleBean = (ScheduleBean) getIntent().getSerializableExtra("intent_data");
		if(scheduleBean!=null){
			scheduleId= scheduleBean.getId();
			tvTitle.setText(scheduleBean.getSubject());
			String time = scheduleBean.getStartTime();
			if (!Utils.isBlank(time)) {
				// Keeps only the text before the first space, so a start time of the form "date
				// time" is shown as its date part.
				String[] times = time.split("\\ ");
				int tlen = times.length;
				if(tlen>0){
					time=times[0];
				}
			}
			tvTime.setText(getString(R.string.datetime)+time);
			tvContent.setText(getString(R.string.address)+scheduleBean.getAddress());
			String dataString = scheduleBean.getStartTime();
			if (!Utils.isBlank(dataString)) {
				Log.i(TAG, dataString);
				Calendar date = Calendar.getInstance();
				// Calendar.MONTH is zero-based and indexes Constants.MONTHS directly, so the first
				// month reads MONTHS[0].
				date.setTime(Utils.stringToDate(dataString));
				tv_month.setText(Constants.MONTHS[date.get(Calendar.MONTH)].toUpperCase());
				int day = date.get(Calendar.DAY_OF_MONTH);
				tv_day.setText(Utils.transferDay(day));
			}
			// The counts are stored as strings and set as text unchanged.
			tvWantTo.setText(scheduleBean.getWantToCount());
			tvShare.setText(scheduleBean.getShareCount());
			
		}
		
		// Without a network only the loading message changes; no task starts and the list stays
		// empty.
		if (NetUtil.checkNet(this)) {
			pageNo = 1;
			new LoadScheduleCommentTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
		}
	}

	/**
	 * 当点击评论列表时
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Row positions are header 0, comments 1 to count and footer count + 1; with 5 comments
		// the footer is position 6.
		if (position == commentAdapter.getCount() + 1) {
			if (!isLoad) {
				// pageNo past totalPage means every page has already been loaded.
				if (pageNo > totalPage) {
					Toast.makeText(this, R.string.last_page, Toast.LENGTH_LONG)
							.show();
				} else {
					if (NetUtil.checkNet(this)) {
						progressBar.setVisibility(View.VISIBLE);
						tvMore.setText(R.string.loading);
						new LoadScheduleCommentTask().execute();
					} else {
						progressBar.setVisibility(View.GONE);
						tvMore.setText(R.string.load_more);
						Toast.makeText(this, R.string.NoSignalException,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} else if (position > 0) {
			// 跳转至评论页面（位置0为头部视图）
			Intent intent = new Intent(this, CommentActivity.class);
			//这里返回评论
			intent.putExtra("intent_comment", (CommentBean)commentAdapter.getItem(position - 1));
			// position - 1 above turns the list position into an adapter index, skipping the
			// header.
			intent.putExtra("intent_data", scheduleBean.getId());
			intent.putExtra("intent_sec_data", 3);
			startActivity(intent);
		}
	}
	
	/**
	 * 添加想去task
	 * 
	 */
	class AddWantToTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			// 获取接口JSON对象
			try {
				// A SystemException leaves result null, which onPostExecute reports as a failed
				// request.
				result = new ProtocolHelper(ScheduleDetailActivity.this).addStatistics(scheduleId);				
			} catch (SystemException e) {
				// 捕捉异常信息
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// pd was created and shown in onClick before this task started; it is closed whatever
			// the outcome.
			if (pd != null) {
				pd.dismiss();
			}
			if (result != null) {
				try {
					String result_code = result.getString("result");
					// Code "1" means added, "8" already added and "0" failed; any other code shows
					// no message.
					if (result_code.equals("1")) {
						Toast.makeText(ScheduleDetailActivity.this, "添加想去成功", Toast.LENGTH_LONG).show();
						// Like the share count, this shows the bean's stored count plus one
						// without changing the bean.
						tvWantTo.setText(String.valueOf(Integer.parseInt(scheduleBean.getWantToCount()) + 1));
					} else if (result_code.equals("8")) {
						Toast.makeText(ScheduleDetailActivity.this, "您已添加过了", Toast.LENGTH_LONG).show();
					} else if (result_code.equals("0")) {
						Toast.makeText(ScheduleDetailActivity.this, "添加失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(ScheduleDetailActivity.this, "请求失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * 评论列表加载task
	 * 
	 */
	class LoadScheduleCommentTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			isLoad = true;
			// The first page resets the total, shows the full loading view and empties the list
			// that the adapter holds by reference.
			if (pageNo == 1) {
				totalComment = 0;
				progress.setVisibility(View.VISIBLE);
				commentList.clear();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			// 获取接口JSON对象
			try {
				// Requests page pageNo for scheduleId with the fixed third argument 3; failures go
				// to MobclickAgent and leave result null.
				result = new ProtocolHelper(ScheduleDetailActivity.this).listLeaveWord(scheduleId, pageNo, 3);
			} catch (SystemException e) {
				// 捕捉异常信息
				MobclickAgent.reportError(ScheduleDetailActivity.this,
						Utils.getExceptionInfo(e));
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Both loading indicators are hidden and the footer text reset on every outcome,
			// success or not.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (result != null) {
				try {
					String result_code = result.getString("result");
					if (result_code.equals("1")) {
						// totalPage changes only when the code is "1"; on other outcomes it keeps
						// its earlier value.
						totalPage = result.getInt("totalPage");
						List<CommentBean> commentBeans = CommentBean
								.constractList(result.getJSONArray("value"));
						final int commSize = commentBeans.size();
						if (commentAdapter == null) {
							commentAdapter = new ScheduleCommentAdapter(ScheduleDetailActivity.this, commentBeans);
							commentLV.setAdapter(commentAdapter);
							totalComment = commSize;
							ScheduleDetailActivity.this.pageNo = 1;
						} else {
							totalComment += commSize;
							// Appends to the adapter's list and refreshes the rows, keeping the
							// comments already shown.
							commentAdapter.add(commentBeans);
						}
						btnComment.setText(totalComment + "");
						// Advanced only on success, so a failed load leaves pageNo unchanged and
						// the next footer tap asks for the same page again.
						ScheduleDetailActivity.this.pageNo++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SystemException e) {
					e.printStackTrace();
				}
			}
			// With totalPage 2, the second successful load sets pageNo to 3 and the footer is
			// hidden.
			if (pageNo > totalPage) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
			// Cleared last, after the list and footer are updated, so a new load can only start
			// once this one has finished.
			isLoad = false;
		}
	}

	 /**
	  * Holds the comment list by reference, so the clear in onPreExecute and the appends in add
	  * act on the same list.
	  */
	 class ScheduleCommentAdapter extends BaseAdapter{

		Context mContext;
	
		 List<CommentBean> scheduleCommentBeans;
		
		public ScheduleCommentAdapter(Context context, List<CommentBean> scheduleCommentBeans) {
			mContext = context;
			this.scheduleCommentBeans = scheduleCommentBeans;
		}
		
		/**
		 * Appends a page of comments and notifies the list so the new rows are drawn.
		 */
		public void add(List<CommentBean> commentBeans) {
			scheduleCommentBeans.addAll(commentBeans);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return scheduleCommentBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return scheduleCommentBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row index, as no comment id is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentBean scheduleCommentBean = scheduleCommentBeans.get(position);
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
			// only once per new row.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvNickName = (TextView) convertView.findViewById(R.id.tvNick);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvComment);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tvNickName.setText(scheduleCommentBean.getAuthor());
			viewHolder.tvTime.setText(scheduleCommentBean.getCreatedAt());
			viewHolder.tvContent.setText(scheduleCommentBean.getContent());
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tvNickName,tvTime,tvContent;
		}
		
	}
}
