/*
 * Splits one HTTP file into equal byte ranges, fetches them in parallel into a preallocated file,
 * and keeps progress in the database so a download can resume. The constructor learns the size
 * with a HEAD request. download then resets or reuses the per-thread log, starts one fetch thread
 * per range, and polls the threads, copying the shared done counts into the log and the listener.
 * Each fetch thread writes only its own slot of done and stores any IOException in failure, which
 * download rethrows after all threads end. Every fetch loop reads downloadState, so setting it to
 * 4 stops all threads at their next read.
 */
package com.jalterel.weichen.helper;

import android.content.Context;

import com.jalterel.weichen.StarappApplication;
import com.jalterel.weichen.db.DataBaseAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads a music file (fileType 1, saved as saveDir/<fileId>.mp3) or a video file (fileType 2,
 * saved as saveDir/<fileId>.tmp4) in threadNum byte ranges, one thread each. The bytes each
 * thread has written are kept in the download log (t_download_log), so a stopped download goes
 * on from there while its partial file is still on disk. When the file is complete its row gets
 * down_load_state 1.
 */
public class DownloadHelper {
	/**
	 * State of the current transfer: 1 done, 2 interrupted, 3 running, 4 cancelled. A screen sets 4
	 * to stop the transfer; a new DownloadHelper sets 3.
	 */
	public static volatile int downloadState = 3;

	private final Context context;
	private final DataBaseAdapter db;
	private final URL url;
	private final File saveFile;
	private final int threadNum;
	private final int fileId;
	private final int fileType;
	private final int fileSize;
	/** Bytes written so far by each thread, index thread number - 1. */
	private final int[] done;
	private IOException failure;

	/** Starts a new transfer and asks the server for the file's size. */
	public DownloadHelper(Context context, String url, File saveDir, int threadNum, int fileId, int fileType)
			throws IOException {
		// Reset before anything else so that a cancel left over from an earlier transfer does not
		// end this one's fetch loops at once.
		downloadState = 3;
		this.context = context;
		this.db = ((StarappApplication) context.getApplicationContext()).getDbAdapter();
		this.url = new URL(url);
		this.saveFile = new File(saveDir, fileId + (fileType == DataBaseAdapter.DownloadColumns.FILE_MUSIC ? ".mp3" : ".tmp4"));
		this.threadNum = threadNum;
		this.fileId = fileId;
		this.fileType = fileType;
		this.done = new int[threadNum];
		HttpURLConnection conn = (HttpURLConnection) this.url.openConnection();
		conn.setRequestMethod("HEAD");
		int code = conn.getResponseCode();
		fileSize = conn.getContentLength();
		conn.disconnect();
		// getContentLength gives -1 when the size is unknown, so a non-200 status, an unknown size
		// and an empty file all end construction; download relies on fileSize being positive.
		if (code != HttpURLConnection.HTTP_OK || fileSize <= 0) {
			throw new IOException("no file size for " + url + " (HTTP " + code + ")");
		}
	}

	/** The file's size in bytes. */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * Downloads the rest of the file, telling the listener the bytes received so far, and returns
	 * that count. It returns early, keeping the log, once downloadState is 4; it throws when the
	 * transfer breaks.
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		Map<Integer, Integer> log = db.getDownloadLogByFileID(context, fileId, fileType);
		// The log is reused only when it has one entry per thread and the partial file still has
		// the full preallocated length; otherwise every thread starts from 0 and a fresh log is
		// stored.
		if (log.size() != threadNum || saveFile.length() != fileSize) {
			log.clear();
			for (int i = 1; i <= threadNum; i++) {
				log.put(i, 0);
			}
			db.insertDownloadLog(log, fileId, fileType);
		}
		// Preallocating to fileSize lets each thread seek to its own offset without extending the
		// file, and it makes saveFile.length() equal fileSize for the resume check above.
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		try {
			file.setLength(fileSize);
		} finally {
			file.close();
		}
		// Ceiling division makes the ranges cover every byte: 1000 bytes over 3 threads gives
		// blocks of 334 and the ranges 0-334, 334-668 and 668-1000, with the last one shorter.
		int block = (fileSize + threadNum - 1) / threadNum;
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 1; i <= threadNum; i++) {
			final int thread = i;
			// The min caps keep a range empty rather than past the end when there are more threads
			// than blocks: 2 bytes over 3 threads gives block 1, so the third range is 2..2.
			final int from = Math.min((i - 1) * block, fileSize);
			final int to = Math.min(i * block, fileSize);
			// A logged count larger than the range is clamped, so fetch never resumes past the end
			// of its range.
			done[i - 1] = Math.min(log.get(i), to - from);
			Thread t = new Thread() {
				public void run() {
					fetch(thread, from, to);
				}
			};
			t.start();
			threads.add(t);
		}
		int total = 0;
		boolean running = true;
		// Each round joins every thread for up to 200 ms, then saves the log and reports the
		// total. The rounds go on until all threads have ended, with one last report after that.
		while (running) {
			running = false;
			for (Thread t : threads) {
				t.join(200);
				running |= t.isAlive();
			}
			total = 0;
			// done is read under the same lock that fetch holds when it adds to it, so each round
			// sees a consistent snapshot.
			synchronized (this) {
				for (int i = 1; i <= threadNum; i++) {
					log.put(i, done[i - 1]);
					total += done[i - 1];
				}
			}
			db.batchUpdateDownloadLog(log, fileId, fileType);
			listener.onDownloadSize(total);
		}
		// Fewer bytes than the size means a cancel or a failure. The row is updated with total and
		// 0 instead of fileSize and 1, and the log is kept so the next call resumes.
		if (total < fileSize) {
			db.updatePosition(total, 0, fileId, fileType);
			// A failure takes precedence over a cancel: downloadState becomes 2 and the exception
			// stored last by any thread is rethrown.
			if (failure != null) {
				downloadState = 2;
				throw failure;
			}
			return total;
		}
		db.updatePosition(fileSize, 1, fileId, fileType);
		db.insertDownloadLog(new HashMap<Integer, Integer>(), fileId, fileType);
		downloadState = 1;
		return total;
	}

	/** One thread's work: the bytes from..to-1 of the file, after those it has already written. */
	private void fetch(int thread, int from, int to) {
		// done already holds the resumed count, so position is the first byte this thread still
		// lacks; a range that is complete or empty returns at once.
		int position = from + done[thread - 1];
		if (position >= to) {
			return;
		}
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			out = new RandomAccessFile(saveFile, "rw");
			conn = (HttpURLConnection) url.openConnection();
			// HTTP ranges are inclusive, hence to - 1: the range 334..668 is requested as
			// bytes=334-667.
			conn.setRequestProperty("Range", "bytes=" + position + "-" + (to - 1));
			InputStream in = conn.getInputStream();
			// A server that ignores the range sends the whole file, which only suits a start at 0.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL && position > 0) {
				throw new IOException("no byte ranges from " + url);
			}
			out.seek(position);
			byte[] buf = new byte[8192];
			int n;
			// Each read is capped at the bytes left in the range, so a full 200 body that starts
			// at 0 writes only this thread's share. The loop also ends as soon as downloadState
			// turns 4.
			while (position < to && downloadState != 4 && (n = in.read(buf, 0, Math.min(buf.length, to - position))) != -1) {
				out.write(buf, 0, n);
				position += n;
				// Bytes are counted only after they are written, so a resumed thread never skips
				// bytes it has not written.
				synchronized (this) {
					done[thread - 1] += n;
				}
			}
			in.close();
			// An early end of stream without a cancel becomes a failure, so download does not
			// report a short file as finished.
			if (position < to && downloadState != 4) {
				throw new IOException("connection closed at byte " + position + " of " + url);
			}
		} catch (IOException e) {
			// Only the exception is kept; the other threads keep running, and download rethrows it
			// after they have all ended.
			synchronized (this) {
				failure = e;
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
