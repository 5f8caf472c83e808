/*
 * Shows the user's favorited photos in a three-column staggered grid, loading one more page each
 * time the scroll view reaches the bottom, and lets the user select favorites and delete them.
 * onCreate sizes the columns, wires the views, builds empty column layouts and starts the first
 * LoadProfileFavTask. Each successful page is appended to photoBeans, handed to the application
 * and dealt across the columns by showImageByBeans. In edit mode, selection lives in the isCheck
 * flag of the PhotoBean tagged on each card's image. getChoose joins the checked ids for
 * DeleteCollectionTask, and a successful delete rebuilds the grid from the remaining beans.
 * pageIndex, totalPage and isRunning are shared between the scroll listener and the load task.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.jalterel.weichen.util.Utils;
import com.jalterel.weichen.view.LazyScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class ProfileFavActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "GalleryPhotoActivity";
	/**
	 * NEW empties every column before drawing, while ADD places the cards after those already
	 * shown.
	 */
	private static final int UPDATE_TYPE_NEW = 11;
	private static final int UPDATE_TYPE_ADD = 12;

	/**
	 * Sets both the divisor for itemWidth and the number of column layouts built in
	 * initCollection, and the round-robin dealing wraps at this value.
	 */
	private static final int columnCount = 3; // 列数

	// view
	private Button btnLeft;

	private ImageView ivTitle;
	private Button btnRight;
	private Button btnRight_back;
	private LinearLayout llButton;
	Button btnSelAll;
	Button btnDelete;

	// 底部进度条
	private View progress;
	private TextView tvLoadMsg;
	private ProgressBar loadPB;

	// 瀑布流加载相关view
	LazyScrollView scrollView;
	LinearLayout vCollection;
	int itemWidth;

	// 数据相关
	int pageIndex = 1; // 当前页数
	/**
	 * While this is -1, the end-of-list check in onBottom never fires, so loading stays allowed
	 * until a page reports its total.
	 */
	int totalPage = -1; // -1表示未初始化
	GalleryBean galleryBean;
	/**
	 * Accumulates every loaded page and is the only source used to rebuild the grid after a
	 * delete.
	 */
	List<PhotoBean> photoBeans; // 收藏的图片Bean对象列表

	private int columnSpace = 10;

	/**
	 * isEdit decides whether tapping a card toggles its checkbox or opens the detail screen.
	 */
	private boolean isEdit = false;
	/**
	 * Select-all state is not reset when leaving edit mode, so re-entering edit after a select-all
	 * checks every card again.
	 */
	private boolean isChoose = false;

	int scroll_height;
	float density;

	private int res_type = 1;

	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, so a second bottom-of-scroll
	 * event cannot start a parallel page load.
	 */
	private boolean isRunning = false; // 标记是否在获取数据

	private ProgressDialog pd; // 进度条，当首次加载页面的时候使用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_fav);

		// 界面初始化
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		// The 12 pixels are left for outer spacing before dividing, e.g. a 720-pixel-wide display
		// gives (720 - 12) / 3 = 236 per column.
		itemWidth = (currentDisplay.getWidth() - 12) / columnCount; // 计算每个item的宽度

		// findView must come first because initCollection adds the columns to vCollection, and
		// initCollection needs itemWidth already computed for its layout params.
		findView();
		initCollection();

		// 装填数据
		fillData();
		density = Utils.getDensity(this);

		((StarappApplication) getApplicationContext()).addActivity(this);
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

	private void findView() {
		// 返回
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		// 标题
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		ivTitle.setImageResource(R.drawable.title_fav);

		// 编辑
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.ic_editset_selector);
		btnRight.setOnClickListener(this);
		// 取消编辑
		btnRight_back = (Button) findViewById(R.id.btnRight_back);
		btnRight_back.setBackgroundResource(R.drawable.canceledit_selector);
		btnRight_back.setOnClickListener(this);
		llButton = (LinearLayout) findViewById(R.id.llButton);
		btnSelAll = (Button) findViewById(R.id.btn_allsel);
		btnSelAll.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);

		// 底部progressBar
		progress = findViewById(R.id.progress);
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		loadPB = (ProgressBar) progress.findViewById(R.id.progress_bar);

		// viewGroup
		scrollView = (LazyScrollView) findViewById(R.id.scroll_photo);
		vCollection = (LinearLayout) findViewById(R.id.v_collection);

		photoBeans = new ArrayList<PhotoBean>(); // 初始化数据

		scrollView.takeContentView();

		scrollView.setOnScrollListener(new LazyScrollView.OnScrollListener() {

			public void onTop() {
			}

			public void onScroll() {
			}

			public void onBottom() {
				// 判断是否网络可用
				if (NetUtil.checkNet(ProfileFavActivity.this)) {
					// pageIndex has already been advanced past the last loaded page, e.g.
					// totalPage 2 and pageIndex 3 means both pages are in, so the done message is
					// shown instead of loading.
					if (pageIndex > totalPage && totalPage != -1) {
						// 提示所有的内容已经加载完成
						Toast.makeText(ProfileFavActivity.this,
								R.string.content_load_done, Toast.LENGTH_SHORT)
								.show();
					} else {
						// 避免连续启动线程
						if (!isRunning) {
							new LoadProfileFavTask().execute();
						}
					}
				} else {
					Toast.makeText(ProfileFavActivity.this,
							R.string.NoSignalException, Toast.LENGTH_SHORT)
							.show();
				}

			}

			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}
		});
	}

	/**
	 * The last column also gets right padding, so both outer edges of the grid have columnSpace.
	 */
	private void initCollection() {
		for (int i = 0; i < columnCount; i++) {
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i == columnCount - 1) {
				itemLayout.setPadding(columnSpace, 0, columnSpace, columnSpace);
			} else {
				itemLayout.setPadding(columnSpace, 0, 0, columnSpace);
			}
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			vCollection.addView(itemLayout);
		}
	}

	private void fillData() {
		// 初始化，首次加载
		// 如果数据为空，则从网络获取数据
		if (NetUtil.checkNet(this)) {
			// Shows the bottom progress view, which the task's onPostExecute hides whatever the
			// outcome.
			progress.setVisibility(View.VISIBLE);
			// 取收藏列表
			new LoadProfileFavTask().execute();
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			// 编辑
			isEdit = true;

			llButton.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.GONE);
			btnRight_back.setVisibility(View.VISIBLE);
			// Entering edit shows every checkbox, checked or not according to the current
			// select-all state.
			showChooseEdit(isEdit, isChoose);

			break;
		case R.id.btnRight_back:
			// 取消编辑
			isEdit = false;

			llButton.setVisibility(View.GONE);
			btnRight.setVisibility(View.VISIBLE);
			btnRight_back.setVisibility(View.GONE);

			// Leaving edit hides the checkboxes and clears every bean's isCheck.
			showChooseEdit(isEdit, isChoose);

			break;
		case R.id.btn_allsel:
			// 改变底部view
			if (isChoose) {
				isChoose = false;
				showChooseEdit(isEdit, isChoose);
			} else {
				isChoose = true;
				showChooseEdit(isEdit, isChoose);
			}
			break;
		case R.id.btn_delete:
			if (isEdit) {
				String chooseStr = getChoose();
				if (NetUtil.checkNet(this)) {
					if (chooseStr == null || "".equals(chooseStr)) {
						Toast.makeText(this, R.string.choose_wish_delete_photo,
								Toast.LENGTH_SHORT).show();
					} else {

						// getChoose leaves a trailing comma, e.g. "5,9,", and split drops the
						// trailing empty piece, giving two ids. The full string, comma included,
						// is what the task sends.
						String[] checkedIds = chooseStr.split(",");
						if (checkedIds.length > 0) {
							progress.setVisibility(View.VISIBLE);
							new DeleteCollectionTask(chooseStr).execute();
						}
					}
				} else {
					Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}

	/**
	 * Walks every card in every column and joins the ids of beans whose isCheck is set, each
	 * followed by a comma. It returns an empty string when nothing is checked.
	 */
	private String getChoose() {
		String str = "";
		int collectionSize = vCollection.getChildCount();
		for (int i = 0; i < collectionSize; i++) {
			LinearLayout ll = (LinearLayout) vCollection.getChildAt(i);
			int llSize = ll.getChildCount();

			for (int j = 0; j < llSize; j++) {
				FrameLayout fl = (FrameLayout) ll.getChildAt(j);
				ImageView iv = (ImageView) fl.findViewById(R.id.iv_img);
				ImageView ivCheck = (ImageView) fl
						.findViewById(R.id.iv_checkbox);

				PhotoBean bean = (PhotoBean) iv
						.getTag(R.id.tag_photobean);
				boolean isTagChecked = bean.isCheck;
				Integer resId = bean.getId();
				if (isTagChecked) {
					// 选中
					str += resId + ",";
				}
			}
		}

		return str;
	}

	/**
	 * 编辑，选中或者取消编辑按钮的处理
	 * 
	 * @param isShow
	 *            是否编辑
	 * @param isChoose
	 *            是否全选
	 */
	private void showChooseEdit(boolean isShow, boolean isChoose) {

		// With isShow true, every bean's isCheck is forced to isChoose. With false, all checks are
		// cleared, so individual selections are lost whenever this runs.
		int collectionSize = vCollection.getChildCount();
		for (int i = 0; i < collectionSize; i++) {
			LinearLayout ll = (LinearLayout) vCollection.getChildAt(i);
			int llSize = ll.getChildCount();

			for (int j = 0; j < llSize; j++) {
				FrameLayout fl = (FrameLayout) ll.getChildAt(j);
				ImageView iv = (ImageView) fl.findViewById(R.id.iv_img);
				ImageView ivCheck = (ImageView) fl
						.findViewById(R.id.iv_checkbox);

				PhotoBean bean = (PhotoBean) iv
						.getTag(R.id.tag_photobean);

				if (isShow) {
					ivCheck.setVisibility(View.VISIBLE);
					if (isChoose) {
						// 全部选中
						ivCheck.setImageResource(R.drawable.ic_checkbox_sel);
						if (bean != null) {
							bean.isCheck = true;
						}
					} else {
						// 都不选中
						if (bean != null) {
							bean.isCheck = false;
						}
						ivCheck.setImageResource(R.drawable.ic_checkbox_nor);
					}
				} else {
					ivCheck.setVisibility(View.GONE);
					if (bean != null) {
						bean.isCheck = false;
					}
				}
				iv.setTag(R.id.tag_photobean, bean);
			}
		}
	}

	/**
	 * Shared by every card image. The bean read from the view's tag is the same object kept in
	 * photoBeans, so toggling isCheck here is what getChoose later sees.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PhotoBean currentBean = (PhotoBean) v.getTag(R.id.tag_photobean);
			if (isEdit) {
				// The image and its checkbox are siblings inside the card's FrameLayout, so the
				// lookup goes through the parent.
				ImageView ivCheck = (ImageView) ((FrameLayout) v.getParent())
						.findViewById(R.id.iv_checkbox);
				boolean isTagChecked = currentBean.isCheck;
				if (isTagChecked) {
					// 选中
					currentBean.isCheck = false;
					ivCheck.setImageResource(R.drawable.ic_checkbox_nor);
				} else {
					// 取消选中
					currentBean.isCheck = true;
					ivCheck.setImageResource(R.drawable.ic_checkbox_sel);
				}
				v.setTag(R.id.tag_photobean, currentBean);
			} else {
				Intent intent = new Intent(ProfileFavActivity.this,
						GalleryPhotoDetailActivity.class);

				// The detail screen receives the bean's id under the index key, along with a
				// marker telling it the request comes from favorites.
				intent.putExtra("extra_photo_index", currentBean.getId());	
				intent.putExtra("extra_open_photo_detail",
						"open_photo_fav");

				startActivity(intent);
			}

		}
	};

	/**
	 * 根据图片bean在界面上展示图片，以及设置点击监听器等
	 * 
	 * @param pbs
	 *            需要展示的图片bean
	 */
	private void showImageByBeans(List<PhotoBean> pbs, int updateType) {

		// Only the cards are removed. The column layouts stay, so column indexes computed below
		// remain valid.
		if (updateType == UPDATE_TYPE_NEW) {
			// 显示全新的
			// 此时清空已有的view，全部重新加载
			int collectionSize = vCollection.getChildCount();
			for (int i = 0; i < collectionSize; i++) {
				LinearLayout ll = (LinearLayout) vCollection.getChildAt(i);
				ll.removeAllViews(); // 清空已有的view
			}
		}

		// 根据每个LinearLayout中的view的个数，来决定增加的方式
		int collectionSize = vCollection.getChildCount();
		int fullItemCount = 0; // 所有的item个数

		for (int i = 0; i < collectionSize; i++) {
			LinearLayout ll = (LinearLayout) vCollection.getChildAt(i);
			int llSize = ll.getChildCount();

			fullItemCount += llSize;
		}

		int column; // 计算当前应该跳转到的第几列
		// Cards are dealt round-robin across the columns, so the next card goes after the last one
		// placed. For example, 7 existing cards start the new batch in column 7 % 3 = 1.
		column = fullItemCount % columnCount;
		// With UPDATE_TYPE_NEW and a null list, the grid is left empty.
		if (pbs == null) {
			return;
		}

		int tmpSize = pbs.size();
		for (int i = 0; i < tmpSize; i++) {
			PhotoBean pb = pbs.get(i);
			int type = pb.getPhotoType();
			String photoNum = pb.getPhotoNum();

			// 根据真实宽高设置展示图的高度
			int width = pb.getWidth();
			int height = pb.getHeight();
			// Keeps the photo's aspect ratio in integer math, e.g. 800x600 in a 236-wide column
			// gives 236 * 600 / 800 = 177. A width of 0 throws ArithmeticException.
			int realHeight = itemWidth * height / width;

			FrameLayout cardLayout = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.gallery_photo_item, null);
			LinearLayout.LayoutParams paramItem = new LinearLayout.LayoutParams(
					itemWidth, realHeight);

			paramItem.topMargin = columnSpace;
			cardLayout.setLayoutParams(paramItem);

			LinearLayout columnLayout = (LinearLayout) vCollection
					.getChildAt(column);

			ImageView ivIcon = (ImageView) cardLayout
					.findViewById(R.id.iv_icon);
			View vTotalPage = cardLayout.findViewById(R.id.v_total_page);
			TextView tvTotalPage = (TextView) cardLayout
					.findViewById(R.id.tv_total_page);
			String url;
			// Type 11 is a topic card: it shows the topic's entrance photo, an icon and a count
			// such as "12张". Other types build the URL from the resource base, path and file name,
			// and both cases collapse the first "//weichen" to "/weichen".
			if (type == 11) {
				// 专题
				// 取东西
				url = pb.getEntrancePhoto();
				url = url.replaceFirst("//weichen", "/weichen");
				ivIcon.setVisibility(View.VISIBLE);
				tvTotalPage.setText(photoNum + "张");
				tvTotalPage.setVisibility(View.VISIBLE);
				vTotalPage.setVisibility(View.VISIBLE);
			} else {
				vTotalPage.setVisibility(View.GONE);
				tvTotalPage.setVisibility(View.GONE);

				// 从beans中取图片虚拟路径
				url = pb.getResUrl() + pb.getPath() + pb.getName();
				url = url.replaceFirst("//weichen", "/weichen");
				ivIcon.setVisibility(View.GONE);
			}

			ImageView ivItem = (ImageView) cardLayout
					.findViewById(R.id.iv_img);
			// The URL goes in the plain tag so the loader callback can find this view with
			// findViewWithTag. The bean goes under tag_photobean for clicks and selection.
			ivItem.setTag(url);
			ivItem.setTag(R.id.tag_photobean, pb);
			ivItem.setOnClickListener(clickListener);
			if (!Utils.isBlank(url)) {
				boolean isContain = AsyncImageLoader.getInstance().containsUrl(
						url);
				// A drawable returned synchronously is shown at once. Otherwise the callback below
				// sets it when the download finishes.
				if (!isContain) {
					Drawable drawable = AsyncImageLoader.getInstance()
							.loadDrawable(url, FileUtil.getHeadTmpDir(),
									new AsyncImageLoader.ImageCallback() {
										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// Searches the columns for the view tagged with the
											// loaded URL and stops at the first match. If a
											// rebuild has removed that card, nothing is found and
											// nothing is set.
											int collectionSize = vCollection
													.getChildCount();
											for (int i = 0; i < collectionSize; i++) {
												LinearLayout ll = (LinearLayout) vCollection
														.getChildAt(i);
												ImageView iv = (ImageView) ll
														.findViewWithTag(imageUrl);
												if (iv != null
														&& imageDrawable != null) {
													iv.setImageDrawable(imageDrawable);
													break;
												}
											}
										}
									});
					if (drawable != null) {
						ivItem.setImageDrawable(drawable);
					} else {
						// 设置默认的图片
						ivItem.setImageDrawable(null);
					}
				} else {
					// 缓存中已有
					ivItem.setImageDrawable(null);
				}
			} else {
				// 图片失败，使用默认图片
				ivItem.setImageDrawable(null);
			}

			columnLayout.addView(cardLayout);

			// Advances round-robin, e.g. after column 2 the next card goes to column 0.
			if (column == columnCount - 1) {
				column = 0;
			} else {
				column++;
			}

		}
	}

	class LoadProfileFavTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			// 标记正在获取数据
			isRunning = true;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			JSONObject obj = null;
			// 从网络取收藏列表
			try {
				obj = new ProtocolHelper(ProfileFavActivity.this)
						.getMyCollection(res_type, pageIndex);
			} catch (SystemException e) {
				// 提交个人崩溃信息
				com.umeng.analytics.MobclickAgent.reportError(
						ProfileFavActivity.this,
						Utils.getExceptionInfo(e));
				obj = null;
			}

			return obj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			progress.setVisibility(View.GONE);
			if (pd != null) {
				pd.dismiss();
			}

			if (result != null) {
				// 取totalPage
				try {
					String resultStatus = result.getString("result");
					if (resultStatus.equals("1")) {

						// 有数据被返回
						PhotoBean pb = PhotoBean.constractObj(result, false);
						// totalPage changes only when the response carries a non-blank value. A
						// non-numeric value throws inside the try, so the generic catch skips both
						// appending and advancing the page.
						String totalPageStr = pb.getTotalPage();
						if (!Utils.isBlank(totalPageStr)) {
							totalPage = Integer.parseInt(totalPageStr);
						}
						if (pb != null) {
							List<PhotoBean> beans = pb.photoList;
							if (beans != null) { // 获取成功后，对象不为空，但是数据列表有可能为空
								photoBeans.addAll(beans);
								((StarappApplication) getApplicationContext())
										.setFavPhotos(photoBeans);
								// Only the new page's beans are drawn, continuing the round-robin
								// from the current card count.
								showImageByBeans(beans, UPDATE_TYPE_ADD); // 此处为新增，添加到现有用图片后面
							}
						}
						// The page advances only on result "1", so after a failure the next
						// bottom-of-scroll event retries the same page.
						pageIndex++;
					} else {
						Toast.makeText(ProfileFavActivity.this, "获取失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// 提交个人崩溃信息
					com.umeng.analytics.MobclickAgent.reportError(
							ProfileFavActivity.this, Utils.getExceptionInfo(e));
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(ProfileFavActivity.this, "获取失败",
						Toast.LENGTH_LONG).show();
			}

			// Reached after every branch, including caught exceptions, so a failed load never
			// blocks later loads.
			isRunning = false;
		}
	}

	/**
	 * Sends all selected ids in one request, as the comma-joined string built by getChoose.
	 */
	class DeleteCollectionTask extends AsyncTask<Void, Void, JSONObject> {
		// 收藏的资源的ID
		String resId;

		public DeleteCollectionTask(String resId) {
			this.resId = resId;
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// A SystemException leaves obj null, and onPostExecute then only hides the progress
			// view, without any message.
			JSONObject obj = null;
			try {
				// 请求远程删除
				obj = new ProtocolHelper(ProfileFavActivity.this)
						.deleteCollection(res_type, resId);
			} catch (SystemException e) {
			}
			return obj;
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			progress.setVisibility(View.GONE);

			String result;
			if (obj != null && obj.has("result")) {
				try {
					result = obj.getString("result");
					if (result.equals("1")) {
						// 成功的时候就在本地把删除的对象删除掉
						String[] ids = resId.split(",");

						if (ids != null ) {
							for (int i = 0; i < ids.length; i++) {
								String oneId = ids[i];
								// 找出所有需要删除的对象，并从里面删除
								for (int j = 0; j < photoBeans.size(); j++) {
									PhotoBean currentBean = photoBeans.get(j);
									Integer currentId = currentBean.getId();
									// Ids are compared as strings against the bean id turned into
									// text, e.g. "9" matches an id of 9.
									if (oneId.equals(currentId + "")) {
										photoBeans.remove(j);
									}
								}
							}
							
							// Rebuilding with NEW re-deals the remaining beans from column 0, so
							// cards after a deleted one move to a different column.
							showImageByBeans(photoBeans, UPDATE_TYPE_NEW); // 重新加载已有图片
						}
						Toast.makeText(ProfileFavActivity.this, "删除成功",
								Toast.LENGTH_SHORT).show();
					} else if (result.equals("2")) {
						startActivity(new Intent(ProfileFavActivity.this,
								LoginActivity.class));
						Toast.makeText(ProfileFavActivity.this, "您的帐号已经在其它地方登陆",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
