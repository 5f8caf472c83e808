/*
 * Answers connectivity questions from the active network, treating a missing service or no active
 * network as offline, and starts resumable downloads through FileLoadUtil.
 */
package com.jalterel.weichen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class NetUtil {

	public static boolean checkNet(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Downloads url into destDir/fileName, resuming after the bytes the file already holds (or
	 * after start, whichever is larger). Failures leave the file as far as it got.
	 */
	public static void breakpointDownload(int start, String fileName, String destDir, String url) {
		// File.length is 0 for a missing file, so a fresh download starts at start. A 3000-byte
		// partial file with start 0 resumes at byte 3000.
		int from = (int) Math.max(start, new File(destDir, fileName).length());
		new FileLoadUtil(from, fileName, destDir, url).download();
	}
}
