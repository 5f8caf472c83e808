/*
 * Shows a paged list of schedule entries from the server, loading page 1 on creation and further
 * pages when the footer row is tapped. LoadScheduleTask asks ProtocolHelper for the current
 * pageNo, appends the returned beans to the list shared with ScheduleAdapter, records totalPage
 * and advances pageNo. The footer hides once pageNo passes totalPage. The isLoad flag is set in
 * onPreExecute and cleared at the end of onPostExecute, so footer taps cannot start a second load
 * while one is running. Tapping an entry opens ScheduleDetailActivity with that bean.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.jalterel.weichen.Constants;
import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.ScheduleBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 日程
 */

public class ScheduleActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private Button btnLeft;
	private ImageView ivTitle;
	private Button btnRight;
	private ListView lvSchedule;
	private TextView tvMore;
	private TextView tvLoadMsg;
	private ProgressBar progressBar;
	private View footerView;
	private View progress;
	/**
	 * Next page to request, starting at 1; it is incremented only after a page loads successfully.
	 */
	private int pageNo = 1;
	/**
	 * Page count from the server, 0 until the first success; so if the first load fails, pageNo 1
	 * > totalPage 0 and the footer is hidden.
	 */
	private int totalPage;
	private ScheduleAdapter scheduleAdapter;
	/**
	 * Shared by reference with the adapter: tasks add to this list and then call
	 * notifyDataSetChanged.
	 */
	private List<ScheduleBean> scheduleBeans;
	/**
	 * True from onPreExecute to the end of onPostExecute; footer taps are ignored meanwhile.
	 */
	private boolean isLoad = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		findView();
		initData();
		// Without a network the message goes into the progress view, which stays visible because
		// only onPostExecute hides it.
		if(NetUtil.checkNet(this)){
			new LoadScheduleTask().execute();
		}else{
			tvLoadMsg.setText(R.string.NoSignalException);
		}
		((StarappApplication) this.getApplicationContext()).addActivity(this);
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
		
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		ivTitle = (ImageView)findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_schedule);
		
		btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.GONE);
		
		lvSchedule = (ListView)findViewById(R.id.schedule_list);
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView)progress.findViewById(R.id.tvLoadMsg);
		
		lvSchedule.setOnItemClickListener(this);
		
		// findView runs before initData, so the footer is added before setAdapter, which older
		// ListView versions require.
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar)footerView.findViewById(R.id.progressBar);
		tvMore = (TextView)footerView.findViewById(R.id.tvMore);
		lvSchedule.addFooterView(footerView);
		
	}
	
	private void initData(){
		scheduleBeans = new ArrayList<ScheduleBean>();
		scheduleAdapter = new ScheduleAdapter(this, scheduleBeans);
		lvSchedule.setAdapter(scheduleAdapter);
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
	
	/**
	 * 日程适配器
	 */
	public class ScheduleAdapter extends BaseAdapter {

		private List<ScheduleBean> sbList;
		private Context mContext;
		
		public ScheduleAdapter(Context context, List<ScheduleBean> result){
			mContext = context;
			sbList = result;
		}
		
		@Override
		public int getCount() {
			return sbList.size();
		}

		@Override
		public Object getItem(int position) {
			return sbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public List<ScheduleBean> getSbList() {
			return sbList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ScheduleBean scheduleBean = sbList.get(position);
			ViewHolder viewHolder;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder tag so findViewById runs once per row view.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.schedule_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tv_month = (TextView)convertView.findViewById(R.id.schedule_month);
				viewHolder.tv_day = (TextView)convertView.findViewById(R.id.schedule_day);
				viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.schedule_title);
				viewHolder.tvTime = (TextView)convertView.findViewById(R.id.schedule_date);
				viewHolder.tvContent = (TextView)convertView.findViewById(R.id.schedule_content);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			viewHolder.tvTitle.setText(scheduleBean.getSubject());
			// Only the first ten characters of the start time are shown after the date label.
			viewHolder.tvTime.setText(new StringBuilder(mContext.getString(R.string.datetime)).append(scheduleBean.getStartTime().substring(0, 10)).toString());
			viewHolder.tvContent.setText(new StringBuilder(mContext.getString(R.string.address)).append(scheduleBean.getAddress()).toString());
			String dataString = scheduleBean.getStartTime();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(Utils.stringToDate(dataString));
			// Calendar.MONTH is zero-based, so it indexes Constants.MONTHS directly: January gives
			// index 0.
			viewHolder.tv_month.setText(Constants.MONTHS[ calendar.get(Calendar.MONTH)].toUpperCase());
			int day = calendar.get(Calendar.DATE);
			viewHolder.tv_day.setText(Utils.transferDay(day));
			return convertView;
		}
		
		class ViewHolder{
			TextView tv_month;
			TextView tv_day;
			TextView tvTitle;
			TextView tvTime;
			TextView tvContent;
		}
		
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The footer is the row after the last entry, so its position equals getCount(); with 20
		// entries, position 20 is the footer and 0 to 19 are entries.
		if(position == scheduleAdapter.getCount()){
			if(!isLoad){
				// pageNo > totalPage means every page has been fetched: after loading page 3 of 3,
				// pageNo is 4.
				if(pageNo > totalPage ){
					Toast.makeText(this, R.string.last_page, Toast.LENGTH_LONG).show();
				}else{
					if(NetUtil.checkNet(this)){
						// The spinner and "loading" text show on the footer until onPostExecute
						// resets them.
						progressBar.setVisibility(View.VISIBLE);
						tvMore.setText(R.string.loading);
						new LoadScheduleTask().execute();
					}else{
						progressBar.setVisibility(View.GONE);
						tvMore.setText(R.string.load_more);
						Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
					}
				}
			}
		}else if(position >= 0){
			// Other rows are entries; the bean is passed under "intent_data" for the detail screen
			// to read.
			ScheduleBean bean = (ScheduleBean)scheduleAdapter.getItem(position);
			Intent scheduleBeanIntent = new Intent(ScheduleActivity.this, ScheduleDetailActivity.class);
			scheduleBeanIntent.putExtra("intent_data", bean);
			ScheduleActivity.this.startActivity(scheduleBeanIntent);
		}
		
	}
	
	/**
	 * 加载日程
	 *
	 */
	class LoadScheduleTask extends AsyncTask<Void, Void, JSONObject>{

		String error_code = "";
		@Override
		protected void onPreExecute() {
			isLoad = true;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject jObject = null;
			try {
				jObject = new ProtocolHelper(ScheduleActivity.this).getSchedules(pageNo);
			} catch (SystemException e) {
				error_code = e.getMessage();
				MobclickAgent.reportError(ScheduleActivity.this, Utils.getExceptionInfo(e));
			}
			return jObject;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Both the full-screen progress view and the footer spinner are reset whatever the
			// outcome.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if(result != null){
				try {
					String result_code = result.getString("result");
					//成功
					if(result_code.equals("1")){
						// totalPage is refreshed from each successful response before pageNo
						// advances.
						totalPage = result.getInt("totalPage");
						scheduleBeans.addAll(ScheduleBean.constractList(result.getJSONArray("value")));
						scheduleAdapter.notifyDataSetChanged();
						pageNo++;
					}
					//该帐号已在其他设备登录
					else if(result_code.equals("2")){
						Toast.makeText(ScheduleActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
						// Opens the login screen on top; this activity is not finished.
						startActivity( new Intent(ScheduleActivity.this ,LoginActivity.class));
					}
					//该帐号已被冻结
					else if(result_code.equals("-2")){
						Toast.makeText(ScheduleActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(ScheduleActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ScheduleActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
				}
			}else{
				Toast.makeText(ScheduleActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
			}
			//如果页码大于总页码 则隐藏footer
			if(pageNo > totalPage){
				footerView.setVisibility(View.GONE);
			}
			// Cleared last, so a footer tap can start the next load only after this result has
			// been handled.
			isLoad = false;
		}
		
	}
	
	
}
