/*
 * Checks the hub's event screens against the seeded "vk" event: About with its links and dialogs,
 * news, maps with their offline copies, the promotion lists and their detail activities, the web
 * pages, the two feeds' paging, offline behaviour with and without cached replies, and two static
 * helpers. Most tests call open(), which stores a login and the event, starts the hub and taps a
 * left-menu row; tap() then waits for the new content fragment before the test reads rows, views
 * and started intents from the shadows. hub and hubLife are set by open() and used by tap, tapRow
 * and the pause-and-resume steps. Offline cases switch the network off with setOffline, often
 * after an online pass has filled the cache.
 */
package no.dalbemex.vk2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import no.dalbemex.vk2014.activities.BusActivity;
import no.dalbemex.vk2014.activities.PromotionWithMap;
import no.dalbemex.vk2014.baseclasses.PublicPromotionProfileBase;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.fragments.InstagramFeed;
import no.dalbemex.vk2014.fragments.TwitterFeed;
import no.dalbemex.vk2014.imageloader.PromotionAdapter;
import no.dalbemex.vk2014.imageloader.Utils;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 8-10 and 23-33: the event's information, venue, promotion lists and feeds, from the hub. */
public class EventInfoTest extends AppTestBase {

	/**
	 * Set by open(), or directly by a test that builds an adapter without tapping a row.
	 */
	private NewLoggedInMenu hub;
	/**
	 * Kept so tests can pause and resume the hub while replies are still on their way.
	 */
	private ActivityController<NewLoggedInMenu> hubLife;

	/** Kari's stored login and event, the hub, and a tap on the named menu row. */
	private Fragment open(String title) throws Exception {
		hubLife = startHub("kari@example.com", "kari2014");
		hub = hubLife.get();
		return tap(title);
	}

	/** Taps the named menu row and waits for the new content fragment and its view. */
	private Fragment tap(String title) {
		// The fragment shown before the tap lets the wait tell the new content from the old one.
		Fragment before = shown(hub);
		tapMenuRow(hub, title);
		// Waits for a different fragment with a created view, since replacing the content runs on
		// the main looper.
		waitFor(title, () -> shown(hub) != before && shown(hub) != null && shown(hub).getView() != null);
		return shown(hub);
	}

	private static String count(View about) {
		// The participant count as the About view shows it.
		return ((TextView) about.findViewById(R.id.participantsvalue)).getText().toString();
	}

	/** Waits for the list's rows, then taps the row whose text starts with the title. */
	private Intent tapRow(Fragment list, String title) {
		ListView lv = ((ListFragment) list).getListView();
		// Rows arrive through Volley, so the list is laid out again on each poll until a matching
		// row exists.
		waitFor(title, () -> rows(lv).stream().anyMatch(r -> r.startsWith(title)));
		List<String> rows = rows(lv);
		// Every row starting with the title is tapped; with several matches, the intent returned
		// is the oldest one started.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(title))
				lv.performItemClick(lv.getChildAt(i), i, i);
		// Null when no tap started an activity.
		return shadowOf(hub).getNextStartedActivity();
	}

	/** Whether the app's request queue still holds an undelivered request of the tag (the filter cancels none). */
	private static boolean pending(String tag) {
		// A one-element array, because the lambda below can only change a captured value through
		// it.
		boolean[] found = { false };
		// cancelAll visits each queued request with the filter; returning false cancels none, so
		// the visit only records whether the tag is present.
		ApplicationController.getInstance().getRequestQueue().cancelAll(r -> {
			found[0] |= tag.equals(r.getTag());
			return false;
		});
		return found[0];
	}

	private static String loadedPage(WebView web) {
		// An empty string before any page is loaded, so callers can use contains() without a null
		// check.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aboutShowsTheEventAndOpensItsRows() throws Exception {
		View about = open("About").getView();
		// About fills from several replies: the count of 5, the links table holding the hotel row
		// and three sponsor logo rows.
		waitFor("count, links and logos", () -> count(about).equals("5") && shownText(about).contains("Hotellavtaler")
				&& ((TableLayout) about.findViewById(R.id.TableLayout02)).getChildCount() == 3);
		String all = shownText(about);
		for (String s : new String[] { "VK 2014", "Velkommen til VK 2014!", "http://conference-site.example/", "Marte Dahl",
				"Passord: fjord2014", "#vk2014", "Reiseinformasjon" })
			assertTrue(s + " in " + all, all.contains(s));

		about.findViewById(R.id.homepageholder).performClick();
		assertEquals("http://conference-site.example/", shadowOf(hub).getNextStartedActivity().getDataString());
		about.findViewById(R.id.contactholder).performClick();
		// The contact row starts a chooser; the mail intent with the address sits in its
		// EXTRA_INTENT.
		Intent mail = shadowOf(hub).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("kontakt@conference-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		about.findViewById(R.id.twitterkeeper).performClick();
		assertEquals("https://mobile.twitter.com/search/vk2014", shadowOf(hub).getNextStartedActivity().getDataString());
		about.findViewById(R.id.instagramkeeper).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(hub).getNextStartedActivity().getAction());
		about.findViewById(R.id.facebookkeeper).performClick();
		assertEquals("http://facebook.example/vk2014", shadowOf(hub).getNextStartedActivity().getDataString());
		ViewGroup links = (ViewGroup) about.findViewById(R.id.TableLayout01);
		((ViewGroup) links.getChildAt(1)).getChildAt(0).performClick();
		assertEquals("http://conference-site.example/hotell", shadowOf(hub).getNextStartedActivity().getDataString());
		ViewGroup logos = (ViewGroup) about.findViewById(R.id.TableLayout02);
		((ViewGroup) logos.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("http://gullbanken.example/", shadowOf(hub).getNextStartedActivity().getDataString());

		about.findViewById(R.id.wifiholder).performClick();
		// The wifi row shows a dialog whose title includes the password; its positive button opens
		// the system wifi settings.
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(wifi).getTitle().toString().contains("Passord: fjord2014"));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(hub).getNextStartedActivity().getAction());
	}

	/** Another screen comes on top of About before its replies arrive; back on About, it still fills in. */
	@Test
	public void aboutPausedBeforeItsRepliesStillFillsIn() throws Exception {
		// News is opened first so About arrives as a new fragment in place of it.
		open("News");
		// The row is tapped without idling the main looper, so no reply is delivered before the pause.
		ListView menu = (ListView) hub.findViewById(R.id.left_drawer);
		int at = menuIndex(hub, "About");
		// performItemClick is called directly rather than through tapMenuRow, which would idle the
		// looper and let replies in.
		menu.performItemClick(menu.getChildAt(at), at, at);
		// Attaches the About fragment now so its requests are queued before the pause.
		hub.getSupportFragmentManager().executePendingTransactions();
		// The pause and resume come while the replies are still queued; the wait below must still
		// see every part filled in.
		hubLife.pause().resume();
		View about = shown(hub).getView();
		waitFor("count, links and logos", () -> count(about).equals("5") && shownText(about).contains("Hotellavtaler")
				&& ((TableLayout) about.findViewById(R.id.TableLayout02)).getChildCount() == 3);
	}

	@Test
	public void newsShowsTheLatestFirst() throws Exception {
		ListView news = ((ListFragment) open("News")).getListView();
		// Three items, the latest first: the quiz at the top and the welcome at the bottom.
		waitFor("news", () -> rows(news).size() == 3);
		List<String> rows = rows(news);
		assertTrue(rows.toString(), rows.get(0).contains("Quiz") && rows.get(2).contains("Velkommen!"));
	}

	@Test
	public void generalInformationShowsTheAboutText() throws Exception {
		ListView general = ((ListFragment) open("General information")).getListView();
		waitFor("general", () -> rows(general).size() == 2);
		// A header row, then the event's about text.
		assertEquals("INFORMATION", rows(general).get(0));
		assertTrue(rows(general).get(1).startsWith("Velkommen til VK 2014!"));
	}

	@Test
	public void mapShowsTheChosenMapAndItsOfflineCopy() throws Exception {
		// With external storage mounted the map can save its offline copy under the app's pictures
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View map = open("Map").getView();
		WebView web = (WebView) map.findViewById(R.id.myWebView);
		waitFor("first map", () -> loadedPage(web).contains("img/map-venue.png"));
		// The copy is named after the image file with "vk" appended, in a VKMaps folder.
		File copy = new File(context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "VKMaps/map-venue.pngvk");
		waitFor("offline copy", copy::exists);
		// Two maps give two navigation items; selecting item 1 loads the second map.
		assertEquals(2, hub.getSupportActionBar().getNavigationItemCount());
		hub.getSupportActionBar().setSelectedNavigationItem(1);
		waitFor("second map", () -> loadedPage(web).contains("img/map-expo.png"));
		File second = new File(copy.getParentFile(), "map-expo.pngvk");
		waitFor("its copy", second::exists);
		// The second copy is removed so the offline part has a copy only of the first map.
		second.delete();

		setOffline();
		// Leaving Map for another row puts the action bar back to standard navigation.
		tap("Speakers");
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, hub.getSupportActionBar().getNavigationMode());
		WebView web2 = (WebView) tap("Map").getView().findViewById(R.id.myWebView);
		// Offline, the saved copy is put into the page inline as base64 JPEG data.
		waitFor("copy shown", () -> loadedPage(web2).contains("data:image/jpeg;base64,"));
		hub.getSupportActionBar().setSelectedNavigationItem(1);
		// Selecting the map with no copy shows the not-available toast instead.
		waitFor("no copy of the second", () -> hub.getString(R.string.map_offlinemode_warning_imagenotavailable).equals(toast()));
		// A copy cut short decodes to nothing, as on a device: it is shown as no map.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(copy.toPath(), new byte[] { 1, 2, 3 });
		View cut = tap("Map").getView();
		// The cut copy leaves the map screen with its empty view shown.
		waitFor("no map", () -> cut.findViewById(R.id.noEventsView).getVisibility() == View.VISIBLE);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void exhibitorOpensWithCallMailLinksAndBoothMap() throws Exception {
		Fragment expo = open("Exhibitors");
		ListView lv = ((ListFragment) expo).getListView();
		waitFor("exhibitors", () -> rows(lv).size() >= 5);
		// Sections appear as upper-case header rows, each exhibitor with its booth after the name.
		assertEquals("[PROGRAMVARE, Fjordsoft AS A1, Nordlys Labs A2, MASKINVARE, Skjermhuset B1]", rows(lv).toString());
		Intent detail = tapRow(expo, "Fjordsoft AS");
		assertEquals(PromotionWithMap.class.getName(), detail.getComponent().getClassName());
		PromotionWithMap promo = Robolectric.buildActivity(PromotionWithMap.class, detail).setup().get();
		assertTrue(screenText(promo).contains("Skreddersydde apper"));
		promo.findViewById(R.id.phoneholder).performClick();
		Intent call = shadowOf(promo).getNextStartedActivity();
		// The phone row starts a call intent straight away, with the number as a tel Uri.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+47 22 00 00 01", call.getDataString());
		// The message button opens a mail chooser, with the address inside its EXTRA_INTENT.
		promo.findViewById(R.id.btnsendpushmessage).performClick();
		Intent mail = shadowOf(promo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("post@fjordsoft.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		promo.findViewById(R.id.tableItem1).performClick();
		assertEquals("http://facebook.example/fjordsoft", shadowOf(promo).getNextStartedActivity().getDataString());
		// The exhibitor has only the one social link, so the second and third link rows are gone.
		assertEquals(View.GONE, promo.findViewById(R.id.tableItem2).getVisibility());
		assertEquals(View.GONE, promo.findViewById(R.id.tableItem3).getVisibility());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		promo.findViewById(R.id.boothtext).performClick();
		WebView web = (WebView) promo.findViewById(R.id.myWebView);
		// Tapping the booth text loads the booth map and shows its holder.
		waitFor("booth map", () -> loadedPage(web).contains("img/booth-a1.png"));
		assertEquals(View.VISIBLE, promo.findViewById(R.id.webHolder).getVisibility());
		// The saved copy of the booth map was cut short; offline it counts as no copy.
		File copy = new File(context().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "VKMaps/booth-a1.pngvk");
		waitFor("offline copy", copy::exists);
		// The copy is emptied so that, offline, the booth map has no usable copy.
		Files.write(copy.toPath(), new byte[0]);
		setOffline();
		// A new screen from the same intent, with the network off, reads the emptied copy.
		PromotionWithMap offline = Robolectric.buildActivity(PromotionWithMap.class, detail).setup().get();
		offline.findViewById(R.id.boothtext).performClick();
		assertEquals(offline.getString(R.string.map_offlinemode_warning_imagenotavailable), toast());
	}

	@Test
	public void sponsorsAreSectionedByRank() throws Exception {
		Fragment sponsors = open("Sponsors");
		ListView lv = ((ListFragment) sponsors).getListView();
		waitFor("sponsors", () -> rows(lv).size() == 5);
		// Sponsors are grouped under rank headers, gold before silver, each row with its code
		// after the name.
		assertEquals("[GULL, Gullbanken G1, SØLV, Sølvnett S1, Bronse Consulting S2]", rows(lv).toString());
		Intent detail = tapRow(sponsors, "Bronse Consulting");
		assertEquals(PromotionWithMap.class.getName(), detail.getComponent().getClassName());
		assertTrue(screenText(Robolectric.buildActivity(PromotionWithMap.class, detail).setup().get()).contains("Bronse Consulting"));
	}

	/** A promotion row recycled for a promotion without a thumb drops the picture it showed. */
	@Test
	public void promotionRowWithoutThumbDropsTheRecycledPicture() throws Exception {
		// The hub is started only to give the adapter a context; no menu row is tapped.
		hub = startHub("kari@example.com", "kari2014").get();
		JSONArray expo = new JSONArray(call("GET", "conference/vk/exhibitors?access_token=" + storedToken(), null, null));
		// The second exhibitor loses its thumb, so the recycled row has nothing to load.
		expo.getJSONObject(1).put("thumb", JSONObject.NULL);
		PromotionAdapter promotions = new PromotionAdapter(hub, hub, expo);
		// Row 0 is built first and passed as the convert view for row 1, as a list does when it
		// recycles rows.
		View row = promotions.getView(1, promotions.getView(0, null, null), null);
		assertNull(((NetworkImageView) row.findViewById(R.id.logo)).getImageURL());
	}

	@Test
	public void foodEntryWithoutMailPhoneOrLinksHidesThoseRows() throws Exception {
		Fragment food = open("Food");
		ListView lv = ((ListFragment) food).getListView();
		// Two section headers, each with one entry.
		waitFor("food", () -> rows(lv).size() == 4);
		assertEquals("[LUNSJ, Lunsjbuffet, KAFFE, Kaffebaren]", rows(lv).toString());
		Intent detail = tapRow(food, "Kaffebaren");
		PromotionWithMap promo = Robolectric.buildActivity(PromotionWithMap.class, detail).setup().get();
		assertTrue(screenText(promo).contains("Kaffe og vafler"));
		// The coffee entry has no mail, phone, booth or links, so each of these rows and the
		// related header are gone.
		for (int id : new int[] { R.id.btnsendpushmessage, R.id.phoneholder, R.id.boothholder, R.id.tableItem1,
				R.id.tableItem2, R.id.tableItem3, R.id.tableItem4, R.id.relatedinfoheader })
			assertEquals(View.GONE, promo.findViewById(id).getVisibility());
	}

	@Test
	public void busOpensItsInformationWithoutMessageOrLinks() throws Exception {
		Fragment bus = open("Bus");
		Intent detail = tapRow(bus, "Buss fra Oslo S");
		assertEquals(BusActivity.class.getName(), detail.getComponent().getClassName());
		BusActivity info = Robolectric.buildActivity(BusActivity.class, detail).setup().get();
		String all = screenText(info);
		// The bus screen shows its title and the platform text but hides message, phone, booth and
		// related info.
		assertTrue(all, all.contains("Bus information") && all.contains("plattform 4"));
		for (int id : new int[] { R.id.btnsendpushmessage, R.id.phoneholder, R.id.boothholder, R.id.relatedInfoWrapper })
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
	}

	@Test
	public void contactAndServiceDeskOpenTheProfileWithCallAndMail() throws Exception {
		Fragment contacts = open("Contacts");
		ListView lv = ((ListFragment) contacts).getListView();
		// One header row with two contacts under it.
		waitFor("contacts", () -> rows(lv).size() == 3);
		assertEquals("ARRANGØRER", rows(lv).get(0));
		Intent detail = tapRow(contacts, "Jonas Vik");
		assertEquals(PublicPromotionProfileBase.class.getName(), detail.getComponent().getClassName());
		PublicPromotionProfileBase profile = Robolectric.buildActivity(PublicPromotionProfileBase.class, detail).setup().get();
		profile.findViewById(R.id.phoneholder).performClick();
		assertEquals("tel:+47 900 00 002", shadowOf(profile).getNextStartedActivity().getDataString());

		// The service desk list comes from a second menu row but opens the same profile activity.
		Intent desk = tapRow(tap("Service desk"), "Informasjonsdisken");
		profile = Robolectric.buildActivity(PublicPromotionProfileBase.class, desk).setup().get();
		assertTrue(screenText(profile).contains("Åpen 07.30"));
		profile.findViewById(R.id.btnsendpushmessage).performClick();
		Intent mail = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@conference-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void sponsorAndAwardsPagesLoadTheirSites() throws Exception {
		// No wait is needed: tap() has already waited for the view, and the page URL is set when
		// the view is made.
		WebView sponsors = (WebView) open("Sponsor information").getView().findViewById(R.id.myWebView);
		assertEquals("http://conference-site.example/sponsors/", shadowOf(sponsors).getLastLoadedUrl());
		WebView awards = (WebView) tap("Awards").getView().findViewById(R.id.myWebView);
		assertEquals("http://awards-site.example/awards/", shadowOf(awards).getLastLoadedUrl());
	}

	@Test
	public void twitterFeedLoadsTheNextPageWhenScrolled() throws Exception {
		TwitterFeed feed = (TwitterFeed) open("Twitter");
		ListView lv = feed.getListView();
		// The first page holds six posts.
		waitFor("first page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6);
		assertTrue(rows(lv).get(0).contains("Paneldebatten"));
		// Scrolling stopping at the end asks for the next page.
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		hubLife.pause().resume();
		// The page asked for before the pause still comes, and is asked for once, though scrolling stops twice before it comes.
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waits until no request tagged "twitter" is left in the queue.
		waitFor("second page", () -> !pending("twitter"));
		// Six plus three from one more page; a second request for it would have changed the count.
		assertEquals(9, lv.getAdapter().getCount());
	}

	@Test
	public void instagramFeedLoadsTheNextPageWhenScrolled() throws Exception {
		InstagramFeed feed = (InstagramFeed) open("Instagram");
		ListView lv = feed.getListView();
		// Five posts on the first page, seven once one more page is added.
		waitFor("first page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
		assertTrue(rows(lv).get(0).contains("Takk for i år!"));
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		hubLife.pause().resume();
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		feed.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waits until no request tagged "instagram" is left in the queue.
		waitFor("second page", () -> !pending("instagram"));
		assertEquals(7, lv.getAdapter().getCount());
	}

	/** The image URL that a row's NetworkImageView holds. */
	private static String url(View row, int id) {
		// Null when the row has no image to load.
		return ((NetworkImageView) row.findViewById(id)).getImageURL();
	}

	/** Cached posts without a caption or a picture are shown, and a recycled row drops the URLs of the post it showed. */
	@Test
	public void instagramPostsWithoutCaptionOrPictureInRecycledRows() throws Exception {
		String img = server.baseUrl() + "img/";
		String from = "{\"username\":\"kari_n\",\"profile_picture\":\"" + img + "ig-kari_n.png\"}";
		// A post with picture, likes and a caption with its author.
		String full = "{\"images\":{\"low_resolution\":{\"url\":\"" + img + "insta4.png\"}},\"likes\":{\"count\":11},"
				+ "\"caption\":{\"created_time\":\"1410957000\",\"text\":\"Fullt hus\",\"from\":" + from + "}}";
		// A post whose caption is JSON null, so it has no author or author picture.
		String noCaption = "{\"images\":{\"low_resolution\":{\"url\":\"" + img + "insta2.png\"}},\"likes\":{\"count\":2},\"caption\":null}";
		// A post whose picture URL is an empty string.
		String noPicture = "{\"images\":{\"low_resolution\":{\"url\":\"\"}},\"likes\":{\"count\":5},"
				+ "\"caption\":{\"created_time\":\"1410949800\",\"text\":\"Kø\",\"from\":" + from + "}}";
		// Saved under the prefs and key the feed reads its cache from, holding the three posts.
		JSONSharedPreferences.saveJSONObject(context(), "instagram", "instagram",
				new JSONObject("{\"data\":[" + full + "," + noCaption + "," + noPicture + "]}"));
		// Offline, the feed shows only the cached posts, with no request made.
		setOffline();
		ListView lv = ((InstagramFeed) open("Instagram")).getListView();
		assertEquals(3, rows(lv).size());
		ListAdapter posts = lv.getAdapter();
		// Row 1 reuses the row built for row 0: its picture changes to insta2, and the author
		// picture from row 0 is dropped.
		View row = posts.getView(1, posts.getView(0, null, lv), lv);
		assertEquals(img + "insta2.png", url(row, R.id.image));
		assertNull(url(row, R.id.logo));
		row = posts.getView(2, posts.getView(0, null, lv), lv);
		// Row 2, again built over row 0, gets no picture URL for its empty address.
		assertNull(url(row, R.id.image));
	}

	@Test
	public void offlineWithoutCacheShowsEmptyViewsAndWarnings() throws Exception {
		setOffline();
		View news = open("News").getView();
		// With no cached news, News shows its empty view.
		waitFor("empty news", () -> news.findViewById(R.id.noEventsView).getVisibility() == View.VISIBLE);
		tap("Twitter");
		// The feed with no cache shows a toast instead of rows.
		assertEquals(hub.getString(R.string.error_no_cached_info_for_object), toast());
		ListView sponsors = ((ListFragment) tap("Sponsors")).getListView();
		assertEquals(0, rows(sponsors).size());
		WebView page = (WebView) tap("Sponsor information").getView().findViewById(R.id.myWebView);
		assertEquals(hub.getString(R.string.error_you_are_in_offlinemode), toast());
		// The web page loads nothing offline and shows the offline toast.
		assertEquals(null, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void offlineScreensShowWhatWasCachedOnline() throws Exception {
		// Only News' reply caches the news that the offline News shows.
		ListView online = ((ListFragment) open("News")).getListView();
		waitFor("news", () -> rows(online).size() == 3);
		View about = tap("About").getView();
		waitFor("sponsor logos", () -> ((TableLayout) about.findViewById(R.id.TableLayout02)).getChildCount() == 3
				&& shownText(about).contains("Hotellavtaler"));
		// Only News and About were opened online before the network goes off.
		setOffline();
		ListView sponsors = ((ListFragment) tap("Sponsors")).getListView();
		// Sponsors was never opened online, yet offline it shows all five rows from cache.
		assertEquals("[GULL, Gullbanken G1, SØLV, Sølvnett S1, Bronse Consulting S2]", rows(sponsors).toString());
		ListView news = ((ListFragment) tap("News")).getListView();
		assertEquals(3, rows(news).size());
		View cached = tap("About").getView();
		String all = shownText(cached);
		assertTrue(all, all.contains("VK 2014") && count(cached).equals("5") && all.contains("Hotellavtaler"));
		// Offline, About shows its cached text and count but hides the sponsors header.
		assertEquals(View.GONE, cached.findViewById(R.id.sponsorsheader).getVisibility());
		cached.findViewById(R.id.homepageholder).performClick();
		// The homepage link is not opened offline; the offline toast is shown instead.
		assertEquals(hub.getString(R.string.error_you_are_in_offlinemode), toast());
	}

	@Test
	public void volleyErrorsBecomeTheTextsCallersCompare() {
		// No connection becomes the offline text, 401 the login-credentials text and 409 the
		// taken-email text; both 500 and a timeout become the server-response text, while 404 and
		// a parse error fall to the generic one.
		assertEquals(context().getString(R.string.error_you_are_in_offlinemode), VolleyErrorHelper.getMessage(new NoConnectionError(), context()));
		assertEquals(context().getString(R.string.error_unauthorized_check_login_credentials), VolleyErrorHelper.getMessage(new AuthFailureError(status(401)), context()));
		assertEquals(context().getString(R.string.error_user_already_exist_with_same_email), VolleyErrorHelper.getMessage(new ServerError(status(409)), context()));
		assertEquals(context().getString(R.string.error_server_response), VolleyErrorHelper.getMessage(new ServerError(status(500)), context()));
		assertEquals(context().getString(R.string.error_server_response), VolleyErrorHelper.getMessage(new TimeoutError(), context()));
		assertEquals(context().getString(R.string.error_generic_error), VolleyErrorHelper.getMessage(new ServerError(status(404)), context()));
		assertEquals(context().getString(R.string.error_generic_error), VolleyErrorHelper.getMessage(new ParseError(), context()));
	}

	private static NetworkResponse status(int code) {
		// A response with only a status: empty body, no headers, and notModified false.
		return new NetworkResponse(code, new byte[0], new HashMap<String, String>(), false);
	}

	@Test
	public void onlyAbsoluteWebAddressesCountAsLinks() {
		for (String ok : new String[] { "http://fjordsoft.example/", "https://mobile.twitter.com/search/vk2014" })
			assertTrue(ok, Utils.isURI(ok));
		for (String bad : new String[] { null, "", "null", "fjordsoft", "ftp://files.example/", "http://", "mailto:a@b.example" })
			assertFalse(bad, Utils.isURI(bad));
	}
}
