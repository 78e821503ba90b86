/*
 * Tests the map screen under Robolectric: people pins and their clusters, the flirt filter, place
 * search, the place page, flirt bombs and localizing a single profile. startLoggedIn registers the
 * user and five women at fixed offsets from LAT/LON and makes one of them VIP. It stores the
 * user's credentials and starts the app, waiting until WebSettings holds a profile id. startMap
 * then opens the map tab and waits for the pins. pins() reads MyMapView's overlays, at() compares
 * a point with a coordinate pair in whole microdegrees, and tap() turns a coordinate into a touch
 * at screen pixels. The search test swaps in MonzaGeocoder through @Config, so every place lookup
 * answers with MONZA.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import backend.BackendServer;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.priverex.android.maps.BaloonItemizedOverlay;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.maps.MyMapView;
import com.priverex.android.maps.PlaceActivity;
import com.priverex.android.profile.ProfileActivity;

public class MapJobsTest extends AppTestCase {

	/** Where the people stand; Bar Centrale, a place of the backend's catalogue, falls in anna's cluster. */
	private static final double[] ANNA = { LAT + 0.0005, LON + 0.0005 }, BICE = { LAT + 0.0007, LON + 0.0003 },
			CARLA = { LAT - 0.006, LON - 0.006 }, VERA = { LAT - 0.004, LON + 0.007 }, ELSA = { LAT + 0.03, LON },
			MONZA = { 45.5845, 9.2744 };
	/**
	 * Ids of the registered profiles, filled by startLoggedIn and used when checking who was
	 * reached or shown.
	 */
	private String me, anna, bice, carla, vera, elsa;

	/** The host's geocoder, asked for the picked suggestion (shown by its id: MyAdapter reads blanked keys): Monza. */
	@Implements(Geocoder.class)
	public static class MonzaGeocoder {
		/**
		 * Ignores the name and the maximum and always answers with a single Address at MONZA.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address a = new Address(Locale.ITALY);
			a.setLatitude(MONZA[0]);
			a.setLongitude(MONZA[1]);
			return Collections.singletonList(a);
		}
	}

	/** Registers me and the women around me (vera is VIP; carla and vera are not of my age), stores my login and starts the app, logged in. */
	private MainActivity startLoggedIn() {
		me = server.registerProfile("marco", "pw-marco", "M", "F", 30, LAT, LON);
		anna = woman("anna", ANNA);
		bice = woman("bice", BICE);
		// carla and vera are registered with ages 26 and 38, unlike the women created by woman()
		// at age 30.
		carla = server.registerProfile("carla", "pw", "F", "M", 26, CARLA[0], CARLA[1]);
		vera = server.registerProfile("vera", "pw", "F", "M", 38, VERA[0], VERA[1]);
		elsa = woman("elsa", ELSA);
		// Fifty coins are credited first so vera can buy the VIP bundle 7.
		server.creditCoins(vera, 50);
		server.request(server.login("vera", "pw"), "POST", "BECOME_VIP", "{\"bundleId\":7}");
		app.getSharedPreferences("FlirtMapPref", 0).edit().putString("LOGIN", "marco").putString("PASSWORD", "pw-marco").commit();
		MainActivity main = startApp();
		// The login counts as finished once the WebSettings singleton holds a profile id.
		waitFor("the login", () -> WebSettings.getWebSettings().absoluteProfileId != null);
		return main;
	}

	private static String woman(String nick, double[] at) {
		return server.registerProfile(nick, "pw", "F", "M", 30, at[0], at[1]);
	}

	/** From the people screen, the map tab; waits until the pins have their photos. */
	private MapsViewActivity startMap() {
		MainActivity main = startLoggedIn();
		main.findViewById(R.id.LocateBtn).performClick();
		MapsViewActivity map = next(main, MapsViewActivity.class);
		// The wait needs both pins and an invisible progress bar; pins alone could still be
		// waiting for their photos.
		waitFor("the pins with their photos", () -> !pins(map).isEmpty()
				&& map.findViewById(R.id.CountGeoProfilesProgressBar).getVisibility() == View.INVISIBLE);
		return map;
	}

	private static List<BaloonItemizedOverlay> pins(MapsViewActivity map) {
		List<BaloonItemizedOverlay> r = new ArrayList<BaloonItemizedOverlay>();
		// Every overlay is cast to BaloonItemizedOverlay, so any other overlay kind would throw
		// ClassCastException here.
		for (Overlay o : ((MyMapView) map.findViewById(R.id.mapview)).getOverlays())
			r.add((BaloonItemizedOverlay) o);
		return r;
	}

	private static boolean at(OverlayItem item, double[] where) {
		return at(item.getPoint(), where);
	}

	private static boolean at(GeoPoint p, double[] where) {
		// The comparison is exact on microdegrees truncated by the int cast, the same conversion
		// tap() uses to build its GeoPoint.
		return p.getLatitudeE6() == (int) (where[0] * 1E6) && p.getLongitudeE6() == (int) (where[1] * 1E6);
	}

	/** A finger tap on the map, just inside the pin that stands at where. */
	private static void tap(MapsViewActivity map, double[] where) {
		MyMapView view = map.findViewById(R.id.mapview);
		// The projection gives pixels inside the map view; adding the view's position in the
		// window turns them into the coordinates dispatchTouchEvent expects.
		Point p = view.getProjection().toPixels(new GeoPoint((int) (where[0] * 1E6), (int) (where[1] * 1E6)), null);
		int[] win = new int[2];
		view.getLocationInWindow(win);
		long t = SystemClock.uptimeMillis();
		// The 10-pixel shift right and up puts the touch just inside the pin's image, and the up
		// event 80 ms after the down at the same point forms a tap.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, win[0] + p.x + 10, win[1] + p.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, win[0] + p.x + 10, win[1] + p.y - 10, 0));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps anna's pin (anna, bice and Bar Centrale) and waits for the cluster list. */
	private GeoProfilesListViewActivity openCluster(MapsViewActivity map) {
		tap(map, ANNA);
		GeoProfilesListViewActivity list = next(map, GeoProfilesListViewActivity.class);
		ListView rows = list.findViewById(R.id.GeoProfileListView);
		// Three rows are expected for this cluster: anna, bice and Bar Centrale.
		waitFor("the cluster's rows", () -> rows.getChildCount() == 3);
		return list;
	}

	private static void clickRow(GeoProfilesListViewActivity list, String containing) {
		ListView rows = list.findViewById(R.id.GeoProfileListView);
		// Only visible rows are children, so a matching row scrolled out of view is not found, and
		// the loop ends in an AssertionError that lists the list's text.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (allText(rows.getChildAt(i)).contains(containing)) {
				rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no row with " + containing + " in " + allText(rows));
	}

	@Test
	public void mapShowsPeopleNearbyInClustersVipFirstAndMyFlirts() {
		MapsViewActivity map = startMap();
		// The first overlay holds four items in display order: vera, the VIP, first, then anna's
		// cluster, then carla.
		assertEquals("Showing 4 of 4 people", text(map, R.id.CountGeoProfilesTextView));
		BaloonItemizedOverlay all = pins(map).get(0);
		assertEquals(4, all.size());
		assertTrue(at(all.getItem(0), VERA));
		assertTrue(at(all.getItem(1), ANNA));
		assertTrue(at(all.getItem(2), CARLA));
		// The last overlay is drawn above the others and holds only the VIP, so her pin stays on
		// top.
		BaloonItemizedOverlay top = pins(map).get(pins(map).size() - 1);
		assertEquals(1, top.size());
		assertTrue(at(top.getItem(0), VERA));

		// carla is added as the user's flirt on the backend, so the my_flirt filter then shows her
		// pin alone.
		server.request(server.login("marco", "pw-marco"), "PUT", "DO_PROFILE", "{\"absoluteProfileId\":\"" + carla + "\",\"action\":\"ADD\"}");
		shadowOf(map).clickMenuItem(R.id.my_flirt);
		waitFor("only my flirt on the map", () -> pins(map).size() == 1 && pins(map).get(0).size() == 1 && at(pins(map).get(0).getItem(0), CARLA));
		shadowOf(map).clickMenuItem(R.id.all_profile);
		waitFor("everyone again", () -> pins(map).get(0).size() == 4 && at(pins(map).get(0).getItem(0), VERA));
	}

	@Test
	public void openingAPinShowsTheProfileOrTheClusterAndItsQuickActions() {
		MapsViewActivity map = startMap();
		// A pin that stands for one person opens that person's profile directly instead of a list.
		tap(map, CARLA);
		ProfileActivity profile = next(map, ProfileActivity.class);
		assertEquals(carla, profile.getIntent().getStringExtra("absoluteProfileId"));
		waitFor("carla's profile", () -> allText(profile.getWindow().getDecorView()).contains("carla"));

		GeoProfilesListViewActivity list = openCluster(map);
		String rows = allText(list.findViewById(R.id.GeoProfileListView));
		assertTrue(rows, rows.contains("anna") && rows.contains("bice") && rows.contains("Bar Centrale"));
		clickRow(list, "bice");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		android.view.ViewGroup actions = popup.getContentView().findViewById(R.id.tracks);
		assertEquals(5, actions.getChildCount());
		// Child 3 is the localize action, per the order given in the trailing comment.
		actions.getChildAt(3).performClick(); // profile, message, gift, localize, gallery
		back(list, map);
		// After localize, the map shows only bice's pin and her nick in the header.
		waitFor("bice alone on the map", () -> "bice".equals(text(map, R.id.LocProfileNickTextView))
				&& pins(map).size() == 1 && at(pins(map).get(0).getItem(0), BICE));
	}

	@Test
	@Config(shadows = MonzaGeocoder.class)
	public void searchingAPlaceMovesTheMapThereAndCenterMeBringsItBack() {
		// dora stands 0.001 degree north of MONZA, so she is the only person around the searched
		// place.
		double[] dora = { MONZA[0] + 0.001, MONZA[1] };
		woman("dora", dora);
		MapsViewActivity map = startMap();
		map.findViewById(R.id.SearchButton).performClick();
		AutoCompleteTextView field = viewsOf(map.findViewById(R.id.autoComplete), AutoCompleteTextView.class).get(0);
		field.setText("Monz");
		waitFor("the suggestions", () -> field.getAdapter().getCount() > 0 && field.isPopupShowing());
		assertEquals("1002, Italy", field.getAdapter().getItem(0).toString()); // Monza's id in the town's place
		// Picking the suggestion calls the shadowed geocoder, so the map is expected to center
		// exactly on MONZA.
		shadowOf(app).getLatestListPopupWindow().performItemClick(0);
		MyMapView view = map.findViewById(R.id.mapview);
		assertTrue(at(view.getMapCenter(), MONZA));
		waitFor("dora's pin near Monza", () -> pins(map).get(0).size() == 1 && at(pins(map).get(0).getItem(0), dora));

		// center_me moves the map back to the base coordinates, and the four people around them
		// come back.
		shadowOf(map).clickMenuItem(R.id.center_me);
		assertTrue(at(view.getMapCenter(), new double[] { LAT, LON }));
		waitFor("the people around me again", () -> pins(map).get(0).size() == 4);
	}

	@Test
	public void aPlaceRowOpensThePlacePage() {
		GeoProfilesListViewActivity list = openCluster(startMap());
		clickRow(list, "Bar Centrale");
		PlaceActivity place = next(list, PlaceActivity.class);
		assertEquals("Bar Centrale", text(place, R.id.PlaceName));
		assertEquals("BAR", text(place, R.id.PlaceType));
		assertEquals("Aperitivo every evening", text(place, R.id.PlaceDescriptionText));
		waitFor("the place's picture", () -> ((ImageView) place.findViewById(R.id.PlaceImage)).getDrawable() != null);
		place.findViewById(R.id.PlaceMoreInfoButton).performClick();
		Intent web = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://appconfig.example/", web.getDataString());
	}

	@Test
	public void aFlirtBombFromTheMapNeedsCoinsThenReachesThePeopleAround() {
		// dora stays at MONZA, outside the 10 km bomb around the user, so she must not be reached.
		String dora = woman("dora", MONZA);
		MapsViewActivity map = startMap();
		map.findViewById(R.id.BombButton).performClick();
		TextView message = map.findViewById(R.id.TextInsertBomb);
		assertEquals("Flirt bomb 10 km\n10 coins", text(map, R.id.bomb_50));
		// Tapping the message field opens an input dialog; confirming it copies the typed text
		// back into the field.
		message.performClick();
		viewsOf(latestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Aperitivo?");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Aperitivo?", message.getText().toString());

		// With no coins, the 10-coin bomb offers coins and sends nothing, and the larger bomb asks
		// for a subscription.
		map.findViewById(R.id.bomb_50).performClick();
		waitFor("the coins offer", () -> latestDialog() != null && allText(latestDialog().getWindow().getDecorView()).contains("Not enough coins"));
		assertTrue(server.messages().isEmpty());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		map.findViewById(R.id.bomb_100).performClick();
		waitFor("the subscription offer", () -> allText(latestDialog().getWindow().getDecorView()).contains("This flirt bomb needs a subscription"));
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains(map.getString(R.string.buy_subscription)));
		assertTrue(server.messages().isEmpty());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);

		// Exactly the 10 coins the bomb costs are credited, so after sending, the balance is
		// expected to be 0.
		server.creditCoins(me, 10);
		map.findViewById(R.id.bomb_50).performClick();
		// The five reached are anna, bice, carla, vera and elsa; each must get the bomb's text.
		waitFor("the bomb's result", () -> allText(latestDialog().getWindow().getDecorView()).contains("Sent to 5 people"));
		List<String> reached = new ArrayList<String>();
		for (BackendServer.Message m : server.messages()) {
			assertEquals("Aperitivo?", m.text);
			reached.add(m.to);
		}
		assertTrue(reached.containsAll(List.of(anna, bice, carla, vera, elsa)));
		assertFalse(reached.contains(dora));
		assertEquals(0, server.account(me).coins);
	}

	@Test
	public void localizeOnAProfileShowsThatPersonAloneOnTheMap() {
		startLoggedIn();
		// The profile screen is built directly with the profile id, without going through the map.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(app, ProfileActivity.class).putExtra("absoluteProfileId", elsa)).setup().get();
		waitFor("elsa's profile", () -> allText(profile.getWindow().getDecorView()).contains("elsa"));
		shadowOf(profile).clickMenuItem(R.id.LocalizeItem);
		MapsViewActivity map = next(profile, MapsViewActivity.class);
		waitFor("elsa's pin", () -> "elsa".equals(text(map, R.id.LocProfileNickTextView)) && !pins(map).isEmpty());
		assertEquals("3 KM", text(map, R.id.LocProfileStatusTextView));
		assertEquals(1, pins(map).get(0).size());
		assertTrue(at(pins(map).get(0).getItem(0), ELSA));
		// The bomb button is hidden while the map shows one localized person.
		assertEquals(View.GONE, map.findViewById(R.id.BombButton).getVisibility());
	}
}
