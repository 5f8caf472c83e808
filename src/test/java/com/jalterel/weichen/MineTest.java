/*
 * Robolectric tests of the profile's "my comments" and "my favourites" screens. The seed pages
 * results two at a time. openMine logs in, leaves one comment through the comment screen and adds
 * favourites through ProtocolHelper, so each screen starts with known server data. The tests then
 * check paging, type filters, replies, edit-mode selection and deletion against both the shown
 * rows and the seed's JSON. Because answers arrive after the taps, every check that follows a
 * request waits with waitFor or waitForTasks.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterel.weichen.activity.CommentActivity;
import com.jalterel.weichen.activity.GalleryPhotoDetailActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.bean.PhotoBean;
import com.jalterel.weichen.helper.ProtocolHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My comments and my favourites, opened from the home screen's profile entry, logged in. */
public class MineTest extends AppTestCase {

	@Test
	public void myCommentsPageFilterByTypeAndShowReplies() throws Exception {
		Activity mine = openMine(R.id.rlComment);
		ListView list = (ListView) mine.findViewById(R.id.profile_comment_from_me_list);
		// With a page size of 2, page 1 has two rows. Position 2 is then the "load more" footer,
		// which is tapped to ask for page 2.
		waitFor("page 1", () -> rows(list) == 2);
		assertTrue(texts(row(list, 0)).contains("小粉丝\n") && texts(row(list, 0)).contains("\n签售会见"));
		list.performItemClick(row(list, 2), 2, 0);
		waitFor("page 2", () -> rows(list) == 3);
		// Page 2 brings the total to three, and with nothing left to load the footer at position 3
		// is hidden.
		assertEquals(View.GONE, row(list, 3).getVisibility());
		int[] types = { R.id.tv_word, R.id.tv_schedule, R.id.tv_gallery };
		String[] texts = { "第一次来留言墙报到～", "签售会见", "这张拍得真好看！" };
		// Each type in the left popup must narrow the list to the one comment of that type,
		// matched by its text.
		for (int i = 0; i < types.length; i++) {
			String text = texts[i];
			choose(mine, R.id.profile_left_btn, types[i]);
			waitFor(text, () -> rows(list) == 1 && texts(row(list, 0)).contains(text));
		}
		choose(mine, R.id.profile_right_btn, R.id.tv_all);
		ListView replies = (ListView) mine.findViewById(R.id.profile_comment_to_me_list);
		// Choosing "all" from the right button shows the replies list, which the seed fills with
		// one reply.
		waitFor("replies", () -> replies.getVisibility() == View.VISIBLE && rows(replies) == 1);
		assertTrue(texts(row(replies, 0)).startsWith("老粉丝\n2024-03-04 12:30:00\n欢迎欢迎！"));
		choose(mine, R.id.profile_left_btn, R.id.tv_all);
		// Waits for the loading dialog to close as well as for the rows, so that the next taps
		// meet a finished list.
		waitFor("all again", () -> !ShadowDialog.getLatestDialog().isShowing() && rows(list) == 2);
		// "Load more" tapped twice, then a filter, before any answer: only the filter's rows show.
		list.performItemClick(row(list, 2), 2, 0);
		list.performItemClick(row(list, 2), 2, 0);
		choose(mine, R.id.profile_left_btn, R.id.tv_word);
		// Lets every pending answer arrive, including both "load more" pages, before the list is
		// read.
		waitForTasks("answers");
		assertEquals(1, rows(list));
		assertTrue(texts(row(list, 0)).contains("第一次来留言墙报到～"));
	}

	@Test
	public void selectedCommentsAreDeletedFromServer() throws Exception {
		Activity mine = openMine(R.id.rlComment);
		ListView list = (ListView) mine.findViewById(R.id.profile_comment_from_me_list);
		waitFor("page 1", () -> rows(list) == 2);
		choose(mine, R.id.profile_left_btn, R.id.tv_all);
		waitFor("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing() && rows(list) == 2);
		mine.findViewById(R.id.btnRight).performClick();
		// Edit mode is switched on first, so this tap selects row 0, the comment posted in
		// openMine.
		list.performItemClick(row(list, 0), 0, 0);
		// A tap on "load more" in edit mode loads the next page and selects nothing.
		list.performItemClick(row(list, 2), 2, 0);
		waitFor("page 2", () -> rows(list) == 3);
		// In edit mode the right button deletes the selection and shows a progress dialog while it
		// runs.
		mine.findViewById(R.id.profile_right_btn).performClick();
		assertEquals("正在删除...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		// Three rows minus the one deleted leaves two. The seed must have lost that comment's text
		// and kept the others.
		assertEquals(2, rows(list));
		String words = server.seed().getJSONArray("leavewords").toString();
		assertFalse(words.contains("签售会见"));
		assertTrue(words.contains("第一次来留言墙报到～"));
	}

	@Test
	public void myFavouritesShowOpenAndDelete() throws Exception {
		Activity fav = openMine(R.id.rlFav);
		waitFor("favourites", () -> images(fav).size() == 2);
		// Edit mode while the thumbnails still load: they arrive all the same.
		fav.findViewById(R.id.btnRight).performClick();
		waitFor("thumbnails", () -> images(fav).stream().allMatch(v -> v.getDrawable() != null));
		fav.findViewById(R.id.btnRight_back).performClick();
		// The first card opens the viewer at "1/2". The favourites list puts photo 21 first, so 21
		// is the current page.
		images(fav).get(0).performClick();
		GalleryPhotoDetailActivity viewer = next(fav);
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.tvTitle)).getText().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.photo_detail_pager);
		assertEquals(21, (int) ((StarappApplication) fav.getApplication()).getFavPhotos().get(pager.getCurrentItem()).getId());
		// Both viewer pages must finish loading and show their big photo.
		waitFor("photos", () -> pager.getChildCount() == 2 && IntStream.range(0, 2)
				.allMatch(i -> pager.getChildAt(i).findViewById(R.id.ivBigPhoto).getVisibility() == View.VISIBLE));
		fav.findViewById(R.id.btnRight).performClick();
		images(fav).get(0).performClick();
		// Deleting the first card (photo 21) leaves one card, and on the server only resId 11
		// remains.
		fav.findViewById(R.id.btn_delete).performClick();
		waitFor("deleted", () -> images(fav).size() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.seed().getJSONArray("collections").length());
		assertEquals(11, server.seed().getJSONArray("collections").getJSONObject(0).getInt("resId"));
	}

	@Test
	public void myFavouritesLoadEachPageOnceAtTheBottom() throws Exception {
		// Photo 12 is added last, so with a page size of 2 page 1 holds 12 and 21 and page 2 holds
		// only 11.
		Activity fav = openMine(R.id.rlFav, 12);
		waitFor("page 1", () -> images(fav).size() == 2);
		// Two release touches at the bottom must still give three cards. The second touch, after
		// the last page, adds nothing and leaves the "loaded all" toast.
		for (int i = 0; i < 2; i++) {
			fav.findViewById(R.id.scroll_photo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			waitFor("page 2", () -> images(fav).size() == 3);
		}
		List<PhotoBean> shown = ((StarappApplication) fav.getApplication()).getFavPhotos();
		assertEquals("[12, 21, 11]", shown.stream().map(PhotoBean::getId).collect(Collectors.toList()).toString());
		assertEquals(fav.getString(R.string.content_load_done), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Logs in, comments on a schedule entry through the comment screen, favourites photos 11, 21
	 * and the more given through the app's own client, then opens the profile from the settings
	 * pane and its entry.
	 */
	private Activity openMine(int entry, int... more) throws Exception {
		// A page size of 2 makes both lists page with the few items created here.
		server.seed().put("pageSize", 2);
		HomeActivity home = startHome();
		logIn("fan@example.com");
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("intent_data", 2).putExtra("intent_sec_data", 3)).setup().get();
		((EditText) comment.findViewById(R.id.etComment)).setText("签售会见");
		comment.findViewById(R.id.btnRight).performClick();
		waitFor("comment", comment::isFinishing);
		// Photos are added in the order 11, 21, then those in more. The tests expect the newest
		// first, as in [12, 21, 11].
		new ProtocolHelper(home).addCollection(1, 11);
		new ProtocolHelper(home).addCollection(1, 21);
		for (int id : more) {
			new ProtocolHelper(home).addCollection(1, id);
		}
		home.findViewById(R.id.rlProfile).performClick();
		Activity profile = next(home);
		profile.findViewById(entry).performClick();
		return next(profile);
	}

	/** Opens the type popup from the given button and picks a type in it. */
	private static void choose(Activity mine, int button, int type) {
		mine.findViewById(button).performClick();
		shadowOf(mine.getApplication()).getLatestPopupWindow().getContentView().findViewById(type).performClick();
	}

	/** The favourite cards' images, column by column. */
	private static List<ImageView> images(Activity fav) {
		List<ImageView> out = new ArrayList<>();
		ViewGroup columns = (ViewGroup) fav.findViewById(R.id.v_collection);
		for (int i = 0; i < columns.getChildCount(); i++) {
			ViewGroup column = (ViewGroup) columns.getChildAt(i);
			for (int j = 0; j < column.getChildCount(); j++) {
				out.add((ImageView) column.getChildAt(j).findViewById(R.id.iv_img));
			}
		}
		return out;
	}

	private static int rows(ListView list) {
		// Returns 0 while no adapter is set yet, so waitFor can poll before the first answer.
		// Footers are subtracted so the "load more" row is not counted.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int position) {
		// Builds a fresh view with no view to reuse. Clicks and text reads therefore act on the
		// adapter's own output rather than on what is on screen.
		return list.getAdapter().getView(position, null, list);
	}
}
