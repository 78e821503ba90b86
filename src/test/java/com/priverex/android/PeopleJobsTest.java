/*
 * Exercises browsing and acting on other people under Robolectric against the test server: the
 * paged profile grid, the friends list, basic and advanced search, profile pages with cover-flow
 * swiping, details, galleries, the VIP banner, and following, flirts, blocking and abuse reports.
 * registerMe stores marco's login before each test. loggedIn then starts the app and waits until
 * that login, a non-empty grid and a hidden progress bar are all seen. The grid helpers rebuild
 * each adapter row with getView and search its text or child views, so header, footer and
 * off-screen rows count too. The menu helper builds the options menu, prepares it, then selects an
 * item.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import com.priverex.android.messages.ReportAbuseActivity;
import com.priverex.android.profile.CoverFlow;
import com.priverex.android.profile.GalleryActivity;
import com.priverex.android.profile.ProfileActivity;
import com.priverex.android.profile.ProfileDetailsActivity;
import com.priverex.android.registration.LocalizeActivity;

public class PeopleJobsTest extends AppTestCase {

	/**
	 * Profile id of marco, the logged-in user, set anew before each test.
	 */
	private String me;

	/** The test user, with the login an earlier session stored. */
	@Before
	public void registerMe() {
		me = server.registerProfile("marco", "pw1", "M", "F", 30, LAT, LON);
		// The TIPS key includes the profile id, so the false value applies only to marco.
		app.getSharedPreferences("FlirtMapPref", 0).edit().putString("LOGIN", "marco").putString("PASSWORD", "pw1")
				.putBoolean("TIPS" + me, false).commit();
	}

	private MainActivity loggedIn() {
		MainActivity main = startApp();
		// All three must hold: the id in WebSettings shows the login finished, a count above zero
		// shows rows, and the progress bar not being visible shows loading ended.
		waitFor("the login and the grid", () -> me.equals(WebSettings.getWebSettings().absoluteProfileId) && grid(main).getCount() > 0
				&& main.findViewById(R.id.ProfilesProgresLinearLayout).getVisibility() != View.VISIBLE);
		return main;
	}

	private static ListView grid(MainActivity main) {
		return (ListView) main.findViewById(R.id.ProfilesGridView);
	}

	/** What the grid shows when scrolled through, header and footer rows included. */
	private static String gridText(MainActivity main) {
		ListView g = grid(main);
		// Going through the adapter instead of the laid-out children also reaches rows that are
		// not on screen.
		ListAdapter a = g.getAdapter();
		StringBuilder sb = new StringBuilder();
		// A fresh row is requested for each position, with no view to recycle, so the result never
		// depends on what is currently displayed.
		for (int i = 0; i < a.getCount(); i++)
			sb.append(allText(a.getView(i, null, g)));
		return sb.toString();
	}

	/** The row view of the grid holding the given view id (a header or footer button). */
	private static View gridView(MainActivity main, int id) {
		ListView g = grid(main);
		ListAdapter a = g.getAdapter();
		// The first row holding the id with VISIBLE wins; rows that contain the id but hide it are
		// skipped, so null means no row shows it.
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, g).findViewById(id);
			if (v != null && v.getVisibility() == View.VISIBLE)
				return v;
		}
		return null;
	}

	/** The grid cell of the person with this nickname. */
	private static View cell(MainActivity main, String nick) {
		ListView g = grid(main);
		ListAdapter a = g.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			for (int c : new int[] { R.id.profile_icon0, R.id.profile_icon1, R.id.profile_icon2 }) {
				View cell = a.getView(i, null, g).findViewById(c);
				if (cell != null && cell.getVisibility() == View.VISIBLE
						&& nick.equals(((TextView) cell.findViewById(R.id.ProfileNickTextView)).getText().toString()))
					return cell;
			}
		throw new AssertionError(nick + " is not on the grid: " + gridText(main));
	}

	/** Taps the photo of the person with this nickname on the grid. */
	private static void tapProfile(MainActivity main, String nick) {
		cell(main, nick).findViewById(R.id.ProfileImageView).performClick();
	}

	/** Opens the options menu as Android does and picks the item, which must be shown and enabled. */
	private static boolean menu(Activity a, int id) {
		// A new RoboMenu on each call, so the items reflect the activity's current state.
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// A false result from onPrepareOptionsMenu means Android would show no menu at all.
		if (!a.onPrepareOptionsMenu(m))
			throw new AssertionError("no menu on " + a.getClass().getSimpleName());
		MenuItem item = m.findItem(id);
		// A hidden or disabled item fails here, with its resource name in the message.
		assertTrue(a.getResources().getResourceEntryName(id) + " shown", item.isVisible() && item.isEnabled());
		// Returns the handler's result; anonymousGridHasNoVipHeaderAndMenusAskToRegister expects
		// false when a register prompt appears instead.
		return a.onOptionsItemSelected(item);
	}

	private static boolean menuShows(Activity a, int id) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// Unlike menu, the prepare result is ignored and the item's visibility is read even when
		// no menu would show.
		a.onPrepareOptionsMenu(m);
		return m.findItem(id).isVisible();
	}

	private static String dialogMessage() {
		// Works only for AlertDialogs; the cast fails on other dialog types.
		return shadowOf((AlertDialog) latestDialog()).getMessage().toString();
	}

	private static void waitToast(String text) {
		// The null check comes first because latestToast can be null before any toast appears.
		waitFor("the toast " + text, () -> latestToast() != null && latestToast().contains(text));
	}

	private ProfileActivity openProfile(MainActivity main, String nick) {
		tapProfile(main, nick);
		ProfileActivity p = next(main, ProfileActivity.class);
		// The profile page counts as ready once the cover flow has a selected profile.
		waitFor("the cover flow", () -> ((CoverFlow) p.findViewById(R.id.swiper)).getSelectedItem() != null);
		return p;
	}

	private ProfileDetailsActivity openDetails(MainActivity main, String nick) {
		ProfileActivity p = openProfile(main, nick);
		menu(p, R.id.DetailsItem);
		ProfileDetailsActivity d = next(p, ProfileDetailsActivity.class);
		// The nickname fills in after a load, so it is waited on before the details are returned.
		waitFor("the details of " + nick, () -> allText(d.findViewById(R.id.profile_nicknameTextView)).contains(nick));
		return d;
	}

	@Test
	public void browseTheGridPageByPage() {
		// Profiles are spread outward from girl0; page one must end at girl89 and page two start
		// at girl90, so a page holds 90 and page two gets girl90 to girl94.
		for (int i = 0; i < 95; i++)
			server.registerProfile("girl" + i, "pw", "F", "M", 25, LAT + i * 0.0001, LON);
		MainActivity main = loggedIn();
		String page0 = gridText(main);
		assertTrue(page0.contains("girl0\n") && page0.contains("girl89\n") && !page0.contains("girl90"));
		assertNotNull("the become-VIP header", gridView(main, R.id.BeAFlistarToo));
		// Page one shows the VIP header and a Down button but no Up button.
		assertEquals(null, gridView(main, R.id.UpImageButton));
		gridView(main, R.id.DownImageButton).performClick();
		waitFor("page 2", () -> gridText(main).contains("girl90"));
		assertFalse(gridText(main).contains("girl0\n"));
		// The last page offers no Down button.
		assertEquals(null, gridView(main, R.id.DownImageButton));
		gridView(main, R.id.UpImageButton).performClick();
		waitFor("page 1 again", () -> gridText(main).contains("girl0\n"));
	}

	@Test
	public void twoFullPagesOfTheGridOfferNoThirdOne() {
		// 180 profiles fill exactly two pages of 90, so page two ends at girl179 and must offer no
		// third page.
		for (int i = 0; i < 180; i++)
			server.registerProfile("girl" + i, "pw", "F", "M", 25, LAT + i * 0.0001, LON);
		MainActivity main = loggedIn();
		gridView(main, R.id.DownImageButton).performClick();
		waitFor("page 2", () -> gridText(main).contains("girl179"));
		assertEquals(null, gridView(main, R.id.DownImageButton));
	}

	@Test
	public void anonymousGridHasNoVipHeaderAndMenusAskToRegister() {
		server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		// Removing the stored login makes the app start anonymously.
		app.getSharedPreferences("FlirtMapPref", 0).edit().remove("LOGIN").remove("PASSWORD").commit();
		MainActivity main = startApp();
		waitFor("anna on the grid", () -> gridText(main).contains("anna"));
		assertEquals(null, gridView(main, R.id.BeAFlistarToo));
		// my_flirt is shown and enabled, yet selecting it returns false and prompts registration
		// instead.
		assertFalse(menu(main, R.id.my_flirt));
		assertEquals(main.getString(R.string.register_main_message), dialogMessage());
	}

	@Test
	public void myFlirtsShowsTheFriendsGrid() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		server.registerProfile("bea", "pw", "F", "M", 26, LAT, LON);
		MainActivity main = loggedIn();
		// Anna is added as a friend on the server after the grid has loaded, so only a fresh fetch
		// by my_flirt can show her.
		server.request(server.login("marco", "pw1"), "PUT", "DO_PROFILE", "{\"action\":\"ADD\",\"absoluteProfileId\":\"" + anna + "\"}");
		menu(main, R.id.my_flirt);
		waitFor("the flirts grid", () -> gridText(main).contains("anna"));
		assertFalse(gridText(main).contains("bea"));
		menu(main, R.id.all_profile);
		waitFor("everyone again", () -> gridText(main).contains("bea"));
	}

	@Test
	public void basicSearchNarrowsTheGrid() {
		server.registerProfile("near", "pw", "F", "M", 29, LAT, LON);
		// After the age bar is set below, the count must be 1: near, aged 29, stays and far, aged
		// 20, drops out.
		server.registerProfile("far", "pw", "F", "M", 20, LAT, LON);
		MainActivity main = loggedIn();
		assertTrue(gridText(main).contains("far"));
		menu(main, R.id.search_profile);
		SearchActivity s = next(main, SearchActivity.class);
		SeekBar age = (SeekBar) s.findViewById(R.id.AgeSeekBar);
		age.setProgress(2);
		// setProgress does not call onStopTrackingTouch, so it is called directly to trigger the
		// recount.
		s.onStopTrackingTouch(age);
		TextView count = (TextView) s.findViewById(R.id.profilesCountTextView);
		waitFor("the count", () -> count.getText().toString().equals("1 " + s.getString(R.string.people_found)));
		s.findViewById(R.id.searchNowButton).performClick();
		// Back on the main screen, the grid must now show only the narrowed result.
		back(s, main);
		waitFor("the narrowed grid", () -> gridText(main).contains("near") && !gridText(main).contains("far"));
	}

	@Test
	public void theSearchScreenOpenedOfflineResumesOnceTheConnectionIsBack() {
		server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network types whose info is removed so the device looks offline; the original infos are
		// kept to be put back later.
		int[] types = { 6, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		NetworkInfo[] online = new NetworkInfo[types.length];
		for (int i = 0; i < types.length; i++) {
			online[i] = cm.getNetworkInfo(types[i]);
			shadowOf(cm).setNetworkInfo(types[i], null);
		}
		main.onSearchRequested();
		// The started intent is built into a controller by hand so the test can later pause,
		// resume and destroy the screen.
		ActivityController<SearchActivity> s = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Opened offline, the search screen shows the need-connection dialog.
		assertEquals(main.getString(R.string.need_WIFI_or_data_connection), dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < types.length; i++)
			shadowOf(cm).setNetworkInfo(types[i], online[i]);
		// A pause and resume with the connection back must not finish the screen.
		s.pause().resume();
		assertFalse(s.get().isFinishing());
		s.pause().stop().destroy();
	}

	@Test
	public void advancedSearchNeedsASubscription() {
		server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		main.onSearchRequested();
		SearchActivity s = next(main, SearchActivity.class);
		// Without a subscription, advanced search shows a message and starts no activity.
		s.findViewById(R.id.advanced_search).performClick();
		assertEquals(s.getString(R.string.buy_subscription_for_advanced_search), dialogMessage());
		assertEquals(null, shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void advancedSearchWithASubscriptionShowsMatches() {
		// young and taurus are both 22, so only the birthdates set below can separate them; the
		// sign filter keeps young and drops taurus.
		server.registerProfile("young", "pw", "F", "M", 22, LAT + 0.01, LON);
		server.registerProfile("taurus", "pw", "F", "M", 22, LAT + 0.01, LON);
		server.registerProfile("older", "pw", "F", "M", 45, LAT + 0.01, LON);
		born("young", "1999-06-05");
		born("taurus", "1999-05-05");
		// A 30-day subscription unlocks advanced search.
		server.giveSubscription(me, 30);
		MainActivity main = loggedIn();
		menu(main, R.id.search_profile);
		SearchActivity s = next(main, SearchActivity.class);
		s.findViewById(R.id.advanced_search).performClick();
		AdvancedSearchActivity adv = next(s, AdvancedSearchActivity.class);
		adv.findViewById(R.id.select_city_button).performClick();
		LocalizeActivity loc = next(adv, LocalizeActivity.class);
		EditText town = viewsOf(loc.findViewById(R.id.autoCompleteFrameLayout), EditText.class).get(0);
		// Typing Mil fetches town suggestions asynchronously; the completed suggestion must put
		// Milano on the city button.
		town.setText("Mil");
		android.widget.AutoCompleteTextView ac = (android.widget.AutoCompleteTextView) town;
		waitFor("the town suggestions", () -> ac.getAdapter().getCount() > 0);
		ac.performCompletion();
		loc.findViewById(R.id.locationConfirmBtn).performClick();
		back(loc, adv);
		assertTrue(((TextView) adv.findViewById(R.id.select_city_button)).getText().toString().contains("Milano"));
		((android.widget.Spinner) adv.findViewById(R.id.search_max_age_spinner)).setSelection(30 - 17);
		((android.widget.Spinner) adv.findViewById(R.id.search_zodiac_sign_spinner)).setSelection(3); // Gemini
		// With the city, max age and sign chosen, going back through both screens carries the
		// search to the grid, where older must drop out by age and taurus by sign.
		adv.findViewById(R.id.advanced_search_go_button).performClick();
		back(adv, s);
		back(s, main);
		waitFor("the matches", () -> gridText(main).contains("young"));
		assertFalse(gridText(main).contains("older"));
		assertFalse(gridText(main).contains("taurus"));
	}

	/** The person's own birthdate change, as her app sends it. */
	private static void born(String nick, String date) {
		// The birthdate is sent with a noon UTC time through the person's own login; noon keeps
		// the same calendar date in any zone within twelve hours of UTC.
		server.request(server.login(nick, "pw"), "POST", "UPDATE_PROFILE", "{\"birthdate\":\"" + date + "T12:00:00Z\"}");
	}

	@Test
	public void viewAProfileAndSwipeToTheNext() {
		server.registerProfile("anna", "pw", "F", "M", 25, LAT + 0.001, LON);
		server.registerProfile("bea", "pw", "F", "M", 26, LAT + 0.002, LON);
		MainActivity main = loggedIn();
		ProfileActivity p = openProfile(main, "anna");
		CoverFlow cf = (CoverFlow) p.findViewById(R.id.swiper);
		// The tapped profile, anna, is selected first; index 1 is bea, the next one out.
		assertEquals("anna", ((Profile) cf.getSelectedItem()).nickname);
		cf.setSelection(1);
		waitFor("bea after the swipe", () -> "bea".equals(((Profile) cf.getSelectedItem()).nickname));
		menu(p, R.id.DetailsItem);
		// Details follow the profile swiped to, so the started intent carries bea's id.
		assertEquals(server.accountByNickname("bea").id, shadowOf(p).getNextStartedActivity().getStringExtra("absoluteProfileId"));
	}

	@Test
	public void profileDetailsShowFeedbackAndGallery() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		server.addPhoto(anna, new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		String bea = server.registerProfile("bea", "pw", "F", "M", 25, LAT + 1, LON);
		// Bea's single vote of 1 gives anna one positive and zero negative.
		server.request(server.login("bea", "pw"), "POST", "Feedback/Vote", "{\"targetAbsoluteProfileId\":\"" + anna + "\",\"vote\":1}");
		MainActivity main = loggedIn();
		ProfileDetailsActivity d = openDetails(main, "anna");
		assertEquals("1", ((TextView) d.findViewById(R.id.PositiveTextView)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.NegativeTextView)).getText().toString().startsWith("0"));
		android.widget.AdapterView<?> strip = d.findViewById(R.id.profile_gallery);
		// One photo was added, so the strip shows a single item.
		waitFor("the gallery strip", () -> strip.getCount() == 1);
		// without gallery rights a photo offers the FlirtPass instead of opening the gallery
		strip.performItemClick(strip.getChildAt(0), 0, 0);
		waitFor("the FlirtPass offer", () -> latestDialog().isShowing() && allText(latestDialog().getWindow().getDecorView()).contains("FlirtPass"));
		assertEquals(null, shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void theMessageMarkAndAlertNameWhoWroteToMe() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT + 0.001, LON);
		String bea = server.registerProfile("bea", "pw", "F", "M", 26, LAT + 0.002, LON);
		server.registerProfile("bruno", "pw", "M", "F", 30, LAT, LON);
		server.request(server.login("bruno", "pw"), "POST", "Communication/Messages", "{\"absoluteProfileId\":\"" + anna + "\",\"text\":\"Ciao\"}");
		server.request(server.login("bea", "pw"), "POST", "Communication/Messages", "{\"absoluteProfileId\":\"" + me + "\",\"text\":\"Ciao\"}");
		MainActivity main = loggedIn();
		// Bruno wrote to anna, not to marco, so only bea's cell shows the unread mark.
		assertEquals(View.GONE, cell(main, "anna").findViewById(R.id.MessageUnreadImageView).getVisibility());
		assertEquals(View.VISIBLE, cell(main, "bea").findViewById(R.id.MessageUnreadImageView).getVisibility());
		ProfileActivity p = openProfile(main, "anna");
		((CoverFlow) p.findViewById(R.id.swiper)).setSelection(1);
		// Swiping to bea, who wrote to marco, raises the alert naming her; confirming it opens a
		// screen for her id.
		waitFor("bea's alert", () -> latestDialog().isShowing()
				&& String.format(p.getString(R.string.alert_user_send_you_message), "bea").equals(dialogMessage()));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(bea, shadowOf(p).getNextStartedActivity().getStringExtra("absoluteProfileId"));
	}

	@Test
	public void someonesGalleryNeedsGalleryRightsThenShowsThePhotos() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		server.addPhoto(anna, new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		server.registerProfile("bea", "pw", "F", "M", 26, LAT, LON);
		MainActivity main = loggedIn();
		ProfileActivity p = openProfile(main, "anna");
		// Without rights, the gallery item shows the buy message and starts nothing.
		menu(p, R.id.GalleryItem);
		assertEquals(p.getString(R.string.buy_subscription_for_gallery), dialogMessage());
		assertEquals(null, shadowOf(p).getNextStartedActivity());
		// The rights are read when the login refreshes the profile: a new launch logs in again.
		server.giveSubscription(me, 30);
		MainActivity again = startApp();
		// The second launch's login must refresh the gallery rights before anna's profile is
		// opened again.
		waitFor("the gallery rights", () -> MyProfile.getInstance().isGalleryVisible() && grid(again).getCount() > 0);
		ProfileActivity p2 = openProfile(again, "anna");
		menu(p2, R.id.GalleryItem);
		GalleryActivity g = next(p2, GalleryActivity.class);
		// myProfileOrNot false marks someone else's gallery; the true default would make this
		// fail.
		assertFalse(g.getIntent().getBooleanExtra("myProfileOrNot", true));
		waitFor("anna's photo", () -> ((CoverFlow) g.findViewById(R.id.gallerySwiper)).getCount() == 1);
		// An empty gallery offers its menu too, with no photo to act on.
		ProfileActivity p3 = openProfile(again, "bea");
		menu(p3, R.id.GalleryItem);
		GalleryActivity empty = next(p3, GalleryActivity.class);
		waitToast(empty.getString(R.string.gallery_empty));
		// Bea has no photos, so a toast says so and the report item in the gallery menu is not
		// handled.
		assertFalse(shadowOf(empty).clickMenuItem(R.id.itemRepAbuse));
	}

	@Test
	public void vipBannerOpensThatProfile() {
		String vip = server.registerProfile("star", "pw", "F", "M", 25, LAT + 0.5, LON);
		server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		server.creditCoins(vip, 1000);
		// Star spends from 1000 coins on bundle 7 to become VIP, which puts her in the grid
		// banner.
		server.request(server.login("star", "pw"), "POST", "BECOME_VIP", "{\"bundleId\":\"7\"}");
		MainActivity main = loggedIn();
		View photo = gridView(main, R.id.BeAFlistarTooPhoto);
		assertNotNull("the VIP banner", photo);
		photo.performClick();
		// The server counts the banner click before the profile opens.
		assertEquals(1, server.account(vip).vipClicks);
		ProfileActivity p = next(main, ProfileActivity.class);
		CoverFlow cf = (CoverFlow) p.findViewById(R.id.swiper);
		waitFor("the VIP's profile", () -> cf.getSelectedItem() != null);
		assertEquals("star", ((Profile) cf.getSelectedItem()).nickname);
	}

	@Test
	public void followAndUnfollow() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		ProfileActivity p = openProfile(main, "anna");
		// Following now needs a subscription, and the coin check later shows it costs 5 coins.
		server.setFollowRule(true, 5);
		refusedFollow(p, p.getString(R.string.buy_subscription), "Following needs a subscription");
		server.giveSubscription(me, 30);
		refusedFollow(p, p.getString(R.string.buy_coins), "Not enough coins");
		assertFalse(server.account(me).follows.contains(anna));
		server.creditCoins(me, 5);
		menu(p, R.id.RadarItem);
		assertEquals("Do you want to follow anna?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitToast("You now follow anna");
		// 5 coins credited and 0 left confirms that following costs the 5 set in the rule.
		assertEquals(0, server.account(me).coins);
		assertTrue(server.account(me).follows.contains(anna));
		menu(p, R.id.unradar);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitToast("You no longer follow anna");
		assertFalse(server.account(me).follows.contains(anna));
		// After unfollowing, the follow item is offered again.
		assertTrue(menuShows(p, R.id.RadarItem));
	}

	/** Picks follow, confirms, and waits for the buy dialog with this title and message. */
	private static void refusedFollow(Activity a, String title, String message) {
		menu(a, R.id.RadarItem);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Title and message must both match, since the two refusals share the same dialog form.
		waitFor("the buy dialog " + title, () -> latestDialog() instanceof AlertDialog
				&& title.equals(String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle())) && message.equals(dialogMessage()));
	}

	@Test
	public void addAndRemoveFlirt() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		ProfileDetailsActivity d = openDetails(main, "anna");
		// While DO_PROFILE is unreachable the add shows the try-again toast; null makes it
		// reachable again.
		server.setUnreachable("/DO_PROFILE");
		menu(d, R.id.add_user);
		waitToast(d.getString(R.string.failed_try_again_later));
		server.setUnreachable(null);
		menu(d, R.id.add_user);
		waitToast(String.format(d.getString(R.string.added_to_your_flirts), "anna"));
		assertTrue(server.account(me).flirts.contains(anna));
		assertTrue(menuShows(d, R.id.remove_user));
		// The local ProfilesHolder friend list is updated as well and holds anna alone.
		assertTrue(ProfilesHolder.getInstance().getFriends().toString(), ProfilesHolder.getInstance().getFriends().size() == 1);
		menu(d, R.id.remove_user);
		waitToast(d.getString(R.string.alert_user_removed));
		assertFalse(server.account(me).flirts.contains(anna));
		assertTrue(menuShows(d, R.id.add_user));
		// After the removal the friends list is empty, and my_flirt shows a toast saying so.
		menu(main, R.id.my_flirt);
		waitToast(main.getString(R.string.you_have_no_flirts));
	}

	@Test
	public void blockOffersAReportAndUnblock() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		ProfileDetailsActivity d = openDetails(main, "anna");
		menu(d, R.id.block_user);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the report offer", () -> latestDialog() instanceof AlertDialog && dialogMessage().contains("anna")
				&& dialogMessage().equals(String.format(d.getString(R.string.you_have_blocked_want_report_abuse), "anna")));
		assertTrue(server.account(me).blocks.contains(anna));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		ReportAbuseActivity r = next(d, ReportAbuseActivity.class);
		assertTrue(allText(r.getWindow().getDecorView()).contains("anna"));
		// The details menu now offers unblock in place of block.
		assertTrue(menuShows(d, R.id.unblock_user));
		menu(d, R.id.unblock_user);
		assertEquals("Do you want to unblock this user?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the unblock", () -> !server.account(me).blocks.contains(anna));
		waitFor("the block item back", () -> menuShows(d, R.id.block_user));
	}

	@Test
	public void reportAbuse() {
		String anna = server.registerProfile("anna", "pw", "F", "M", 25, LAT, LON);
		MainActivity main = loggedIn();
		ProfileDetailsActivity d = openDetails(main, "anna");
		menu(d, R.id.report_abuse);
		ReportAbuseActivity r = next(d, ReportAbuseActivity.class);
		java.util.List<RadioButton> types = viewsOf(r.findViewById(R.id.ReportAbuseRadioGroup), RadioButton.class);
		assertTrue(types.size() > 1);
		// The second report type is sent to the server as FAKE.
		types.get(1).performClick();
		((EditText) r.findViewById(R.id.ReportAbuseEditText)).setText("rude");
		r.findViewById(R.id.ReportAbuseButton).performClick();
		waitToast("Thank you, we will check");
		Map<String, Object> rep = server.abuseReports().get(0);
		assertEquals(Arrays.asList("FAKE", "rude", anna, "PROFILE"),
				Arrays.asList(rep.get("abuseType"), rep.get("reporterNote"), rep.get("reportedAbsoluteProfileId"), rep.get("referenceType")));
		menu(d, R.id.report_abuse);
		// A report sent with no type picked and no note arrives as GENERIC.
		next(d, ReportAbuseActivity.class).findViewById(R.id.ReportAbuseButton).performClick();
		waitFor("the second report", () -> server.abuseReports().size() == 2);
		assertEquals("GENERIC", server.abuseReports().get(1).get("abuseType"));
	}
}
