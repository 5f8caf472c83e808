/*
 * Walks a user from the home menu through the album list, an album's photo wall, the full-size
 * viewer, its comments and its share screen, against the stub server's seeded albums, photos and
 * comments. The helpers build on each other: gallery logs in and opens the albums, open taps an
 * album row, viewer taps a photo's card, and comments opens from the viewer. Each helper waits on
 * a progress view or a list count before going on. Several tests edit server.seed() before
 * starting the app, so that the server answers with more photos, more comments or a missing file.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalterel.weichen.activity.CommentActivity;
import com.jalterel.weichen.activity.GalleryActivity;
import com.jalterel.weichen.activity.GalleryPhoto2Activity;
import com.jalterel.weichen.activity.GalleryPhotoCommentsActivity;
import com.jalterel.weichen.activity.GalleryPhotoDetailActivity;
import com.jalterel.weichen.activity.GalleryPhotoShareActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.VipBuyActivity;
import com.jalterel.weichen.bean.CommentBean;
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.Utils;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends AppTestCase {
	/**
	 * Account used by most tests; the VIP test shows it is not a member.
	 */
	private static final String FAN = "fan@example.com";

	/**
	 * Applies both before and after each test, so the cache is empty whether an earlier test or
	 * this one filled it.
	 */
	@Before
	@After
	public void forgetBigPhotos() {
		// The viewer's image cache is static and only its onDestroy empties it, but each test has new storage.
		if (GalleryPhotoDetailActivity.imageCache != null) {
			GalleryPhotoDetailActivity.imageCache.clear();
		}
	}

	@Test
	public void albumsShowCoversAndAnAlbumLoadsItsNextPageAtTheBottom() throws Exception {
		// The second album's photo list in the seed; the server serves whatever this array holds
		// once the app asks.
		JSONArray photos = server.seed().getJSONArray("albums").getJSONObject(1).getJSONArray("photos");
		for (int i = 0; i < 9; i++) {
			// Copied through toString so that setting the id leaves the original photo alone; ids
			// run 200 to 208, and with them the wall fills its first page of ten and keeps one
			// card for page 2.
			photos.put(new JSONObject(photos.getJSONObject(0).toString()).put("id", 200 + i));
		}
		// The gallery is opened while logged out, so the menu first starts the login screen.
		HomeActivity home = startHome();
		menuGallery(home);
		LoginActivity login = next(home);
		((EditText) login.findViewById(R.id.et_login_name)).setText(FAN);
		((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("login", login::isFinishing);
		// After login, the login screen starts the gallery itself, hence next(login).
		GalleryActivity gallery = albums(next(login));
		ListView list = (ListView) gallery.findViewById(R.id.lvGallery);
		// Two rows for the two seeded albums; the second row's cover having a drawable shows its
		// image download has reached the row.
		waitFor("covers", () -> list.getChildCount() == 2
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.ivAlbumImg)).getDrawable() != null);
		assertEquals("PHOTO ALBUM-01\n舞台\nPHOTO ALBUM-02\n日常\n", texts(list));

		// Row 1 is the second album.
		GalleryPhoto2Activity wall = open(gallery, 1);
		assertEquals("日常", ((TextView) wall.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(10, cards(wall).size());
		// The copies share one image address, and each card still shows it.
		waitFor("thumbnails", () -> cards(wall).stream().allMatch(c -> c.getDrawable() != null));
		// The first bottom scroll loads page 2. The second finds no more, which the load-done
		// toast reports.
		scrollToBottom(wall);
		waitFor("page 2", () -> cards(wall).size() == 11);
		scrollToBottom(wall);
		assertEquals(wall.getString(R.string.content_load_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albumListThatFailsToLoadSaysSo() {
		HomeActivity home = startHome();
		logIn(FAN);
		// With the server stopped after login, the album request fails to connect.
		server.stop();
		menuGallery(home);
		GalleryActivity gallery = next(home);
		// The progress bar hides once the load ends, whether it failed or not.
		waitFor("failure", () -> gallery.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertEquals(gallery.getString(R.string.NoSignalException), ((TextView) gallery.findViewById(R.id.tvLoadMsg)).getText().toString());
	}

	@Test
	public void vipAlbumCardAsksAFanToBuyVipAndOpensForAMember() {
		GalleryPhoto2Activity wall = open(gallery(FAN), 0);
		// card(wall, null) matches the card whose PhotoBean has a null id, which is the VIP
		// album's entry on the wall.
		ImageView card = card(wall, null);
		// The count label sits in the card's parent, not in the ImageView.
		assertEquals("2张", ((TextView) ((View) card.getParent()).findViewById(R.id.tv_total_page)).getText().toString());
		card.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming only starts VipBuyActivity; the intent is checked and that screen is not
		// brought up.
		assertEquals(VipBuyActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());

		// A second account is made a member and logged in, so the same card tapped again opens the
		// VIP album as a new wall.
		becomeVip("vip@example.com");
		card.performClick();
		GalleryPhoto2Activity vip = next(wall);
		waitFor("VIP photos", () -> cards(vip).size() == 2);
		assertEquals(31, (int) photo(cards(vip).get(0)).getId());
	}

	@Test
	public void viewerPagesTheAlbumSavesAndFavouritesAPhoto() {
		GalleryPhotoDetailActivity viewer = viewer(11);
		TextView title = (TextView) viewer.findViewById(R.id.tvTitle);
		assertEquals("1/3", title.getText().toString());
		((ViewPager) viewer.findViewById(R.id.photo_detail_pager)).setCurrentItem(1);
		assertEquals("2/3", title.getText().toString());

		// Index 1 matches the page now shown, so save copies that photo's cached file.
		File big = bigPhoto(viewer, 1);
		viewer.findViewById(R.id.btnRight).performClick();
		assertEquals(viewer.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
		// Equal lengths show the cached file was copied whole into the download folder under the
		// same name.
		assertEquals(big.length(), new File(FileUtil.getDownloadDir(), big.getName()).length());

		// Two taps on favourite: the server records the first and answers the second with its
		// already-favourited message.
		viewer.findViewById(R.id.btnPrivate).performClick();
		waitFor("favourite", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		viewer.findViewById(R.id.btnPrivate).performClick();
		waitFor("second favourite", () -> "您已收藏过了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void photoCommentsShowWithThePhotoAndANewCommentReloadsThem() {
		GalleryPhotoCommentsActivity comments = comments();
		ListView list = (ListView) comments.findViewById(R.id.message_comment_list);
		// getCount includes any header or footer rows that the list adds, not only comments.
		waitFor("comments", () -> list.getCount() == 3);
		ImageView photo = (ImageView) comments.findViewById(R.id.ivGalleryPhoto);
		waitFor("photo", () -> photo.getDrawable() != null);

		comments.findViewById(R.id.btnRight).performClick();
		CommentActivity write = next(comments);
		// The comment screen gets the photo id 11 and the comment type 2 through its extras, the
		// same pair that addComments seeds.
		assertEquals(11, write.getIntent().getIntExtra("intent_data", 0));
		assertEquals(2, write.getIntent().getIntExtra("intent_sec_data", 0));
		((EditText) write.findViewById(R.id.etComment)).setText("评论0");
		write.findViewById(R.id.btnRight).performClick();
		waitFor("posted", write::isFinishing);
		// The result is delivered by hand with the comment screen's result intent, and that
		// delivery makes the list reload.
		shadowOf(comments).receiveResult(write.getIntent(), shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		waitFor("reload", () -> list.getCount() == 4);
		// Position 1 holds the new comment, so newest comes first after whatever sits at position
		// 0.
		assertEquals("评论0", ((CommentBean) list.getItemAtPosition(1)).getContent());
	}

	@Test
	public void photoCommentsLoadTheirLastPageFromTheFooter() throws Exception {
		// Eleven more comments on photo 11 make its list span two pages.
		addComments(11);
		GalleryPhotoCommentsActivity comments = comments();
		ListView list = (ListView) comments.findViewById(R.id.message_comment_list);
		// The last row of page 1 is the footer, which shows while more pages may follow.
		waitFor("page 1", () -> list.getCount() == 12);
		assertEquals(View.VISIBLE, footerOf(list).getVisibility());
		// Position 11 is the last row, so this is a click on the footer.
		list.performItemClick(footerOf(list), 11, 11);
		waitFor("page 2", () -> list.getCount() == 14);
		// After page 2 nothing is left, and the footer hides.
		assertEquals(View.GONE, footerOf(list).getVisibility());
	}

	@Test
	public void photoCommentsFooterRecoversFromAFailedPage() throws Exception {
		addComments(11);
		GalleryPhotoCommentsActivity comments = comments();
		ListView list = (ListView) comments.findViewById(R.id.message_comment_list);
		waitFor("page 1", () -> list.getCount() == 12);
		// With the server down the footer's request fails; its text going back to load_more shows
		// it can be tapped again.
		server.stop();
		list.performItemClick(footerOf(list), 11, 11);
		TextView more = (TextView) footerOf(list).findViewById(R.id.tvMore);
		waitFor("footer again", () -> more.getText().toString().equals(comments.getString(R.string.load_more)));
	}

	@Test
	public void savingAPhotoThatNeverLoadsWaitsOnceAndStopsWhenTheViewerCloses() throws Exception {
		// The first photo's big image names a file the server lacks, so the viewer never caches it
		// and a save keeps waiting.
		server.seed().getJSONArray("albums").getJSONObject(0).getJSONArray("photos").getJSONObject(0).put("bigPicName", "none.png");
		GalleryPhoto2Activity wall = open(gallery(FAN), 0);
		card(wall, 11).performClick();
		// Built from the intent directly rather than with next(), so the test holds the controller
		// and can destroy the screen itself.
		ActivityController<GalleryPhotoDetailActivity> viewer = Robolectric.buildActivity(GalleryPhotoDetailActivity.class,
				shadowOf(wall).getNextStartedActivity()).setup();
		View save = viewer.get().findViewById(R.id.btnRight);
		// The test creates the awaited file itself to end the first wait.
		tapSaveTwiceThenSavedOnce(save, bigPhotoFile(viewer.get(), 0));
		// A third tap starts a new wait that the file never ends.
		save.performClick();
		waitForPictures();
		// Destroyed without finish(), as on a rotation; the pending retry must stop with the
		// screen.
		viewer.pause().stop().destroy(); // turned: destroyed without finishing
		// Five seconds of looper time in which any remaining retry would have fired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The retry would run again within a second; other screens' timers (a toast's) may be later.
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		// Zero means nothing is scheduled; anything else must be more than a second away, beyond
		// the retry interval.
		assertTrue(next.isZero() || next.toMillis() > SystemClock.uptimeMillis() + 1000);
	}

	@Test
	public void sharePhotoOpensWithThePhotoAndPostsOnceBound() {
		GalleryPhotoDetailActivity viewer = viewer(11);
		// Waits until the viewer has cached the first photo's big image.
		File big = bigPhoto(viewer, 0);
		viewer.findViewById(R.id.btnShare).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		assertTrue(choose.isShowing());
		choose.findViewById(R.id.btnShareToWeibo).performClick();
		GalleryPhotoShareActivity share = next(viewer);
		// The share screen is handed the cached file's path, not the remote address.
		assertEquals(big.getPath(), share.getIntent().getStringExtra("extra_photo_url"));
		assertNotNull(((ImageView) share.findViewById(R.id.iv_img)).getDrawable());
		EditText text = (EditText) share.findViewById(R.id.weibo_post_et);
		assertEquals(share.getString(R.string.photo_share), text.getText().toString());

		// A single blank counts as empty, so the post is refused with a toast.
		text.setText(" ");
		share.findViewById(R.id.btnRight).performClick();
		assertEquals(share.getString(R.string.weibo_content_is_empty), ShadowToast.getTextOfLatestToast());
		text.setText("舞台照真好看");
		share.findViewById(R.id.btnRight).performClick();
		// Not bound yet: posting opens the sign-in page, whose intent names the network it binds.
		assertEquals("bind_weibo", signIn(share).getIntent().getStringExtra("extra_bind_from"));
		waitFor("posted", share::isFinishing);
		assertEquals(share.getString(R.string.send_sucess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoIsSharedToQQZoneSigningInOnceThenWhileBound() {
		GalleryPhotoDetailActivity viewer = viewer(11);
		File big = bigPhoto(viewer, 0);
		GalleryPhotoShareActivity share = shareToQQ(viewer, "舞台照真好看");
		assertEquals("bind_qq", signIn(share).getIntent().getStringExtra("extra_bind_from"));
		waitFor("posted", share::isFinishing);
		assertEquals(share.getString(R.string.send_sucess), ShadowToast.getTextOfLatestToast());
		// The share SDK keeps each post in these preferences under a running number; post 1 holds
		// the text and the picture's file name.
		SharedPreferences zone = share.getSharedPreferences("qzone_sdk", Context.MODE_PRIVATE);
		assertEquals("舞台照真好看", zone.getString("post_1_text", null));
		assertEquals(big.getName(), zone.getString("post_1_pic", null));
		// Bound now: the next share posts without signing in.
		waitFor("posted again", shareToQQ(viewer, "再看一遍")::isFinishing);
		assertEquals("再看一遍", zone.getString("post_2_text", null));
	}

	/** Shares the viewer's photo to QQ Zone with the text. */
	private GalleryPhotoShareActivity shareToQQ(GalleryPhotoDetailActivity viewer, String text) {
		// Each call opens a new share screen from the viewer's choose dialog.
		viewer.findViewById(R.id.btnShare).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnShareToQQ).performClick();
		GalleryPhotoShareActivity share = next(viewer);
		((EditText) share.findViewById(R.id.weibo_post_et)).setText(text);
		share.findViewById(R.id.btnRight).performClick();
		return share;
	}

	/** The home menu's gallery entry. */
	private void menuGallery(HomeActivity home) {
		GridView menu = (GridView) home.findViewById(R.id.gvMenu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// The adapter's items are drawable ids, so the gallery entry is found by its icon.
			if ((Integer) menu.getAdapter().getItem(i) == R.drawable.menu_ablum_selector) {
				// The button is clicked on a row view the adapter builds, not on one in the grid.
				menu.getAdapter().getView(i, null, menu).findViewById(R.id.btnMenu).performClick();
			}
		}
	}

	private GalleryActivity gallery(String user) {
		HomeActivity home = startHome();
		logIn(user);
		menuGallery(home);
		// Logged in before the menu tap, so the menu starts the gallery directly.
		return albums(next(home));
	}

	private GalleryActivity albums(GalleryActivity gallery) {
		// The albums are in once the progress view is gone.
		waitFor("albums", () -> gallery.findViewById(R.id.progress).getVisibility() == View.GONE);
		return gallery;
	}

	private GalleryPhoto2Activity open(GalleryActivity gallery, int row) {
		((ListView) gallery.findViewById(R.id.lvGallery)).performItemClick(null, row, row);
		GalleryPhoto2Activity wall = next(gallery);
		// Waits for the wall's first page of photos to load.
		waitFor("photos", () -> wall.findViewById(R.id.progress).getVisibility() == View.GONE);
		return wall;
	}

	/** The comments of photo 11, opened from its viewer. */
	private GalleryPhotoCommentsActivity comments() {
		GalleryPhotoDetailActivity viewer = viewer(11);
		// The viewer's comment button starts the comments screen.
		viewer.findViewById(R.id.btnComment).performClick();
		return next(viewer);
	}

	private GalleryPhotoDetailActivity viewer(int photoId) {
		GalleryPhoto2Activity wall = open(gallery(FAN), 0);
		// Photo 11 is the first of album 0's three photos.
		card(wall, photoId).performClick();
		return next(wall);
	}

	/** The thumbnails of a photo wall, column by column. */
	private static List<ImageView> cards(Activity wall) {
		List<ImageView> cards = new ArrayList<>();
		// The wall lays cards out in columns and this list reads them column by column, so list
		// order need not match the order of rows on screen.
		ViewGroup columns = (ViewGroup) wall.findViewById(R.id.v_collection);
		for (int c = 0; c < columns.getChildCount(); c++) {
			ViewGroup column = (ViewGroup) columns.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				cards.add((ImageView) column.getChildAt(i).findViewById(R.id.iv_img));
			}
		}
		return cards;
	}

	private static PhotoBean photo(ImageView card) {
		// Each card carries its PhotoBean as a tag under tag_photobean.
		return (PhotoBean) card.getTag(R.id.tag_photobean);
	}

	/** The card of a photo id; null finds the VIP album's card. */
	private static ImageView card(Activity wall, Integer id) {
		for (ImageView card : cards(wall)) {
			// Objects.equals lets a null id match the VIP card and compares Integer ids by value,
			// not identity.
			if (Objects.equals(id, photo(card).getId())) {
				return card;
			}
		}
		// Failing here means the wall never showed that photo.
		throw new AssertionError("no card " + id);
	}

	/** Scrolls the wall to its end and lifts the finger, then lets the fling check run. */
	private static void scrollToBottom(Activity wall) {
		ScrollView scroll = (ScrollView) wall.findViewById(R.id.scroll_photo);
		// Lets pending timed work on the wall run before the scroll.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The child's full height goes past the end; ScrollView.scrollTo clamps it to the furthest
		// position.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		// Only the lift of the finger is sent; the wall is expected to start its end-of-scroll
		// check on ACTION_UP.
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// 300 ms of looper time lets that delayed check run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The viewer's cached big photo of the album's photo at index, once loaded. */
	private File bigPhoto(Activity viewer, int index) {
		File big = bigPhotoFile(viewer, index);
		// The viewer caches the big image in the background; this returns once the file exists.
		waitFor("big photo", big::exists);
		return big;
	}

	private static File bigPhotoFile(Activity viewer, int index) {
		// The app keeps the open album's photos. The file name comes from Utils.createImageName
		// over the big picture's full address: resource root, path and name.
		PhotoBean p = ((StarappApplication) viewer.getApplication()).getPhotos().get(index);
		return new File(FileUtil.getPhotoDir(), Utils.createImageName(p.getResUrl() + p.getBigPicPath() + p.getBigPicName()));
	}

	private static View footerOf(ListView list) {
		// Building the last row's view is expected to hand back the footer view the list shows, so
		// checks on its visibility and text read the list's own footer.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	/** n newer comments by the fan on photo 11, "评论0" the newest. */
	private void addComments(int n) throws Exception {
		JSONArray words = server.seed().getJSONArray("leavewords");
		// Counting down gives rising ids: with n = 11, 评论10 gets id 101 and 评论0 gets id 111, the
		// highest, so it sorts as newest.
		for (int i = n - 1; i >= 0; i--) {
			words.put(new JSONObject().put("id", 100 + n - i).put("uid", 1).put("type", 2).put("msgId", 11)
					.put("parentId", 0).put("content", "评论" + i).put("createdAt", "2024-01-01 10:00:00"));
		}
	}
}
