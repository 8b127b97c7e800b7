/*
 * Shows the comment thread of the selected program talk and lets the user post to it. onCreate
 * loads the token, user, event and selected program from JSONSharedPreferences. Online, it shows
 * any cached comments at once and then refreshes through getComments, which chains into getPeople;
 * offline, it shows only the cache. fillupcontent merges each comment into its author object, adds
 * the name and photo from the people list, and binds the result to the adapter. A successful post
 * appends a local preview instead of reloading. Every Volley request carries the "comments" tag,
 * so onDestroy cancels them all together.
 */
package no.dalbemex.vk2014.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListActivity;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.imageloader.CommentsAdapter;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comments extends BaseListActivity {
	private ListView listView;
	/**
	 * Rows currently bound to the adapter. fillupcontent rebuilds this list, and addObjectToThread
	 * appends to it.
	 */
	private JSONArray newjson;
	private CommentsAdapter ca;
	/**
	 * Stored user JSON. It is also used, and changed, as the createdBy object of local previews.
	 */
	private JSONObject mejson;
	private EditText editmess;

	private JSONArray commentsarray;
	private Me me;
	/**
	 * Slug of the selected program. It goes into the request URLs and is the cache key for its
	 * comments.
	 */
	private String talkslug = "";
	private String messageToSend;
	private TimeZone tz;
	private EventItem eventItem;
	private JSONArray peopleArray;
	private JSONObject theprogram;

	private String token;

	private AsyncTask<String, Void, String> getPeople;

	private AsyncTask<String, Void, String> sendMessage;

	private void addIconToMenu() {
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagedetail);
		listView = (ListView) findViewById(R.id.messagesDetailList);

		loader = (RelativeLayout) findViewById(R.id.loadingPanel);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.program_detail_comment_btn));

		LayoutInflater inflater = LayoutInflater.from(this);
		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		addIconToMenu();

		try {
			// The token is sent as the access_token parameter on every request. A JSONException
			// here is only logged.
			token = JSONSharedPreferences.loadJSONObject(this, "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			Log.i("qnekt", "fel hämta token");
			e.printStackTrace();
		}

		try {
			mejson = JSONSharedPreferences.loadJSONObject(this, "me", "meinfo");
			me = new Me(mejson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		JSONObject conf = null;
		try {
			conf = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		eventItem = new EventItem(conf);

		// Time zone of the event, used later to stamp local previews.
		tz = DateConverter.getTimeZone(eventItem.getTimeZone());

		try {
			theprogram = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "selectedProgram", "selectprog");
			talkslug = theprogram.getString("slug");
			// When online, cached comments are drawn right away only if some exist. Otherwise the
			// loader stays until the network chain finishes.
			if (isConnected()) {

				commentsarray = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "comments", talkslug);
				peopleArray = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "people", eventItem.getSlug());
				if (commentsarray.length() > 0) {
					hideLoader();
					fillupcontent();
				}
				getComments();
			} else {
				// When offline, the cache is shown whatever its size, even when it is empty.
				commentsarray = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "comments", talkslug);
				peopleArray = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "people", eventItem.getSlug());
				hideLoader();
				fillupcontent();
			}
		} catch (JSONException e) {
			hideLoader();
			e.printStackTrace();
		}

		editmess = (EditText) findViewById(R.id.editMessage);

		final Button send = (Button) findViewById(R.id.sendmessage);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {

					messageToSend = editmess.getText().toString();
					// Only a zero-length text is refused, so a message of a single space is still
					// sent.
					if (messageToSend.length() > 0) {
						showLoader();
						sendMessage();
					} else {

						showErrorMessage(getResources().getString(R.string.error_content_is_empty));
					}

				} else {
					showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode));
				}

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;

		switch (item.getItemId()) {
		// The action bar's up arrow behaves like the back button.
		case android.R.id.home: {
			onBackPressed();
			retValue = true;
		}
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}


	private void getComments() {

		String url = SharedUtils.steadyBaseUrl + "talk/" + talkslug + "/comments?access_token=" + token;

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				commentsarray = response;
				JSONSharedPreferences.saveJSONArray(getApplicationContext(), "comments", talkslug, commentsarray);
				// People are fetched only after the comments arrive, so fillupcontent runs with
				// both lists fresh and both cached.
				getPeople();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoader();
				showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
			}
		});

		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "comments");

	}

	@Override
	protected void onPause() {

		// Only the AsyncTask fields are cancelled here. Queued Volley requests keep running until
		// onDestroy.
		if (getPeople != null) {
			getPeople.cancel(true);
		}

		if (sendMessage != null) {
			sendMessage.cancel(true);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The comments, people and send requests all share this tag.
		ApplicationController.getInstance().cancelPendingRequests("comments");
		super.onDestroy();
	}

	private void getPeople() {

		String url = SharedUtils.steadyBaseUrl + "conference/" + eventItem.getSlug() + "/usersCompact?access_token=" + token;

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				peopleArray = response;
				JSONSharedPreferences.saveJSONArray(getApplicationContext(), "people", eventItem.getSlug(), peopleArray);
				// End of the refresh chain: the loader is hidden and the list is rebuilt from the
				// new data.
				hideLoader();
				fillupcontent();

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoader();
				showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
			}
		});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "comments");
	}

	private void sendMessage() {
		String url = SharedUtils.steadyBaseUrl + "me/talk/" + talkslug + "/comment";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_token", token);

		params.put("text", messageToSend);

		// The request is a POST carrying a JSON body with access_token and text.
		JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// Only a response object with more than one key counts as success. Otherwise
				// nothing on screen changes here.
				if (response.length() > 1) {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editmess.getWindowToken(), 0);

					hideLoader();
					// The new comment is appended locally instead of reloading the thread, and
					// then the input field is cleared.
					addObjectToThread();
					editmess.setText("");
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				hideLoader();
				showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));

			}
		});

		ApplicationController.getInstance().addToRequestQueue(req, "comments");

	}

	private void fillupcontent() {
		// The list is rebuilt from scratch on every call, so comments deleted on the server
		// disappear.
		newjson = new JSONArray();

		for (int i = 0; i < commentsarray.length(); i++) {
			JSONObject commentobj = null;
			JSONObject createdBy = null;

			boolean novalue = false;
			try {
				commentobj = commentsarray.getJSONObject(i);
				// Entries that are not objects, or that lack a createdBy object, are skipped.
				createdBy = commentobj.getJSONObject("createdBy");
			} catch (JSONException e) {
				novalue = true;
				e.printStackTrace();
			}

			if (!novalue) {
				try {
					String message = commentobj.getString("text");
					// The comment's text and createDate are copied onto its author object, so each
					// adapter row is the author carrying the comment fields.
					createdBy.put("text", message);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					createdBy.put("createDate", commentobj.get("createDate"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					String createdByGuid = createdBy.getString("guid");
					// Comments whose author guid is empty or the text "null" are left out of the
					// list.
					if (createdByGuid != null && !createdByGuid.equals("null") && createdByGuid.length() != 0) {
						JSONObject newjo = getnameandphotobyid(createdByGuid, createdBy);
						newjson.put(newjo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (ca == null) {

			ca = new CommentsAdapter(Comments.this, getApplicationContext(), newjson);

			listView.setAdapter(ca);
			// Scrolls to the last row, the newest comment. An empty list passes -1.
			listView.setSelection(ca.getCount() - 1);
		} else {
			ca.update(newjson, getApplicationContext(), true);
			listView.setSelection(ca.getCount() - 1);
		}

	}

	private JSONObject getnameandphotobyid(String theid, JSONObject theobjtoreturn) {

		// Linear search in which the first person with a matching guid wins. With no match, the
		// object comes back without name, photo or thumb.
		for (int i = 0; i < peopleArray.length(); i++) {
			JSONObject peopleobj = null;
			String personid = null;
			try {
				peopleobj = peopleArray.getJSONObject(i);
				personid = peopleobj.getString("guid");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (theid.equals(personid)) {
				String firstname = "";
				try {
					firstname = peopleobj.getString("firstname");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String surname = "";
				try {
					surname = peopleobj.getString("surname");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String photo = "";
				try {
					photo = peopleobj.getString("thumb");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					// Missing name parts become "", so a surname of "Berg" with no first name
					// gives " Berg".
					theobjtoreturn.put("name", firstname + " " + surname);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					theobjtoreturn.put("photo", photo);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					// photo and thumb both come from the person's "thumb" field. If it is absent,
					// thumb is set to "" while photo stays "".
					String thumb = peopleobj.getString("thumb");
					theobjtoreturn.put("thumb", thumb);
				} catch (JSONException e) {
					try {
						theobjtoreturn.put("thumb", "");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}

				break;
			}

		}
		return theobjtoreturn;

	}

	private void addObjectToThread() {
		JSONObject apreview = new JSONObject();

		try {
			apreview.put("text", messageToSend);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String currentDateandTime = sdf.format(new Date());

			apreview.put("createDate", currentDateandTime);
			apreview.put("photo", me.getThumb());
			apreview.put("name", me.getFirstname() + " " + me.getSurname());
			// mejson is changed in place and nested as createdBy. Every preview therefore shares
			// this same object, and later changes show in all of them.
			mejson.put("image", me.getThumb());
			apreview.put("createdBy", mejson);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String thumb = me.getThumb();

		// A thumb that is null, empty or the text "null" is stored as "" on both objects.
		if (thumb != null && !thumb.equals("null") && thumb.length() > 0) {
			try {
				mejson.put("thumb", thumb);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				apreview.put("thumb", thumb);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			try {
				mejson.put("thumb", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				apreview.put("thumb", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		try {
			apreview.put("createDate", DateConverter.now(tz));
		} catch (JSONException e) {
			Log.i("qnekt", "satte just createdate till: fel");
			e.printStackTrace();
		}

		// CREATE AN ARRAY IF IT DOES NOT EXIST
		if (newjson == null) {
			newjson = new JSONArray();
		}

		newjson.put(apreview);
		// The first post creates and binds the adapter. Later posts pass the grown list to the
		// existing adapter through fillitup.
		if (ca == null) {
			if (this != null) {
				ca = new CommentsAdapter(Comments.this, getApplicationContext(), newjson);
				listView.setAdapter(ca);
				listView.setSelection(ca.getCount() - 1);
			} else {
				finish();
			}
		} else {
			if (getApplicationContext() != null) {
				ca.fillitup(newjson, getApplicationContext(), true);
				listView.setSelection(ca.getCount() - 1);
			} else {
				finish();
			}
		}
	}
}
