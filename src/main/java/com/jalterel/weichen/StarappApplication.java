/*
 * Process-wide state reached through getInstance or the application context. Each screen registers
 * itself in a list of activities in onCreate. The class also holds lazily created database and
 * player singletons and two photo lists that screens pass to each other by reference.
 */
package com.jalterel.weichen;

import android.app.Activity;
import android.app.Application;

import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.media.PlayerEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: it records the open activities so that the app can be left from anywhere,
 * and holds the shared database, player and the photo lists handed to the photo viewer.
 */
public class StarappApplication extends Application {
	public static final String TAG = "StarappApplication";

	/**
	 * Set in onCreate, so getInstance returns null only before the application has been created.
	 */
	private static StarappApplication instance;

	/**
	 * Grows only through addActivity, and exit is the one place it is emptied, so finished screens
	 * stay listed until then.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	private DataBaseAdapter dbAdapter;
	private PlayerEngine playerEngine;
	private List<PhotoBean> photos;
	private List<PhotoBean> favPhotos;

	public static StarappApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/** Finishes every recorded activity and pauses the player. */
	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
		// The player is touched only if it was already created; exit never creates one.
		if (playerEngine != null && playerEngine.isPlaying()) {
			playerEngine.pause();
		}
	}

	/**
	 * Synchronized lazy creation: the adapter is built and opened once, on first request, and is
	 * never closed here.
	 */
	public synchronized DataBaseAdapter getDbAdapter() {
		if (dbAdapter == null) {
			dbAdapter = new DataBaseAdapter(this);
			dbAdapter.open();
		}
		return dbAdapter;
	}

	public synchronized PlayerEngine getPlayerEngineInterface() {
		if (playerEngine == null) {
			playerEngine = new PlayerEngine(this);
		}
		return playerEngine;
	}

	public List<PhotoBean> getPhotos() {
		return photos;
	}

	public void setPhotos(List<PhotoBean> photos) {
		this.photos = photos;
	}

	public List<PhotoBean> getFavPhotos() {
		return favPhotos;
	}

	public void setFavPhotos(List<PhotoBean> favPhotos) {
		this.favPhotos = favPhotos;
	}
}
