package com.priverex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import com.priverex.android.chat.ChatService;

/** Does the host's part for the app's screens: the backend stand-in, storage, location, and the activity stack. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Where the device is, and where the test's people live. */
	public static final double LAT = 45.4642, LON = 9.19;

	protected static BackendServer server;
	protected Application app;
	protected ServiceController<ChatService> chatService;
	/** The screens a test built; closed after it, so that their polling threads stop. */
	protected final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUpHost() throws Exception {
		server = BackendServer.start(80);
		server.reset();
		app = RuntimeEnvironment.getApplication();
		for (Class<?> c : new Class<?>[] { WebSettings.class, MyProfile.class, ProfilesHolder.class,
				com.priverex.android.messages.MessagesHolder.class, LocationHolder.class, SoundsPlayer.class,
				com.priverex.android.notifications.Notifier.class })
			clearSingletons(c);
		setStatic(MyProfile.class, "mMyProfile", newInstance(MyProfile.class));
		chatService = Robolectric.buildService(ChatService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ChatService.class),
				new ComponentName(app, ChatService.class), chatService.get().onBind(null));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(LAT);
			l.setLongitude(LON);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	@After
	public void tearDownHost() {
		for (ActivityController<?> c : screens)
			c.close();
		chatService.destroy();
		// The app's own threads end after their current step once their screens are closed: let them,
		// so that none of them reaches the next test's application.
		long end = System.currentTimeMillis() + 3000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.priverex.") && System.currentTimeMillis() < end)
				try {
					t.join(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the launcher screen and waits until the splash, the config and the first page are done. */
	protected MainActivity startApp() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		screens.add(c);
		MainActivity main = c.setup().get();
		waitFor("the first page of the grid", () -> WebSettings.getWebSettings().isInitialized
				&& main.findViewById(R.id.SplashScreenImageView).getVisibility() != View.VISIBLE
				&& main.findViewById(R.id.ProfilesProgresLinearLayout).getVisibility() != View.VISIBLE);
		return main;
	}

	/** Starts, as Android would, the screen that {@code from} asked for last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || i.getComponent() == null || !i.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to be started, got " + i);
		ActivityController<T> c = Robolectric.buildActivity(expected, i);
		screens.add(c);
		return c.setup().get();
	}

	/** Hands the result of a finished screen back to the one that started it. */
	protected void back(Activity child, Activity parent) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a button of the latest alert dialog. */
	protected static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the latest toast, plain or of the app's bordered layout. */
	protected static String latestToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null)
			return null;
		if (t.getView() != null)
			return allText(t.getView());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every visible text under a view, one per line. */
	public static String allText(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	protected static <T extends View> List<T> viewsOf(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(root))
			out.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
		return out;
	}

	private static void clearSingletons(Class<?> c) throws Exception {
		for (Field f : c.getDeclaredFields())
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
					&& (f.getType() == c || f.getType() == android.content.Context.class)) {
				f.setAccessible(true);
				f.set(null, null);
			}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static Object newInstance(Class<?> c) throws Exception {
		java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}
}
