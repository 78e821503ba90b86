/*
 * Tests the messaging screens under Robolectric: the inbox with its filters, counters and polling,
 * and conversations with replies and media messages. It also covers the receiver picker, edit
 * mode, spam deletion and feedback votes. The @Before method registers the user and two women,
 * logs all three in for tokens, and stores the user's credentials so startApp logs in. send()
 * posts a message as any token's owner. inbox() builds the inbox screen directly, and open() taps
 * one of its rows to reach a ConversationActivity. replyDialog() and reply() work the reply popup.
 * wakeUp() cuts the inbox poller's wait short by reflection. inboxOf() reads another user's inbox
 * straight from the backend, so a test can check delivery without switching the app's user.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

import com.priverex.android.messages.ConversationActivity;
import com.priverex.android.messages.FlirtListViewActivity;
import com.priverex.android.messages.HcsVideoActivity;
import com.priverex.android.messages.MessagesListViewActivity;

public class MessageJobsTest extends AppTestCase {

	/**
	 * Bytes decoded from the Base64 constant with default flags; tests use them wherever image
	 * data is needed: a profile photo, camera output and an attached photo.
	 */
	private static final byte[] JPEG = android.util.Base64.decode(
			"/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=", 0);
	/**
	 * Ids and tokens of the app user and the two other users, set before each test.
	 */
	private String me, myToken, anna, annaToken, carla, carlaToken;

	@Before
	public void setUpPeople() {
		me = server.registerProfile("bruno", "secret2", "M", "F", 30, LAT, LON + 0.001);
		anna = server.registerProfile("anna", "secret1", "F", "M", 25, LAT + 0.001, LON);
		carla = server.registerProfile("carla", "secret3", "F", "M", 27, LAT + 0.002, LON);
		myToken = server.login("bruno", "secret2");
		annaToken = server.login("anna", "secret1");
		carlaToken = server.login("carla", "secret3");
		app.getSharedPreferences("FlirtMapPref", 0).edit().putString("LOGIN", "bruno").putString("PASSWORD", "secret2").commit();
	}

	private static void send(String token, String to, String text) {
		// The text is spliced into the JSON body unescaped, so the texts passed here contain no
		// quotes or backslashes.
		server.request(token, "POST", "Communication/Messages", "{\"absoluteProfileId\":\"" + to + "\",\"text\":\"" + text + "\"}");
	}

	private MessagesListViewActivity inbox(String... shown) {
		// Building the inbox directly skips the main screen; adding the controller to `screens`
		// keeps it with the screens the test has opened.
		ActivityController<MessagesListViewActivity> c = Robolectric.buildActivity(MessagesListViewActivity.class);
		screens.add(c);
		return showing(c.setup().get(), shown);
	}

	private static MessagesListViewActivity showing(MessagesListViewActivity inbox, String... shown) {
		for (String s : shown)
			waitFor(s + " in the inbox", () -> rows(inbox).contains(s));
		return inbox;
	}

	private static String rows(Activity a) {
		return allText(a.findViewById(R.id.MessageListView));
	}

	private static String bubbles(Activity a) {
		return allText(a.findViewById(R.id.ConversationListView));
	}

	private ConversationActivity open(MessagesListViewActivity inbox, int row, String text) {
		ListView l = inbox.findViewById(R.id.MessageListView);
		// The row index is used both as child index and as position, which holds while the list
		// starts at its first row.
		l.performItemClick(l.getChildAt(row), row, l.getAdapter().getItemId(row));
		ConversationActivity c = next(inbox, ConversationActivity.class);
		waitFor("the conversation", () -> bubbles(c).contains(text));
		return c;
	}

	private static Dialog replyDialog(ConversationActivity c) {
		waitFor("the reply button", () -> c.findViewById(R.id.ButtonReply).isShown());
		c.findViewById(R.id.ButtonReply).performClick();
		// Returns the latest dialog right after the click, so the reply popup must open during
		// performClick.
		return latestDialog();
	}

	private static void reply(ConversationActivity c, String text, String answer) {
		Dialog d = replyDialog(c);
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText(text);
		d.findViewById(R.id.SendMessageSendButton).performClick();
		// The wait reads the latest dialog each time, because the answer may come in a new dialog
		// rather than the popup.
		waitFor("the answer " + answer, () -> allText(latestDialog().getWindow().getDecorView()).contains(answer));
	}

	/** Ends the inbox poller's one-minute wait now, as if the minute had passed. */
	private static void wakeUp(Activity a) throws Exception {
		// getDeclaredField looks only at the activity's own class, so the field "sync" must be
		// declared there, not inherited. notifyAll needs its monitor held and wakes every waiter.
		Field f = a.getClass().getDeclaredField("sync");
		f.setAccessible(true);
		Object sync = f.get(a);
		synchronized (sync) {
			sync.notifyAll();
		}
	}

	private static String inboxOf(String token) {
		// Reads the given user's messages through GET_MESSAGES without photo filtering, so a test
		// can see what reached that inbox.
		return server.request(token, "POST", "GET_MESSAGES", "{\"direction\":\"LEFT\",\"onlyPhoto\":false}");
	}

	@Test
	public void inboxShowsConversationsUnreadMarkersFiltersAndPolls() throws Exception {
		// anna gets a photo, both women write, the user answers carla, and carla sends a gift
		// after being credited 5 coins.
		server.addPhoto(anna, JPEG);
		send(annaToken, me, "Ciao bruno");
		send(carlaToken, me, "Hello from carla");
		send(myToken, carla, "Hi carla");
		server.creditCoins(carla, 5);
		server.request(carlaToken, "POST", "SEND_GIFT", "{\"absoluteProfileId\":\"" + me + "\",\"bundleId\":1}");
		MainActivity main = startApp();
		main.findViewById(R.id.MessageBtn).performClick();
		MessagesListViewActivity inbox = showing(next(main, MessagesListViewActivity.class), "anna", "carla");
		ListView l = inbox.findViewById(R.id.MessageListView);
		// Both rows must show the unread marker, and the first row's count must read 2; with
		// anna's single message that makes the total of 3 the next wait expects.
		waitFor("the unread markers and counts", () -> l.getChildAt(0).findViewById(R.id.NewMessageImageView).isShown()
				&& l.getChildAt(1).findViewById(R.id.NewMessageImageView).isShown()
				&& "2".equals(((TextView) l.getChildAt(0).findViewById(R.id.NotificationNumberTextView)).getText().toString()));
		waitFor("the unread counter", () -> ((TextView) inbox.findViewById(R.id.AllButton)).getText().toString().endsWith("(3)"));

		// The Sent filter leaves only anna, whom the user never answered; the gift filter leaves
		// carla, and the photo filter leaves anna, who has a photo.
		inbox.findViewById(R.id.SentButton).performClick();
		waitFor("only the conversation I never replied to", () -> rows(inbox).contains("anna") && !rows(inbox).contains("carla"));
		shadowOf(inbox).clickMenuItem(R.id.only_gift);
		waitFor("only the conversation ending with a gift", () -> rows(inbox).contains("carla") && !rows(inbox).contains("anna"));
		shadowOf(inbox).clickMenuItem(R.id.with_pics);
		waitFor("only the partner with a photo", () -> rows(inbox).contains("anna") && !rows(inbox).contains("carla"));
		shadowOf(inbox).clickMenuItem(R.id.all_message);
		showing(inbox, "anna", "carla");

		server.registerProfile("dora", "secret4", "F", "M", 22, LAT, LON);
		send(server.login("dora", "secret4"), me, "Dora here");
		// The new message is sent while the inbox waits; wakeUp makes the poller fetch it now, and
		// the counter grows from 3 to 4.
		wakeUp(inbox);
		showing(inbox, "Dora here");
		waitFor("the new counter", () -> ((TextView) inbox.findViewById(R.id.AllButton)).getText().toString().endsWith("(4)"));
	}

	@Test
	public void sendFromAProfileMenuReachesTheOtherInbox() {
		MainActivity main = startApp();
		ListView g = main.findViewById(R.id.ProfilesGridView);
		waitFor("anna on the grid", () -> allText(g).contains("anna"));
		int at = 0;
		// Finds the child showing anna; the wait above guarantees such a child exists, so the loop
		// stops before running past the rows.
		while (!allText(g.getChildAt(at)).contains("anna"))
			at++;
		g.performItemClick(g.getChildAt(at), at, g.getAdapter().getItemId(at));
		com.priverex.android.profile.ProfileActivity p = next(main, com.priverex.android.profile.ProfileActivity.class);
		// The menu item is clicked inside the condition, so it is retried on each check until the
		// click opens the send popup.
		waitFor("the profile menu", () -> {
			shadowOf(p).clickMenuItem(R.id.TextItem);
			return latestDialog() != null && latestDialog().findViewById(R.id.SendMessagePopUpEditText) != null;
		});
		Dialog d = latestDialog();
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText("Nice profile");
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the message in anna's inbox", () -> inboxOf(annaToken).contains("Nice profile"));
	}

	@Test
	public void conversationShowsBubblesMovesToTheNextAndPollsNewMessages() {
		send(annaToken, me, "Ciao bruno");
		send(carlaToken, me, "Hello from carla");
		// Row 0 holds carla's newer message; the down button then moves to anna's conversation,
		// the last one, where it turns invisible.
		ConversationActivity c = open(inbox("anna", "carla"), 0, "Hello from carla");
		c.findViewById(R.id.DownConvImageButton).performClick();
		waitFor("anna's conversation", () -> bubbles(c).contains("Ciao bruno") && !bubbles(c).contains("Hello from carla"));
		assertEquals(View.INVISIBLE, c.findViewById(R.id.DownConvImageButton).getVisibility());
		send(annaToken, me, "Are you there?");
		// No wakeUp here: the open conversation is expected to fetch the new message by itself.
		waitFor("the polled new message", () -> bubbles(c).contains("Are you there?"));
	}

	@Test
	public void replyWithTextOrIceBreakerReachesTheOtherInbox() {
		send(annaToken, me, "Ciao bruno");
		ConversationActivity c = open(inbox("anna"), 0, "Ciao bruno");
		Dialog d = replyDialog(c);
		// Sending with an empty text must show the empty-message toast and send nothing.
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the empty text toast", () -> c.getString(R.string.alert_empty_message).equals(String.valueOf(latestToast()).trim()));
		// The ice-breaker button fills the text field with a ready text, which the test then
		// replaces before sending.
		d.findViewById(R.id.SendMessageIceBreakersButton).performClick();
		String ice = ((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).getText().toString();
		assertEquals("Hi! How is your day going?", ice);
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText("Ciao anna, how are you?");
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the sent toast", () -> "Message sent to anna".equals(String.valueOf(latestToast()).trim()));
		assertTrue(inboxOf(annaToken).contains("Ciao anna, how are you?"));
		waitFor("my bubble", () -> bubbles(c).contains("Ciao anna, how are you?"));

		// Each setMessageRule call changes what the backend demands for a reply. Missing coins
		// lead to a purchase screen with target 0, and a missing subscription to target 1. Once
		// anna blocks the user, the reply is refused and never reaches her.
		server.setMessageRule(false, 5);
		reply(c, "Still there?", "Not enough coins");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, shadowOf(c).getNextStartedActivity().getIntExtra("PURCHASE_TARGET", -1));
		server.setMessageRule(true, 0);
		reply(c, "Still there?", "Messages need a subscription");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent buy = shadowOf(c).getNextStartedActivity();
		assertEquals(1, buy.getIntExtra("PURCHASE_TARGET", -1));
		assertEquals(129, buy.getIntExtra(PurchaseActivity.WHY_PARAMETER, -1));
		server.setMessageRule(false, 0);
		server.request(annaToken, "PUT", "DO_PROFILE", "{\"absoluteProfileId\":\"" + me + "\",\"action\":\"BLOCK\"}");
		reply(c, "Still there?", "You cannot contact anna");
		assertFalse(inboxOf(annaToken).contains("Still there?"));
	}

	@Test
	public void photoAndVideoMessagesAreUploadedSentAndOpened() throws Exception {
		send(annaToken, me, "Send me a photo");
		ConversationActivity c = open(inbox("anna"), 0, "Send me a photo");
		Dialog d = replyDialog(c);
		d.findViewById(R.id.SendMessagePhotoImageButton).performClick();
		latestDialog().findViewById(R.id.TakePhotoButton).performClick();
		Intent camera = shadowOf(c).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The image is written to the path the app passed as EXTRA_OUTPUT, and the result carries
		// no data, as a camera that saved to that path returns.
		write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), JPEG);
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText("Here I am");
		d.findViewById(R.id.SendMessageSendButton).performClick();
		// Two messages in total: anna's first message and the photo reply.
		waitFor("the photo message", () -> server.messages().size() == 2);
		BackendServer.Message photo = server.messages().get(1);
		assertEquals("MULTIMEDIA", photo.type);
		assertEquals(16, server.content(photo.contentId).kind);

		d = replyDialog(c);
		d.findViewById(R.id.SendMessagePhotoImageButton).performClick();
		latestDialog().findViewById(R.id.TakeVideoButton).performClick();
		Intent recorder = shadowOf(c).getNextStartedActivity();
		File video = new File(app.getExternalCacheDir(), "clip.mp4");
		write(video.getPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		// Unlike the camera, the recorder answers with the clip's file Uri as the result data.
		shadowOf(c).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the video message", () -> server.messages().size() == 3);
		assertEquals(18, server.content(server.messages().get(2).contentId).kind);

		// The third bubble, index 2, is the video; tapping its image starts HcsVideoActivity with
		// a URL ending in the content id and "/video.mp4".
		waitFor("the video bubble", () -> ((ListView) c.findViewById(R.id.ConversationListView)).getChildCount() == 3);
		ListView l = c.findViewById(R.id.ConversationListView);
		l.getChildAt(2).findViewById(R.id.SendPhotoImageView).performClick();
		Intent player = shadowOf(c).getNextStartedActivity();
		assertEquals(HcsVideoActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getStringExtra("URL").endsWith(server.messages().get(2).contentId + "/video.mp4"));
	}

	@Test
	public void aPhotoLeftWithCancelIsNotSentWithTheNextText() throws Exception {
		send(annaToken, me, "Send me a photo");
		ConversationActivity c = open(inbox("anna"), 0, "Send me a photo");
		Dialog d = replyDialog(c);
		d.findViewById(R.id.SendMessagePhotoImageButton).performClick();
		latestDialog().findViewById(R.id.TakePhotoButton).performClick();
		Intent camera = shadowOf(c).getNextStartedActivity();
		write(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), JPEG);
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
		// Cancelling the popup after the photo was taken must drop it, so the next reply goes out
		// as plain TEXT.
		d.findViewById(R.id.SendMessageCancelButton).performClick();
		d = replyDialog(c);
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText("Just words");
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the text message", () -> server.messages().size() == 2);
		assertEquals("TEXT", server.messages().get(1).type);
	}

	@Test
	public void receivedPhotoMessageOpensAfterTheFilterConfirmation() {
		String cid = server.addPhoto(anna, JPEG);
		server.request(annaToken, "POST", "Communication/Messages", "{\"absoluteProfileId\":\"" + me + "\",\"text\":\"Look\",\"contentId\":\"" + cid + "\"}");
		ConversationActivity c = open(inbox("anna"), 0, "Look");
		ImageView bubble = ((ListView) c.findViewById(R.id.ConversationListView)).getChildAt(0).findViewById(R.id.ReceivedPhotoImageView);
		// The first click asks for the filter confirmation; after it is confirmed, the bubble is
		// looked up again so the second click goes to the view the list shows now.
		bubble.performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		bubble = ((ListView) c.findViewById(R.id.ConversationListView)).getChildAt(0).findViewById(R.id.ReceivedPhotoImageView);
		bubble.performClick();
		Dialog photo = latestDialog();
		ImageView image = photo.findViewById(R.id.PhotoMessagePopupImageView);
		waitFor("the photo", () -> image.getDrawable() != null);
	}

	@Test
	public void newMessageToAFlirtPicksTheReceiverFromTheFlirtList() {
		// anna becomes the user's flirt, and carla's message gives the inbox a row so it has
		// something to wait for.
		server.request(myToken, "PUT", "DO_PROFILE", "{\"absoluteProfileId\":\"" + anna + "\",\"action\":\"ADD\"}");
		send(carlaToken, me, "Hello from carla");
		MessagesListViewActivity inbox = inbox("carla");
		shadowOf(inbox).clickMenuItem(R.id.new_message);
		Dialog popup = latestDialog();
		popup.findViewById(R.id.AddReceiverImageButton).performClick();
		FlirtListViewActivity left = next(inbox, FlirtListViewActivity.class);
		ListView first = left.findViewById(R.id.GeoProfileListView);
		waitFor("anna among my flirts", () -> allText(first).contains("anna"));
		// Back from the list picks nobody: the popup stays as it was.
		left.onBackPressed();
		back(left, inbox);
		assertTrue(popup.isShowing());
		assertEquals("", ((EditText) popup.findViewById(R.id.ReceiverEditText)).getText().toString());
		popup.findViewById(R.id.AddReceiverImageButton).performClick();
		FlirtListViewActivity flirts = next(inbox, FlirtListViewActivity.class);
		ListView l = flirts.findViewById(R.id.GeoProfileListView);
		waitFor("anna among my flirts", () -> allText(l).contains("anna"));
		// anna is the only flirt, so row 0 is hers; picking her fills the receiver field of the
		// popup.
		l.performItemClick(l.getChildAt(0), 0, l.getAdapter().getItemId(0));
		back(flirts, inbox);
		Dialog d = latestDialog();
		assertEquals("anna", ((EditText) d.findViewById(R.id.ReceiverEditText)).getText().toString());
		((EditText) d.findViewById(R.id.SendMessagePopUpEditText)).setText("Hi my flirt");
		d.findViewById(R.id.SendMessageSendButton).performClick();
		waitFor("the message in anna's inbox", () -> inboxOf(annaToken).contains("Hi my flirt"));
	}

	@Test
	public void editModeMarksAndDeletesConversationsAndAConversationCanBeDeleted() {
		send(annaToken, me, "Ciao bruno");
		send(carlaToken, me, "Hello from carla");
		MessagesListViewActivity inbox = inbox("anna", "carla");
		shadowOf(inbox).clickMenuItem(R.id.edit_message);
		ListView l = inbox.findViewById(R.id.MessageListView);
		waitFor("the checkboxes", () -> l.getChildAt(0).findViewById(R.id.EditMessageCheckBox).isShown());
		// Select all then mark as read; the wait needs every backend message read, the progress
		// dialog closed and both markers hidden.
		inbox.findViewById(R.id.SelectAllButton).performClick();
		inbox.findViewById(R.id.MarkAsReadButton).performClick();
		waitFor("all read and reloaded", () -> server.messages().stream().allMatch(m -> m.read) && !latestDialog().isShowing()
				&& !l.getChildAt(0).findViewById(R.id.NewMessageImageView).isShown() && !l.getChildAt(1).findViewById(R.id.NewMessageImageView).isShown());
		shadowOf(inbox).clickMenuItem(R.id.edit_message);
		waitFor("the checkboxes", () -> l.getChildAt(0).findViewById(R.id.EditMessageCheckBox).isShown());
		((CheckBox) l.getChildAt(0).findViewById(R.id.EditMessageCheckBox)).performClick();
		inbox.findViewById(R.id.DeleteButton).performClick();
		waitFor("carla gone", () -> !rows(inbox).contains("carla") && rows(inbox).contains("anna"));
		assertTrue(server.messages().get(1).deletedByRecipient);
		waitFor("the reload", () -> !latestDialog().isShowing());

		ConversationActivity c = open(inbox, 0, "Ciao bruno");
		waitFor("anna's profile", () -> c.findViewById(R.id.DetailsTextView).isShown());
		// Deleting from the conversation menu and confirming empties the inbox once the test goes
		// back to it.
		shadowOf(c).clickMenuItem(R.id.delete_conversation);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		back(c, inbox);
		waitFor("an empty inbox", () -> !rows(inbox).contains("anna"));
		assertTrue(server.messages().get(0).deletedByRecipient);
	}

	@Test
	public void deleteSpamConfirmsTheCountAndReloads() {
		send(annaToken, me, "Buy my stuff");
		send(carlaToken, me, "Hello from carla");
		// The user answers carla but not anna; the confirmation expects a count of 1, and
		// afterwards only anna's row is gone.
		send(myToken, carla, "Hi carla");
		MessagesListViewActivity inbox = inbox("anna", "carla");
		shadowOf(inbox).clickMenuItem(R.id.delete_spam);
		waitFor("the confirm", () -> allText(latestDialog().getWindow().getDecorView()).contains(String.format(inbox.getString(R.string.we_will_delete_spam), 1)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the done", () -> allText(latestDialog().getWindow().getDecorView()).contains(String.format(inbox.getString(R.string.we_have_delete_spam), 1)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("anna gone", () -> !rows(inbox).contains("anna") && rows(inbox).contains("carla"));
	}

	@Test
	public void feedbackVoteUpdatesTheCounts() {
		send(carlaToken, me, "Hello from carla");
		ConversationActivity c = open(inbox("carla"), 0, "Hello from carla");
		waitFor("the interlocutor's counts", () -> "0".equals(((TextView) c.findViewById(R.id.PositiveTextView)).getText().toString()));
		c.findViewById(R.id.FeedBackButton).performClick();
		// Voting positive raises the shown count from 0 to 1 and records one vote from the user
		// for carla on the backend.
		latestDialog().findViewById(R.id.PositiveLayout).performClick();
		waitFor("the count", () -> "1".equals(((TextView) c.findViewById(R.id.PositiveTextView)).getText().toString()));
		assertEquals(Integer.valueOf(1), server.account(me).votes.get(carla));
	}

	private static void write(String path, byte[] data) throws Exception {
		// Creates the parent folders first, because the camera path and the cache folder may not
		// exist yet; an existing file is overwritten.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(path)) {
			o.write(data);
		}
	}
}
