/*
 * Drives the polls list, the quiz list and the poll detail screen from the hub, and tests the
 * DateConverter helpers directly. A vote is a tap on a row of the answer table followed by a
 * confirmed dialog. Results are read back from the detail list, where a row counts as the own
 * answer when its holder has one particular background color. Offline cases use poll replies
 * cached under a key built from a prefix and the user's guid. The DateConverter tests fix the
 * event zone and build dates relative to the current clock, so they hold on any day.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

import no.dalbemex.vk2014.activities.PollsDetail;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Polls and the quiz from the hub's menu: voting, results, closed polls, offline; and DateConverter. */
public class PollsTest extends AppTestBase {

	/**
	 * Waits until the adapter has at least one poll, so callers can read rows straight away.
	 */
	static ListView polls(NewLoggedInMenu hub) {
		ListView list = (ListView) hub.findViewById(android.R.id.list);
		waitFor("polls", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/**
	 * The title must equal a row's text exactly, because indexOf matches whole strings and gives
	 * -1 otherwise.
	 */
	static PollsDetail poll(NewLoggedInMenu hub, String title) {
		ListView list = polls(hub);
		return tapRowAndOpen(hub, list, rows(list).indexOf(title), PollsDetail.class);
	}

	/**
	 * TableLayout01 holds one row per answer. The first child of a row is the tap target.
	 */
	static TableLayout answers(PollsDetail poll) {
		return (TableLayout) poll.findViewById(R.id.TableLayout01);
	}

	/** Taps answer i of the answer table and confirms the vote. */
	static void vote(PollsDetail poll, int i) {
		((ViewGroup) answers(poll).getChildAt(i)).getChildAt(0).performClick();
		// The positive button confirms the vote, which is sent only after this.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/** The results rows, each with whether it is marked as my answer. */
	static String results(PollsDetail poll) {
		ListView list = (ListView) poll.findViewById(R.id.pollsDetailList);
		StringBuilder out = new StringBuilder();
		// The loop stops one short of the row count, so the last row of the list is left out.
		for (int i = 0; i < rows(list).size() - 1; i++) {
			View holder = list.getChildAt(i).findViewById(R.id.holder);
			// A row is mine only when its background is exactly this opaque color. A holder
			// without a ColorDrawable background throws ClassCastException.
			boolean mine = ((ColorDrawable) holder.getBackground()).getColor() == 0xffe1e1e1;
			// Each row's texts are joined by spaces, for example "100% Nei (mine); ".
			out.append(String.join(" ", texts(holder))).append(mine ? " (mine)" : "").append("; ");
		}
		return out.toString();
	}

	@Test
	public void voteRaisesCountAndMarksMyAnswer() throws Exception {
		NewLoggedInMenu hub = hubAt("Polls");
		// The three open polls appear in this order.
		assertEquals("[Keynoten, Lokalet, Kaffen]", rows(polls(hub)).toString());
		PollsDetail poll = poll(hub, "Kaffen");
		waitFor("answers", () -> answers(poll).getChildCount() == 3);
		// Before voting, the screen shows the question, zero votes and the three answers.
		assertTrue(screenText(poll), screenText(poll).startsWith("Er kaffen god nok? | 0 votes | Ja | Nei | Vet ikke"));
		// Index 1 is the second answer, "Nei".
		vote(poll, 1);
		// Left for a moment while the vote is sent, the screen still gets the answer.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(poll);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(poll);
		waitFor("results", () -> screenText(poll).contains("1 vote |"));
		// After the vote, listkeeper shows the results.
		assertEquals(View.VISIBLE, poll.findViewById(R.id.listkeeper).getVisibility());
		// One vote for the second answer gives it 100% and 0% to the other two.
		assertEquals("0% Ja; 100% Nei (mine); 0% Vet ikke; ", results(poll));
	}

	/** Locked while the polls load, the screen still gets them; a refresh from the menu ends its loader. */
	@Test
	public void pollsAskedForBeforeAPauseStillComeAndARefreshEnds() throws Exception {
		ActivityController<NewLoggedInMenu> c = startHub("kari@example.com", "kari2014");
		NewLoggedInMenu hub = c.get();
		// The menu tap and the pause-resume run while replies are held, so the pause comes before
		// the polls arrive.
		whileRequestsWait(() -> {
			openMenu(hub, "Polls");
			c.pause().resume();
		});
		assertEquals("[Keynoten, Lokalet, Kaffen]", rows(polls(hub)).toString());
		// The loader is taken from the polls screen before the refresh, so the wait checks that
		// same view.
		View loader = shown(hub).getView().findViewById(R.id.loadingPanel);
		// The cache-status menu row starts the refresh.
		tapMenuRow(hub, hub.getString(R.string.leftmenu_cache_status));
		waitFor("loader hidden", () -> loader.getVisibility() != View.VISIBLE);
	}

	@Test
	public void voteLostOnTheNetworkCanBeCastAgain() throws Exception {
		PollsDetail poll = poll(hubAt("Polls"), "Kaffen");
		waitFor("answers", () -> answers(poll).getChildCount() == 3);
		// With the server stopped, the vote's request fails.
		server.stop();
		vote(poll, 1);
		waitFor("vote failed", () -> poll.getString(R.string.error_generic_error).equals(toast()));
		// The loading panel is hidden again after the failure.
		assertEquals(View.INVISIBLE, poll.findViewById(R.id.loadingPanel).getVisibility());
		((ViewGroup) answers(poll).getChildAt(0)).getChildAt(0).performClick();
		// Another answer tap still brings the confirm dialog naming that answer, so the vote can
		// be cast again.
		assertEquals("Ja", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void quizShowsOnlyTheQuizPollAndVotingTwiceIsRefused() throws Exception {
		NewLoggedInMenu hub = hubAt("Quiz");
		assertEquals("[Quiz: Android]", rows(polls(hub)).toString());
		// The quiz list shows its information panel.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.informationKeeper).getVisibility());
		PollsDetail poll = poll(hub, "Quiz: Android");
		waitFor("answers", () -> answers(poll).getChildCount() == 3);
		// kari answers on another device meanwhile; the server keeps that first answer.
		call("POST", "me/poll/vk-quiz-1/answer?access_token=" + storedToken(), "{\"answer\":\"102\"}", null);
		// The third answer is tapped, yet the results mark the second as mine, so the screen shows
		// the server's record rather than its own choice.
		vote(poll, 2);
		waitFor("results", () -> screenText(poll).contains("1 vote |"));
		assertEquals("0% 2007; 100% 2008 (mine); 0% 2009; ", results(poll));
		// The screen gives its "show answers" button the id -2.
		poll.findViewById(-2).performClick();
		// The show-answers button brings the answer table back.
		assertEquals(View.VISIBLE, poll.findViewById(R.id.tablekeeper).getVisibility());
		((ViewGroup) answers(poll).getChildAt(0)).getChildAt(0).performClick();
		// A second vote is refused on the device with a toast.
		assertEquals("You have already answered this poll.", toast());
		PollsDetail again = poll(hub, "Quiz: Android");
		waitFor("results", () -> screenText(again).contains("1 vote |"));
		// A reopened quiz that was already answered has no answer rows, only results.
		assertEquals(0, answers(again).getChildCount());
		assertEquals("0% 2007; 100% 2008 (mine); 0% 2009; ", results(again));
		openMenu(hub, "Polls");
		// The quiz poll is kept out of the ordinary polls list.
		assertFalse(rows(polls(hub)).contains("Quiz: Android"));
	}

	@Test
	public void closedPollShowsResultsWithoutVoting() throws Exception {
		PollsDetail poll = poll(hubAt("Polls"), "Lokalet");
		// A closed poll opens straight to its results.
		waitFor("results", () -> screenText(poll).contains("2 votes |"));
		assertEquals(View.INVISIBLE, poll.findViewById(R.id.tablekeeper).getVisibility());
		assertEquals(0, answers(poll).getChildCount());
		// Two votes split one and one give 50% each.
		assertEquals("50% Flott; 50% Trangt; ", results(poll));
	}

	@Test
	public void offlinePollsUseTheCacheOrSayNothingIsSaved() throws Exception {
		NewLoggedInMenu hub = hubAt("Polls");
		PollsDetail online = poll(hub, "Keynoten");
		// Opening the poll online caches its reply for the offline visit below.
		waitFor("answers", () -> answers(online).getChildCount() == 3);
		setOffline();
		PollsDetail cached = poll(hub, "Keynoten");
		// Offline, the same poll is rebuilt from the cache with its vote count.
		assertTrue(screenText(cached), screenText(cached).contains("Hva synes du om keynoten? | 1 vote |"));
		((ViewGroup) answers(cached).getChildAt(0)).getChildAt(0).performClick();
		// A vote is refused while offline.
		assertEquals("You are offline.", toast());
		poll(hub, "Kaffen");
		// A poll that was never opened online has nothing cached.
		assertEquals("You are offline and there is no saved information to show.", toast());
		// A saved reply whose myAnswer is a JSON null: not voted yet, so the answers are offered.
		JSONObject reply = new JSONObject(call("GET", "me/poll/vk-poll-coffee/answers?access_token=" + storedToken(), null, null));
		// The cache store name is "pollsfetch" followed by the user's guid, and the poll id is the
		// entry key.
		String guid = stored("me", "meinfo").getString("guid");
		// Writing there fakes a cached reply for the uncached poll.
		JSONSharedPreferences.saveJSONObject(context(), "pollsfetch" + guid, "vk-poll-coffee", reply.put("myAnswer", JSONObject.NULL));
		assertEquals(3, answers(poll(hub, "Kaffen")).getChildCount());
		openMenu(hub, "Quiz");
		// The quiz list is still filled while offline.
		assertTrue(rows(polls(hub)).contains("Quiz: Android"));
	}

	@Test
	public void offlineWithoutCacheShowsEmptyPolls() throws Exception {
		// Offline is set before the hub opens, so nothing has been cached yet.
		setOffline();
		NewLoggedInMenu hub = hubAt("Polls");
		assertEquals(View.VISIBLE, hub.findViewById(R.id.noEventsView).getVisibility());
		assertEquals("You are offline and there is no saved information to show.", toast());
	}

	// ---- DateConverter: server times are UTC; days, times and weekdays are those of the event's zone

	private static final TimeZone OSLO = DateConverter.getTimeZone("Europe/Oslo");

	@Test
	public void datesAreShownAndGroupedInTheEventZone() {
		assertEquals("Europe/Oslo", OSLO.getID());
		// An offset string gives a fixed-offset zone: +02:00 is 2 × 3,600,000 = 7,200,000 ms.
		assertEquals(2 * 3600000, DateConverter.getTimeZone("+02:00").getRawOffset());
		// Both null and the literal text "null" fall back to the device's default zone.
		assertEquals(TimeZone.getDefault(), DateConverter.getTimeZone(null));
		assertEquals(TimeZone.getDefault(), DateConverter.getTimeZone("null"));
		// 07:00 UTC shows as 09:00 in Oslo in September, on summer time at +2, and as 08:00 in
		// December, at +1.
		assertEquals("09:00", DateConverter.convertToTime("2014-09-17T07:00:00", OSLO));
		assertEquals("08:00", DateConverter.convertToTime("2014-12-17T07:00:00", OSLO));
		// A string with its own offset is read with that offset: 09:00+02:00 is 07:00 UTC, shown
		// as 09:00 in Oslo.
		assertEquals("09:00", DateConverter.convertToTime("2014-09-17T09:00:00+02:00", OSLO));
		// 23:30 UTC is already the next day in Oslo.
		assertEquals("2014-09-18", DateConverter.convertToYearMonthDate("2014-09-17T23:30:00", OSLO));
		assertEquals("2014-09-17", DateConverter.convertToYearMonthDate("2014-09-17T23:30:00", TimeZone.getTimeZone("UTC")));
		// 22:00 UTC on Wednesday the 17th is 00:00 on Thursday the 18th in Oslo, so the weekday
		// moves too.
		assertEquals("Thursday", DateConverter.getweekdayname("2014-09-17T22:00:00", OSLO));
		assertEquals("Wednesday 17 September", DateConverter.getweekdaynameandintformonthanddate("2014-09-17T07:00:00", OSLO));
	}

	@Test
	public void closestDayPassedDatesAndBadInput() {
		// Test dates are formatted like the server's strings, in UTC and without an offset.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// One day is 86,400,000 ms.
		long day = 24L * 3600000, now = System.currentTimeMillis();
		String lastWeek = f.format(new Date(now - 7 * day)), inTwoDays = f.format(new Date(now + 2 * day));
		String inFiveDays = f.format(new Date(now + 5 * day));
		// The result is the index of the date nearest now: two days ahead beats seven days back
		// and five days ahead, giving 1.
		assertEquals(1, DateConverter.closest(new ArrayList<String>(Arrays.asList(lastWeek, inTwoDays, inFiveDays)), OSLO));
		// Equal dates keep the first index.
		assertEquals(0, DateConverter.closest(new ArrayList<String>(Arrays.asList(inTwoDays, inTwoDays)), OSLO));
		// An unparsable entry is passed over, so the only valid date, at index 1, wins.
		assertEquals(1, DateConverter.closest(new ArrayList<String>(Arrays.asList("bad", lastWeek)), OSLO));
		// An empty list still gives 0.
		assertEquals(0, DateConverter.closest(new ArrayList<String>(), OSLO));
		// When both dates are past, the later one, nearer to now, wins.
		assertEquals(1, DateConverter.closest(new ArrayList<String>(Arrays.asList("2014-09-17T07:00:00", "2014-09-18T07:00:00")), OSLO));
		assertTrue(DateConverter.dateHasBeenPassed("2014-02-01T00:00:00", OSLO));
		// One minute before now counts as passed, and one minute after does not.
		assertTrue(DateConverter.dateHasBeenPassed(f.format(new Date(now - 60000)), OSLO));
		assertFalse(DateConverter.dateHasBeenPassed(f.format(new Date(now + 60000)), OSLO));
		// Both null and the literal "null" count as not passed.
		assertFalse(DateConverter.dateHasBeenPassed(null, OSLO));
		assertFalse(DateConverter.dateHasBeenPassed("null", OSLO));
		// Null, a different date format and an empty string each give an empty result.
		assertEquals("", DateConverter.convertToTime(null, OSLO));
		assertEquals("", DateConverter.convertToYearMonthDate("17.09.2014", OSLO));
		assertEquals("", DateConverter.getweekdayname("", OSLO));
		// An unparsable string gives the Date at epoch zero.
		assertEquals(0, DateConverter.convertToDate("not a date", OSLO).getTime());
	}
}
