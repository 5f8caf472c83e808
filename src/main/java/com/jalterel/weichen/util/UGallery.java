/*
 * Replaces Gallery's fling with one simulated D-pad key press, so each fling moves exactly one
 * item whatever its speed.
 */
package com.jalterel.weichen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The home screen's picture carousel: a Gallery whose fling moves one picture at a time.
 */
public class UGallery extends Gallery {

	public UGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		// A swipe to the right (e2 right of e1) sends DPAD_LEFT for the previous item. Any other
		// swipe sends DPAD_RIGHT.
		int keyCode = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		return true;
	}
}
