/*
 * Drives the app's paid features under Robolectric against the test server from AppTestCase: gifts
 * and flirt bombs paid with coins, VIP bundles, in-app purchases of coins and subscriptions, the
 * web purchase fallback, the credits screens, and Facebook invites and shares. Before each test,
 * setUpPeople registers paolo and giulia near LAT/LON, stores paolo's login in the FlirtMapPref
 * preferences and unbinds any billing connection. The billing tests call installMarket before
 * startApp so the Market bind intent resolves to MarketBillingServiceStandIn. They then use buy to
 * click a pack, and runBillingService to deliver queued service starts to PriveRexBillingService,
 * before checking the server's coins or subscription.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.facebook.StandInSettings;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.inappbilling.PriveRexBillingService;
import com.priverex.android.messages.ConversationActivity;
import com.priverex.android.messages.FacebookFeedActivity;
import com.priverex.android.profile.MyProfileWithCoinsV3Activity;

public class PaidJobsTest extends AppTestCase {

	/**
	 * Profile ids from registerProfile for the logged-in user and the other profile, plus the
	 * other profile's login token, which lets a test call the server as her.
	 */
	private String me, giulia, giuliaToken;
	/**
	 * Start id passed to each PriveRexBillingService.startCommand; it is incremented before use,
	 * so the first start gets 1 and later starts in the same test keep rising.
	 */
	private int startId;

	@Before
	public void setUpPeople() {
		// Both profiles sit within 0.001 of LAT/LON, and the flirt bomb test counts giulia as the
		// only person it reached.
		me = server.registerProfile("paolo", "secret3", "M", "F", 31, LAT, LON + 0.001);
		giulia = server.registerProfile("giulia", "secret4", "F", "M", 27, LAT + 0.001, LON);
		giuliaToken = server.login("giulia", "secret4");
		// With these credentials stored, startApp logs in as paolo; commit writes synchronously,
		// so the values are in place before the app reads them.
		app.getSharedPreferences("FlirtMapPref", 0).edit().putString("LOGIN", "paolo").putString("PASSWORD", "secret3").commit();
		// no Market binding is left over from an earlier test
		PriveRexBillingService billing = new PriveRexBillingService();
		billing.setContext(app);
		billing.unbind();
	}

	/** Puts the Market's billing stand-in where Android would find the Market. */
	private void installMarket() {
		// The server is told to offer in-app billing; withInAppOffTheWebPurchaseOpens shows that
		// with false the purchase goes to the web page instead.
		server.setInApp(true);
		// This action and package must match the intent the app binds with, otherwise no service
		// is found; withoutBillingTheWebPurchaseIsOffered makes this same action unbindable to
		// reach that case.
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingServiceStandIn(app));
	}

	/** The host's part for the billing service: runs the starts that the billing receiver asked for. */
	private void runBillingService() {
		Intent i;
		// Drains the queue of started-service intents and drops those for other components; each
		// start aimed at PriveRexBillingService runs on a newly built service instance with the
		// next start id.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(PriveRexBillingService.class.getName()))
				Robolectric.buildService(PriveRexBillingService.class, i).create().startCommand(0, ++startId);
	}

	/**
	 * Gathers the text of every view in the latest dialog's window, so titles, messages and button
	 * labels can all be matched.
	 */
	private static String dialogText() {
		return allText(latestDialog().getWindow().getDecorView());
	}

	/**
	 * Returns the first TextView under root, in the order viewsOf yields them, whose text contains
	 * the fragment; on failure the error lists all of root's text.
	 */
	private static View viewWithText(View root, String text) {
		for (TextView t : viewsOf(root, TextView.class))
			if (t.getText().toString().contains(text))
				return t;
		throw new AssertionError("no view shows " + text + " in " + allText(root));
	}

	/** Clicks the pack; Robolectric sends the Market's checkout intent, the user leaving the checkout page. */
	private void buy(InAppBillingActivity billing, String pack, boolean paid) {
		// The packs load asynchronously, so the list is waited on before its rows are searched.
		waitFor("the packs", () -> allText(billing.findViewById(R.id.InAppBillingListviewH)).contains(pack));
		// The click listener sits on the row, which is the parent of the matching text view, not
		// on the text view itself.
		View item = (View) viewWithText(billing.findViewById(R.id.InAppBillingListviewH), pack).getParent();
		// The billing tests use this same listener check to tell that a cancelled purchase has
		// finished.
		waitFor("the pack to take clicks", item::hasOnClickListeners);
		// When paid is false nothing is set, so the checkout outcome is
		// MarketBillingServiceStandIn's own; the tests then expect no coins and no subscription.
		if (paid)
			MarketBillingServiceStandIn.setNextPurchasePaid(true);
		item.performClick();
	}

	@Test
	public void giftFromConversationNeedsCoinsThenReachesTheReceiver() {
		// Deleting the cached gift catalogue first means its reappearance proves the login fetched
		// it during this run.
		File gifts = new File(app.getCacheDir(), "gifts.ser");
		gifts.delete();
		startApp();
		waitFor("the gift catalogue loaded after login", gifts::exists);
		// The conversation is opened directly with giulia's id and nickname as extras, not reached
		// through the UI.
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, new Intent(app, ConversationActivity.class)
				.putExtra("absoluteProfileId", giulia).putExtra("interlocutorNick", "giulia")).setup().get();
		conv.findViewById(R.id.ButtonGift).performClick();
		View giftsView = latestDialog().getWindow().getDecorView();
		waitFor("the gift categories", () -> allText(giftsView).contains("Love"));
		// Categories are text rows in the gifts dialog; picking Fun loads its gifts into the same
		// dialog view.
		viewWithText(giftsView, "Fun").performClick();
		waitFor("the fun gifts", () -> allText(giftsView).contains("Teddy bear"));
		View teddy = (View) viewWithText(giftsView, "Teddy bear").getParent();
		teddy.performClick();
		assertTrue(dialogText().contains("Teddy bear"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// With no coins, confirming the gift leads to a buy dialog instead of a send.
		waitFor("the coins buy dialog", () -> dialogText().contains("Not enough coins"));
		assertTrue(dialogText().contains(conv.getString(R.string.buy_coins)));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);

		// After 12 coins are credited the wait below expects 2 left, so the teddy bear costs 10
		// coins.
		server.creditCoins(me, 12);
		// The gifts dialog view is reused; tapping the same row opens the confirmation again.
		teddy.performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the gift to be sent", () -> server.account(me).coins == 2);
		// Reading the conversation as giulia, with her token, proves the gift reached the receiver
		// and not only that coins were spent.
		String received = server.request(giuliaToken, "POST", "GET_CONVERSATION", "{\"absoluteProfileId\":\"" + me + "\"}");
		assertTrue(received, received.contains("Teddy bear"));
	}

	@Test
	public void flirtBombCatchesTheDefaultTextAndNeedsCoins() {
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.Bomb);
		SendFlirtbombActivity bomb = next(main, SendFlirtbombActivity.class);
		// The bundle buttons get their labels after a load; "10 km" on the first button shows they
		// are filled in.
		waitFor("the bomb bundles", () -> ((TextView) bomb.findViewById(R.id.ButtonSendFlirtbomb01)).getText().toString().contains("10 km"));
		bomb.findViewById(R.id.ButtonSendFlirtbomb01).performClick();
		// Sending before any text is entered only shows the insert_text toast.
		assertEquals(bomb.getString(R.string.insert_text), latestToast());

		// Tapping the text field opens a dialog with an EditText; the text is typed there and
		// confirmed with the positive button.
		bomb.findViewById(R.id.EditTextSendFlirtbomb01).performClick();
		viewsOf(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Coffee tonight?");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		bomb.findViewById(R.id.ButtonSendFlirtbomb01).performClick();
		waitFor("the coins buy dialog", () -> dialogText().contains("Not enough coins"));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// The second bundle is refused for lack of a subscription, not for lack of coins.
		bomb.findViewById(R.id.ButtonSendFlirtbomb02).performClick();
		waitFor("the subscription buy dialog", () -> dialogText().contains("This flirt bomb needs a subscription"));
		assertTrue(dialogText().contains(bomb.getString(R.string.buy_subscription)));
		// Neither refusal may have delivered a message to the server.
		assertTrue(server.messages().isEmpty());

		// 10 coins are enough for the first bundle, and the done dialog counts one person reached,
		// giulia.
		server.creditCoins(me, 10);
		bomb.findViewById(R.id.ButtonSendFlirtbomb01).performClick();
		waitFor("the done dialog", () -> dialogText().contains("Sent to 1 people"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(bomb.isFinishing());
		assertEquals("Coffee tonight?", server.messages().get(0).text);
		assertEquals(giulia, server.messages().get(0).to);
	}

	@Test
	public void becomeVipFromTheGridHeader() {
		// 60 coins pay for the 50-coin, 7-day bundle but not the 150-coin, 30-day one.
		server.creditCoins(me, 60);
		MainActivity main = startApp();
		waitFor("the become-VIP header", () -> main.findViewById(R.id.BeAFlistarToo) != null);
		main.findViewById(R.id.BeAFlistarToo).performClick();
		BecomeFlirtStar star = next(main, BecomeFlirtStar.class);
		LinearLayout bundles = star.findViewById(R.id.BecomeFlirtStarButtonsLL);
		// Exactly two bundles are expected, and the wait also covers their asynchronous load.
		waitFor("the VIP bundles", () -> bundles.getChildCount() == 2);
		viewWithText(bundles, "30 days for 150 coins").performClick();
		waitFor("the coins buy dialog", () -> dialogText().contains("Not enough coins"));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);

		viewWithText(bundles, "7 days for 50 coins").performClick();
		// buy_vip_ok is formatted with 7 days and 10 coins, the 60 minus 50 left after buying.
		waitFor("the bought dialog", () -> dialogText().contains(star.getString(R.string.buy_vip_ok, 7, 10)));
		// The dialog is cancelled rather than answered with a button, and the screen is still
		// expected to finish.
		latestDialog().cancel();
		waitFor("the screen to close", star::isFinishing);
		// The VIP role V must appear both on the server and in the MyProfile singleton.
		assertEquals("V", server.account(me).role);
		assertEquals("V", MyProfile.getInstance().getProfile().role);
	}

	@Test
	public void coinsBoughtInAppOnlyWhenPaid() {
		installMarket();
		MainActivity main = startApp();
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity profile = next(main, MyProfileWithCoinsV3Activity.class);
		profile.findViewById(R.id.my_profile_with_coin_ButtonMyProfileWithCoins01).performClick();
		InAppBillingActivity billing = next(profile, InAppBillingActivity.class);

		// An unpaid checkout comes first: it must leave zero coins and no end screen.
		buy(billing, "100 coins", false);
		View item = (View) viewWithText(billing.findViewById(R.id.InAppBillingListviewH), "100 coins").getParent();
		// Each check first runs the pending billing service starts, since only runBillingService
		// delivers them, and then looks at the row.
		waitFor("the cancelled purchase", () -> {
			runBillingService();
			return item.hasOnClickListeners();
		});
		assertEquals(0, server.account(me).coins);
		// InAppBillEndGoButton exists only on the end screen, so null shows the purchase did not
		// complete.
		assertEquals(null, billing.findViewById(R.id.InAppBillEndGoButton));

		buy(billing, "100 coins", true);
		// Paid this time; the server must credit exactly 100 coins.
		waitFor("the backend's purchase notification", () -> {
			runBillingService();
			return server.account(me).coins == 100;
		});
		waitFor("the end screen", () -> billing.findViewById(R.id.InAppBillEndGoButton) != null);
		assertTrue(allText(billing.findViewById(R.id.InAppBillingRelativeLayout)).contains("100 coins"));
		// The end screen's button closes the billing screen.
		billing.findViewById(R.id.InAppBillEndGoButton).performClick();
		assertTrue(billing.isFinishing());

		// A freshly opened profile screen must read the new balance, whose text begins with "100
		// ".
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity again = next(main, MyProfileWithCoinsV3Activity.class);
		waitFor("the coins on my profile", () -> ((TextView) again.findViewById(R.id.my_profile_with_coin_coinsTextView)).getText().toString().startsWith("100 "));
	}

	@Test
	public void subscriptionBoughtInAppOnlyWhenPaid() {
		installMarket();
		startApp();
		// PURCHASE_TYPE 1 opens the subscription list; creditsTutorialAndEachPurchase shows that
		// the FlirtPass screen passes 1 and the coin screens pass 0.
		InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class,
				new Intent(app, InAppBillingActivity.class).putExtra("PURCHASE_TYPE", 1)).setup().get();
		buy(billing, "1 month subscription", false);
		View item = (View) viewWithText(billing.findViewById(R.id.InAppBillingListviewH), "1 month subscription").getParent();
		waitFor("the cancelled purchase", () -> {
			runBillingService();
			return item.hasOnClickListeners();
		});
		// The unpaid checkout must leave the account without a subscription at the current time.
		assertTrue(!server.account(me).isSubscribed(System.currentTimeMillis()));

		buy(billing, "1 month subscription", true);
		waitFor("the subscription", () -> {
			runBillingService();
			return server.account(me).isSubscribed(System.currentTimeMillis());
		});
		waitFor("the end screen", () -> billing.findViewById(R.id.InAppBillEndGoButton) != null);
		assertTrue(allText(billing.findViewById(R.id.InAppBillingRelativeLayout)).contains("1 month subscription"));
	}

	@Test
	public void withoutBillingTheWebPurchaseIsOffered() {
		server.setInApp(true);
		// In-app billing is on at the server, but the Market's bind action cannot bind, so the
		// billing screen offers to change the purchase mode.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		startApp();
		InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class,
				new Intent(app, InAppBillingActivity.class).putExtra("PURCHASE_TYPE", 0)).setup().get();
		waitFor("the cannot-connect dialog", () -> latestDialog() != null && dialogText().contains(billing.getString(R.string.change_purchase_mode)));
		// The neutral button switches to the web purchase page.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		PurchaseActivity web = next(billing, PurchaseActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.ContentWebView)).getLastLoadedUrl();
		assertTrue(url, url.contains("type=coins&profile_id=" + me));
	}

	@Test
	public void withInAppOffTheWebPurchaseOpens() {
		server.setInApp(false);
		MainActivity main = startApp();
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity profile = next(main, MyProfileWithCoinsV3Activity.class);
		profile.findViewById(R.id.my_profile_with_coin_ButtonMyProfileWithCoins01).performClick();
		PurchaseActivity web = next(profile, PurchaseActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.ContentWebView)).getLastLoadedUrl();
		// The URL starts with WebSettings.urlCC followed by type, profile id and state_code, and
		// it also carries a language parameter.
		assertTrue(url, url.startsWith(WebSettings.getWebSettings().urlCC + "?type=coins&profile_id=" + me + "&state_code="));
		assertTrue(url, url.contains("&language="));
	}

	@Test
	public void creditsTutorialAndEachPurchase() {
		server.setInApp(true);
		MainActivity main = startApp();
		// The title bar image opens the credits screen.
		main.findViewById(R.id.CustomTitleBarImageView).performClick();
		CreditsActivity credits = next(main, CreditsActivity.class);

		credits.findViewById(R.id.tutorial_button).performClick();
		TutorialActivity tutorial = next(credits, TutorialActivity.class);
		String first = allText(tutorial.findViewById(R.id.TutorialContentLayout));
		// Next must change the shown tip, and skip must finish the tutorial.
		tutorial.findViewById(R.id.TutorialNextTipButton).performClick();
		assertTrue(!first.equals(allText(tutorial.findViewById(R.id.TutorialContentLayout))));
		tutorial.findViewById(R.id.TutorialSkipButton).performClick();
		assertTrue(tutorial.isFinishing());

		credits.findViewById(R.id.flirt_coins_button).performClick();
		CreditsFlirtcoinsActivity coins = next(credits, CreditsFlirtcoinsActivity.class);
		coins.findViewById(R.id.credits_flirtcoins_get_flirt_coins_button).performClick();
		// Coins, flirt bomb and gift screens open billing with PURCHASE_TYPE 0 and FlirtPass with
		// 1; the -1 default would show that the extra is missing.
		assertEquals(0, next(coins, InAppBillingActivity.class).getIntent().getIntExtra("PURCHASE_TYPE", -1));

		credits.findViewById(R.id.flirt_pass_button).performClick();
		CreditsFlirtpassActivity pass = next(credits, CreditsFlirtpassActivity.class);
		pass.findViewById(R.id.credits_flirtpass_get_flirt_pass_button).performClick();
		assertEquals(1, next(pass, InAppBillingActivity.class).getIntent().getIntExtra("PURCHASE_TYPE", -1));

		credits.findViewById(R.id.flirt_bomb_button).performClick();
		CreditsFlirtbombActivity bomb = next(credits, CreditsFlirtbombActivity.class);
		// The flirt bomb and gift screens reuse the coins button id from the coins screen.
		bomb.findViewById(R.id.credits_flirtcoins_get_flirt_coins_button).performClick();
		assertEquals(0, next(bomb, InAppBillingActivity.class).getIntent().getIntExtra("PURCHASE_TYPE", -1));

		credits.findViewById(R.id.gift_button).performClick();
		CreditsGiftsActivity gift = next(credits, CreditsGiftsActivity.class);
		gift.findViewById(R.id.credits_flirtcoins_get_flirt_coins_button).performClick();
		assertEquals(0, next(gift, InAppBillingActivity.class).getIntent().getIntExtra("PURCHASE_TYPE", -1));

		credits.findViewById(R.id.vip_star_button).performClick();
		CreditsVipStarActivity vip = next(credits, CreditsVipStarActivity.class);
		// The VIP screen leads to BecomeFlirtStar rather than to billing.
		vip.findViewById(R.id.CreditsVipStarBeNextVipStar).performClick();
		next(vip, BecomeFlirtStar.class);
	}

	@Test
	public void inviteFacebookFriends() {
		installMarket();
		startApp();
		InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class,
				new Intent(app, InAppBillingActivity.class).putExtra("PURCHASE_TYPE", 0)).setup().get();
		billing.findViewById(R.id.InAppBillingInviteFriendsButton).performClick();
		FBPickerActivity picker = next(billing, FBPickerActivity.class);
		// The picker's Done button sends the invites, and the server's reply text is shown in a
		// dialog.
		viewWithText(picker.findViewById(R.id.picker_fragment), "Done").performClick();
		waitFor("the server's message", () -> dialogText().contains("2 friends invited"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(picker.isFinishing());
		// The server must receive StandInSettings.friendIds as the facebookIds of the first
		// invite.
		assertEquals(StandInSettings.friendIds, server.invites().get(0).get("facebookIds"));
	}

	@Test
	public void shareAReceivedGiftOnFacebook() {
		server.creditCoins(giulia, 5);
		// Giulia gets 5 coins and sends bundle 1 to paolo through the server, so the gift is
		// waiting when his conversation opens.
		server.request(giuliaToken, "POST", "SEND_GIFT", "{\"absoluteProfileId\":\"" + me + "\",\"bundleId\":1}");
		startApp();
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, new Intent(app, ConversationActivity.class)
				.putExtra("absoluteProfileId", giulia).putExtra("interlocutorNick", "giulia")).setup().get();
		// The Facebook control in the received gift bubble must exist and be visible before the
		// bubble is tapped.
		waitFor("the gift bubble", () -> conv.findViewById(R.id.ReceivedMessageFacebook) != null
				&& conv.findViewById(R.id.ReceivedMessageFacebook).getVisibility() == View.VISIBLE);
		conv.findViewById(R.id.ReceivedMessageBaloonLinearLayout).performClick();
		FacebookFeedActivity feed = next(conv, FacebookFeedActivity.class);
		// The feed activity is expected to finish on its own once its dialog completes.
		waitFor("the feed dialog to complete", feed::isFinishing);
	}
}
