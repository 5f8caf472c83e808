/*
 * Tests the fan wall and the schedule screens reached from the home screen. Each test edits the
 * stub server's seed JSON before it opens a screen. In the leavewords array, parentId 0 marks a
 * post on the wall, and a non-zero parentId makes a reply to that post. The seed's pageSize sets
 * how many rows each page returns. Lists are read through their adapters with rows() and row().
 * comment() and backTo() run by hand the return to a screen that a device would run when the
 * screen above it finishes.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterel.weichen.activity.AuthorizeActivity;
import com.jalterel.weichen.activity.CommentActivity;
import com.jalterel.weichen.activity.FanWallActivity;
import com.jalterel.weichen.activity.FanWallDetailActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.ScheduleActivity;
import com.jalterel.weichen.activity.ScheduleDetailActivity;
import com.jalterel.weichen.activity.ScheduleShareActivity;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.Utils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The fan wall and the schedule, each opened from the home screen against the stub server. */
public class WallTest extends AppTestCase {

	@Test
	public void wallShowsPostsPagesAndRefreshes() throws Exception {
		// The seed already has one post, so with the two added there are three: page 1 shows two
		// and page 2 adds the third.
		server.seed().put("pageSize", 2);
		seedPost(5, 2, 0, "今晚直播见");
		seedPost(6, 2, 0, "新歌循环中");
		FanWallActivity wall = openWall();
		ListView list = (ListView) wall.findViewById(R.id.lv_fanwall);
		waitFor("page 1", () -> rows(list) == 2);
		// replaceFirst drops the second line of the row's text, so the comparison covers the
		// remaining lines only.
		assertEquals("老粉丝\n新歌循环中\n + \n", texts(row(list, 1)).replaceFirst("\n[^\n]*\n", "\n"));
		waitFor("avatar", () -> !isDefaultAvatar((ImageView) row(list, 1).findViewById(R.id.iv_head_img_left)));
		row(list, 3).performClick(); // the footer, after the header and two rows
		Thread.sleep(500); // page 2 is fetched; its rows are added once the main thread runs
		pull(list); // a pull during that load is left to it
		// The pull made during the load was ignored, and the load ends with all three posts.
		waitFor("page 2", () -> rows(list) == 3);
		// Position 0 is the header, so position 3 is the third data row, the seeded post from page
		// 2.
		assertTrue(texts(row(list, 3)).contains("第一次来留言墙报到～\n 1 \n"));
		JSONObject fan = server.seed().getJSONArray("users").getJSONObject(0);
		// Freezing the account on the live seed record makes the next refresh be refused with a
		// toast.
		fan.put("frozen", true);
		pull(list);
		waitFor("refused", () -> "该帐号已被冻结".equals(ShadowToast.getTextOfLatestToast()));
		fan.put("frozen", false);
		// A refresh reloads from page 1, so with four posts and a page size of 2 the list drops
		// back to two rows, with the new post first.
		seedPost(7, 1, 0, "刚加入");
		pull(list);
		waitFor("refresh", () -> rows(list) == 2 && texts(row(list, 1)).contains("刚加入"));
	}

	@Test
	public void postOnWallRefusesEmptyAndShowsAtTop() {
		FanWallActivity wall = openWall();
		wall.findViewById(R.id.btnRight).performClick();
		Activity post = next(wall);
		post.findViewById(R.id.btnRight).performClick();
		// An empty post is refused on the spot, with a toast and no request.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.etComment)).setText("大家\"好\";");
		post.findViewById(R.id.btnRight).performClick();
		waitFor("posted", post::isFinishing);
		// Robolectric does not deliver the post screen's result to the wall, so it is handed over
		// here; the wall then reloads.
		shadowOf(wall).receiveResult(new Intent(wall, post.getClass()), Activity.RESULT_OK, null);
		ListView list = (ListView) wall.findViewById(R.id.lv_fanwall);
		// The ASCII quotes and semicolon typed in come back as full-width characters, so the check
		// looks for the converted text.
		waitFor("new post on top", () -> rows(list) == 2 && texts(row(list, 1)).contains("大家“好“；"));
	}

	@Test
	public void postShowsRepliesAndTakesOne() throws Exception {
		seedPost(5, 2, 0, "今晚直播见");
		seedPost(6, 1, 5, "一定到");
		FanWallActivity wall = openWall();
		ListView list = (ListView) wall.findViewById(R.id.lv_fanwall);
		// Waiting for the avatar as well as the rows means the row's image is fetched and cached
		// before the detail screen opens.
		waitFor("avatar", () -> rows(list) == 2
				&& !isDefaultAvatar((ImageView) row(list, 1).findViewById(R.id.iv_head_img_left)));
		list.performItemClick(row(list, 1), 1, 0);
		FanWallDetailActivity detail = next(wall);
		waitFor("header avatar", () -> !isDefaultAvatar((ImageView) detail.findViewById(R.id.iv_head_img)));
		// The header asks for the avatar by the rows' URL, so no second copy is cached.
		String cached = Utils.createImageName("http://res.service.example/files/avatar/2.png");
		// Any cached file other than the avatar's counts as a second copy; listFiles gives null
		// when the directory is missing, which also passes.
		File[] others = new File(FileUtil.getHeadTmpDir()).listFiles(f -> !f.getName().equals(cached));
		assertTrue(others == null || others.length == 0);
		ListView replies = (ListView) detail.findViewById(R.id.lvWallDetail);
		waitFor("replies", () -> rows(replies) == 1);
		// The replies list has no header, so its first reply is at position 0.
		assertTrue(texts(row(replies, 0)).startsWith("小粉丝\n2024-03-05 10:00:00\n一定到"));
		comment(detail, "我也去");
		// The new reply is listed first, ahead of the older one.
		waitFor("reply shows", () -> rows(replies) == 2 && texts(row(replies, 0)).contains("我也去"));
	}

	@Test
	public void schedulePagesByMonthAndDay() throws Exception {
		// The seed has three schedule entries. With two per page, the first page shows two and the
		// footer loads the third.
		server.seed().put("pageSize", 2);
		ScheduleActivity schedule = openSchedule();
		ListView list = (ListView) schedule.findViewById(R.id.schedule_list);
		waitFor("page 1", () -> rows(list) == 2);
		assertEquals("JUN\n18\n城市音乐节\n时间：2024-06-18\n地点：滨江公园草坪\n", texts(row(list, 0)));
		// With no header, position 2 is the footer, right after two rows.
		list.performItemClick(row(list, 2), 2, 0);
		waitFor("page 2", () -> rows(list) == 3);
		assertEquals("APR\n08\n电台访谈\n时间：2024-04-08\n地点：音乐广播FM 97.5\n", texts(row(list, 2)));
		// Once every entry is loaded, the footer at position 3 is hidden.
		assertEquals(View.GONE, row(list, 3).getVisibility());
	}

	@Test
	public void scheduleDetailWantsToOnceAndTakesComments() {
		ScheduleDetailActivity detail = openDetail();
		View header = row(detailList(detail), 0);
		// The header shows the date, title, time and place. Its three counters start at 0 want-to,
		// 1 share and 0 comments.
		assertEquals("MAY\n20\n新歌签售会\n时间：2024-05-20\n地点：中心书城三楼\n0\n1\n0\n", texts(header));
		header.findViewById(R.id.llWantTo).performClick();
		waitFor("want to", () -> "添加想去成功".equals(ShadowToast.getTextOfLatestToast()));
		// A second want-to is refused and the count stays at 1.
		header.findViewById(R.id.llWantTo).performClick();
		waitFor("again", () -> "您已添加过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", ((TextView) header.findViewById(R.id.tvWantTo)).getText().toString());
		comment(detail, "签售会见");
		// The header sits at position 0 of the comment list, so the first comment is at position
		// 1.
		waitFor("comment shows", () -> rows(detailList(detail)) == 1 && texts(row(detailList(detail), 1)).contains("签售会见"));
		assertEquals("1", ((TextView) header.findViewById(R.id.btn_comment)).getText().toString());
	}

	@Test
	public void scheduleShareOpensAndPostsAfterBinding() {
		ScheduleDetailActivity detail = openDetail();
		View header = row(detailList(detail), 0);
		header.findViewById(R.id.llShare).performClick();
		// The share dialog's Weibo button raises the share count from 1 to 2 and opens the share
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnShareToWeibo).performClick();
		assertEquals("2", ((TextView) header.findViewById(R.id.tvShare)).getText().toString());
		ScheduleShareActivity share = next(detail);
		EditText text = (EditText) share.findViewById(R.id.weibo_post_et);
		// The share text joins the entry's title, full start time and place.
		assertEquals("新歌签售会 时间：2024-05-20 14:00:00 地点：中心书城三楼", text.getText().toString());
		share.findViewById(R.id.btnRight).performClick();
		AuthorizeActivity authorize = next(share);
		WebView web = (WebView) authorize.findViewById(R.id.weibo_webview);
		// The WebView client is handed the authorize URL with action=submit, which makes the
		// screen finish, as the next line checks.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://api.weibo.com/oauth2/authorize?action=submit");
		assertTrue(authorize.isFinishing());
		// The authorize screen's result is delivered by hand so the share screen goes on to post.
		shadowOf(share).receiveResult(new Intent(share, AuthorizeActivity.class), Activity.RESULT_OK, null);
		waitFor("shared", share::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repliesPageOnceAndTheFooterReturnsWithMore() throws Exception {
		// With one row per page, the two replies to post 5 need two pages.
		server.seed().put("pageSize", 1);
		seedPost(5, 2, 0, "今晚直播见");
		seedPost(6, 1, 5, "一定到");
		seedPost(7, 2, 5, "不见不散");
		FanWallActivity wall = openWall();
		ListView list = (ListView) wall.findViewById(R.id.lv_fanwall);
		waitFor("wall", () -> rows(list) == 1);
		list.performItemClick(row(list, 1), 1, 0);
		FanWallDetailActivity detail = next(wall);
		ListView replies = (ListView) detail.findViewById(R.id.lvWallDetail);
		waitFor("page 1", () -> rows(replies) == 1);
		// The footer is tapped twice before page 2 arrives; the sleep and idle below give a
		// duplicate load time to show up, and the count must stay at 2.
		replies.performItemClick(row(replies, 1), 1, 0);
		replies.performItemClick(row(replies, 1), 1, 0);
		waitFor("page 2", () -> rows(replies) == 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(replies));
		// Both replies are loaded, so the footer at position 2 is hidden.
		assertEquals(View.GONE, row(replies, 2).getVisibility());
		// A new reply makes a third page, so the reloaded list offers the footer again.
		comment(detail, "我也去");
		// The reload shows page 1 only, one row, with the footer right after it.
		waitFor("footer", () -> rows(replies) == 1 && row(replies, 1).getVisibility() == View.VISIBLE);
	}

	/** Writes a comment from the detail screen's write button and comes back to the detail. */
	private void comment(Activity detail, String text) {
		// The right button on a detail screen opens the comment screen.
		detail.findViewById(R.id.btnRight).performClick();
		CommentActivity comment = next(detail);
		((EditText) comment.findViewById(R.id.etComment)).setText(text);
		comment.findViewById(R.id.btnRight).performClick();
		waitFor("posted", comment::isFinishing);
		// Robolectric does not resume the detail screen when the comment screen finishes. backTo
		// runs the pause and resume after which the detail shows the new comment.
		backTo(detail);
	}

	/** Brings the screen back to the front, as finishing the one above it does. */
	private static void backTo(Activity screen) {
		// Pause before resume keeps the order the activity expects, since a resumed activity must
		// have been paused first.
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
	}

	private FanWallActivity openWall() {
		// A phone used by finger is in touch mode, where a list keeps its (hidden) header as first row.
		new Instrumentation().setInTouchMode(true);
		HomeActivity home = startHome();
		logIn("fan@example.com");
		GridView menu = (GridView) home.findViewById(R.id.gvMenu);
		// Position 5 of the home menu adapter is the wall's entry; binding it through the adapter
		// lets its button be clicked without laying out the grid.
		menu.getAdapter().getView(5, null, menu).findViewById(R.id.btnMenu).performClick();
		return next(home);
	}

	private ScheduleActivity openSchedule() {
		HomeActivity home = startHome();
		logIn("fan@example.com");
		home.findViewById(R.id.main_calendar_ll).performClick();
		return next(home);
	}

	/** Opens the second entry, 新歌签售会 (nobody wants to go yet, shared once), and waits for its comments. */
	private ScheduleDetailActivity openDetail() {
		ScheduleActivity schedule = openSchedule();
		ListView list = (ListView) schedule.findViewById(R.id.schedule_list);
		// At the default page size all three entries fit on the first page.
		waitFor("schedule", () -> rows(list) == 3);
		// Position 1 is the second entry, since the schedule list has no header.
		list.performItemClick(row(list, 1), 1, 0);
		ScheduleDetailActivity detail = next(schedule);
		// The progress view going away marks the comment load as finished.
		waitFor("comments", () -> detail.findViewById(R.id.progress).getVisibility() == View.GONE);
		return detail;
	}

	private static ListView detailList(Activity detail) {
		return (ListView) detail.findViewById(R.id.schedule_comment_list);
	}

	private void seedPost(int id, int uid, int parentId, String content) throws Exception {
		// Every seeded post has the same creation time, which the reply rows show as written.
		server.seed().getJSONArray("leavewords").put(new JSONObject().put("id", id).put("uid", uid).put("type", 4)
				.put("msgId", 0).put("parentId", parentId).put("content", content).put("createdAt", "2024-03-05 10:00:00"));
	}

	/** The data rows the list shows, headers and footers left out. */
	private static int rows(ListView list) {
		// A list that has not loaded yet has no adapter and counts as zero rows, so waits on it
		// keep polling instead of failing.
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view the list binds at this position (headers, rows, then footers). */
	private static View row(ListView list, int position) {
		// A null convertView asks the adapter for the view at that position without the list being
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean isDefaultAvatar(ImageView view) {
		// Compares the resource the drawable was created from, so any loaded image counts as not
		// the default.
		return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_default_avatar;
	}

	/** Drags the list down from its top well past the header and lets go. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// The drag goes from y 0 to y 1000 at x 10, all at one timestamp. That is far past the
		// header, so letting go triggers a refresh. The events go straight to onTouchEvent.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 1000 },
				{ MotionEvent.ACTION_UP, 1000 } }) {
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		}
	}

	@Test
	public void scheduleDetailOffersMoreCommentsWhenItComesBack() throws Exception {
		ScheduleDetailActivity detail = openDetail();
		// The page size changes only after the first load, which showed every comment and hid the
		// footer.
		server.seed().put("pageSize", 1);
		ListView list = detailList(detail);
		assertEquals(View.GONE, row(list, 1).getVisibility());
		// Two comments on entry 2 with a page size of 1 make more than one page.
		for (int id = 901; id <= 902; id++) {
			server.seed().getJSONArray("leavewords").put(new JSONObject().put("id", id).put("uid", 2).put("type", 3)
					.put("msgId", 2).put("parentId", 0).put("content", "评论" + id).put("createdAt", "2024-03-05 10:00:00"));
		}
		// Coming back to the screen reloads its comments from page 1.
		backTo(detail);
		waitFor("page 1", () -> rows(list) == 1);
		// Position 1 holds the one comment after the header, so the footer at position 2 is now
		// shown.
		assertEquals(View.VISIBLE, row(list, 2).getVisibility());
	}
}
