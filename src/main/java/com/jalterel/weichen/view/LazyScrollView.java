/*
 * After a finger lift, the view polls its scroll offset every CHECK_DELAY ms on the UI thread
 * until two reads agree, then sorts the resting place for the listener. takeContentView must run
 * before touches; until then view is null and no check is posted.
 */
package com.jalterel.weichen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener where the user left it once a touch ends and any fling has
 * settled: at the bottom (also when the content is shorter than the view), at the top, or in
 * between. Scroll changes are forwarded as they happen.
 */
public class LazyScrollView extends ScrollView {
	private static final int CHECK_DELAY = 100;

	private View view;
	private OnScrollListener onScrollListener;
	/**
	 * -1 never equals a scroll offset, so the first check always posts another read.
	 */
	private int lastScrollY = -1;

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes the content view; call it once the layout is inflated. */
	public void takeContentView() {
		view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	// Seen here rather than in onTouchEvent, which a touch on a clickable child never reaches.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && view != null && onScrollListener != null) {
			lastScrollY = -1;
			// Dropping a pending check keeps one poll chain alive, so each new lift restarts the
			// wait.
			removeCallbacks(checkPosition);
			postDelayed(checkPosition, CHECK_DELAY);
		}
		return super.dispatchTouchEvent(ev);
	}

	// Reports once the scroll position has stopped changing between two checks.
	private final Runnable checkPosition = new Runnable() {
		public void run() {
			int scrollY = getScrollY();
			if (scrollY != lastScrollY) {
				lastScrollY = scrollY;
				postDelayed(this, CHECK_DELAY);
			} else if (view.getMeasuredHeight() <= scrollY + getHeight()) {
				onScrollListener.onBottom();
			} else if (scrollY == 0) {
				onScrollListener.onTop();
			} else {
				onScrollListener.onScroll();
			}
		}
	};

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onAutoScroll(l, t, oldl, oldt);
		}
	}

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}
}
