/*
 * Shows a paged wall of fan comments in a pull-to-refresh list and lets the user open one, post a
 * new one or load more. Every load goes through FanWallTask, which fetches the page numbered
 * pageIndex and, on success, either appends it to wallList or, when isRefresh is set, replaces the
 * list with it, then advances pageIndex. Creation, the pull gesture, the footer, a footer list tap
 * and a returned post each set these shared fields before starting the task. isLoad marks a task
 * in flight. FanWallAdapter renders wallList as alternating left and right bubbles and loads
 * avatars asynchronously.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.jalterel.weichen.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FanWallActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FanWallActivity";
    private Button btnLeft;
    private ImageView ivTitle;
    private Button btnRight;
    private PullToRefreshListView lvWall;
    /**
     * Backing list shared by reference with FanWallAdapter; FanWallTask changes it on the UI
     * thread and then calls notifyDataSetChanged.
     */
    private ArrayList<CommentBean> wallList;
    private FanWallAdapter wallAdapter;

    /**
     * Next page to request, counted from 1; it is reset to 1 for a refresh and incremented only
     * after a successful page.
     */
    private int pageIndex;
    /**
     * Page count from the last successful response and zero until then, so a footer tap before the
     * first reply finds pageIndex 1 greater than 0 and shows load_all.
     */
    private int totalPage;
    private View progress;
    private ProgressBar progressBar;
    private ProgressDialog pd;
    private TextView tvLoadMsg;

    private View footerView;
    private TextView mTvMore;
    /**
     * True from onPreExecute to the end of onPostExecute; the footer and pull listeners start no
     * new task while it is set.
     */
    private boolean isLoad = false;
    /**
     * When set, the next successful page clears wallList before adding. It is cleared only on that
     * success, so after a failed refresh the following success still replaces the list.
     */
    private boolean isRefresh;

    /**
     * Request code for FanWallPostActivity, matched again in onActivityResult.
     */
    public static final int FANWALL_POST_REQUESTCODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fanwall);

        findView();

        // Offline, no task starts and the message view says why; the list stays empty until a
        // later pull or footer tap.
        if (NetUtil.checkNet(FanWallActivity.this)) {
            isRefresh = true;
            pageIndex = 1;
            new FanWallTask().execute();
        } else {
            tvLoadMsg.setText(R.string.NoSignalException);
        }

        ((StarappApplication) getApplicationContext()).addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opens the Umeng analytics session that onPause closes.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    private void findView() {
        // btnLeft
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);

        // ivTitle
        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        ivTitle.setImageResource(R.drawable.title_fanwall);

        // btnRight
        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setOnClickListener(this);
        btnRight.setBackgroundResource(R.drawable.ic_edit_selector);

        // lvWall
        lvWall = (PullToRefreshListView) findViewById(R.id.lv_fanwall);
        wallList = new ArrayList<CommentBean>();
        wallAdapter = new FanWallAdapter(wallList);
        lvWall.setAdapter(wallAdapter);
        lvWall.setOnItemClickListener(this);

        progress = findViewById(R.id.progress);
        progressBar = (ProgressBar) progress.findViewById(R.id.progress_bar);
        tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);

        // The footer acts as a load-more button and is added as a list footer, which shifts the
        // positions onItemClick sees.
        footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
        // This reassigns progressBar to the footer's bar, so every later visibility change on it
        // affects the footer; the top loading area is hidden only through progress.
        progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
        mTvMore = (TextView) footerView.findViewById(R.id.tvMore);
        lvWall.addFooterView(footerView);
        footerView.setOnClickListener(footOnClickListener);
        lvWall.setonRefreshListener(refreshListener);
    }

    /**
     * Loads the next page on tap unless every page is in or a load is running. For example, with
     * totalPage 3 and pages 1 to 3 loaded, pageIndex is 4, so the tap only shows the load_all
     * text.
     */
    View.OnClickListener footOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (NetUtil.checkNet(FanWallActivity.this)) {
                if (pageIndex > totalPage) {
                    mTvMore.setText(R.string.load_all);
                } else if (!isLoad) {
                    progressBar.setVisibility(View.VISIBLE);
                    mTvMore.setText(R.string.loading);
                    new FanWallTask().execute();
                }
            } else {
                tvLoadMsg.setText(R.string.NoSignalException);
            }
        }
    };

    PullToRefreshListView.OnRefreshListener refreshListener = new PullToRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (NetUtil.checkNet(FanWallActivity.this)) {
                // A pull while a load is running is left to that load, which closes the header;
                // its page would otherwise replace the list.
                if (!isLoad) {
                    isRefresh = true;
                    pageIndex = 1;
                    new FanWallTask().execute();
                }
            } else {
                tvLoadMsg.setText(R.string.NoSignalException);
                // The header must be closed here because no task will run to close it.
                lvWall.onRefreshComplete();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnLeft:
            finish();
            break;
        case R.id.btnRight:
            // The post screen's answer returns through onActivityResult under
            // FANWALL_POST_REQUESTCODE.
            startActivityForResult(new Intent(this, FanWallPostActivity.class),
                    FANWALL_POST_REQUESTCODE);
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (wallList != null) {
            // List positions are offset by one from wallList: positions 1 through getCount() map
            // to index position - 1, and getCount() + 1 is the footer. For example, with 4 items
            // position 3 opens wallList.get(2) and position 5 loads more.
            if (position < wallAdapter.getCount() + 1) {
                CommentBean bean = wallList.get(position - 1);
                if (bean != null) {
                    Intent intent = new Intent(this, FanWallDetailActivity.class);
                    // putExtra accepts the bean only as a Serializable or Parcelable, which
                    // CommentBean must therefore be.
                    intent.putExtra("intent_data", bean);
                    startActivity(intent);
                }
            } else if (position == wallAdapter.getCount() + 1) {
                if (NetUtil.checkNet(FanWallActivity.this)) {
                    progressBar.setVisibility(View.VISIBLE);
                    mTvMore.setText(R.string.loading);
                    new FanWallTask().execute();
                } else {
                    // Offline, the footer returns to its idle load_more text and a toast explains.
                    progressBar.setVisibility(View.GONE);
                    mTvMore.setText(R.string.load_more);
                    Toast.makeText(FanWallActivity.this, R.string.NoSignalException,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful post reloads from page 1 so the new entry appears. The dialog is created
        // once, reused on later posts and dismissed in onPostExecute.
        if (requestCode == FANWALL_POST_REQUESTCODE && resultCode == RESULT_OK) {
            if (NetUtil.checkNet(FanWallActivity.this)) {
                isRefresh = true;
                pageIndex = 1;
                if (pd == null) {
                    pd = new ProgressDialog(this);
                    pd.setMessage("正在加载...");
                }
                pd.show();
                new FanWallTask().execute();
            } else {
                tvLoadMsg.setText(R.string.NoSignalException);
            }

        }
    }

    // Task
    class FanWallTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so listeners see the flag before the
            // request goes out.
            isLoad = true;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject value = null;
            try {
                // Runs off the UI thread. Any exception is reported to analytics and leaves value
                // null, which onPostExecute treats as no data.
                value = new ProtocolHelper(FanWallActivity.this).listLeaveWord(-1, pageIndex, 4);
            } catch (Exception e) {
                MobclickAgent.reportError(FanWallActivity.this, Utils.getExceptionInfo(e));
            }
            return value;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Every loading indicator, including the pull-to-refresh header, is reset first,
            // whatever the outcome.
            if (pd != null) {
                pd.dismiss();
            }
            progress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mTvMore.setText(R.string.load_more);
            lvWall.onRefreshComplete();
            if (result != null) {

                try {
                    // Result "1" is success and carries totalPage and the value array. "2" shows a
                    // toast that the account is signed in on another device and opens
                    // LoginActivity. "-2" shows a toast that the account is frozen. Any other code
                    // changes nothing.
                    if (result.getString("result").equals("1")) {
                        totalPage = result.getInt("totalPage");
                        List<CommentBean> commList = CommentBean.constractList(result
                                .getJSONArray("value"));
                        if (isRefresh) {
                            wallList.clear();
                            isRefresh = false;
                        }
                        wallList.addAll(commList);
                        wallAdapter.notifyDataSetChanged();
                        // Only success advances pageIndex, so a failed page is requested again
                        // next time.
                        pageIndex += 1;
                    } else if (result.getString("result").equals("2")) {
                        Toast.makeText(FanWallActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG)
                                .show();
                        startActivity(new Intent(FanWallActivity.this, LoginActivity.class));
                    } else if (result.getString("result").equals("-2")) {
                        Toast.makeText(FanWallActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // A missing key or a failure in constractList lands here before the list is
                    // cleared, so wallList and pageIndex keep their old values.
                    Toast.makeText(FanWallActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
                }
                // Checked after every non-null response, so the footer reads load_all once the
                // last page is in, overriding the load_more text set above.
                if (pageIndex > totalPage) {
                    mTvMore.setText(R.string.load_all);
                }
            }
            // Cleared even when the response was null or unsuccessful, so a failed load does not
            // block later ones.
            isLoad = false;

        }

    }

    // Adapter
    private class FanWallAdapter extends BaseAdapter {
        /**
         * The same object as the activity's wallList, so notifyDataSetChanged alone shows the
         * task's changes.
         */
        private ArrayList<CommentBean> wallList;

        public FanWallAdapter(ArrayList<CommentBean> wallList) {
            this.wallList = wallList;
        }

        @Override
        public int getCount() {
            return wallList.size();
        }

        @Override
        public Object getItem(int position) {
            return wallList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CommentBean commBean = wallList.get(position);
            ViewHolder viewHolder = null;
            View view = null;
            // view is null at this point on every call, so each call inflates a new row and builds
            // a new holder; convertView is not read.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.fanwall_item, null);
                viewHolder = new ViewHolder();
                viewHolder.ivHeadImgLeft = (ImageView) view.findViewById(R.id.iv_head_img_left);
                viewHolder.vLeftSpace = view.findViewById(R.id.v_space_left);
                viewHolder.vTip = view.findViewById(R.id.v_tip);
                viewHolder.tvName = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.tvTime = (TextView) view.findViewById(R.id.tv_time);
                viewHolder.tvContent = (TextView) view.findViewById(R.id.tv_content);
                viewHolder.btnCommentCount = (Button) view.findViewById(R.id.btn_comment);
                viewHolder.vRightSpace = view.findViewById(R.id.v_space_right);
                viewHolder.ivHeadImgRight = (ImageView) view.findViewById(R.id.iv_head_img_right);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String headImgUrl = null;
            // The avatar URL is path followed by headImage, built only when both are non-blank;
            // otherwise the default avatar stays.
            if (!Utils.isBlank(commBean.getPath()) && !Utils.isBlank(commBean.getHeadImage())) {
                headImgUrl = new StringBuilder(commBean.getPath())
                        .append(commBean.getHeadImage()).toString();
            }

            // Even positions show the bubble from the left with the left avatar, and odd ones
            // mirror it to the right. For example, rows 0, 2 and 4 point left and rows 1 and 3
            // point right.
            if (position % 2 == 0) {
                Log.i(TAG, "0");
                viewHolder.ivHeadImgLeft.setImageResource(R.drawable.ic_default_avatar);
                viewHolder.ivHeadImgLeft.setVisibility(View.VISIBLE);
                viewHolder.vLeftSpace.setVisibility(View.GONE);
                viewHolder.vTip.setBackgroundResource(R.drawable.tip_left);
                viewHolder.ivHeadImgRight.setImageResource(R.drawable.ic_default_avatar);
                viewHolder.ivHeadImgRight.setVisibility(View.GONE);
                viewHolder.vRightSpace.setVisibility(View.INVISIBLE);

                if (headImgUrl != null && !"".equals(headImgUrl)) {
                    // Tagging the ImageView with its URL lets the callback find it again with
                    // findViewWithTag. If no view in the list carries that tag any more, the
                    // loaded image is dropped.
                    viewHolder.ivHeadImgLeft.setTag(headImgUrl);
                    Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(headImgUrl,
                            FileUtil.getHeadTmpDir(), new AsyncImageLoader.ImageCallback() {
                                @Override
                                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                                    ImageView ivPhoto = (ImageView) lvWall
                                            .findViewWithTag(imageUrl);
                                    if (ivPhoto != null) {
                                        if (imageDrawable != null) {
                                            ivPhoto.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                                                    imageDrawable, 0.15f));
                                        } else {
                                            ivPhoto.setImageResource(R.drawable.ic_default_avatar);
                                        }
                                    }
                                }
                            });
                    // When loadDrawable returns a drawable at once, it is shown rounded with the
                    // same 0.15 factor. Otherwise the default shows until the callback replaces
                    // it.
                    if (cacheDrawable != null) {
                        viewHolder.ivHeadImgLeft.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                                cacheDrawable, 0.15f));
                    } else {
                        viewHolder.ivHeadImgLeft.setImageResource(R.drawable.ic_default_avatar);
                    }
                } else {
                    viewHolder.ivHeadImgLeft.setImageResource(R.drawable.ic_default_avatar);
                }
            } else {
                Log.i(TAG, "1");
                viewHolder.ivHeadImgLeft.setImageResource(R.drawable.ic_default_avatar);
                viewHolder.ivHeadImgLeft.setVisibility(View.GONE);
                viewHolder.vLeftSpace.setVisibility(View.INVISIBLE);
                viewHolder.vTip.setBackgroundResource(R.drawable.tip_right);
                viewHolder.ivHeadImgRight.setImageResource(R.drawable.ic_default_avatar);
                viewHolder.ivHeadImgRight.setVisibility(View.VISIBLE);
                viewHolder.vRightSpace.setVisibility(View.GONE);

                if (headImgUrl != null && !"".equals(headImgUrl)) {
                    // The same tagging and caching scheme as the left avatar, applied to the right
                    // image.
                    viewHolder.ivHeadImgRight.setTag(headImgUrl);
                    Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawable(headImgUrl,
                            FileUtil.getHeadTmpDir(), new AsyncImageLoader.ImageCallback() {
                                @Override
                                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                                    ImageView ivPhoto = (ImageView) lvWall
                                            .findViewWithTag(imageUrl);
                                    if (ivPhoto != null) {
                                        if (imageDrawable != null) {
                                            ivPhoto.setImageBitmap(Utils.getRoundCornerBitmapWithPic(
                                                    imageDrawable, 0.15f));
                                        } else {
                                            ivPhoto.setImageResource(R.drawable.ic_default_avatar);
                                        }
                                        Log.i(TAG, "AsyncImageLoader:-->1");
                                    }
                                }
                            });
                    if (cacheDrawable != null) {
                        viewHolder.ivHeadImgRight
                                .setImageBitmap(Utils.getRoundCornerBitmapWithPic(cacheDrawable,
                                        0.15f));
                    } else {
                        viewHolder.ivHeadImgRight.setImageResource(R.drawable.ic_default_avatar);
                    }
                } else {
                    viewHolder.ivHeadImgRight.setImageResource(R.drawable.ic_default_avatar);
                }
            }

            viewHolder.tvName.setText(commBean.getAuthor());
            String time = commBean.getCreatedAt();
            time = Utils.getNearTime(time);
            viewHolder.tvTime.setText(time);
            viewHolder.tvContent.setText(commBean.getContent());

            String countStr = commBean.getReplyCount();
            int count = 0;
            // A null or empty reply count counts as zero.
            if (countStr != null && !"".equals(countStr)) {
                count = Integer.parseInt(countStr);
            }

            // No replies yet: show a "+" instead of the count
            if (count == 0) {
                viewHolder.btnCommentCount.setText(new StringBuilder(
                        getString(R.string.one_space)).append("+").append(
                        getString(R.string.one_space)).toString());
                viewHolder.btnCommentCount.setBackgroundResource(R.drawable.comment_count_zero);
            } else {
                // Nonzero counts appear between two one_space strings with the non-zero
                // background. For example, a count of 7 is set as one_space, then 7, then
                // one_space.
                viewHolder.btnCommentCount.setText(new StringBuilder(
                        getString(R.string.one_space)).append(countStr).append(
                        getString(R.string.one_space)).toString());
                viewHolder.btnCommentCount.setBackgroundResource(R.drawable.comment_count);
            }

            return view;
        }

        /**
         * Holds the row's views, found once at inflation and stored as the row's tag.
         */
        class ViewHolder {
            ImageView ivHeadImgLeft;
            View vLeftSpace;
            View vTip;
            TextView tvName;
            TextView tvTime;
            TextView tvContent;
            Button btnCommentCount;
            View vRightSpace;
            ImageView ivHeadImgRight;
        }

    }

}
