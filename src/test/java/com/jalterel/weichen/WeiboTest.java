/*
 * Tests the timeline screen reached from the home screen's Weibo entry, and the screens it opens:
 * post detail, comments, reposts, the picture viewer and account binding. openTimeline() sets the
 * timeline field, and openDetail() does so by calling it. posts(), row() and tapFooter() read that
 * field, so they work only after one of those in the same test. posts() unwraps the list's
 * HeaderViewListAdapter, so its positions count posts only. Authentication failures come from
 * storing a revoked token with SharedPref before a request.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalterel.weichen.activity.AuthorizeActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.WeiboImageShowActivity;
import com.jalterel.weichen.bean.WeiboBean;
import com.jalterel.weichen.util.FileUtil;
import com.jalterel.weichen.util.SharedPref;
import com.jalterel.weichen.util.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The singer's timeline (微群), its posts, pictures, reposts and comments, and account binding. */
public class WeiboTest extends AppTestCase {
	/**
	 * Set by openTimeline() or by the first test; null before that.
	 */
	private Activity timeline;

	@Test
	public void unboundTimelineAsksToBindAndThenOpens() {
		HomeActivity home = startHome();
		tapWeiboEntry(home);
		// The sign-in screen is started with bind_weibo in extra_bind_from when it is reached from
		// the timeline entry.
		assertEquals("bind_weibo", signIn(home).getIntent().getStringExtra("extra_bind_from"));
		assertEquals(text(R.string.account_bind_success), ShadowToast.getTextOfLatestToast());
		timeline = next(home);
		// After binding, the home screen goes on to open the timeline.
		assertTrue(texts(row(0)).startsWith("签售会圆满结束，爱你们！"));
	}

	@Test
	public void timelineShowsPostsPagesAndRefreshes() {
		openTimeline();
		// A row shows the text and time, then the reposts count and the comments count.
		assertEquals("签售会圆满结束，爱你们！\nThu Jun 14 22:20:00 +0800 2012\n410\n2\n", texts(row(0)));
		// 205 reposts 102: the reposted author and text, and the original's picture, counts and time
		assertEquals("周末见！\n音乐现场:本周音乐现场的嘉宾名单公布，敬请期待。\nTue Jun 05 18:40:00 +0800 2012\n30\n0\n", texts(row(7)));
		// The thumbnail loads in the background, so the wait ends once its drawable is set.
		waitFor("thumbnail", () -> ((ImageView) row(7).findViewById(R.id.iv_weibo_img)).getDrawable() != null);
		// The first page holds ten posts; two footer taps bring the count to 12.
		assertEquals(10, posts().getCount());
		for (int more = 0; more < 2; more++) {
			tapFooter();
		}
		assertEquals(12, posts().getCount());
		assertTrue(texts(row(11)).startsWith("早安，今天开始排练新歌。"));
		// The title bar's right button refreshes, which drops the list back to the first page of
		// ten.
		timeline.findViewById(R.id.btnRight).performClick();
		waitFor("refresh", () -> posts().getCount() == 10);
	}

	@Test
	public void detailShowsPostAndComments() {
		Activity detail = openDetail(0);
		ListView list = (ListView) detail.findViewById(R.id.lv_weibo_detail);
		assertTrue(texts(list.getAdapter().getView(0, null, list)).startsWith("签售会圆满结束，爱你们！"));
		assertEquals(2, comments(detail).getCount());
		// Each comment row shows the author, the time and the text.
		assertEquals("音乐现场\nThu Jun 14 22:41:00 +0800 2012\n下次还来。\n", texts(comments(detail).getView(0, null, list)));
	}

	@Test
	public void pictureShowsAndSavesToGallery() {
		Activity detail = openDetail(9);
		ListView list = (ListView) detail.findViewById(R.id.lv_weibo_detail);
		// Position 0 of the detail list is the post itself; tapping its picture opens the viewer.
		list.getAdapter().getView(0, null, list).findViewById(R.id.iv_weibo_img).performClick();
		Activity show = next(detail);
		View picture = show.findViewById(R.id.weibo_image_show);
		waitFor("picture", () -> picture.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, show.findViewById(R.id.ivPhotomr).getVisibility());
		show.findViewById(R.id.btnRight).performClick();
		waitFor("saved", () -> text(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
		// The saved path was passed to the media scanner; it must lie under the head-image temp
		// directory and exist as a file.
		String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(saved.startsWith(FileUtil.getHeadTmpDir()) && new File(saved).isFile());
	}

	@Test
	public void repostAndCommentShowInCountsAndComments() {
		Activity detail = openDetail(8);
		// The post is read before anything changes, so its counts are the base for the check at
		// the end.
		WeiboBean post = (WeiboBean) posts().getItem(8);
		detail.findViewById(R.id.weibo_comment_pinglun_btn).performClick();
		Activity comment = next(detail);
		// Sending an empty comment is refused with the publish prompt.
		comment.findViewById(R.id.btnRight).performClick();
		assertEquals(text(R.string.publish_prompt), ShadowToast.getTextOfLatestToast());
		send(comment, "出门前看到了，谢谢提醒", R.string.weibo_comment_success);
		// The detail's right button reloads the comments.
		detail.findViewById(R.id.btnRight).performClick();
		ListView list = (ListView) detail.findViewById(R.id.lv_weibo_detail);
		waitFor("new comment", () -> comments(detail).getCount() == 1);
		assertTrue(texts(comments(detail).getView(0, null, list)).endsWith("出门前看到了，谢谢提醒\n"));
		detail.findViewById(R.id.weibo_comment_zhuanping_btn).performClick();
		send(next(detail), "带伞", R.string.weibo_repost_success);
		timeline.findViewById(R.id.btnRight).performClick();
		// Each count grows by one, for the repost and for the comment.
		String counts = "\n" + (post.getReposts_count() + 1) + "\n" + (post.getComments_count() + 1) + "\n";
		waitFor("counts", () -> texts(row(8)).endsWith(counts));
	}

	@Test
	public void accountBindingBindsAndUnbindsEachNetwork() {
		HomeActivity home = startHome();
		home.findViewById(R.id.rlAccountbind).performClick();
		Activity bind = next(home);
		// Each of the three networks goes through the same bind, unbind and confirm cycle in turn.
		for (int id : new int[] { R.id.bind_sina_btn, R.id.bind_qq_btn, R.id.bind_renren_btn }) {
			Button button = (Button) bind.findViewById(id);
			assertEquals(text(R.string.account_bind), button.getText().toString());
			button.performClick();
			signIn(bind);
			assertEquals(text(R.string.unbind), button.getText().toString());
			button.performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(text(R.string.unbind_promt), shadowOf(confirm).getMessage().toString());
			// Unbinding happens only after the confirmation's positive button.
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor("unbound", () -> text(R.string.account_bind).equals(button.getText().toString()));
		}
	}

	@Test
	public void tokenTheNetworkRejectsSendsTimelineBackToSignIn() {
		openTimeline();
		// Waiting for the first page gives the failed refresh rows to keep.
		posts();
		// Storing a revoked token with a current start time makes the next request fail
		// authentication.
		SharedPref.setWeiboInfo(timeline, "revoked", "86400", String.valueOf(System.currentTimeMillis()));
		// The screen asks to sign in again only while it has the window focus, which the system gives it.
		((ShadowViewRootImpl) Shadow.extract(timeline.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		timeline.findViewById(R.id.btnRight).performClick();
		waitFor("auth failed", () -> text(R.string.weibo_auth_faild).equals(ShadowToast.getTextOfLatestToast()));
		// signIn returns the screen it signed in on, which must be the authorize screen that the
		// timeline opened.
		assertEquals(AuthorizeActivity.class, signIn(timeline).getClass());
		// The failed refresh kept the rows, so the footer goes on with page 2.
		tapFooter();
		assertEquals(12, posts().getCount());
	}

	@Test
	public void refreshTappedOfflineWorksOnceOnline() {
		openTimeline();
		posts();
		// Loading page 2 first means the refresh must bring the list back to ten rows.
		tapFooter();
		ConnectivityManager net = (ConnectivityManager) timeline.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		// The refresh tapped with no active network must not keep the next tap, made once the
		// network is back, from reloading.
		shadowOf(net).setActiveNetworkInfo(null);
		timeline.findViewById(R.id.btnRight).performClick();
		shadowOf(net).setActiveNetworkInfo(online);
		timeline.findViewById(R.id.btnRight).performClick();
		waitFor("refresh", () -> posts().getCount() == 10);
	}

	@Test
	public void pictureSaveWaitsOnceAndStopsWhenTheScreenCloses() throws Exception {
		String url = "http://res.service.example/files/none.jpg";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboImageShowActivity.class)
				.putExtra("extra_weibo_original_pic", url);
		ActivityController<WeiboImageShowActivity> show = Robolectric.buildActivity(WeiboImageShowActivity.class, intent).setup();
		View save = show.get().findViewById(R.id.btnRight);
		tapSaveTwiceThenSavedOnce(save, new File(FileUtil.getHeadTmpDir(), Utils.createImageName(url)));
		save.performClick();
		waitForPictures();
		show.pause().stop().destroy(); // turned: destroyed without finishing
		// Five seconds of main-looper time run anything the save had scheduled; no task may remain
		// afterward, so destroying the screen must have stopped its waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void commentIsRetriedAfterSigningInAgain() {
		Activity detail = openDetail(1);
		detail.findViewById(R.id.weibo_comment_pinglun_btn).performClick();
		Activity comment = next(detail);
		// Revoking the token only after the comment screen opened makes the send itself fail
		// authentication.
		SharedPref.setWeiboInfo(comment, "revoked", "86400", String.valueOf(System.currentTimeMillis()));
		((EditText) comment.findViewById(R.id.etComment)).setText("一路平安");
		comment.findViewById(R.id.btnRight).performClick();
		waitFor("auth failed", () -> text(R.string.weibo_auth_faild).equals(ShadowToast.getTextOfLatestToast()));
		// After signing in again, the comment screen resends the same text with no further tap.
		signIn(comment);
		waitFor("retried", comment::isFinishing);
		assertEquals(text(R.string.weibo_comment_success), ShadowToast.getTextOfLatestToast());
	}

	private void tapWeiboEntry(HomeActivity home) {
		// The home entry is found by the tag holding its drawable resource.
		View entry = home.getWindow().getDecorView().findViewWithTag(R.drawable.menu_weibo_selector);
		assertNotNull(entry);
		entry.performClick();
	}

	private void openTimeline() {
		HomeActivity home = startHome();
		tapWeiboEntry(home);
		signIn(home);
		timeline = next(home);
	}

	private Activity openDetail(int position) {
		openTimeline();
		posts();
		ListView list = (ListView) timeline.findViewById(R.id.lv_weibo);
		// The timeline list has no header, so a list position equals the post's index in posts().
		list.performItemClick(null, position, position);
		Activity detail = next(timeline);
		// The detail list gets its adapter only once the comments have loaded.
		waitFor("comments", () -> ((ListView) detail.findViewById(R.id.lv_weibo_detail)).getAdapter() != null);
		return detail;
	}

	private void send(Activity post, String content, int success) {
		((EditText) post.findViewById(R.id.etComment)).setText(content);
		post.findViewById(R.id.btnRight).performClick();
		waitFor("sent", post::isFinishing);
		assertEquals(text(success), ShadowToast.getTextOfLatestToast());
	}

	private void tapFooter() {
		int count = posts().getCount();
		ListView list = (ListView) timeline.findViewById(R.id.lv_weibo);
		// The footer sits at position count, just after the last post; it is captured before the
		// tap so the wait watches that same view.
		TextView more = (TextView) list.getAdapter().getView(count, null, list).findViewById(R.id.tvMore);
		list.performItemClick(null, count, count);
		// The footer's text changes while a page loads and returns to the load-more text when the
		// page arrives.
		waitFor("next page", () -> more.getText().toString().equals(text(R.string.load_more)));
	}

	/** The timeline's rows, waiting for the first page. */
	private Adapter posts() {
		ListView list = (ListView) timeline.findViewById(R.id.lv_weibo);
		waitFor("timeline", () -> list.getAdapter() != null);
		// Unwrapping leaves out the footer, so getCount is the number of posts.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private View row(int position) {
		return posts().getView(position, null, (ListView) timeline.findViewById(R.id.lv_weibo));
	}

	private static Adapter comments(Activity detail) {
		return ((HeaderViewListAdapter) ((ListView) detail.findViewById(R.id.lv_weibo_detail)).getAdapter()).getWrappedAdapter();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
