/*
 * Drives the event search and registration screens through Robolectric for a logged-in user who
 * has no event yet. The launcher opens the hub, and the hub starts the search. A typed filter then
 * narrows the list to one row, and clicking that row opens the registration screen. Each result
 * code is handed back by hand with receiveResult: first from the registration screen to the
 * search, then from the search to the hub. searchFromLauncher sets the hub and toSearch fields,
 * which later steps of the same test read.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import no.dalbemex.vk2014.activities.RegisterEvent;
import no.dalbemex.vk2014.activities.SearchConference;
import no.dalbemex.vk2014.db.JSONSharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4 and 5: a user without an event finds one from the hub, registers with its code, and the hub opens on it. */
public class EventRegistrationTest extends AppTestBase {

	/**
	 * Set by searchFromLauncher or directly by a test, and used later to feed results back into
	 * the hub and to tap its rows.
	 */
	private NewLoggedInMenu hub;
	/**
	 * The intent the hub used to start the search; receiveResult needs it to route the search's
	 * answer to the hub, and the offline test rebuilds a search from it.
	 */
	private Intent toSearch;

	/** Launcher -> hub (no event yet) -> the event search it opens, with the list loaded. */
	private SearchConference searchFromLauncher(String email, String password) throws Exception {
		storeLogin(email, password);
		hub = next(launcher(), NewLoggedInMenu.class);
		// The hub starts the search by itself, without a menu tap, because the user has no event;
		// this only waits for that start.
		waitStarted(hub, SearchConference.class);
		SearchConference search = next(hub, SearchConference.class);
		// Copied now, because sent is read again later for the registration screen's own request.
		toSearch = sent;
		ListView list = (ListView) search.findViewById(R.id.searchConferenceList);
		// This user is offered two events, so two rows mean the list has actually loaded.
		waitFor("events", () -> rows(list).size() == 2);
		return search;
	}

	private static RegisterEvent open(SearchConference search, String typed, String name) {
		ListView list = (ListView) search.findViewById(R.id.searchConferenceList);
		// The list takes focus so the virtual keyboard events below reach its type-to-filter, one
		// key event sequence per character of typed.
		list.requestFocus();
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(typed.toCharArray()))
			list.dispatchKeyEvent(key);
		// The filter must leave exactly the named row, so the click at position 0 can only hit
		// that event; for example nord leaves only Nordisk Dataforum 2014.
		waitFor("filtered to " + name, () -> rows(list).equals(List.of(name)));
		list.performItemClick(list.getChildAt(0), 0, 0);
		return next(search, RegisterEvent.class);
	}

	private static void register(RegisterEvent reg, String code) {
		type(reg, R.id.code, code);
		reg.findViewById(R.id.register).performClick();
	}

	@Test
	public void findEventRegisterAndHubOpensOnIt() throws Exception {
		SearchConference search = searchFromLauncher("nils@example.com", "nils2014");
		RegisterEvent reg = open(search, "nord", "Nordisk Dataforum 2014");
		// Opening the row already stores the chosen event under conftoattemptregister, before any
		// code is typed.
		assertEquals("nd", stored("conftoattemptregister", "conftoattempt").getString("slug"));
		assertTrue(screenText(reg), screenText(reg).contains("Stockholm, Sverige | November 5, 2014 - November 6, 2014"));
		register(reg, "ND2014");
		waitFor("registered", () -> reg.isFinishing());
		// Result code 3 marks a successful registration; the search must pass the same code on and
		// finish.
		assertEquals(3, shadowOf(reg).getResultCode());
		// sent now holds the intent the search used to start the registration, so the result is
		// routed to that request.
		shadowOf(search).receiveResult(sent, 3, null);
		assertTrue(search.isFinishing());
		assertEquals(3, shadowOf(search).getResultCode());
		shadowOf(hub).receiveResult(toSearch, 3, null);
		tapMenuRow(hub, "About");
		waitFor("hub on the new event", () -> screenText(hub).contains("Nordisk Dataforum 2014"));
		// The registration updates the last event logged into and appends the event to the user's
		// own list, which is keyed by the guid from meinfo.
		assertEquals("nd", stored("eventlastloggedinto", "lastloggedinto").getString("slug"));
		String guid = stored("me", "meinfo").getString("guid");
		JSONArray mine = JSONSharedPreferences.loadJSONArray(context(), "myconferences", guid);
		assertEquals("nd", mine.getJSONObject(mine.length() - 1).getString("slug"));
	}

	@Test
	public void emptyAndWrongCodeKeepScreenThenRightCodeRegistersWithPushToken() throws Exception {
		// The token that the push service gave the device is uploaded after the registration.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("push_token", "device-1").commit();
		RegisterEvent reg = open(searchFromLauncher("nils@example.com", "nils2014"), "vk", "VK 2014");
		// An empty code is refused locally, so the hint toast is already there without waiting;
		// the wrong code below needs the server's answer, hence the wait.
		register(reg, "");
		assertEquals(context().getString(R.string.register_event_detail_enter_code_hint), toast());
		// ND2014 is the code of the other event, so it is wrong for VK 2014.
		register(reg, "ND2014");
		String wrong = context().getString(R.string.register_event_wrong_code_alert);
		waitFor("wrong code", () -> wrong.equals(toast()));
		assertFalse(reg.isFinishing());
		register(reg, "VK2014");
		// Left for a moment while the registration runs, the screen still gets the answer.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reg);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reg);
		waitFor("registered", () -> reg.isFinishing());
		assertEquals(3, shadowOf(reg).getResultCode());
	}

	@Test
	public void failedPushTokenUploadStillCountsTheRegistration() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("push_token", "device-1").commit();
		RegisterEvent reg = open(searchFromLauncher("nils@example.com", "nils2014"), "vk", "VK 2014");
		register(reg, "VK2014");
		// The registration reaches the server, then the network is gone before the token upload.
		String mine = "me/conferences?access_token=" + storedToken();
		// Polls every 20 ms, for up to ten seconds, until the user's event list on the server is
		// no longer empty; only then is the server stopped, so the registration itself is stored.
		for (long end = System.currentTimeMillis() + 10000; call("GET", mine, null, null).equals("[]") && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		server.stop();
		// Result 3 is still set although the token upload failed.
		waitFor("upload failed", () -> shadowOf(reg).getResultCode() == 3);
		String offline = context().getString(R.string.error_you_are_in_offlinemode);
		assertEquals(offline, toast());
		// A new tap is sent, not refused with the enter-code hint.
		register(reg, "VK2014");
		// The code is typed again and the tap gets the offline toast again.
		assertEquals(offline, toast());
	}

	/** Closed before its list arrives, the search gives the default result and takes no reply. */
	@Test
	public void searchClosedEarlyReturnsOneAndTakesNoReply() throws Exception {
		storeLogin("nils@example.com", "nils2014");
		ActivityController<SearchConference> closed = Robolectric.buildActivity(SearchConference.class).create();
		closed.get().onBackPressed();
		assertEquals(1, shadowOf(closed.get()).getResultCode());
		closed.destroy();
		// A second search loads its list, giving the closed screen's request time to answer; the
		// closed screen's list must still have no adapter.
		searchFromLauncher("nils@example.com", "nils2014");
		assertNull(((ListView) closed.get().findViewById(R.id.searchConferenceList)).getAdapter());
	}

	@Test
	public void eventAlreadyMineFromHubEventsRowIsRefused() throws Exception {
		// Kari already has vk as her event, so the search is reached through the events row and
		// the neutral button of its dialog.
		storeEvent(storeLogin("kari@example.com", "kari2014"), "vk");
		hub = next(launcher(), NewLoggedInMenu.class);
		tapMenuRow(hub, context().getString(R.string.leftmenu_title_events));
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		SearchConference search = waitForNext(hub, SearchConference.class);
		ListView list = (ListView) search.findViewById(R.id.searchConferenceList);
		waitFor("events", () -> rows(list).size() == 2);
		// Typed in capitals this time, and the filter still keeps only VK 2014.
		RegisterEvent reg = open(search, "VK", "VK 2014");
		register(reg, "VK2014");
		String already = context().getString(R.string.you_are_already_registered_to_this_event);
		waitFor("already registered", () -> already.equals(toast()));
		// The refusal leaves the registration screen open.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void offlineSearchShowsCachedEventsAndRegisterSaysOffline() throws Exception {
		RegisterEvent reg = open(searchFromLauncher("nils@example.com", "nils2014"), "nord", "Nordisk Dataforum 2014");
		// Going offline after the online load means that load is what the cached list below comes
		// from.
		setOffline();
		register(reg, "ND2014");
		assertEquals(context().getString(R.string.error_you_are_in_offlinemode), toast());
		assertFalse(reg.isFinishing());
		// Rebuilt from the hub's intent while offline, the new search still lists both events from
		// its cache.
		SearchConference again = Robolectric.buildActivity(SearchConference.class, toSearch).setup().get();
		assertEquals(List.of("VK 2014", "Nordisk Dataforum 2014"), rows((ListView) again.findViewById(R.id.searchConferenceList)));
	}
}
