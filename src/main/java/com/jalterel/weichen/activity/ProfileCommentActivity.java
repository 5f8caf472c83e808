/*
 * Shows two paged lists of comments, the user's own comments and replies to them, each filtered by
 * a comment type picked from a popup. Loads run in AsyncTasks that call ProtocolHelper; their
 * onPostExecute either builds a ProfileCommentAdapter or appends to it, advances the page counter
 * and hides the list footer once the counter passes the server's totalPage. The activity shares
 * its state across methods: loadComment resets type and the page counters before it starts a task,
 * isAllComment picks which list and task are used, and loadTask holds the running load. In edit
 * mode, rows of the own-comments list are selected by id, and DeleteCommentTask sends the selected
 * ids and then drops those rows locally.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCommentActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private static final String TAG = "ProfileCommentActivity";

	/**
	 * Type codes passed as the type argument to the ProtocolHelper list requests; COMMENT_TYPE_ALL
	 * (-1) is the default for both type and currentType.
	 */
	private static final int COMMENT_TYPE_MURMUR = 1;
	private static final int COMMENT_TYPE_GALLERY = 2;
	private static final int COMMENT_TYPE_SCHEDULE = 3;
	private static final int COMMENT_TYPE_WALL = 4;
	private static final int COMMENT_TYPE_VIDEO = 5;
	private static final int COMMENT_TYPE_ALL = -1;

	private LinearLayout llType,llType_to_me;
	private Button btnLeft;
	private Button btnRight,btnRight_back;
	private ImageView ivTitle;
	private View commentView;
	private ListView profile_comment_from_me_list,profile_comment_to_me_list;
	private View footerView,replyFooterView;
	private ProgressBar progressBar,replyProgressBar;
	private TextView tvMore,replyTvMore, tv_word, tv_all,
			tv_murmur, tv_gallery, tv_schedule,tv_video;
	private PopupWindow typePopup;
	private View progress;
	/**
	 * profileCommentAdapter backs the own-comments list and profileCommentReplyAdapter backs the
	 * reply list; each stays null until its first successful load.
	 */
	private ProfileCommentAdapter profileCommentAdapter,profileCommentReplyAdapter;
	/**
	 * currentType remembers the filter last picked so that exitEdit can restore the matching
	 * filter icon; type is the value actually sent with requests.
	 */
	private int currentType=COMMENT_TYPE_ALL;
	private ProgressDialog pd;
	private Button profile_left_btn,profile_right_btn;
	private boolean isEdit=false;
	/**
	 * True means the next tap on the left button in edit mode selects every row, and false means
	 * it clears them.
	 */
	private boolean isSelectAll=true;

	/**
	 * Next page to request for the own-comments list; totalPage is taken from the last successful
	 * response and starts at 0.
	 */
	private int type=COMMENT_TYPE_ALL;
	private int pageNo = 1;
	private int totalPage;
	
	//我的回复类型
	private int reply_type=COMMENT_TYPE_ALL;
	/**
	 * Next page to request for the reply list; loadComment resets it to 1 and the reply task
	 * clears its adapter when it is 1.
	 */
	private int reply_pageNo = 1;
	private int reply_totalPage;
	
	/**
	 * True while the own-comments list is the active one, false for the reply list; it chooses the
	 * task in loadComment and the footer branch in onItemClick.
	 */
	private boolean isAllComment=true;
	/**
	 * The load running for either list: a new filter cancels it, and a footer tap waits for it.
	 */
	private AsyncTask<Void, Void, JSONObject> loadTask;
	

	/**
	 * findView must run before fillData because the first task's onPreExecute and onPostExecute
	 * use the list views, footer and progress view it binds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.profile_comment);
		findView();
		fillData();
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * The MobclickAgent calls in onResume and onPause come as a pair so that the analytics library
	 * sees each visible period of this screen.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Starts the first own-comments load with the defaults type = ALL and pageNo = 1; no progress
	 * dialog is shown here, so pd is still null when that task finishes.
	 */
	private void fillData() {
		if (NetUtil.checkNet(ProfileCommentActivity.this)) {
			loadTask = new LoadFromMeCommentTask().execute();
		} else {
			Toast.makeText(ProfileCommentActivity.this,
					R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each list gets its footer before its adapter is set, and the footer sits at position
	 * getCount(), which onItemClick uses to spot a "load more" tap.
	 */
	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_comment_mgr);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.ic_editset_selector);
		btnRight.setOnClickListener(this);
		btnRight_back = (Button) findViewById(R.id.btnRight_back);
		btnRight_back.setBackgroundResource(R.drawable.canceledit_selector);
		btnRight_back.setOnClickListener(this);
		progress = findViewById(R.id.progress);
		profile_comment_from_me_list=(ListView) findViewById(R.id.profile_comment_from_me_list);
		profile_comment_from_me_list.addFooterView(initFooterView());
		profile_comment_from_me_list.setOnItemClickListener(this);
		
		profile_comment_to_me_list=(ListView) findViewById(R.id.profile_comment_to_me_list);
		profile_comment_to_me_list.addFooterView(initReplyFooterView());
		profile_comment_to_me_list.setOnItemClickListener(this);
		
		
		profile_left_btn=(Button)findViewById(R.id.profile_left_btn);
		profile_left_btn.setOnClickListener(this);
		profile_right_btn=(Button)findViewById(R.id.profile_right_btn);
		profile_right_btn.setOnClickListener(this);
		initCommentDialog();
	}

	private View initFooterView() {
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		footerView.setBackgroundDrawable(null);
		tvMore.setTextColor(Color.WHITE);
		return footerView;
	}
	
	private View initReplyFooterView() {
		replyFooterView = LayoutInflater.from(this).inflate(R.layout.sec_footer, null);
		replyProgressBar = (ProgressBar) replyFooterView.findViewById(R.id.progressBar);
		replyTvMore = (TextView) replyFooterView.findViewById(R.id.tvMore);
		replyFooterView.setBackgroundDrawable(null);
		replyTvMore.setTextColor(Color.WHITE);
		return replyFooterView;
	}

	/**
	 * The popup content is inflated once here and reused by each new PopupWindow that
	 * showCommentDialog creates.
	 */
	private void initCommentDialog() {
		commentView = LayoutInflater.from(this).inflate(
				R.layout.comment_select, null);
		tv_word = (TextView) commentView.findViewById(R.id.tv_word);
		tv_schedule = (TextView) commentView.findViewById(R.id.tv_schedule);
		tv_murmur = (TextView) commentView.findViewById(R.id.tv_murmur);
		tv_gallery = (TextView) commentView.findViewById(R.id.tv_gallery);
		tv_video = (TextView) commentView.findViewById(R.id.tv_video);
		tv_all = (TextView) commentView.findViewById(R.id.tv_all);
		tv_word.setOnClickListener(this);
		tv_schedule.setOnClickListener(this);
		tv_murmur.setOnClickListener(this);
		tv_gallery.setOnClickListener(this);
		tv_video.setOnClickListener(this);
		tv_all.setOnClickListener(this);
	}

	/**
	 * Builds a new popup on each call. The non-null background together with focusable lets it
	 * close on an outside touch or Back.
	 */
	private void showCommentDialog(View parent) {

		typePopup = new PopupWindow(commentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		typePopup.setBackgroundDrawable(new BitmapDrawable());
		typePopup.setFocusable(true);
		// The offsets 22 and 60 are dp values turned into pixels as densityDpi/160 times the dp
		// value; at 240 dpi that gives 33 px and 90 px.
		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    int densityDpi = dm.densityDpi;  
		    // The left button anchors the popup at the bottom-left corner and the right button at
		    // the bottom-right, so the menu appears above the button that was pressed.
		    if(parent.getId()==R.id.profile_left_btn){
		    	typePopup.showAtLocation(parent,
						Gravity.BOTTOM | Gravity.LEFT, (int)(densityDpi/160.0f*22), (int)(densityDpi/160.0f*60));
		    	
		    }else{
		    	typePopup.showAtLocation(parent,
						Gravity.BOTTOM | Gravity.RIGHT, (int)(densityDpi/160.0f*22), (int)(densityDpi/160.0f*60));
		    }
	}

	/**
	 * Loads one page of the user's own comments for the current type and pageNo, and makes that
	 * list the visible one.
	 */
	class LoadFromMeCommentTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
				profile_comment_from_me_list.setVisibility(View.VISIBLE);
				profile_comment_to_me_list.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				ProtocolHelper helper = new ProtocolHelper(
						ProfileCommentActivity.this);
				 // Returns null if ProtocolHelper throws SystemException (after the error is
				 // reported), and onPostExecute then treats the load as failed.
				 result = helper.getMyLeaveWord(pageNo, type);
			} catch (SystemException e) {
				MobclickAgent.reportError(ProfileCommentActivity.this,Utils.getExceptionInfo(e));
			}
			return result;

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The loading indicators are reset before the result is checked, so they also clear
			// when the request fails.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (pd != null) {
				pd.dismiss();
			}
			try {
				// Only a response whose "result" is "1" changes the list; otherwise pageNo stays
				// the same and the footer is judged against the old totalPage.
				if (result != null && result.getString("result").equals("1")) {
					totalPage = result.getInt("totalPage");
					List<CommentBean> commentBeans = CommentBean.constractList(result.getJSONArray("value"));
					if (profileCommentAdapter == null) {
							profileCommentAdapter = new ProfileCommentAdapter(ProfileCommentActivity.this, commentBeans);
							profile_comment_from_me_list.setAdapter(profileCommentAdapter);
							// The first successful load sets pageNo to 1, and the increment below
							// makes it 2. Later loads append; after loadComment the adapter has
							// already been cleared, so those rows replace the old ones.
							pageNo = 1;
					} else {
						profileCommentAdapter.add(commentBeans);
					}
					pageNo++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SystemException e) {
				e.printStackTrace();
			}
			// Example: with totalPage 3, after page 1 loads pageNo is 2 and the footer shows;
			// after page 3 loads pageNo is 4, which is greater than 3, so the footer hides. If the
			// first load fails, pageNo 1 > totalPage 0 hides it too.
			if (pageNo > totalPage) {
				footerView.setVisibility(View.GONE);
			} else {
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Loads one page of replies to the user's comments using reply_pageNo and the shared type, and
	 * makes the reply list the visible one.
	 */
	class LoadReplyMeCommentTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			profile_comment_to_me_list.setVisibility(View.VISIBLE);
			profile_comment_from_me_list.setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				ProtocolHelper helper = new ProtocolHelper(ProfileCommentActivity.this);
				 result =  helper.getReplyOfMyLeaveWord(reply_pageNo, type);
			} catch (SystemException e) {
				MobclickAgent.reportError(ProfileCommentActivity.this,Utils.getExceptionInfo(e));
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.setVisibility(View.GONE);
			replyProgressBar.setVisibility(View.GONE);
			replyTvMore.setText(R.string.load_more);
			if (pd != null) {
				pd.dismiss();
			}
			try {
				if (result != null && result.getString("result").equals("1")) {
					reply_totalPage = result.getInt("totalPage");
					List<CommentBean> commentBeans = CommentBean
							.constractList(result.getJSONArray("value"));
					if (profileCommentReplyAdapter == null) {
						profileCommentReplyAdapter = new ProfileCommentAdapter(ProfileCommentActivity.this, commentBeans);
						profile_comment_to_me_list.setAdapter(profileCommentReplyAdapter);
						reply_pageNo = 1;
					} else {
						// loadComment clears only the own-comments adapter, so on a fresh first
						// page the reply adapter drops its old rows here before the new page is
						// appended.
						if (reply_pageNo == 1) {
							profileCommentReplyAdapter.clear();
						}
						profileCommentReplyAdapter.add(commentBeans);
					}
					reply_pageNo++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SystemException e) {
				e.printStackTrace();
			}
			// Uses the same footer rule as the own-comments task, applied to reply_pageNo and
			// reply_totalPage.
			if (reply_pageNo > reply_totalPage) {
				replyFooterView.setVisibility(View.GONE);
			} else {
				replyFooterView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Each type entry in the popup changes the left button icon only while the own-comments
		// list is active, then reloads with that type and records it in currentType.
		case R.id.tv_word:
			loadComment(COMMENT_TYPE_WALL);
			currentType=COMMENT_TYPE_WALL;
			if(isAllComment){
			profile_left_btn
			.setBackgroundResource(R.drawable.ic_funcomm_selector);
			
			}
			break;
		case R.id.tv_schedule:
			if(isAllComment){
			profile_left_btn
					.setBackgroundResource(R.drawable.ic_schedulecomm_selector);
			}
			loadComment(COMMENT_TYPE_SCHEDULE);
			currentType=COMMENT_TYPE_SCHEDULE;
			break;
		case R.id.tv_murmur:
			if(isAllComment){
			profile_left_btn
					.setBackgroundResource(R.drawable.ic_murmurcomm_selector);
			}
			loadComment(COMMENT_TYPE_MURMUR);
			currentType=COMMENT_TYPE_MURMUR;
			break;
		case R.id.tv_gallery:
			if(isAllComment){
			profile_left_btn
					.setBackgroundResource(R.drawable.ic_photocomm_selector);
			}
			loadComment(COMMENT_TYPE_GALLERY);
			currentType=COMMENT_TYPE_GALLERY;
			break;
		case R.id.tv_video:
			if(isAllComment){
			profile_left_btn
					.setBackgroundResource(R.drawable.ic_videocomm_selector);
			}
			loadComment(COMMENT_TYPE_VIDEO);
			currentType=COMMENT_TYPE_VIDEO;
			break;
		case R.id.tv_all:
			if(isAllComment){
			profile_left_btn.setBackgroundResource(R.drawable.ic_allcom_selector);
			}
			loadComment(COMMENT_TYPE_ALL);
			currentType=COMMENT_TYPE_ALL;
			break;
		case R.id.btnLeft:
			finish();
			break;
		// Edit mode opens only when the own-comments adapter has rows, and it redraws the rows so
		// that getView shows their check marks.
		case R.id.btnRight:
			if (profileCommentAdapter != null
					&& profileCommentAdapter.getCount() > 0) {
				isEdit=true;
				btnRight.setVisibility(View.GONE);
				btnRight_back.setVisibility(View.VISIBLE);
				profileCommentAdapter.notifyDataSetChanged();
				profile_left_btn.setBackgroundResource(R.drawable.ic_select_selector);
				profile_right_btn.setBackgroundResource(R.drawable.ic_delete_selector);
			} else {
				Toast.makeText(ProfileCommentActivity.this, "没有可编辑的数据",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnRight_back:
			exitEdit();
			break;
		// In edit mode this button toggles select-all or unselect-all. Otherwise it switches to
		// the own-comments list and opens the type popup; loading waits until a type is picked.
		case R.id.profile_left_btn:
			if (isEdit) {
				if(isSelectAll){
					profile_left_btn.setBackgroundResource(R.drawable.ic_cancel_selector);
					isSelectAll=false;
					profileCommentAdapter.selectAll();
				}else{
					profile_left_btn.setBackgroundResource(R.drawable.ic_select_selector);
					isSelectAll=true;
					profileCommentAdapter.unselectAll();
				}
			} else {
				profile_left_btn
				.setBackgroundResource(R.drawable.ic_allcom_selector);
				profile_right_btn.setBackgroundResource(R.drawable.ic_replyme_selector);
				isAllComment=true;
				showCommentDialog(profile_left_btn);
				btnRight.setVisibility(View.VISIBLE);
			}
			break;
		// In edit mode this button starts the delete, reusing pd with its own message. Otherwise
		// it switches to the reply list, opens the popup and hides the edit button, so edit mode
		// is only reachable from the own-comments list.
		case R.id.profile_right_btn:
			if (isEdit) {
				if (NetUtil.checkNet(ProfileCommentActivity.this)) {
					if (pd == null) {
						pd = new ProgressDialog(ProfileCommentActivity.this);
					}
					pd.setMessage("正在删除...");
					pd.show();
					new DeleteCommentTask().execute();
				} else {
					Toast.makeText(ProfileCommentActivity.this,
							R.string.NoSignalException, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				profile_left_btn
				.setBackgroundResource(R.drawable.ic_allcom_selector);
				profile_right_btn.setBackgroundResource(R.drawable.ic_replyme_selector);
				isAllComment=false;
				showCommentDialog(profile_right_btn);
				btnRight.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Restarts the active list from page 1 with a new type. It closes the popup, cancels the
	 * running load and clears the own-comments rows before the new request.
	 */
	private void loadComment(int type) {
		if (typePopup != null) {
			typePopup.dismiss();
		}
		if (loadTask != null) {
			// cancel(false) does not interrupt the request, but a cancelled AsyncTask never calls
			// onPostExecute, so a late page from the previous filter cannot land in the cleared
			// list.
			loadTask.cancel(false);
		}
		this.type = type;
		pageNo = 1;
		if (profileCommentAdapter != null) {
			profileCommentAdapter.clear();
		}
		if (NetUtil.checkNet(ProfileCommentActivity.this)) {
			// The dialog is created once and reused, so each use sets its own message.
			if (pd == null) {
				pd = new ProgressDialog(ProfileCommentActivity.this);
			}
			pd.setMessage("正在加载...");
			pd.show();
			// The reply counter is reset only on this branch; the own-comments counter was reset
			// above for both branches.
			if(isAllComment){
			loadTask = new LoadFromMeCommentTask().execute();
			}else{
				reply_pageNo = 1;
				loadTask = new LoadReplyMeCommentTask().execute();
			}
		} else {
			Toast.makeText(ProfileCommentActivity.this,
					R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Row taps toggle selection only in edit mode; the own-comments case also checks position <
	 * getCount() so that a tap on the footer row does not index past the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.profile_comment_from_me_list:
			if(isEdit && position < profileCommentAdapter.getCount()){
				profileCommentAdapter.toggleItem(position);
			}
			break;
		case R.id.profile_comment_to_me_list:
			if(isEdit){
				profileCommentAdapter.toggleItem(position);
			}
			break;
		default:
			break;
		}
		
		// a click on the footer row loads the next page
		if (this.isAllComment) {
			if(position == profileCommentAdapter.getCount() && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)){
				if (NetUtil.checkNet(this)) {
					progressBar.setVisibility(View.VISIBLE);
					tvMore.setText(R.string.loading);
					loadTask = new LoadFromMeCommentTask().execute();
				} else {
					// With no network the footer is put back to its idle state and no task starts.
					progressBar.setVisibility(View.GONE);
					tvMore.setText(R.string.load_more);
				}
			}
		}else{
			if(position == profileCommentReplyAdapter.getCount() && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)){
				if (NetUtil.checkNet(this)) {
					replyProgressBar.setVisibility(View.VISIBLE);
					replyTvMore.setText(R.string.loading);
					loadTask = new LoadReplyMeCommentTask().execute();
				} else {
					replyProgressBar.setVisibility(View.GONE);
					replyTvMore.setText(R.string.load_more);
				}
			}
		}
	}	

	/**
	 * Leaves edit mode, clears all selections and restores the filter icon from currentType; an
	 * unknown currentType leaves the left icon as it is.
	 */
	private void exitEdit() {
		isEdit=false;
		profileCommentAdapter.unselectAll();
		btnRight.setVisibility(View.VISIBLE);
		btnRight_back.setVisibility(View.GONE);
		if(currentType==COMMENT_TYPE_ALL){
			profile_left_btn.setBackgroundResource(R.drawable.ic_allcom_selector);
		}else if(currentType==COMMENT_TYPE_GALLERY){
			profile_left_btn.setBackgroundResource(R.drawable.ic_photocomm_selector);
		}else if(currentType==COMMENT_TYPE_MURMUR){
			profile_left_btn.setBackgroundResource(R.drawable.ic_murmurcomm_selector);
		}else if(currentType==COMMENT_TYPE_SCHEDULE){
			profile_left_btn.setBackgroundResource(R.drawable.ic_schedulecomm_selector);
		}else if(currentType==COMMENT_TYPE_VIDEO){
			profile_left_btn.setBackgroundResource(R.drawable.ic_videocomm_selector);
		}else if(currentType==COMMENT_TYPE_WALL){
			profile_left_btn.setBackgroundResource(R.drawable.ic_funcomm_selector);
		}
		profile_right_btn.setBackgroundResource(R.drawable.ic_replyme_selector);
	}

	/**
	 * Sends the comma-joined selected ids to the server. Only a "result" of "1" removes the rows
	 * locally; a null result or a JSON error ends in the failure toast.
	 */
	class DeleteCommentTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {

			JSONObject json = null;
			try {
				ProtocolHelper help = new ProtocolHelper(
						ProfileCommentActivity.this);
				// The ids are read from the adapter when the background work runs, so the
				// selection made before the tap is the one sent.
				json = help.deleteLeaveWord(profileCommentAdapter.getSelectedIds());
			} catch (SystemException e) {
				 MobclickAgent.reportError(ProfileCommentActivity.this,Utils.getExceptionInfo(e));
			}
			return json;

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (pd != null) {
				pd.dismiss();
			}
				try {
					if (result != null && result.getString("result").equals("1")) {
						profileCommentAdapter.removeSelected();
						Toast.makeText(ProfileCommentActivity.this, "删除成功",
								Toast.LENGTH_LONG).show();
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Toast.makeText(ProfileCommentActivity.this, "删除失败",
						Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Adapter for both lists. commentMap maps each comment id to its checked state, and add and
	 * the constructor give every new row an entry set to false, which toggleItem and getView rely
	 * on when they unbox the value.
	 */
	class ProfileCommentAdapter extends BaseAdapter{
		
		Context mContext;
		List<CommentBean> commentBeans;
		private Map<Integer,Boolean> commentMap = new HashMap<Integer,Boolean>();
		public ProfileCommentAdapter(Context context,List<CommentBean> commentBeans){
			this.mContext=context;
			this.commentBeans=commentBeans;
			for(int i=0;i<commentBeans.size();i++){
				commentMap.put(commentBeans.get(i).getId(), false);
			}
		}
		/**
		 * Appends to the adapter's own list object, so the list passed to the constructor grows
		 * along with it.
		 */
		public void add(List<CommentBean> commentBeans){
			this.commentBeans.addAll(commentBeans);
			for(int i=0;i<commentBeans.size();i++){
				commentMap.put(commentBeans.get(i).getId(), false);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Flips the checked flag for the row's id and redraws, so the check image in getView
		 * follows the change.
		 */
		public void toggleItem(int position){
			if(commentMap.get(commentBeans.get(position).getId())){
				commentMap.put(commentBeans.get(position).getId(), false);
			}else{
				commentMap.put(commentBeans.get(position).getId(), true);
				
			}
			Log.e(TAG, "id:"+commentBeans.get(position).getId());
			notifyDataSetChanged();
		}
		
		public void selectAll(){
			for(int i=0;i<commentBeans.size();i++){
				commentMap.put(commentBeans.get(i).getId(), true);
			}
			notifyDataSetChanged();
		}
		
		public void unselectAll(){
			for(int i=0;i<commentBeans.size();i++){
				commentMap.put(commentBeans.get(i).getId(), false);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Joins the checked ids with commas and strips the trailing comma; for checked ids 3 and 7
		 * the result is "3,7" in HashMap key order, and with nothing checked it is an empty
		 * string.
		 */
		public String getSelectedIds(){
			StringBuffer ids=new StringBuffer();
			Set<Integer>set=commentMap.keySet();
			Iterator<Integer>iterator=set.iterator();
			while(iterator.hasNext()){
				Integer id=iterator.next();
				if(commentMap.get(id)){
					ids.append(id).append(",");
				}
			}
			if(ids.length()>0){
				ids.deleteCharAt(ids.length()-1);
			}
			return ids.toString();
		}
		
		/**
		 * Collects the checked rows first and removes them after the loop, because removing by
		 * index inside the loop would shift the later rows and skip some. Their ids also leave
		 * commentMap.
		 */
		public void removeSelected(){
			List<CommentBean> selectedCom=new ArrayList<CommentBean>();
			for(int i=0;i<commentBeans.size();i++){
				if(commentMap.get(commentBeans.get(i).getId())){
					selectedCom.add(commentBeans.get(i));
					commentMap.remove(Integer.valueOf(commentBeans.get(i).getId()));
				}
			}
			commentBeans.removeAll(selectedCom);
			notifyDataSetChanged();
		}
		
		/**
		 * Empties the rows but keeps the commentMap entries; add gives every reloaded id a fresh
		 * false entry.
		 */
		public void clear(){
			commentBeans.clear();
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getCount() {
			return commentBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return commentBeans.get(position);
		}

		/**
		 * Rows have no stable ids here, so the position is used as the id.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and its ViewHolder tag to avoid repeated findViewById calls, then
		 * rebinds every field so a recycled row shows no stale text or check state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			CommentBean commentBean  = commentBeans.get(position);
			if(convertView == null){
				convertView =  LayoutInflater.from(mContext).inflate(R.layout.profile_comment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvNick = (TextView) convertView.findViewById(R.id.tvNick);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				viewHolder.tvContent  = (TextView) convertView.findViewById(R.id.tvComment);
				viewHolder.cb_check=(ImageView) convertView.findViewById(R.id.cb_check);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			 viewHolder.tvNick.setText(commentBean.getAuthor());
			 viewHolder.tvTime.setText(commentBean.getCreatedAt());
			 viewHolder.tvContent.setText(commentBean.getContent());
			 // The check image shows only in edit mode, using the selected or normal drawable
			 // according to commentMap.
			 if(isEdit){
				 viewHolder.cb_check.setVisibility(View.VISIBLE);
				 if(commentMap.get(commentBean.getId())){
					 viewHolder.cb_check.setImageResource(R.drawable.ic_checkbox_sel);
				 }else{
					 viewHolder.cb_check.setImageResource(R.drawable.ic_checkbox_nor);
				 }
			 }else{
				 viewHolder.cb_check.setVisibility(View.GONE); 
			 }
			return convertView;
		}
		
		class ViewHolder{
			TextView tvNick;
			TextView tvTime;
			TextView tvContent;
			ImageView cb_check;
		}
	}
}
