/*
 * Robolectric tests that drive the account screens by clicks and typed fields, then check toasts,
 * activity results and the stored login state. startHome, next, waitFor, logIn, texts and server
 * are inherited from AppTestCase. Tests chain screens as next(click(a, id)) and poll with waitFor
 * until a named condition holds. server.seed gives the JSON the tests change or inspect.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.activity.FaqActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.LoginActivity;
import com.jalterel.weichen.activity.ProfileActivity;
import com.jalterel.weichen.activity.RegisterActivity;
import com.jalterel.weichen.util.SharedPref;

import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens, each opened from the home screen's settings pane. */
public class AccountTest extends AppTestCase {

	@Test
	public void registerRefusesBadFieldsAndReturnsTheNameToLogin() {
		LoginActivity login = next(click(startHome(), R.id.rlProfile));
		RegisterActivity reg = next(click(login, R.id.btn_register));
		fill(reg, R.id.et_username, "new.fan", R.id.et_nick, "新粉丝", R.id.et_pwd, "abc123", R.id.et_repwd, "abc123");
		// The username is not an email, so the email-error toast shows and the screen stays open.
		click(reg, R.id.btnRight);
		assertEquals(reg.getString(R.string.regist_email_error), ShadowToast.getTextOfLatestToast());
		// Only the changed fields are refilled while the others keep their text, so only the
		// repeat-password check now fails.
		fill(reg, R.id.et_username, "new@example.com", R.id.et_repwd, "abc124");
		click(reg, R.id.btnRight);
		assertEquals(reg.getString(R.string.regist_re_password_error), ShadowToast.getTextOfLatestToast());
		fill(reg, R.id.et_repwd, "abc123");
		click(reg, R.id.btnRight);
		waitFor("registration", reg::isFinishing);
		// The register result is passed to login by hand with receiveResult. Afterwards the login
		// name field holds the registered name.
		shadowOf(login).receiveResult(reg.getIntent(), Activity.RESULT_OK,
				shadowOf(reg).getResultIntent());
		assertEquals("new@example.com", text(login, R.id.et_login_name));
		fill(login, R.id.et_login_password, "abc123");
		click(login, R.id.btn_login);
		waitFor("login", login::isFinishing);
	}

	@Test
	public void registerRefusesATakenName() {
		RegisterActivity reg = next(click(next(click(startHome(), R.id.rlProfile)), R.id.btn_register));
		fill(reg, R.id.et_username, "fan@example.com", R.id.et_nick, "别名", R.id.et_pwd, "abc123", R.id.et_repwd, "abc123");
		click(reg, R.id.btnRight);
		// The name is one the other tests log in with, so it already exists on the server. The
		// refusal comes back as a toast and the screen stays open.
		waitFor("refusal", () -> "帐号已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void loginRefusesAWrongPasswordThenOpensWhereItWasAskedFrom() {
		LoginActivity login = next(click(startHome(), R.id.rlProfile));
		fill(login, R.id.et_login_name, "fan@example.com", R.id.et_login_password, "654321");
		click(login, R.id.btn_login);
		waitFor("refusal", () -> login.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
		// A refused login stores no logged-in state.
		assertFalse(SharedPref.checkLogin(login));
		fill(login, R.id.et_login_password, "123456");
		click(login, R.id.btn_login);
		waitFor("login", login::isFinishing);
		// Login was opened from the profile row, so success continues to ProfileActivity.
		assertTrue(next(login) instanceof ProfileActivity);
		assertEquals("小粉丝", SharedPref.getUserBean(login).getNick());
	}

	@Test
	public void profileShowsTheServersValuesAndAvatar() {
		logIn("vip@example.com");
		// The balance changes on the server after logIn, so the screen must show the server's
		// value.
		server.setBalance("vip@example.com", 50);
		ProfileActivity profile = next(click(startHome(), R.id.rlProfile));
		// The test waits for both the balance and a 24-pixel-wide avatar bitmap, since the two
		// loads may finish in either order.
		waitFor("profile", () -> "50".equals(text(profile, R.id.tvBalance)) && avatarWidth(profile) == 24);
		// Nick, signature, score and ranking are joined by newlines, so one failure message shows
		// all four.
		assertEquals("老粉丝\n一直支持\n120\n1\n", text(profile, R.id.tvNick) + "\n" + text(profile, R.id.tvSignature)
				+ "\n" + text(profile, R.id.tvAppSorce) + "\n" + text(profile, R.id.tvRanking) + "\n");
		assertEquals(R.drawable.ic_male, shadowOf(((ImageView) profile.findViewById(R.id.ivSex)).getDrawable())
				.getCreatedFromResId());
	}

	@Test
	public void profileOfATokenUsedElsewhereSendsToLogin() throws Exception {
		logIn("fan@example.com");
		// The token stored for the first seeded user is replaced, so the profile request meets a
		// mismatch. The app answers with the other-device toast and opens login.
		server.seed().getJSONArray("users").getJSONObject(0).put("token", "other-device");
		ProfileActivity profile = next(click(startHome(), R.id.rlProfile));
		waitFor("refusal", () -> "该帐号已在其他设备登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(next(profile) instanceof LoginActivity);
	}

	@Test
	public void profileSaysWhenItCannotLoad() {
		logIn("fan@example.com");
		HomeActivity home = startHome();
		// The server stops only after home has started, so only the profile's request fails.
		server.stop();
		ProfileActivity profile = next(click(home, R.id.rlProfile));
		waitFor("failure", () -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The nick still shows, so it comes from the stored login rather than the failed request.
		assertEquals("小粉丝", text(profile, R.id.tvNick));
	}

	@Test
	public void profileTurnedWhileLoadingLeavesNoDialogBehind() {
		logIn("fan@example.com");
		Dialog loading;
		// The server holds its answer until the screen has turned.
		synchronized (server) {
			ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
			// This is the dialog shown by the activity that recreate then destroys. It must be
			// gone once the server may answer.
			loading = ShadowDialog.getLatestDialog();
			profile.recreate();
		}
		assertFalse(loading.isShowing());
	}

	@Test
	public void editProfileWithANewAvatar() throws Exception {
		logIn("fan@example.com");
		ProfileActivity profile = next(click(startHome(), R.id.rlProfile));
		// Waiting for the score makes sure the profile has loaded before its edit button is used.
		waitFor("profile", () -> "30".equals(text(profile, R.id.tvAppSorce)));
		Activity edit = next(click(profile, R.id.btnRight));
		Intent pick = shadowOf(click(edit, R.id.tvUploadAvatar)).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// A file is registered under a content URI, so the edit screen reads the pick through its
		// ContentResolver.
		shadowOf(edit.getContentResolver()).registerInputStream(photo,
				new FileInputStream("stubs/server/files/gallery/cover1.png"));
		// The picker result is delivered by hand.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		fill(edit, R.id.etSignature, "天天开心", R.id.etCellphone, "13912345678", R.id.etEmail, "me@example.com",
				R.id.etBirthday, "1995-01-02");
		click(edit, R.id.rbMale);
		click(edit, R.id.btnRight);
		waitFor("save", edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(profile).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		// The new signature and a 64-pixel-wide avatar bitmap show that the profile reloaded with
		// the uploaded picture.
		waitFor("reload", () -> "天天开心".equals(text(profile, R.id.tvSignature)) && avatarWidth(profile) == 64);
		assertEquals(R.drawable.ic_male, shadowOf(((ImageView) profile.findViewById(R.id.ivSex)).getDrawable())
				.getCreatedFromResId());
		assertEquals("1995-01-02", SharedPref.getUserBean(profile).getBirthday());
	}

	@Test
	public void changePasswordRefusesAWrongOldOneThenLogsOut() {
		logIn("fan@example.com");
		Activity reset = next(click(next(click(startHome(), R.id.rlProfile)), R.id.btnResetPwd));
		fill(reset, R.id.et_original, "000000", R.id.et_new, "654321", R.id.et_re_password, "654321");
		click(reset, R.id.btnRight);
		waitFor("refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		fill(reset, R.id.et_original, "123456");
		click(reset, R.id.btnRight);
		waitFor("change", reset::isFinishing);
		// A successful change logs out locally and opens login, so the next login uses the new
		// password.
		assertFalse(SharedPref.checkLogin(reset));
		LoginActivity login = next(reset);
		fill(login, R.id.et_login_name, "fan@example.com", R.id.et_login_password, "654321");
		click(login, R.id.btn_login);
		waitFor("login with the new password", login::isFinishing);
	}

	@Test
	public void logoutFromProfile() {
		logIn("fan@example.com");
		HomeActivity home = startHome();
		assertEquals("个人中心", text(home, R.id.tvProfile));
		ProfileActivity profile = next(click(home, R.id.rlProfile));
		// Its loading dialog, the last one shown, covers the screen until the profile has come.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor("profile", () -> !loading.isShowing());
		Instrumentation system = new Instrumentation();
		// Home is paused and later resumed by hand, so its resume runs after the logout, when the
		// label must change.
		system.callActivityOnPause(home);
		click(profile, R.id.btnLogout);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirms logout through the dialog's positive button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("logout", profile::isFinishing);
		system.callActivityOnResume(home);
		assertEquals("登录注册", text(home, R.id.tvProfile));
	}

	@Test
	public void feedbackRefusesABadPhoneAndStoresTextAndPhone() throws Exception {
		Activity feedback = next(click(startHome(), R.id.rlFeedback));
		fill(feedback, R.id.feed_back_content, "歌词页面很好用", R.id.feed_back_phone_num, "12345");
		click(feedback, R.id.btnRight);
		// A five-digit phone is refused with the phone prompt before anything is sent.
		assertEquals(feedback.getString(R.string.phone_prompt), ShadowToast.getTextOfLatestToast());
		fill(feedback, R.id.feed_back_phone_num, "13800138000");
		click(feedback, R.id.btnRight);
		waitFor("feedback", feedback::isFinishing);
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		// The server's seed now holds the feedback, with the text in comment and the phone in
		// contract.
		JSONObject opinion = server.seed().getJSONArray("opinions").getJSONObject(0);
		assertEquals("歌词页面很好用 13800138000", opinion.getString("comment") + " " + opinion.getString("contract"));
	}

	@Test
	public void readPointsRulesFaqAndAbout() {
		HomeActivity home = startHome();
		// The points and about screens are checked through texts gathered from their whole window,
		// with no view id needed.
		assertTrue(texts(next(click(home, R.id.rlIntegral)).getWindow().getDecorView()).contains("完成帐号注册可获得10点积分"));
		FaqActivity faq = next(click(home, R.id.rlFaq));
		assertTrue(text(faq, R.id.tvIntegral_1).startsWith("如何成为VIP？"));
		assertTrue(texts(next(click(home, R.id.rlAbout)).getWindow().getDecorView()).contains(home.getString(R.string.app_name)));
	}

	/**
	 * Returns the activity so calls can nest, as in next(click(home, id)).
	 */
	private static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		return a;
	}

	/** Types into the given fields: id, text, id, text... */
	private static void fill(Activity a, Object... idsAndTexts) {
		// Arguments alternate Integer id and String text. An odd count throws at i + 1.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int avatarWidth(Activity a) {
		ImageView avatar = (ImageView) a.findViewById(R.id.ivAvatar);
		// -1 means no bitmap yet. No awaited width matches it, so waitFor keeps polling.
		return avatar.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() : -1;
	}
}
