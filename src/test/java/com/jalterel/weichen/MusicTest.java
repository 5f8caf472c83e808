/*
 * Runs the music screen and the download manager's music tab from the home screen in Robolectric.
 * The @Before hook registers a 30 s track for every song's trial stream URL and downloaded file
 * path, so the player prepares whichever source the app picks. openMusic waits for the stored
 * albums, opens the screen from the home carousel and keeps home for tests that return to it.
 * Popups are found with shown, and downloads go through startDownload and download, which counts
 * toasts. Tests that must hold background work swap in a PausedExecutorService before the tap and
 * release it with runAll, while idle advances the main looper's clock past prepare delays and
 * lyric times.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterel.weichen.activity.DownloadMgrActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.MusicActivity;
import com.jalterel.weichen.bean.SongLyric;
import com.jalterel.weichen.media.PlayerEngine;
import com.jalterel.weichen.util.UGallery;
import com.jalterel.weichen.view.LyricView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The music screen and the download manager's music tab, from the home screen. */
public class MusicTest extends AppTestCase {
	/**
	 * Each id names both the stream and the local file, e.g. 201 gives .../try/201.mp3 and
	 * weichen/music/201.mp3.
	 */
	private static final String[] SONGS = { "101", "102", "201" };
	private HomeActivity home;

	/** The device's player knows each song's trial stream and downloaded file: 30 s, ready after 0.5 s. */
	@Before
	public void media() {
		for (String id : SONGS) {
			// One MediaInfo for both sources: 30000 ms long and 500 ms to prepare, so any idle of
			// at least 500 ms after a pick lets playback start.
			MediaInfo info = new MediaInfo(30000, 500);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://res.service.example/files/music/try/" + id + ".mp3"), info);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local("music", id + ".mp3").getPath()), info);
		}
	}

	@Test
	public void openMusicPickASongPlayPauseSeekAndVolume() {
		MusicActivity music = openMusic(true);
		assertEquals("专辑:远方", text(music, R.id.tvMusicAblum));
		assertEquals("归途", text(music, R.id.tvMusicTitle));

		music.findViewById(R.id.btnMusicAblum).performClick();
		// The album popup is a window of its own, so its list is found through shown rather than
		// on the activity.
		ExpandableListView albums = shown(R.id.lvAblumDialog);
		// Expanding group 1 adds its rows to the flat list; the texts below are every visible row
		// of the popup.
		albums.expandGroup(1);
		idle(100);
		assertEquals("所有专辑\n远方\n晨光\n晨曦\n星河\n", texts(albums.getRootView()));
		// Flat position 3, counting group and child rows alike, selects the album whose songs the
		// song popup then lists.
		albums.performItemClick(null, 3, 0);
		music.findViewById(R.id.btnMusicList).performClick();
		ListView songs = shown(R.id.lvMusicDialog);
		idle(100);
		assertEquals("所有歌曲\n晨曦\n星河\n", texts(songs.getRootView()));
		songs.performItemClick(null, 0, 0);
		// 1000 ms covers the 500 ms prepare delay registered in media.
		idle(1000);
		assertTrue(engine().isPlaying());
		assertEquals("晨曦", text(music, R.id.tvMusicTitle));
		assertEquals("专辑:晨光", text(music, R.id.tvMusicAblum));
		// The registered 30000 ms shown as minutes and seconds.
		assertEquals("/00:30", text(music, R.id.tvTotalTime));

		// The play button toggles: the first tap pauses and the second resumes before the seek.
		music.findViewById(R.id.btnPlay).performClick();
		assertTrue(engine().isPause());
		music.findViewById(R.id.btnPlay).performClick();
		// Dragging to half the seek bar's width seeks to half of 30 s, which shows as 00:15 once
		// 200 ms have passed.
		drag(music.findViewById(R.id.sbMusic), 0.5f, 0.5f);
		idle(200);
		assertEquals("00:15", text(music, R.id.tvCurrentTime));

		AudioManager audio = (AudioManager) music.getSystemService(Context.AUDIO_SERVICE);
		// Dragging the volume control right to left lowers the music stream and left to right
		// raises it; the check needs the lowered level above zero and the raised one above that.
		drag(music.findViewById(R.id.ivVoice), 0.9f, 0.1f);
		int lower = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		drag(music.findViewById(R.id.ivVoice), 0.1f, 0.9f);
		assertTrue(lower > 0 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) > lower);
	}

	@Test
	public void lyricIsFetchedAndFollowsThePlayingTime() throws Exception {
		MusicActivity music = openMusic(true);
		LyricView lyric = (LyricView) music.findViewById(R.id.lyricView);
		// The fetched lyric has three timed lines; the next check also needs the .lrc file saved
		// under weichen/lrc.
		waitFor("lyric", () -> lyric.getLyric().getAllTimes().length == 3);
		assertTrue(local("lrc", "201.lrc").exists());
		music.findViewById(R.id.btnPlay).performClick();
		// 7000 ms of playback lands on one line, and another 6000 ms (13000 in all) on the next.
		idle(7000);
		assertEquals("走过很远很远的路", line(lyric));
		idle(6000);
		assertEquals("终于看见回家的灯", line(lyric));
	}

	@Test
	public void lyricFetchedForALeftSongStaysOffThePlayingOne() {
		openMusic(true);
		// The first visit saves 归途's lyric, and the extra idle lets that visit's work end before
		// the screen is opened again.
		waitFor("lyric", () -> local("lrc", "201.lrc").exists());
		idle(100);
		// On the second visit 归途's lyric is on the card; 星河's fetch ends only after 归途 is picked again.
		MusicActivity music = openMusic(true);
		// From here the background fetch for the next picked song is held, so it can only finish
		// after a later pick.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Group 1, flat position 3 first; then group 0, position 1, the song whose lyric is
		// already stored.
		pick(music, 1, 3);
		idle(1000);
		pick(music, 0, 1);
		idle(1000);
		// Releasing the held fetch delivers a lyric for a song no longer playing, and the view
		// must still show the one whose first line reads 归途.
		background.runAll();
		idle(1000);
		SongLyric lyric = ((LyricView) music.findViewById(R.id.lyricView)).getLyric();
		assertEquals("归途", lyric.get(lyric.getAllTimes()[0]));
	}

	@Test
	public void downloadASongThenItsAlbumButNothingTwice() {
		MusicActivity music = openMusic(true);
		music.findViewById(R.id.btnMusicAblum).performClick();
		ExpandableListView albums = shown(R.id.lvAblumDialog);
		albums.expandGroup(1);
		// Flat position 2 with group 1 expanded picks the song saved next as 101.mp3.
		albums.performItemClick(null, 2, 0);
		assertEquals("下载成功", download(music, R.id.btnDownloadSong));
		File song = local("music", "101.mp3");
		// Each song file served here is 2444 bytes long, as the album download of 102 confirms.
		assertEquals(2444, song.length());
		// Once downloaded, the selected track is no longer an audition.
		assertFalse(engine().getPlaylist().getSelectedTrack().getTrack().isAudition());

		// Dating the first file to 1000 ms shows whether the album download leaves
		// already-downloaded files untouched: the time must still be 1000 afterwards.
		song.setLastModified(1000);
		assertEquals("下载成功", download(music, R.id.btnDownloadSpecial));
		assertEquals(2444, local("music", "102.mp3").length());
		assertEquals(1000, song.lastModified());
		// Repeating either download is refused with its own message instead of fetching again.
		assertEquals("已经下载过了", download(music, R.id.btnDownloadSong));
		assertEquals("该专辑已下载", download(music, R.id.btnDownloadSpecial));
	}

	@Test
	public void cancellingWhileLoadingStopsTheDownloadEvenIfAskedAgain() {
		MusicActivity music = openMusic(true);
		PausedExecutorService background = new PausedExecutorService();
		// The download task is held, so the back press cancels the loading dialog before anything
		// is fetched; idle(0) runs what the cancel posted.
		ShadowPausedAsyncTask.overrideExecutor(background);
		startDownload(music, R.id.btnDownloadSong);
		ShadowDialog.getLatestDialog().onBackPressed();
		idle(0);
		// Asking again before the task is released: after runAll the cancel must still hold and no
		// 201.mp3 may be written.
		startDownload(music, R.id.btnDownloadSong);
		background.runAll();
		waitFor("cancel", () -> "下载已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(local("music", "201.mp3").exists());
	}

	@Test
	public void downloadManagerListsDownloadedSongsAndDeletesTheSelected() {
		MusicActivity music = openMusic(true);
		// The album download fills the manager; its only song, 归途, is listed with its 2444 bytes
		// shown as 2.4K.
		assertEquals("下载成功", download(music, R.id.btnDownloadSpecial));
		// btnLeft leaves the music screen and returns to the home screen kept in the home field.
		music.findViewById(R.id.btnLeft).performClick();
		home.findViewById(R.id.rlDownloadMgr).performClick();
		DownloadMgrActivity manager = next(home);
		// Before edit mode, download_right_btn is tapped to show the music list; once btnRight
		// turns edit mode on and row 0 is selected, the same button asks to delete.
		manager.findViewById(R.id.download_right_btn).performClick();
		ListView songs = (ListView) manager.findViewById(R.id.download_music_list);
		waitFor("songs", () -> songs.getAdapter() != null);
		idle(100);
		assertEquals("归途\n2.4K\n", texts(songs));

		manager.findViewById(R.id.btnRight).performClick();
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		manager.findViewById(R.id.download_right_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", texts(songs));
		assertFalse(local("music", "201.mp3").exists());
		// Deleting must clear both the file and the download rows in the app database.
		assertTrue(StarappApplication.getInstance().getDbAdapter().findAllMusicDownloaded().isEmpty());
	}

	@Test
	public void withoutSdCardMusicOpensAndDownloadsAreRefused() {
		// Storage is marked removed after the albums are stored but before the screen opens, so
		// the song still shows while downloads are refused.
		MusicActivity music = openMusic(false);
		assertEquals("归途", text(music, R.id.tvMusicTitle));
		assertEquals("SD卡不存在", download(music, R.id.btnDownloadSong));
	}

	@Test
	public void sdCardRemovedBeforeTheDownloadStartsIsReported() {
		MusicActivity music = openMusic(true);
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The task is queued while the card is present and runs after it is removed, so both the
		// interruption toast and the missing-card toast appear.
		startDownload(music, R.id.btnDownloadSong);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		background.runAll();
		waitFor("toast", () -> "下载中断".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("SD卡不存在"));
	}

	/** Opens the music screen from the home screen's carousel once the albums from the start are stored. */
	private MusicActivity openMusic(boolean sdCard) {
		// Kept in the field for tests that go back to the home screen afterwards.
		home = startHome();
		waitFor("albums", () -> !StarappApplication.getInstance().getDbAdapter().findAllAblums().isEmpty());
		if (!sdCard) {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		}
		UGallery carousel = (UGallery) home.findViewById(R.id.ugFont);
		// The music entry is the carousel item right after its selected position.
		carousel.performItemClick(null, carousel.getSelectedItemPosition() + 1, 0);
		return next(home);
	}

	/** Picks the song at this position of the album popup with that album expanded. */
	private static void pick(MusicActivity music, int album, int position) {
		music.findViewById(R.id.btnMusicAblum).performClick();
		ExpandableListView albums = shown(R.id.lvAblumDialog);
		albums.expandGroup(album);
		// Positions are flat, with the expanded group's children counted after their group row.
		albums.performItemClick(null, position, 0);
	}

	/** Taps a download button of the download popup and confirms the download away from Wi-Fi. */
	private static void startDownload(MusicActivity music, int button) {
		music.findViewById(R.id.btnDownload).performClick();
		shown(button).performClick();
		// No dialog, or one left over from an earlier step, means no question was asked; otherwise
		// its neutral button confirms downloading away from Wi-Fi, and idle(0) runs what that
		// posted.
		AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
		if (noWifi != null && noWifi.isShowing()) {
			noWifi.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			idle(0);
		}
	}

	/** Downloads through the popup and returns the message the screen ends with. */
	private String download(MusicActivity music, int button) {
		// Counting toasts first means a toast with the same text from an earlier download cannot
		// end the wait early.
		int toasts = ShadowToast.shownToastCount();
		startDownload(music, button);
		waitFor("download", () -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The lyric line the view shows as current. */
	private static String line(LyricView view) throws Exception {
		// time is a private field of LyricView, and getIndex maps it to the current line, e.g.
		// 7000 ms to the line whose span holds 7000.
		Field time = LyricView.class.getDeclaredField("time");
		time.setAccessible(true);
		SongLyric lyric = view.getLyric();
		return lyric.get(lyric.getAllTimes()[lyric.getIndex(time.getLong(view))]);
	}

	private static PlayerEngine engine() {
		return StarappApplication.getInstance().getPlayerEngineInterface();
	}

	private static File local(String dir, String name) {
		return new File(Environment.getExternalStorageDirectory(), "weichen/" + dir + "/" + name);
	}

	private static String text(MusicActivity music, int id) {
		return ((TextView) music.findViewById(id)).getText().toString();
	}

	/** The view with this id in the topmost window (popup or dialog) that shows one. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T shown(int id) {
		List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		// Windows are walked from the last added, the topmost, downwards, and only visible views
		// count, so a hidden popup further down is skipped.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View v = windows.get(i).findViewById(id);
			if (v != null && v.isShown()) {
				return (T) v;
			}
		}
		throw new AssertionError("not shown: " + id);
	}

	/** A finger pressed at one fraction of the view's width and lifted at another. */
	private static void drag(View v, float from, float to) {
		// Down, move and up are 50 ms apart at half the view's height; x is the width times the
		// fraction, e.g. 0.5 on a 200 px bar gives 100.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * to, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
