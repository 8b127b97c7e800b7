/*
 * Runs the people list, public profiles, message threads, the conversation list and the map's
 * room-and-person overlay from a started hub. Outcomes are checked on the server with the other
 * users' logins. The helpers find views by type through a recursive walk and tap list rows by
 * their visible text, so tests pick rows by content rather than by position. Screens the hub or a
 * profile starts come from next and waitForNext. They are built from the recorded intent instead
 * when the test must hand a result back to the hub. The offline cases rely on what earlier online
 * steps cached in JSONSharedPreferences.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import no.dalbemex.vk2014.activities.MessagesDetail;
import no.dalbemex.vk2014.activities.PublicProfile;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.fragments.People;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** People, public profiles, conversations, threads and "send my location", run from the hub. */
public class PeopleMessagesTest extends AppTestBase {

	/**
	 * Throws ClassCastException if the view with this id is not a ListView, and returns null if
	 * there is no such view.
	 */
	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first view of the
	 * type, or null if there is none. It reaches the action bar's SearchView without relying on an
	 * id.
	 */
	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		// Children are searched in index order, so the earliest match in layout order wins.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// A match deep in an earlier child beats a shallower match in a later sibling.
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Taps the first row whose text contains the fragment, so a short fragment picks the earliest
	 * match. The index is passed as both position and id.
	 */
	static void tapRow(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) {
				// getChildAt counts visible children only, which equals the row position only
				// while the list is scrolled to its top.
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		// The failure message lists every row text, which shows what was there instead.
		throw new AssertionError(text + " not in " + rows);
	}

	static ListView peopleList(NewLoggedInMenu hub, String who) {
		// android.R.id.list finds the list of whichever list screen the hub shows.
		ListView people = (ListView) hub.findViewById(android.R.id.list);
		// Waiting for a known name ensures the adapter has loaded before rows are counted or
		// tapped.
		waitFor(who, () -> rows(people).toString().contains(who));
		return people;
	}

	/** Job 18: the action-bar search narrows the attendees; a tap opens that person's profile. */
	@Test
	public void peopleSearchNarrowsListAndOpensProfile() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		ListView people = peopleList(hub, "Ola Hansen");
		// Five attendees are listed before any search.
		assertEquals(5, rows(people).size());
		// setQuery with submit false filters as the text changes. The query "Ol" leaves exactly
		// one row.
		find(hub.getWindow().getDecorView(), SearchView.class).setQuery("Ol", false);
		assertEquals(1, rows(people).size());
		tapRow(people, "Ola Hansen");
		PublicProfile profile = next(hub, PublicProfile.class);
		assertTrue(screenText(profile), screenText(profile).contains("Ola Hansen"));
		// The message button is visible on another person's profile, while on the own profile it
		// is INVISIBLE, as tested further down.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btnsendpushmessage).getVisibility());
	}

	/** Jobs 19 and 21: from a profile to the thread; a sent message reaches the other, unread. */
	@Test
	public void profileOpensThreadAndSentMessageReachesOther() throws Exception {
		// Sofie has a job title but no company.
		call("PUT", "me?access_token=" + signIn("sofie@example.com", "sofie2014").getString("access_token"), "{\"company\":\"\"}", null);
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		tapRow(peopleList(hub, "Sofie Lund"), "Sofie Lund");
		PublicProfile profile = next(hub, PublicProfile.class);
		// With the company emptied, the header shows the name and the job title with nothing after
		// them.
		assertTrue(screenText(profile), screenText(profile).contains("Sofie Lund | Designer"));
		profile.findViewById(R.id.btnsendpushmessage).performClick();
		MessagesDetail thread = waitForNext(profile, MessagesDetail.class);
		// The thread's title is the other person's name.
		assertEquals("Sofie Lund", thread.getSupportActionBar().getTitle());
		type(thread, R.id.editMessage, "Hei Sofie");
		thread.findViewById(R.id.sendmessage).performClick();
		// Left for a moment while the message is sent, the screen still gets the answer.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(thread);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(thread);
		waitFor("sent", () -> "Message sent.".equals(toast()));
		// The sent text shows in this screen's own list as well as on the server.
		assertTrue(rows(list(thread, R.id.messagesDetailList)).toString().contains("Hei Sofie"));
		// storeLogin returns the recipient's token, used for the checks below.
		String sofie = storeLogin("sofie@example.com", "sofie2014");
		// The recipient has exactly one unread message, the one just sent.
		assertEquals(1, fetchMe(sofie).getInt("unreadMessages"));
		assertTrue(call("GET", "me/messages/kari-nordmann?access_token=" + sofie, null, null).contains("Hei Sofie"));
	}

	/** A second tap on the profile's message button saves the thread once, not twice over. */
	@Test
	public void threadOpenedAgainFromProfileHoldsEachMessageOnce() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		tapRow(peopleList(hub, "Ola Hansen"), "Ola Hansen");
		PublicProfile profile = next(hub, PublicProfile.class);
		// The same button is tapped twice, and each tap starts a thread screen.
		for (int tap = 0; tap < 2; tap++) {
			profile.findViewById(R.id.btnsendpushmessage).performClick();
			waitStarted(profile, MessagesDetail.class);
			// Consuming the recorded start makes the second waitStarted wait for a fresh start
			// instead of finding the first one.
			shadowOf(profile).getNextStartedActivity();
		}
		// The server's message count for the thread is the reference.
		int onServer = new JSONArray(call("GET", "me/messages/ola-hansen?access_token=" + storedToken(), null, null)).length();
		// The local cache under the other user's key must hold as many messages as the server. A
		// second open that appended the fetched messages again would give more.
		assertEquals(onServer, JSONSharedPreferences.loadJSONArray(context(), "messagethread", "ola-hansen").length());
	}

	/** Job 20: my conversations with the unread badge; reading the thread clears the badge. */
	@Test
	public void messagesListsConversationsAndReadingClearsBadge() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		// Before reading, the menu row carries the unread count in front of the label. Afterwards
		// it shows the bare label.
		assertEquals("1 Messages", menuRow(hub, "Messages"));
		readOlasThread(hub);
		assertEquals("Messages", menuRow(hub, "Messages"));
	}

	/** The menu built again at the app's next start keeps the count that reading gave. */
	@Test
	public void readThreadStaysReadWhenTheAppStartsAgain() throws Exception {
		readOlasThread(startHub("kari@example.com", "kari2014").get());
		// A fresh hub reached from the launcher must still show the row without a count. The count
		// given by reading has to survive beyond the running hub.
		NewLoggedInMenu again = waitForNext(launcher(), NewLoggedInMenu.class);
		assertEquals("Messages", menuRow(again, "Messages"));
	}

	/** Opens Messages, reads Ola's thread and hands its result to the hub. */
	private void readOlasThread(NewLoggedInMenu hub) {
		openMenu(hub, "Messages");
		ListView convs = (ListView) hub.findViewById(android.R.id.list);
		waitFor("conversations", () -> rows(convs).toString().contains("Lunsj sammen kl. 12?"));
		tapRow(convs, "Ola Hansen");
		// Taken from the recorded start rather than through next, because the thread's result has
		// to be handed to the hub by hand.
		Intent open = shadowOf(hub).getNextStartedActivity();
		MessagesDetail thread = Robolectric.buildActivity(MessagesDetail.class, open).setup().get();
		// The thread's rows must have loaded before its result is awaited.
		waitFor("thread", () -> rows(list(thread, R.id.messagesDetailList)).toString().contains("Lunsj sammen kl. 12?"));
		// Waiting for result code 255 makes sure the thread has set its result before the same
		// code is delivered to the hub.
		waitFor("read", () -> shadowOf(thread).getResultCode() == 255);
		// This delivery is what the callers' assertions depend on when they expect the count gone
		// from the menu row.
		shadowOf(hub).receiveResult(open, 255, null);
	}

	/** Job 22: from the map's room button, a room and a person; the message names the room. */
	@Test
	public void sendMyLocationFromMapNamesTheRoom() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "Map");
		// The room button opens the overlay inside toplevel_frame.
		hub.findViewById(R.id.roomChooser).performClick();
		// The lookup is scoped to toplevel_frame, so only the overlay's list counts and not
		// another list with the standard id.
		waitFor("overlay", () -> hub.findViewById(R.id.toplevel_frame).findViewById(android.R.id.list) != null);
		ListView list = (ListView) hub.findViewById(R.id.toplevel_frame).findViewById(android.R.id.list);
		waitFor("rooms", () -> rows(list).toString().contains("Sal B"));
		SearchView search = find(hub.getWindow().getDecorView(), SearchView.class);
		search.setQuery("Sal", false);
		// The query "Sal" leaves the two rooms whose names contain it, in list order.
		assertEquals("[Sal A, Sal B]", rows(list).toString());
		// Picking a room turns the same list into that room's people, so the list is reused.
		tapRow(list, "Sal B");
		waitFor("people", () -> rows(list).toString().contains("Lars"));
		search.setQuery("Lar", false);
		assertEquals(1, rows(list).size());
		tapRow(list, "Lars");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A person tap asks for confirmation, titled with that person's full name.
		assertEquals("Send your location to Lars Ström", shadowOf(confirm).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor("sent", () -> "Message sent.".equals(toast()));
		// After sending, the overlay frame is GONE.
		assertEquals(View.GONE, hub.findViewById(R.id.toplevel_frame).getVisibility());
		String lars = storeLogin("lars@example.com", "lars2014");
		// The recipient's thread with the sender contains the picked room's name.
		assertTrue(call("GET", "me/messages/kari-nordmann?access_token=" + lars, null, null).contains("I am in Sal B"));
	}

	/** A room picked from the search before the people have come: they are listed once they come. */
	@Test
	public void roomPickedBeforeThePeopleComeListsThemWhenTheyCome() throws Exception {
		NewLoggedInMenu hub = hubAt("Programme");
		// The programme's days are built once it has saved the rooms.
		ProgrammeTest.pagerWithDays(hub, 2);
		openMenu(hub, "Map");
		// A one-element array lets the lambda store the list it finds, because locals captured by
		// a lambda must be effectively final.
		ListView[] list = new ListView[1];
		// The overlay, the search and the room tap all happen while replies are held, so the room
		// is chosen before its people arrive.
		whileRequestsWait(() -> {
			hub.findViewById(R.id.roomChooser).performClick();
			// The list is saved into the array as part of the wait condition, so it is the
			// instance the overlay actually shows.
			waitFor("overlay", () -> (list[0] = (ListView) hub.findViewById(R.id.toplevel_frame).findViewById(android.R.id.list)) != null);
			find(hub.getWindow().getDecorView(), SearchView.class).setQuery("Sal", false);
			tapRow(list[0], "Sal B");
		});
		// Once the held replies go through, the chosen room's people fill the same list.
		waitFor("people", () -> rows(list[0]).toString().contains("Lars"));
	}

	/** Rules: no message to oneself, from the profile or the location overlay; no empty message. */
	@Test
	public void noMessageToOneselfAndNoEmptyMessage() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		tapRow(peopleList(hub, "Kari Nordmann"), "Kari Nordmann");
		PublicProfile own = next(hub, PublicProfile.class);
		// On one's own profile the message button is INVISIBLE, which keeps its space but cannot
		// be tapped.
		assertEquals(View.INVISIBLE, own.findViewById(R.id.btnsendpushmessage).getVisibility());
		openMenu(hub, "Map");
		hub.findViewById(R.id.roomChooser).performClick();
		waitFor("overlay", () -> hub.findViewById(R.id.toplevel_frame).findViewById(android.R.id.list) != null);
		ListView list = (ListView) hub.findViewById(R.id.toplevel_frame).findViewById(android.R.id.list);
		waitFor("rooms", () -> rows(list).toString().contains("Sal A"));
		tapRow(list, "Sal A");
		waitFor("people", () -> rows(list).toString().contains("Kari Nordmann"));
		tapRow(list, "Kari Nordmann");
		assertEquals("You cannot send a message to yourself.", toast());
		// Tapping oneself gives only a toast. No confirmation dialog is ever created, so the
		// latest dialog stays null.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		openMenu(hub, "Messages");
		ListView convs = (ListView) hub.findViewById(android.R.id.list);
		waitFor("conversations", () -> rows(convs).toString().contains("Ingrid Berg"));
		tapRow(convs, "Ingrid Berg");
		MessagesDetail thread = next(hub, MessagesDetail.class);
		// The thread already holds two messages before anything is sent.
		waitFor("thread", () -> rows(list(thread, R.id.messagesDetailList)).size() == 2);
		// Sending with an empty field is refused by toast.
		thread.findViewById(R.id.sendmessage).performClick();
		assertEquals("Please write a message first.", toast());
		type(thread, R.id.editMessage, "Takk for sist");
		// Two quick taps on send. The server count of 3 below is the earlier 2 plus 1, so only one
		// message was stored.
		thread.findViewById(R.id.sendmessage).performClick();
		thread.findViewById(R.id.sendmessage).performClick();
		waitFor("sent", () -> "Message sent.".equals(toast()));
		String ingrid = storeLogin("ingrid@example.com", "ingrid2014");
		assertEquals(3, new JSONArray(call("GET", "me/messages/kari-nordmann?access_token=" + ingrid, null, null)).length());
	}

	/** Offline without a cache: no thread, no conversations, no rooms to send my location from. */
	@Test
	public void offlineWithoutCache() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		tapRow(peopleList(hub, "Ola Hansen"), "Ola Hansen");
		PublicProfile profile = next(hub, PublicProfile.class);
		// Going offline before the thread was ever opened leaves nothing cached for it.
		setOffline();
		profile.findViewById(R.id.btnsendpushmessage).performClick();
		MessagesDetail thread = next(profile, MessagesDetail.class);
		assertEquals("You are offline and there is no saved information to show.", toast());
		// The thread screen opens, but its list stays empty.
		assertEquals(0, rows(list(thread, R.id.messagesDetailList)).size());
		openMenu(hub, "Messages");
		// The conversation list shows its empty view.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.noEventsView).getVisibility());
		openMenu(hub, "Map");
		// The count taken before the tap makes the wait need a new toast, not the earlier one with
		// the same text.
		int shown = ShadowToast.shownToastCount();
		hub.findViewById(R.id.roomChooser).performClick();
		waitFor("no rooms", () -> ShadowToast.shownToastCount() > shown && "You are offline and there is no saved information to show.".equals(toast()));
	}

	/** Offline with a cache: the thread stored by the profile, and a search in the cached people. */
	@Test
	public void offlineWithCache() throws Exception {
		NewLoggedInMenu hub = startHub("kari@example.com", "kari2014").get();
		openMenu(hub, "People");
		tapRow(peopleList(hub, "Ola Hansen"), "Ola Hansen");
		PublicProfile profile = next(hub, PublicProfile.class);
		profile.findViewById(R.id.btnsendpushmessage).performClick();
		// The button is tapped while online, and peek leaves the recorded start in place for next.
		// By the time the start is recorded the profile has stored the thread.
		waitFor("thread opened", () -> shadowOf(profile).peekNextStartedActivity() != null);
		// Offline is switched on only now, so the thread screen reads the stored thread.
		setOffline();
		MessagesDetail thread = next(profile, MessagesDetail.class);
		assertTrue(rows(list(thread, R.id.messagesDetailList)).toString().contains("Lunsj sammen kl. 12?"));
		type(thread, R.id.editMessage, "Hei");
		thread.findViewById(R.id.sendmessage).performClick();
		// Sending while offline is refused.
		assertEquals("You are offline.", toast());
		// Switching to Messages and back rebuilds People, now filled from the cache.
		openMenu(hub, "Messages");
		openMenu(hub, "People");
		ListView people = peopleList(hub, "Ola Hansen");
		// The search also filters the cached people.
		find(hub.getWindow().getDecorView(), SearchView.class).setQuery("Sof", false);
		tapRow(people, "Sofie Lund");
		PublicProfile other = next(hub, PublicProfile.class);
		assertEquals("Sofie Lund", other.getSupportActionBar().getTitle());
	}
}
