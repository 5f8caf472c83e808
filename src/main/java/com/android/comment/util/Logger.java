/*
 * Thin static wrappers that pass each tag and message unchanged to the matching android.util.Log
 * method; there is no error level.
 */
package com.android.comment.util;

import android.util.Log;

/**
 * android.util.Log at the levels the SDK logs at.
 */
public class Logger {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
