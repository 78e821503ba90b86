/*
 * Drives the app's account flows end to end under Robolectric against the backend server that
 * AppTestCase starts. The flows covered are launch, registration, Facebook sign-up, login, stored
 * and boot-time login, session renewal, password recovery, logout, account deletion and the
 * upgrade prompt. A test seeds the server with registerProfile, opens screens with startApp or
 * next, clicks views and dialog buttons, and hands each finished screen's result back with back,
 * child first. The app loads on its own threads, so checks on the grid, toasts, dialogs and stored
 * session go through waitFor, which idles the main looper until the condition holds. Assertions
 * look at the app's preferences and WebSettings profile id and at the accounts the server holds.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Account;

import com.facebook.StandInSettings;
import com.priverex.android.profile.MyProfileWithCoinsV3Activity;
import com.priverex.android.profile.SettingsActivity;
import com.priverex.android.registration.AdvancedDetailsActivity;
import com.priverex.android.registration.LocalizeActivity;
import com.priverex.android.registration.LoginFormActivity;
import com.priverex.android.registration.RegistrationFormActivity;
import com.priverex.android.registration.RegistrationMainActivity;

public class AccountJobsTest extends AppTestCase {

	@Test
	public void appStartShowsTheFirstPageOfPeopleNearby() {
		// anna is a woman seeking men, 0.001 degrees north of the device; bruno is a man seeking
		// women, 0.001 degrees east. Both are registered before startApp so the first page can
		// hold them.
		server.registerProfile("anna", "secret1", "F", "M", 25, LAT + 0.001, LON);
		server.registerProfile("bruno", "secret2", "M", "F", 30, LAT, LON + 0.001);
		MainActivity main = startApp();
		// Only anna is waited for; the bruno check that follows needs no wait only if both arrive
		// with the same page.
		waitFor("the registered people on the grid", () -> allText(main.findViewById(R.id.ProfilesGridView)).contains("anna"));
		assertTrue(allText(main.findViewById(R.id.ProfilesGridView)).contains("bruno"));
	}

	@Test
	public void aNewUserIsAskedToRegisterAndOkOpensTheRegistrationScreen() {
		MainActivity main = startApp();
		// With no profile id the app is anonymous, which makes the profile tab show the
		// registration prompt.
		assertNull(WebSettings.getWebSettings().absoluteProfileId);
		RegistrationMainActivity reg = prompt(main);
		assertNotNull(reg.findViewById(R.id.RegisterNowBtn));
	}

	@Test
	public void registerANewAccountFromTheGrid() {
		people();
		MainActivity main = startApp();
		RegistrationMainActivity reg = prompt(main);
		reg.findViewById(R.id.RegisterNowBtn).performClick();
		RegistrationFormActivity form = next(reg, RegistrationFormActivity.class);
		String place = fillIn(form, "newbie", "newbie@mail.other");
		form.findViewById(R.id.RegisterBtn).performClick();
		assertEquals(form.getString(R.string.alert_mail_not_equal), message(latestDialog()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(server.accountByNickname("newbie"));
		type(form, R.id.myemailConfirmTextView, "newbie@mail.example");
		form.findViewById(R.id.RegisterBtn).performClick();
		// The register request runs off the main thread, so the test waits until the form has
		// asked for its next screen.
		waitFor("the advanced details", () -> shadowOf(form).peekNextStartedActivity() != null);
		AdvancedDetailsActivity details = next(form, AdvancedDetailsActivity.class);

		// Saving with nothing chosen shows the completion message, and OK keeps the details screen
		// open.
		details.findViewById(R.id.SaveBtn).performClick();
		assertEquals(details.getString(R.string.complete_profilation_message), message(latestDialog()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(details.isFinishing());
		// Eleven views, all cast to Spinner, are each set to index 1; the eyes check further down
		// confirms such a choice reached the server as a positive value.
		for (int id : new int[] { R.id.eyes_color_spinner, R.id.hair_color_spinner, R.id.height_spinner, R.id.your_relationship_edit_view,
				R.id.i_want_edit_view, R.id.i_dont_want_edit_view, R.id.wouldnt_rule_out_edit_view, R.id.favourite_books_edit_view,
				R.id.favourite_films_edit_view, R.id.favourite_music_edit_view, R.id.favourite_food_edit_view })
			((Spinner) details.findViewById(id)).setSelection(1);
		details.findViewById(R.id.SaveBtn).performClick();
		// Results go back child first, so each parent's result handling runs in the order Android
		// would run it.
		back(details, form);
		back(form, reg);
		back(reg, main);

		Account a = server.accountByNickname("newbie");
		assertEquals("newbie@mail.example", a.email);
		assertEquals("M", a.gender);
		assertEquals("F", a.targetGender);
		// The place text has the form "town,…", and the server's city must be the part before the
		// first comma.
		assertTrue(place.startsWith(a.city + ","));
		assertTrue(a.otherInfo.get("eyes") > 0);
		assertEquals(a.id, WebSettings.getWebSettings().absoluteProfileId);
		// A man seeking women should see anna and not bruno once registered.
		waitFor("the grid of the new user", () -> womenOnly(main));
		assertEquals("What are you doing?", message(latestDialog()));
		// The completion bonus is 10 coins, and the toast text is the bonus string formatted with
		// that same 10.
		assertEquals(10, a.coins);
		String bonus = String.format(main.getString(R.string.congratulation_profilation_completed), 10);
		waitFor("the bonus toast", () -> latestToast() != null && latestToast().contains(bonus));
		assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingTheDetailsWithBackStillEndsRegisteredOnTheGrid() {
		people();
		MainActivity main = startApp();
		RegistrationMainActivity reg = prompt(main);
		reg.findViewById(R.id.RegisterNowBtn).performClick();
		RegistrationFormActivity form = next(reg, RegistrationFormActivity.class);
		fillIn(form, "newbie", "newbie@mail.example");
		form.findViewById(R.id.RegisterBtn).performClick();
		waitFor("the advanced details", () -> shadowOf(form).peekNextStartedActivity() != null);
		AdvancedDetailsActivity details = next(form, AdvancedDetailsActivity.class);
		// A full back press is a down event followed by an up event; the screen must stay and ask
		// again.
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(details.isFinishing());
		assertEquals(details.getString(R.string.complete_profilation_message), message(latestDialog()));
		// Choosing the negative button still finishes the chain, and the account made by Register
		// stays logged in.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		back(details, form);
		back(form, reg);
		back(reg, main);
		assertEquals(server.accountByNickname("newbie").id, WebSettings.getWebSettings().absoluteProfileId);
		waitFor("the grid of the new user", () -> womenOnly(main));
		assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Fills the form in as a man looking for women, born 17 May 1998, where the device is; returns that place. */
	private String fillIn(RegistrationFormActivity form, String nick, String confirmMail) {
		type(form, R.id.NicknameTextView, nick);
		type(form, R.id.myemailTextView, nick + "@mail.example");
		type(form, R.id.myemailConfirmTextView, confirmMail);
		type(form, R.id.myPasswordEditText, "pw9");
		type(form, R.id.ConfirmPasswordEditText, "pw9");
		((CheckBox) form.findViewById(R.id.CheckBox01)).setChecked(true);
		form.findViewById(R.id.BirthdayButton).performClick();
		DatePickerDialog date = (DatePickerDialog) latestDialog();
		// DatePicker months are zero-based, so 4 is May.
		date.updateDate(1998, 4, 17);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		form.findViewById(R.id.fromBtn).performClick();
		LocalizeActivity where = next(form, LocalizeActivity.class);
		where.findViewById(R.id.localizeMeBtn).performClick();
		// The place field is found by type, taking the first AutoCompleteTextView in the window.
		AutoCompleteTextView place = viewsOf(where.getWindow().getDecorView(), AutoCompleteTextView.class).get(0);
		// The localize button fills in the place for the location AppTestCase simulated; a comma
		// shows the town has been resolved.
		waitFor("the town of the device's place", () -> place.getText().toString().contains(","));
		where.findViewById(R.id.locationConfirmBtn).performClick();
		back(where, form);
		// After the result comes back, the form's from button must show the same place.
		assertEquals(place.getText().toString(), ((TextView) form.findViewById(R.id.fromBtn)).getText().toString());
		return place.getText().toString();
	}

	@Test
	public void signUpWithFacebookOpensTheFormWithTheFacebookAccount() {
		// The registration screen is built directly, without the grid, so no prompt is involved.
		RegistrationMainActivity reg = Robolectric.buildActivity(RegistrationMainActivity.class).setup().get();
		reg.findViewById(R.id.login_button).performClick();
		waitFor("the registration form", () -> shadowOf(reg).peekNextStartedActivity() != null);
		RegistrationFormActivity form = next(reg, RegistrationFormActivity.class);
		assertEquals(StandInSettings.accessToken, form.getIntent().getStringExtra("with_facebook_token"));
		assertEquals(StandInSettings.userId, form.getIntent().getStringExtra("with_facebook_user_id"));
		// The Facebook user id is also stored in preferences under fbUserId.
		assertEquals(StandInSettings.userId, prefs().getString("fbUserId", null));
	}

	@Test
	public void logInShowsTheGridAsThatUserAndAWrongPasswordTheServersMessage() {
		people();
		String me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		MainActivity main = startApp();
		RegistrationMainActivity reg = prompt(main);
		reg.findViewById(R.id.LoginNowBtn).performClick();
		LoginFormActivity login = next(reg, LoginFormActivity.class);
		View button = login.findViewById(R.id.LoginButton);
		// The login button stays unclickable until both the nickname and the password fields have
		// text.
		assertFalse(button.isClickable());
		type(login, R.id.LoginEditView01, "marco");
		assertFalse(button.isClickable());
		type(login, R.id.LoginEditView02, "wrong");
		assertTrue(button.isClickable());
		button.performClick();
		// The message is polled rather than asserted because the login reply arrives
		// asynchronously.
		waitFor("the server's message", () -> "Wrong nickname or password".equals(message(latestDialog())));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(login.isFinishing());
		assertNull(WebSettings.getWebSettings().absoluteProfileId);

		type(login, R.id.LoginEditView02, "pw1");
		button.performClick();
		back(login, reg);
		back(reg, main);
		assertEquals(me, WebSettings.getWebSettings().absoluteProfileId);
		// A successful login stores the nickname under LOGIN.
		assertEquals("marco", prefs().getString("LOGIN", null));
		waitFor("the grid as marco", () -> womenOnly(main));
	}

	@Test
	public void storedLoginLogsInOnTheNextLaunchAndAfterBoot() {
		people();
		String me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		MainActivity main = loggedIn(me);
		waitFor("the grid as marco", () -> womenOnly(main));

		// Clearing the profile id makes the boot path log in again from the stored LOGIN and
		// PASSWORD.
		WebSettings.getWebSettings().absoluteProfileId = null;
		// The empty loop drains the services already queued, so the wait below sees only those
		// started after the boot broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		new PriveRexServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A one-element array lets the lambda keep the service intent it found.
		Intent[] service = new Intent[1];
		waitFor("the notification service after the boot login", () -> (service[0] = shadowOf(app).getNextStartedService()) != null
				&& PriveRexService.class.getName().equals(service[0].getComponent().getClassName()));
		// The command extra must be 8; 0 is only the default for a missing extra.
		assertEquals(8, service[0].getIntExtra("priverex_service_command", 0));
		assertEquals(me, WebSettings.getWebSettings().absoluteProfileId);
	}

	@Test
	public void anExpiredSessionLogsInAgain() {
		String me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		MainActivity main = loggedIn(me);
		String first = prefs().getString("SESSIONTOKEN", null);
		// An expiry time in the past makes the next request log in again; the old token is kept
		// for comparison.
		prefs().edit().putString("SESSION_TOKEN_TIME_EXPIRING", "2000-01-01T00:00:00Z").commit();
		main.findViewById(R.id.ProfileBtn).performClick();
		next(main, MyProfileWithCoinsV3Activity.class);
		// first is the default, so a missing token counts as unchanged.
		waitFor("a new login past X-Token-Expire", () -> !first.equals(prefs().getString("SESSIONTOKEN", first)));

		String second = prefs().getString("SESSIONTOKEN", null);
		// Logging the session out on the server makes the app's next request get a reply that
		// needs a fresh login.
		server.request(second, "GET", "LOG_OUT", null);
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity profile = next(main, MyProfileWithCoinsV3Activity.class);
		waitFor("a new login after the redo-auth reply", () -> !second.equals(prefs().getString("SESSIONTOKEN", second)));
		// The renewed token must work on the server, not just differ from the old one.
		assertTrue(server.request(prefs().getString("SESSIONTOKEN", null), "GET", "REFRESH_PROFILE", null).contains("marco"));
		assertTrue(allText(profile.getWindow().getDecorView()).contains("marco"));
	}

	@Test
	public void forgotPasswordOpensTheRecoveryPage() {
		LoginFormActivity login = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
		login.findViewById(R.id.ForgotPwdTextView).performClick();
		WebActivity web = next(login, WebActivity.class);
		// The web view must load the recovery page with the device id as a query parameter.
		String url = shadowOf((WebView) web.findViewById(R.id.ContentWebView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://www.dating-service.example/recover_pwd?deviceId="));
	}

	@Test
	public void logOutFromMyProfileMakesTheGridAnonymous() {
		people();
		String me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		MainActivity main = loggedIn(me);
		// The token is read before logout so it can be checked against the server afterwards.
		String token = prefs().getString("SESSIONTOKEN", null);
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity profile = next(main, MyProfileWithCoinsV3Activity.class);
		profile.findViewById(R.id.my_profile_with_coin_logout_button).performClick();
		assertEquals(profile.getString(R.string.are_you_sure), message(latestDialog()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		back(profile, main);
		assertNull(WebSettings.getWebSettings().absoluteProfileId);
		assertNull(prefs().getString("LOGIN", null));
		// Logout leaves an empty session token rather than removing the key, so the null default
		// is not returned.
		assertEquals("", prefs().getString("SESSIONTOKEN", null));
		assertTrue(server.request(token, "GET", "REFRESH_PROFILE", null).contains("\"status\":200"));
		boolean unregistered = false;
		// Every started service is drained and the flags are ORed, so any one intent with the
		// unregistered extra is enough.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;)
			unregistered |= s.hasExtra("unregistered");
		assertTrue(unregistered);
		// The anonymous grid has no gender filter, so bruno shows up again.
		waitFor("the anonymous grid", () -> allText(main.findViewById(R.id.ProfilesGridView)).contains("bruno"));
	}

	@Test
	public void deleteTheAccountFromSettingsThenLoggingInWithItFails() {
		people();
		String me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		MainActivity main = loggedIn(me);
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity profile = next(main, MyProfileWithCoinsV3Activity.class);
		profile.findViewById(R.id.my_profile_with_coin_settingsBtn).performClick();
		SettingsActivity settings = next(profile, SettingsActivity.class);
		settings.findViewById(R.id.deleteAccountBtn).performClick();
		assertEquals(settings.getString(R.string.alert_delete_profile), message(latestDialog()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		back(settings, profile);
		back(profile, main);
		assertTrue(server.account(me).deleted);
		assertNull(WebSettings.getWebSettings().absoluteProfileId);
		assertNull(prefs().getString("LOGIN", null));
		waitFor("the anonymous grid", () -> allText(main.findViewById(R.id.ProfilesGridView)).contains("bruno"));

		LoginFormActivity login = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
		type(login, R.id.LoginEditView01, "marco");
		type(login, R.id.LoginEditView02, "pw1");
		login.findViewById(R.id.LoginButton).performClick();
		// Logging in with a deleted account gets the same reply as a wrong password.
		waitFor("the server's message", () -> "Wrong nickname or password".equals(message(latestDialog())));
		assertNull(WebSettings.getWebSettings().absoluteProfileId);
	}

	@Test
	public void upgradePromptSuggestedIsDismissibleAndNeededClosesTheAppOnCancel() {
		server.setUpgradeNeeded("SUGGESTED");
		MainActivity main = startApp();
		AlertDialog suggested = (AlertDialog) latestDialog();
		assertEquals("A new version is available.", message(suggested));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(suggested.isShowing());
		assertFalse(main.isFinishing());

		server.setUpgradeNeeded("NEEDED");
		// A second launch builds a new MainActivity; latestDialog then returns its prompt, the
		// newest dialog.
		MainActivity again = startApp();
		AlertDialog needed = (AlertDialog) latestDialog();
		assertEquals("A new version is available.", message(needed));
		// When an upgrade is needed the negative button is hidden, and back is the only way to
		// dismiss the dialog; it closes the app.
		assertEquals(View.GONE, needed.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		needed.onBackPressed();
		waitFor("the app to close", again::isFinishing);
	}

	private static void people() {
		// The same pair as the first test: a woman seeking men and a man seeking women near the
		// device.
		server.registerProfile("anna", "secret1", "F", "M", 25, LAT + 0.001, LON);
		server.registerProfile("bruno", "secret2", "M", "F", 30, LAT, LON + 0.001);
	}

	/** Starts the app with the login an earlier session stored and waits for that login. */
	private MainActivity loggedIn(String me) {
		// The login is written with commit, which is synchronous, so it is on disk before startApp
		// reads it; false is also stored under TIPS followed by the profile id.
		Account a = server.account(me);
		prefs().edit().putString("LOGIN", a.nickname).putString("PASSWORD", a.password).putBoolean("TIPS" + me, false).commit();
		MainActivity main = startApp();
		waitFor("the stored login", () -> me.equals(WebSettings.getWebSettings().absoluteProfileId));
		return main;
	}

	/** An anonymous user's tab button: the registration prompt, then OK. */
	private RegistrationMainActivity prompt(MainActivity main) {
		// For an anonymous user the profile tab opens the registration prompt, and OK starts the
		// registration screen.
		main.findViewById(R.id.ProfileBtn).performClick();
		assertEquals(main.getString(R.string.register_main_message), message(latestDialog()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return next(main, RegistrationMainActivity.class);
	}

	/** The grid of a man looking for women: anna, not bruno. */
	private static boolean womenOnly(MainActivity main) {
		// bruno is excluded because a man seeking women must not see another man looking for
		// women.
		String grid = allText(main.findViewById(R.id.ProfilesGridView));
		return grid.contains("anna") && !grid.contains("bruno");
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; the tests assert the LOGIN, SESSIONTOKEN and fbUserId
		// values the app writes to this file.
		return app.getSharedPreferences("FlirtMapPref", 0);
	}

	/**
	 * setText fires the field's text watchers, which is how the login button's clickable state
	 * follows the typing.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns null for anything other than a showing AlertDialog with a message, so
	 * constant.equals(message(...)) inside waitFor is null-safe, while assertEquals against a null
	 * result fails.
	 */
	private static String message(Dialog d) {
		return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
				? shadowOf((AlertDialog) d).getMessage().toString() : null;
	}
}
