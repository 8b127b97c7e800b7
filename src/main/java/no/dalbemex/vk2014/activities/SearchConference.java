/*
 * Lists conference names so the user can pick one to register for, and passes a result code back
 * to the screen that opened it. onCreate reads the access token and a cached conference array from
 * JSON shared preferences and shows the cached names. When online it also fetches the list from
 * the server, caches it and redraws the list. confArray is shared by the display code and by the
 * name lookup on tap. A tapped conference is stored and RegisterEvent is started for a result. A
 * result of 3 from RegisterEvent is passed on and closes this screen.
 */
package no.dalbemex.vk2014.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Locale;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListActivity;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchConference extends BaseListActivity
		implements AdapterView.OnItemClickListener {

	static final String[] MOBILE_OS = new String[] { "Android", "iOS",
			"WindowsMobile", "Blackberry" };
	private ListView listView;
	private String token;
	private JSONArray confArray;
	/**
	 * Result code returned to the caller: 1 by default, and 3 once RegisterEvent has answered 3.
	 * onCreate, onActivityResult, onStop and onDestroy all set it as the result.
	 */
	private int finishint = 1;
	private Me me;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter holds plain name strings, so the tapped item is a conference name. The
		// parent's adapter may be filtered, and asking the parent returns the row actually shown
		// at that position.
		String name = (String) parent.getItemAtPosition(position);
		JSONObject conf = getConferenceByName(name.toLowerCase(Locale.getDefault()));
		if (conf != null) {
			// The chosen conference object is saved before RegisterEvent starts, so it is already
			// in storage when that screen opens.
			JSONSharedPreferences.saveJSONObject(this, "conftoattemptregister", "conftoattempt", conf);
			startActivityForResult(new Intent(this, RegisterEvent.class), 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 3 closes this screen, and the request code is not checked. Any other
		// result leaves the list open and finishint unchanged.
		if (resultCode == 3) {
			finishint = 3;
			setResult(finishint);
			finish();
		}

	}

	/**
	 * Linear search over confArray that returns the first entry whose lowercased name equals the
	 * given lowercased name, or null when none matches. For example, a tapped "DevCon" becomes
	 * "devcon" and matches a stored "DEVCON". An entry that cannot be read or has no "name" throws
	 * inside the loop and is skipped, and the search goes on.
	 */
	private JSONObject getConferenceByName(String name) {
		for (int i = 0; i < confArray.length(); i++) {
			try {
				JSONObject jo = confArray.getJSONObject(i);

				String namejo = jo.getString("name");
				if (namejo.toLowerCase(Locale.getDefault()).equals(name)) {
					return jo;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	private void addIconToMenu() {
		// When SharedUtils has no icon, the action bar keeps its default icon.
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null)
			getSupportActionBar().setIcon(icon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchconference);
		// Set at once, so a back or up press that finishes the screen already delivers the default.
		setResult(finishint);

		listView = (ListView) findViewById(R.id.searchConferenceList);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.searchevent_title));
		addIconToMenu();

		if (this == null)
			finish();
		else {

			listView.setOnItemClickListener(this);

			// loader and customToast are used by hideLoader and showErrorMessage. They are
			// assigned before any data is loaded, because the network callbacks call those
			// methods.
			loader = (RelativeLayout) findViewById(R.id.loadingPanel);
			LayoutInflater inflater = LayoutInflater.from(this);
			customToast = inflater.inflate(R.layout.toast_layout,
					(ViewGroup) findViewById(R.id.toast_layout_root));

			JSONObject tokenobject;
			try {
				tokenobject = JSONSharedPreferences.loadJSONObject(this,
						"accesstoken", "access");
				// The token goes into the query string of the conference request. If it cannot be
				// read, token stays null.
				token = tokenobject.getString("access_token");
			} catch (JSONException e1) {
				Log.i("qnekt", "fel hämta token");
				e1.printStackTrace();
			}
			
			JSONObject mejson;
			try {
				mejson = JSONSharedPreferences.loadJSONObject(
						getApplicationContext(), "me", "meinfo");
				me = new Me(mejson);

			} catch (JSONException e) {
				e.printStackTrace();
			}


			// Online: cached names are shown at once only if the cache is non-empty, and the
			// server is always asked as well, with the loader kept up until it answers. Offline:
			// whatever is cached is shown, even an empty list, and the loader is hidden.
			if (isConnected()) {
				try {
					confArray = JSONSharedPreferences.loadJSONArray(
							getApplicationContext(), "conferences", "conf");

					if (confArray.length() > 0) {
						hideLoader();
						fillupcontent();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				getAllConferences();
			} else {
				try {
					confArray = JSONSharedPreferences.loadJSONArray(
							getApplicationContext(), "conferences", "conf");
					hideLoader();
					fillupcontent();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	}

	private boolean optionsMenuInflated = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs every time the menu is prepared. The flag makes sure the
		// search menu is inflated only once, so its items are not added again.
		if (!optionsMenuInflated) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.searchmenu, menu);
			optionsMenuInflated = true;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		// Up behaves like back and finishes with the current finishint as the result.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		
		case R.id.action_search:
			// The search action only raises the keyboard. Typing then narrows the list through the
			// adapter's text filter.
			showKeyboard();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void getAllConferences() {

		String url = SharedUtils.steadyBaseUrl + "conferences?access_token="
				+ token;

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {

						// The fresh array replaces the cache before it is shown, so the next
						// offline start lists the same conferences.
						JSONSharedPreferences.saveJSONArray(getApplicationContext(),
								"conferences", "conf", response);

						confArray = response;
						hideLoader();
						fillupcontent();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						String theerror = VolleyErrorHelper.getMessage(error,
								getApplicationContext());
						// A timeout triggers a new attempt; a server that answers with an error is
						// not asked again.
						if (error instanceof TimeoutError) {
							showErrorMessage(getResources().getString(
									R.string.error_timeout_error_tryingagain));
							// Each retry is a new request under the same tag. The loader stays up
							// until a success or an error other than a timeout.
							getAllConferences();
						} else {
							hideLoader();
							showErrorMessage(theerror);

						}

					}
				});

		// The tag lets onDestroy cancel this request together with any retries.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"searchconference");
	}

	private void fillupcontent() {
		ArrayList<String> finalresult = new ArrayList<String>();
		for (int i = 0; i < confArray.length(); i++) {
			// Names keep the order of confArray. An entry without a "name" shows as an empty row.
			finalresult.add(confArray.optJSONObject(i).optString("name"));
		}
		// Typing while the list has focus filters it by name.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, finalresult));
		listView.setTextFilterEnabled(true);

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The keyboard request is posted to the list, so it runs after the focus change has been
		// handled. It is made every time the window regains focus, for example after returning
		// from RegisterEvent.
		if (hasFocus) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					showKeyboard();
				}
			});
		}
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The receiver ignores the outcome, so showSoftInput gives no feedback here and flag 0
			// is passed.
			ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {

				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
				}
			};

			imm.showSoftInput(listView, 0, resultReceiver);
		}
	}

	@Override
	protected void onStop() {
		// The result is set again in onStop and onDestroy; onCreate and onActivityResult set it
		// before the screen finishes.
		setResult(finishint);

		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Pending requests and retries end with the screen.
		ApplicationController.getInstance().cancelPendingRequests("searchconference");
		setResult(finishint);

		super.onDestroy();
	}

}
