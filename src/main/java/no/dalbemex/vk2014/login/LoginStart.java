/*
 * Every route out of this screen ends in NewLoggedInMenu, started with request code 333. Sign-up
 * only gathers the names and photo URI and hands them to EmailLoginDone for a result. Sign-in
 * chains requestToken into loadMe, so "me" is fetched with the token from the first reply. Both
 * requests share one error listener that clears the loader and shows a message. onActivityResult
 * reads the returned result codes either to fill in an email for signing in or to close this
 * screen.
 */
package no.dalbemex.vk2014.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.MainBaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start. A stored login opens the hub; otherwise it takes the first step of sign-up
 * (name and an optional photo, handed to EmailLoginDone) or signs in an existing account the way
 * EmailLoginDone does: a token with Basic auth, then "me".
 */
public class LoginStart extends MainBaseDetailView {
	/**
	 * onActivityResult matches a picked photo by PICK_PHOTO, while its other branches check only
	 * the result code.
	 */
	private static final int SIGN_UP = 1;
	private static final int PICK_PHOTO = 5;
	private EditText emailtext;
	private EditText passwordtext;
	private Button photobutton;
	/**
	 * Stays "" until a photo is picked, so sign-up then passes an empty imageuri extra.
	 */
	private String imageuri = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginstart);
		getSupportActionBar().setTitle(R.string.login_title);
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		customToast = getLayoutInflater().inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		final EditText firstname = (EditText) findViewById(R.id.editFirstname);
		final EditText lastname = (EditText) findViewById(R.id.editLastname);
		emailtext = (EditText) findViewById(R.id.editLoginEmail);
		passwordtext = (EditText) findViewById(R.id.editLoginPassword);
		photobutton = (Button) findViewById(R.id.btnpickphoto);
		photobutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_GET_CONTENT with an image type lets any app that offers images return a
				// URI, which onActivityResult reads back.
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, PICK_PHOTO);
			}
		});
		findViewById(R.id.btnsignup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginStart.this, EmailLoginDone.class);
				intent.putExtra("firstname", firstname.getText().toString());
				intent.putExtra("lastname", lastname.getText().toString());
				intent.putExtra("imageuri", imageuri);
				// Started for a result so EmailLoginDone can send back 334, which either closes
				// this screen or asks for signing in with an existing email.
				startActivityForResult(intent, SIGN_UP);
			}
		});
		findViewById(R.id.btnsignin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The loader is hidden only in loadMe's success or in errorListener.
				showLoader();
				requestToken(emailtext.getText().toString(), passwordtext.getText().toString());
			}
		});

		// loadJSONObject gives an empty object for an entry never saved, so optString yields ""
		// and a first start stays on this screen.
		try {
			JSONObject status = JSONSharedPreferences.loadJSONObject(this, "loggedinstatus", "loggedin");
			if (status.optString("loggedin").equals("true"))
				startActivityForResult(new Intent(this, NewLoggedInMenu.class), 333);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void requestToken(final String email, final String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "client_credentials");
		params.put("client_id", "CLIENT_ID_PLACEHOLDER");
		// The grant type and client id go in the JSON body, and the user's email and password go
		// in the header built by getHeaders.
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, SharedUtils.steadyBaseUrl + "trusted/token",
				new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The whole token reply is stored under "accesstoken"/"access", where
					// getGenerics reads access_token from.
					JSONSharedPreferences.saveJSONObject(getApplicationContext(), "accesstoken", "access", response);
					JSONObject loggedin = new JSONObject();
					loggedin.put("loggedin", "true");
					JSONSharedPreferences.saveJSONObject(getApplicationContext(), "loggedinstatus", "loggedin", loggedin);
					// getString throws when the reply has no access_token, and the catch only
					// prints it, so loadMe is not called.
					loadMe(response.getString("access_token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				String source = email + ":" + password;
				// For "user" and "pw" the text "user:pw" is Base64 encoded from its
				// default-charset bytes; NO_WRAP keeps the header value on one line.
				headers.put("Authorization", "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP));
				return headers;
			}
		};
		ApplicationController.getInstance().addToRequestQueue(req, "loginstart");
	}

	private void loadMe(String token) {
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, SharedUtils.steadyBaseUrl + "me?access_token=" + token,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The profile is saved before the hub is started, so it is stored by the time the
				// hub opens.
				JSONSharedPreferences.saveJSONObject(getApplicationContext(), "me", "meinfo", response);
				hideLoader();
				startActivityForResult(new Intent(LoginStart.this, NewLoggedInMenu.class), 333);
			}
		}, errorListener);
		ApplicationController.getInstance().addToRequestQueue(req, "loginstart");
	}

	/**
	 * VolleyErrorHelper picks the text: 401 or 403 gives the credentials message, and a network
	 * error with no response gives the offline one.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			hideLoader();
			showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick fails the RESULT_OK check, and data and its URI are checked before
		// being read.
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			imageuri = data.getData().toString();
			photobutton.setText(R.string.login_photo_chosen);
		} else if (resultCode == 334 && SharedUtils.getshouldloginwithanemail()) {
			// "Log in instead": the email that already has an account is filled in for signing in.
			SharedUtils.setshouldloginwithanemail(false);
			emailtext.setText(SharedUtils.getemailthatshouldbeloggedinwith());
			passwordtext.requestFocus();
		} else if (resultCode == 334 || resultCode == 333) {
			finish();
		}
	}
}
