/*
 * Robolectric tests drive the home screen from launch: the first-run help pages, the looping
 * picture carousel, the calendar card, the side panes and exit prompt, the login gate before the
 * rank, the update check, and the album and push-message downloads. Each test starts from the
 * app's launch or from the home screen and compares what is shown, stored or posted against the
 * JSON held by server.seed(). Many tests must run the main looper, either with idle or idleFor or
 * through waitFor, before asserting, because the screens act on posted or delayed work.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.RankActivity;
import com.jalterel.weichen.activity.WelcomeHelpActivity;
import com.jalterel.weichen.bean.MusicAblumBean;
import com.jalterel.weichen.service.PullService;
import com.jalterel.weichen.util.UGallery;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTestCase {

	@Test
	public void firstLaunchShowsTheHelpPagesThenHomeAndALaterLaunchGoesHome() {
		Activity help = startApp();
		assertTrue(help instanceof WelcomeHelpActivity);
		ViewPager pager = (ViewPager) help.findViewById(R.id.welcome_help_page);
		// The six pages checked here are also the six taps expected below, so one tap must move
		// exactly one page forward.
		assertEquals(6, pager.getAdapter().getCount());
		int taps = 0;
		// Keeps tapping the current page until the help activity finishes. The one-second idle
		// after each tap lets any delayed page change or finish run before the next check.
		while (!help.isFinishing()) {
			pager.getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			taps++;
		}
		assertEquals(6, taps);
		assertTrue(next(help) instanceof HomeActivity);
		assertTrue(startApp() instanceof HomeActivity);
	}

	@Test
	public void carouselShowsEightPicturesAndTheSelectedOneSetsTheMenuIcon() {
		HomeActivity home = startHome();
		UGallery gallery = (UGallery) home.findViewById(R.id.ugFont);
		int[] pictures = { R.drawable.p1_wc, R.drawable.p2_wc, R.drawable.p3_wc, R.drawable.p4_wc,
				R.drawable.p5_wc, R.drawable.p6_wc, R.drawable.p7_wc, R.drawable.p8_wc };
		for (int i = 0; i < 9; i++) {
			// Positions 8000 to 8008 are asked for, and each one maps to pictures[i % 8]. So 8000
			// shows p1, 8003 shows p4, and 8008 wraps back to p1, which shows the adapter works
			// modulo eight even at large positions.
			ImageView item = (ImageView) gallery.getAdapter().getView(8000 + i, null, gallery);
			assertEquals(pictures[i % 8], shadowOf(item.getDrawable()).getCreatedFromResId());
		}
		// Position 8003 is the fourth picture (8003 % 8 = 3). After the looper runs, that
		// selection must have set the menu icon to ic_home_murmur.
		gallery.setSelection(8003);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView icon = (ImageView) home.findViewById(R.id.ivHomeMenu);
		assertEquals(R.drawable.ic_home_murmur, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void calendarShowsToday() {
		HomeActivity home = startHome();
		Calendar today = Calendar.getInstance();
		assertEquals(Constants.MONTHS[today.get(Calendar.MONTH)].toUpperCase(), text(home, R.id.main_calendar_month));
		assertEquals(String.format("%02d", today.get(Calendar.DAY_OF_MONTH)), text(home, R.id.main_calendar_day));
		// DAY_OF_WEEK counts from 1 for Sunday, so 1 is subtracted to index WEEKS_STRINGS from
		// zero. MONTH is already zero-based.
		assertEquals(Constants.WEEKS_STRINGS[today.get(Calendar.DAY_OF_WEEK) - 1].toUpperCase(),
				text(home, R.id.main_calendar_week));
	}

	@Test
	public void sidePanesSlideInAndBackReturnsThenAsksBeforeLeaving() throws JSONException {
		// Sets the seeded version code to 1, which opens no update dialog (see
		// theSameVersionOpensNoDialog). That is why no dialog is showing at the check further
		// down, and why the dialog found after the third back press must be the exit prompt.
		server.seed().getJSONObject("version").put("code", 1);
		HomeActivity home = startHome();
		Button menu = (Button) home.findViewById(R.id.menu_btn);
		GridView grid = (GridView) home.findViewById(R.id.gvMenu);
		// The main frame's resting offset. The menu pane sits at offset 0 to its left, and the
		// settings pane sits at a larger offset to its right.
		int mainX = scrollX(home);
		menu.performClick();
		settle(home);
		assertEquals(0, scrollX(home));
		assertEquals(8, grid.getAdapter().getCount());
		// While a pane is open, back only slides it away. It must neither finish the activity nor
		// open a dialog.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(home);
		assertEquals(mainX, scrollX(home));
		home.findViewById(R.id.setting_btn).performClick();
		settle(home);
		assertTrue(scrollX(home) > mainX);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(home);
		assertEquals(mainX, scrollX(home));
		assertNull(ShadowDialog.getLatestDialog());

		// With only the main frame showing, back opens the exit prompt. Cancel closes the prompt
		// and keeps the activity; a second prompt's OK finishes it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.btn_cancel).performClick();
		assertFalse(exit.isShowing());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void rankInTheMenuAsksToLogInAndThenOpensTheRank() {
		HomeActivity home = startHome();
		GridView grid = (GridView) home.findViewById(R.id.gvMenu);
		// Position 6 of the eight-entry menu grid is the rank entry. Tapping it with no one logged
		// in must start LoginActivity first.
		grid.getAdapter().getView(6, null, grid).findViewById(R.id.btnMenu).performClick();
		LoginActivity login = next(home);
		((EditText) login.findViewById(R.id.et_login_name)).setText("fan@example.com");
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// Only after login finishes is RankActivity expected as the next activity started from the
		// login screen.
		waitFor("login", login::isFinishing);
		assertEquals(RankActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewerVersionOnTheServerOpensTheUpdateDialog() {
		startHome();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no update dialog", dialog);
		assertEquals("更新", shadowOf(dialog).getTitle().toString());
		// The dialog's message must be exactly the seeded version text.
		assertEquals(server.seed().optJSONObject("version").optString("text"), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void theSameVersionOpensNoDialog() throws JSONException {
		server.seed().getJSONObject("version").put("code", 1);
		startHome();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void musicAlbumsFetchedAtStartAreStored() {
		startHome();
		StarappApplication app = (StarappApplication) RuntimeEnvironment.getApplication();
		int albums = server.seed().optJSONArray("musicAlbums").length();
		// Polls until the database holds as many albums as the seed lists, since the download
		// finishes after startHome returns. Album id 1 must be the seed's first entry and must
		// have songs stored.
		waitFor("albums stored", () -> app.getDbAdapter().findAllMusicAblums().size() == albums);
		MusicAblumBean first = app.getDbAdapter().findMusicAblumById(1);
		assertEquals(server.seed().optJSONArray("musicAlbums").optJSONObject(0).optString("albumName"),
				first.getAlbumName());
		assertFalse(app.getDbAdapter().findMusics(1).isEmpty());
	}

	@Test
	public void pullServiceShowsTheServersPushMessages() {
		startHome();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PullService.class.getName(), started.getComponent().getClassName());
		// The shadow application only records the startService call, so the service is built and
		// its command run here by hand.
		Robolectric.buildService(PullService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int messages = server.seed().optJSONArray("push").length();
		waitFor("notifications", () -> shadowOf(nm).getAllNotifications().size() == messages);
		// Notification id 1 holds the first pushed message's title.
		Notification first = shadowOf(nm).getNotification(1);
		assertNotNull(first);
		assertEquals(server.seed().optJSONArray("push").optJSONObject(0).optString("title"),
				first.extras.getString(Notification.EXTRA_TITLE));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int scrollX(HomeActivity home) {
		// The scrolling container is the parent of R.id.top, and its scrollX tells which pane is
		// in view.
		return ((View) home.findViewById(R.id.top).getParent()).getScrollX();
	}

	/** Lets a smooth scroll finish: with no drawing here, the frames' computeScroll is called by hand. */
	private static void settle(HomeActivity home) {
		View scroll = (View) home.findViewById(R.id.top).getParent();
		// Sixty 16 ms steps give a little under one second of frames for the smooth scroll to
		// finish.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			scroll.computeScroll();
		}
	}
}
