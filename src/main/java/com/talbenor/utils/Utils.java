/*
 * Static helpers shared across the app: mapping server error replies to codes and toasts, showing
 * buy and status dialogs, formatting relative dates, clearing the session at logout, caching
 * thumbnails on disk and trimming that cache, plus small device and analytics lookups. Several
 * helpers read or write the FlirtMapPref preferences that the registration and profile screens
 * also use. The thumbnail helpers share one file-naming rule, so loadThumb writes the file that
 * getThumb later reads and checkCache later ages out. The dialog helpers skip showing once their
 * activity is finishing.
 */
package com.talbenor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.priverex.android.MyProfile;
import com.priverex.android.ProfilesHolder;
import com.priverex.android.PurchaseActivity;
import com.priverex.android.R;
import com.priverex.android.Requests;
import com.priverex.android.UpdateStatusAsyncTask;
import com.priverex.android.WebSettings;
import com.priverex.android.bundle.DoLogEventAsyncTask;
import com.priverex.android.bundle.LogEventParams;
import com.priverex.android.inappbilling.InAppBillingActivity;
import com.priverex.android.messages.MessagesHolder;
import com.talbenor.net.SimpleHttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpException;
import org.json.JSONObject;

public final class Utils {

	/**
	 * One minute in milliseconds, the unit formatDate compares ages against.
	 */
	private static final long MINUTE = 60 * 1000L;
	/**
	 * Upper bound in bytes for checkCache: ten times Checks.MEGA_BYTE.
	 */
	private static final long CACHE_MAX_SIZE = 10 * Checks.MEGA_BYTE;

	/**
	 * Maps the reply's "status" to the codes the callers switch on: -1 success (no status), 0 subscription
	 * offer (400), 1 coins offer (401), 2 already done (409), 9 not allowed (403), 8 any other error.
	 */
	public static int checkErrorInResponse(final JSONObject r) {
		// A reply without status counts as success. Any status not listed, such as other 4xx or
		// 5xx values, maps to 8.
		switch (r.optInt("status", Requests.NO_ERROR)) {
		case Requests.NO_ERROR:
			return -1;
		case 400:
			return 0;
		case 401:
			return 1;
		case 409:
			return 2;
		case 403:
			return 9;
		default:
			return 8;
		}
	}

	/**
	 * Shows the server's message of an error reply and returns true. Success, 400 and 401 return false:
	 * the callers handle those.
	 */
	public static boolean manageError(final JSONObject r, final Context c) {
		final int status = r.optInt("status", Requests.NO_ERROR);
		if (status == Requests.NO_ERROR || status == 400 || status == 401)
			return false;
		// The text falls back from message to alertMessage to the generic string. A 403 reply with
		// only alertMessage X shows X and returns true; a 401 reply returns false and shows
		// nothing.
		String msg = r.optString("message", "");
		if (msg.length() == 0)
			msg = r.optString("alertMessage", "");
		if (msg.length() == 0)
			msg = c.getString(R.string.failed_try_again_later);
		showCustomizedToast(c, msg, Toast.LENGTH_LONG);
		return true;
	}

	/**
	 * duration is Toast.LENGTH_SHORT/LENGTH_LONG or milliseconds; longer times show the toast again.
	 * Safe on any thread.
	 */
	public static void showCustomizedToast(final Context c, final String msg, final int duration) {
		// The toast is built in a Runnable posted to the main looper, so a caller on a background
		// thread still gets it on the UI thread. The same handler schedules the repeats.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				final View root = LayoutInflater.from(c).inflate(R.layout.bordered_toast, null);
				((TextView) root.findViewById(R.id.ToastText)).setText(msg);
				final Toast toast = new Toast(c);
				toast.setView(root);
				toast.setGravity(Gravity.CENTER, 0, 0);
				// Toast knows only short and long, so LENGTH_LONG or any duration above 2000 ms
				// shows long, while LENGTH_SHORT (0) and values up to 2000 show short.
				toast.setDuration(duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
				// Re-shows every 3000 ms while t stays under duration minus 500. For 10000 it
				// re-shows at 3000, 6000 and 9000, four shows in all; for the two LENGTH constants
				// the loop never runs.
				for (int t = 3000; t < duration - 500; t += 3000) {
					handler.postDelayed(new Runnable() {
						public void run() {
							toast.show();
						}
					}, t);
				}
			}
		});
	}

	/**
	 * type 0 offers coins, 1 the subscription. Title and text come from the reply when it has them.
	 */
	public static void showBuyDialog(final Context c, final int type, final String event, final String why, final boolean flag, final int whyId, final JSONObject response) {
		// The event is logged in the background only when a name is given; the dialog is shown
		// either way.
		if (event != null && event.length() > 0) {
			final LogEventParams lep = new LogEventParams();
			lep.event = event;
			lep.why = why;
			new DoLogEventAsyncTask(c.getApplicationContext()).execute(lep);
		}
		// A null response, or a missing or empty alertTitle or message, falls back to the default
		// strings for the type.
		String title = response != null ? response.optString("alertTitle", "") : "";
		if (title.length() == 0)
			title = c.getString(type == 0 ? R.string.buy_coins : R.string.buy_subscription);
		String message = response != null ? response.optString("message", "") : "";
		if (message.length() == 0)
			message = c.getString(type == 0 ? R.string.more_coins : R.string.no_subscription);
		final AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title).setMessage(message)
		.setPositiveButton(R.string.yes_thanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i;
				// Without in-app billing, PurchaseActivity takes the purchase with
				// PURCHASE_TARGET; with it, InAppBillingActivity takes PURCHASE_TYPE plus the
				// logged reason.
				if (!Checks.checkInAppBilling(c)) {
					i = new Intent(c, PurchaseActivity.class);
					i.putExtra("PURCHASE_TARGET", type);
					i.putExtra(PurchaseActivity.WHY_PARAMETER, whyId);
				} else {
					i = new Intent(c, InAppBillingActivity.class);
					i.putExtra("PURCHASE_TYPE", type);
					i.putExtra("WHY_PARAMETER", whyId);
					i.putExtra("LOG_WHY", why);
				}
				// From an activity, the purchase screen is started for a result with request code
				// 2, so that activity sees the outcome. Any other context needs
				// FLAG_ACTIVITY_NEW_TASK to start an activity.
				if (c instanceof Activity) {
					((Activity) c).startActivityForResult(i, 2);
				} else {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(i);
				}
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// A context that is not an activity always shows the dialog; an activity shows it only
		// while it is not finishing.
		if (!(c instanceof Activity) || !((Activity) c).isFinishing())
			builder.show();
	}

	/**
	 * Asks for a new status with msg as the prompt; OK posts it through UpdateStatusAsyncTask.
	 */
	public static void showUpdateStatusDialog(final Activity a, final String msg) {
		final EditText status = new EditText(a);
		// Starts from the last status so the user edits it rather than retyping it.
		status.setText(MyProfile.getInstance().getProfile().lastStatusUpdate);
		final AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.update_status).setMessage(msg).setView(status)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final String text = status.getText().toString();
				// Whitespace-only input is ignored, but non-blank text is sent untrimmed.
				if (text.trim().length() > 0)
					new UpdateStatusAsyncTask(a).execute(text);
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		if (!a.isFinishing())
			builder.show();
	}

	/**
	 * Relative date: within 5 minutes, minutes ago within the hour, then today, yesterday or the date,
	 * each with the time.
	 */
	public static String formatDate(final Context c, final Date d) {
		// A null date gives an empty string, and formatDateChat passes that through.
		if (d == null)
			return "";
		final long diff = System.currentTimeMillis() - d.getTime();
		// diff is negative for future dates. More than five minutes ahead shows the date alone;
		// within five minutes either side counts as just now.
		if (diff < -5 * MINUTE)
			return c.getString(R.string.future_date, DateFormat.getDateFormat(c).format(d));
		if (diff < 5 * MINUTE)
			return c.getString(R.string.few_minutes_ago);
		// Minutes are floored, so 7.5 minutes ago shows 7. These checks come before the day
		// checks, so a message from 23:50 read at 00:20 shows 30 minutes ago, not yesterday.
		if (diff < 60 * MINUTE)
			return c.getString(R.string.xx_minutes_ago, (int) (diff / MINUTE));
		final String time = DateFormat.getTimeFormat(c).format(d);
		final Calendar day = startOfToday();
		// Anything at or after local midnight counts as today; the calendar is then moved back one
		// day for the yesterday test.
		if (!d.before(day.getTime()))
			return c.getString(R.string.today_at, time);
		day.add(Calendar.DAY_OF_YEAR, -1);
		if (!d.before(day.getTime()))
			return c.getString(R.string.yesterday_at, time);
		return c.getString(R.string.date_at, DateFormat.getDateFormat(c).format(d), time);
	}

	/**
	 * Chat lines show only the time for today's messages.
	 */
	public static String formatDateChat(final Context c, final Date d) {
		// Anything from today's midnight on, future times included, shows only the time; older or
		// null dates go through formatDate.
		if (d != null && !d.before(startOfToday().getTime()))
			return DateFormat.getTimeFormat(c).format(d);
		return formatDate(c, d);
	}

	/**
	 * Returns a new calendar on each call, so formatDate can shift it by a day without side
	 * effects; midnight is taken in the default time zone.
	 */
	private static Calendar startOfToday() {
		final Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * The same as MyProfileWithCoinsActivity.doClientLogout, which is private there.
	 */
	public static void doClientLogout(final Activity a) {
		final SharedPreferences.Editor editor = a.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE).edit();
		// Removes the stored credentials, profile id and map position, then writes fixed defaults
		// for the search and notification preferences. DEVICE_ID is not touched, so getDeviceId
		// keeps returning the same fallback id.
		editor.remove("ABSOLUTE_PROFILE_ID");
		editor.remove("LOGIN");
		editor.remove("PASSWORD");
		editor.remove("MAP_LAST_ZOOM");
		editor.remove("MAP_LAST_LAT");
		editor.remove("MAP_LAST_LON");
		editor.putBoolean("GLOBAL_SEARCH", true);
		editor.putInt("DISTANCE", 150);
		editor.putInt("AGE", 10);
		editor.putInt("LAST_TIME_ONLINE", 6 * 24);
		editor.putBoolean("SOUND", true);
		editor.putBoolean("NOTIFICATION", true);
		editor.putBoolean("MAP_CREATED", false);
		editor.putInt("UNREAD_MESSAGES", 0);
		editor.commit();
		// Clears the in-memory message lists and profiles and nulls the profile id, the value
		// onLoginFinished in the registration form checks to decide whether a login worked.
		final MessagesHolder holder = MessagesHolder.getInstance(a.getApplicationContext());
		holder.mAllMessages.clear();
		holder.mConversation.clear();
		holder.mWithPhotoMessages.clear();
		WebSettings.getWebSettings().absoluteProfileId = null;
		ProfilesHolder.getInstance().reset();
	}

	public static void deleteTmpProfileImage(final Context c) {
		// File.delete returns false without throwing when the file is absent, so this can be
		// called when no temporary image exists.
		new File(Environment.getExternalStorageDirectory() + "/tmp/priverex_profile").delete();
	}

	public static void gasetContext(final Context c) {
		// These wrappers forward to the shared tracker returned by EasyTracker.getTracker.
		EasyTracker.getTracker().setContext(c);
	}

	public static void gatrackActivityStart(final Activity a) {
		EasyTracker.getTracker().trackActivityStart(a);
	}

	public static void gatrackActivityStop(final Activity a) {
		EasyTracker.getTracker().trackActivityStop(a);
	}

	public static void gatrackActivityRetainNonConfigurationInstance(final Activity a) {
		EasyTracker.getTracker().trackActivityRetainNonConfigurationInstance();
	}

	public static void ganalyticsTrackPage(final String page) {
		EasyTracker.getTracker().trackPageView(page);
	}

	public static void ganalyticsTrackEvent(final String category, final String action, final String label, final int value) {
		EasyTracker.getTracker().trackEvent(category, action, label, value);
	}

	/**
	 * No Medialets SDK is in the sources: the events are only logged.
	 */
	public static void trackMedialetsEvent(final String event, final Context c) {
		Checks.GeneralLog("MEDIALETS", event);
	}

	public static void trackMedialetsEventTimer(final boolean start, final String timer, final Context c) {
		// Logs start or stop followed by the timer name, so start with timer chat logs start chat.
		Checks.GeneralLog("MEDIALETS", (start ? "start " : "stop ") + timer);
	}

	/**
	 * Context.getExternalCacheDir (API 8) when there is one, else the internal cache dir.
	 */
	public static File getExternalCacheDirWithReflection(final Context c) {
		File dir = null;
		try {
			// Looked up by reflection so that the call still resolves where the method is missing.
			// That failure, or a null result when external storage is unavailable, falls back to
			// the internal cache.
			dir = (File) Context.class.getMethod("getExternalCacheDir").invoke(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (dir == null)
			dir = c.getCacheDir();
		dir.mkdirs();
		return dir;
	}

	/**
	 * Cache file named as Message and Profile name theirs: the url without . / : ? = * plus "_thumb".
	 */
	private static File thumbFile(final String cacheDir, final String url) {
		// Spaces become %20 first, then the listed characters are dropped, so img/a.jpg?w=2
		// becomes imgajpgw2_thumb. loadThumb and getThumb both pass the raw url here, so they
		// agree on the file.
		final String cacheKey = url.replace(" ", "%20").replace(".", "").replace("/", "").replace(":", "")
				.replace("?", "").replace("=", "").replace("*", "");
		return new File(cacheDir, cacheKey + "_thumb");
	}

	public static byte[] getThumb(final String cacheDir, final String url) {
		if (url == null)
			return null;
		final File thumb = thumbFile(cacheDir, url);
		if (!thumb.exists())
			return null;
		try {
			// readAll closes the stream. A null url, a missing file or a read error all give null.
			return readAll(new FileInputStream(thumb));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void loadThumb(final String cacheDir, final Context c, final String url) throws IOException, HttpException {
		if (url == null)
			return;
		// The request uses the url with spaces encoded as %20, while the file name still comes
		// from the raw url through thumbFile.
		final SimpleHttpRequest imageRequest = new SimpleHttpRequest(url.replace(" ", "%20"), c);
		final byte[] data;
		try {
			// The whole body is read before the request closes and before the file is opened, so a
			// failed download throws and writes nothing. An existing thumbnail is overwritten.
			imageRequest.execute();
			data = readAll(imageRequest.getContentStream());
		} finally {
			imageRequest.close();
		}
		final FileOutputStream fileOut = new FileOutputStream(thumbFile(cacheDir, url));
		try {
			fileOut.write(data);
		} finally {
			fileOut.close();
		}
	}

	private static byte[] readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Copies in 1024-byte chunks until read returns -1, and closes the input even when
			// reading fails.
			final byte[] buff = new byte[1024];
			int readed;
			while ((readed = in.read(buff)) > 0)
				buffer.write(buff, 0, readed);
		} finally {
			in.close();
		}
		return buffer.toByteArray();
	}

	/**
	 * More than 10 MB free, the limit MainActivity warns at.
	 */
	public static boolean hasEnoughFreeMemInCacheDir(final String dir) {
		// getUsableSpace returns 0 for a path that does not exist, so a missing directory counts
		// as not enough space.
		return new File(dir).getUsableSpace() > 10 * Checks.MEGA_BYTE;
	}

	/**
	 * Deletes the oldest files of dir until it holds at most CACHE_MAX_SIZE bytes.
	 */
	public static void checkCache(final String dir) {
		final File[] files = new File(dir).listFiles();
		// listFiles returns null when dir is missing or not a directory; nothing is done then.
		if (files == null)
			return;
		long size = 0;
		for (File f : files)
			size += f.length();
		// Sorted oldest first by last-modified time, so the loop below deletes starting from the
		// oldest.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		// Stops as soon as the total is at or below the limit. With 12 MEGA_BYTE in total and
		// oldest files of 1.5 and 1, both go: 10.5 is still above 10, and 9.5 is not.
		for (int i = 0; i < files.length && size > CACHE_MAX_SIZE; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	public static String getRealPathFromURI(final Uri u, final Activity a) {
		final String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		// Asks the content resolver for the DATA column. Without a cursor or a first row, the
		// uri's own path is returned, and the cursor is closed in every case.
		final Cursor cursor = a.getContentResolver().query(u, filePathColumn, null, null, null);
		if (cursor == null)
			return u.getPath();
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0])) : u.getPath();
		} finally {
			cursor.close();
		}
	}

	/**
	 * ANDROID_ID, or a random id kept in the preferences when the device has none.
	 */
	public static String getDeviceId(final Context c) {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without an ANDROID_ID, a random UUID is made once and stored under DEVICE_ID, so later
		// calls return the same value.
		if (id == null || id.length() == 0) {
			final SharedPreferences sp = c.getSharedPreferences("FlirtMapPref", Context.MODE_PRIVATE);
			id = sp.getString("DEVICE_ID", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				sp.edit().putString("DEVICE_ID", id).commit();
			}
		}
		return id;
	}

	public static String getVersionApp(final Context c) {
		try {
			// An empty string stands for a package that cannot be found.
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Base64 of the MD5 of s, as Requests hashes the purchase notifications.
	 */
	public static String getHash(final String s) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset. The 16-byte digest becomes 24 Base64
			// characters ending in ==.
			md.update(s.getBytes());
			// The Base64 output is ASCII, so reading it as UTF-8 keeps it unchanged. new String
			// with a charset name can throw UnsupportedEncodingException, an IOException, hence
			// the second catch; either failure returns null.
			return new String(Base64.encodeBytesToBytes(md.digest()), "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A locale of the default language that has a country, for Currency; null when there is none.
	 */
	public static Locale retrieveCorrectLocale() {
		final String lang = Locale.getDefault().getLanguage();
		// Returns the first locale, in the order getAvailableLocales gives, that matches the
		// language and has a two-letter country. A language that no available locale pairs with
		// such a country gives null.
		for (Locale l : Locale.getAvailableLocales()) {
			if (l.getLanguage().equals(lang) && l.getCountry().length() == 2)
				return l;
		}
		return null;
	}

	public static boolean isMultiTouch(final PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
}
