/*
 * Shows one photo with a paged list of its comments. onCreate builds the views, then fillData
 * reads the PhotoBean from the intent, sets the header image from an SD-card cache file or through
 * AsyncImageLoader, and starts LoadPhotoCommentTask for page 1. Tapping the footer row loads the
 * next page. Tapping a comment, or the right title button, opens CommentActivity, and an OK result
 * from it reloads from page 1. The click listener and the task share pageIndex, pageSum and
 * isLoad, and the activity and adapter share one commentList instance.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄影相片详情页
 * 
 */
public class GalleryPhotoCommentsActivity extends Activity implements View.OnClickListener{

    /**
     * Used for both CommentActivity launches; onActivityResult reloads the comments only for this
     * code.
     */
    private static final int REQUEST_CODE_GALLERY_COMMENT = 11;

    private Button btnLeft;
    private ImageView ivTitle;
    private TextView tvTitle;
    private Button btnRight;

    private View headV;
    private ImageView headPhotoIV;

    private View footerView;
    private ProgressBar progressBar;
    private TextView tvMore;

    ListView commentLV;

    private View progress;
    private TextView tvLoadMsg;

    private PhotoBean photoBean;

    /**
     * The adapter holds this same instance, and the task clears and appends to it in place, so
     * reassigning the field after fillData would leave the adapter showing a stale list.
     */
    List<CommentBean> commentList;
    CommentsAdapter commentsAdapter;

    /**
     * The next page to request, starting at 1; it is advanced only after a response returns at
     * least one comment.
     */
    int pageIndex = 1;
    /**
     * Stays -1 until the first successful response sets it from totalPage, so a footer tap before
     * then finds pageIndex 1 > -1 and only shows the last-page toast.
     */
    int pageSum = -1;
    /**
     * True from onPreExecute until onPostExecute, so footer taps during a load are ignored instead
     * of starting overlapping requests.
     */
    boolean isLoad = false;
    private boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.gallery_photo_comment);
        // findView must run first because fillData attaches the adapter to commentLV and uses
        // headPhotoIV and tvLoadMsg.
        findView();

        fillData();
        ((StarappApplication) getApplicationContext()).addActivity(this);
    }

    private void fillData() {
        // When no bean was passed, the header image step below is skipped.
        photoBean = (PhotoBean) getIntent().getSerializableExtra("intent_data");
        commentList = new ArrayList<CommentBean>();
        commentsAdapter = new CommentsAdapter(this, commentList);
        commentLV.setAdapter(commentsAdapter);

        if (photoBean != null) {
            // The comment-picture path from the bean is joined to this host to build both the
            // download URL and the cache file name.
            final String smallImgUrl = "http://app.photos.example" + photoBean.getCommentPicPath();
            // Without external storage, no header image is loaded.
            if(Utils.existSdcard()) {//存在sdcard
                File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/weichen/");
                // The cache file name is derived from the full URL with a ".png" suffix, inside
                // the weichen folder on external storage.
                File localFile = new File(PHOTO_DIR, Utils.createImageName(smallImgUrl, ".png"));
                if(localFile != null && localFile.exists()) {
                    // A cached file is decoded directly; if decoding gives null, the header stays
                    // empty.
                    Drawable cacheDrawable = AsyncImageLoader.getInstance().fetchLocal(localFile.getPath());
                    if(cacheDrawable != null) {
                        headPhotoIV.setImageDrawable(cacheDrawable);
                    }
                }else {
                    // No cache file: the loader may return a drawable at once (set just below) or
                    // return null and call back later with the downloaded image.
                    Drawable cacheDrawable = AsyncImageLoader.getInstance().loadDrawableAppointType(smallImgUrl, FileUtil.getPhotoDir(), new AsyncImageLoader.ImageCallback() {
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            if (imageDrawable != null) {
                                headPhotoIV.setImageDrawable(imageDrawable);
                            }
                        }
                    }, "png");
                    if(cacheDrawable != null) {
                        headPhotoIV.setImageDrawable(cacheDrawable);
                    }
                }
            }
        }
        

        // With no network, page 1 is never requested and the load area shows the no-signal message
        // instead.
        if (NetUtil.checkNet(this)) {
            pageIndex = 1;
            new LoadPhotoCommentTask().execute();
        } else {
            tvLoadMsg.setText(R.string.NoSignalException);
        }
    }

    private void findView() {
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(this);

        ivTitle = (ImageView) findViewById(R.id.ivTitle);
        ivTitle.setBackgroundResource(R.drawable.title_comment);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.GONE);

        btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setBackgroundResource(R.drawable.ic_edit_selector);
        btnRight.setOnClickListener(this);

        progress = findViewById(R.id.progress);
        tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);

        commentLV = (ListView) findViewById(R.id.message_comment_list);

        headV = getLayoutInflater().inflate(R.layout.gallery_photo_comment_head, null);
        headPhotoIV = (ImageView) headV.findViewById(R.id.ivGalleryPhoto);

        // Header and footer are added here, before fillData calls setAdapter, which older ListView
        // versions require.
        commentLV.addHeaderView(headV);

        footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
        progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
        tvMore = (TextView) footerView.findViewById(R.id.tvMore);
        footerView.setBackgroundDrawable(null);
        tvMore.setTextColor(Color.WHITE);
        commentLV.addFooterView(footerView);
        commentLV.setOnItemClickListener(itemClickListener);

    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count the header as 0, comments as 1..count and the footer as
            // count+1; with 10 comments the footer is position 11.
            if (position == commentsAdapter.getCount() + 1) {
                if (isLoad) {
                    return;
                }

                // After every page has loaded, pageIndex exceeds pageSum; for example, with
                // totalPage 3 and three pages fetched, pageIndex is 4.
                if (pageIndex > pageSum) {
                    Toast.makeText(GalleryPhotoCommentsActivity.this, R.string.last_page, Toast.LENGTH_LONG).show();
                } else {
                    if (NetUtil.checkNet(GalleryPhotoCommentsActivity.this)) {
                        progressBar.setVisibility(View.VISIBLE);
                        tvMore.setText(R.string.loading);
                        new LoadPhotoCommentTask().execute();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        tvMore.setText(R.string.load_more);
                        Toast.makeText(GalleryPhotoCommentsActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position > 0 && commentList != null) {
                CommentBean bean = commentList.get(position - 1);
                Intent intent = new Intent(GalleryPhotoCommentsActivity.this, CommentActivity.class);
                intent.putExtra("intent_comment", bean);
                // The tapped comment and the photo id go to CommentActivity, along with the same
                // value 2 that the list request passes to listLeaveWord.
                intent.putExtra("intent_data", photoBean.getId());
                intent.putExtra("intent_sec_data", 2);
                startActivityForResult(intent, REQUEST_CODE_GALLERY_COMMENT);
            }
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnLeft:
            finish();
            break;
        //跳转写留言页
        case R.id.btnRight:
            Intent intent = new Intent(GalleryPhotoCommentsActivity.this, CommentActivity.class);
            intent.putExtra("intent_data", photoBean.getId());
            intent.putExtra("intent_sec_data", 2);
            startActivityForResult(intent, REQUEST_CODE_GALLERY_COMMENT);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result reloads; resetting pageIndex to 1 makes onPreExecute clear the list
        // and show the full-screen progress view.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            //提交评论成功后刷新评论
            case REQUEST_CODE_GALLERY_COMMENT:
                pageIndex = 1;
                new LoadPhotoCommentTask().execute();
                break;
            default:
                break;
            }
        }
    };

    class LoadPhotoCommentTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground starts, so the guard is already set
            // when the next footer tap arrives.
            isLoad = true;
            // Only a page-1 load clears the list; later pages are appended. The cleared list is
            // not redrawn until notifyDataSetChanged runs after a non-empty response.
            if (pageIndex == 1) {
                progress.setVisibility(View.VISIBLE);
                commentList.clear();// 清空原列表
            }

        }

        @Override
        protected JSONObject doInBackground(Void... arg0) {
            JSONObject json = null;
            try {
                // Runs on the background thread; the request is for the current pageIndex, which
                // is advanced only in onPostExecute.
                ProtocolHelper ph = new ProtocolHelper(GalleryPhotoCommentsActivity.this);
                //获得相片评论列表(吐个槽)
                json = ph.listLeaveWord(photoBean.getId(), pageIndex, 2);
            } catch (SystemException e) {
                // On failure null is returned, and onPostExecute then only resets the spinners.
                MobclickAgent.reportError(GalleryPhotoCommentsActivity.this, Utils.getExceptionInfo(e));
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    // "1" is success. "2" shows a toast and opens LoginActivity. "-2" shows a
                    // toast only. Any other value changes nothing but the spinner reset below.
                    if (result.getString("result").equals("1")) {
                        // pageSum is refreshed from every successful response, so a reload picks
                        // up a changed page count.
                        pageSum = result.getInt("totalPage");
                        List<CommentBean> mcbList = CommentBean.constractList(result.getJSONArray("value"));
                        int size = mcbList.size();
                        // An empty page hides the footer and leaves pageIndex unchanged, but the
                        // pageSum check below decides the footer's final visibility and can show
                        // it again.
                        if(size > 0) {
                            commentList.addAll(mcbList);
                            commentsAdapter.notifyDataSetChanged();
                            // For page 1 the footer spinner was never started, so it is reset only
                            // on later pages.
                            if (pageIndex > 1) {
                                progressBar.setVisibility(View.GONE);
                                tvMore.setText(R.string.load_more);
                            }
                            pageIndex++;
                        }else {
                            footerView.setVisibility(View.GONE);
                        }
                        // The footer stays visible while the next page (pageIndex) is at most
                        // totalPage; with totalPage 2 and one page loaded, it is shown.
                        if (pageIndex > pageSum) {
                            footerView.setVisibility(View.GONE);
                        } else {
                            footerView.setVisibility(View.VISIBLE);
                        }
                    } else if (result.getString("result").equals("2")) {
                        Toast.makeText(GalleryPhotoCommentsActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
                        startActivity(new Intent(GalleryPhotoCommentsActivity.this,
                                LoginActivity.class));
                    } else if (result.getString("result").equals("-2")) {
                        Toast.makeText(GalleryPhotoCommentsActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(GalleryPhotoCommentsActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
                } catch (SystemException e) {
                    Toast.makeText(GalleryPhotoCommentsActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(GalleryPhotoCommentsActivity.this, "获取数据失败", Toast.LENGTH_LONG).show();
                }
            }
            // Reached after any result, parse error or failed request, so the spinners and the
            // isLoad guard are always reset.
            progress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tvMore.setText(R.string.load_more);
            isLoad = false;
        }
    }

    /**
     * getCount covers only the comments; ListView wraps this adapter to add the header and footer
     * rows around them.
     */
    class CommentsAdapter extends BaseAdapter
    {
        private Context mContext;

        private List<CommentBean> commentList;

        public CommentsAdapter(Context context, List<CommentBean> commentList) {
            mContext = context;
            this.commentList = commentList;
        }

        @Override
        public int getCount() {
            return commentList.size();
        }

        @Override
        public Object getItem(int position) {
            return commentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentBean commentBean = commentList.get(position);
            ViewHolder viewHolder = null;
            // New rows are inflated once and tagged with a ViewHolder, so recycled rows reuse the
            // found TextViews instead of calling findViewById again.
            if(convertView == null) {

                convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_item, null);

                viewHolder = new ViewHolder();
                viewHolder.tvNickName = (TextView) convertView.findViewById(R.id.tvNick);
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvDateTime);
                //留言内容
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvComment);

                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tvNickName.setText(commentBean.getAuthor());
            viewHolder.tvTime.setText(commentBean.getCreatedAt());
            //留言内容
            viewHolder.tvContent.setText(commentBean.getContent());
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
        // Pairs with MobclickAgent.onPause in onPause so the analytics library can track time
        // spent on this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
