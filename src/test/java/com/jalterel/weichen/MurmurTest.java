/*
 * Drives the murmur screens end to end in Robolectric. openMurmurs walks from the home menu,
 * through an optional login, to a loaded MurmurActivity. Each test then taps rows, buttons and
 * dialogs and asserts the texts and screens that follow. list forces a layout so adapter rows
 * exist as children, loadMore holds the page fetch on a paused executor while the footer is tapped
 * twice, and post hands a CommentActivity's result back to its caller by hand. Seed changes for
 * page size or comments are made before opening the list, so the first fetch already uses them.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterel.weichen.activity.CommentActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.MurmurActivity;
import com.jalterel.weichen.activity.MurmurDetailActivity;
import com.jalterel.weichen.activity.VipBuyActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MurmurTest extends AppTestCase {

	/** From the home screen's menu, through the login the murmur entry asks for (none if username is null), to the loaded list. */
	private MurmurActivity openMurmurs(String username) {
		HomeActivity home = startHome();
		GridView menu = (GridView) home.findViewById(R.id.gvMenu);
		// The third cell of the home menu grid is the murmur entry, and its inner button takes the
		// click.
		menu.getChildAt(2).findViewById(R.id.btnMenu).performClick();
		// With a null username no login form is expected, relying on a session set up beforehand,
		// as the VIP test does with becomeVip.
		Activity entry = home;
		if (username != null) {
			LoginActivity login = next(home);
			((EditText) login.findViewById(R.id.et_login_name)).setText(username);
			((EditText) login.findViewById(R.id.et_login_password)).setText("123456");
			login.findViewById(R.id.btn_login).performClick();
			waitFor("login", login::isFinishing);
			// After a login, the murmur screen is started by the login screen, so the next screen
			// is looked up from there rather than from home.
			entry = login;
		}
		MurmurActivity murmurs = next(entry);
		// The progress view is gone once the first page is in, and every caller reads rows right
		// after this.
		waitFor("murmurs", () -> murmurs.findViewById(R.id.progress).getVisibility() == View.GONE);
		return murmurs;
	}

	/**
	 * Views are not laid out on their own here, so the list is measured and laid out at 480×4000
	 * px to turn its adapter rows into children. The tall height lets every row of these short
	 * lists fit, which the tests' getChildAt calls rely on. Call it again after data changes to
	 * see new rows.
	 */
	private static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		return lv;
	}

	/** Writes the text on the comment screen, sends it and gives the result to the screen that opened it. */
	private void post(Activity caller, CommentActivity comment, String text) {
		((EditText) comment.findViewById(R.id.etComment)).setText(text);
		comment.findViewById(R.id.btnRight).performClick();
		waitFor("posted", comment::isFinishing);
		// The finished screen's result is replayed into the caller's onActivityResult with the
		// request intent, result code and data, and the caller's later assertions depend on that
		// delivery.
		shadowOf(caller).receiveResult(comment.getIntent(), shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the footer row twice before the next page is in, as an impatient user does; it says it is loading until then. */
	private void loadMore(ListView lv) {
		// The footer is the adapter's last item: with one murmur shown the count is 2 and the
		// footer is position 1.
		int footer = lv.getAdapter().getCount() - 1;
		View v = lv.getAdapter().getView(footer, null, lv);
		PausedExecutorService background = new PausedExecutorService();
		// Later AsyncTasks queue on this paused executor until runAll, so both taps and the
		// loading-state checks happen while the page request is still held.
		ShadowPausedAsyncTask.overrideExecutor(background);
		lv.performItemClick(v, footer, 0);
		lv.performItemClick(v, footer, 0);
		assertEquals("正在加载...", text(v, R.id.tvMore));
		assertEquals(View.VISIBLE, v.findViewById(R.id.progressBar).getVisibility());
		// Releasing the held request lets the page arrive. The wait ends when the footer's index
		// has passed its old value, e.g. from 1 to 2 after one more murmur.
		background.runAll();
		waitFor("next page", () -> lv.getAdapter().getCount() - 1 > footer);
	}

	@Test
	public void murmursShowDurationsAndCountsAndPageOnLoadMore() throws Exception {
		// One murmur per page, so each load adds one row: one, then two, then three.
		server.seed().put("pageSize", 1);
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		ListView lv = list(murmurs, R.id.murmur_list);
		// The first murmur's text, its time and its comment count 0, then the footer's load-more
		// label, each ending in a newline.
		assertEquals("　　只说给会员听的悄悄话。\n24-03-12 22:10\n0\n加载更多\n", texts(lv));
		loadMore(lv);
		// After one extra page, position 2 (two murmurs plus the footer) is the footer.
		View footer = lv.getAdapter().getView(2, null, lv);
		assertEquals("加载更多", text(footer, R.id.tvMore));
		loadMore(lv);
		// After the second load, the view taken at position 2 is hidden, which is how the list
		// shows that no more pages remain.
		assertEquals(View.GONE, footer.getVisibility());
		// The list is laid out again so the third murmur is a child; its play label shows a
		// 12-second length and its comment count is 1.
		View row = list(murmurs, R.id.murmur_list).getChildAt(2);
		assertEquals("12's", text(row, R.id.tv_play));
		assertEquals("1", text(row, R.id.btn_comment));
	}

	@Test
	public void vipMurmurIsRefusedToFan() {
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		ListView lv = list(murmurs, R.id.murmur_list);
		// Row 0 is VIP-only, so a fan sees the row's not-VIP part instead of the VIP one.
		View vip = lv.getChildAt(0);
		assertEquals(View.VISIBLE, vip.findViewById(R.id.llNotVip).getVisibility());
		assertEquals(View.GONE, vip.findViewById(R.id.llVip).getVisibility());
		// Tapping the locked row shows a dialog instead of opening the murmur, and the dialog's
		// positive button leads to the VIP purchase screen.
		lv.performItemClick(vip, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Whatever the click posted to the main looper is run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(VipBuyActivity.class.getName(), shadowOf(murmurs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void freeMurmurPlaysAndStops() {
		// The second row streams this file. The shadow player reports it as 8000 ms long and
		// prepares it in 100 ms, which the idleFor calls below step through.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://res.service.example/files/murmur/2.mp3"),
				new ShadowMediaPlayer.MediaInfo(8000, 100));
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		View play = list(murmurs, R.id.murmur_list).getChildAt(1).findViewById(R.id.v_play);
		play.performClick();
		// Until preparing ends the label reads loading, and 100 ms later it reads playing.
		assertEquals("loading", text(play, R.id.tv_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("playing", text(play, R.id.tv_play));
		// A tap while playing stops it, and the label falls back to the length, 8000 ms shown as
		// 8s.
		play.performClick();
		assertEquals("8s", text(play, R.id.tv_play));
		play.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("playing", text(play, R.id.tv_play));
		// Running the clock past the 8000 ms length lets playback complete, after which a tap
		// starts a new load rather than stopping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
		play.performClick();
		assertEquals("loading", text(play, R.id.tv_play));
	}

	@Test
	public void vipMemberOpensVipMurmurAndPagesItsComments() throws Exception {
		server.seed().put("pageSize", 1);
		// Two comments on msgId 3, one hour apart. With one per page only the 09:00 one comes
		// first, and the 08:00 one arrives with loadMore.
		server.seed().getJSONArray("leavewords").put(new JSONObject("{id:10,uid:1,type:1,msgId:3,parentId:0,content:'先听为快',createdAt:'2024-03-13 08:00:00'}"))
				.put(new JSONObject("{id:11,uid:2,type:1,msgId:3,parentId:0,content:'会员真好',createdAt:'2024-03-13 09:00:00'}"));
		becomeVip("vip@example.com");
		MurmurActivity murmurs = openMurmurs(null);
		ListView lv = list(murmurs, R.id.murmur_list);
		// Row 0, the murmur refused to a fan in the test above, opens its detail screen for a
		// member.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		MurmurDetailActivity detail = next(murmurs);
		waitFor("comments", () -> detail.findViewById(R.id.progress).getVisibility() == View.GONE);
		ListView comments = list(detail, R.id.murmur_detail_list);
		// Row 0 of the detail list is the murmur itself with its 15 s length, and comments follow
		// newest first.
		assertEquals("15s", text(comments.getChildAt(0), R.id.tv_play));
		assertEquals("老粉丝\n2024-03-13 09:00:00\n会员真好\n", texts(comments.getChildAt(1)));
		loadMore(comments);
		assertEquals("先听为快", text(list(detail, R.id.murmur_detail_list).getChildAt(2), R.id.tvComment));
		// With both comments in, position 3 is the footer and it is hidden.
		assertEquals(View.GONE, comments.getAdapter().getView(3, null, comments).getVisibility());
	}

	@Test
	public void commentAndReplyShowInTheMurmursComments() {
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		ListView lv = list(murmurs, R.id.murmur_list);
		lv.performItemClick(lv.getChildAt(2), 2, 0);
		MurmurDetailActivity detail = next(murmurs);
		waitFor("comments", () -> detail.findViewById(R.id.progress).getVisibility() == View.GONE);
		detail.findViewById(R.id.btnRight).performClick();
		CommentActivity comment = next(detail);
		// Sending empty text only shows a toast asking for content, and the screen stays open.
		comment.findViewById(R.id.btnRight).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(comment.isFinishing());
		post(detail, comment, "第一次评论");
		ListView comments = list(detail, R.id.murmur_detail_list);
		// Four items: the murmur header, the new comment, the seeded comment and the footer.
		waitFor("the comment", () -> comments.getAdapter().getCount() == 4);
		assertEquals("小粉丝", text(list(detail, R.id.murmur_detail_list).getChildAt(1), R.id.tvNick));
		View seeded = comments.getChildAt(2);
		assertEquals("听了好多遍，好暖心。", text(seeded, R.id.tvComment));
		// Tapping a comment opens a new comment screen for a reply to it, and its result goes back
		// like the first post.
		comments.performItemClick(seeded, 2, 0);
		post(detail, next(detail), "回复一下");
		waitFor("the reply", () -> comments.getAdapter().getCount() == 5);
		View header = list(detail, R.id.murmur_detail_list).getChildAt(0);
		// The header count covers the seeded comment, the new one and the reply: 1 + 1 + 1 = 3.
		assertEquals("3", text(header, R.id.btn_comment));
		// The reply is the newest, so it sits at row 1 right under the header.
		assertEquals("回复一下", text(comments.getChildAt(1), R.id.tvComment));
	}

	@Test
	public void commentFromTheListRaisesItsReplyCount() {
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		View row = list(murmurs, R.id.murmur_list).getChildAt(1);
		// The row's comment button opens the comment screen directly; after the result returns,
		// the list is laid out again to read the redrawn count.
		row.findViewById(R.id.btn_comment).performClick();
		post(murmurs, next(murmurs), "好听");
		assertEquals("1", text(list(murmurs, R.id.murmur_list).getChildAt(1), R.id.btn_comment));
	}

	@Test
	public void commentIsRefusedOnceTheAccountLogsInElsewhere() throws Exception {
		MurmurActivity murmurs = openMurmurs("fan@example.com");
		// Giving the seeded user another token after login makes this session's token stale, as if
		// the account had logged in on another device.
		server.seed().getJSONArray("users").getJSONObject(0).put("token", "another device");
		list(murmurs, R.id.murmur_list).getChildAt(1).findViewById(R.id.btn_comment).performClick();
		CommentActivity comment = next(murmurs);
		((EditText) comment.findViewById(R.id.etComment)).setText("好听");
		comment.findViewById(R.id.btnRight).performClick();
		// The refusal only comes back after sending, so it is waited for; the comment screen then
		// stays open while the login screen is started.
		waitFor("the refusal", () -> "该帐号已在其他设备登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(comment.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(comment).getNextStartedActivity().getComponent().getClassName());
	}
}
