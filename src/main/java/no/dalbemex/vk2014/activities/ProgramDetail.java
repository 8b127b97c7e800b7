/*
 * Shows the details of one conference program item that was picked on an earlier screen. onCreate
 * reads the saved program, access token and last event from JSONSharedPreferences, then fills in
 * the title, room, date, description, slides link and prospect button. onPrepareOptionsMenu then
 * loads the picture, speakers and polls: from the network when connected, saving each reply to the
 * same preferences, or from that cache when offline. Speaker names and poll titles become
 * clickable views whose view id is their index in the speakers or polls array. The click handlers
 * use that id to pick the JSON object, save it under a preferences key and start the next screen.
 */
package no.dalbemex.vk2014.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.Utils;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader and customToast fields and the helpers showLoader, hideLoader, isConnected,
 * showErrorMessage and getWidth are inherited through BaseDetailView.
 */
public class ProgramDetail extends BaseDetailView{

	private RelativeLayout pollsSection;
	private LinearLayout dynamicTextHolder;
	private LayoutInflater inflater;
	/**
	 * Poll objects for this talk, from the network reply or the "talkpolls" cache; the row ids set
	 * in setuptable are indexes into this array.
	 */
	private JSONArray polls;
	/**
	 * Speaker entries for this talk; the ids of the name views in dynamicTextHolder are indexes
	 * into this array.
	 */
	private JSONArray speakers;
	private EventItem eventitem;
	/**
	 * The selected program loaded in onCreate; every detail field on the screen is read from its
	 * keys.
	 */
	private JSONObject theprogram;
	private NetworkImageView theimage;
	
	private String token;
	private ImageLoader volleyImageLoader;
	private String talkid = "";
	/**
	 * Identifies the talk in request URLs and is the key for its cached speakers and polls.
	 */
	private String slug;
	private boolean tableisopened = false;
	/**
	 * Stays 0 when "hasProspects" is missing, so only an explicit 1 shows the prospect button.
	 */
	private int hasProspect = 0;
	
	/**
	 * Click handler for poll rows: the row's view id is the poll index, so a row with id 2 saves
	 * polls.getJSONObject(2) under "selectedPoll"/"selectpol" and then starts PollsDetail.
	 */
	View.OnClickListener btnclick = new View.OnClickListener() {
		@Override
		public void onClick(View button) {
			/* find what poll this one is.... and show it... */
			Log.i("special", "vad är button: " + button);
			Log.i("special", "vad är id: " + button.getId());
			JSONObject polltoview;
			try {
				polltoview = polls.getJSONObject(button.getId());
				JSONSharedPreferences.saveJSONObject(getApplicationContext(),
						"selectedPoll", "selectpol",
						polltoview);

				Intent intent = new Intent(getApplicationContext(),
						PollsDetail.class);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Click handler for speaker names. The view id selects the speaker's guid. A cached profile
	 * opens SpeakerProfile at once. When none is cached, an online device fetches the profile
	 * through getUser and an offline device shows an error.
	 */
	View.OnClickListener onclicklistener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			/*
			 * find the the right user and send it over to the view.... if user
			 * isnt there... do a get request to user service find out which .. and send it
			 * over
			 */
			if (isConnected()) {
				if (speakers != null) {
					try {
						String guid = speakers.getJSONObject(clickedView.getId())
								.getString("guid");
						JSONObject speakerToSend = getSpeakerFromCache(guid);
						// getSpeakerFromCache returns an empty object when there is no match, so a
						// length above 1 counts as a cached profile. An entry with a single key is
						// treated as missing.
						if (speakerToSend.length() > 1) {
							JSONSharedPreferences.saveJSONObject(
									getApplicationContext(), "selectedPerson",
									"selectper", speakerToSend);
							Intent intent = new Intent(getApplicationContext(),
									SpeakerProfile.class);
							startActivity(intent);
						} else {
							// The loader stays visible until getUser's success or error callback
							// hides it.
							showLoader();
							getUser(guid);
						}
					} catch (JSONException e) {

					}
				}
			} else {
				// The offline branch repeats the cache lookup but cannot fall back to the network.
				if (speakers != null) {
					try {
						String guid = speakers.getJSONObject(clickedView.getId())
								.getString("guid");
						JSONObject speakerToSend = getSpeakerFromCache(guid);
						if (speakerToSend.length() > 1) {
							JSONSharedPreferences.saveJSONObject(
									getApplicationContext(), "selectedPerson",
									"selectper", speakerToSend);
							Intent intent = new Intent(getApplicationContext(),
									SpeakerProfile.class);
							startActivity(intent);
						} else {
							showErrorMessage(getResources().getString(
									R.string.error_no_cached_info_for_object));
						}
					} catch (JSONException e) {

					}
				} else {
					// When offline with no speaker array at all, only the offline-mode message is
					// shown.
					showErrorMessage(getResources().getString(
							R.string.error_you_are_in_offlinemode));
				}
			}

		}
	};

	/**
	 * Sizes the placeholder view and the image to the full width and to a height equal to
	 * getWidth(). Without an "image" key, the JSONException skips all sizing, but the loader is
	 * still hidden.
	 */
	private void addthepic() {

		if (theprogram != null) {
			try {
				String imageurl = theprogram.getString("image");
				theimage = (NetworkImageView) findViewById(R.id.theimageforprogramdetail);
				int width = getWidth();

				RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);
				empt.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));

				// Only URLs longer than 5 characters are loaded through Volley, with the default
				// picture as both placeholder and error image. An empty or short value gets the
				// default picture as a background.
				if (imageurl != null && imageurl.length() > 5) {

					theimage.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, width));
					theimage.setImageUrl(imageurl, volleyImageLoader);
					theimage.setDefaultImageResId(R.drawable.defaultconfpic);
					theimage.setErrorImageResId(R.drawable.defaultconfpic);

				} else {
					theimage.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, width));
					theimage.setBackgroundResource(R.drawable.defaultconfpic);
				}

			} catch (JSONException e) {

			}

		}

		// Runs on every path, including a null program or a missing image, so the loader never
		// stays up because of the picture.
		hideLoader();
	}

	@Override
	protected void onDestroy() {
		// This drops the poll, speaker and user requests still queued under this tag so their
		// callbacks do not touch the views after the screen is closed; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests(
				"programdetail");
		// The prospect reply opens a dialog, which needs the screen still there.
		ApplicationController.getInstance().cancelPendingRequests(
				"programdetailcrm");
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// This runs each time the menu is prepared, so the image, speaker and poll loading below
		// may run more than once; the cached speakers are shown first and the network reply then
		// replaces them. The menu is cleared first, so its items are not added again.
		menu.clear();
		getMenuInflater().inflate(R.menu.programdetailmenu, menu);

		// The picture and the lists below are refreshed every time the menu is prepared.
		addthepic();

		try {
			// Reads the speaker list that getSpeakers saved earlier under "speakers_for_program"
			// for this slug.
			speakers = JSONSharedPreferences.loadJSONArray(
					getApplicationContext(), "speakers_for_program", slug);
		} catch (JSONException e1) {

		}
		
		if (isConnected()) {
			// Cached speakers are drawn at once, while getSpeakers and getpollsforprogram refresh
			// the speakers and polls in the background.
			if(speakers.length() > 0){
				fillUpSpeakerText();
				hideLoader();
			}
			getSpeakers();
			getpollsforprogram();
		} else {
			try {
				// Offline polls come from the "talkpolls" entry that getpollsforprogram writes. An
				// empty list here uses INVISIBLE and keeps the space, while the network path uses
				// GONE.
				polls = JSONSharedPreferences.loadJSONArray(
						getApplicationContext(), "talkpolls", slug);
				if (polls.length() > 0) {
					pollsSection.setVisibility(View.VISIBLE);
					setuptable(polls);
				} else {
					pollsSection.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {

			}
			fillUpSpeakerText();
			hideLoader();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* Handle Backbuttons and stuff */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The action bar's home arrow, enabled in onCreate, acts as the back button; every other
		// item goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
				break;
	
			default:
				handled = super.onOptionsItemSelected(item);
				break;

		}
		return handled;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.programdetail);

		// The inherited loader field is assigned here and shown at once; addthepic hides it later.
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		showLoader();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		volleyImageLoader = ApplicationController.getInstance()
				.getImageLoader();

		inflater = LayoutInflater.from(this);
		// Fills the inherited customToast field with the toast layout inflated under
		// toast_layout_root.
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		dynamicTextHolder = (LinearLayout) findViewById(R.id.dynamicTextholder);
		pollsSection = (RelativeLayout) findViewById(R.id.pollSection);

		try {
			// Reads the program saved under "selectedProgram"/"selectprog"; the comments click
			// saves it back under the same key before opening Comments.
			theprogram = JSONSharedPreferences.loadJSONObject(
					getApplicationContext(), "selectedProgram", "selectprog");
		} catch (JSONException e1) {

		}

		try {
			// Each key is read in its own try so that a missing key leaves only that field at its
			// default: hasProspect 0, slug null, talkid "".
			hasProspect = theprogram.getInt("hasProspects");
		} catch (JSONException e1) {

		}
		try {
			slug = theprogram.getString("slug");

		} catch (JSONException e1) {

		}
		try {
			talkid = theprogram.getString("id");
		} catch (JSONException e1) {

		}
		try {
			// The token is appended to the GET request URLs and sent in the prospect request body.
			JSONObject tokenobject = JSONSharedPreferences.loadJSONObject(this,
					"accesstoken", "access");
			token = tokenobject.getString("access_token");
		} catch (JSONException e1) {

		}
		JSONObject conf = null;
		try {
			// The last event's data supplies the time zone for dates, and its slug keys the rooms
			// and speakers caches and fills conferenceId.
			conf = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
					"eventlastloggedinto",
					"lastloggedinto");
		} catch (JSONException e1) {

		}
		eventitem = new EventItem(conf);
		TimeZone tz = DateConverter.getTimeZone(eventitem.getTimeZone());

		Button crmButton = (Button) findViewById(R.id.btnshowcomments);
		
		// Only programs with hasProspects equal to 1 get a working prospect button, which also
		// requires a connection; all others hide it.
		if(hasProspect == 1){
			crmButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					if (isConnected()) {
						crmPost();
	
					} else {
						showErrorMessage(getResources().getString(
								R.string.error_you_are_in_offlinemode));
					}
	
				}
			});
		}else{
			crmButton.setVisibility(View.GONE);
		}
		

		TextView programname = (TextView) findViewById(R.id.programname);
		try {

			getSupportActionBar().setTitle(theprogram.getString("subject"));
		} catch (JSONException e1) {

		}
		try {
			programname.setText(theprogram.getString("subject"));
		} catch (JSONException e1) {

		}

		TextView roomTV = (TextView) findViewById(R.id.roomtext);

		String roomname;
		roomname = "";
		// When "roomname" is missing, the JSONException path looks up "roomId" in the event's
		// cached rooms. For example, roomId "7" takes the name of the cached room whose "id" is
		// "7", and the loop stops at the first match.
		try {
			roomname = theprogram.getString("roomname");
		} catch (JSONException e1) {
			try {
				JSONArray cachedRooms = JSONSharedPreferences.loadJSONArray(
						getApplicationContext(), "rooms", eventitem.getSlug());
				String roomid = theprogram.getString("roomId");
				for (int m = 0; m < cachedRooms.length(); m++) {
					String idtocheck = cachedRooms.getJSONObject(m).getString(
							"id");
					if (idtocheck.equals(roomid)) {
						roomname = cachedRooms.getJSONObject(m).getString(
								"name");
						break;
					}
				}
			} catch (JSONException e) {

			}

		}

		// Besides null and empty, the literal text "null" is also treated as no location and
		// replaced by the string resource.
		if (roomname != null && roomname.length() != 0
				&& !roomname.equals("null")) {
			// The room name is bolded through HTML and keeps a leading space.
			Spanned startstring = android.text.Html.fromHtml("<b> " + roomname
					+ "</b>");
			roomTV.setText(startstring);
		} else {
			String noloc = getResources().getString(
					R.string.program_detail_no_location_replace);
			roomTV.setText(noloc);
		}

		try {
			String start = theprogram.getString("start");
			String end = theprogram.getString("end");
			DateConverter.convertToTime(end, tz);

			// Formats the start time as weekday and date in the event's time zone; missing or
			// "null" results get the no-date text.
			String weekdaynameandintformonthanddate = DateConverter
					.getweekdaynameandintformonthanddate(start, tz);
			TextView weekdaydaytext = (TextView) findViewById(R.id.weekdaydatetext);

			if (weekdaynameandintformonthanddate != null
					&& weekdaynameandintformonthanddate.length() != 0
					&& !weekdaynameandintformonthanddate.equals("null")) {
				Spanned startstring = android.text.Html
						.fromHtml("<b> "
								+ weekdaynameandintformonthanddate
								+ "</b>");
				weekdaydaytext.setText(startstring);
			} else {
				String nodate = getResources().getString(
						R.string.program_detail_no_date_replace);
				weekdaydaytext.setText(nodate);
			}

		} catch (JSONException e1) {

		}

		TextView progdesc = (TextView) findViewById(R.id.programdescription);
		RelativeLayout progDescKeeper = (RelativeLayout) findViewById(R.id.informationKeeper);
		try {
			String progdesctext = theprogram.getString("description");
            // An empty description hides its whole block. Otherwise a trailing newline is added
            // and Linkify.ALL turns web addresses, emails, phone numbers and map addresses into
            // links.
            if(progdesctext.length() > 0){
			progDescKeeper.setVisibility(View.VISIBLE);
			progdesc.setText(progdesctext + "\n");
			Linkify.addLinks(progdesc, Linkify.ALL);
            }else{
            	progDescKeeper.setVisibility(View.GONE);
            }
		} catch (JSONException e1) {

		}
		RelativeLayout showComments = (RelativeLayout) findViewById(R.id.crmkeeper);
		// Opens the Comments screen for this program, saving it again first so that screen gets
		// the current object.
		showComments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						Comments.class);
				JSONSharedPreferences.saveJSONObject(getApplicationContext(), "selectedProgram", "selectprog", theprogram);
				startActivity(intent);
			}
		});

		try {
			// A missing "slides" key throws before the visibility check, so slidekeeper keeps its
			// layout default.
			final String slideshareurl = theprogram.getString("slides");

			RelativeLayout slideshare = (RelativeLayout) findViewById(R.id.slidekeeper);
			// The outer check and the click check differ. "null" has length 4, so it passes this
			// check and shows the button, but the click check (length above 4, not "null",
			// Utils.isURI) rejects it with the no_valid_url message.
			if (slideshareurl.length() > 3) {
				slideshare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isConnected()) {

							if (slideshareurl.length() > 4
									&& !slideshareurl.equals("null")
									&& Utils.isURI(slideshareurl)) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(slideshareurl));
								startActivity(browserIntent);
							} else {
								showErrorMessage(getResources().getString(
										R.string.no_valid_url));
							}

						} else {
							showErrorMessage(getResources().getString(
									R.string.error_you_are_in_offlinemode));
						}

					}
				});

			} else {
				slideshare.setVisibility(View.GONE);
			}

		} catch (JSONException e1) {

		}
	}

	private void getpollsforprogram() {
		// A GET request for this talk's polls, tagged "programdetail" so onDestroy can cancel it.
		String url = SharedUtils.steadyBaseUrl + "talk/" + slug + "/polls?access_token="
				+ token;
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						// The reply is cached before it is shown, so the offline path in
						// onPrepareOptionsMenu can read the same list.
						JSONSharedPreferences.saveJSONArray(getApplicationContext(),
								"talkpolls", slug, response);
						polls = response;
						if (polls.length() > 0) {
							setuptable(polls);
							pollsSection.setVisibility(View.VISIBLE);
						} else {
							pollsSection.setVisibility(View.GONE);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network error simply hides the polls section, with no message.
						pollsSection.setVisibility(View.GONE);
					}
				});

		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"programdetail");
	}

	private void setuptable(JSONArray polls) {
		TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
		// Clearing first keeps rows from piling up, because this runs each time the menu is
		// prepared.
		table.removeAllViews();
		// The cleared table holds no rows, so every call builds a row per poll again.
		tableisopened = false;

		table.setStretchAllColumns(true);

		if (!tableisopened) {
			for (int i = 0; i < polls.length(); i++) {
				try {
					String title = polls.getJSONObject(i).getString("title");

					TableRow row = new TableRow(this);
					row.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.MATCH_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT));

					View item = inflater.inflate(
							R.layout.poll_detail_table_row, row, false);
					TextView polltitle = (TextView) item
							.findViewById(R.id.pollstitle);

					// The view id is the poll index, which btnclick uses to find the poll.
					item.setId(i);
					polltitle.setText(title);
					item.setOnClickListener(btnclick);

					row.addView(item);
					table.addView(row);
					tableisopened = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			tableisopened = false;
		}

		table.requestLayout();
	}

	

	private void getSpeakers() {
		// A GET request for this talk's speakers; on success the reply replaces the speakers field
		// and is cached for the offline path.
		String url = SharedUtils.steadyBaseUrl + "talk/" + slug + "/speakers?access_token="
				+ token;
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						speakers = response;
						JSONSharedPreferences.saveJSONArray(
								getApplicationContext(),
								"speakers_for_program", slug, speakers);
						fillUpSpeakerText();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors hide the loader and show the message VolleyErrorHelper builds;
						// the speakers already shown stay.
						hideLoader();
						showErrorMessage(VolleyErrorHelper.getMessage(error,
								getApplicationContext()));
					}
				});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"programdetail");

	}

	private void fillUpSpeakerText() {
		TextView view = (TextView) findViewById(R.id.speakerstext);
		RelativeLayout speakersholder = (RelativeLayout) findViewById(R.id.jobtitleholder);
		// Builds "firstname surname" for each speaker and adds ", " to every name but the last.
		// With three speakers, the first two names end in ", " and the third does not, so the
		// underlined links read as one list.
		if (speakers.length() != 0) {
			speakersholder.setVisibility(View.VISIBLE);
			int len = speakers.length();
			String[] names = new String[len];
			for (int i = 0; i < speakers.length(); i++) {
				String speakersstring = "";
				try {
					JSONObject jo = speakers.getJSONObject(i);
					if (i == speakers.length() - 1) {
						speakersstring += jo.getString("firstname");
						speakersstring += " " + jo.getString("surname");
						names[i] = speakersstring;
					} else {
						speakersstring += jo.getString("firstname");
						speakersstring += " " + jo.getString("surname") + ", ";
						names[i] = speakersstring;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
			// The names array is index-aligned with speakers, which fillUpSpeakersLinks relies on.
			fillUpSpeakersLinks(speakers, names);
			
		} else {

			// With no speakers, the whole speaker block is hidden.
			speakersholder.setVisibility(View.GONE);
		}
	}

	
	private void fillUpSpeakersLinks(JSONArray speakers, String[] names){
		

		// Removing the old views keeps the name links from being duplicated when cached speakers
		// are drawn and then redrawn from the network reply.
		dynamicTextHolder.removeAllViews();
		TextView[] tv = new TextView[speakers.length()];
		for (int i = 0; i < speakers.length(); i++) {
			tv[i] = new TextView(this); 
			tv[i].setText(Html.fromHtml("<u>"+names[i]+"</u>"));		
			// The view id is the speaker index, which onclicklistener uses to look up the guid.
			tv[i].setId(i);
			tv[i].setSingleLine(true);
			tv[i].setTypeface(Typeface.DEFAULT_BOLD);
			tv[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			dynamicTextHolder.addView(tv[i]);
			
			tv[i].setOnClickListener(onclicklistener);
		}
	}

	/**
	 * Searches the event-wide "speakers" cache, keyed by the event slug, for the guid. It returns
	 * the matching object, or an empty JSONObject when there is no match or on a JSON error, so
	 * callers get an object rather than null.
	 */
	private JSONObject getSpeakerFromCache(String guid) {

		JSONArray cachedSpeakers;
		try {
			cachedSpeakers = JSONSharedPreferences.loadJSONArray(
					getApplicationContext(), "speakers", eventitem.getSlug());
			String cachedSpeakerGuid = "";
			for (int i = 0; i < cachedSpeakers.length(); i++) {
				cachedSpeakerGuid = cachedSpeakers.getJSONObject(i).getString(
						"guid");
				if (cachedSpeakerGuid.equals(guid)) {
					return cachedSpeakers.getJSONObject(i);
				}
			}
		} catch (JSONException e) {

		}

		return new JSONObject();
	}

	/**
	 * Fetches one user profile by guid, saves it as "selectedPerson"/"selectper" and opens
	 * SpeakerProfile. Both callbacks hide the loader that onclicklistener showed.
	 */
	private void getUser(String guid) {
		String url = SharedUtils.steadyBaseUrl + "user/" + guid + "?access_token="
				+ token;
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						JSONSharedPreferences.saveJSONObject(getApplicationContext(),
								"selectedPerson", "selectper",
								response);
						hideLoader();
						Intent intent = new Intent(getApplicationContext(),
								SpeakerProfile.class);
						startActivity(intent);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoader();
						showErrorMessage(VolleyErrorHelper.getMessage(error,
								getApplicationContext()));

					}
				});

		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"programdetail");
	}


	private void crmPost() {

		// Volley sends this JsonObjectRequest as a POST because a body is given. The body is a
		// JSON object with access_token and conferenceId.
		String url = SharedUtils.steadyBaseUrl + "talk/" + slug
				+ "/prospect";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_token", token);
		params.put("conferenceId", eventitem.getSlug());

		JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(
				params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// The dialog is built on the activity itself rather than the application context,
				// because an AlertDialog needs a window to attach to.
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ProgramDetail.this);

				alert.setMessage(getResources().getString(
						R.string.program_detail_crm_dialogue_response_success));

				alert.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The OK button only closes the dialog; nothing else is done on
								// success.
								dialog.cancel();

							}
						});

				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Failures are shown as a message and the request is not retried.
				showErrorMessage(VolleyErrorHelper.getMessage(error,
						getApplicationContext()));

			}
		});
		// This uses its own tag, cancelled with "programdetail" in onDestroy.
		ApplicationController.getInstance().addToRequestQueue(req,
				"programdetailcrm");
	}

}
