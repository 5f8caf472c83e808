/*
 * Opens the rhythm game hub from the home carousel, then fetches and downloads songs, plays
 * rounds, and checks ranks and score sharing against the stub server. hold() takes the game's
 * java.util.Timer away: it cancels the timer thread and keeps the game's TimerTask in clock.
 * tick() then runs that task by hand, moving the main looper 10 ms at a time, so song time and dot
 * timing follow the test. The Choreographer is paused from play until roundResult, so frame
 * callbacks do not move the clock in between. MediaPlayer durations come from ShadowMediaPlayer,
 * so each test picks its song length.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalterel.weichen.activity.GameActivity;
import com.jalterel.weichen.activity.GameChooseLevelActivity;
import com.jalterel.weichen.activity.GameMainActivity;
import com.jalterel.weichen.activity.GameRankActivity;
import com.jalterel.weichen.activity.GameWeiboPostActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.RankActivity;
import com.jalterel.weichen.bean.GameMusicBean;
import com.jalterel.weichen.bean.GameRankBean;
import com.jalterel.weichen.bean.RankBean;
import com.jalterel.weichen.db.DataBaseAdapter;
import com.jalterel.weichen.util.AsyncImageLoader;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.view.GameRoundImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GameTest extends AppTestCase {
	/**
	 * The game's TimerTask taken over by hold(); it is replaced when hold runs again after a
	 * restart.
	 */
	private TimerTask clock;
	/**
	 * Kept from openGame so a test can later open the account-binding screen from home.
	 */
	private HomeActivity home;

	/** Taps 游戏 in the home screen's carousel: the game hub opens for request code 13. */
	private GameActivity openGame() {
		home = startHome();
		((AdapterView<?>) home.findViewById(R.id.ugFont)).performItemClick(null, 8004, 8004);
		// peek leaves the intent in place, so next(home) still finds it.
		assertEquals(13, shadowOf(home).peekNextStartedActivityForResult().requestCode);
		return next(home);
	}

	private ListView songs(GameActivity game) {
		game.findViewById(R.id.iv_game_start).performClick();
		// The list's context is the song screen, which later helpers reach through
		// lv.getContext().
		ListView lv = (ListView) next(game).findViewById(R.id.lv_choose_song);
		// Position 0 is the pull-to-refresh header that pullHint reads, so songs start at position
		// 1.
		waitFor("songs", () -> lv.getAdapter().getCount() > 1);
		return lv;
	}

	private static GameMusicBean song(ListView lv, int position) {
		return (GameMusicBean) lv.getAdapter().getItem(position);
	}

	private void download(ListView lv, int position) {
		lv.performItemClick(null, position, position);
		// Not on wifi: the download waits for the user's OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends once the state leaves 2, whether it went to 1 or back to 0.
		waitFor("download", () -> song(lv, position).downloadState != 2);
	}

	/**
	 * Picks the song and level and presses play; every sound lasts songMs. The screen's frames are
	 * held to the test's clock (else each frame moves it on), and the game's timer thread is stopped:
	 * tick() runs the game's 10 ms tick on 10 ms of that clock.
	 */
	private GameMainActivity play(ListView lv, int position, int levelView, int songMs) throws Exception {
		// Every source reports songMs as its duration, which sets how long the round runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(songMs, 0));
		lv.performItemClick(null, position, position);
		// The level screen is started by the song screen that holds the list.
		GameChooseLevelActivity level = next((Activity) lv.getContext());
		level.findViewById(levelView).performClick();
		// Paused before play, so the game screen's frames do not run while the test ticks.
		ShadowChoreographer.setPaused(true);
		level.findViewById(R.id.btn_level_play).performClick();
		GameMainActivity game = next(level);
		hold(game);
		return game;
	}

	/** Stops the game's timer thread; tick() runs its task instead. */
	private void hold(GameMainActivity game) throws Exception {
		Timer timer = (Timer) field(game, "timer");
		CountDownLatch stopped = new CountDownLatch(1);
		// A task at delay 0 runs on the timer's own thread, and that thread runs one task at a
		// time. So when await returns, the game's task is not mid-run and no further run will
		// come.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				stopped.countDown();
			}
		}, 0);
		stopped.await();
		// A TimerTask can still be run by hand after its timer is cancelled, which is all tick()
		// needs.
		clock = (TimerTask) field(game, "timerTask");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void tick(int n) {
		for (int i = 0; i < n; i++) {
			clock.run();
			// One run is one 10 ms game step; 10 ms of looper time then lets what that step
			// posted, and any timed callbacks, come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	private void tickUntil(String what, BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// Capped at 3000 ticks, that is 30 s of game time, so a condition that never holds
			// fails the test instead of looping forever.
			assertTrue("the game never showed " + what, i < 3000);
			tick(1);
		}
	}

	/** Ticks until the round view shows a dot; returns the song's position then, in ms. */
	private int dotAt(GameMainActivity game, int round) {
		View dot = game.findViewById(round);
		tickUntil("a dot", () -> dot.getVisibility() == View.VISIBLE);
		// The progress bar holds the song position in ms, so its value is the time the dot
		// appeared.
		return ((ProgressBar) game.findViewById(R.id.progressbar)).getProgress();
	}

	/** The round's result dialog while it shows, else null. */
	private static View result() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog that has a share button counts, so the download prompt and other
		// dialogs are not taken for the result.
		return d != null && d.isShowing() && d.findViewById(R.id.btn_share) != null ? d.getWindow().getDecorView() : null;
	}

	/** Ticks to the end of the round; the clock then runs with the screen's frames as before play. */
	private View roundResult() {
		tickUntil("the result", () -> result() != null);
		// Frames run again, and one frame delay of looper time lets the dialog lay out, so its
		// views have measured sizes.
		ShadowChoreographer.setPaused(false);
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		return result();
	}

	/** Plays 2.3 s of V Space on level 2 (first dot at 2 s), tapping that dot at once. */
	private GameMainActivity playOneTap(ListView lv) throws Exception {
		// Position 1 is V Space, the song bundled with the app.
		GameMainActivity game = play(lv, 1, R.id.v_level2, 2300);
		dotAt(game, R.id.v_round_1);
		// Each round's scale view is its tap target.
		game.findViewById(R.id.iv_round_scale_1).performClick();
		roundResult();
		return game;
	}

	/** Opens the share screen of a network from the result dialog's share button. */
	private GameWeiboPostActivity shareTo(GameMainActivity game, View result, int network) {
		result.findViewById(R.id.btn_share).performClick();
		// The share button opens a dialog for choosing the network.
		ShadowDialog.getLatestDialog().findViewById(network).performClick();
		return next(game);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void rulesShowTheirText() {
		GameActivity game = openGame();
		game.findViewById(R.id.iv_game_rules).performClick();
		assertTrue(text(next(game).getWindow().getDecorView(), R.id.tv_rule).contains("连续点错5次，游戏失败"));
	}

	@Test
	public void bundledSongIsReadyServerSongDownloadsAndListRefreshesOnPull() throws Exception {
		ListView lv = songs(openGame());
		assertEquals("V Space", song(lv, 1).name);
		// V Space ships with the app and is ready at state 1; 星光节拍 is only on the server and
		// starts at state 0.
		assertEquals(1, (int) song(lv, 1).downloadState);
		assertEquals("星光节拍", song(lv, 2).name);
		assertEquals(0, (int) song(lv, 2).downloadState);
		download(lv, 2);
		assertEquals(1, (int) song(lv, 2).downloadState);
		// Downloads land under weichen/bgmusic on external storage. The rhythm file for level 3
		// lists its beat times in seconds, and the mp3 must match the server's copy in length.
		File dir = new File(Environment.getExternalStorageDirectory(), "weichen/bgmusic");
		assertEquals("0.6,1.0,1.4,1.8,2.2,2.6,3.0,3.4,3.8,4.2,4.6,5.0",
				new String(Files.readAllBytes(new File(dir, "beat1_cadence_3").toPath())));
		assertEquals(new File("stubs/server/files/game/beat1.mp3").length(), new File(dir, "beat1.mp3").length());

		server.seed().getJSONArray("gameMusic").put(new JSONObject().put("name", "新歌").put("fileName", "new.mp3"));
		// A pull is a down, a 600-pixel drag and an up; the new song then appears last, at
		// position 4 of five entries.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
		waitFor("refresh", () -> lv.getAdapter().getCount() == 5);
		assertEquals("新歌", song(lv, 4).name);
		// A downloaded song keeps its state across the refresh.
		assertEquals(1, (int) song(lv, 2).downloadState);
	}

	@Test
	public void downloadThatBreaksOffLeavesTheSongToDownload() throws Exception {
		// The server has no gone.mp3, so this download breaks off.
		server.seed().getJSONArray("gameMusic").put(new JSONObject().put("name", "断线")
				.put("fileName", "gone.mp3").put("filePath", "game/"));
		ListView lv = songs(openGame());
		download(lv, 4);
		assertEquals(0, (int) song(lv, 4).downloadState);
	}

	@Test
	public void roundScoresTapsByTimingAndShowsTheServersRank() throws Exception {
		// 8500 ms of song time on level 1.
		GameMainActivity game = play(songs(openGame()), 1, R.id.iv_level1, 8500);
		View countDown = game.findViewById(R.id.iv_count_down);
		tickUntil("the countdown", () -> countDown.getVisibility() == View.VISIBLE);
		// The song has not started during the countdown.
		assertEquals(0, ((ProgressBar) game.findViewById(R.id.progressbar)).getProgress());
		// Dots at 2, 3 and 4 s, tapped at once (good), after 700 ms (great) and after 800 ms (perfect).
		assertEquals(2000, dotAt(game, R.id.v_round_1), 10);
		game.findViewById(R.id.iv_round_scale_1).performClick();
		assertEquals("10", text(game.getWindow().getDecorView(), R.id.tv_score));
		assertEquals(3000, dotAt(game, R.id.v_round_2), 10);
		// 70 ticks is 700 ms.
		tick(70);
		game.findViewById(R.id.iv_round_scale_2).performClick();
		assertEquals(4000, dotAt(game, R.id.v_round_3), 10);
		// 80 ticks is 800 ms.
		tick(80);
		game.findViewById(R.id.iv_round_scale_3).performClick();
		// The dots at 5 to 8 s go untapped: one short of failing. 29 dots in all.
		View result = roundResult();
		assertEquals("40", text(result, R.id.tv_score));
		View content = (View) result.findViewById(R.id.tv_name).getParent();
		// The dialog's content is 320 dp wide, that is 320 times the density in pixels, within one
		// pixel.
		assertEquals(320 * content.getResources().getDisplayMetrics().density, content.getWidth(), 1);
		// 26 misses are the 29 dots less the three tapped.
		assertEquals("1 1 1 26 2", text(result, R.id.tv_perfect_num) + " " + text(result, R.id.tv_great_num) + " "
				+ text(result, R.id.tv_good_num) + " " + text(result, R.id.tv_miss_num) + " " + text(result, R.id.tv_combo_num));

		// Not logged in: the login screen comes first, then the server ranks 40 below the seeded 860.
		LoginActivity login = next(game);
		((TextView) login.findViewById(R.id.et_login_name)).setText("fan@example.com");
		((TextView) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		// The login result is handed back as the system would, and that makes the game submit the
		// score.
		shadowOf(game).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		waitFor("rank", () -> text(result, R.id.tv_num).equals("2"));
	}

	@Test
	public void fiveMissedDotsInARowEndTheRound() throws Exception {
		ListView lv = songs(openGame());
		// 星光节拍 must be downloaded before it can be played.
		download(lv, 2);
		GameMainActivity game = play(lv, 2, R.id.v_levle3, 5500);
		// Level 3 of 星光节拍 has a dot every 0.4 s from 0.6 s; the fifth (2.2 s) ends the round.
		assertEquals(600, dotAt(game, R.id.v_round_1), 10);
		View failed = game.findViewById(R.id.v_game_failed);
		tickUntil("the failure", () -> failed.getVisibility() == View.VISIBLE);
		// 2200 ms is the fifth dot: 600 + 4 × 400, within one tick.
		assertEquals(2200, ((ProgressBar) game.findViewById(R.id.progressbar)).getProgress(), 10);
	}

	@Test
	public void songWhoseRhythmFileIsMissingClosesTheGame() throws Exception {
		ListView lv = songs(openGame());
		download(lv, 2);
		// Removes the level-3 rhythm file that the download just wrote.
		new File(Environment.getExternalStorageDirectory(), "weichen/bgmusic/beat1_cadence_3").delete();
		lv.performItemClick(null, 2, 2);
		GameChooseLevelActivity level = next((Activity) lv.getContext());
		level.findViewById(R.id.v_levle3).performClick();
		level.findViewById(R.id.btn_level_play).performClick();
		// The game screen finishes on starting without its rhythm file.
		assertTrue(next(level).isFinishing());
		assertEquals("下载中断", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappedDotScoresOnceAndLeavingMidSongStartsTheRoundAgain() throws Exception {
		GameMainActivity game = play(songs(openGame()), 1, R.id.v_level2, 8000);
		dotAt(game, R.id.v_round_1);
		game.findViewById(R.id.iv_round_scale_1).performClick();
		// The next dot shows at 2.5 s while the tapped one still grows: a second tap scores nothing.
		dotAt(game, R.id.v_round_2);
		game.findViewById(R.id.iv_round_scale_1).performClick();
		assertEquals("10", text(game.getWindow().getDecorView(), R.id.tv_score));

		((Instrumentation) ReflectionHelpers.getField(game, "mInstrumentation")).callActivityOnPause(game);
		game.findViewById(R.id.iv_play).performClick();
		// Right after play the music stays off, because the round starts again with a countdown.
		assertFalse(((MediaPlayer) field(game, "bgPlayer")).isPlaying());
		// The game runs a timer again after play, so it is taken over anew.
		hold(game);
		// Counted down again, the song starts from its beginning with its dots.
		View countDown = game.findViewById(R.id.iv_count_down);
		tickUntil("the countdown", () -> countDown.getVisibility() == View.VISIBLE);
		assertEquals(2000, dotAt(game, R.id.v_round_1), 10);
	}

	@Test
	public void levelScreenShowsTheSongPictureThatIsStillLoading() {
		ListView lv = songs(openGame());
		// The loader is emptied, then the song picture's load starts with a callback that does
		// nothing, so it is still in flight when the level screen opens.
		AsyncImageLoader.getInstance().clear();
		// As the song list's own load of the picture, not yet done when the level screen opens.
		AsyncImageLoader.getInstance().loadDrawable(song(lv, 1).resUrl + song(lv, 1).musicPhoto,
				FileUtil.getHeadTmpDir(), (drawable, url) -> { });
		lv.performItemClick(null, 1, 1);
		ImageView head = (ImageView) next((Activity) lv.getContext()).findViewById(R.id.iv_headimg);
		waitFor("the picture", () -> head.getDrawable() != null);
	}

	@Test
	public void roundViewFromALayoutDrawsItsRingGrownByATenth() {
		GameRoundImageView round = new GameRoundImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().build());
		Bitmap drawn = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		// isScale set makes draw() scale the ring.
		round.isScale = true;
		round.draw(new Canvas(drawn));
		// The bitmap lists what was drawn on it: the ring scaled by 1.1, not by its size in pixels.
		assertTrue(shadowOf(drawn).getDescription()
				.contains("round_scalie transformed by Matrix[pre=[], set={}, post=[scale 1.1 1.1]]"));
	}

	@Test
	public void gameRankShowsTopScoresAndMine() {
		GameActivity game = openGame();
		logIn("vip@example.com");
		game.findViewById(R.id.iv_game_rank).performClick();
		GameRankActivity rank = next(game);
		// tv_rank shows the logged-in player's own place.
		waitFor("ranks", () -> text(rank.getWindow().getDecorView(), R.id.tv_rank).equals("1"));
		assertEquals("860", text(rank.getWindow().getDecorView(), R.id.tv_score));
		ListView lv = (ListView) rank.findViewById(R.id.lv_game_rank);
		// Row 0 is the list header, so row 1 is the top score.
		assertEquals("老粉丝", ((GameRankBean) lv.getAdapter().getItem(1)).userName);
	}

	@Test
	public void playerNotLoggedInSeesTheTopScores() {
		GameActivity game = openGame();
		game.findViewById(R.id.iv_game_rank).performClick();
		GameRankActivity rank = next(game);
		ListView lv = (ListView) rank.findViewById(R.id.lv_game_rank);
		// Two entries: the header and the one seeded score.
		waitFor("ranks", () -> lv.getAdapter().getCount() == 2);
		assertEquals("860", ((GameRankBean) lv.getAdapter().getItem(1)).score);
	}

	@Test
	public void scoreIsSharedWithItsRank() throws Exception {
		GameActivity hub = openGame();
		logIn("fan@example.com");
		GameMainActivity game = playOneTap(songs(hub));
		// result() is read again on each check, so the wait sees the dialog that is showing then.
		waitFor("rank", () -> text(result(), R.id.tv_num).equals("2"));
		GameWeiboPostActivity share = shareTo(game, result(), R.id.btnShareToWeibo);
		// The share text carries the score and the rank.
		assertEquals("我在粉丝团节奏游戏中得了10分，排名：2，快来挑战吧！", text(share.getWindow().getDecorView(), R.id.weibo_post_et));
		share.findViewById(R.id.btnRight).performClick();
		// Not bound yet: the share screen asks for the social network's sign-in, then posts.
		signIn(share);
		waitFor("post", share::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scoreIsSharedToRenrenUntilItsSessionIsDroppedOnTheBindingScreen() throws Exception {
		GameActivity hub = openGame();
		logIn("fan@example.com");
		GameMainActivity game = playOneTap(songs(hub));
		View result = result();
		waitFor("rank", () -> text(result, R.id.tv_num).equals("2"));
		GameWeiboPostActivity share = shareTo(game, result, R.id.btnShareToRenren);
		share.findViewById(R.id.btnRight).performClick();
		assertEquals("bind_renren", signIn(share).getIntent().getStringExtra("extra_bind_from"));
		waitFor("post", share::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences posts = share.getSharedPreferences("renren_sdk_posts", Context.MODE_PRIVATE);
		assertEquals("我在粉丝团节奏游戏中得了10分，排名：2，快来挑战吧！", posts.getString("post_1_text", null));
		// No picture key: a score is shared as text only.
		assertFalse(posts.contains("post_1_pic"));

		// Unbinding on the account-binding screen, opened from home and confirmed in its dialog,
		// drops the session, so the same share asks for sign-in again.
		home.findViewById(R.id.rlAccountbind).performClick();
		next(home).findViewById(R.id.bind_renren_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		share = shareTo(game, result, R.id.btnShareToRenren);
		share.findViewById(R.id.btnRight).performClick();
		// next(share) is the sign-in page; it is only opened here, not completed.
		assertEquals("bind_renren", next(share).getIntent().getStringExtra("extra_bind_from"));
	}

	@Test
	public void scoreIsSharedWhenTheServerRefusesTheRank() throws Exception {
		GameActivity hub = openGame();
		logIn("fan@example.com");
		// Logged in on another device meanwhile: the server refuses this token.
		server.seed().getJSONArray("users").getJSONObject(0).put("token", "elsewhere");
		GameMainActivity game = playOneTap(songs(hub));
		// The refused reply is in once the tasks queued with the rank request have run.
		waitForTasks("rank reply");
		// A refused rank is shown as - in the share text.
		assertEquals("我在粉丝团节奏游戏中得了10分，排名：-，快来挑战吧！",
				text(shareTo(game, result(), R.id.btnShareToWeibo).getWindow().getDecorView(), R.id.weibo_post_et));
	}

	private static String pullHint(ListView lv) {
		// Position 0 is the header row, whose tip text shows the pull state.
		return text(lv.getAdapter().getView(0, null, lv), R.id.head_tipsTextView);
	}

	@Test
	public void emptyRankAndFailedSongListEndTheirRefresh() throws Exception {
		// An empty score list on the server.
		server.seed().put("gameScores", new JSONArray());
		GameActivity hub = openGame();
		hub.findViewById(R.id.iv_game_rank).performClick();
		ListView ranks = (ListView) next(hub).findViewById(R.id.lv_game_rank);
		// The header tip back at its idle text shows the refresh ended even with no rows.
		waitFor("the empty rank", () -> pullHint(ranks).equals("下拉刷新"));
		// A song entry the server cannot read: it answers the list with an error.
		server.seed().getJSONArray("gameMusic").put(0);
		hub.findViewById(R.id.iv_game_start).performClick();
		ListView songs = (ListView) next(hub).findViewById(R.id.lv_choose_song);
		waitFor("the error", () -> "网络连接失败，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		// A failed song list also ends its refresh.
		assertEquals("下拉刷新", pullHint(songs));
	}

	@Test
	public void rankReplyWithoutMyScoreOrWithAFractionalPercentIsRead() throws Exception {
		RankBean rank = RankBean.constractGameRankList(new JSONObject("{\"result\": 1, \"value\": "
				+ "[{\"rank\": \"1\", \"username\": \"老粉丝\", \"score\": \"860\", \"percent\": \"12.5\"}]}"));
		// The percent "12.5" comes back as 12.5f even though the reply has no entry of its own.
		assertEquals(12.5f, rank.getRankBeans().get(0).getPercent(), 0);
	}

	@Test
	public void gameMusicTableKeepsItsSongs() {
		StarappApplication app = (StarappApplication) RuntimeEnvironment.getApplication();
		DataBaseAdapter db = app.getDbAdapter();
		// Writes a row straight into the database file behind the app's adapter.
		SQLiteDatabase file = app.openOrCreateDatabase("weichen.db", Context.MODE_PRIVATE, null);
		file.execSQL("insert into t_bgmusic (name, res_url) values (?, ?)", new Object[] { "星光节拍", "http://res/" });
		file.close();
		// Read back through findAllGameMusic, the res_url column must come back as resUrl.
		assertEquals("http://res/", db.findAllGameMusic().get(0).resUrl);
	}

	private static int rows(ListView lv) {
		// No adapter counts as no rows; otherwise one less for the footer row.
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - 1;
	}

	private static String nick(ListView lv, int row) {
		return ((RankBean) lv.getAdapter().getItem(row)).getNick();
	}

	@Test
	public void fanRankListsEachTypeInPages() throws Exception {
		JSONArray users = server.seed().getJSONArray("users");
		for (int i = 3; i <= 13; i++) {
			// Eleven users with uids 3 to 13; each one's points equal its uid.
			users.put(new JSONObject().put("uid", i).put("nick", "粉丝" + i).put("points", i).put("avatar", ""));
		}
		// This week 粉丝5 gained 9 points and 粉丝7 gained 5; the week before, 粉丝5 gained 8.
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		JSONArray log = server.seed().getJSONArray("pointLog");
		log.put(new JSONObject().put("uid", 5).put("points", 9).put("time", now - day));
		log.put(new JSONObject().put("uid", 7).put("points", 5).put("time", now - day));
		log.put(new JSONObject().put("uid", 5).put("points", 8).put("time", now - 8 * day));
		HomeActivity home = startHome();
		((AdapterView<?>) home.findViewById(R.id.ugFont)).performItemClick(null, 8007, 8007);
		RankActivity rank = next(home);
		ListView lv = (ListView) rank.findViewById(R.id.lvRank);
		// Ten rows per page; there are 13 users in all, the two seeded and the eleven added.
		waitFor("total", () -> rows(lv) == 10);
		assertEquals("老粉丝", nick(lv, 0));
		// Position 10 is the footer, just past the ten rows.
		View footer = lv.getAdapter().getView(10, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		lv.performItemClick(footer, 10, 10);
		// The second page adds the last three users, and the footer hides.
		waitFor("page 2", () -> rows(lv) == 13);
		assertEquals(View.GONE, footer.getVisibility());

		rank.findViewById(R.id.btnWeekRank).performClick();
		waitFor("week", () -> rows(lv) == 10 && nick(lv, 0).equals("粉丝5"));
		// The footer shows again for the new rank type.
		assertEquals(View.VISIBLE, footer.getVisibility());
		// The same tab again reloads its first page rather than adding it twice.
		rank.findViewById(R.id.btnWeekRank).performClick();
		// The load's progress dialog closing marks the reload as done.
		waitFor("week again", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(10, rows(lv));
		rank.findViewById(R.id.btnRiseRank).performClick();
		waitFor("rise", () -> rows(lv) == 10 && nick(lv, 0).equals("粉丝7"));
	}
}
