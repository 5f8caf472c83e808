/*
 * Shows a list of photo albums and opens GalleryPhoto2Activity for the tapped one. With a network
 * connection, LoadGalleryTask fetches the list in the background and saves it locally. Without
 * one, the list is read back from that saved JSON instead. GalleryAdapter draws each row and loads
 * its cover through AsyncImageLoader into the shared imageCache. The activity and the static
 * adapter share lvGallery, galleryAdapter, imageCache and photoWidth as static fields, so only the
 * latest instance's values are in use.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.jalterel.weichen.R;
import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.bean.GalleryBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class GalleryActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "GalleryActivity";

	private Button btnLeft, btnRight;

	private ImageView ivTitle;

	private View progress;
	private TextView tvLoadMsg;
	private ProgressBar loadPB;

	static ListView lvGallery;
	private static GalleryAdapter galleryAdapter;
	/**
	 * Image cache shared with AsyncImageLoader, keyed by the full cover URL (resUrl plus covert2).
	 * It is cleared and nulled in onDestroy and recreated in onCreate.
	 */
	public static Map<String, Drawable> imageCache = new HashMap<String, Drawable>();
	/**
	 * Passed to AsyncImageLoader together with imageCache as its size argument.
	 */
	public static int maxSize = 10;

	private static int screenWidth;
	/**
	 * Set in onCreate; cover images are scaled to this width in getView and in the load callback.
	 */
	static int photoWidth;// 图片的显示宽度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.gallery);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Screen width minus 16dp in pixels; for example, a 480px screen at density 1.5 gives 480
		// - 24 = 456.
		photoWidth = (int) (screenWidth - 16 * Utils.getDensity(this));
		findView();
		// Offline, the failure message is shown but the progress view stays visible, and the
		// locally saved list fills the list view if it parses.
		if (NetUtil.checkNet(this)) {
			new LoadGalleryTask().execute();
		} else {
			tvLoadMsg.setText(R.string.NoSignalException);
			loadPB.setVisibility(View.GONE);
			List<GalleryBean> beans = loadGalleryListFromLocal();
			if (beans != null) {
				galleryAdapter = new GalleryAdapter(this, beans);
				lvGallery.setAdapter(galleryAdapter);
			}
		}
		((StarappApplication) getApplicationContext()).addActivity(this);

		// onDestroy of an earlier instance sets the static cache to null, so it must exist again
		// before rows start loading covers.
		if (imageCache == null) {
			imageCache = new HashMap<String, Drawable>();
		}
	}

	private void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_gallery);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		// The right button is hidden here; its reload case in onClick repeats the same load logic
		// as onCreate.
		btnRight.setVisibility(View.GONE);

		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		loadPB = (ProgressBar) progress.findViewById(R.id.progress_bar);
		lvGallery = (ListView) findViewById(R.id.lvGallery);

		lvGallery.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			// A successful load hides the progress view, so it is shown again before reloading.
			progress.setVisibility(View.VISIBLE);
			if (NetUtil.checkNet(this)) {
				new LoadGalleryTask().execute();
			} else {
				tvLoadMsg.setText(R.string.NoSignalException);
				loadPB.setVisibility(View.GONE);
				List<GalleryBean> beans = loadGalleryListFromLocal();
				if (beans != null) {
					galleryAdapter = new GalleryAdapter(this, beans);
					lvGallery.setAdapter(galleryAdapter);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(GalleryActivity.this,
				GalleryPhoto2Activity.class);
		// The cast picks a putExtra overload, so GalleryBean must be Serializable or Parcelable.
		intent.putExtra("extra_gallery",
				(GalleryBean) galleryAdapter.getItem(position));
		startActivity(intent);
	}

	private List<GalleryBean> loadGalleryListFromLocal() {
		List<GalleryBean> galleryBeans = null;
		String fileName = "Ablum";
		String jsonData = Utils.getJsonFromFile("gallery", fileName);
		// An empty result skips parsing, and the method returns null, which callers treat as
		// nothing to show.
		if (!"".equals(jsonData)) {
			try {
				galleryBeans = new ProtocolHelper(this).getGallerysFromLocal(jsonData);
			} catch (SystemException e) {
				// Parse failures are only reported to analytics, and the method returns null.
				MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
			} catch (JSONException e) {
				MobclickAgent.reportError(this, Utils.getExceptionInfo(e));
			}
		}
		return galleryBeans;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Redraws the rows so covers cached while the activity was paused are shown.
		if (galleryAdapter != null)
			galleryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared cover drawables when the activity goes away.
		imageCache.clear();
		imageCache = null;
		System.gc();
	}

	class LoadGalleryTask extends AsyncTask<Void, Void, List<GalleryBean>> {

		@Override
		protected void onPreExecute() {
			loadPB.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<GalleryBean> doInBackground(Void... params) {
			String fileName = "Ablum";
			List<GalleryBean> galleryBeans = null;
			try {
				// Downloads the list and saves it under the same "Ablum" name that
				// loadGalleryListFromLocal reads. Any exception is reported and yields null.
				galleryBeans = new ProtocolHelper(GalleryActivity.this).getGallerysAndSaveLocal(fileName);
			} catch (Exception e) {
				MobclickAgent.reportError(GalleryActivity.this, Utils.getExceptionInfo(e));
			}
			return galleryBeans;
		}

		@Override
		protected void onPostExecute(List<GalleryBean> result) {
			super.onPostExecute(result);
			// A null result shows the failure in the progress view and leaves any earlier adapter
			// in place.
			if (result != null) {
				galleryAdapter = new GalleryAdapter(GalleryActivity.this, result);
				lvGallery.setAdapter(galleryAdapter);
				progress.setVisibility(View.GONE);
			} else {
				tvLoadMsg.setText(R.string.NoSignalException);
				loadPB.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static, so it reaches lvGallery, imageCache, maxSize and photoWidth only through the outer
	 * class's static fields.
	 */
	static class GalleryAdapter extends BaseAdapter {

		private Context mContext;
		private List<GalleryBean> gbList;

		public GalleryAdapter(Context context, List<GalleryBean> gallerys) {
			mContext = context;
			gbList = gallerys;
		}

		@Override
		public int getCount() {
			return gbList.size();
		}

		@Override
		public Object getItem(int position) {
			return gbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final GalleryBean ge = gbList.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gallery_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvAlbumNum = (TextView) convertView
						.findViewById(R.id.tvAlbumNum);
				viewHolder.tvAlbumName = (TextView) convertView
						.findViewById(R.id.tvAlbumName);
				viewHolder.ivAlbumImg = (ImageView) convertView
						.findViewById(R.id.ivAlbumImg);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The number is 1-based, so position 0 reads "PHOTO ALBUM-01" and position 11 reads
			// "PHOTO ALBUM-12".
			viewHolder.tvAlbumNum.setText("PHOTO ALBUM" + transfer(position+1));
			viewHolder.tvAlbumName.setText(ge.getAblumName());
			// Tagging the view with its URL lets the async callback find it with findViewWithTag.
			// A recycled row gets a new tag, so a late callback for the old URL finds no view.
			viewHolder.ivAlbumImg.setTag(ge.getResUrl() + ge.getCovert2());
			// Returns the drawable at once if it is already cached; otherwise it returns null here
			// and calls imageLoaded later.
			Drawable cacheDrawable = AsyncImageLoader
					.getInstance()
					.loadAsynDrawable(
							imageCache,
							maxSize,
							ge.getResUrl() + ge.getCovert2(),
							FileUtil.getPhotoDir(),
							new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									ImageView ivPhoto = (ImageView) lvGallery
											.findViewWithTag(imageUrl);
									if (ivPhoto != null && imageDrawable != null) {
										int oldwidth = imageDrawable
												.getIntrinsicWidth();
										int oldheight = imageDrawable
												.getIntrinsicHeight();
										ViewGroup.LayoutParams lp = ivPhoto
												.getLayoutParams();
										lp.width = photoWidth;
										// Keeps the aspect ratio by multiplying before the integer
										// division; for example, width 456 and a 600x400 image
										// give 456 * 400 / 600 = 304.
										lp.height = photoWidth * oldheight
												/ oldwidth;
										ivPhoto.setLayoutParams(lp);
										ivPhoto.setImageDrawable(imageDrawable);
										// Redraws the rows so they pick up the newly cached
										// drawable.
										notifyDataSetChanged();
									}
								}
							});
			if (cacheDrawable != null) {
				int oldwidth = cacheDrawable.getIntrinsicWidth();
				int oldheight = cacheDrawable.getIntrinsicHeight();
				ViewGroup.LayoutParams lp = viewHolder.ivAlbumImg.getLayoutParams();
				lp.width = photoWidth;
				lp.height = photoWidth * oldheight / oldwidth;
				viewHolder.ivAlbumImg.setLayoutParams(lp);
				viewHolder.ivAlbumImg.setImageDrawable(cacheDrawable);
			} else {
				// Clears a recycled row's old cover until the new one arrives.
				viewHolder.ivAlbumImg.setImageDrawable(null);
			}

			return convertView;
		}
		
		public String transfer(int id){
			// Pads single digits with a zero: 3 gives "-03", and 12 gives "-12".
			return id<10?"-0"+id:"-"+String.valueOf(id);
		}

		static class ViewHolder {

			ImageView ivAlbumImg;
			TextView tvAlbumName;
			TextView tvAlbumNum;
		}
	}
}
