/*
 * Robolectric tests of the Utils rules on the shared application: how a server reply's status maps
 * to a code and whether manageError shows its message as a toast, how a timestamp is phrased
 * relative to now in a fixed local zone, and that NetUtils.getUSI decodes to the device id's
 * bytes. Toast checks read the newest Robolectric toast only after draining the main looper.
 */
package com.talbenor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.priverex.android.R;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	/**
	 * Milliseconds; DAY is 86,400,000.
	 */
	private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	private final Application app = RuntimeEnvironment.getApplication();

	private static JSONObject reply(String json) throws Exception {
		return new JSONObject(json);
	}

	private static String toast() {
		// Runs queued main-thread work, so a toast posted from another thread exists before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when no toast was shown; otherwise the text of the R.id.ToastText view inside the
		// toast's layout.
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.ToastText)).getText().toString();
	}

	@Test
	public void repliesSplitIntoSuccessOffersAndShownMessages() throws Exception {
		// A reply without status gives -1; 400 → 0, 401 → 1, 409 → 2, 403 → 9, 500 → 8.
		assertEquals(-1, Utils.checkErrorInResponse(reply("{\"alertMessage\":\"Sent\"}")));
		assertEquals(0, Utils.checkErrorInResponse(reply("{\"status\":400}")));
		assertEquals(1, Utils.checkErrorInResponse(reply("{\"status\":401}")));
		assertEquals(2, Utils.checkErrorInResponse(reply("{\"status\":409}")));
		assertEquals(9, Utils.checkErrorInResponse(reply("{\"status\":403}")));
		assertEquals(8, Utils.checkErrorInResponse(reply("{\"status\":500}")));

		// An empty reply and 400 or 401, even with a message, make manageError return false, and
		// no toast appears.
		for (String own : new String[] { "{}", "{\"status\":400,\"message\":\"m\"}", "{\"status\":401,\"message\":\"m\"}" })
			assertFalse(own, Utils.manageError(reply(own), app));
		assertNull(toast());

		// A one-element array lets the lambda hand its result back to the test thread.
		boolean[] handled = new boolean[1];
		Thread worker = new Thread(() -> {
			try {
				handled[0] = Utils.manageError(reply("{\"status\":409,\"message\":\"The nickname anna is already taken\"}"), app);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		// Joining orders the worker's write to handled[0] before the read below.
		worker.join();
		assertTrue(handled[0]);
		assertEquals("The nickname anna is already taken", toast());
		// For 403 the toast shows alertMessage.
		assertTrue(Utils.manageError(reply("{\"status\":403,\"alertMessage\":\"Gallery is private\"}"), app));
		assertEquals("Gallery is private", toast());
		assertTrue(Utils.manageError(reply("{\"status\":500}"), app));
		// With neither message nor alertMessage, the toast falls back to
		// R.string.failed_try_again_later.
		assertEquals(app.getString(R.string.failed_try_again_later), toast());
	}

	@Test
	public void datesReadAsMinutesTodayYesterdayOrTheDate() {
		TimeZone saved = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		// a zone where it is about noon now, so that today and yesterday both lie hours away
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % DAY), "noon"));
		try {
			assertEquals("", Utils.formatDate(app, null));
			// Four minutes back reads as few_minutes_ago; five minutes and one second reads as 5,
			// and 59 minutes and one second as 59.
			assertEquals(app.getString(R.string.few_minutes_ago), Utils.formatDate(app, new Date(now - 4 * MINUTE)));
			assertEquals(app.getString(R.string.xx_minutes_ago, 5), Utils.formatDate(app, new Date(now - 5 * MINUTE - 1000)));
			assertEquals(app.getString(R.string.xx_minutes_ago, 59), Utils.formatDate(app, new Date(now - 59 * MINUTE - 1000)));
			// At local noon, now − 3 h is 09:00 today, now − DAY is noon yesterday, three days
			// back is a plain date, and now + DAY is a future date.
			Date today = new Date(now - 3 * HOUR), yesterday = new Date(now - DAY), before = new Date(now - 3 * DAY), ahead = new Date(now + DAY);
			assertEquals(app.getString(R.string.today_at, time(today)), Utils.formatDate(app, today));
			assertEquals(app.getString(R.string.yesterday_at, time(yesterday)), Utils.formatDate(app, yesterday));
			assertEquals(app.getString(R.string.date_at, DateFormat.getDateFormat(app).format(before), time(before)), Utils.formatDate(app, before));
			assertEquals(app.getString(R.string.future_date, DateFormat.getDateFormat(app).format(ahead)), Utils.formatDate(app, ahead));
			// formatDateChat gives only the time for today and the formatDate text for yesterday.
			assertEquals(time(today), Utils.formatDateChat(app, today));
			assertEquals(Utils.formatDate(app, yesterday), Utils.formatDateChat(app, yesterday));
		} finally {
			// Restores the zone so later tests see the default.
			TimeZone.setDefault(saved);
		}
	}

	private String time(Date d) {
		return DateFormat.getTimeFormat(app).format(d);
	}

	@Test
	public void theDeviceIdGoesOutUnchangedUnderTheBlankSecret() {
		String usi = NetUtils.getUSI(app);
		// The MIME decoder also accepts line breaks inside the USI.
		assertArrayEquals(Utils.getDeviceId(app).getBytes(), java.util.Base64.getMimeDecoder().decode(usi));
	}
}
