package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.login.LoginStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.EventServer;

/**
 * Runs the app under Robolectric against the stand-in event server on a loopback port, started
 * fresh from its seed for each test; the feed proxies are reached through the JVM's proxy
 * setting, which points at the same server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static EventServer server;

	@Before
	public void startServer() throws Exception {
		server = EventServer.start();
		SharedUtils.steadyBaseUrl = server.baseUrl();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper, where Volley delivers, until the condition holds or 10 s pass. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void setOffline() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs steps while the app's requests wait unsent, as on a slow network, then lets them go. */
	protected static void whileRequestsWait(Runnable steps) {
		RequestQueue queue = ApplicationController.getInstance().getRequestQueue();
		queue.stop();
		steps.run();
		queue.start();
	}

	/** The texts of every shown TextView under a view, buttons and fields included. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The shown texts under a view, joined by " | ". */
	protected static String shownText(View root) {
		return String.join(" | ", texts(root));
	}

	protected static String screenText(Activity a) {
		return shownText(a.getWindow().getDecorView());
	}

	/** Measures and lays out a view 480 pixels wide and the given height, so its children exist. */
	protected static void layOut(View root, int height) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	/** Lays out a list so its rows exist, then returns the text of every row. */
	protected static List<String> rows(ListView list) {
		layOut(list, 4000);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(String.join(" ", texts(list.getChildAt(i))));
		return out;
	}

	/** Calls the server as the app would: JSON in and out, with an optional Basic login. */
	protected static String call(String method, String path, String body, String basic) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		if (basic != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes("UTF-8")));
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Signs a seeded user in on the server as the launcher does and returns the token answer; stores nothing. */
	protected static JSONObject signIn(String email, String password) throws Exception {
		return new JSONObject(call("POST", "trusted/token", "{\"grant_type\":\"client_credentials\"}", email + ":" + password));
	}

	/** The server's record of the user that a token belongs to. */
	protected static JSONObject fetchMe(String token) throws Exception {
		return new JSONObject(call("GET", "me?access_token=" + token, null, null));
	}

	/** Ola, signed in on his own device (nothing is stored here), writes a message to Kari. */
	protected static void olaWrites(String text) throws Exception {
		String ola = signIn("ola@example.com", "ola2014").getString("access_token");
		call("POST", "me/message?access_token=" + ola, "{\"reciever\":\"kari-nordmann\",\"message\":\"" + text + "\"}", null);
	}

	/** Signs a seeded user in as the launcher does, stores the login and returns the token. */
	protected static String storeLogin(String email, String password) throws Exception {
		JSONObject token = signIn(email, password);
		JSONSharedPreferences.saveJSONObject(context(), "accesstoken", "access", token);
		JSONSharedPreferences.saveJSONObject(context(), "loggedinstatus", "loggedin", new JSONObject().put("loggedin", "true"));
		String at = token.getString("access_token");
		JSONSharedPreferences.saveJSONObject(context(), "me", "meinfo", fetchMe(at));
		return at;
	}

	/** Makes an event the user is registered to the current one, and one of mine. */
	protected static void storeEvent(String token, String slug) throws Exception {
		JSONObject conf = new JSONObject(call("GET", "conference/" + slug + "?access_token=" + token, null, null));
		String guid = stored("me", "meinfo").getString("guid");
		JSONSharedPreferences.saveJSONObject(context(), "eventlastloggedinto", "lastloggedinto", conf);
		JSONSharedPreferences.saveJSONArray(context(), "myconferences", guid, new JSONArray().put(conf));
	}

	protected static JSONObject stored(String pref, String key) throws Exception {
		return JSONSharedPreferences.loadJSONObject(context(), pref, key);
	}

	/** The access token of the stored login. */
	protected static String storedToken() throws Exception {
		return stored("accesstoken", "access").getString("access_token");
	}

	protected static <T extends Activity> ActivityController<T> start(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(context(), cls)).setup();
	}

	/** The launch intent that the manifest gives the app. */
	protected static Intent launchIntent() {
		return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
	}

	protected static LoginStart launcher() {
		return Robolectric.buildActivity(LoginStart.class, launchIntent()).setup().get();
	}

	/** With the seeded user's login and the "vk" event stored, starts the hub. */
	protected static ActivityController<NewLoggedInMenu> startHub(String email, String password) throws Exception {
		storeEvent(storeLogin(email, password), "vk");
		return start(NewLoggedInMenu.class);
	}

	/** With kari's login and event stored, the launcher opens the hub; then the menu row so titled. */
	protected static NewLoggedInMenu hubAt(String row) throws Exception {
		storeEvent(storeLogin("kari@example.com", "kari2014"), "vk");
		NewLoggedInMenu hub = waitForNext(start(LoginStart.class).get(), NewLoggedInMenu.class);
		openMenu(hub, row);
		return hub;
	}

	/** The texts of the rows of the hub's left menu. */
	protected static List<String> menuRows(NewLoggedInMenu hub) {
		return rows((ListView) hub.findViewById(R.id.left_drawer));
	}

	/** The first left-menu row that holds the title as whole words; an unread badge comes before it. */
	protected static int menuIndex(NewLoggedInMenu hub, String title) {
		List<String> rows = menuRows(hub);
		for (int i = 0; i < rows.size(); i++)
			if ((" " + rows.get(i) + " ").contains(" " + title + " "))
				return i;
		throw new AssertionError("no menu row " + title + " in " + rows);
	}

	protected static String menuRow(NewLoggedInMenu hub, String title) {
		return menuRows(hub).get(menuIndex(hub, title));
	}

	/** Taps the left-menu row of a title, then idles the main looper. */
	protected static void tapMenuRow(NewLoggedInMenu hub, String title) {
		ListView menu = (ListView) hub.findViewById(R.id.left_drawer);
		int at = menuIndex(hub, title);
		menu.performItemClick(menu.getChildAt(at), at, at);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the left-menu row of a title and waits until the action bar shows that title. */
	protected static void openMenu(NewLoggedInMenu hub, String title) {
		tapMenuRow(hub, title);
		waitFor(title, () -> title.equals(hub.getSupportActionBar().getTitle()));
	}

	/** The fragment that the hub shows as its content. */
	protected static Fragment shown(NewLoggedInMenu hub) {
		return hub.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The text of the latest toast, or null before any (the app's toasts carry a custom view). */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Clicks a button of the latest dialog, then idles the main looper. */
	protected static void clickDialog(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The intent that next() took, for answering its result. */
	protected static Intent sent;

	/** The activity that a screen started, built from the very intent it sent. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		sent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing started", sent != null);
		assertEquals(cls.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, sent).setup().get();
	}

	/** Waits until the next activity that a screen started is one of the class. */
	protected static void waitStarted(Activity from, Class<?> cls) {
		waitFor(cls.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null
				&& cls.getName().equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()));
	}

	/** Waits until a screen has started an activity, then builds it as next() does. */
	protected static <T extends Activity> T waitForNext(Activity from, Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, cls);
	}

	/** Taps row i of a list and starts the activity that the tap asked for. */
	protected static <T extends Activity> T tapRowAndOpen(Activity from, ListView list, int i, Class<T> cls) {
		rows(list);
		list.performItemClick(list.getChildAt(i), i, i);
		return waitForNext(from, cls);
	}

	protected static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The intent that tapping a notification sends. */
	protected static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
