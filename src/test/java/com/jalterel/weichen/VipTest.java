/*
 * Drives the VIP purchase screen under Robolectric against the stub server. Each test logs a user
 * in from the home screen and opens the screen through vip(). It then taps buttons and checks
 * toasts, dialogs and the server's stored user record. buy() and installPrompt() wait on changes
 * to shared shadow state, the toast count and the latest alert dialog, so each must be called
 * right after the action that causes that change.
 */
package com.jalterel.weichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalterel.weichen.activity.FaqActivity;
import com.jalterel.weichen.activity.HomeActivity;
import com.jalterel.weichen.activity.IsdnActivity;
import com.jalterel.weichen.activity.VipBuyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VIP purchase: the member's balance and VIP state, buying VIP from the balance, recharging. */
public class VipTest extends AppTestCase {

	/** From the home menu's VIP button, logged in as the user; waits for the profile to load. */
	private VipBuyActivity vip(String user) {
		HomeActivity home = startHome();
		logIn(user);
		home.getWindow().getDecorView().findViewWithTag(R.drawable.menu_vip_selector).performClick();
		VipBuyActivity vip = next(home);
		// The wait ends when the latest dialog stops showing, taken as the profile having loaded;
		// reading the views earlier could see unfilled fields.
		waitFor("profile", () -> !ShadowDialog.getLatestDialog().isShowing());
		return vip;
	}

	/** The server's record of fan@example.com. */
	private JSONObject fan() throws Exception {
		// Index 0 of the seeded users array is the fan account; this is the live record, so it
		// shows what the server stored after a request.
		return server.seed().getJSONArray("users").getJSONObject(0);
	}

	/** Confirms buying VIP for months 1, 3, 6 or 12 and waits for the answer. */
	private void buy(VipBuyActivity vip, int button) {
		// The count before the tap is the baseline, so any new toast ends the wait, whether it
		// says success or refusal.
		int toasts = ShadowToast.shownToastCount();
		vip.findViewById(button).performClick();
		// The buy button only opens a confirmation; the purchase request goes out when its
		// positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("purchase", () -> ShadowToast.shownToastCount() > toasts);
	}

	/** Waits for the payment SDK's prompt to install the payment app, other than the one given. */
	private AlertDialog installPrompt(AlertDialog before) {
		// Comparing with the dialog passed in keeps an earlier prompt, still the latest until a
		// new one appears, from ending the wait; null accepts the first prompt.
		waitFor("install prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& "安装提示".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void vipScreenShowsProfileStateAndBalance() {
		becomeVip("vip@example.com");
		VipBuyActivity vip = vip("vip@example.com");
		String shown = texts(vip.findViewById(android.R.id.content));
		// (?s) lets .* span the line breaks between texts; the remaining days may be anywhere from
		// 27 to 31, so the check does not depend on the day the test runs.
		assertTrue(shown, shown.matches("(?s).*老粉丝\n余额：0\n剩余(2[7-9]|3[01])天\n.*"));
		ImageView sex = (ImageView) vip.findViewById(R.id.ivSex);
		assertEquals(R.drawable.ic_male, shadowOf(sex.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void purchaseWithoutBalanceIsRefused() throws Exception {
		VipBuyActivity vip = vip("fan@example.com");
		buy(vip, R.id.btnBuy1);
		assertEquals("购买失败,余额不足", ShadowToast.getTextOfLatestToast());
		// An empty expire on the server record shows the refused purchase did not make the user a
		// member.
		assertEquals("", fan().getString("expire"));
	}

	@Test
	public void purchaseTakesThePriceFromABalanceAndMakesAMember() throws Exception {
		// The profile later shows 176, so the three-month price taken is 500 - 176 = 324.
		server.setBalance("fan@example.com", 500);
		VipBuyActivity vip = vip("fan@example.com");
		buy(vip, R.id.btnBuy3);
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		// The balance appears only after the profile is fetched again; the newline after 176 keeps
		// a longer number such as 1760 from matching.
		waitFor("profile", () -> texts(vip.findViewById(android.R.id.content)).contains("余额：176\n"));
		String state = ((TextView) vip.findViewById(R.id.tvVipState)).getText().toString();
		// 88 to 92 days covers three months of any length.
		assertTrue(state, state.matches("剩余(8[89]|9[0-2])天"));
	}

	@Test
	public void rechargeAsksForAgreementOnceThenForThePaymentApp() throws Exception {
		VipBuyActivity vip = vip("fan@example.com");
		vip.findViewById(R.id.btnRecharge).performClick();
		// The amounts are shown in a popup window rather than a dialog, so they are found through
		// the application's shadow.
		View amounts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		amounts.findViewById(R.id.btnBuy12yuan).performClick();
		// The first recharge starts the agreement screen instead of going straight to payment.
		Intent agreement = shadowOf(vip).getNextStartedActivity();
		// Robolectric does not launch started activities, so the agreement screen is built by hand
		// from the same intent.
		IsdnActivity isdn = Robolectric.buildActivity(IsdnActivity.class, agreement).setup().get();
		isdn.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(isdn).getResultCode());
		// Handing the agreement's result back lets the VIP screen go on to payment, which brings
		// up the install prompt.
		shadowOf(vip).receiveResult(agreement, Activity.RESULT_OK, shadowOf(isdn).getResultIntent());
		AlertDialog prompt = installPrompt(null);
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		vip.findViewById(R.id.btnRecharge).performClick();
		// The second recharge reuses the amounts view captured on the first one.
		amounts.findViewById(R.id.btnBuy30yuan).performClick();
		assertNull(shadowOf(vip).getNextStartedActivity()); // the agreement was read
		// Passing the first prompt makes the wait require a new one, so this second recharge must
		// reach payment without the agreement.
		installPrompt(prompt);
		// No payment completed, so the stored balance is still zero.
		assertEquals(0, fan().getInt("balance"));
	}

	@Test
	public void payQuestionOpensFaq() {
		VipBuyActivity vip = vip("fan@example.com");
		vip.findViewById(R.id.btnPayQuestion).performClick();
		assertEquals(FaqActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
	}
}
