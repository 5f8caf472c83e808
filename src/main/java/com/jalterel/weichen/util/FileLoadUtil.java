/*
 * Downloads one URL into a file, optionally resuming with an HTTP Range request. The constructor
 * fixes the source, the target and the start offset. setOnDownloadListener must come before
 * download for the callbacks to arrive. download then writes the body through a RandomAccessFile
 * at the resume point and trims the file to the last byte written.
 */
package com.jalterel.weichen.util;

import com.jalterel.weichen.helper.DownloadListener;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file into saveDir/fileName on the calling thread, starting at byte start (0 for
 * the whole file), and tells an optional listener the size, the progress and the end or break.
 */
public class FileLoadUtil {
	private final int start;
	private final String fileName;
	private final String saveDir;
	private final String url;
	private DownloadListener listener;

	public FileLoadUtil(int start, String fileName, String saveDir, String url) {
		this.start = start;
		this.fileName = fileName;
		this.saveDir = saveDir;
		this.url = url;
	}

	public void setOnDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns when the file is complete (downloadEnd) or the transfer failed (downloadBreak with the
	 * bytes written so far); it throws nothing.
	 */
	public void download() {
		int position = start;
		HttpURLConnection conn = null;
		try {
			File dir = new File(saveDir);
			dir.mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			InputStream in = conn.getInputStream();
			// Only a 206 reply means the server honoured the Range. Any other status sends the
			// whole body, so writing restarts at byte 0.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				position = 0;
			}
			int size = conn.getContentLength();
			if (listener != null) {
				// A length of -1 (unknown) is passed on as is. Otherwise the length counts only
				// the remaining bytes, so resuming at 1000 with 4000 left reports 5000.
				listener.startDownloadState(size < 0 ? size : position + size);
			}
			RandomAccessFile out = new RandomAccessFile(new File(dir, fileName), "rw");
			try {
				out.seek(position);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					position += n;
					if (listener != null) {
						listener.downloadState(position);
					}
				}
				// Cuts off older, longer content past the new end, as when a full download
				// overwrites a larger earlier file.
				out.setLength(position);
			} finally {
				out.close();
			}
			in.close();
			if (listener != null) {
				listener.downloadEnd();
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.downloadBreak(position);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
