/*
 * Shows a paged score ranking with three tabs (total, week, rise), each loaded by LoadRankTask
 * through ProtocolHelper.listScoreRanking(type, pageNo) off the main thread. A tab tap resets
 * pageNo to 1 and starts a task for that type; tapping the list footer loads the next page of
 * currentType. The activity and task share pageNo, totalPage, currentType and rankAdapter.
 * onPreExecute empties the adapter on a type switch or page-1 reload. onPostExecute either builds
 * a fresh RankAdapter or appends rows, advances pageNo, hides the footer once pageNo passes
 * totalPage, and only then records currentType. Head images come from the AsyncImageLoader
 * singleton, which onDestroy clears.
 */
package com.jalterel.weichen.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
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
import com.jalterel.weichen.bean.RankBean;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.NetUtil;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

/**
 * <p>RankActivity.java</p>
 * <p>排行榜</p>
 *
 */
public class RankActivity extends Activity implements View.OnClickListener,
            AdapterView.OnItemClickListener {
      /**
       * These values are passed unchanged as the type argument of listScoreRanking.
       */
      public static final int RANK_TYPE_TOTAL = 1;// 总榜
      public static final int RANK_TYPE_WEEK = 2;// 周榜
      public static final int RANK_TYPE_RISE = 3;// 涨幅榜

      /**
       * Taken from "totalPage" on each successful response and kept through failed ones; it is 0
       * until the first success.
       */
      private int totalPage;
      /**
       * The next page to request, not the one on screen. With totalPage 3, pages 1, 2 and 3 load
       * and pageNo ends at 4, which marks the last page as reached.
       */
      private int pageNo = 1;
      /**
       * Changes only at the end of onPostExecute, also after a failed load, so during a task it
       * names the previously loaded type.
       */
      private int currentType = RANK_TYPE_TOTAL;
      
      private Button btnLeft, btnRight;
      private ImageView ivTitle;
      private Button btnTotalRank, btnWeekRank, btnRiseRank;
      private ImageView ivTotalRank, ivWeekRank, ivRiseRank;
      private ListView lvRank;
      private RankAdapter rankAdapter;
      /**
       * progress is the full-area loading view used for the first load; footerView is the list
       * footer holding progressBar and tvMore for loading more.
       */
      private View progress, footerView;
      private ProgressBar progressBar;
      private TextView tvLoadMsg, tvMore;
      /**
       * Used only for tab switches; the first load shows the progress view instead.
       */
      private ProgressDialog pd;
      
      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.rank);

            findView();
            // Without a network the progress view keeps showing the no-signal message, and only a
            // tab tap can start a load later.
            if (NetUtil.checkNet(this)) {
                  new LoadRankTask(RANK_TYPE_TOTAL).execute();
            } else {
                  tvLoadMsg.setText(R.string.NoSignalException);
            }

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
      
      // find所有view
      private void findView() {
            btnLeft = (Button) findViewById(R.id.btnLeft);
            btnLeft.setOnClickListener(this);
            ivTitle = (ImageView) findViewById(R.id.ivTitle);
            ivTitle.setImageResource(R.drawable.title_rank);
            btnRight = (Button) findViewById(R.id.btnRight);
            btnRight.setVisibility(View.GONE);

            btnTotalRank = (Button) findViewById(R.id.btnTotalRank);
            btnTotalRank.setOnClickListener(this);
            btnWeekRank = (Button) findViewById(R.id.btnWeekRank);
            btnWeekRank.setOnClickListener(this);
            btnRiseRank = (Button) findViewById(R.id.btnRiseRank);
            btnRiseRank.setOnClickListener(this);

            ivTotalRank = (ImageView) findViewById(R.id.ivTotalRank);
            ivWeekRank = (ImageView) findViewById(R.id.ivWeekRank);
            ivRiseRank = (ImageView) findViewById(R.id.ivRiseRank);

            lvRank = (ListView) findViewById(R.id.lvRank);
            lvRank.setOnItemClickListener(this);
            progress = findViewById(R.id.progress);
            tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);

            footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
            progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
            tvMore = (TextView) footerView.findViewById(R.id.tvMore);

            lvRank.addFooterView(footerView);
      }

      @Override
      public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnLeft:
                  finish();
                  break;
            case R.id.btnTotalRank:
                  ivTotalRank.setVisibility(View.VISIBLE);
                  ivWeekRank.setVisibility(View.INVISIBLE);
                  ivRiseRank.setVisibility(View.INVISIBLE);
                  if (NetUtil.checkNet(this)) {
                        if (pd == null) {
                              pd = new ProgressDialog(this);
                              pd.setMessage(getString(R.string.loading));
                        }
                        pd.show();
                        // Resetting to 1 before the task starts makes onPreExecute clear the list
                        // even when the current tab is tapped again, so it reloads from the top.
                        pageNo = 1;
                        new LoadRankTask(RANK_TYPE_TOTAL).execute();
                  } else {
                        Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                  }
                  break;
            case R.id.btnWeekRank:
                  ivTotalRank.setVisibility(View.INVISIBLE);
                  ivWeekRank.setVisibility(View.VISIBLE);
                  ivRiseRank.setVisibility(View.INVISIBLE);
                  if (NetUtil.checkNet(this)) {
                        if (pd == null) {
                              pd = new ProgressDialog(this);
                              pd.setMessage(getString(R.string.loading));
                        }
                        pd.show();
                        pageNo = 1;
                        new LoadRankTask(RANK_TYPE_WEEK).execute();
                  } else {
                        Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                  }
                  break;
            // Same flow as the other two tabs; only the visible indicator and the requested type
            // differ.
            case R.id.btnRiseRank:
                  ivTotalRank.setVisibility(View.INVISIBLE);
                  ivWeekRank.setVisibility(View.INVISIBLE);
                  ivRiseRank.setVisibility(View.VISIBLE);

                  if (NetUtil.checkNet(this)) {
                        if (pd == null) {
                              pd = new ProgressDialog(this);
                              pd.setMessage(getString(R.string.loading));
                        }
                        pd.show();
                        pageNo = 1;
                        new LoadRankTask(RANK_TYPE_RISE).execute();
                  } else {
                        Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
                  }
                  break;
            }
      }

      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                  long arg3) {
            // The footer is added after the rows, so its position equals the row count; taps on
            // ordinary rows do nothing.
            if (position == rankAdapter.getCount()) {
            	//已加载完最后一页
                if (pageNo > totalPage) {
                    Toast.makeText(RankActivity.this, R.string.last_page,
                                    Toast.LENGTH_LONG).show();
                } else {
                    if (NetUtil.checkNet(this)) {
                        progressBar.setVisibility(View.VISIBLE);
                        tvMore.setText(R.string.loading);
                        // pageNo is not reset here, so onPreExecute keeps the rows and the new
                        // page is appended.
                        new LoadRankTask(currentType).execute();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        tvMore.setText(R.string.load_more);
                        Toast.makeText(this, R.string.NoSignalException,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
      }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clears the shared image loader once this screen goes away.
		AsyncImageLoader.getInstance().clear();
	}

      /**
       * 加载排行帮数据
       * <p>RankActivity.java</p>
       *
       */
      class LoadRankTask extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Receives the SystemException message in doInBackground.
		 */
		String error_code = "";
		/**
		 * Fixed per task; becomes currentType once the response has been handled.
		 */
		int type;

		public LoadRankTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// currentType still holds the previously loaded type, because it changes only at the
			// end of onPostExecute. Clearing on a type switch or a reload from page 1 leaves the
			// adapter empty, so onPostExecute builds a fresh one. Loading a later page of the same
			// type keeps the rows, so the new page is appended.
			if ((currentType != type || pageNo == 1) && rankAdapter != null) {
				rankAdapter.clear();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null when listScoreRanking throws SystemException, which onPostExecute reports
			// as a failed load.
			JSONObject jObject = null;
			try {
				ProtocolHelper ph = new ProtocolHelper(RankActivity.this);
				jObject = ph.listScoreRanking(type, pageNo);
			} catch (SystemException e) {
				error_code = e.getMessage();
				MobclickAgent.reportError(RankActivity.this, Utils.getExceptionInfo(e));
			}
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			// Every loading indicator is reset first, so a failed load never leaves a spinner
			// running.
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tvMore.setText(R.string.load_more);
			if (pd != null) {
				pd.dismiss();
			}

			if (result != null) {
				try {
					// "1" is success, "2" means the account signed in on another device, "-2" a
					// frozen account; any other code shows a generic failure.
					String result_code = result.getString("result");
					if (result_code.equals("1")) {
						totalPage = result.getInt("totalPage");
						List<RankBean> rankBeans = RankBean
								.constractList(result.getJSONArray("value"));
						// 首页刷新
						if (rankAdapter == null || rankAdapter.getCount() == 0) {
							rankAdapter = new RankAdapter(RankActivity.this,
									rankBeans);
							lvRank.setAdapter(rankAdapter);
							pageNo = 1;
						} else {
							// Appending applies only to a later page of the same type, because
							// onPreExecute kept those rows.
							rankAdapter.add(rankBeans);
						}
						// Runs only on success: appending page 2 moves pageNo to 3, while failures
						// leave it unchanged so the same page is retried.
						pageNo++;
					} else if (result_code.equals("2")) {
						Toast.makeText(RankActivity.this, "该帐号已在其他设备登录",
								Toast.LENGTH_LONG).show();
						// This activity is not finished, so it stays on the back stack under
						// LoginActivity.
						startActivity(new Intent(RankActivity.this,
								LoginActivity.class));
					} else if (result_code.equals("-2")) {
						Toast.makeText(RankActivity.this, "该帐号已被冻结",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(RankActivity.this, "获取数据失败",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(RankActivity.this, "获取数据失败",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(RankActivity.this, "获取数据失败",
						Toast.LENGTH_LONG).show();
			}

			// 最后一页
			if (pageNo > totalPage) {
				// A negative top padding of 100 dp in pixels (-200 px at density 2.0) is set
				// together with GONE so the footer row takes no visible space.
				footerView.setPadding(
						0,
						-(int) (100 * Utils.getDensity(RankActivity.this)),
						0, 0);
				footerView.setVisibility(View.GONE);
			} else {
				// Restores the normal padding the negative value removed when more pages remain.
				footerView.setPadding(0, 0, 0, 0);
				footerView.setVisibility(View.VISIBLE);
			}
			// Set last, after the branches above, so the next task's onPreExecute compares against
			// the type whose rows are now shown.
			currentType = type;

		}
	}

      /**
       * 排行榜列表适配器
       * <p>RankActivity.java</p>
       *
       */
      public class RankAdapter extends BaseAdapter{
            private Context mContext;
            /**
             * Holds the list built by RankBean.constractList; add and clear change it in place.
             */
            private List<RankBean> rankList;
            
            public RankAdapter(Context context, List<RankBean> rankList){
                  this.mContext = context;
                  this.rankList = rankList;
            }
            @Override
            public int getCount() {
                  // The footer is not counted, which is why the footer's position in onItemClick
                  // equals this count.
                  return rankList.size();
            }

            @Override
            public Object getItem(int position) {
                  return rankList.get(position);
            }

            @Override
            public long getItemId(int position) {
                  // The position doubles as the id, so ids follow the order on screen, not the
                  // ranked users.
                  return position;
            }
            
            /**
             * 添加到前面加载数据
             */
            public void add(List<RankBean> rankBeans) {
            	rankList.addAll(rankBeans);
            	notifyDataSetChanged();
            }
            
            /**
             * 清除数据,切换排行时调用
             */
            public void clear() {
            	// Leaves the count at 0, which is the signal for onPostExecute to build a new
            	// adapter.
            	rankList.clear();
            	notifyDataSetChanged();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	Log.i("RankActivity", "getView");
                  final RankBean rankBean = rankList.get(position);
                  ViewHolder viewHolder;
                  // Inflates and caches child views only for new rows; recycled rows reuse the
                  // ViewHolder stored in the tag.
                  if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.rank_item, null);
                        viewHolder = new ViewHolder();
                        viewHolder.tvRanking = (TextView) convertView.findViewById(R.id.tvRanking);
                        viewHolder.ivHeadImage = (ImageView) convertView.findViewById(R.id.ivHeadImage);
                        viewHolder.tvNick = (TextView) convertView.findViewById(R.id.tvNick);
                        viewHolder.tvScore = (TextView) convertView.findViewById(R.id.tvScore);
                        viewHolder.ivRanking = (ImageView) convertView.findViewById(R.id.ivRanking);
			            // 用setTag()与getTag()来单独设置，获取ViewHolder对象
			            convertView.setTag(viewHolder);
                  } else {
                        viewHolder = (ViewHolder)convertView.getTag();
                  }
                  // The int rank is turned into text by string concatenation, because setText(int)
                  // would treat it as a resource id.
                  viewHolder.tvRanking.setText(rankBean.getRank()+"");
                  viewHolder.tvNick.setText(rankBean.getNick());
                  viewHolder.tvScore.setText(rankBean.getScore());
                  // Ranks 1 to 3 get a background, bold text and a place icon; the else branch
                  // undoes all three because recycled rows may have carried them.
                  if (rankBean.getRank() == 1) {
                        viewHolder.tvRanking.setBackgroundResource(R.drawable.rank_bg);
                        TextPaint tp = viewHolder.tvRanking.getPaint();
                        tp.setTypeface(Typeface.DEFAULT_BOLD);
                        viewHolder.ivRanking.setVisibility(View.VISIBLE);
                        viewHolder.ivRanking.setImageResource(R.drawable.ic_champion);
                  } else if (rankBean.getRank() == 2) {
                        viewHolder.tvRanking.setBackgroundResource(R.drawable.rank_bg);
                        TextPaint tp = viewHolder.tvRanking.getPaint();
                        tp.setTypeface(Typeface.DEFAULT_BOLD);
                        viewHolder.ivRanking.setVisibility(View.VISIBLE);
                        viewHolder.ivRanking.setImageResource(R.drawable.ic_secondplace);
                  } else if (rankBean.getRank() == 3) {
                        viewHolder.tvRanking.setBackgroundResource(R.drawable.rank_bg);
                        TextPaint tp = viewHolder.tvRanking.getPaint();
                        tp.setTypeface(Typeface.DEFAULT_BOLD);
                        viewHolder.ivRanking.setVisibility(View.VISIBLE);
                        viewHolder.ivRanking.setImageResource(R.drawable.ic_thirdplace);
                  } else {
                        viewHolder.tvRanking.setBackgroundDrawable(null);
                        TextPaint tp = viewHolder.tvRanking.getPaint();
                        tp.setTypeface(Typeface.DEFAULT);
                        viewHolder.ivRanking.setVisibility(View.GONE);
                  }

                  // The URL is stored as the image view's tag so the load callback can find the
                  // matching row later.
                  if (!Utils.isBlank(rankBean.getHeadImage())) {
                        viewHolder.ivHeadImage.setTag(rankBean.getHeadImage());

                        // A non-null return is used at once below; otherwise the default avatar
                        // shows until the callback delivers the image.
                        Drawable cacheDrawable = AsyncImageLoader.getInstance()
                                    .loadDrawable(rankBean.getHeadImage(),
                                                FileUtil.getHeadTmpDir(),
                                                new AsyncImageLoader.ImageCallback() {
                                                      @Override
                                                      public void imageLoaded(Drawable imageDrawable,
                                                                  String imageUrl) {
                                                            // The row is looked up by URL rather than through
                                                            // the captured viewHolder, because by then the view
                                                            // may have been recycled for another user; then no
                                                            // view is found and the update is skipped.
                                                            ImageView head = (ImageView) lvRank
                                                                        .findViewWithTag(imageUrl);
                                                            if (head != null) {
                                                                  if (imageDrawable != null) {
                                                                        // Uses the same rounding factor as the cached path
                                                                        // below, so both paths draw the avatar alike.
                                                                        head.setImageBitmap(Utils
                                                                                    .getRoundCornerBitmapWithPic(
                                                                                                imageDrawable, 0.12f));
                                                                  } else {
                                                                        head.setImageResource(R.drawable.ic_default_avatar);
                                                                  }
                                                            }
                                                      }
                                                });
                        if (cacheDrawable != null) {
                              viewHolder.ivHeadImage
                                          .setImageBitmap(Utils
                                                      .getRoundCornerBitmapWithPic(
                                                                  cacheDrawable, 0.12f));
                        } else {
                              viewHolder.ivHeadImage.setImageResource(R.drawable.ic_default_avatar);
                        }
                  } else {
                        // A blank image URL gets the default avatar without any load.
                        viewHolder.ivHeadImage.setImageResource(R.drawable.ic_default_avatar);
                  }

                  return convertView;
            }
            
            /**
             * Caches the child views of one row so getView avoids repeating findViewById on
             * recycled rows.
             */
            class ViewHolder{
          	   ImageView ivHeadImage,ivRanking;
          	   TextView tvNick,tvRanking,tvScore;
             }
      }
}
