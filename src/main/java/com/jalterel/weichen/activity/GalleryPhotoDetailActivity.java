/*
 * Shows a swipeable full-screen photo viewer over a photo list held by the application object,
 * with actions to download, share, comment on and collect the photo on screen. onCreate picks the
 * list, maps the requested photo id to a list position, and findView builds the pager, overlay
 * bars and share dialog. The pager adapter loads each large image through AsyncImageLoader into
 * the static imageCache and scales it to screen width. currentPhotoPosition is updated on every
 * page change and read by each action, including the background collection request. Overlay bars
 * slide out two seconds after opening and toggle when the image is tapped.
 */
package com.jalterel.weichen.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.bean.UserBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPhotoDetailActivity extends FragmentActivity implements View.OnClickListener {
	private Button btnLeft;
	private Button btnRight;
	private ImageView ivTitle;
	private TextView tvTitle;
	/**
	 * Same list object the adapter holds; onCreate replaces null with an empty list so size()
	 * calls elsewhere are safe.
	 */
	private List<PhotoBean> photos;
	private ViewPager mViewPager;
	/**
	 * currPhotoId is a photo id from the intent, not an index; currentPhotoPosition is its index
	 * in photos and then follows the pager.
	 */
	private int currPhotoId, currentPhotoPosition;
	private File localFile;
	private View top;
	private View bottom;
	private Animation topUpAnim;
	private Animation topDownAnim;
	private Animation bottomUpAnim;
	private Animation bottomDownAnim;
	/**
	 * True while the top and bottom bars are hidden; toggleAnim flips it and reads it to pick the
	 * direction.
	 */
	private boolean isHide = false;
	private PhotoPagerAdapter photoPagerAdapter;
	private Button btnShare;
	private Button btnComment;
	private Button btnPrivate;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.gallery_photo_detail);
		typeFrom = getIntent().getStringExtra("extra_open_photo_detail");
		// A value of 1 hides share, collect and download in findView; when the extra is absent the
		// default 2 leaves them shown.
		isVip = getIntent().getIntExtra("extra_photo_is_vip", 2);
		// The favourites list is used only when the caller asks for it by this exact string; any
		// other value uses the general photo list.
		if (typeFrom.equals("open_photo_fav")) {
			photos = ((StarappApplication) getApplicationContext()).getFavPhotos();
		} else {
			photos = ((StarappApplication) getApplicationContext()).getPhotos();
		}
		if (photos == null) {
			photos = new ArrayList<PhotoBean>();
		}
		currPhotoId = getIntent().getIntExtra("extra_photo_index", 0);
		// Must run before findView, which uses the position for the title, the starting page and
		// the initial button state.
		currentPhotoPosition = getCurrentPhotoPosition();
		findView();
		fillData();
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		((StarappApplication) getApplicationContext()).addActivity(this);
		// onDestroy sets the shared static cache to null, so a later instance recreates it here
		// before the adapter needs it again.
		if (imageCache == null) {
			imageCache = new HashMap<String, Drawable>();
		}
	}

	/**
	 * Static, so one cache is shared by every instance of this screen and cleared when any
	 * instance is destroyed.
	 */
	public static Map<String, Drawable> imageCache = new HashMap<String, Drawable>();

	/**
	 * Passed to AsyncImageLoader together with imageCache on every load.
	 */
	public static int maxSize = 3;

	private void fillData() {

	}

	/**
	 * 获取当前照片位置
	 * 
	 * @return
	 */
	private int getCurrentPhotoPosition() {
		// Linear search by id; the first match wins, so a duplicate id resolves to its earliest
		// position.
		if (photos != null) {
			int photoSize = photos.size();
			for (int i = 0; i < photoSize; i++) {
				PhotoBean photoBean = photos.get(i);
				Integer id = photoBean.getId();
				if (id != null && id == currPhotoId) {
					return i;
				}
			}
		}
		// An id that is missing or not found opens the first photo.
		return 0;
	}

	private void findView() {

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setVisibility(View.GONE);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		int size = 0;
		if (photos != null)
			size = photos.size();
		// Title is one-based: position 0 in a list of 5 reads "1/5"; an empty list reads "1/0".
		tvTitle.setText(String.valueOf(currentPhotoPosition + 1) + "/" + size);
		tvTitle.setVisibility(View.VISIBLE);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.photo_down_selector);
		btnRight.setOnClickListener(this);

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);
		btnComment = (Button) findViewById(R.id.btnComment);
		btnComment.setOnClickListener(this);
		btnPrivate = (Button) findViewById(R.id.btnPrivate);
		btnPrivate.setOnClickListener(this);

		top = findViewById(R.id.top_view);
		top.setBackgroundResource(R.drawable.black_half_transparent);
		bottom = findViewById(R.id.rlPhotoShare);
		topUpAnim = AnimationUtils.loadAnimation(this, R.anim.photo_up);
		topDownAnim = AnimationUtils.loadAnimation(this, R.anim.photo_down);
		bottomUpAnim = AnimationUtils.loadAnimation(this, R.anim.photo_buttom_up);
		bottomDownAnim = AnimationUtils.loadAnimation(this, R.anim.photo_buttom_down);

		// Since isHide starts false, this first toggle slides the bars out two seconds after the
		// screen opens.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				toggleAnim();
			}
		}, 2000);

		mViewPager = (ViewPager) findViewById(R.id.photo_detail_pager);
		photoPagerAdapter = new PhotoPagerAdapter(this, photos);
		mViewPager.setAdapter(photoPagerAdapter);
		// Jumps straight to the requested photo instead of starting at page 0.
		mViewPager.setCurrentItem(currentPhotoPosition);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int index) {
				currentPhotoPosition = index;
				tvTitle.setText(String.valueOf(index + 1) + "/" + photos.size());
				// On the last page a toast says it is the last photo.
				if ((index + 1) == photos.size()) {
					Toast.makeText(GalleryPhotoDetailActivity.this, "已是最后一张", 3).show();
				}

				PhotoBean photoBean = photos.get(currentPhotoPosition);
				// A collection flag of "1" shows the filled favourite icon; any other value or
				// null shows the selector icon.
				if (photoBean.getIsCollection() != null && photoBean.getIsCollection().equals("1")) {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_sel);
					// setCompoundDrawables draws using the drawable's own bounds, so they are set
					// to its minimum size first.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnPrivate.setCompoundDrawables(drawable, null, null, null);
				} else {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_selector);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnPrivate.setCompoundDrawables(drawable, null, null, null);
				}
				if (photoBean != null) {
					int replyCount = photoBean.getReplyCount();
					String collectionCount = photoBean.getCollectionCount();
					btnPrivate.setText(collectionCount);
					btnComment.setText(replyCount + "");
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		int photoSize = photos.size();
		PhotoBean photoBean = null;
		// Repeats the page-change logic for the first page, which onPageSelected does not report;
		// the guard keeps an empty list from throwing.
		if (currentPhotoPosition < photoSize) {
			photoBean = photos.get(currentPhotoPosition);
			if (photoBean.getIsCollection() != null && photoBean.getIsCollection().equals("1")) {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_sel);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnPrivate.setCompoundDrawables(drawable, null, null, null);
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_selector);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnPrivate.setCompoundDrawables(drawable, null, null, null);
			}
		} else {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_selector);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			btnPrivate.setCompoundDrawables(drawable, null, null, null);
		}
		if (photoBean != null) {
			int replyCount = photoBean.getReplyCount();
			String collectionCount = photoBean.getCollectionCount();
			btnPrivate.setText(collectionCount);
			btnComment.setText(replyCount + "");
		}

		// The share dialog's view and buttons are built once and reused; their clicks also go to
		// onClick.
		dialogV = getLayoutInflater().inflate(R.layout.share_dialog, null);
		btnShareToWeibo = (Button) dialogV.findViewById(R.id.btnShareToWeibo);
		btnShareToQQ = (Button) dialogV.findViewById(R.id.btnShareToQQ);
		btnShareToRenren = (Button) dialogV.findViewById(R.id.btnShareToRenren);
		btnCancel = (Button) dialogV.findViewById(R.id.dialog_cancel);
		btnShareToWeibo.setOnClickListener(this);
		btnShareToQQ.setOnClickListener(this);
		btnShareToRenren.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		shareDialog = createShareDialog();

		/**
		 * 用户属于vip用户，不可以进行收藏，分享，下载
		 */
		if (isVip == 1) {
			// Download stays INVISIBLE rather than GONE, which keeps its space in the title bar.
			btnShare.setVisibility(View.GONE);
			btnPrivate.setVisibility(View.GONE);
			btnRight.setVisibility(View.INVISIBLE);
		}
	}

	private int isVip;
	String typeFrom;
	private int screenWidth;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			downLoadImage();
			break;
		case R.id.btnPrivate: // 收藏
			// Collecting requires a stored user; without one the login screen opens and no request
			// is sent.
			UserBean userBean = SharedPref.getUserBean(this);
			if (userBean == null) {
				startActivity(new Intent(this, LoginActivity.class).putExtra("extra_login_from",
						"login_from_photo_detail"));
			} else {
				if (NetUtil.checkNet(this)) {
					// The progress dialog is created lazily once and reused; onPostExecute
					// dismisses it.
					if (pd == null) {
						pd = new ProgressDialog(this);
						pd.setMessage(getString(R.string.publish));
					}
					pd.show();
					// The task reads currentPhotoPosition when it runs in the background, so it
					// targets the photo shown at that moment.
					new AddCollectionTask().execute();

				} else {
					Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.btnComment: // 评论
			// Commenting checks login through SharedPref.checkLogin instead of reading the user
			// bean.
			if (SharedPref.checkLogin(this)) {
				Intent comIntent = new Intent(this, GalleryPhotoCommentsActivity.class);
				PhotoBean ptBean = photos.get(currentPhotoPosition);
				comIntent.putExtra("intent_data", ptBean);
				startActivity(comIntent);

			} else {
				startActivity(new Intent(this, LoginActivity.class).putExtra("extra_login_from",
						"login_from_photo_detail"));
			}

			break;
		case R.id.btnShare: // 分享
			PhotoBean photoBean = photos.get(currentPhotoPosition);
			// The file name comes from the same url concatenation the pager uses to cache the
			// image, so it points at the cached big picture.
			localFile = new File(FileUtil.getPhotoDir(), Utils.createImageName(photoBean.getResUrl()
					+ photoBean.getBigPicPath() + photoBean.getBigPicName()));
			// The dialog opens only once the big picture is cached; before that the tap does
			// nothing.
			if (localFile.exists()) {
				shareDialog.show();
			}
			break;
		case R.id.btnShareToWeibo:// 新浪微博
			shareDialog.dismiss();
			// The three share buttons are only reachable from the dialog opened by btnShare, which
			// sets localFile first.
			Intent intent_weibo = new Intent(this, GalleryPhotoShareActivity.class);
			intent_weibo.putExtra("extra_photo_url", localFile.getPath());
			// Share type 1, 2 and 3 select the three targets; the photo id goes with the file
			// path.
			intent_weibo.putExtra("extra_share_type", 1);
			intent_weibo.putExtra("extra_res_id", photos.get(currentPhotoPosition).getId());
			startActivity(intent_weibo);
			break;
		case R.id.btnShareToQQ:// QQ空间
			shareDialog.dismiss();
			Intent intent_QQ = new Intent(this, GalleryPhotoShareActivity.class);
			intent_QQ.putExtra("extra_photo_url", localFile.getPath());
			intent_QQ.putExtra("extra_share_type", 2);
			intent_QQ.putExtra("extra_res_id", photos.get(currentPhotoPosition).getId());
			startActivity(intent_QQ);
			break;
		case R.id.btnShareToRenren:// 人人网
			shareDialog.dismiss();
			Intent intent_renren = new Intent(this, GalleryPhotoShareActivity.class);
			intent_renren.putExtra("extra_photo_url", localFile.getPath());
			intent_renren.putExtra("extra_share_type", 3);
			intent_renren.putExtra("extra_res_id", photos.get(currentPhotoPosition).getId());
			startActivity(intent_renren);
			break;
		case R.id.dialog_cancel:
			shareDialog.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * 下载图片
	 */
	public void downLoadImage() {
		PhotoBean photoBean = photos.get(currentPhotoPosition);
		// Source is the cached big picture from the photo directory; the copy goes to the download
		// directory under the same derived name.
		File localFile = new File(FileUtil.getPhotoDir(), Utils.createImageName(photoBean.getResUrl()
				+ photoBean.getBigPicPath() + photoBean.getBigPicName()));
		File dirFile = new File(FileUtil.getDownloadDir(), Utils.createImageName(photoBean.getResUrl()
				+ photoBean.getBigPicPath() + photoBean.getBigPicName()));
		if (localFile.exists()) {
			FileUtil.copyFile(this, localFile, dirFile, false);
			Toast.makeText(this, R.string.download_success, Toast.LENGTH_LONG).show();
		} else {
			// wait until the big picture has been cached, then retry while the screen is open;
			// a second tap replaces the waiting retry, and onDestroy removes it
			retryHandler.removeCallbacks(downloadRetry);
			retryHandler.postDelayed(downloadRetry, 1000);
		}
	}

	private final Handler retryHandler = new Handler();
	/**
	 * Retry step for downLoadImage; it keeps rescheduling itself every second until the cached
	 * file appears or the screen finishes.
	 */
	private final Runnable downloadRetry = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				downLoadImage();
			}
		}
	};

	/**
	 * Hides the bars when shown and shows them when hidden; each show schedules its own auto-hide
	 * two seconds later.
	 */
	public void toggleAnim() {
		if (!isHide) {// 隐藏
			top.startAnimation(topUpAnim);
			bottom.startAnimation(bottomUpAnim);
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		} else {// 显示
			top.startAnimation(topDownAnim);
			bottom.startAnimation(bottomDownAnim);
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			// Auto-hide runs only if the bars are still shown; if a tap hid them meanwhile, isHide
			// is true and nothing happens.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (!isHide) {
						top.startAnimation(topUpAnim);
						bottom.startAnimation(bottomUpAnim);
						top.setVisibility(View.GONE);
						bottom.setVisibility(View.GONE);
						isHide = !isHide;
					}
				}
			}, 2000);
		}
		// Trace: shown (false) hides and becomes true; a tap shows and becomes false; two seconds
		// later the delayed runnable hides and sets true again.
		isHide = !isHide;
	}

	View dialogV;
	Button btnShareToWeibo, btnShareToQQ, btnShareToRenren, btnCancel;
	Dialog shareDialog;

	private Dialog createShareDialog() {
		Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogV);
		// Cancelling with the back key or an outside touch dismisses the dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent gets resume and pause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Builds one page per photo; each page is a fresh view added to the pager and removed when it
	 * leaves the pager's range.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private List<PhotoBean> photos;
		private Context mContext;

		/**
		 * One listener shared by every page; a tap on the photo toggles the overlay bars.
		 */
		private View.OnClickListener photoClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAnim();
			}
		};

		public PhotoPagerAdapter(Context context, List<PhotoBean> photos) {
			this.mContext = context;
			this.photos = photos;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The progress view and ivPhotomr show while the image loads and are hidden once a
			// drawable is set.
			final PhotoBean photoBean = photos.get(position);
			View view = LayoutInflater.from(mContext).inflate(R.layout.gallery_photo_detail_item, null);
			final ImageView ivBigPhoto = (ImageView) view.findViewById(R.id.ivBigPhoto);
			final ImageView ivPhotomr = (ImageView) view.findViewById(R.id.ivPhotomr);
			ivBigPhoto.setOnClickListener(photoClickListener);
			final View progress = view.findViewById(R.id.progress);

			// A cached drawable comes back at once; otherwise the callback fires later with the
			// loaded image or null, and both paths apply the same layout.
			Drawable cacheDrawable = AsyncImageLoader.getInstance().loadAsynDrawable(
					imageCache,
					maxSize,
					photoBean.getResUrl() + photoBean.getBigPicPath() + photoBean.getBigPicName(),
					FileUtil.getPhotoDir(), new AsyncImageLoader.ImageCallback() {

						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if (imageDrawable != null) {
								ivBigPhoto.setVisibility(View.VISIBLE);
								int oldwidth = imageDrawable.getIntrinsicWidth();
								int oldheight = imageDrawable.getIntrinsicHeight();
								ViewGroup.LayoutParams lp = ivBigPhoto.getLayoutParams();
								lp.width = screenWidth;
								// Width fills the screen and height keeps the aspect ratio;
								// multiplying first keeps integer precision: 720 wide, image
								// 1000x1500 gives 720*1500/1000 = 1080.
								lp.height = screenWidth * oldheight / oldwidth;

								ivBigPhoto.setLayoutParams(lp);
								ivBigPhoto.setImageDrawable(imageDrawable);
								progress.setVisibility(View.GONE);
								ivPhotomr.setVisibility(View.GONE);
							} else {
								ivBigPhoto.setVisibility(View.GONE);
								progress.setVisibility(View.VISIBLE);
								ivPhotomr.setVisibility(View.VISIBLE);
							}
						}
					});
			if (cacheDrawable != null) {
				ivBigPhoto.setVisibility(View.VISIBLE);
				int oldwidth = cacheDrawable.getIntrinsicWidth();
				int oldheight = cacheDrawable.getIntrinsicHeight();
				ViewGroup.LayoutParams lp = ivBigPhoto.getLayoutParams();
				lp.width = screenWidth;
				lp.height = screenWidth * oldheight / oldwidth;
				ivBigPhoto.setLayoutParams(lp);
				ivBigPhoto.setImageDrawable(cacheDrawable);
				ivPhotomr.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			} else {
				ivBigPhoto.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				ivPhotomr.setVisibility(View.VISIBLE);
			}

			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are identified by the view itself, which instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			// Counts the same list object the activity holds, so it matches the title's total.
			return photos.size();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending download retry so it cannot run after the screen is gone.
		retryHandler.removeCallbacks(downloadRetry);
		// Cleared and set to null; onCreate recreates it for the next instance.
		imageCache.clear();
		imageCache = null;
		System.gc();
	}
	/**
	 * Sends the collection request for the current photo off the UI thread and reports its result
	 * code with a toast.
	 */
	class AddCollectionTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				object = new ProtocolHelper(GalleryPhotoDetailActivity.this).addCollection(1, photos.get(
						currentPhotoPosition).getId());
			} catch (SystemException se) {
				// A SystemException is reported to analytics and turned into a null result, which
				// onPostExecute shows as a failed request.
				MobclickAgent.reportError(GalleryPhotoDetailActivity.this, Utils.getExceptionInfo(se));
				object = null;
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			super.onPostExecute(result);
			if (pd != null)
				pd.dismiss();
			if (result != null) {
				// A missing or unreadable "result" stays "0" and falls through to the generic
				// failure toast.
				String resultCode = "0";
				if (result.has("result")) {
					try {
						resultCode = result.getString("result");
					} catch (JSONException e) {

					}
				}
				// Code "1" means collected: the icon turns to the filled one, while the count text
				// stays unchanged.
				if (resultCode.equals("1")) {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_fav_sel);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnPrivate.setCompoundDrawables(drawable, null, null, null);
					Toast.makeText(GalleryPhotoDetailActivity.this, "收藏成功", Toast.LENGTH_LONG).show();
				} else if (resultCode.equals("-1")) {
					Toast.makeText(GalleryPhotoDetailActivity.this, "您已收藏过了", Toast.LENGTH_LONG).show();
				} else if (resultCode.equals("2")) {
					Toast.makeText(GalleryPhotoDetailActivity.this, "该帐号已在其他设备登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(GalleryPhotoDetailActivity.this, LoginActivity.class));
				} else if (resultCode.equals("-2")) {
					Toast.makeText(GalleryPhotoDetailActivity.this, "该帐号已被冻结", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(GalleryPhotoDetailActivity.this, "收藏失败", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(GalleryPhotoDetailActivity.this, "请求失败", Toast.LENGTH_LONG).show();
			}

		}

	}
}
