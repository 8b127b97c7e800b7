/*
 * Shows an event chosen for registration and lets the user join it by entering a code. onCreate
 * reads the event JSON stored under "conftoattemptregister", fills in the name, place, dates and
 * logo, and closes the screen if nothing is stored. The register button checks the connection and
 * the code, then register posts the code. On success, uploadpushtoken posts the device's push
 * token when one is saved. finishint is the activity result: 2 by default and 3 once registration
 * has succeeded; it is set again in onStop and onDestroy.
 */
package no.dalbemex.vk2014.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterEvent extends BaseDetailView {
	
	private String eventSlug;
	private String codetosend;
	private String push_token;
	private String token;
	private String end;
	private String start;
	private String confname;
	/**
	 * Activity result code. It starts at 2 and becomes 3 after the server accepts the code.
	 */
	private int finishint;
	private String confcity;
	private String confcountry;
	private String conflocal;
	private String logotype;
	/**
	 * Blocks a second register call while one is running. It is set in register and cleared on a
	 * register error and on either push outcome. On success without a push token it stays true,
	 * but the activity finishes then.
	 */
	private boolean registerprocessongoing;
	private JSONObject conf;
	public RegisterEvent() {
		super();
		finishint = 2;
		codetosend = "";
		end = "";
		start = "";
		confname = "";
		confcity = "";
		confcountry = "";
		conflocal = "";
		registerprocessongoing = false;
	}

	private void addIconToMenu() {
		// The action bar keeps its default icon when SharedUtils has none.
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerevent);
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		LayoutInflater inflater = LayoutInflater.from(this);
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		

		addIconToMenu();
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Empty when no push token is stored; that empty string later makes register skip
		// uploadpushtoken.
		push_token = preferences.getString("push_token", "");

		try {
			JSONObject tokenobject = JSONSharedPreferences.loadJSONObject(
					getApplicationContext(), "accesstoken",
					"access");
			token = tokenobject.getString("access_token");
		} catch (JSONException e) {

			e.printStackTrace();
		}
		try {
			conf = JSONSharedPreferences.loadJSONObject(this,
					"conftoattemptregister", "conftoattempt");
		} catch (JSONException e2) {
			e2.printStackTrace();

		}
		// Each field is read in its own try, so a missing key leaves only that field at its
		// default ("" for most, null for eventSlug and logotype) while the others still load.
		if (conf != null) {
			Log.i("qnekt", "vad är conf: " + conf);
			
			try {
				eventSlug = conf.getString("slug");
			} catch (JSONException e1) {
				Log.i("qnekt", "kunde inte hitta guid");
				e1.printStackTrace();
			}
			try {
				end = conf.getString("end");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				start = conf.getString("start");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			try {
				confname = conf.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				confcity = conf.getString("city");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				conflocal = conf.getString("location");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				logotype = conf.getString("logotype");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				confcountry = conf.getString("country");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LinearLayout focusstealer = (LinearLayout) findViewById(R.id.focusstealer);
			focusstealer.setFocusableInTouchMode(true);
			focusstealer.requestFocus();
			if (isConnected()) {
			

				NetworkImageView theimage = (NetworkImageView) findViewById(R.id.theimage);

				// A logotype that is null, "null" or at most two characters long is treated as
				// absent, and no image is requested.
				if (logotype == null || logotype.length() <= 2 || logotype.equals("null")) {
					hideLoader();
				} else {
					ImageLoader imageLoader = ApplicationController.getInstance().getImageLoader();				
					theimage.setImageUrl(logotype, imageLoader);
					hideLoader();
				}
			

			} else {
				hideLoader();

			}

		} else {
			hideLoader();
			// finish() does not return, so the rest of onCreate still runs with the empty
			// defaults.
			finish();
		}
		final EditText codetextfield = (EditText) findViewById(R.id.code);

		TextView confnameTV = (TextView) findViewById(R.id.confname);

		TextView confhostTV = (TextView) findViewById(R.id.confhost);

		TextView confwhereMiddle = (TextView) findViewById(R.id.confcity);

		// The no-location text appears only when both city and country are empty. Otherwise both
		// are joined in bold with a leading space, so city "X" with no country shows " X, ".
		if (confcity.length() == 0 && confcountry.length() == 0) {
			String noloc = getResources().getString(
					R.string.register_event_detail_no_location_replace);
			confwhereMiddle.setText(noloc);
			
			
		} else {
			Spanned confcit = Html.fromHtml("<b> " + confcity + ", "
					+ confcountry + "</b>");
			confwhereMiddle.setText(confcit);
		}
		confnameTV.setText(confname);
		actionBar.setTitle(confname);
		actionBar.setSubtitle(confcity);
		 if(conflocal == null || conflocal.length() == 0 || conflocal.equals("null")){
			String noloc = getResources().getString(
					R.string.register_event_detail_no_location_replace);
		confhostTV.setText(noloc);
		}else{
		
		Spanned confloc = Html.fromHtml("<b> " + conflocal + "</b>");
		confhostTV.setText(confloc);
		 }

		TextView confdateTV = (TextView) findViewById(R.id.confdate);

		
		
		// The time zone comes from the stored "eventlastloggedinto" record. If it cannot be
		// loaded, tz stays null and is passed to DateConverter as is.
		TimeZone tz = null;
		try {
			JSONObject theconf = JSONSharedPreferences.loadJSONObject(
					getApplicationContext(),
					"eventlastloggedinto",
					"lastloggedinto");
			String tzstring = theconf.getString("timezone");
		     tz = DateConverter.getTimeZone(tzstring);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		String nicedatestart = DateConverter.convertToNicedate(start, getApplicationContext(),tz);
		String nicedateend = DateConverter.convertToNicedate(end,getApplicationContext(),tz);
		// Only the start date decides whether the range is shown; the end is shown as converted,
		// even if that is empty.
		if(nicedatestart == null || nicedatestart.length() == 0 || nicedatestart.equals("null")){
			String nodate= getResources().getString(
					R.string.register_event_detail_no_date_replace);
			confdateTV.setText(nodate);
		}else{
		Spanned startstring = Html.fromHtml("<b> " + nicedatestart + " - "
				+ nicedateend + "</b>");
		confdateTV.setText(startstring);
		}
		Button btn = (Button) findViewById(R.id.register);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isConnected()) {

					codetosend = codetextfield.getText().toString();
					// An empty code and a registration already in progress both show the
					// enter-code hint.
					if (codetosend.length() > 0 && !registerprocessongoing) {

						register();
					} else {
						showErrorMessage(getResources().getString(
								R.string.register_event_detail_enter_code_hint));
					}

				} else {
					showErrorMessage(getResources().getString(
							R.string.error_you_are_in_offlinemode));
				}

			}
		});
	}

	/**
	 * Posts {"code": codetosend} to me/conference/<slug> with the access token in the query; a
	 * JsonObjectRequest with a body is sent by Volley as POST.
	 */
	private void register() {

		showLoader();
		registerprocessongoing = true;
		
		String url = SharedUtils.steadyBaseUrl+"me/conference/" + eventSlug
				+ "?access_token="+token;
	
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("code",codetosend);
		 

		JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(
				params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// With a push token the loader stays up, and the push upload finishes the
				// activity. Without one, the result becomes 3 and the screen closes at once.
				if (push_token.length() > 0) {
					uploadpushtoken();
				} else {

					finishint = 3;
					setResult(finishint);
					finish();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Log.i("special", "registerresponse: " + error);
				hideLoader();
				String errorMessageFromHelper = VolleyErrorHelper.getMessage(
						error, getApplicationContext());
				Log.i("qnekt", "vad är errormessagefromhelper: "
						+ errorMessageFromHelper);
				// The helper's text is matched against known messages: the unauthorized one is
				// shown as a wrong-code alert, the already-exists one as already registered, and
				// any other as it is.
				if (errorMessageFromHelper.equals(getResources().getString(
						R.string.error_unauthorized_check_login_credentials))) {
					String ermsg = getResources().getString(
							R.string.register_event_wrong_code_alert);
					showErrorMessage(ermsg);
				} else if (errorMessageFromHelper.equals(getResources()
						.getString(R.string.error_user_already_exist_with_same_email))) {

					showErrorMessage(getResources().getString(
							R.string.you_are_already_registered_to_this_event));
				} else {
					showErrorMessage(errorMessageFromHelper);
				}
				// Cleared only after the error is shown, so the user can retry with another code.
				registerprocessongoing = false;
			}
		});

		ApplicationController.getInstance().addToRequestQueue(req,
				"registerevent");

	}
	/**
	 * Posts the device token for this event, with phoneType and active as the strings "0" and "1".
	 * The registration has already succeeded, so the result becomes 3 even when the upload fails.
	 */
	private void uploadpushtoken() {

	
	
		String url = SharedUtils.steadyBaseUrl+"me/conference/" + eventSlug
				+ "/push?access_token=" + token;
		

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceToken", push_token);
		params.put("phoneType", "0");
		params.put("active", "1");

		JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(
				params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("special", "pushtokenuploadresponse: " + response);

				hideLoader();
				registerprocessongoing = false;

				finishint = 3;
				setResult(finishint);
				finish();
			

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());

				hideLoader();
				showErrorMessage(VolleyErrorHelper.getMessage(error,
						getApplicationContext()));
				registerprocessongoing = false;
				finishint = 3;
				// Unlike the success path, the activity does not finish here: the error stays on
				// screen and the user leaves by back or up.
				setResult(finishint);
			}
		});

		ApplicationController.getInstance().addToRequestQueue(req,
				"registerevent");

	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnval = true;
		switch (item.getItemId()) {

		case android.R.id.home:
			this.onBackPressed();
			returnval = true;
			break;
		default:
			returnval = super.onOptionsItemSelected(item);
			break;
		}
		return returnval;
	}

	@Override
	protected void onStop() {
		// Reapplies the current finishint as the result each time the screen stops.
		this.setResult(finishint);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The tag must match the one used for both requests above.
		ApplicationController.getInstance().cancelPendingRequests(
				"registerevent");
		// Sets finishint as the result once more as the activity is destroyed.
		this.setResult(finishint);
		super.onDestroy();
	}
}
