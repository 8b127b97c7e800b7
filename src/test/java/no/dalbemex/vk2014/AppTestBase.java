package no.dalbemex.vk2014;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	protected static String screenText(Activity a) {
		return String.join(" | ", texts(a.getWindow().getDecorView()));
	}

	/** Lays out a list so its rows exist, then returns the text of every row. */
	protected static List<String> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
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

	/** Signs a seeded user in as the launcher does, stores the login and returns the token. */
	protected static String storeLogin(String email, String password) throws Exception {
		JSONObject token = new JSONObject(call("POST", "trusted/token", "{\"grant_type\":\"client_credentials\"}", email + ":" + password));
		JSONSharedPreferences.saveJSONObject(context(), "accesstoken", "access", token);
		JSONSharedPreferences.saveJSONObject(context(), "loggedinstatus", "loggedin", new JSONObject().put("loggedin", "true"));
		String at = token.getString("access_token");
		JSONSharedPreferences.saveJSONObject(context(), "me", "meinfo", new JSONObject(call("GET", "me?access_token=" + at, null, null)));
		return at;
	}

	/** Makes an event the user is registered to the current one, and one of mine. */
	protected static void storeEvent(String token, String slug) throws Exception {
		JSONObject conf = new JSONObject(call("GET", "conference/" + slug + "?access_token=" + token, null, null));
		String guid = JSONSharedPreferences.loadJSONObject(context(), "me", "meinfo").getString("guid");
		JSONSharedPreferences.saveJSONObject(context(), "eventlastloggedinto", "lastloggedinto", conf);
		JSONSharedPreferences.saveJSONArray(context(), "myconferences", guid, new JSONArray().put(conf));
	}

	protected static <T extends Activity> ActivityController<T> start(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(context(), cls)).setup();
	}
}
