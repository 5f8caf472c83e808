/*
 * Runs each test against a fresh stub server with external storage mounted, and gives subclasses
 * helpers that drive the app from launch onward. Screens brought up through next() are recorded,
 * so that the after-hook can destroy them newest first. It then waits for the shared AsyncTask
 * pool to drain before stopping the server. Every waiting helper idles the main looper between
 * polls, so callbacks that background threads post run while it waits. Tests chain startApp or
 * startHome, then call next() for each screen the previous one started.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.LogoActivity;
import com.jalterel.weichen.activity.VipBuyActivity;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.SharedPref;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the app as a device would: the stub server answers every host through the proxy setting,
 * external storage is mounted, and each started activity is brought up from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Started anew by startServer for every test and stopped in stopServer; subclasses edit its
	 * seed() data before starting the app, or stop it early to make requests fail to connect.
	 */
	protected StubServer server;
	/** The screens brought up by next(), in order. */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A new process starts with a new image loader: the last one's memory and downloads would
		// outlive each test's storage and server.
		Field loader = AsyncImageLoader.class.getDeclaredField("instance");
		// Passing null as the target works only because the field is static.
		loader.setAccessible(true);
		loader.set(null, null);
	}

	@After
	public void stopServer() throws InterruptedException {
		// Background tasks end with the test that started them, as they would with its process:
		// a late onPostExecute would otherwise run in the next test's app, and a screen's timer would
		// go on posting to the next test's main looper.
		for (int i = screens.size() - 1; i >= 0; i--) {
			// Screens the test already destroyed itself are skipped; the rest go last-first, as a
			// back stack unwinds.
			if (!screens.get(i).get().isDestroyed()) {
				screens.get(i).destroy();
			}
		}
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, so the cast holds. The loop
		// polls every 20 ms and is capped at 5 s, so a stuck task cannot hang the suite.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 5000; tasks.getActiveCount() > 0
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		// Runs the main-thread callbacks that the finished tasks posted, before the server goes
		// away.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	/** Starts LogoActivity as the launcher does and lets the splash run out. */
	protected Activity startApp() {
		Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		// The splash's delayed start of the next screen must fall within these 3.1 s of looper
		// time, or next() finds no started activity and fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		return next(logo);
	}

	/**
	 * Starts the app on a later launch (help already seen): the splash, then the home screen, settled
	 * as a user sees it before tapping on: its version check has ended and any update dialog shows.
	 */
	protected HomeActivity startHome() {
		// Must come before startApp, because the splash's choice of the next screen is made while
		// the splash runs.
		SharedPref.setFirstLogined(RuntimeEnvironment.getApplication());
		HomeActivity home = (HomeActivity) startApp();
		// The version check runs as an AsyncTask, and waitForTasks covers everything queued on the
		// serial executor so far.
		waitForTasks("version check");
		return home;
	}

	/** Logs in through the login screen with the seeded password; returns the login screen. */
	protected LoginActivity logIn(String username) {
		// Built directly rather than through next(), so this screen is not recorded and stopServer
		// does not destroy it.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_name)).setText(username);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// A successful login finishes the screen; otherwise waitFor fails after 10 s.
		waitFor("login", login::isFinishing);
		return login;
	}

	/**
	 * Makes the user a VIP member the only way the app allows: a balance of one month's price from the
	 * billing stand-in, one month bought on the VIP screen, which stores the reloaded profile.
	 */
	protected void becomeVip(String username) {
		server.setBalance(username, VipBuyActivity.BALANCE_MONTH_1);
		logIn(username);
		VipBuyActivity vip = Robolectric.buildActivity(VipBuyActivity.class).setup().get();
		vip.findViewById(R.id.btnBuy1).performClick();
		// Confirms the purchase in the dialog that the buy button shows; this relies on that
		// dialog being the latest one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("purchase", () -> "购买成功".equals(ShadowToast.getTextOfLatestToast()));
		TextView state = (TextView) vip.findViewById(R.id.tvVipState);
		// The toast comes before the profile reload, so the state label leaving its zero-days text
		// is what shows that the reloaded profile is in place.
		waitFor("reloaded profile", () -> !"剩余0天".equals(state.getText().toString()));
	}

	/** Brings up the activity that the given one started last, with window focus, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		// getNextStartedActivity also removes the intent from the started list, so each started
		// activity is brought up at most once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// Focus is granted after setup, as the system does after resume, so screens that act
			// on window focus do so here.
			ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
			// Recorded so that stopServer can destroy it.
			screens.add(screen);
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Confirms the sign-in page that the caller opened and hands its result back; returns the page. */
	protected Activity signIn(Activity caller) {
		Activity auth = next(caller);
		WebView web = (WebView) auth.findViewById(R.id.weibo_webview);
		// The page is loaded as HTML data; the regex takes the href of the link whose text begins
		// with 授权, and it is handed to the page's WebViewClient as a tap on that link would be.
		Matcher link = Pattern.compile("href=\"([^\"]*)\">授权").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
		assertTrue(auth.isFinishing());
		// The page's own intent stands as the request, with a null data intent, so the caller's
		// onActivityResult sees only the result code.
		shadowOf(caller).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), null);
		return auth;
	}

	/** Taps save twice while the file is missing, then lets the file arrive: one save is reported. */
	protected static void tapSaveTwiceThenSavedOnce(View save, File file) throws IOException {
		save.performClick();
		// The second tap comes while the first is still waiting for the missing file.
		save.performClick();
		// Counted after the taps, so that only the toast from the file arriving is compared.
		int toasts = ShadowToast.shownToastCount();
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		// One second of looper time gives the pending save time to check again and find the file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Removed so that later saves in the same test again find no file.
		assertTrue(file.delete());
	}

	/** Waits until the tasks queued so far on the serial executor have run and their results show. */
	protected void waitForTasks(String what) {
		// Tasks on the serial executor run in turn, so this one runs after those queued before it.
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(what, done::get);
		// waitFor idles before each check, so results posted just before the marker ran need this
		// last idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the image loader has no picture in flight: each answer has reached its screen. */
	protected void waitForPictures() throws ReflectiveOperationException {
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		Field field = AsyncImageLoader.class.getDeclaredField("loading");
		field.setAccessible(true);
		// The map is fetched once, so the wait watches this object for as long as the loader keeps
		// it.
		Map<?, ?> loading = (Map<?, ?>) field.get(loader);
		waitFor("pictures", () -> {
			// Read under the loader's monitor, so the check sees the map as the loader's
			// synchronized code leaves it.
			synchronized (loader) {
				return loading.isEmpty();
			}
		});
	}

	/** Runs the main looper until the condition holds, giving background work up to 10 s. */
	protected void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, because background threads run in real time while
		// main-looper time only moves when idled.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep lets background threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and polling goes on until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The texts of the visible text views under the view, in layout order, one per line. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Both INVISIBLE and GONE hide the whole subtree, so the recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so a row with a title and an empty subtitle adds only the title
		// line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		// Children are visited in index order. A TextView that is also a ViewGroup adds its own
		// text before its children's.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
