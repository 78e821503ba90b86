/*
 * Drives the app's chat, notification-list, push and background-service flows end to end under
 * Robolectric, against the in-process backend `server` inherited from AppTestCase. The @Before
 * method registers three profiles. It logs two of them in so the tests can act as the other side
 * through their tokens. It stores the third profile's credentials so startApp comes up logged in
 * as that user. Helpers build on one another: login() starts the app and closes the status prompt,
 * openChat and notifications() navigate on from there, and open() keeps the ActivityController so
 * a screen can later be paused. Each test changes state on the backend, then waits until the
 * screens show the result. chatPollTimeElapses and startedServiceCommand do by hand what the
 * host's timer and service launcher would do. @After resets MainActivity.needWiFiOpened, a static
 * flag that would otherwise carry over into the next test.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.priverex.android.chat.ChatActivity;
import com.priverex.android.chat.ChatMessage;
import com.priverex.android.chat.ChatService;
import com.priverex.android.maps.MapsViewActivity;
import com.priverex.android.messages.DetailsNotificationActivity;
import com.priverex.android.messages.MessagesListViewActivity;
import com.priverex.android.messages.TotalNotificationActivity;
import com.priverex.android.notifications.C2DMReceiver;
import com.priverex.android.profile.ProfileActivity;

public class ChatAndNotificationJobsTest extends AppTestCase {

	/**
	 * `me` is the profile the app runs as; the two tokens are backend sessions used to post,
	 * create rooms and follow as the other users.
	 */
	private String me, luca, marco, lucaToken, marcoToken;

	@Before
	public void setUpPeople() {
		// All three positions lie within two thousandths of a degree of the base LAT/LON, so every
		// profile is near the others.
		me = server.registerProfile("mia", "secret9", "F", "M", 28, LAT, LON + 0.001);
		luca = server.registerProfile("luca", "secret3", "M", "F", 31, LAT + 0.001, LON);
		marco = server.registerProfile("marco", "secret4", "M", "F", 33, LAT + 0.002, LON);
		lucaToken = server.login("luca", "secret3");
		marcoToken = server.login("marco", "secret4");
		// The stored login and password are what startApp uses to log in without the login screen;
		// commit() writes them before any test starts the app.
		app.getSharedPreferences("FlirtMapPref", 0).edit().putString("LOGIN", "mia").putString("PASSWORD", "secret9").commit();
	}

	/** Starts the app logged in and closes the status prompt that follows the login. */
	private MainActivity login() {
		MainActivity main = startApp();
		// Matching the prompt's text keeps the wait from stopping on some other dialog, such as a
		// progress dialog shown during the login.
		waitFor("the status prompt after the login", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("What are you doing?"));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		return main;
	}

	/** Like next(), but keeps the controller, so that the test can pause the screen. */
	private <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the recorded intent, so a later check for a started
		// activity sees only starts made after this one.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		// The activity is built from the captured intent, so it receives the same extras the app
		// sent.
		ActivityController<T> c = Robolectric.buildActivity(expected, i);
		screens.add(c);
		return c.setup();
	}

	private ActivityController<ChatActivity> openChat() {
		MainActivity main = login();
		main.findViewById(R.id.ChatBtn).performClick();
		return open(main, ChatActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of the chat messages on the screen's list. */
	private static String messages(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Before the first load the list has no adapter; the null check makes the result an empty
		// string instead of throwing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			sb.append(((ChatMessage) list.getAdapter().getItem(i)).text).append('\n');
		return sb.toString();
	}

	private void say(String token, String text) {
		// The text is spliced into the JSON body unescaped, so the texts passed here contain no
		// quotes or backslashes.
		server.request(token, "POST", "Chat/Messages", "{\"text\":\"" + text + "\",\"lastMessageId\":\"0\"}");
	}

	/** The chat worker's poll wait (30 s away from the chat screen) runs out now. */
	private void chatPollTimeElapses() throws Exception {
		// Reads the private field "worker" by reflection, so renaming that field in ChatService
		// makes this fail with NoSuchFieldException.
		Field f = ChatService.class.getDeclaredField("worker");
		f.setAccessible(true);
		Object worker = f.get(chatService.get());
		// notify() must run while holding the worker's monitor, or it throws
		// IllegalMonitorStateException; it wakes one thread waiting on that object, cutting its
		// timed wait short.
		synchronized (worker) {
			worker.notify();
		}
	}

	@Test
	public void chatRouletteJoinsARoomSendsReceivesAndLeaves() {
		server.setAutoChat(me, false, true);
		// The room and the first message exist before the chat opens, so the first load already
		// shows both.
		server.request(lucaToken, "POST", "Chat/Room", "");
		say(lucaToken, "Ciao mia");
		ActivityController<ChatActivity> c = openChat();
		ChatActivity chat = c.get();
		ListView list = (ListView) chat.findViewById(R.id.listView);
		// The wait needs both the owner's nick and the message, since the room header and the
		// message list can fill at different times.
		waitFor("luca's room", () -> text(chat, R.id.OwnerNick).equals("luca") && messages(list).contains("Ciao mia"));

		((EditText) chat.findViewById(R.id.MessageEdit)).setText("Ciao luca");
		chat.findViewById(R.id.SendButton).performClick();
		// Only one room exists in this test, so index 0 is the room the user joined.
		waitFor("the message on the backend", () -> server.rooms().get(0).messages.toString().contains("Ciao luca"));
		assertTrue(server.request(lucaToken, "GET", "Chat/Messages?lastMessageId=1", null).contains("Ciao luca"));
		waitFor("my message on the list", () -> messages(list).contains("Ciao luca"));

		say(lucaToken, "Come stai?");
		waitFor("luca's answer on the next poll", () -> messages(list).contains("Come stai?"));

		// Scans the list's rows and keeps the last ChatAddButton that is shown; if none is shown,
		// add stays null and the click throws NullPointerException.
		View add = null;
		for (View v : viewsOf(list, View.class))
			if (v.getId() == R.id.ChatAddButton && v.isShown())
				add = v;
		add.performClick();
		Intent profile = shadowOf(chat).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen receives the other user's profile id in the "absoluteProfileId"
		// extra.
		assertEquals(luca, profile.getStringExtra("absoluteProfileId"));

		chat.findViewById(R.id.AllBtn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
		// Pausing the chat screen is what the test expects to take the user out of the room, which
		// it then checks on the backend.
		c.pause();
		waitFor("me out of luca's room", () -> !server.rooms().get(0).users.contains(me));
	}

	@Test
	public void chatNextGivesAGuestANewRoomAndAnEndedRoomOffersARetry() {
		// Two rooms are created in order, so the guest lands in the first one, and NextButton
		// moves it to the second one, index 1.
		server.request(lucaToken, "POST", "Chat/Room", "");
		server.request(marcoToken, "POST", "Chat/Room", "");
		ChatActivity chat = openChat().get();
		waitFor("luca's room", () -> text(chat, R.id.OwnerNick).equals("luca"));
		chat.findViewById(R.id.NextButton).performClick();
		waitFor("marco's room", () -> text(chat, R.id.OwnerNick).equals("marco"));
		assertTrue(server.rooms().get(1).users.contains(me));

		// Deleting the owner's room ends it for the guest; the positive button on the alert
		// retries and puts the guest back into the remaining room.
		server.request(marcoToken, "DELETE", "Chat/Room", null);
		waitFor("the ended room alert", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("You are not in a chat room"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("luca's room again", () -> text(chat, R.id.OwnerNick).equals("luca"));
	}

	@Test
	public void chatNextOfTheOwnerKicksTheGuest() {
		// No room exists yet, so opening the chat is expected to create one owned by the user,
		// which the next wait checks.
		ChatActivity chat = openChat().get();
		waitFor("my own room", () -> server.rooms().size() == 1 && me.equals(server.rooms().get(0).owner));
		server.request(lucaToken, "POST", "Chat/Room", "");
		waitFor("luca in my room", () -> text(chat, R.id.OwnerNick).equals("luca"));
		// As owner, NextButton removes the guest; the test checks the toast, the room's kicked
		// list and the KICKED marker the guest reads from the backend.
		chat.findViewById(R.id.NextButton).performClick();
		waitFor("the kick toast", () -> latestToast() != null && latestToast().trim().equals("luca has left the chat."));
		assertTrue(server.rooms().get(0).kicked.contains(luca));
		assertTrue(server.request(lucaToken, "GET", "Chat/Messages", null).contains("KICKED"));
	}

	@Test
	public void chatAlertsOnOtherScreensReadLaterAndExit() throws Exception {
		server.request(lucaToken, "POST", "Chat/Room", "");
		ActivityController<ChatActivity> c = openChat();
		waitFor("luca's room", () -> text(c.get(), R.id.OwnerNick).equals("luca"));
		c.get().findViewById(R.id.AllBtn).performClick();
		// The chat screen is paused before MainActivity is built, as the host would do when
		// another screen comes to the front.
		c.pause();
		MainActivity main = (MainActivity) open(c.get(), MainActivity.class).get();

		say(lucaToken, "Ci sei?");
		// Without this the alert would only come after the worker's 30 s wait away from the chat
		// screen.
		chatPollTimeElapses();
		waitFor("the chat alert", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("luca: Ci sei?"));
		// One message gives the singular "1 new chat message"; the second alert checks the plural
		// form with two messages.
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("1 new chat message"));
		// The negative button keeps the user in the room and leaves the messages for later, so the
		// next poll can alert again.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);

		say(lucaToken, "Dove sei finita?");
		say(lucaToken, "Rispondi");
		chatPollTimeElapses();
		waitFor("the second alert", () -> latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("2 new chat messages"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The positive button opens the chat screen from wherever the alert was shown.
		assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.MessageBtn).performClick();
		// The same alert is expected on the inbox screen too; its neutral button leaves the chat,
		// which the backend then shows.
		next(main, MessagesListViewActivity.class);
		say(lucaToken, "Ciao?");
		chatPollTimeElapses();
		waitFor("the alert on the inbox", () -> latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("luca: Ciao?"));
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		waitFor("me out of the chat", () -> !server.rooms().get(0).users.contains(me));
	}

	private TotalNotificationActivity notifications() {
		MainActivity main = login();
		main.findViewById(R.id.MessageBtn).performClick();
		MessagesListViewActivity inbox = next(main, MessagesListViewActivity.class);
		inbox.findViewById(R.id.NotificationButton).performClick();
		TotalNotificationActivity total = next(inbox, TotalNotificationActivity.class);
		ListView rows = (ListView) total.findViewById(R.id.TotalNotificationListview);
		// Five category rows must be visible before a test taps one, since tapCategory only finds
		// rows that exist.
		waitFor("the categories", () -> rows.getVisibility() == View.VISIBLE && rows.getCount() == 5);
		return total;
	}

	/** Taps the category row of the given type. */
	private static void tapCategory(TotalNotificationActivity total, String type) {
		ListView rows = (ListView) total.findViewById(R.id.TotalNotificationListview);
		// Children of a ListView exist only for visible rows, so the child index is the position
		// minus the first visible position. A type with no row returns without a click.
		for (int i = 0; i < rows.getCount(); i++)
			if (((TotalNotificationActivity.SingleNotification) rows.getItemAtPosition(i)).type.equals(type)) {
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, rows.getItemIdAtPosition(i));
				// && binds tighter than ||, so the wait ends when an activity start is recorded or
				// a dialog that is not a ProgressDialog is showing. peekNextStartedActivity leaves
				// the intent in place for next().
				waitFor("the load of " + type, () -> shadowOf(total).peekNextStartedActivity() != null
						|| latestDialog().isShowing() && !(latestDialog() instanceof ProgressDialog));
				return;
			}
	}

	@Test
	public void notificationsShowWhatOthersDidWithCountersAndDetails() {
		// Two follows, one ADD and one gift give the counters the test expects: follow 2, flirts
		// 1, gifts 1.
		server.request(lucaToken, "POST", "Profile/Follow", "{\"absoluteProfileId\":\"" + me + "\"}");
		server.request(marcoToken, "POST", "Profile/Follow", "{\"absoluteProfileId\":\"" + me + "\"}");
		server.request(lucaToken, "POST", "DO_PROFILE", "{\"absoluteProfileId\":\"" + me + "\",\"action\":\"ADD\"}");
		// Coins are credited before SEND_GIFT so the sender can pay for bundle 1.
		server.creditCoins(marco, 20);
		server.request(marcoToken, "POST", "SEND_GIFT", "{\"absoluteProfileId\":\"" + me + "\",\"bundleId\":1}");
		TotalNotificationActivity total = notifications();
		String counters = allText(total.findViewById(R.id.TotalNotificationListview));
		// allText separates texts with newlines, so each label is followed by its count on the
		// next line.
		assertTrue(counters, counters.contains("Added you to flirts\n1\n") && counters.contains("Follow you\n2\n")
				&& counters.contains("Sent you gifts\n1\n"));

		tapCategory(total, "FOLLOW");
		DetailsNotificationActivity details = next(total, DetailsNotificationActivity.class);
		ListView list = (ListView) details.findViewById(R.id.ListViewDetailsNotification);
		waitFor("the followers", () -> allText(list).contains("luca") && allText(list).contains("marco"));
		assertEquals("Follow you", text(details, R.id.TitleBarTextView));

		server.registerProfile("paolo", "secret5", "M", "F", 35, LAT, LON);
		server.request(server.login("paolo", "secret5"), "POST", "Profile/Follow", "{\"absoluteProfileId\":\"" + me + "\"}");
		// The new follower arrives after the details list has loaded, so it appears only after the
		// reload menu item runs.
		shadowOf(details).clickMenuItem(R.id.reloadItem);
		waitFor("the new follower after the reload", () -> allText(list).contains("paolo"));

		// The categories screen is still alive behind the details screen, so tapping it again
		// starts a second details screen.
		tapCategory(total, "GIFT");
		DetailsNotificationActivity gifts = next(total, DetailsNotificationActivity.class);
		waitFor("the gift", () -> allText(gifts.findViewById(R.id.ListViewDetailsNotification)).contains("Red rose"));
	}

	@Test
	public void notificationsOfVisitsNeedASubscription() {
		// Fetching the profile as another user records a profile visit for `me`.
		server.request(lucaToken, "GET", "GET_PROFILE?absoluteProfileId=" + me, null);
		TotalNotificationActivity total = notifications();
		tapCategory(total, "PROFILE_VISIT");
		waitFor("the subscription offer", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("These notifications need a subscription"));
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("FlirtPass"));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		// Declining the offer must start no screen at all.
		assertEquals(null, shadowOf(total).getNextStartedActivity());

		// With a 30-unit subscription granted, the same tap now opens the visitors list.
		server.giveSubscription(me, 30);
		tapCategory(total, "PROFILE_VISIT");
		DetailsNotificationActivity visits = next(total, DetailsNotificationActivity.class);
		waitFor("the visitor", () -> allText(visits.findViewById(R.id.ListViewDetailsNotification)).contains("luca"));
	}

	@Test
	public void pushRegistersAfterLoginAndAPushedMessageOpensTheApp() throws Exception {
		login();
		Intent reg = null;
		// Drains every started service and keeps the last one aimed at C2DMReceiver, which the
		// login is expected to request.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(C2DMReceiver.class.getName()))
				reg = i;
		// Runs the registration command as the host would, with start id 1.
		Robolectric.buildService(C2DMReceiver.class, reg).create().startCommand(0, 1);
		waitFor("the push registration", () -> !server.pushRegistrations().isEmpty());
		assertEquals(me, server.pushRegistrations().get(0).get("profile"));

		// the push service's broadcast; the host then runs the service that the app's C2DM receiver asked for
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("fm", "{\"message\":\"luca sent you a message\"}"), app.getPackageName() + ".permission.C2D_MESSAGE");
		// Running the main looper delivers the broadcast, whose receiver then asks for the service
		// checked next.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), push.getComponent().getClassName());
		Robolectric.buildService(C2DMReceiver.class, push).create().startCommand(0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("luca sent you a message", n.tickerText.toString());
		// The saved intent behind the notification's PendingIntent is what a tap on the
		// notification would start.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		Intent map = shadowOf(opened).getNextStartedActivity();
		assertEquals(MapsViewActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("FromNotificationInApp", false));

		// Offline, the tap stays on the people screen, and as a notification launch it skips the splash.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Clearing the network info for each listed type leaves the device with no connection for
		// the second launch.
		for (int type : new int[] { 6, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, null);
		MainActivity offline = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		// With no connection, no screen is started and the splash image stays GONE.
		assertEquals(null, shadowOf(offline).getNextStartedActivity());
		assertEquals(View.GONE, offline.findViewById(R.id.SplashScreenImageView).getVisibility());
	}

	/** Runs, as the host would, the PriveRexService the app started last, and returns its command. */
	private int startedServiceCommand() {
		Intent cmd = null;
		// Drains all started services and keeps the last PriveRexService intent, so earlier starts
		// from the same login are ignored.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(PriveRexService.class.getName()))
				cmd = i;
		Robolectric.buildService(PriveRexService.class, cmd).create().startCommand(0, 1);
		// Returns the SERVICE_COMMAND extra, or -1 when the intent has none.
		return cmd.getIntExtra(PriveRexService.SERVICE_COMMAND, -1);
	}

	@Test
	public void backgroundServiceTrimsTheCacheAsTheNotificationSettingSays() throws Exception {
		File cache = com.talbenor.utils.Utils.getExternalCacheDirWithReflection(app);
		File old = new File(cache, "old.img"), recent = new File(cache, "recent.img");
		// Each file is sized to 6 << 20 bytes, that is 6 × 1,048,576 = 6,291,456 bytes.
		for (File f : new File[] { old, recent })
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				r.setLength(6 << 20);
			}
		// 86,400,000 ms is one day, so only "old" has a modification time in the past; the test
		// expects that file to be the only one removed.
		old.setLastModified(System.currentTimeMillis() - 86400000L);
		// An unread message exists when the service runs, yet the test expects no notification on
		// this platform level.
		server.request(lucaToken, "POST", "Communication/Messages", "{\"absoluteProfileId\":\"" + me + "\",\"text\":\"Ciao\"}");
		login();
		assertEquals(PriveRexService.ENABLE_NOTIFICATION_ID, startedServiceCommand());
		waitFor("the cache trimmed", () -> !old.exists());
		assertTrue(recent.exists());
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals("the unread-message notification is posted below FROYO only", 0, shadowOf(nm).getAllNotifications().size());

		// With the NOTIFICATION preference false, the next login starts the service with the
		// disable command instead of the enable one.
		app.getSharedPreferences("FlirtMapPref", 0).edit().putBoolean("NOTIFICATION", false).commit();
		login();
		assertEquals(PriveRexService.DISABLE_NOTIFICATION_ID, startedServiceCommand());
	}

	@After
	public void closeTheOfflineAlert() {
		MainActivity.needWiFiOpened = false;
	}
}
