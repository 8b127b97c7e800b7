/*
 * Exercises the logged-in hub through Robolectric. The tests cover the side menu's rows and unread
 * badges, switching among events and registering for a new one, and the exit dialogs with their
 * result codes. They also cover pushes handed to GCMIntentService and the notifications these
 * post, and screens that must fill in across a pause or, when offline, come from the cache. Each
 * test logs in and stores an event through base helpers, then starts the hub. It taps menu rows by
 * their text and waits for the content frame to show a known line. content, showsAfterOpening,
 * push and notified are shared by the tests here.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Arrays;

import no.dalbemex.vk2014.activities.MessagesDetail;
import no.dalbemex.vk2014.activities.RegisterEvent;
import no.dalbemex.vk2014.activities.SearchConference;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.fragments.Act;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The hub: its menu, switching and finding events, leaving it, pushes and offline caches. */
public class HubMenuTest extends AppTestBase {

	/** Lays the content out, so list rows exist, and returns its texts. */
	static String content(NewLoggedInMenu hub) {
		// The frame is laid out before its text is read, since a ListView builds its row views
		// only during layout.
		View root = hub.findViewById(R.id.content_frame);
		layOut(root, 4000);
		return shownText(root);
	}

	static void showsAfterOpening(NewLoggedInMenu hub, String row, String text) {
		tapMenuRow(hub, row);
		try {
			// On timeout the error is rebuilt with the text actually shown, so a failure tells
			// what the screen held rather than only what was awaited.
			waitFor(text + " in " + row, () -> content(hub).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ": " + content(hub));
		}
	}

	@Test
	public void menuListsTheFlaggedEntriesWithProfileAndUnreadBadge() throws Exception {
		String token = storeLogin("kari@example.com", "kari2014");
		storeEvent(token, "vk");
		JSONObject conf = stored("eventlastloggedinto", "lastloggedinto");
		// Five show flags are set to "0" and saved back before the hub starts; the expected menu
		// then has no row named Map, Notes, Polls, Sponsors or Speakers.
		for (String flag : new String[] { "showMap", "showNotes", "showPolls", "showSponsors", "showSpeakers" })
			conf.put(flag, "0");
		JSONSharedPreferences.saveJSONObject(context(), "eventlastloggedinto", "lastloggedinto", conf);
		NewLoggedInMenu hub = start(NewLoggedInMenu.class).get();
		// The profile row shows the user's name, Messages carries one unread, and the cache status
		// label is the last row.
		assertEquals(Arrays.asList("Kari Nordmann", "News", "Programme", "My schedule", "People", "1 Messages",
				"About", "General information", "Exhibitors", "Sponsor information", "Food", "Bus", "Contacts",
				"Service desk", "Awards", "Twitter", "Instagram", "My events", hub.getString(R.string.leftmenu_cache_status)),
				menuRows(hub));
		// The hub opens on the Act fragment, where the news text appears.
		assertTrue(shown(hub) instanceof Act);
		waitFor("news", () -> content(hub).contains("Velkommen!"));

		// The hub moves to About first, so neither News nor Messages is on show when the pushes
		// arrive.
		tapMenuRow(hub, "About");
		// Ola's new message and the message push lift the Messages count from 1 to 2, and the news
		// push adds 1 News.
		olaWrites("Kaffe?");
		push("2", "Fra Ola", "ola-hansen");
		push("1", "Nyhet", "");
		waitFor("badges", () -> menuRows(hub).contains("2 Messages") && menuRows(hub).contains("1 News"));
		tapMenuRow(hub, "News");
		// Opening News clears its badge, so the row goes back to the bare title.
		waitFor("news read", () -> menuRows(hub).contains("News"));

		tapMenuRow(hub, "Messages");
		waitFor("threads", () -> content(hub).contains("Kaffe?"));
		ListView threads = ((ListFragment) shown(hub)).getListView();
		threads.performItemClick(threads.getChildAt(0), 0, 0);
		Intent thread = shadowOf(hub).getNextStartedActivityForResult().intent;
		MessagesDetail md = Robolectric.buildActivity(MessagesDetail.class, thread).setup().get();
		// The thread screen finishes reading with result 255; fed to the hub on the same intent,
		// that code clears the Messages badge.
		waitFor("thread read", () -> shadowOf(md).getResultCode() == 255);
		shadowOf(hub).receiveResult(thread, 255, null);
		assertTrue(menuRows(hub).toString(), menuRows(hub).contains("Messages"));
	}

	@Test
	public void switchingAmongMyEventsAndFindingANewOne() throws Exception {
		String token = storeLogin("nils@example.com", "nils2014");
		NewLoggedInMenu hub = start(NewLoggedInMenu.class).get();
		waitStarted(hub, SearchConference.class);
		// With no event stored for Nils, the hub starts the search itself; this intent routes the
		// search's result back.
		Intent search = shadowOf(hub).getNextStartedActivityForResult().intent;
		assertEquals(SearchConference.class.getName(), search.getComponent().getClassName());
		SearchConference sc = Robolectric.buildActivity(SearchConference.class, search).setup().get();
		ListView found = (ListView) sc.findViewById(R.id.searchConferenceList);
		waitFor("events found", () -> rows(found).contains("VK 2014"));
		// The row is found by name, so the order of the two events does not matter here.
		int row = rows(found).indexOf("VK 2014");
		found.performItemClick(found.getChildAt(row), row, row);
		Intent register = shadowOf(sc).getNextStartedActivityForResult().intent;
		RegisterEvent re = Robolectric.buildActivity(RegisterEvent.class, register).setup().get();
		type(re, R.id.code, "VK2014");
		re.findViewById(R.id.register).performClick();
		waitFor("registered", re::isFinishing);
		// Each result code is handed on as the screen set it, from registration to search to hub,
		// not assumed.
		shadowOf(sc).receiveResult(register, shadowOf(re).getResultCode(), null);
		assertTrue(sc.isFinishing());
		shadowOf(hub).receiveResult(search, shadowOf(sc).getResultCode(), null);
		assertEquals("Nils Bakke", menuRows(hub).get(0));
		waitFor("vk news", () -> content(hub).contains("Velkommen!"));

		JSONArray mine = JSONSharedPreferences.loadJSONArray(context(), "myconferences", "nils-bakke");
		// An event without an icon: the row that showed another event's icon drops its URL.
		mine.put(new JSONObject(call("GET", "conference/nd?access_token=" + token, null, null)).put("icon", ""));
		JSONSharedPreferences.saveJSONArray(context(), "myconferences", "nils-bakke", mine);
		tapMenuRow(hub, "My events");
		AlertDialog events = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView list = events.getListView();
		assertEquals(Arrays.asList("VK 2014", "Nordisk Dataforum 2014"), rows(list));
		// Row 1 is built from row 0's view as its convertView, as a ListView recycles rows; the
		// icon URL of VK 2014 must not remain.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertNull(((NetworkImageView) recycled.findViewById(R.id.image)).getImageURL());
		// Choosing the second row switches the stored last event to nd, and the action bar title
		// follows once the profile row is tapped.
		shadowOf(events).clickOnItem(1);
		assertEquals("nd", stored("eventlastloggedinto", "lastloggedinto").getString("slug"));
		tapMenuRow(hub, "Nils Bakke");
		assertEquals("Nordisk Dataforum 2014", hub.getSupportActionBar().getTitle());
	}

	@Test
	public void leavingAsksFirstAndLogoutKeepsTwo() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		// Back only asks; the negative button keeps the hub, and the positive button finishes it
		// with result 333.
		hub.onBackPressed();
		assertFalse(hub.isFinishing());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(hub.isFinishing());
		hub.onBackPressed();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(hub.isFinishing());
		assertEquals(333, shadowOf(hub).getResultCode());

		NewLoggedInMenu again = start(NewLoggedInMenu.class).get();
		tapMenuRow(again, "Kari");
		shown(again).getView().findViewById(R.id.logout).performClick();
		assertTrue(again.isFinishing());
		// Logout finishes with result 2 and stores loggedin as the string false.
		assertEquals(2, shadowOf(again).getResultCode());
		assertEquals("false", stored("loggedinstatus", "loggedin").getString("loggedin"));
	}

	static void push(String type, String title, String sender) {
		// Builds the push service and hands it one receive intent directly; as these tests fill
		// it, key3 is 1 for news or 2 for a message, key4 is the event slug and key5 the sender's
		// guid, empty for news.
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class).create().get();
		gcm.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("key1", title)
				.putExtra("key2", "tekst").putExtra("key3", type).putExtra("key4", "vk").putExtra("key5", sender));
	}

	/** What the first posted notification opens, or null while none is posted. */
	static Intent notified() {
		return notifications().isEmpty() ? null : opens(notifications().get(0));
	}

	@Test
	public void notificationsOpenTheHubOrTheThreadAndObeyTheSettings() throws Exception {
		ActivityController<NewLoggedInMenu> c = startHub("kari@example.com", "kari2014");
		tapMenuRow(c.get(), "Kari");
		// A fresh login has no stored notification settings, and message notifications start
		// switched on.
		assertEquals(0, stored("notifications", "not").length());
		assertEquals(0, JSONSharedPreferences.loadJSONArray(context(), "notifications", "none").length());
		assertTrue(((CheckBox) shown(c.get()).getView().findViewById(R.id.chkMess)).isChecked());
		shown(c.get()).getView().findViewById(R.id.chkNews).performClick();
		// Unticking news asks for confirmation, and the positive button turns news notifications
		// off.
		assertEquals(c.get().getString(R.string.push_news_cancel),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// With the hub paused, the news push posts nothing, while a message push still posts one
		// that opens the thread.
		c.pause();
		push("1", "Nyhet", "");
		assertNull(notified());
		push("2", "Fra Ola", "ola-hansen");
		assertEquals(MessagesDetail.class.getName(), notified().getComponent().getClassName());
		assertEquals("ola-hansen", stored("pushmessage", "push").getString("userguid"));
		((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		c.resume();
		// With messages turned off as well and a thread screen open, a message push posts nothing.
		shown(c.get()).getView().findViewById(R.id.chkMess).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		c.pause();
		Robolectric.buildActivity(MessagesDetail.class, new Intent(context(), MessagesDetail.class)
				.putExtra("selectedguid", "ingrid-berg").putExtra("notmeid", "3").putExtra("selectedname", "Ingrid Berg")).setup();
		push("2", "Fra Ola", "ola-hansen");
		assertNull(notified());

		// Saving null clears the settings, so news notifications are posted again.
		JSONSharedPreferences.saveJSONObject(context(), "notifications", "not", null);
		push("1", "Nyhet", "");
		waitFor("news notification", () -> notified() != null);
		Intent open = notified();
		assertEquals(NewLoggedInMenu.class.getName(), open.getComponent().getClassName());
		// Delivering the notification's intent to the running hub shows the news fragment.
		c.newIntent(open).resume();
		assertTrue(shown(c.get()) instanceof Act);
		// After the hub is destroyed, the push is kept as unread; a hub built from the
		// notification opens on News and marks it read.
		c.pause().stop().destroy();
		push("1", "Nyhet", "");
		waitFor("news notification", () -> notified() != null);
		assertEquals("yes", stored("pushmessage", "push").getString("unread"));
		NewLoggedInMenu hub = Robolectric.buildActivity(NewLoggedInMenu.class, notified()).setup().get();
		waitFor("news", () -> content(hub).contains("Velkommen!"));
		assertTrue(shown(hub) instanceof Act);
		assertEquals("News", hub.getSupportActionBar().getTitle());
		assertEquals("no", stored("pushmessage", "push").getString("unread"));
	}

	/** A screen asked for just before the hub pauses still fills in when it comes back. */
	@Test
	public void screensAskedForBeforeAPauseStillFillIn() throws Exception {
		// Pairs of a menu row and a line its screen shows once loaded.
		String[] screens = { "Speakers", "Lars", "Messages", "Lunsj sammen kl. 12?", "Twitter", "Paneldebatten var",
				"Instagram", "Takk for i år!", "Exhibitors", "Skjermhuset", "Sponsors", "Gullbanken", "Food", "Kaffebaren",
				"Bus", "Buss fra Oslo S", "Contacts", "Jonas Vik", "Service desk", "Informasjonsdisken", "People", "Ola Hansen",
				"Notes", "Husk push-foredraget", "News", "Velkommen!" };
		ActivityController<NewLoggedInMenu> c = startHub("kari@example.com", "kari2014");
		NewLoggedInMenu hub = c.get();
		waitFor("news", () -> content(hub).contains("Velkommen!"));
		for (int i = 0; i < screens.length; i += 2) {
			String row = screens[i];
			// The tap and a pause and resume both run inside whileRequestsWait, so the screen's
			// request is pending across the pause.
			whileRequestsWait(() -> {
				tapMenuRow(hub, row);
				c.pause().resume();
			});
			String text = screens[i + 1];
			waitFor(text + " in " + row, () -> content(hub).contains(text));
		}
	}

	@Test
	public void offlineEveryListShowsItsCacheAndTheCacheRowFillsThem() throws Exception {
		// Screens opened online, each paired with a line it shows.
		String[] visited = { "Programme", "Design for små skjermer", "My schedule", "Push-varsler i praksis",
				"Speakers", "Lars", "Messages", "Lunsj sammen kl. 12?", "Notes", "Husk push-foredraget",
				"Polls", "Keynoten", "About", "Hotellavtaler", "Twitter", "Paneldebatten var", "Instagram", "Takk for i år!" };
		// Screens never opened online, so their data has to come from tapping the cache status
		// row.
		String[] cachedByTheRow = { "Exhibitors", "Skjermhuset", "Sponsors", "Gullbanken", "Food", "Kaffebaren",
				"Bus", "Buss fra Oslo S", "Contacts", "Jonas Vik", "Service desk", "Informasjonsdisken" };
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		waitFor("news", () -> content(hub).contains("Velkommen!"));
		for (int i = 0; i < visited.length; i += 2)
			showsAfterOpening(hub, visited[i], visited[i + 1]);
		tapMenuRow(hub, hub.getString(R.string.leftmenu_cache_status));
		// Done when the cache row's label grows longer than the bare string, so something has been
		// appended to it.
		waitFor("cache date", () -> menuRows(hub).get(menuRows(hub).size() - 1).length() > hub.getString(R.string.leftmenu_cache_status).length());
		String cacheRow = menuRows(hub).get(menuRows(hub).size() - 1);

		setOffline();
		NewLoggedInMenu off = start(NewLoggedInMenu.class).get();
		// A new hub started offline shows the same cache row text.
		assertEquals(cacheRow, menuRows(off).get(menuRows(off).size() - 1));
		waitFor("news", () -> content(off).contains("Velkommen!"));
		// Every screen must show its line offline, the visited ones and those filled through the
		// cache row.
		for (int i = 0; i < visited.length; i += 2)
			showsAfterOpening(off, visited[i], visited[i + 1]);
		for (int i = 0; i < cachedByTheRow.length; i += 2)
			showsAfterOpening(off, cachedByTheRow[i], cachedByTheRow[i + 1]);
	}
}
