/*
 * Polls the server for push messages in a repeating chain. pull starts a PullTask, whose
 * onPostExecute shows the new messages and schedules the next pull, so only one poll is ever
 * pending. onStartCommand starts the chain once. running is read on the main thread and lets
 * onDestroy stop the chain even while a task is in flight. The ids already shown are kept in
 * SharedPreferences, so duplicates are skipped across polls and restarts.
 */
package com.jalterel.weichen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jalterel.weichen.R;
import com.jalterel.weichen.SystemException;
import com.jalterel.weichen.helper.ProtocolHelper;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取服务: fetches the push messages at once and then every SharedPref.getUpdateInterval ms,
 * and shows each message whose id it has not shown before as a notification. The ids shown are
 * kept, so a message is not shown again after a restart.
 */
public class PullService extends Service {
	private static final String CHANNEL_ID = "push";
	private static final String SHOWN_IDS = "shown_ids";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;

	private final Runnable pull = new Runnable() {
		@Override
		public void run() {
			// Off the serial queue, so a slow poll never holds up the screens' own tasks.
			new PullTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command does not start a second chain while one is running.
		if (!running) {
			running = true;
			handler.post(pull);
		}
		// START_STICKY has the system recreate the service after it is killed, which restarts
		// polling through onStartCommand.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		// Removes a pending pull; a task that is already running is stopped by the running check
		// in onPostExecute.
		handler.removeCallbacks(pull);
		super.onDestroy();
	}

	private void showMessages(JSONArray messages) {
		if (messages == null) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences(CHANNEL_ID, MODE_PRIVATE);
		// The stored set is copied because the set returned by getStringSet must not be modified;
		// writing back a new set also lets putStringSet register the change.
		Set<String> shown = new HashSet<String>(prefs.getStringSet(SHOWN_IDS, new HashSet<String>()));
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels are needed only from VERSION_CODES.O on; creating a channel that already exists
		// again keeps the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		for (int i = 0; i < messages.length(); i++) {
			JSONObject msg = messages.optJSONObject(i);
			// Set.add returns false for an id already shown, so duplicates within one reply and
			// across polls are skipped; entries that are not JSON objects are skipped too.
			if (msg == null || !shown.add(msg.optString("id"))) {
				continue;
			}
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
			// The notification id is the message id read as an int, so a later message with the
			// same numeric id replaces the earlier notification.
			nm.notify(msg.optInt("id"), builder.setSmallIcon(R.drawable.icon)
					.setContentTitle(msg.optString("title"))
					.setContentText(msg.optString("content")).build());
		}
		// commit writes synchronously on the main thread, before the next poll can read the set.
		prefs.edit().putStringSet(SHOWN_IDS, shown).commit();
	}

	class PullTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return new ProtocolHelper(PullService.this).getMessage();
			} catch (SystemException e) {
				MobclickAgent.reportError(PullService.this, Utils.getExceptionInfo(e));
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (!running) {
				return;
			}
			// Messages are shown only when the reply's result field is "1". A failed poll (null)
			// still schedules the next one, so polling goes on after errors.
			if (result != null && "1".equals(result.optString("result"))) {
				showMessages(result.optJSONArray("value"));
			}
			handler.postDelayed(pull, SharedPref.getUpdateInterval(PullService.this));
		}
	}
}
