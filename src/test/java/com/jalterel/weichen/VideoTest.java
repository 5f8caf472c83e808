/*
 * Runs the video screens in Robolectric: the grid and its VIP entrance, the detail screen with
 * favourites, comments and sharing, the player, the download manager and failure cases. media()
 * captures every MediaPlayer the app creates into player. It lets the shadow player accept only
 * video 2's 2.mp4, and only when that file starts with an MP4 ftyp box, so preparing succeeds
 * exactly when the download at local has been turned into a playable file. The helpers chain as
 * videos, detail and play, and play clears player first so its wait sees the new one.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalterel.weichen.activity.CommentActivity;
import com.jalterel.weichen.activity.DownloadMgrActivity;
import com.jalterel.weichen.activity.GalleryPhotoShareActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.VideoActivity;
import com.jalterel.weichen.activity.VideoDetailActivity;
import com.jalterel.weichen.activity.VideoPlayActivity;
import com.jalterel.weichen.activity.VideoVipActivity;
import com.jalterel.weichen.activity.VipBuyActivity;
import com.jalterel.weichen.helper.ProtocolHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Videos: the list and its VIP entrance, the detail screen, playing and downloading (video 2, the newest). */
public class VideoTest extends AppTestCase {
	/**
	 * The last player the app created, set by the create listener and reset by play before each
	 * playback.
	 */
	private MediaPlayer player;
	/**
	 * Where video 2's download is kept before decoding; tests compare its size, truncate it and
	 * check its deletion.
	 */
	private File local;
	private HomeActivity home;

	@Before
	public void media() {
		local = new File(Environment.getExternalStorageDirectory(), "weichen/video/2.tmp4");
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// Like the platform's player, this one plays the decoded MP4 file of video 2 and nothing else.
		File mp4 = new File(local.getParent(), "2.mp4");
		// A null answer makes preparing fail, so a missing or broken 2.mp4 cannot play. A good one
		// is 2000 ms long and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(mp4.getPath())) && isMp4(mp4)
				? new MediaInfo(2000, 0) : null);
	}

	private static boolean isMp4(File file) {
		try (InputStream in = new FileInputStream(file)) {
			byte[] head = new byte[8];
			// In an MP4 file bytes 4 to 7 hold the ftyp box type; a file shorter than 8 bytes or
			// an unreadable one counts as not MP4.
			return in.read(head) == 8 && new String(head, 4, 4, "ISO-8859-1").equals("ftyp");
		} catch (IOException e) {
			return false;
		}
	}

	/** From the home screen's 我的视频 button, logged in as the user (null: as before); waits for the grid. */
	private VideoActivity videos(String user) {
		home = startHome();
		if (user != null) {
			logIn(user);
		}
		home.findViewById(R.id.btnVideo).performClick();
		VideoActivity list = next(home);
		GridView grid = (GridView) list.findViewById(R.id.gvVideo);
		// One laid-out child per adapter item, so getChildAt works for every cell.
		waitFor("videos", () -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
		return list;
	}

	/** Opens the first video of the grid and waits for its comments. */
	private VideoDetailActivity detail(VideoActivity list) {
		GridView grid = (GridView) list.findViewById(R.id.gvVideo);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		VideoDetailActivity detail = next(list);
		waitFor("comments", () -> detail.findViewById(R.id.progress).getVisibility() == View.GONE);
		return detail;
	}

	/** Taps the detail screen's cover (saying OK to the not-on-Wi-Fi question) until a player has its file. */
	private VideoPlayActivity play(VideoDetailActivity detail, boolean askWifi) {
		// Cleared so the wait below can only end with a player created by this playback.
		player = null;
		detail.findViewById(R.id.ivVideo).performClick();
		VideoPlayActivity play = next(detail);
		// askWifi is false where the test expects no network question before playback.
		if (askWifi) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		}
		// IDLE and INITIALIZED come before prepare; any later state (PREPARED, ERROR or END) means
		// the file was tried.
		waitFor("player", () -> player != null && shadowOf(player).getState() != State.IDLE
				&& shadowOf(player).getState() != State.INITIALIZED);
		return play;
	}

	@Test
	public void listShowsVideosAndRefusesVipAreaToNonMember() {
		VideoActivity list = videos("fan@example.com");
		GridView grid = (GridView) list.findViewById(R.id.gvVideo);
		waitFor("covers", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.ivVideo)).getDrawable() != null);
		assertTrue(texts(grid).startsWith("排练花絮\n0\n0\n0.002MB\n晨曦 MV\n0\n0\n0.002MB\n"));
		// btnRight shows for a non-member here and is invisible to a member in the next test.
		assertEquals(View.VISIBLE, list.findViewById(R.id.btnRight).getVisibility());
		list.findViewById(R.id.ivVipEnter).performClick();
		assertTrue(next(list) instanceof VipBuyActivity);
	}

	/** A month bought, the member goes on to the VIP videos without logging in again. */
	@Test
	public void vipMemberEntersVipArea() {
		becomeVip("vip@example.com");
		VideoActivity list = videos(null);
		assertEquals(View.INVISIBLE, list.findViewById(R.id.btnRight).getVisibility());
		list.findViewById(R.id.ivVipEnter).performClick();
		VideoVipActivity vip = next(list);
		GridView grid = (GridView) vip.findViewById(R.id.gvVideo);
		// A single VIP video, whose title begins the grid's texts.
		waitFor("VIP videos", () -> grid.getChildCount() == 1);
		assertTrue(texts(grid).startsWith("会员专享：后台独家\n"));
	}

	/** A double tap opens the VIP area twice; the top copy is closed before the lower one's list arrives. */
	@Test
	public void vipAreaOpenedTwiceKeepsCovers() throws Exception {
		becomeVip("vip@example.com");
		VideoActivity list = videos(null);
		// This job blocks AsyncTask's serial executor for up to 10 s, so every task queued after
		// it, including both copies' list requests, waits until the latch is counted down.
		CountDownLatch slowNetwork = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slowNetwork.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		list.findViewById(R.id.ivVipEnter).performClick();
		list.findViewById(R.id.ivVipEnter).performClick();
		// The first copy is kept as lower; the second started intent is built into its own
		// activity and taken through to destroy while the requests are still blocked.
		VideoVipActivity lower = next(list);
		Robolectric.buildActivity(VideoVipActivity.class, shadowOf(list).getNextStartedActivity()).setup().pause().stop().destroy();
		// Releasing the executor lets both requests finish after the top copy is gone, and the
		// lower copy must still get its cell and cover.
		slowNetwork.countDown();
		GridView grid = (GridView) lower.findViewById(R.id.gvVideo);
		waitFor("covers", () -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0).findViewById(R.id.ivVideo)).getDrawable() != null);
	}

	@Test
	public void detailFavouritesCommentsAndShares() {
		VideoDetailActivity detail = detail(videos("fan@example.com"));
		// A second tap reports the video as already saved instead of adding it again.
		detail.findViewById(R.id.btnFav).performClick();
		waitFor("favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		detail.findViewById(R.id.btnFav).performClick();
		waitFor("favourite again", () -> "您已收藏过了".equals(ShadowToast.getTextOfLatestToast()));

		detail.findViewById(R.id.btnComment).performClick();
		CommentActivity comment = next(detail);
		// The comment screen is opened with intent_sec_data 5, the same value the reply test
		// passes to addByType.
		assertEquals(5, comment.getIntent().getIntExtra("intent_sec_data", 0));
		((EditText) comment.findViewById(R.id.etComment)).setText("好看！");
		comment.findViewById(R.id.btnRight).performClick();
		waitFor("posted", comment::isFinishing);
		// The result is handed back by hand, and the detail screen answers by reloading its
		// comments behind a loading dialog.
		shadowOf(detail).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		assertEquals("正在加载...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		ListView comments = (ListView) detail.findViewById(R.id.lvVideoDetail);
		// Two items once the new comment is in, and its text must be shown.
		waitFor("new comment", () -> comments.getAdapter().getCount() == 2 && texts(comments).contains("好看！"));

		// The cover is waited for before sharing, and the Weibo share must pass an existing file
		// as extra_photo_url together with resource id 2.
		waitFor("cover", () -> ((ImageView) detail.findViewById(R.id.ivVideo)).getDrawable() != null);
		detail.findViewById(R.id.btnRetrans).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		share.findViewById(R.id.btnShareToWeibo).performClick();
		Intent weibo = shadowOf(detail).getNextStartedActivity();
		assertEquals(GalleryPhotoShareActivity.class.getName(), weibo.getComponent().getClassName());
		assertTrue(new File(weibo.getStringExtra("extra_photo_url")).isFile());
		assertEquals(2, weibo.getIntExtra("extra_res_id", 0));
	}

	@Test
	public void replyGoesToTheVideoCommented() throws Exception {
		VideoActivity list = videos("fan@example.com");
		// Posts a comment through the app's protocol helper before the detail opens, with 2 and 5
		// as used for video 2's comments.
		new ProtocolHelper(list).addByType(0, "第一条", 2, 5);
		VideoDetailActivity detail = detail(list);
		ListView comments = (ListView) detail.findViewById(R.id.lvVideoDetail);
		waitFor("comment", () -> comments.getChildCount() > 1);
		// Row 0 is the posted comment; tapping it starts the reply screen with the comment
		// attached.
		comments.performItemClick(comments.getChildAt(0), 0, 0);
		Intent reply = shadowOf(detail).getNextStartedActivity();
		assertNotNull(reply.getSerializableExtra("intent_comment"));
		assertEquals(2, reply.getIntExtra("intent_data", 0)); // the video's id, not its row in the local table
	}

	@Test
	public void moreCommentsTappedTwiceLoadsTheNextPageOnce() throws Exception {
		VideoActivity list = videos("fan@example.com");
		// Eleven comments: after the footer is tapped twice the list must hold each once, 11 rows
		// plus the footer, not a page twice.
		for (int i = 0; i < 11; i++) {
			new ProtocolHelper(list).addByType(0, "评论" + i, 2, 5);
		}
		VideoDetailActivity detail = detail(list);
		ListView comments = (ListView) detail.findViewById(R.id.lvVideoDetail);
		// The footer is the last adapter item.
		int footer = comments.getAdapter().getCount() - 1;
		comments.performItemClick(null, footer, 0);
		comments.performItemClick(null, footer, 0);
		// Page loads run one after another; this returns once those asked for above have fetched.
		waitForTasks("pages");
		assertEquals(12, comments.getAdapter().getCount()); // 11 comments and the footer
	}

	@Test
	public void playFetchesDecodesAndPlays() {
		// The first playback asks about the network, and its neutral button confirms.
		VideoPlayActivity play = play(detail(videos("fan@example.com")), true);
		assertEquals(State.PREPARED, shadowOf(player).getState());
		play.onVideoSizeChanged(player, 640, 360); // as the platform reports it once prepared
		assertTrue(player.isPlaying());
		View surface = play.findViewById(R.id.svVideo);
		surface.performClick(); // the bars come back
		surface.performClick(); // pause
		assertFalse(player.isPlaying());
		play.findViewById(R.id.ivVideoPlay).performClick();
		assertTrue(player.isPlaying());

		// A press and release at half the bar's width seeks to about half of the 2000 ms length,
		// shown as 00:01 of 00:02, and playback must go on.
		SeekBar bar = (SeekBar) play.findViewById(R.id.seekbarVideo);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String time = ((TextView) play.findViewById(R.id.tvSeekTime)).getText().toString();
		assertTrue(time, time.matches("00:01/00:02"));
		assertTrue(player.isPlaying());
	}

	@Test
	public void closedPlayerStopsUpdatingItsProgress() throws Exception {
		VideoDetailActivity detail = detail(videos("fan@example.com"));
		detail.findViewById(R.id.ivVideo).performClick();
		// Built from its intent by hand so the controller can pause, stop and destroy the play
		// screen later.
		ActivityController<VideoPlayActivity> play = Robolectric.buildActivity(VideoPlayActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("prepared", () -> player != null && shadowOf(player).getState() == State.PREPARED);
		play.get().onVideoSizeChanged(player, 640, 360);
		waitForPictures();
		play.pause().stop().destroy();
		// Ten seconds after destroy the main looper must have nothing scheduled: a zero next-task
		// time shows the progress updates stopped with the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // nothing left to run
	}

	@Test
	public void downloadedVideoReplaysOfflineAndIsDeletedInTheManager() throws Exception {
		VideoDetailActivity detail = detail(videos("fan@example.com"));
		play(detail, true);
		// The first playback downloads video 2 in full, so local is as long as the server's
		// 2.tmp4.
		assertEquals(Files.size(Paths.get("stubs/server/files/video/2.tmp4")), local.length());
		// With no active network, the second playback must run from the download and still reach
		// PREPARED.
		shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		play(detail, false);
		assertEquals(State.PREPARED, shadowOf(player).getState());

		home.findViewById(R.id.rlDownloadMgr).performClick();
		DownloadMgrActivity manager = next(home);
		GridView grid = (GridView) manager.findViewById(R.id.gvVideo);
		waitFor("downloads", () -> grid.getChildCount() == 1);
		assertEquals("排练花絮\n1.7K\n2024.02.15\n", texts(grid));
		// Edit mode on, row 0 toggled, select all, then out of edit mode and in again and select
		// all once more; the delete acts on the selection after this round trip.
		manager.findViewById(R.id.btnRight).performClick();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		manager.findViewById(R.id.download_left_btn).performClick(); // all, then out of edit mode and in again
		manager.findViewById(R.id.btnRight_back).performClick();
		manager.findViewById(R.id.btnRight).performClick();
		manager.findViewById(R.id.download_left_btn).performClick(); // all again
		manager.findViewById(R.id.download_right_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting removes the downloaded file and the app's download records.
		assertFalse(local.exists());
		assertTrue(StarappApplication.getInstance().getDbAdapter().findAllVideoDownloaded().isEmpty());
	}

	@Test
	public void playWithoutSdCardSaysSo() {
		VideoActivity list = videos("fan@example.com");
		// Storage is unmounted after the grid loads and before the detail opens, so confirming the
		// network question ends in the missing-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		VideoDetailActivity detail = detail(list);
		detail.findViewById(R.id.ivVideo).performClick();
		next(detail);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("SD卡不存在"));
	}

	@Test
	public void brokenDownloadIsDroppedWithoutCrash() throws Exception {
		VideoDetailActivity detail = detail(videos("fan@example.com"));
		// A download cut to its first 500 bytes is put where the app keeps video 2 before playback
		// is asked for.
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/server/files/video/2.tmp4")), 500));
		play(detail, false);
		// The player for the broken file ends in END, and the bad download is deleted.
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(local.exists());
	}
}
