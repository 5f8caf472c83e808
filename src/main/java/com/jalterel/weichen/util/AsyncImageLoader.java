/*
 * Loads images for URLs through three levels: a soft-reference memory cache, a file on disk, then
 * an HTTP download run on a pool of three daemon threads. load checks memory and calls start,
 * which merges concurrent requests for one URL into a single fetch, tracked by URL in loading.
 * fetch runs off the main thread, and its result is posted back to the main thread, where every
 * waiting callback runs. The maps are guarded by the instance lock, and memory caching is done in
 * a callback wrapped around the caller's. loadAsynDrawable swaps the memory cache for the caller's
 * bounded map.
 */
package com.jalterel.weichen.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.android.comment.util.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The image loader that every screen shares. A drawable already held is returned at once;
 * otherwise null is returned and the callback runs later on the UI thread with the drawable (null
 * on failure) and the same URL string the caller passed. Each image is kept on disk as saveDir +
 * Utils.createImageName(url) and read from there before any download; an empty saveDir (no SD
 * card) skips the disk.
 */
public final class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	private static AsyncImageLoader instance;

	/**
	 * Soft references let the VM drop drawables when memory runs low; a cleared reference counts
	 * as a miss and triggers a reload.
	 */
	private final Map<String, SoftReference<Drawable>> memoryCache = new HashMap<String, SoftReference<Drawable>>();
	/** The callbacks waiting for each URL that is being loaded. */
	private final Map<String, List<ImageCallback>> loading = new HashMap<String, List<ImageCallback>>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most three images are fetched at once and later requests wait in the queue; daemon
	 * threads do not keep the process alive.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Synchronized, so two threads calling at the same time still get the same instance.
	 */
	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	public Drawable loadDrawable(String imageUrl, String saveDir, ImageCallback cb) {
		return load(imageUrl, saveDir, Utils.createImageName(imageUrl), cb);
	}

	/** Reads the image from saveDir, downloading it there first when it is missing. */
	public Drawable loadAsynLocalDrawable(String imageUrl, String saveDir, ImageCallback cb) {
		return loadDrawable(imageUrl, saveDir, cb);
	}

	/** As loadDrawable, with the file kept under the extension type ("png"). */
	public Drawable loadDrawableAppointType(String imageUrl, String saveDir, ImageCallback cb, String type) {
		// The extension changes only the disk file name, with "." + type passed to
		// createImageName; the memory cache is still keyed by the URL alone.
		return load(imageUrl, saveDir, Utils.createImageName(imageUrl, "." + type), cb);
	}

	/**
	 * Keeps the drawable in the caller's imageCache instead of the loader's own, evicting other
	 * entries so that the map holds at most maxSize.
	 */
	public Drawable loadAsynDrawable(final Map<String, Drawable> imageCache, final int maxSize,
			String imageUrl, String saveDir, final ImageCallback cb) {
		// Only the caller's map is checked here; the loader's own memory cache is neither read nor
		// filled on this path.
		Drawable drawable = imageCache.get(imageUrl);
		if (drawable != null) {
			return drawable;
		}
		start(imageUrl, saveDir, Utils.createImageName(imageUrl), new ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String url) {
				if (imageDrawable != null) {
					Iterator<String> it = imageCache.keySet().iterator();
					// Evicts in the map's iteration order until there is room. With maxSize 20 and
					// 20 entries, one entry is removed before the put, so the size stays 20; a map
					// already past maxSize is cut down by the same loop.
					while (imageCache.size() >= maxSize && it.hasNext()) {
						it.next();
						it.remove();
					}
					imageCache.put(url, imageDrawable);
				}
				cb.imageLoaded(imageDrawable, url);
			}
		});
		return null;
	}

	/** Decodes a local file at once; null when it is missing or not an image. */
	public Drawable fetchLocal(String filePath) {
		return Drawable.createFromPath(filePath);
	}

	/** True while the image of this URL is being loaded. */
	public synchronized boolean containsUrl(String imageUrl) {
		return loading.containsKey(imageUrl);
	}

	/**
	 * Only the memory cache is cleared; files on disk and loads in flight are kept.
	 */
	public synchronized void clear() {
		memoryCache.clear();
	}

	/**
	 * On a memory hit the drawable is returned and cb is not called; on a miss cb runs later, once
	 * start's load completes.
	 */
	private synchronized Drawable load(String imageUrl, String saveDir, String fileName, final ImageCallback cb) {
		SoftReference<Drawable> ref = memoryCache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		start(imageUrl, saveDir, fileName, new ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String url) {
				if (imageDrawable != null) {
					synchronized (AsyncImageLoader.this) {
						memoryCache.put(url, new SoftReference<Drawable>(imageDrawable));
					}
				}
				cb.imageLoaded(imageDrawable, url);
			}
		});
		return null;
	}

	/** One load per URL: a later request for a URL in flight only adds its callback. */
	private synchronized void start(final String imageUrl, final String saveDir, final String fileName, ImageCallback cb) {
		// A URL already in flight only gains another callback; the first request's saveDir and
		// fileName decide where the file is kept.
		List<ImageCallback> callbacks = loading.get(imageUrl);
		if (callbacks != null) {
			callbacks.add(cb);
			return;
		}
		callbacks = new ArrayList<ImageCallback>();
		callbacks.add(cb);
		loading.put(imageUrl, callbacks);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread; the result, null included, is handed to the main thread
				// so that callbacks may touch views.
				final Drawable drawable = fetch(imageUrl, saveDir, fileName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						List<ImageCallback> done;
						synchronized (AsyncImageLoader.this) {
							// The entry is removed under the lock, so a request that arrives after
							// this starts a new load instead of joining a finished one; the
							// callbacks then run outside the lock.
							done = loading.remove(imageUrl);
						}
						for (ImageCallback callback : done) {
							callback.imageLoaded(drawable, imageUrl);
						}
					}
				});
			}
		});
	}

	private static Drawable fetch(String imageUrl, String saveDir, String fileName) {
		// A blank saveDir gives no file, which skips both the disk read and the write.
		File file = Utils.isBlank(saveDir) ? null : new File(saveDir, fileName);
		if (file != null && file.exists()) {
			Drawable drawable = Drawable.createFromPath(file.getPath());
			// A file that exists but does not decode falls through to a fresh download, which
			// overwrites it.
			if (drawable != null) {
				return drawable;
			}
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 is a failure and returns null without touching the disk.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// The bytes are held in memory so the same data can be decoded and then written; only
			// data that decodes as an image is saved.
			byte[] data = DataUtils.getInStreamData(in, 8);
			in.close();
			Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(data), null);
			if (drawable != null && file != null) {
				file.getParentFile().mkdirs();
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(data);
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					// A failed write deletes the partial file, so a truncated image is not read
					// later; the decoded drawable is still returned.
					file.delete();
				}
			}
			return drawable;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
