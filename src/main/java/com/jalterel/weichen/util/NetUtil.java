package com.jalterel.weichen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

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
	 * after start, whichever is larger). Returns whether the file is complete; failures are
	 * only reported by the result.
	 */
	public static boolean breakpointDownload(int start, String fileName, String destDir, String url) {
		HttpURLConnection conn = null;
		try {
			File dir = new File(destDir);
			dir.mkdirs();
			File file = new File(dir, fileName);
			long from = Math.max(start, file.length());
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (from > 0) {
				conn.setRequestProperty("Range", "bytes=" + from + "-");
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				return false;
			}
			RandomAccessFile out = new RandomAccessFile(file, "rw");
			out.seek(code == HttpURLConnection.HTTP_PARTIAL ? from : 0);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.setLength(out.getFilePointer());
			out.close();
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
