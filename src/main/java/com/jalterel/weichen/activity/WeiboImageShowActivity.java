/*
 * Shows a post's original-size picture scaled to the screen width, under a top button bar that
 * slides away and comes back when the picture is tapped. The URL arrives in the intent. A cached
 * copy is shown at once; otherwise the loader callback shows the picture when it arrives. The
 * right button copies the stored file into the gallery, retrying every second until that file
 * exists. isHide tracks the bar's state for toggleAnim and for its delayed auto-hide.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class WeiboImageShowActivity extends Activity implements
		View.OnClickListener {

	private String imageUrl;
	private ImageView weibo_image_show;
	private int screenWidth;
	private Button btnLeft;
	private Button btnRight;
	private ImageView ivTitle;
	private Animation topUpAnim;
	private Animation topDownAnim;
	private View top;
	/**
	 * True while the top bar is hidden. Every branch of toggleAnim flips it.
	 */
	private boolean isHide = false;
	private ImageView ivPhotomr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.weibo_image_show);

		// Both display paths size the picture to this width.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		imageUrl = getIntent().getStringExtra("extra_weibo_original_pic");

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setVisibility(View.GONE);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.photo_down_selector);
		btnRight.setOnClickListener(this);

		top = findViewById(R.id.top_view);
		topUpAnim = AnimationUtils.loadAnimation(this, R.anim.photo_up);
		topDownAnim = AnimationUtils.loadAnimation(this, R.anim.photo_down);

		// Two seconds after opening, the bar is hidden for the first time.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleAnim();
			}
		}, 2000);

		weibo_image_show = (ImageView) findViewById(R.id.weibo_image_show);
		weibo_image_show.setOnClickListener(this);
		ivPhotomr = (ImageView) findViewById(R.id.ivPhotomr);

		if (!Utils.isBlank(imageUrl)) {
			Drawable cacheDrawable = AsyncImageLoader.getInstance()
					.loadDrawable(imageUrl, FileUtil.getHeadTmpDir(),
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									if (imageDrawable != null) {
										weibo_image_show
												.setVisibility(View.VISIBLE);
										ivPhotomr.setVisibility(View.GONE);
										int oldwidth = imageDrawable
												.getIntrinsicWidth();
										int oldheight = imageDrawable
												.getIntrinsicHeight();
										ViewGroup.LayoutParams lp = weibo_image_show
												.getLayoutParams();
										lp.width = screenWidth;
										// The height keeps the picture's aspect ratio at full
										// width. A 300×600 picture on a 480-pixel screen gets
										// 480*600/300 = 960 pixels of height, in integer
										// arithmetic.
										lp.height = screenWidth * oldheight
												/ oldwidth;
										weibo_image_show.setLayoutParams(lp);
										weibo_image_show
												.setImageDrawable(imageDrawable);
									}
								}
							});
			// On a cache hit the same sizing is done immediately. On a miss the picture stays
			// hidden until the callback shows it and hides ivPhotomr.
			if (cacheDrawable != null) {
				weibo_image_show.setVisibility(View.VISIBLE);
				ivPhotomr.setVisibility(View.GONE);
				// 图片宽度
				int oldwidth = cacheDrawable.getIntrinsicWidth();
				// 图片高度
				int oldheight = cacheDrawable.getIntrinsicHeight();
				// 改变图片的高宽
				ViewGroup.LayoutParams lp = weibo_image_show.getLayoutParams();
				lp.width = screenWidth;
				lp.height = screenWidth * oldheight / oldwidth;
				weibo_image_show.setLayoutParams(lp);
				weibo_image_show.setImageDrawable(cacheDrawable);
			} else {
				weibo_image_show.setVisibility(View.GONE);
			}
		} else {
			weibo_image_show.setVisibility(View.GONE);
		}
		((StarappApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			// 后退
			this.finish();
			break;

		case R.id.btnRight:
			// 下载图片
			downLoadImage();
			break;

		case R.id.weibo_image_show:
			// 显示或隐藏顶部按钮区
			toggleAnim();
			break;
		default:
			break;
		}
	}

	// 显示或隐藏顶部按钮区
	public void toggleAnim() {
		if (!isHide) {
			top.startAnimation(topUpAnim);
			top.setVisibility(View.GONE);
			isHide = !isHide;
		} else {
			top.startAnimation(topDownAnim);
			top.setVisibility(View.VISIBLE);
			isHide = !isHide;
			// After showing the bar, it is hidden again three seconds later unless a tap has
			// already hidden it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isHide) {
						top.startAnimation(topUpAnim);
						top.setVisibility(View.GONE);
						isHide = !isHide;
					}
				}
			}, 3000);
		}
	}

	/**
	 * The file name is derived from the URL inside the directory the loader was given. Until the
	 * file exists, this checks again every second while the screen is open, one check at a time.
	 */
	public void downLoadImage() {
		File localFile = new File(FileUtil.getHeadTmpDir(),
				Utils.createImageName(imageUrl));
		if (localFile.exists()) {
			Utils.addImageToGallery(this, localFile.getPath());
			Toast.makeText(this, R.string.download_success, Toast.LENGTH_LONG)
					.show();
		} else {
			// Removing any pending retry first keeps at most one queued, so repeated taps don't
			// stack checks.
			retryHandler.removeCallbacks(downloadRetry);
			retryHandler.postDelayed(downloadRetry, 1000);
		}
	}

	private final Handler retryHandler = new Handler();
	private final Runnable downloadRetry = new Runnable() {
		@Override
		public void run() {
			// A retry that fires while the screen is finishing ends the chain instead of checking
			// again.
			if (!isFinishing()) {
				downLoadImage();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any retry still pending once the screen is destroyed.
		retryHandler.removeCallbacks(downloadRetry);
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

}
