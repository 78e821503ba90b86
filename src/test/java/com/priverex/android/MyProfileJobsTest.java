/*
 * Drives the signed-in user's profile screens under Robolectric against the test backend in
 * `server`, checking both what the screens show and what the backend account holds afterwards.
 * Before each test, two accounts are registered and the first one's credentials go into
 * preferences, so `startApp` signs in as that user. The helpers build on each other: `login` waits
 * for the status prompt, `myProfile` dismisses it and opens the profile screen, and
 * `open`/`returnTo` give a parent screen the pause and resume calls it would get around a child.
 * Work that finishes later is polled with `waitFor` before any assertion.
 */
package com.priverex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import backend.Account;

import com.priverex.android.profile.GalleryActivity;
import com.priverex.android.profile.MyProfileWithCoinsActivity;
import com.priverex.android.profile.MyProfileWithCoinsV3Activity;
import com.priverex.android.profile.ProfileDataActivity;
import com.priverex.android.profile.SettingsActivity;
import com.priverex.android.registration.UpdateProfileFormActivity;

public class MyProfileJobsTest extends AppTestCase {

	/**
	 * Account id returned by `registerProfile` for "mia"; every backend check looks the account up
	 * with it.
	 */
	private String me;
	/**
	 * The preferences file the setup writes the credentials into; the tests read it back to see
	 * what the app saved (password, notification and tips flags, review counter).
	 */
	private SharedPreferences prefs;

	/** Stands in for the media store that the image picker answers from: one row, the picked file's path. */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance from the class, so the test
		 * can't hand that instance the value; it must be set before the picker result is
		 * delivered.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the Uri, selection and sort order and returns one row under whatever columns
		 * were asked for. `MatrixCursor.addRow` throws unless exactly one column was requested,
		 * since the row holds one value.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes are not supported: insert gives back no Uri and delete/update report zero rows
		 * affected.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Two accounts 0.001 degrees apart around LAT/LON. `commit` writes the credentials
	 * synchronously, so they are stored before any test starts the app.
	 */
	@Before
	public void setUpPeople() {
		me = server.registerProfile("mia", "secret9", "F", "M", 28, LAT, LON + 0.001);
		server.registerProfile("luca", "secret3", "M", "F", 31, LAT + 0.001, LON);
		prefs = app.getSharedPreferences("FlirtMapPref", 0);
		prefs.edit().putString("LOGIN", "mia").putString("PASSWORD", "secret9").commit();
	}

	/**
	 * A blank 64x48 bitmap compressed as JPEG at quality 90: real image bytes for uploads and
	 * gallery counts, with no file needed.
	 */
	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Starts the app logged in; the status prompt that follows the login is left open. */
	private MainActivity login() {
		MainActivity main = startApp();
		// The null check covers the moment before any dialog has been shown; the text check tells
		// the status prompt apart from other dialogs.
		waitFor("the status prompt after the login", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("What are you doing?"));
		return main;
	}

	/**
	 * Signs in, declines the status prompt and opens the profile screen. Waiting for the gallery
	 * strip to become visible means each test starts on a screen that has already shown it.
	 */
	private MyProfileWithCoinsV3Activity myProfile() {
		MainActivity main = login();
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity p = next(main, MyProfileWithCoinsV3Activity.class);
		waitFor("the gallery strip", () -> p.findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01).getVisibility() == View.VISIBLE);
		return p;
	}

	/** As Android does around a screen started from {@code parent}: paused while it runs, resumed after its result. */
	private <T extends Activity> T open(Activity parent, Class<T> expected) {
		T child = next(parent, expected);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(parent);
		return child;
	}

	/**
	 * Going back delivers the child's result before the parent is resumed, so code that runs on
	 * resume sees that result.
	 */
	private void returnTo(Activity child, Activity parent) {
		back(child, parent);
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnResume(parent);
	}

	/**
	 * All text under the window, joined, so one `contains` check can span several views.
	 */
	private static String text(Activity a) {
		return allText(a.getWindow().getDecorView());
	}

	@Test
	public void myProfileShowsNicknameCoinsFeedbackGalleryAndVipStats() {
		String lucaToken = server.login("luca", "secret3");
		// A vote of 1 from luca becomes the positive feedback count of 1 asserted below, with 0
		// negative.
		server.request(lucaToken, "POST", "Feedback/Vote", "{\"targetAbsoluteProfileId\":\"" + me + "\",\"vote\":1}");
		server.addPhoto(me, jpeg());
		// 200 coins are credited and 150 are shown after `BECOME_VIP` with bundle 7, so that
		// purchase takes 50.
		server.creditCoins(me, 200);
		server.request(server.login("mia", "secret9"), "POST", "BECOME_VIP", "{\"bundleId\":7}");
		// Luca pages through profiles with VIP results and then clicks mia's banner once, giving
		// the "displayed: 1" and "clicked: 1" stats.
		server.request(lucaToken, "POST", "PAGE_PROFILES/91/0", "{\"search\":{\"returnVip\":true,\"worldSearch\":true},\"linkLayer\":{}}");
		server.request(lucaToken, "GET", "CLICK_VIP?absoluteProfileId=" + me, null);
		MyProfileWithCoinsV3Activity p = myProfile();
		// The stats and the gallery arrive separately, so both are waited for before the text is
		// read.
		waitFor("the VIP stats and the gallery", () -> text(p).contains("Banner clicked: 1")
				&& ((Gallery) p.findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01)).getCount() == 1);
		String text = text(p);
		assertTrue(text, text.contains("mia\n150 coins"));
		assertTrue(text, text.contains("Banner displayed: 1"));
		assertEquals("1", ((TextView) p.findViewById(R.id.positivefeedText)).getText().toString());
		assertEquals("0", ((TextView) p.findViewById(R.id.negativefeedtext)).getText().toString());
		assertEquals(1, ((Gallery) p.findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01)).getCount());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.my_profile_with_coin_ButtonMyProfileWithCoins02).getVisibility());
	}

	@Test
	public void uploadingAPickedPhotoPutsItInTheGallery() throws Exception {
		MyProfileWithCoinsV3Activity p = myProfile();
		p.findViewById(R.id.my_profile_with_coin_add_image_button).performClick();
		latestDialog().findViewById(R.id.ChoosePhotoButton).performClick();
		// The add-image dialog starts a pick for a result; the test answers it as the picker
		// would.
		IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(Environment.getExternalStorageDirectory(), "Pictures/beach.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(jpeg());
		}
		MediaStandIn.path = picked.getAbsolutePath();
		// Registered under authority "media", the same authority as the Uri in the result below.
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/internal/images/media/7")));
		waitFor("the review toast", () -> "Your picture will be reviewed.\n".equals(latestToast()));
		Account a = server.account(me);
		waitFor("the photo on the backend", () -> a.images.size() == 1);
		Gallery strip = (Gallery) p.findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01);
		waitFor("the photo in the gallery strip", () -> strip.getCount() == 1);
		// The only uploaded photo also becomes the account's profile picture.
		assertEquals(a.images.get(0).contentId, a.imageContentId);
	}

	@Test
	public void aGalleryPhotoBecomesMyPictureOnlyOnceValidatedAndOneIsDeleted() {
		String valid = server.addPhoto(me, jpeg());
		String pending = server.addPhoto(me, jpeg());
		// The second photo gets status 0; as the assertion after the first `usePic` shows, the app
		// refuses to set such a photo as the profile picture.
		server.account(me).images.get(1).status = 0;
		MyProfileWithCoinsV3Activity p = myProfile();
		Gallery strip = (Gallery) p.findViewById(R.id.my_profile_with_coin_GalleryMyProfileWithCoins01);
		waitFor("both photos in the strip", () -> strip.getCount() == 2);
		// Clicking position 1 opens the gallery on the status-0 photo.
		strip.performItemClick(null, 1, 1);
		GalleryActivity g = open(p, GalleryActivity.class);
		assertTrue(g.getIntent().getBooleanExtra("myProfileOrNot", false));
		Gallery swiper = (Gallery) g.findViewById(R.id.gallerySwiper);
		waitFor("the photos in the gallery", () -> swiper.getCount() == 2);
		shadowOf(g).clickMenuItem(R.id.usePic);
		waitFor("the not-settable toast", () -> "This picture cannot be set as profile picture.\n".equals(latestToast()));
		// The refusal leaves the picture unchanged, and the second added photo was already the
		// account's picture.
		assertEquals(pending, server.account(me).imageContentId);
		// Selecting position 0 picks the first photo, which the app accepts.
		swiper.setSelection(0);
		shadowOf(g).clickMenuItem(R.id.usePic);
		waitFor("the picture set", () -> "Profile picture set.\n".equals(latestToast()));
		assertEquals(valid, server.account(me).imageContentId);
		waitFor("the refresh-needed result", () -> shadowOf(g).getResultCode() == GalleryActivity.RESULT_REFRESH_NEEDED);
		// Deletes the photo still selected (position 0), so only the status-0 photo remains on the
		// backend and in the swiper.
		shadowOf(g).clickMenuItem(R.id.deletePic);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the photo deleted", () -> "Photo deleted.\n".equals(latestToast()));
		assertEquals(1, server.account(me).images.size());
		assertEquals(pending, server.account(me).images.get(0).contentId);
		assertEquals(1, swiper.getCount());
	}

	@Test
	public void statusIsUpdatedFromMyProfileAndFromThePromptAfterLogin() {
		MainActivity main = login();
		Dialog prompt = latestDialog();
		// The prompt's first EditText is its status field.
		viewsOf(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("At the beach");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("the status from the prompt", () -> "At the beach".equals(server.account(me).status));
		waitFor("the prompt's toast", () -> "Status updated.\n".equals(latestToast()));
		main.findViewById(R.id.ProfileBtn).performClick();
		MyProfileWithCoinsV3Activity p = next(main, MyProfileWithCoinsV3Activity.class);
		TextView status = (TextView) p.findViewById(R.id.my_profile_with_coin_status_text_view);
		waitFor("the status on my profile", () -> "At the beach".equals(status.getText().toString()));
		p.findViewById(R.id.my_profile_with_coin_edit_status_button).performClick();
		Dialog d = latestDialog();
		((EditText) d.findViewById(R.id.UpdateStatusEditText)).setText("   ");
		d.findViewById(R.id.UpdateStatusButton).performClick();
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains(p.getString(R.string.status_empty)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) d.findViewById(R.id.UpdateStatusEditText)).setText("Reading a book");
		d.findViewById(R.id.UpdateStatusButton).performClick();
		// Waiting for the dialog to close as well as the new text ensures the update finished
		// before the backend is checked.
		waitFor("the new status on my profile", () -> "Reading a book".equals(status.getText().toString()) && !d.isShowing());
		assertEquals("Reading a book", server.account(me).status);
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains("Status updated."));

		// with a status, the login of the next launch asks for none
		while (shadowOf(app).getNextStartedService() != null) {
		}
		startApp();
		// A one-element array, because the lambda below can't assign to a local variable but still
		// has to hand the intent to the check after it.
		Intent[] service = new Intent[1];
		waitFor("the login of the next launch", () -> (service[0] = shadowOf(app).getNextStartedService()) != null
				&& PriveRexService.class.getName().equals(service[0].getComponent().getClassName()));
		// The account now has a status, so this launch shows no status prompt.
		assertFalse(allText(latestDialog().getWindow().getDecorView()).contains("What are you doing?"));
	}

	@Test
	public void eachEditButtonOpensTheProfileDataFormAndItsAnswersShowOnMyProfile() {
		MyProfileWithCoinsV3Activity p = myProfile();
		// Each of these buttons only has to open the form, which is closed again at once; just the
		// form opened from the like button is filled in.
		for (int id : new int[] { R.id.my_profile_with_coin_edit_about_button, R.id.my_profile_with_coin_edit_about_me_button,
				R.id.my_profile_with_coin_edit_looking_for_button }) {
			p.findViewById(id).performClick();
			next(p, ProfileDataActivity.class).finish();
		}
		p.findViewById(R.id.my_profile_with_coin_edit_like_button).performClick();
		ProfileDataActivity form = open(p, ProfileDataActivity.class);
		((Spinner) form.findViewById(R.id.eyes_color_spinner)).setSelection(Profile.EYES_GREEN);
		((Spinner) form.findViewById(R.id.height_spinner)).setSelection(170 - 139);
		((Spinner) form.findViewById(R.id.LookingForSpinner)).setSelection(Profile.LOOKINGFOR_AMORE);
		((Spinner) form.findViewById(R.id.favourite_books_spinner)).setSelection(Profile.BOOK_FANTASY);
		// Saving happens before `returnTo`, so the profile screen resumes after the backend holds
		// the answers, and the wait below sees them.
		form.findViewById(R.id.updateProfileSaveBtn).performClick();
		returnTo(form, p);
		Account a = server.account(me);
		assertEquals(Integer.valueOf(Profile.EYES_GREEN), a.otherInfo.get("eyes"));
		assertEquals(Integer.valueOf(170), a.otherInfo.get("height"));
		waitFor("the new answers on my profile", () -> text(p).contains("My favourite books " + p.getString(R.string.book_fantasy)));
		String text = text(p);
		assertTrue(text, text.contains("My eyes are " + p.getString(R.string.eyes_green)));
		assertTrue(text, text.contains("My height 170 cm"));
		assertTrue(text, text.contains("I want " + p.getString(R.string.lookingfor_love)));
	}

	@Test
	public void settingsAreSavedAndTheNotificationPortalOpens() {
		MyProfileWithCoinsV3Activity p = myProfile();
		p.findViewById(R.id.my_profile_with_coin_settingsBtn).performClick();
		SettingsActivity s = open(p, SettingsActivity.class);
		// Each click flips one box; the notification box ends up unchecked, so it started checked.
		for (int id : new int[] { R.id.blockMessageCheckBox, R.id.sendMeNotificationCheckBox, R.id.SoundEffectCheckBox, R.id.ShowTipsCheckBox })
			s.findViewById(id).performClick();
		assertFalse(((CheckBox) s.findViewById(R.id.sendMeNotificationCheckBox)).isChecked());
		List<Intent> started = shadowOf(app).getAllStartedServices();
		// Flipping the boxes starts the app's service; the last start carries command 4.
		assertEquals(4, started.get(started.size() - 1).getIntExtra("priverex_service_command", 0));
		// With the update endpoint unreachable, saving fails with a toast, and the screen's result
		// stays `RESULT_CANCELED`.
		server.setUnreachable("UPDATE_PROFILE/");
		s.findViewById(R.id.SaveBtn).performClick();
		waitFor("the failure toast", () -> latestToast() != null && latestToast().startsWith(s.getString(R.string.failed_try_again_later)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
		server.setUnreachable(null);
		s.findViewById(R.id.SaveBtn).performClick();
		waitFor("the saved dialog", () -> latestDialog() != null && latestDialog().isShowing()
				&& allText(latestDialog().getWindow().getDecorView()).contains("Updated."));
		Account a = server.account(me);
		assertTrue(a.affinityChat);
		assertEquals(false, a.preferences.get("push"));
		assertEquals(false, a.preferences.get("sounds"));
		assertFalse(prefs.getBoolean("NOTIFICATION", true));
		assertFalse(prefs.getBoolean("TIPS" + me, true));
		s.findViewById(R.id.manageNotificationBtn).performClick();
		WebActivity web = next(s, WebActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.ContentWebView)).getLastLoadedUrl();
		// The portal URL carries the current web-settings token as a query parameter.
		assertTrue(url, url.startsWith("https://www.portal.example/home/index_ext?token=" + WebSettings.getWebSettings().token));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// After the dialog is confirmed and settings is left, the profile screen finishes with
		// `RESULT_PROFILE_DELETED`.
		returnTo(s, p);
		assertTrue(p.isFinishing());
		assertEquals(MyProfileWithCoinsV3Activity.RESULT_PROFILE_DELETED, shadowOf(p).getResultCode());
	}

	@Test
	public void rateTheAppPromptWhenTheCounterReachesZeroAndExitDeletesTheCatalogues() {
		// With the counter at 1, the first login takes it down to 0 without a review prompt; the
		// prompt appears at the next login.
		prefs.edit().putBoolean(PreferencesConstants.FIRST_ACCESS, false).putInt(PreferencesConstants.REVIEW_COUNTER, 1).commit();
		MainActivity main = login();
		assertEquals(0, prefs.getInt(PreferencesConstants.REVIEW_COUNTER, -1));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(allText(d.getWindow().getDecorView()).contains("Add a review"));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		File cache = main.getCacheDir();
		// Waits until two catalogue files exist, so the deletion checks after exiting really test
		// removal.
		waitFor("the cached catalogues", () -> new File(cache, "gifts.ser").exists() && new File(cache, "coins.ser").exists());
		// Back on the main screen asks for exit confirmation; confirming finishes it and deletes
		// each cached catalogue file.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains(main.getString(R.string.exitconfirmationMessage)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		for (String f : new String[] { "gifts.ser", "coins.ser", "commOffer.ser", "abusetype.ser" })
			assertFalse(f, new File(cache, f).exists());
		login();
		Dialog review = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (allText(d.getWindow().getDecorView()).contains("Add a review"))
				review = d;
		assertNotNull(review);
		((AlertDialog) review).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work, so declining the review has finished before the
		// counter is read: it is reset from 0 to 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs.getInt(PreferencesConstants.REVIEW_COUNTER, -1));
	}

	@Test
	public void theLegacyProfileScreenEditsMyAccountData() {
		login();
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		ActivityController<MyProfileWithCoinsActivity> c = Robolectric.buildActivity(MyProfileWithCoinsActivity.class);
		// Built directly through a controller rather than by a click, and added to `screens` next
		// to those started through the helpers.
		screens.add(c);
		MyProfileWithCoinsActivity legacy = c.setup().get();
		shadowOf(legacy).clickMenuItem(R.id.edit);
		UpdateProfileFormActivity form = next(legacy, UpdateProfileFormActivity.class);
		((EditText) form.findViewById(R.id.myemailTextView)).setText("mia@example.org");
		((EditText) form.findViewById(R.id.myPasswordEditText)).setText("newpass1");
		((EditText) form.findViewById(R.id.myRepeatPasswordEditText)).setText("newpass2");
		// The two passwords differ here, so saving shows the `alert_password_not_equal` alert and
		// nothing is sent.
		form.findViewById(R.id.updateProfileSaveBtn).performClick();
		assertTrue(allText(latestDialog().getWindow().getDecorView()).contains(form.getString(R.string.alert_password_not_equal)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		((EditText) form.findViewById(R.id.myRepeatPasswordEditText)).setText("newpass1");
		form.findViewById(R.id.updateProfileSaveBtn).performClick();
		back(form, legacy);
		// A good save ends the form with result code 6, the legacy screen finishes, and the new
		// password reaches both the backend and the stored credentials.
		assertEquals(6, shadowOf(form).getResultCode());
		assertTrue(legacy.isFinishing());
		assertEquals("mia@example.org", server.account(me).email);
		assertEquals("newpass1", server.account(me).password);
		assertEquals("newpass1", prefs.getString("PASSWORD", null));
	}
}
