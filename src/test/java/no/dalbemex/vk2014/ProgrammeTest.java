/*
 * Robolectric tests that open the app's hub at a left-menu entry through hubAt, wait for the day
 * pager or list to fill, read rows as text and tap them to open ProgramDetail, Comments,
 * SpeakerProfile and PollsDetail. The static helpers pagerWithDays, page, talk and comments are
 * shared by the tests: a page must be laid out before its list can be read, and a talk is reached
 * only through a two-day pager. Some tests drive activities through ActivityController so they can
 * pause, resume or destroy them while server requests are still pending, or switch the app offline
 * and check what the cached JSON shows.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.List;
import java.util.stream.Collectors;

import no.dalbemex.vk2014.activities.Comments;
import no.dalbemex.vk2014.activities.PollsDetail;
import no.dalbemex.vk2014.activities.ProgramDetail;
import no.dalbemex.vk2014.activities.SpeakerProfile;
import no.dalbemex.vk2014.db.JSONSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Programme by day, a talk, the prospect call, comments, my schedule and speakers, each reached
 * from the hub's left menu with kari signed in to "vk" (Europe/Oslo; seeded talks on 17 and 18
 * September 2014, times stored in UTC).
 */
public class ProgrammeTest extends AppTestBase {

	/**
	 * Returns the hub's pager once its adapter reports exactly the given number of pages.
	 */
	static ViewPager pagerWithDays(NewLoggedInMenu hub, int days) {
		ViewPager pager = (ViewPager) hub.findViewById(R.id.pager);
		// The adapter is set only after the days have loaded, so it is checked for null before
		// getCount is called.
		waitFor(days + " days", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == days);
		return pager;
	}

	/** The list of the given pager page, after laying out the screen so the page exists. */
	static ListView page(Activity a, ViewPager pager, int day) {
		// Scrolling without animation makes the page current at once, so the layout that follows
		// builds it.
		pager.setCurrentItem(day, false);
		layOut(a.getWindow().getDecorView(), 800);
		// instantiateItem hands back the adapter's fragment for this position, and its view exists
		// only because of the layout above, so getView would otherwise be null.
		Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, day);
		return (ListView) f.getView().findViewById(android.R.id.list);
	}

	/**
	 * Always expects two days: day is the pager page and i is the row on it, for example (0, 0) is
	 * Wednesday's keynote.
	 */
	static ProgramDetail talk(NewLoggedInMenu hub, int day, int i) {
		return tapRowAndOpen(hub, page(hub, pagerWithDays(hub, 2), day), i, ProgramDetail.class);
	}

	@Test
	public void programmeShowsTwoDaysOpensOnClosestAndOpensTalk() throws Exception {
		NewLoggedInMenu hub = hubAt("Programme");
		ViewPager pager = pagerWithDays(hub, 2);
		// Programme titles are upper case; My schedule titles the same day "Wednesday".
		assertEquals("WEDNESDAY", pager.getAdapter().getPageTitle(0));
		assertEquals("THURSDAY", pager.getAdapter().getPageTitle(1));
		// The event is long past, so its last day is the closest one.
		assertEquals(1, pager.getCurrentItem());
		// Rows read as start, end, title and room, for example "09:00 09:45 Gode API-er for mobil
		// Sal A".
		List<String> second = rows(page(hub, pager, 1));
		assertEquals(4, second.size());
		assertEquals("09:00 09:45 Gode API-er for mobil Sal A", second.get(0));
		ListView first = page(hub, pager, 0);
		assertEquals("[09:00 10:00 Åpning og keynote: Mobil i 2014 Sal A, 10:15 11:00 Offline først: apper som tåler dårlig nett Sal A, "
				+ "10:15 11:00 Design for små skjermer Sal B, 13:00 13:45 Push-varsler i praksis Sal B]", rows(first).toString());
		// Row 3 of Wednesday is the 13:00 talk, so its detail screen takes that title.
		ProgramDetail detail = tapRowAndOpen(hub, first, 3, ProgramDetail.class);
		assertEquals("Push-varsler i praksis", detail.getSupportActionBar().getTitle());
	}

	/** Cached while only Thursday was out, with a talk not yet given a time: the server's days replace it. */
	@Test
	public void programmeCachedEarlierGivesWayToTheServersDays() throws Exception {
		// Fetches the real talk list from the server with kari's token, to build a stale cache
		// from it.
		JSONArray talks = new JSONArray(call("GET", "conference/vk/talks?access_token="
				+ signIn("kari@example.com", "kari2014").getString("access_token"), null, null));
		// Copying through toString gives a separate object, so setting start to null leaves talks
		// itself unchanged.
		JSONArray cached = new JSONArray().put(new JSONObject(talks.getJSONObject(0).toString()).put("start", null));
		for (int i = 0; i < talks.length(); i++)
			if (talks.getJSONObject(i).getString("start").startsWith("2014-09-18"))
				cached.put(talks.getJSONObject(i));
		// The cache is stored under "program" and "vk" before the hub opens, so the screen starts
		// from it.
		JSONSharedPreferences.saveJSONArray(context(), "program", "vk", cached);
		NewLoggedInMenu hub = hubAt("Programme");
		ViewPager pager = pagerWithDays(hub, 2);
		// The cached data may already yield two pages, which would satisfy pagerWithDays, so the
		// test also waits for Wednesday to appear as page 0 from the server's data.
		waitFor("the server's days", () -> "WEDNESDAY".equals(pager.getAdapter().getPageTitle(0)));
		assertEquals("THURSDAY", pager.getAdapter().getPageTitle(1));
		assertEquals("09:00 10:00 Åpning og keynote: Mobil i 2014 Sal A", rows(page(hub, pager, 0)).get(0));
	}

	@Test
	public void talkShowsRoomDaySpeakersSlidesAndPoll() throws Exception {
		// Day 0, row 0 is the keynote, whose speaker and poll are loaded after the screen opens.
		ProgramDetail detail = talk(hubAt("Programme"), 0, 0);
		// screenText joins the visible texts with " | ", so room, speaker and speaker text are
		// checked as one run.
		waitFor("speaker and poll", () -> screenText(detail).contains("Sal A | Ingrid Berg | Ingrid Berg åpner") && screenText(detail).contains("Keynoten"));
		assertTrue(screenText(detail).startsWith("Åpning og keynote: Mobil i 2014 | Wednesday 17 September | Sal A"));
		// The keynote has no button for leaving contact details; the Thursday talk in
		// prospectLeavesMyContactDetails does.
		assertEquals(View.GONE, detail.findViewById(R.id.btnshowcomments).getVisibility());
		detail.findViewById(R.id.slidekeeper).performClick();
		// The slide link opens as a view intent carrying the slide URL.
		assertEquals("http://conference-site.example/slides/vk-keynote.pdf", shadowOf(detail).getNextStartedActivity().getDataString());
		// The speaker list of the event is not cached yet, so the profile is fetched first.
		((ViewGroup) detail.findViewById(R.id.dynamicTextholder)).getChildAt(0).performClick();
		SpeakerProfile speaker = waitForNext(detail, SpeakerProfile.class);
		assertEquals("Ingrid Berg", speaker.getSupportActionBar().getTitle());
		// Each poll sits in a table row whose first child takes the click.
		TableLayout polls = (TableLayout) detail.findViewById(R.id.TableLayout01);
		((ViewGroup) polls.getChildAt(0)).getChildAt(0).performClick();
		PollsDetail poll = waitForNext(detail, PollsDetail.class);
		waitFor("poll results", () -> screenText(poll).contains("Hva synes du om keynoten? | 1 vote"));
	}

	/** A talk, and a speaker tapped there, asked for just before a pause still fill in. */
	@Test
	public void talkAndSpeakerAskedForBeforeAPauseStillFillIn() throws Exception {
		NewLoggedInMenu hub = hubAt("Programme");
		ListView first = page(hub, pagerWithDays(hub, 2), 0);
		// Reading the rows first makes sure the list has child views before getChildAt(0).
		rows(first);
		first.performItemClick(first.getChildAt(0), 0, 0);
		// The detail is built from the hub's started intent by hand, so the test controls its
		// lifecycle.
		ActivityController<ProgramDetail> c = Robolectric.buildActivity(ProgramDetail.class, shadowOf(hub).getNextStartedActivity());
		// The screen is paused and resumed while its requests are held back, and the answers must
		// still fill it.
		whileRequestsWait(() -> c.setup().pause().resume());
		ProgramDetail detail = c.get();
		waitFor("speaker and poll", () -> screenText(detail).contains("Ingrid Berg åpner") && screenText(detail).contains("Keynoten"));
		// The same holds for a speaker tapped just before the detail pauses.
		whileRequestsWait(() -> {
			((ViewGroup) detail.findViewById(R.id.dynamicTextholder)).getChildAt(0).performClick();
			c.pause().resume();
		});
		waitStarted(detail, SpeakerProfile.class);
		ActivityController<SpeakerProfile> s = Robolectric.buildActivity(SpeakerProfile.class, shadowOf(detail).getNextStartedActivity());
		whileRequestsWait(() -> s.setup().pause().resume());
		// The profile's talks section turns visible only once its talks have arrived.
		waitFor("talks", () -> s.get().findViewById(R.id.trackskeeper).getVisibility() == View.VISIBLE);
	}

	@Test
	public void prospectLeavesMyContactDetails() throws Exception {
		// Day 1, row 0 is the Thursday talk "Gode API-er for mobil".
		ProgramDetail detail = talk(hubAt("Programme"), 1, 0);
		// The same talk opened again and left while the server takes the call: no dialog follows.
		ActivityController<ProgramDetail> left = Robolectric.buildActivity(ProgramDetail.class, sent).setup();
		left.get().findViewById(R.id.btnshowcomments).performClick();
		// Polls for up to ten seconds until the server holds a prospects row, so the call has
		// landed before the screen is destroyed.
		for (long end = System.currentTimeMillis() + 10000; server.rows("prospects").equals("[]") && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		// Destroying the screen before the answer is handled is the case being tested.
		left.pause().stop().destroy();
		Thread.sleep(300);
		// The sleep and the looper idle let a late answer run its callback before the test checks
		// that no dialog was shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The still-open first screen sends the same call and gets the thank-you dialog.
		detail.findViewById(R.id.btnshowcomments).performClick();
		waitFor("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thank you! Your contact details have been sent.", shadowOf(done).getMessage());
	}

	/**
	 * Opens the talk's comments from its detail and returns the new Comments screen.
	 */
	static Comments comments(ProgramDetail detail) {
		detail.findViewById(R.id.crmkeeper).performClick();
		return waitForNext(detail, Comments.class);
	}

	@Test
	public void commentPostedComesBackInList() throws Exception {
		ProgramDetail detail = talk(hubAt("Programme"), 0, 0);
		Comments thread = comments(detail);
		ListView list = (ListView) thread.findViewById(R.id.messagesDetailList);
		// The keynote is seeded with at least two comments, the first by Ola Hansen.
		waitFor("comments", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		assertTrue(rows(list).get(0).endsWith("Ola Hansen Gleder meg til keynoten!"));
		int before = list.getAdapter().getCount();
		type(thread, R.id.editMessage, "Godt sagt, Ingrid!");
		thread.findViewById(R.id.sendmessage).performClick();
		waitFor("posted", () -> list.getAdapter().getCount() == before + 1);
		// A successful send clears the input field.
		assertEquals("", ((EditText) thread.findViewById(R.id.editMessage)).getText().toString());
		// Opening the thread again reloads it, so the new comment must come back from the server
		// at index before, the end of the list.
		ListView again = (ListView) comments(detail).findViewById(R.id.messagesDetailList);
		waitFor("from the server", () -> again.getAdapter() != null && again.getAdapter().getCount() == before + 1);
		assertTrue(rows(again).get(before).endsWith("Kari Nordmann Godt sagt, Ingrid!"));
	}

	/** Back from a speaker's other talk, Comments shows the talk that the user came from. */
	@Test
	public void commentsShowTheTalkOpenAfterASpeakersOtherTalk() throws Exception {
		ProgramDetail keynote = talk(hubAt("Programme"), 0, 0);
		waitFor("speaker", () -> screenText(keynote).contains("Sal A | Ingrid Berg | Ingrid Berg åpner"));
		((ViewGroup) keynote.findViewById(R.id.dynamicTextholder)).getChildAt(0).performClick();
		SpeakerProfile ingrid = waitForNext(keynote, SpeakerProfile.class);
		waitFor("talks", () -> ingrid.findViewById(R.id.trackskeeper).getVisibility() == View.VISIBLE);
		((ViewGroup) ((TableLayout) ingrid.findViewById(R.id.TableLayout01)).getChildAt(1)).getChildAt(0).performClick();
		waitStarted(ingrid, ProgramDetail.class);
		// Comments opened from the keynote must list the keynote's two comments, not those of the
		// talk opened last.
		ListView list = (ListView) comments(keynote).findViewById(R.id.messagesDetailList);
		waitFor("keynote comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertTrue(rows(list).get(0).endsWith("Gleder meg til keynoten!"));
	}

	@Test
	public void commentEmptyOrOfflineIsNotSentAndCacheIsShownOffline() throws Exception {
		ProgramDetail detail = talk(hubAt("Programme"), 0, 0);
		Comments thread = comments(detail);
		ListView list = (ListView) thread.findViewById(R.id.messagesDetailList);
		waitFor("comments", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		int count = list.getAdapter().getCount();
		// Sending with an empty field only raises a toast.
		thread.findViewById(R.id.sendmessage).performClick();
		assertEquals("Please write a message first.", toast());
		setOffline();
		// The cached people list starts with a guest who has no guid.
		JSONArray people = new JSONArray().put(new JSONObject().put("firstname", "Gjest"));
		JSONArray cachedPeople = JSONSharedPreferences.loadJSONArray(context(), "people", "vk");
		for (int i = 0; i < cachedPeople.length(); i++)
			people.put(cachedPeople.get(i));
		JSONSharedPreferences.saveJSONArray(context(), "people", "vk", people);
		// Offline, the thread comes from the cached comments and people, so the row count matches
		// the online count.
		Comments cached = comments(detail);
		ListView shown = (ListView) cached.findViewById(R.id.messagesDetailList);
		assertEquals(count, shown.getAdapter().getCount());
		assertTrue(rows(shown).get(0).endsWith("Ola Hansen Gleder meg til keynoten!"));
		type(cached, R.id.editMessage, "Uten nett");
		cached.findViewById(R.id.sendmessage).performClick();
		assertEquals("You are offline.", toast());
		// After the looper runs, the list still has its old count: the offline comment was neither
		// sent nor added.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, shown.getAdapter().getCount());
	}

	@Test
	public void myScheduleByDayOpensTalk() throws Exception {
		NewLoggedInMenu hub = hubAt("My schedule");
		ViewPager pager = pagerWithDays(hub, 2);
		assertEquals("Wednesday", pager.getAdapter().getPageTitle(0));
		// As in the programme, the last day is the current page.
		assertEquals(1, pager.getCurrentItem());
		// Rows here read title and room, then the time range after " | ".
		assertEquals("[Testing av Android-apper Verkstedet | 10:00 - 10:45]", rows(page(hub, pager, 1)).toString());
		ListView first = page(hub, pager, 0);
		assertEquals("[Åpning og keynote: Mobil i 2014 Sal A | 09:00 - 10:00, Push-varsler i praksis Sal B | 13:00 - 13:45]",
				rows(first).toString());
		ProgramDetail detail = tapRowAndOpen(hub, first, 1, ProgramDetail.class);
		// The detail fills in its speaker, Lars Ström, after it opens.
		waitFor("speakers", () -> screenText(detail).contains("Lars Ström"));
		assertTrue(screenText(detail).startsWith("Push-varsler i praksis | Wednesday 17 September | Sal B"));
	}

	/** Locked while the days load, the screens still get them; a screen left takes its day pages along. */
	@Test
	public void daysAskedForBeforeAPauseStillComeAndLeaveWithTheirScreen() throws Exception {
		// The hub is started through a controller so it can be paused while each screen's days
		// load.
		ActivityController<NewLoggedInMenu> c = startHub("kari@example.com", "kari2014");
		NewLoggedInMenu hub = c.get();
		for (String screen : new String[] { "Programme", "My schedule" }) {
			whileRequestsWait(() -> {
				openMenu(hub, screen);
				c.pause().resume();
			});
			// Reading page 0 forces that screen's day fragments to be created.
			page(hub, pagerWithDays(hub, 2), 0);
		}
		// After switching from Programme to My schedule, the only non-null fragment left must be
		// the one shown(hub) names, so the Programme day pages went with their screen.
		assertEquals("[" + shown(hub) + "]", hub.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f != null).collect(Collectors.toList()).toString());
	}

	@Test
	public void speakersOpenProfileWithLinksAndTalks() throws Exception {
		NewLoggedInMenu hub = hubAt("Speakers");
		ListView list = (ListView) hub.findViewById(android.R.id.list);
		// Three speakers are seeded; rows show name, title and company joined by "at".
		waitFor("speakers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("[Ingrid Berg Teknologidirektør at Nordlys Labs, Lars Ström Arkitekt at Göta Mobile AB, Sofie Lund Designer at Pixel og Penn]",
				rows(list).toString());
		SpeakerProfile profile = tapRowAndOpen(hub, list, 1, SpeakerProfile.class);
		waitFor("talks", () -> profile.findViewById(R.id.trackskeeper).getVisibility() == View.VISIBLE);
		String shown = screenText(profile);
		// The message carries the screen text, so a failure shows what was actually on screen.
		assertTrue(shown, shown.startsWith("Lars Ström | Arkitekt at Göta Mobile AB | E-mail | Lars bygger"));
		assertTrue(shown, shown.contains("Facebook | Web | Offline først: apper som tåler dårlig nett | Push-varsler i praksis"
				+ " | Gode API-er for mobil | Paneldebatt: Framtidens konferanse"));
		// Lars has no LinkedIn link, so none is shown.
		assertFalse(shown, shown.contains("LinkedIn"));
		profile.findViewById(R.id.tableItem1).performClick();
		assertEquals("http://facebook.example/larsstrom", shadowOf(profile).getNextStartedActivity().getDataString());
		TableLayout talks = (TableLayout) profile.findViewById(R.id.TableLayout01);
		((ViewGroup) talks.getChildAt(2)).getChildAt(0).performClick();
		ProgramDetail detail = waitForNext(profile, ProgramDetail.class);
		assertTrue(screenText(detail).startsWith("Gode API-er for mobil | Thursday 18 September | Sal A"));
	}

	@Test
	public void offlineShowsCachedProgrammeOrEmptyView() throws Exception {
		NewLoggedInMenu hub = hubAt("Programme");
		// Opening the keynote online caches its speakers and poll for the offline part.
		ProgramDetail online = talk(hub, 0, 0);
		waitFor("speakers and poll", () -> screenText(online).contains("Sal A | Ingrid Berg | Ingrid Berg åpner") && screenText(online).contains("Keynoten"));
		// Speakers is opened while still online, before going offline.
		openMenu(hub, "Speakers");
		setOffline();
		openMenu(hub, "My schedule");
		// My schedule was never loaded online, so offline it shows the empty view and the pager
		// gets no adapter.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.noEventsView).getVisibility());
		assertNull(((ViewPager) hub.findViewById(R.id.pager)).getAdapter());
		openMenu(hub, "Programme");
		ViewPager pager = pagerWithDays(hub, 2);
		// The programme comes from its cache, with all four Thursday talks.
		assertEquals(4, rows(page(hub, pager, 1)).size());
		ProgramDetail detail = talk(hub, 0, 0);
		assertTrue(screenText(detail).startsWith("Åpning og keynote: Mobil i 2014 | Wednesday 17 September | Sal A | Ingrid Berg | Ingrid Berg åpner"));
		// The menu prepared again keeps the talk's poll.
		detail.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screenText(detail), screenText(detail).contains("Keynoten"));
		detail.findViewById(R.id.slidekeeper).performClick();
		// Slides need the network, so offline only a toast appears.
		assertEquals("You are offline.", toast());
	}
}
