/*
 * Shows a speaker's public profile, built from a person JSON object that was stored before this
 * screen opened. onCreate also reads the current user, the slug of the last conference logged into
 * and the access token. It then fills in the name, the job line, the description, the photo and
 * the social links. Only the list of talks comes from the network: getSpeakerTracks needs
 * eventSlug, person and token, so they are loaded first. The response is cached and turned into
 * rows whose view ids are indexes into tracks. Tapping a row stores that talk and opens
 * ProgramDetail, and the mail button is hidden when the profile is the viewer's own.
 */
package no.dalbemex.vk2014.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.imageloader.Utils;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakerProfile extends BaseDetailView {

	private String token;
	/**
	 * The speaker being shown. Nearly every method and click listener reads its fields.
	 */
	private Person person = null;

	/**
	 * The "talks" array from the speaker response. Each talk row's view id is its index in this
	 * array.
	 */
	private JSONArray tracks;
	private String eventSlug;
	private String userid;
	private Me me;

	@Override
	protected void onDestroy() {
		// Cancels speaker requests still in flight so their callbacks do not update a closed
		// screen; a pause lets them finish. The tag must match the one used in getSpeakerTracks.
		ApplicationController.getInstance().cancelPendingRequests("publicprofile");
		super.onDestroy();
	}

	private void addIconToMenu() {
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null)
			getSupportActionBar().setIcon(icon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.speakerprofile);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		addIconToMenu();

		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		try {

			// The profile shows only what was stored under "selectedPerson"; nothing about the
			// person is fetched apart from the talks.
			JSONObject theperson = JSONSharedPreferences.loadJSONObject(this,
					"selectedPerson", "selectper");
			person = new Person(theperson);
			userid = person.getId();
		} catch (JSONException e1) {
		}
		try {
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(this, "me",
					"meinfo");
			me = new Me(mejson);

		} catch (JSONException e) {

		}

		JSONObject lastConf = null;
		try {
			// The last conference logged into supplies the slug used in the speaker URL and in the
			// cache key for the response.
			lastConf = JSONSharedPreferences.loadJSONObject(
					getApplicationContext(), "eventlastloggedinto",
					"lastloggedinto");
		} catch (JSONException e) {

		}
		EventItem ei = new EventItem(lastConf);
		eventSlug = ei.getSlug();

		try {
			JSONObject tokenobject;

			tokenobject = JSONSharedPreferences.loadJSONObject(this,
					"accesstoken", "access");
			token = tokenobject.getString("access_token");

		} catch (JSONException e) {

		}


		/* Hämta lista på talks för speakers  */

		getSpeakerTracks();

		Button sendmessbtn = (Button) findViewById(R.id.btnsendpushmessage);

		// The profile and the viewer are matched by GUID. INVISIBLE hides the mail button on your
		// own profile but keeps its space in the layout.
		if (!me.getGuid().equals(person.getGuid())) {

			sendmessbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String contact = person.getEmail();

					// An address of length 0 or 1 counts as unknown and produces an error message
					// instead of a mail intent.
					if (contact.length() > 1) {

						Intent i = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type offers email apps in the chooser. If no app can
						// handle it, ActivityNotFoundException is caught and an error is shown.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { contact });

						try {
							startActivity(Intent.createChooser(i, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							showErrorMessage(getResources().getString(
									R.string.emailclient_not_installed));
						}
					} else
						showErrorMessage(getResources().getString(
								R.string.unknown_recipient));
				}
			});
		} else {
			sendmessbtn.setVisibility(View.INVISIBLE);
		}

		actionBar.setTitle(person.getFirstname() + " " + person.getSurname());

		TextView nameTV = (TextView) findViewById(R.id.username);

		nameTV.setText(person.getFirstname() + " " + person.getSurname());

		String jobstring = person.getIam();
		TextView worksatTV = (TextView) findViewById(R.id.worksattext);
		String compstring = person.getCompany();
		// The job line is chosen as follows. If company is null or empty, the first branch hides
		// the whole holder. If company is the text "null" and there is no job, it is hidden too.
		// If company is "null" and a job exists, the job is shown alone. If both are real, both
		// are shown, e.g. "Developer" and "Acme" give "Developer", the localized "at" string, then
		// "Acme". A real company with no job shows only the company.
		if (compstring == null || compstring.length() == 0
				|| (compstring.equals("null") && jobstring.length() == 0)) {
			RelativeLayout workholder = (RelativeLayout) findViewById(R.id.worksatholder);
			workholder.setVisibility(View.GONE);
			

		} else if (compstring == null || compstring.length() == 0
				|| (compstring.equals("null") && jobstring.length() > 0)) {
			worksatTV.setText(jobstring);

		} else if (jobstring.length() > 0) {
			worksatTV.setText(jobstring + " " + getResources().getString(R.string.at)
					+ " " + compstring);

		} else {
			worksatTV.setText(compstring);
		}

		TextView profileTV = (TextView) findViewById(R.id.profildescription);

		String description = person.getDescription();
		RelativeLayout presentationkeeper = (RelativeLayout) findViewById(R.id.presentataionkeeper);
		// The literal text "null" counts as no description, just as it does for the company.
		if (description == null || description.equals("null")
				|| description.length() == 0) {
			presentationkeeper.setVisibility(View.GONE);
		} else {
			presentationkeeper.setVisibility(View.VISIBLE);
			profileTV.setText(person.getDescription() + "\n");

			// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in
			// the description into tappable links.
			Linkify.addLinks(profileTV, Linkify.ALL);

		}



		// This value becomes the height of the picture, and later of the empty view, while their
		// width fills the parent.
		int width = getWidth();

		NetworkImageView profPic = (NetworkImageView) findViewById(R.id.thespeakerimage);

		// There are three cases, and each hides the loader. With no photo URL, the placeholder is
		// set as background. Online, the shared Volley ImageLoader fetches the URL, with the
		// placeholder as both default and error image. Offline, the placeholder is shown and
		// nothing is requested.
		if (person.getPhoto() == null || person.getPhoto().equals("")) {
			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, width));
			profPic.setBackgroundResource(R.drawable.profilebig);
			hideLoader();

		} else if (isConnected()) {
			hideLoader();
			ImageLoader imageLoader = ApplicationController.getInstance()
					.getImageLoader();

			profPic.setDefaultImageResId(R.drawable.profilebig);
			profPic.setErrorImageResId(R.drawable.profilebig);
			profPic.setImageUrl(person.getPhoto(), imageLoader);

			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, width));

		} else {
			hideLoader();
			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, width));
			profPic.setBackgroundResource(R.drawable.profilebig);
		}


		setupSocialTable();

		RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);

		empt.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, width));
	}

	/**
	 * Shared by all four social rows. When offline it stops at once with an error. Otherwise it
	 * picks the link from the row's id and checks it again with Utils.isURI before opening it in a
	 * browser.
	 */
	View.OnClickListener socialBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isConnected() == false) {
				showErrorMessage(getResources().getString(
						R.string.error_you_are_in_offlinemode));
				return;
			}
			switch (v.getId()) {
			case R.id.tableItem1:
				String urlfacebook = person.getFacebookLink();

				Log.i("special", "urlfacebook " + urlfacebook);

				if (urlfacebook != null && Utils.isURI(urlfacebook)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlfacebook));
					startActivity(browserIntent);
				} else {
					showErrorMessage(getResources().getString(
							R.string.no_valid_url));

				}
				break;
			case R.id.tableItem2:
				String urllinkedin = person.getLinkedinLink();

				Log.i("special", "urllinkedin " + urllinkedin);

				if (urllinkedin != null && Utils.isURI(urllinkedin)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urllinkedin));
					startActivity(browserIntent);
				} else {
					showErrorMessage(getResources().getString(
							R.string.no_valid_url));

				}

				break;
			case R.id.tableItem3:
				String urltwitter = person.getTwitterLink();

				Log.i("special", "urltwitter " + urltwitter);

				if (urltwitter != null && Utils.isURI(urltwitter)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urltwitter));
					startActivity(browserIntent);
				} else {
					showErrorMessage(getResources().getString(
							R.string.no_valid_url));

				}
				break;
			case R.id.tableItem4:
				String urlweb = person.getWebsite();

				Log.i("special", "urlweb " + urlweb);

				if (urlweb != null && Utils.isURI(urlweb)) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(urlweb));
					startActivity(browserIntent);
				} else {
					showErrorMessage(getResources().getString(
							R.string.no_valid_url));

				}
				break;
			}

		}
	};

	/**
	 * Each row whose link is null or fails Utils.isURI is hidden and counted. Each row with a
	 * valid link gets socialBtnClick. For example, if only the website is valid, counter ends at
	 * 3, so one row and the header stay visible.
	 */
	protected void setupSocialTable() {

		RelativeLayout tableitem1 = (RelativeLayout) findViewById(R.id.tableItem1);
		RelativeLayout tableitem2 = (RelativeLayout) findViewById(R.id.tableItem2);
		RelativeLayout tableitem3 = (RelativeLayout) findViewById(R.id.tableItem3);
		RelativeLayout tableitem4 = (RelativeLayout) findViewById(R.id.tableItem4);

		String urlfacebook = person.getFacebookLink();
		String urllinkedin = person.getLinkedinLink();
		String urltwitter = person.getTwitterLink();
		String urlweb = person.getWebsite();
		int counter = 0;

		Log.i("special", "vad är  person.getFacebook() "
				+ person.getFacebookLink());
		Log.i("special", "vad är person.getLinkedIn() " + person.getLinkedinLink());
		Log.i("special", "vad är  person.getTwitter() " + person.getTwitterLink());
		Log.i("special", "vad är  person.getWeb() " + person.getWebsite());

		if (urlfacebook == null || !Utils.isURI(urlfacebook)) {

			tableitem1.setVisibility(View.GONE);
			counter++;
		} else {
			tableitem1.setOnClickListener(socialBtnClick);
		}
		if (urllinkedin == null || !Utils.isURI(urllinkedin)) {

			tableitem2.setVisibility(View.GONE);
			counter++;
		} else {
			tableitem2.setOnClickListener(socialBtnClick);
		}
		if (urltwitter == null || !Utils.isURI(urltwitter)) {

			tableitem3.setVisibility(View.GONE);
			counter++;
		} else {
			tableitem3.setOnClickListener(socialBtnClick);
		}
		if (urlweb == null || !Utils.isURI(urlweb)) {

			tableitem4.setVisibility(View.GONE);
			counter++;
		} else {
			tableitem4.setOnClickListener(socialBtnClick);
		}

		// No valid links at all: hide the header too
		if (counter == 4) {
			TextView tv = (TextView) findViewById(R.id.relatedinfoheader);

			tv.setVisibility(View.GONE);
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Up is handled like the back button.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * When offline it shows an error and opens nothing. Otherwise it reads the talk at the tapped
	 * row's index.
	 */
	View.OnClickListener btnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isConnected()) {
				// The view id is the index of the talk in tracks
				int btnid = v.getId();
				try {
					JSONObject track = tracks.getJSONObject(btnid);
					// The talk is saved before ProgramDetail starts, so it is in storage when that
					// screen opens. If the index cannot be read, nothing happens.
					JSONSharedPreferences.saveJSONObject(getApplicationContext(),
							"selectedProgram", "selectprog", track);

					Intent intent = new Intent(getApplicationContext(),
							ProgramDetail.class);
					startActivity(intent);
				} catch (JSONException e) {

				}

			} else {
				showErrorMessage(getResources().getString(
						R.string.error_you_are_in_offlinemode));
			}

		}
	};

	private void getSpeakerTracks() {
		// The path holds the conference slug and the speaker GUID, and the token goes in the query
		// string.
		String url = SharedUtils.steadyBaseUrl + "conference/" + eventSlug
				+ "/speaker/" + person.getGuid() + "?access_token=" + token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						// The cache entry is stored under a preference name of "speakerandtracks"
						// plus the slug, with the speaker GUID as key, so each conference and
						// speaker pair gets its own entry. It is saved before parsing, even when
						// there are no talks.
						JSONSharedPreferences.saveJSONObject(
								getApplicationContext(), "speakerandtracks"
										+ eventSlug, person.getGuid(), response);

						try {
							tracks = response.getJSONArray("talks");
							// With no talks the table is not built, so the talks section is not
							// made visible here.
							if (tracks.length() > 0) {

								setuptable();

							} 


						} catch (JSONException e) {

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						String errormess = VolleyErrorHelper.getMessage(error,
								getApplicationContext());
						// The offline message is recognised by comparing its text and is
						// suppressed, because the stored profile is already on screen. Any other
						// error is shown to the user.
						if (errormess.equals(getResources().getString(
								R.string.error_you_are_in_offlinemode)))
							return;

						showErrorMessage(VolleyErrorHelper.getMessage(error,
								getApplicationContext()));

					}
				});

		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"publicprofile");
	}

	private void setuptable() {

		// Builds one row per talk, each inflated from table_item_for_links and labelled with the
		// talk's "subject".
		if (tracks.length() > 0) {
			RelativeLayout trackskeeper = (RelativeLayout) findViewById(R.id.trackskeeper);

			trackskeeper.setVisibility(View.VISIBLE);

			TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
			table.setStretchAllColumns(true);

			int otherarraylength = tracks.length();
			int i = 0;

			for (i = 0; i < otherarraylength; i++) {

				JSONObject track = new JSONObject();
				try {
					track = tracks.getJSONObject(i);

					// A talk without "subject" throws and is skipped. The remaining rows keep
					// their own index as id, so btnclick still opens the right talk.
					final String title = track.getString("subject");

					TableRow row = new TableRow(getApplicationContext());

					row.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

					// inflate your custom row layout

					View item = LayoutInflater.from(this).inflate(
							R.layout.table_item_for_links, row, false);

					TextView rowtitle = (TextView) item
							.findViewById(R.id.link_text);

					rowtitle.setText(title);

					// The id is the loop index (0 to n-1), which btnclick uses to look the talk up
					// in tracks.
					item.setId(i);

					item.setOnClickListener(btnclick);

					// set your item to be the first view in the row
					row.addView(item);

					// add your new table row
					table.addView(row);

				} catch (JSONException e) {

				}

			}

			// A new layout pass is requested after all rows have been added.
			table.requestLayout();

		}

	}

}
