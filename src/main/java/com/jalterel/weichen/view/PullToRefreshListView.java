/*
 * The constructor inflates and measures the header once and hides it with a negative top padding
 * equal to its height. Touch moves shrink that padding to reveal the header in step with the pull.
 * A long enough pull switches to refreshing and calls the listener, and onRefreshComplete hides
 * the header again. While refreshing, touches skip the pull logic.
 */
package com.jalterel.weichen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalterel.weichen.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-down header as its one, non-selectable, header row. Pulling the list
 * down from its top past the header's height and letting go calls onRefresh. The header stays in
 * its refreshing state until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
	// Finger travel per pixel of header shown.
	private static final int RATIO = 2;

	private final View headView;
	private final ImageView arrowImageView;
	private final ProgressBar progressBar;
	private final TextView tipsTextView;
	private final TextView lastUpdatedTextView;
	private final int headHeight;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	// -1 while no pull from the top is being followed.
	private float startY = -1;
	private int pulled;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// UNSPECIFIED on both axes gives the header its natural height before any layout has run.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		addHeaderView(headView, null, false);
		showDone();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** Shows the header as refreshing without calling the listener. */
	public void setOnRefreshing() {
		refreshing = true;
		headView.setPadding(0, 0, 0, 0);
		progressBar.setVisibility(View.VISIBLE);
		arrowImageView.setVisibility(View.GONE);
		tipsTextView.setText("正在刷新...");
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		showDone();
	}

	private void showDone() {
		refreshing = false;
		headView.setPadding(0, -headHeight, 0, 0);
		progressBar.setVisibility(View.GONE);
		arrowImageView.setVisibility(View.VISIBLE);
		arrowImageView.setRotation(0);
		tipsTextView.setText("下拉刷新");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!refreshing) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Tracking starts on the first down or move seen while the header row is first, so
				// a pull can begin mid-gesture after scrolling back up.
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
					pulled = 0;
				} else if (startY >= 0) {
					// 300 px of travel with RATIO 2 gives 150 px. An upward move clamps to 0, so
					// the padding never hides more than the header.
					pulled = Math.max(0, (int) (ev.getY() - startY) / RATIO);
					headView.setPadding(0, pulled - headHeight, 0, 0);
					boolean release = pulled >= headHeight;
					tipsTextView.setText(release ? "松开刷新" : "下拉刷新");
					arrowImageView.setRotation(release ? 180 : 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// pulled > 0 matters only if the header measured 0 high. In that case it keeps a
				// plain tap from starting a refresh.
				if (startY >= 0 && pulled > 0 && pulled >= headHeight && refreshListener != null) {
					setOnRefreshing();
					refreshListener.onRefresh();
				} else if (startY >= 0) {
					// A short pull, or a missing listener, snaps the header back out of sight.
					showDone();
				}
				startY = -1;
				break;
			}
		}
		// The event always reaches ListView as well, so the list keeps following the finger during
		// a pull.
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
