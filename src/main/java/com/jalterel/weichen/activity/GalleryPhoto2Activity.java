/*
 * Shows one photo album as a three-column grid of photo cards, loaded from the server one page at
 * a time. onCreate reads the album from the intent and sizes the columns from the screen width,
 * and findView starts the first LoadPhotoTask. Each later page is requested when the
 * LazyScrollView reports reaching its bottom. A finished task parses the JSON, advances pageIndex,
 * keeps the viewable photos in photoBeans and hands the page to showImageByBeans, which deals
 * cards round-robin into the columns. Tapping a card opens the detail screen over photoBeans, or,
 * for type 11 album entrances, reopens this activity on that album or shows the VIP dialog.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GalleryBean;
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.LazyScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GalleryPhoto2Activity extends Activity implements View.OnClickListener {
	private static final String TAG="GalleryPhoto2Activity";
	GalleryBean galleryBean;//相册实体类
	private ImageView ivTitle;
	private TextView tvTitle;
	private Button btnLeft,btnRight;
	LazyScrollView scrollView;//滚动控件.
	LinearLayout vCollection;	
	/**
	 * Next page to request; starts at 1 and rises only after a response with result "1", so a
	 * failed page is asked for again on the next bottom event.
	 */
	int pageIndex=1;//相册页数.
	/**
	 * Page count from the server; -1 until a response carries it, and while it is -1 onBottom
	 * never treats the album as finished.
	 */
	int totalPage=-1;
	private int isVip;
	/**
	 * Holds only cards that are real photos (type other than 11), in load order; handed to the
	 * application as the detail screen's photo list.
	 */
	List<PhotoBean> photoBeans;//存放相片信息的集合.
	private static final int columnCount=3;	
	float density;//密度.
	int itemWidth;//每张图片的宽度.
	/**
	 * Pixels used both as column padding and as each card's top margin.
	 */
	private int columnSpace=10;
	/*不同的类型加载相册-比如第一次加载相册和下拉加载*/
	private static final int UPDATE_TYPE_NEW=11;
	private static final int UPDATE_TYPE_ADD=12;
	int scroll_height;
	private View progress;//更新相册时的进度条
	private ProgressBar loadPB;//更新相册时的进度条.
	private TextView tvLoadMsg;//更新相册时的进度提示语.
	Dialog dialogVip;//VIP相册提示对话框.
	/**
	 * Static, so one map is shared by every instance of this activity; onDestroy empties and nulls
	 * it, and onCreate builds a new one when it finds null.
	 */
	public static Map<String,Drawable> imageCache=new HashMap<String,Drawable>();
	public static int maxSize=15;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_photo2);
		galleryBean=(GalleryBean)getIntent().getSerializableExtra("extra_gallery");
		// Defaults to 2 when the extra is absent; it is only passed on to the detail screen.
		isVip=getIntent().getIntExtra("extra_photo_is_vip", 2);
		density=Utils.getDensity(this);//获取密度.
		Display display=getWindowManager().getDefaultDisplay();
		// Width per column is the screen width less 12 pixels, split three ways with integer
		// division, e.g. 720 gives (720-12)/3 = 236. It is computed before initCollection, which
		// sizes the columns with it.
		itemWidth=(display.getWidth()-12)/columnCount;
		// findView needs galleryBean already read, and it sets vCollection, which initCollection
		// fills next. The first page request it starts cannot deliver before onCreate returns,
		// since onPostExecute runs on this same UI thread.
		findView();
		initCollection();
		dialogVip=createVipTipDialog();
		((StarappApplication)getApplicationContext()).addActivity(this);
		if(imageCache==null)
			imageCache=new HashMap<String, Drawable>();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		galleryBean=(GalleryBean)getIntent().getSerializableExtra("extra_gallery");
		Log.i(TAG, "GalleryPhoto2Activity-->onResume+galleryBean:"+galleryBean.getId());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.i(TAG, "GalleryPhoto2Activity-->onPause");
	}

	/* 方法：初始化相关集合 */
	private void initCollection(){
		// Builds one vertical column layout per index; only the last column (index 2) also gets
		// right padding, so the gutter shows on both outer edges.
		for (int i = 0; i < columnCount; i++) {
			LinearLayout itemLayout=new LinearLayout(this);
			LinearLayout.LayoutParams itemParam=new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(i==2){
				itemLayout.setPadding(columnSpace, 0, columnSpace, columnSpace);
			}else{
				itemLayout.setPadding(columnSpace, 0, 0, columnSpace);
			}
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			vCollection.addView(itemLayout);
		}
	}
	/* 方法：初始化主布局 */
	private void findView() {
		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle=(ImageView)findViewById(R.id.ivTitle);
		ivTitle.setVisibility(View.INVISIBLE);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		String ablumName=galleryBean.getAblumName();
		// A blank album name is shown as an empty title.
		if(Utils.isBlank(ablumName)){
			ablumName="";
		}
		tvTitle.setText(ablumName);
		tvTitle.setVisibility(View.VISIBLE);
		btnRight=(Button)findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.GONE);
		progress=findViewById(R.id.progress);//定位进度条布局
		tvLoadMsg=(TextView)progress.findViewById(R.id.tvLoadMsg);//定位进度提示语
		loadPB=(ProgressBar)progress.findViewById(R.id.progress_bar);//定位进度条
		scrollView=(LazyScrollView)findViewById(R.id.scroll_photo);//定位滚动控件
		vCollection=(LinearLayout)findViewById(R.id.v_collection);
		photoBeans=new ArrayList<PhotoBean>();
		// Without a network no request is made and the progress view stays hidden; the next
		// onBottom then shows the no-signal toast.
		if (NetUtil.checkNet(this)) {
			progress.setVisibility(View.VISIBLE);
			Log.i(TAG, "first--galleryBean:"+galleryBean.getId());
			new LoadPhotoTask().execute(galleryBean.getId());
		} else {
			progress.setVisibility(View.GONE);
		}
		scrollView.takeContentView();
		scrollView.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			@Override
			public void onTop() {
			}
			@Override
			public void onScroll() {
			}
			@Override
			public void onBottom() {
				if (NetUtil.checkNet(GalleryPhoto2Activity.this)) {
					// Loads more unless every page is known to be done: with totalPage 3,
					// pageIndex becomes 4 after the third successful page and the done toast
					// appears; with totalPage still -1 the request always goes ahead.
					if (!(pageIndex > totalPage && totalPage != -1)) {
						// isRunning is set in onPreExecute and cleared in onPostExecute, both on
						// the UI thread, so at most one page request runs from here at a time.
						if (!isRunning) {
							Log.i(TAG, "galleryBean:"+galleryBean.getId());
							new LoadPhotoTask().execute(galleryBean.getId());
						}
					} else {
						Toast.makeText(GalleryPhoto2Activity.this,
								R.string.content_load_done, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(GalleryPhoto2Activity.this,
							R.string.NoSignalException, Toast.LENGTH_SHORT)
							.show();
				}
			}
			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}

		});

	}
	
	/**
	 * 方法：显示相册中的图片.
	 * @param photoBeans：图片信息集合.
	 * @param type:直接显示图片；下拉加载显示的图片.
	 */
	private void showImageByBeans(List<PhotoBean> photoBeans,int type){
		/*1.如果切换相册，清空容器*/
		if(type==UPDATE_TYPE_NEW){//清空容器.
			// Clears the cards out of each column but keeps the three columns; the task in this
			// activity passes UPDATE_TYPE_ADD, so pages accumulate.
			int childCount=vCollection.getChildCount();
			for(int i=0;i<childCount;i++){
				LinearLayout layout=(LinearLayout)vCollection.getChildAt(i);
				layout.removeAllViews();
			}
		}
		/*2.计算容器中视图个数*/
		int totalSize=0;
		int childCount=vCollection.getChildCount();
		for(int i=0;i<childCount;i++){
			LinearLayout layout=(LinearLayout)vCollection.getChildAt(i);
			int itemCount=layout.getChildCount();
			totalSize+=itemCount;
		}
		/*3.计算itemPosition*/
		int itemPosition=totalSize%columnCount;
		if(photoBeans!=null){
			int size=photoBeans.size();
			for(int i=0;i<size;i++){
				PhotoBean photoBean=photoBeans.get(i);
				int photoType=photoBean.getPhotoType();
				String photoNum=photoBean.getPhotoNum();
				int photoWidth=photoBean.getWidth();
				int photoHeight=photoBean.getHeight();
				// Scales the card to the column width, keeping the aspect ratio, in integer
				// arithmetic: an 800x600 photo in a 236-pixel column gets 600*236/800 = 177 pixels
				// of height.
				int realPhotoHeight=(photoHeight*itemWidth)/photoWidth;//图片经过伸缩之后的高度.
				FrameLayout frameLayout=(FrameLayout)getLayoutInflater().inflate(R.layout.gallery_photo_item, null);
				LinearLayout.LayoutParams paramItem=new LinearLayout.LayoutParams(itemWidth, realPhotoHeight);
				paramItem.topMargin=columnSpace;
				frameLayout.setLayoutParams(paramItem);
				LinearLayout layout=(LinearLayout)vCollection.getChildAt(itemPosition);
				ImageView ivIcon=(ImageView)frameLayout.findViewById(R.id.iv_icon);//定位图片左上角图标
				View vTotalPage=frameLayout.findViewById(R.id.v_total_page);//定位相片背景阴影控件
				TextView tvTotalPage=(TextView)frameLayout.findViewById(R.id.tv_total_page);//定位图片数量.
				ProgressBar progressLoad=(ProgressBar)frameLayout.findViewById(R.id.progress_load);//定位进度条
				String photoUrl="";
				// Type 11 entries are album entrances: they use the entrance image and overlay the
				// album's photo count, while other photos build their URL from resource URL, path
				// and file name.
				if(photoType==11){
					photoUrl=photoBean.getEntrancePhoto();
					// Collapses only the first "//weichen" into "/weichen"; later occurrences are
					// left as they are.
					photoUrl=photoUrl.replaceFirst("//weichen", "/weichen");
					ivIcon.setVisibility(View.GONE);
					tvTotalPage.setText(photoNum+"张");
					tvTotalPage.setVisibility(View.VISIBLE);
					vTotalPage.setVisibility(View.VISIBLE);
				}else{
					vTotalPage.setVisibility(View.GONE);
					tvTotalPage.setVisibility(View.GONE);
					photoUrl=new StringBuilder().append(photoBean.getResUrl())
							.append(photoBean.getPath()).append(photoBean.getName()).toString();
					photoUrl=photoUrl.replaceFirst("//weichen", "/weichen");
					ivIcon.setVisibility(View.GONE);//是否显示VIP图标.
				}
				ImageView ivItem=(ImageView)frameLayout.findViewById(R.id.iv_img);
				// The URL tags tie both views to their image, and the PhotoBean tag is what
				// clickListener reads back to decide what a tap opens.
				progressLoad.setTag(photoUrl);
				ivItem.setTag(photoUrl);
				ivItem.setTag(R.id.tag_photobean, photoBean);
				ivItem.setOnClickListener(clickListener);
				if(!Utils.isBlank(photoUrl)){
					// Every card asks the loader, which joins a load already running for the URL
					// (another card's, or an earlier screen's), and each callback fills its own card.
					//读取本地缓存的图片.
					Drawable cacheDrawable=AsyncImageLoader.getInstance().loadAsynLocalDrawable(photoUrl, FileUtil.getPhotoDir(), new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,String imageUrl) {
								if(imageDrawable!=null){
									ivItem.setImageDrawable(imageDrawable);		
									progressLoad.setVisibility(View.GONE);
								}
							}
					});
					// A drawable returned at once comes from the local cache and is shown
					// immediately; otherwise the card stays blank with its spinner until the
					// callback delivers.
					if(cacheDrawable!=null){
						progressLoad.setVisibility(View.GONE);
						ivItem.setImageDrawable(cacheDrawable);
					}else{
						ivItem.setImageDrawable(null);
					}
				}else{
					ivItem.setImageDrawable(null);
				}
				layout.addView(frameLayout);
				// Moves to the next column, wrapping from the third back to the first.
				if(itemPosition==2){
					itemPosition=0;
				}else{
					itemPosition+=1;
				}
			}
		}
	}
	
	/**
	 * 方法：创建VIP相册提示对应的对话框.
	 * @return
	 */
	private Dialog createVipTipDialog(){
		// Built once in onCreate and reused by clickListener; the positive button opens
		// VipBuyActivity, while the negative one only lets the dialog close.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage("私家相册需要VIP用户,想成为VIP用户么?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent=new Intent(GalleryPhoto2Activity.this,VipBuyActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					
			}
		});
		return builder.create();
	}
	
	/**
	 * 类：异步加载相册.
	 */
	private boolean isRunning=false;
	class LoadPhotoTask extends AsyncTask<Integer, Void, JSONObject>{
		@Override
		protected void onPreExecute() {
			isRunning=true;
		}
		@Override
		protected JSONObject doInBackground(Integer... params) {
			JSONObject json=null;
			try {
				ProtocolHelper protocolHelper=new ProtocolHelper(GalleryPhoto2Activity.this);
				// Reads pageIndex when the background work runs; pageIndex changes only in
				// onPostExecute, so the page asked for is the one not yet loaded.
				json=protocolHelper.getPhotosAndSaveToLocal(params[0], pageIndex);
			} catch (SystemException e) {
				// A SystemException leaves json null, so onPostExecute just hides the progress and
				// clears isRunning.
				Log.e(TAG,e.getMessage());
			}
			return json;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			progress.setVisibility(View.GONE);
			if(result!=null){
				boolean isFirstPage=false;
				// Only the first page is parsed with isFirstPage set to true.
				if(pageIndex==1){
					isFirstPage=true;
				}
				PhotoBean photoBean=PhotoBean.constractObj(result,isFirstPage);
				String state=photoBean.getResult();
				if(!Utils.isBlank(state)){
					if("1".equals(state)){//成功.
						String totalPageStr=photoBean.getTotalPage();
						if(!Utils.isBlank(totalPageStr)){
							// Updated from each successful response that carries a page count; a
							// blank value keeps the earlier count.
							totalPage=Integer.parseInt(totalPageStr);
						}
						if(photoBean!=null){
							ArrayList<PhotoBean> photoList=photoBean.photoList;
							if(photoList!=null){
								// Entrance cards are still drawn, but kept out of photoBeans so
								// the detail screen's list holds photos only.
								for(PhotoBean p:photoList){
									if(p.getPhotoType()!=11)//VIP相册入口不是相片,不进入相片浏览.
										photoBeans.add(p);
								}
								// Always appends, so views from earlier pages are kept.
								showImageByBeans(photoList, UPDATE_TYPE_ADD);
							}
						}
						// Advanced only on result "1", even when the page held no list, so the
						// next bottom event asks for the following page.
						pageIndex++;
					}else if("2".equals(state)){//token失败.
						// Result "2" sends the user to LoginActivity; neither this nor "-2" moves
						// pageIndex, so the same page is asked for again later.
						Toast.makeText(GalleryPhoto2Activity.this, R.string.token_error, Toast.LENGTH_LONG).show();
						startActivity(new Intent(GalleryPhoto2Activity.this, LoginActivity.class));
					}else if("-2".equals(state)){//账号非法.
						Toast.makeText(GalleryPhoto2Activity.this, R.string.account_error, Toast.LENGTH_LONG).show();
					}
				}
			}
			// Cleared on every outcome, including a null result, so a failed request never blocks
			// later onBottom loads.
			isRunning=false;
		}
	}
	
	View.OnClickListener clickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the PhotoBean stored by showImageByBeans; 0x0B is the same type 11 used there
			// for album entrances.
			PhotoBean photoBean=(PhotoBean)v.getTag(R.id.tag_photobean);
			int photoType=photoBean.getPhotoType();
			if(photoType==0x0B){//VIP相册
				if(SharedPref.isVip(GalleryPhoto2Activity.this)){
					String albumIdStr=photoBean.getAlbumId();
					// A blank album id becomes -1 in the new GalleryBean.
					int albumId=-1;
					if(!Utils.isBlank(albumIdStr)){
						albumId=Integer.parseInt(albumIdStr);
					}
					GalleryBean vipBean=new GalleryBean();
					vipBean.setId(albumId);
					// Opens a new instance of this same activity on the entrance's album, flagged
					// with VIP extra 1.
					Intent intent=new Intent(GalleryPhoto2Activity.this,GalleryPhoto2Activity.class);
					intent.putExtra("extra_gallery", vipBean);
					intent.putExtra("extra_photo_is_vip", 1);
					startActivity(intent);
				}else{
					dialogVip.show();
				}
			}else{
				((StarappApplication)getApplicationContext()).setPhotos(photoBeans);
				// The detail screen reads its list from the application object, set just above to
				// photoBeans, and starts from the tapped photo's id rather than its list position.
				Intent intent=new Intent(GalleryPhoto2Activity.this,GalleryPhotoDetailActivity.class);
				intent.putExtra("extra_photo_index",photoBean.getId());
				intent.putExtra("extra_open_photo_detail", "open_photo_gallery");
				intent.putExtra("extra_photo_is_vip", isVip);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnLeft:
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static cache is emptied and nulled for all instances, and every column's cards are
		// removed from the layout.
		if(imageCache!=null){
			imageCache.clear();
			imageCache=null;
		}
		int count=vCollection.getChildCount();
		for(int i=0;i<count;i++){
			LinearLayout layout=(LinearLayout)vCollection.getChildAt(i);
			layout.removeAllViews();
		}
		System.gc();
	}

}
