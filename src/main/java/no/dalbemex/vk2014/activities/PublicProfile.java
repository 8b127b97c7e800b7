/*
 * Shows one attendee's profile, read from JSON saved in shared preferences, and lets the viewer
 * open a message thread with that person. onCreate loads the selected person, the viewer's own
 * record, the last event and the access token, then fills in the name, job line, description and a
 * square photo. Tapping the message button either closes the screen, opens MessagesDetail directly
 * when offline, or fetches every message of the viewer. parsemessages then groups those messages
 * by the other party's guid through addtothread, and startactivityformessagedisplay saves the
 * thread with this person and opens it. onPause drops any request tagged "publicprofile".
 */
package no.dalbemex.vk2014.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicProfile extends BaseDetailView {
	private String token;
	private String eventSlug;
	private Person person;
	private Me me;
	/**
	 * Guids of correspondents, in the order their first message appears in a fetch; created once
	 * in onCreate and filled by addtothread.
	 */
	private ArrayList<String> conversationGuids;
	/**
	 * Maps each correspondent's guid to a JSONArray of the messages exchanged with them, in
	 * response order; set to null at the start of each parse and rebuilt lazily by addtothread.
	 */
	private JSONObject threadkeeper;
	private JSONArray messagearray = null;
	/**
	 * One preview object per new thread, built from that thread's first message and the other
	 * party's details; created lazily and not reset between fetches.
	 */
	private JSONArray threadPreviews;
	/**
	 * Holds the first name of the correspondent whose thread was started most recently.
	 */
	private String correspondentName = "";
	private String userid;

	public PublicProfile() {
		super();
		person = null;
		messagearray = null;
	}

	@Override
	protected void onPause() {
		// Cancels a messages fetch still queued under the tag used in getMyMessages, so its
		// callbacks do not run once the screen is paused.
		ApplicationController.getInstance().cancelPendingRequests(
				"publicprofile");
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicprofile);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		

		JSONObject theperson;
		// If this load fails, person keeps the null set in the constructor.
		try {
			theperson = JSONSharedPreferences.loadJSONObject(this,
					"selectedPerson",
					"selectper");

			person = new Person(theperson);
			userid = person.getId();

		} catch (JSONException e) {
			Log.i("qnekt", "feel göra json person ");
		}

		try {
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(this,
					"me", "meinfo");

			me = new Me(mejson);
		} catch (JSONException e) {

		}
		JSONObject lastConf = null;
		try {
			lastConf = JSONSharedPreferences
					.loadJSONObject(getApplicationContext(),
							"eventlastloggedinto",
							"lastloggedinto");

		} catch (JSONException e) {
		}
		// lastConf is still null here if loading failed, and it is passed to EventItem as is.
		EventItem item = new EventItem(lastConf);
		eventSlug = item.getSlug();

		conversationGuids = new ArrayList<String>();
		try {
			JSONObject tokenobject = JSONSharedPreferences.loadJSONObject(this,
					"accesstoken",
					"access");
			// token is used only to build the messages URL in getMyMessages.
			token = tokenobject.getString("access_token");
		} catch (JSONException e) {

		}
		Button sendmessbtn = (Button) findViewById(R.id.btnsendpushmessage);
		String meguid = me.getGuid();
		// The message button works only on someone else's profile. On one's own profile it is
		// INVISIBLE rather than GONE, so it still takes up its space in the layout.
		if (meguid.equals(person.getGuid()) == false) {

			sendmessbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When SharedUtils returns 890, the button only closes this screen and no
					// thread is opened.
					if (SharedUtils
							.getWhatToDoWhenEnteringPublicProfile() == 890) {

						PublicProfile.this.finish();
					} else {

						// Online, the whole inbox is fetched and the thread is built from it.
						// Offline, MessagesDetail gets only the person's guid, id and full name,
						// with request code 22.
						if (isConnected()) {
							showLoader();
							getMyMessages();
						} else {
							// yes offline mode
							Intent intent = new Intent(
									getApplicationContext(),
									MessagesDetail.class);
							intent.putExtra("selectedguid",
									PublicProfile.this.person.getGuid());
							intent.putExtra("notmeid",
									PublicProfile.this.person.getId());
							intent.putExtra("selectedname",
									PublicProfile.this.person.getFullName());
							PublicProfile.this.startActivityForResult(intent,
									22);
						}

					}

				}
			});
		} else {
			Log.i("special", "meguid: " + meguid + " = "
					+ person.getGuid());
			sendmessbtn.setVisibility(View.INVISIBLE);
		}

		actionBar.setTitle(person.getFirstname() + " " + person.getSurname());

		TextView nameTV = (TextView) findViewById(R.id.username);
		nameTV.setText(person.getFirstname() + " " + person.getSurname());

		String jobstring = person.getIam();

		TextView worksatTV = (TextView) findViewById(R.id.worksattext);
		String compstring = person.getCompany();

		// Job line rules: if the company is null, empty or "null" and there is no title, the whole
		// block is hidden. If there is no company, or it is "null" and a title exists, only the
		// title is shown. Otherwise the title and company are joined: title "Designer" and company
		// "Studio" give "Designer <at> Studio", where <at> is the R.string.at text. jobstring must
		// be non-null, because .length() is called on it.
		if ((compstring == null || compstring.length() == 0
				|| compstring.equals("null")) && jobstring.length() == 0) {
			RelativeLayout workholder = (RelativeLayout) findViewById(R.id.worksatholder);
			workholder.setVisibility(View.GONE);
		} else if ((compstring == null || compstring.length() == 0)
				|| (compstring.equals("null") && jobstring.length() > 0)) {
			worksatTV.setText(jobstring);
		} else if (jobstring.length() > 0) {
			worksatTV.setText(jobstring + " "
					+ getResources().getString(R.string.at) + " " + compstring);
		} else {
			worksatTV.setText(compstring);
		}

		// kolla om vi har en presentation;
		TextView profileTV = (TextView) findViewById(R.id.profildescription);
		String description = person.getDescription();

		RelativeLayout presentationkeeper = (RelativeLayout) findViewById(R.id.presentataionkeeper);

		// The description block is hidden for null, the text "null" or an empty string. Otherwise
		// a newline is appended and Linkify.ALL makes web, email, phone and map text clickable.
		if (description == null || description.equals("null")
				|| description.length() == 0) {
			presentationkeeper.setVisibility(View.GONE);
		} else {
			presentationkeeper.setVisibility(View.VISIBLE);
			profileTV.setText(person.getDescription() + "\n");
			Linkify.addLinks(profileTV, Linkify.ALL);
		}

		// width is used as the image height too, so the photo area comes out square: MATCH_PARENT
		// wide and width pixels tall.
		int width = getWidth();
		NetworkImageView profPic = (NetworkImageView) findViewById(R.id.theimage);
		// Display image according to width
		if (person.getPhoto() == null || person.getPhoto().equals("")) {
			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, width));
			profPic.setBackgroundResource(R.drawable.profilebig);
			hideLoader();
			
		} else {
			if (isConnected()) {
				hideLoader();
				ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();
				profPic.setDefaultImageResId(R.drawable.profilebig);
				profPic.setErrorImageResId(R.drawable.profilebig);
				profPic.setImageUrl(person.getPhoto(), imageLoader);
				
				profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));

			} else {
				// offline: show the default picture
				hideLoader();
				Log.i("special", "nu sätter default bild offline");
					profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));
					profPic.setBackgroundResource(R.drawable.profilebig);
				

			}
		}
		// Make image height same as width
		RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);
		// Given the same square height as the photo.
		empt.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, width));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnval = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			// The Up arrow acts like the back button.
			this.onBackPressed();
			returnval = true;
			break;
		default:
			returnval = super.onOptionsItemSelected(item);
			break;
		}
		return returnval;
	}
	/**
	 * Fetches the viewer's full message list as a JSON array and caches it under
	 * "mymessages"/"mymess" before parsing it. On error the loader is hidden and the helper's
	 * message is shown. The "publicprofile" tag lets onPause cancel the request.
	 */
	private void getMyMessages() {

		String url = SharedUtils.steadyBaseUrl
				+ "me/messages?access_token=" + token;

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(
				url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						messagearray = response;
						JSONSharedPreferences.saveJSONArray(
								getApplicationContext(),
								"mymessages",
								"mymess", messagearray);

						hideLoader();
						parsemessages();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
						hideLoader();
						showErrorMessage(VolleyErrorHelper.getMessage(error,
								getApplicationContext()));

					}
				});

		// Adding request to request queue
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"publicprofile");
	}
	private void parsemessages() {
		// Each fetch brings every message, so the threads of an earlier fetch are dropped first.
		threadkeeper = null;
		// The other party is the receiver when the sender's guid is the viewer's, and the sender
		// otherwise. So a message from A to me and a message from me to A both go into thread A. A
		// message missing sender, receiver or a guid is logged and skipped.
		for (int i = 0; i < messagearray.length(); i++) {
			try {

				JSONObject messageobj = messagearray.getJSONObject(i);

				JSONObject sender = messageobj.getJSONObject("sender");

				JSONObject receiver = messageobj
						.getJSONObject("receiver");

				if (sender.getString("guid").equals(
						me.getGuid())) {
					// me is the sender
					String guid = receiver.getString("guid");
					addtothread(guid, messageobj, receiver);
				} else {

					String guid = sender.getString("guid");
					addtothread(guid, messageobj, sender);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		// Runs after the loop even when the array is empty.
		startactivityformessagedisplay();
	}
	/**
	 * A guid with no thread yet makes getJSONArray throw. That starts a new array, adds a preview
	 * and records the guid. Every message is then appended, and the array is put back under the
	 * guid.
	 */
	private void addtothread(String guid, JSONObject messageobj,
			JSONObject theNotMeObj) {

		if (threadkeeper == null) {
			threadkeeper = new JSONObject();
		}
		if (threadPreviews == null) {
			threadPreviews = new JSONArray();
		}

		JSONArray jsonarrbyguid;
		try {
			jsonarrbyguid = threadkeeper.getJSONArray(guid);

		} catch (JSONException e) {
			jsonarrbyguid = new JSONArray();

			// first message of a new thread

			JSONObject apreview = new JSONObject();

			try {

				apreview.put("text", messageobj.get("text"));
				apreview.put("sendDate", messageobj.get("sendDate"));
				// A missing field here stops the remaining preview puts, but the guid is still
				// recorded and the thread is still created.
				apreview.put("photo", theNotMeObj.get("photo"));
				correspondentName = theNotMeObj.get("firstname").toString();
				apreview.put("firstname", correspondentName);
				apreview.put("surname", theNotMeObj.get("surname"));
				apreview.put("notmeguid", theNotMeObj.get("guid"));
				threadPreviews.put(apreview);
			} catch (JSONException es) {
				es.printStackTrace();
			}
			conversationGuids.add(guid);

		}

		jsonarrbyguid.put(messageobj);
		try {
			threadkeeper.put(guid, jsonarrbyguid);
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}
	/**
	 * Saves the thread with the profile's person under "messagethread"/guid for
	 * MessagesDetail to read, then opens it. With no messages with that person, an empty array is
	 * saved.
	 */
	private void startactivityformessagedisplay() {
		
			String selectedguid = person.getGuid();
		
			JSONArray jsonarraytoship;
			// threadkeeper is still null when the fetch returned no messages, because addtothread
			// never ran.
			if (threadkeeper == null) {
				threadkeeper = new JSONObject();
			}
			try {
	
				jsonarraytoship = threadkeeper.getJSONArray(selectedguid);
	
			} catch (JSONException e) {
	
				Log.i("qnekt", "kunde inte göra jsonarray");
				jsonarraytoship = new JSONArray();
	
			}
			if (jsonarraytoship != null) {
				JSONSharedPreferences.saveJSONArray(getApplicationContext(),
						"messagethread", selectedguid,
						jsonarraytoship);
				// start message
				Intent intent = new Intent(this, MessagesDetail.class);
				intent.putExtra("selectedguid", selectedguid);

				intent.putExtra("selectedname",
						person.getFirstname() + " " + person.getSurname());
				
				// notmeid uses the id captured in onCreate, while the offline path reads
				// person.getId() directly; both come from the same Person.
				intent.putExtra("notmeid", userid);
				startActivity(intent);
	
			}
	
	
	}

}
