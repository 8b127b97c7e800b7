package no.dalbemex.vk2014;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gcm.GCMRegistrar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import no.dalbemex.vk2014.activities.MessagesDetail;
import no.dalbemex.vk2014.activities.SearchConference;
import no.dalbemex.vk2014.baseclasses.BaseFragmentActivity;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.BackgroundCacheSingleItems;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.fragments.About;
import no.dalbemex.vk2014.fragments.Act;
import no.dalbemex.vk2014.fragments.Awards;
import no.dalbemex.vk2014.fragments.Bus;
import no.dalbemex.vk2014.fragments.Contact;
import no.dalbemex.vk2014.fragments.Expo;
import no.dalbemex.vk2014.fragments.Food;
import no.dalbemex.vk2014.fragments.General;
import no.dalbemex.vk2014.fragments.InstagramFeed;
import no.dalbemex.vk2014.fragments.Messages;
import no.dalbemex.vk2014.fragments.MySchedule;
import no.dalbemex.vk2014.fragments.Notes;
import no.dalbemex.vk2014.fragments.People;
import no.dalbemex.vk2014.fragments.PeopleSend;
import no.dalbemex.vk2014.fragments.Polls;
import no.dalbemex.vk2014.fragments.Profile;
import no.dalbemex.vk2014.fragments.Program;
import no.dalbemex.vk2014.fragments.ServiceDesk;
import no.dalbemex.vk2014.fragments.Speakers;
import no.dalbemex.vk2014.fragments.Sponsors;
import no.dalbemex.vk2014.fragments.SponsorsInfo;
import no.dalbemex.vk2014.fragments.TwitterFeed;
import no.dalbemex.vk2014.imageloader.LazyAdapter;
import no.dalbemex.vk2014.interfaces.OnMenuOpen;
import no.dalbemex.vk2014.interfaces.OnMessagePush;
import no.dalbemex.vk2014.interfaces.OnNewsPush;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;
import no.dalbemex.vk2014.interfaces.OnTaskError;
import no.dalbemex.vk2014.leftmenu.Item;
import no.dalbemex.vk2014.leftmenu.ListItemCache;
import no.dalbemex.vk2014.leftmenu.ListItemProfile;
import no.dalbemex.vk2014.leftmenu.ListItemRightDetail;
import no.dalbemex.vk2014.leftmenu.TwoTextArrayAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub after login: a drawer whose left menu opens the top-level screens that the current
 * event's show flags allow. It returns 333 to its caller when the user leaves it, and keeps the 2
 * that Profile sets on logout.
 */
public class NewLoggedInMenu extends BaseFragmentActivity implements OnMessagePush, OnNewsPush,
		OnTaskCompleted, OnTaskError {

	public static volatile boolean active = false;
	public static boolean finishWithoutAsking = false;
	public boolean gcmRegisteringProcessOngoing = false;
	private static NewLoggedInMenu instance;
	private static OnMenuOpen menuOpenListener;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final int SEARCH_EVENT = 4;
	/** The generic lists that the cache row downloads, as BackgroundCacheSingleItems names them. */
	private static final String[] CACHED_LISTS = { "expo", "sponsors", "food", "bus", "contact", "desk", "map" };

	private DrawerLayout drawer;
	private ListView leftList;
	private ActionBarDrawerToggle toggle;
	private ViewGroup topLevelHolder;
	private TwoTextArrayAdapter menuAdapter;
	private final ArrayList<Item> items = new ArrayList<Item>();
	private final ArrayList<String> rowKeys = new ArrayList<String>();
	private final ArrayList<String> rowTitles = new ArrayList<String>();
	private ListItemProfile profileItem;
	private ListItemRightDetail messagesItem;
	private ListItemRightDetail newsItem;
	private ListItemCache cacheItem;
	private Fragment current;
	private boolean isQuiz = false;
	private int newsCount = 0;
	private int listsToCache = 0;
	private EventItem event;

	public static NewLoggedInMenu getInstance() {
		return instance;
	}

	public static void setMenuOpenListener(OnMenuOpen listener) {
		menuOpenListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		finishWithoutAsking = false;
		SharedUtils.setCurrentApi(Build.VERSION.SDK_INT);
		setContentView(R.layout.newloggedinmenu);
		customToast = getLayoutInflater().inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftList = (ListView) findViewById(R.id.left_drawer);
		topLevelHolder = (ViewGroup) findViewById(R.id.toplevel_frame);
		toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (menuOpenListener != null)
					menuOpenListener.onMenuChanged(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (menuOpenListener != null)
					menuOpenListener.onMenuChanged(false);
			}
		};
		drawer.setDrawerListener(toggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		toggle.syncState();

		leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRow(rowKeys.get(position));
			}
		});

		loadEvent();
		buildMenu();
		if (event.getSlug().length() == 0)
			chooseEvent();
		registerForPushIfNeeded();
		openStoredPush();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openStoredPush();
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		GCMIntentService.setMessageListener(this);
		GCMIntentService.setNewsListener(this);
		GCMIntentService.CancelNotification(this, 0);
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	/** Reads the current event; an empty object means none is chosen. */
	private JSONObject loadEvent() {
		JSONObject conf = new JSONObject();
		try {
			conf = JSONSharedPreferences.loadJSONObject(this, "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		event = new EventItem(conf);
		return conf;
	}

	private Me loadMe() {
		try {
			return new Me(JSONSharedPreferences.loadJSONObject(this, "me", "meinfo"));
		} catch (JSONException e) {
			return new Me(new JSONObject());
		}
	}

	private JSONArray loadMyEvents() {
		try {
			return JSONSharedPreferences.loadJSONArray(this, "myconferences", loadMe().getGuid());
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static boolean isOn(String flag) {
		return "1".equals(flag) || "true".equals(flag);
	}

	private static boolean hasText(String value) {
		return value != null && value.length() > 0 && !value.equals("null");
	}

	private void addRow(String key, String title, Item item) {
		rowKeys.add(key);
		rowTitles.add(title);
		items.add(item);
	}

	private void addRow(String key, int title, boolean shown) {
		if (shown)
			addRow(key, getString(title), new ListItemRightDetail(getString(title)));
	}

	/** Builds the left menu from the current event's flags, then opens its first screen. */
	private void buildMenu() {
		items.clear();
		rowKeys.clear();
		rowTitles.clear();
		Me me = loadMe();
		profileItem = new ListItemProfile(me.getFirstname() + " " + me.getSurname(), me.getIam(), me.getThumb());
		addRow("profile", event.getName(), profileItem);
		newsItem = new ListItemRightDetail(getString(R.string.leftmenu_title_news));
		if (isOn(event.getShowActivity()))
			addRow("news", getString(R.string.leftmenu_title_news), newsItem);
		addRow("program", R.string.leftmenu_title_program, isOn(event.getShowProgram()));
		addRow("myschedule", R.string.leftmenu_title_myschedule, isOn(event.getShowMyScheme()));
		addRow("people", R.string.leftmenu_title_people, isOn(event.getShowPeople()));
		addRow("speakers", R.string.leftmenu_title_speakers, isOn(event.getShowSpeakers()));
		addRow("map", R.string.leftmenu_title_map, isOn(event.getShowMap()));
		messagesItem = new ListItemRightDetail(getString(R.string.leftmenu_title_messages));
		addRow("messages", getString(R.string.leftmenu_title_messages), messagesItem);
		showUnread(me.getUnreadMessages());
		addRow("notes", R.string.leftmenu_title_notes, isOn(event.getShowNotes()));
		addRow("polls", R.string.leftmenu_title_polls, isOn(event.getShowPolls()));
		addRow("quiz", R.string.leftmenu_title_quiz, isOn(event.getShowPolls()));
		addRow("about", R.string.leftmenu_title_about, isOn(event.getShowAbout()));
		addRow("general", R.string.leftmenu_title_general, true);
		addRow("expo", R.string.leftmenu_title_expo, isOn(event.getShowExhibitors()));
		addRow("sponsors", R.string.leftmenu_title_sponsors, isOn(event.getShowSponsors()));
		addRow("sponsorsinfo", R.string.leftmenu_title_sponsorsinfo, true);
		addRow("food", R.string.leftmenu_title_food, true);
		addRow("bus", R.string.leftmenu_title_bus, true);
		addRow("contact", R.string.leftmenu_title_contact, true);
		addRow("desk", R.string.leftmenu_title_desk, true);
		addRow("awards", R.string.leftmenu_title_awards, true);
		addRow("twitter", R.string.leftmenu_title_twitter, hasText(event.getTwitter()));
		addRow("instagram", R.string.leftmenu_title_instagram, hasText(event.getInstagram()));
		addRow("events", R.string.leftmenu_title_events, true);
		cacheItem = new ListItemCache(getString(R.string.leftmenu_cache_status),
				getSharedPreferences("lastcache", MODE_PRIVATE).getString(event.getSlug(), ""));
		addRow("cache", "", cacheItem);
		menuAdapter = new TwoTextArrayAdapter(this, items);
		leftList.setAdapter(menuAdapter);
		openRow(rowKeys.size() > 1 ? rowKeys.get(1) : "profile");
	}

	/** Opens the screen of a menu row; "events" and "cache" are actions, not screens. */
	private void openRow(String key) {
		drawer.closeDrawer(leftList);
		if (key.equals("events")) {
			chooseEvent();
			return;
		}
		if (key.equals("cache")) {
			cacheEverything();
			return;
		}
		isQuiz = key.equals("quiz");
		Fragment fragment = createFragment(key);
		menuOpenListener = null;
		hideTopLevelFragmentPeople();
		current = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.commitAllowingStateLoss();
		profileItem.setIsSelected(key.equals("profile"));
		getSupportActionBar().setTitle(rowTitles.get(rowKeys.indexOf(key)));
	}

	private Fragment createFragment(String key) {
		if (key.equals("news")) return new Act();
		if (key.equals("program")) return new Program();
		if (key.equals("myschedule")) return new MySchedule();
		if (key.equals("people")) return new People();
		if (key.equals("speakers")) return new Speakers();
		if (key.equals("map")) return new no.dalbemex.vk2014.fragments.Map();
		if (key.equals("messages")) return new Messages();
		if (key.equals("notes")) return new Notes();
		if (key.equals("polls") || key.equals("quiz")) return new Polls();
		if (key.equals("about")) return new About();
		if (key.equals("general")) return new General();
		if (key.equals("expo")) return new Expo();
		if (key.equals("sponsors")) return new Sponsors();
		if (key.equals("sponsorsinfo")) return new SponsorsInfo();
		if (key.equals("food")) return new Food();
		if (key.equals("bus")) return new Bus();
		if (key.equals("contact")) return new Contact();
		if (key.equals("desk")) return new ServiceDesk();
		if (key.equals("awards")) return new Awards();
		if (key.equals("twitter")) return new TwitterFeed();
		if (key.equals("instagram")) return new InstagramFeed();
		return new Profile();
	}

	/**
	 * Lists my events to switch between them; "find event" opens the search, which returns 3 once
	 * the user has registered to a new one.
	 */
	private void chooseEvent() {
		if (loadMyEvents().length() == 0 && isConnected())
			fetchMyEvents();
		else
			showEvents(loadMyEvents());
	}

	/** A login on a new device has no events stored yet: the ones I am registered to come from the server. */
	private void fetchMyEvents() {
		String token = "";
		try {
			token = JSONSharedPreferences.loadJSONObject(this, "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonArrayRequest req = new JsonArrayRequest(SharedUtils.steadyBaseUrl + "me/conferences?access_token=" + token,
				new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				JSONSharedPreferences.saveJSONArray(NewLoggedInMenu.this, "myconferences", loadMe().getGuid(), response);
				showEvents(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showEvents(new JSONArray());
			}
		});
		ApplicationController.getInstance().addToRequestQueue(req, "newloggedinmenu");
	}

	private void showEvents(final JSONArray mine) {
		if (mine.length() == 0) {
			startActivityForResult(new Intent(this, SearchConference.class), SEARCH_EVENT);
			return;
		}
		int selected = -1;
		for (int i = 0; i < mine.length(); i++) {
			if (mine.optJSONObject(i).optString("slug").equals(event.getSlug()))
				selected = i;
		}
		new AlertDialog.Builder(this).setTitle(R.string.leftmenu_title_events)
				.setAdapter(new LazyAdapter(this, mine, selected), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setCurrentEvent(mine.optJSONObject(which));
					}
				})
				.setNeutralButton(R.string.searchevent_title, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(NewLoggedInMenu.this, SearchConference.class), SEARCH_EVENT);
					}
				}).show();
	}

	private void setCurrentEvent(JSONObject conf) {
		JSONSharedPreferences.saveJSONObject(this, "eventlastloggedinto", "lastloggedinto", conf);
		loadEvent();
		buildMenu();
	}

	/** Remembers a newly registered event among mine and makes it the current one. */
	private void addRegisteredEvent() {
		try {
			JSONObject conf = JSONSharedPreferences.loadJSONObject(this, "conftoattemptregister", "conftoattempt");
			JSONArray mine = loadMyEvents();
			for (int i = 0; i < mine.length(); i++) {
				if (mine.getJSONObject(i).optString("slug").equals(conf.optString("slug")))
					mine = JSONSharedPreferences.removeJsonObj(i, mine);
			}
			mine.put(conf);
			JSONSharedPreferences.saveJSONArray(this, "myconferences", loadMe().getGuid(), mine);
			setCurrentEvent(conf);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void registerForPushIfNeeded() {
		try {
			JSONObject uploaded = JSONSharedPreferences.loadJSONObject(this, "uploadedPushToken", loadMe().getGuid());
			if (!uploaded.optBoolean("uploaded") && !gcmRegisteringProcessOngoing) {
				gcmRegisteringProcessOngoing = true;
				GCMRegistrar.register(this, SENDER_ID);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Opens what an unread notification points at: the news, or the message thread. */
	private void openStoredPush() {
		try {
			JSONObject push = JSONSharedPreferences.loadJSONObject(this, "pushmessage", "push");
			if (!push.optString("unread").equals("yes"))
				return;
			push.put("unread", "no");
			JSONSharedPreferences.saveJSONObject(this, "pushmessage", "push", push);
			if (push.optString("key3").equals("1") && rowKeys.contains("news") && !(current instanceof Act))
				openRow("news");
			else if (push.optString("key3").equals("2"))
				startActivityForResult(new Intent(this, MessagesDetail.class), 22);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Downloads every cached list of the event, then stamps the cache row with the date. */
	private void cacheEverything() {
		if (listsToCache > 0)
			return;
		cacheItem.startSpinner();
		listsToCache = CACHED_LISTS.length;
		for (String tag : CACHED_LISTS)
			new BackgroundCacheSingleItems().getGenerics(this, tag, this, !tag.equals("map"));
		refreshCurrent();
	}

	@Override
	public void onTaskCompleted(JSONArray result, String tag, JSONObject cookie) {
		JSONSharedPreferences.saveJSONArray(this, tag, event.getSlug(), result);
		if (--listsToCache == 0) {
			String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
			getSharedPreferences("lastcache", MODE_PRIVATE).edit().putString(event.getSlug(), date).commit();
			cacheItem.update(getString(R.string.leftmenu_cache_status), date);
		}
	}

	@Override
	public void onTaskError(VolleyError error, String tag) {
		listsToCache = 0;
		cacheItem.updateAfterCancel(getString(R.string.leftmenu_cache_status));
		showErrorMessage(no.dalbemex.vk2014.utils.VolleyErrorHelper.getMessage(error, this));
	}

	/** Refreshes the shown screen; Program and MySchedule are left alone, their update() changes favourites. */
	private void refreshCurrent() {
		if (current instanceof Act) ((Act) current).update();
		else if (current instanceof Messages) ((Messages) current).update();
		else if (current instanceof Notes) ((Notes) current).update();
		else if (current instanceof People) ((People) current).update();
		else if (current instanceof Polls) ((Polls) current).update();
		else if (current instanceof Speakers) ((Speakers) current).update();
		else if (current instanceof GenericFragment) ((GenericFragment) current).update();
		else if (current instanceof About) ((About) current).checkforupdates();
	}

	public boolean getIsQuiz() {
		return isQuiz;
	}

	public boolean isMenuOpen() {
		return drawer.isDrawerOpen(leftList);
	}

	/** Shows the "send my location" overlay above the current screen. */
	public void showTopLevelFragmentPeople(JSONArray rooms) {
		if (rooms != null && rooms.length() > 0)
			JSONSharedPreferences.saveJSONArray(this, "rooms", event.getSlug(), rooms);
		topLevelHolder.setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.toplevel_frame, new PeopleSend())
				.commitAllowingStateLoss();
		drawer.closeDrawer(leftList);
	}

	public void hideTopLevelFragmentPeople() {
		Fragment overlay = getSupportFragmentManager().findFragmentById(R.id.toplevel_frame);
		if (overlay != null)
			getSupportFragmentManager().beginTransaction().remove(overlay).commitAllowingStateLoss();
		topLevelHolder.setVisibility(View.GONE);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(topLevelHolder.getWindowToken(), 0);
		supportInvalidateOptionsMenu();
	}

	public void hideNewsBox() {
		newsCount = 0;
		newsItem.hideMessageBox();
	}

	private void showUnread(String amount) {
		if (hasText(amount) && !amount.equals("0"))
			messagesItem.setMessageBoxTo(amount);
		else
			messagesItem.hideMessageBox();
	}

	public void setinfovaluestoleftmenufrommeobject() {
		Me me = loadMe();
		profileItem.updateWithNameIamPic(me.getFirstname() + " " + me.getSurname(), me.getIam(), me.getThumb());
		menuAdapter.notifyDataSetChanged();
	}

	/** Comes on the push worker thread: the badge is fetched again and Messages refreshed. */
	@Override
	public void onMessageReceived(String senderGuid) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (current instanceof Messages)
					((Messages) current).update();
				String token;
				try {
					token = JSONSharedPreferences.loadJSONObject(NewLoggedInMenu.this, "accesstoken", "access").getString("access_token");
				} catch (JSONException e) {
					return;
				}
				JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, SharedUtils.steadyBaseUrl + "me?access_token=" + token,
						null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONSharedPreferences.saveJSONObject(NewLoggedInMenu.this, "me", "meinfo", response);
						showUnread(new Me(response).getUnreadMessages());
					}
				}, null);
				ApplicationController.getInstance().addToRequestQueue(req, "newloggedinmenu");
			}
		});
	}

	@Override
	public void onNewsReceived() {
		runOnUiThread(new Runnable() {
			public void run() {
				newsItem.setMessageBoxTo(Integer.toString(++newsCount));
				if (current instanceof Act)
					((Act) current).update();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6 && current instanceof Profile) {
			((Profile) current).gotResultFromCameraAction(requestCode, resultCode, data);
		} else if (resultCode == 255) {
			try {
				String amount = JSONSharedPreferences.loadJSONObject(this, "unreadmessages", "unread").optString("amount");
				// The stored "me" keeps the server's latest count, so a rebuilt menu shows it too.
				JSONSharedPreferences.saveJSONObject(this, "me", "meinfo", JSONSharedPreferences.loadJSONObject(this, "me", "meinfo").put("unreadMessages", amount));
				showUnread(amount);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (resultCode == 257) {
			startActivityForResult(new Intent(this, MessagesDetail.class), 22);
		} else if ((resultCode == 32 || resultCode == 33) && current instanceof Notes) {
			((Notes) current).update();
		} else if (requestCode == SEARCH_EVENT && resultCode == 3) {
			addRegisteredEvent();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (topLevelHolder.getVisibility() == View.VISIBLE)
			hideTopLevelFragmentPeople();
		else if (isMenuOpen())
			drawer.closeDrawer(GravityCompat.START);
		else
			finish();
	}

	/** Asks before leaving, unless a caller such as logout has already decided. */
	@Override
	public void finish() {
		if (finishWithoutAsking) {
			super.finish();
			return;
		}
		new AlertDialog.Builder(this).setMessage(R.string.exit_confirm)
				.setPositiveButton(R.string.global_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishWithoutAsking = true;
						setResult(333);
						finish();
					}
				}).setNegativeButton(R.string.global_no, null).show();
	}
}
