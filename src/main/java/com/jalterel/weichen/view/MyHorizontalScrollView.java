/*
 * initViews must run once after inflation and before the first layout. It appends the panes and
 * registers a one-shot layout listener. That listener sizes each pane through SizeCallback and
 * then scrolls to the chosen pane.
 */
package com.jalterel.weichen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;

/**
 * The home screen's three panes side by side in the single child ViewGroup of this view. Each pane
 * takes the size that the SizeCallback gives once the view is laid out, and the view then shows
 * pane scrollToViewIdx. The panes are moved only by the code's own scroll calls: dragging does
 * not scroll, so the menu flags of HomeActivity stay in step with what shows.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface SizeCallback {
		void onGlobalLayout();

		/**
		 * Fills dims with width then height for pane idx, given this view's measured size. The
		 * same array is reused for every pane.
		 */
		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		ViewGroup parent = (ViewGroup) getChildAt(0);
		for (View child : children) {
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed at once, because resizing the panes triggers another layout that would
				// otherwise run this again.
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sizeCallback.onGlobalLayout();
				int[] dims = new int[2];
				int x = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
					ViewGroup.LayoutParams lp = children[i].getLayoutParams();
					lp.width = dims[0];
					lp.height = dims[1];
					children[i].setLayoutParams(lp);
					children[i].setVisibility(View.VISIBLE);
					if (i < scrollToViewIdx) {
						// Sums the widths of the panes before the target: widths 80, 320, 320 with
						// index 1 give 80.
						x += dims[0];
					}
				}
				final int scrollX = x;
				// The new sizes take effect in the next layout pass, so the scroll waits for it.
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(scrollX, 0);
					}
				});
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false here and in onTouchEvent leaves touches to the panes and never scrolls
		// by drag.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
