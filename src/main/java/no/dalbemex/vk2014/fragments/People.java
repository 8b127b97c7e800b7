/*
 * Lists the attendees of the conference the user last logged into, with an action-bar search box
 * that filters them by full name. onCreateView reads the cached "eventlastloggedinto" event for
 * the slug and the access token. onActivityCreated shows the cached "people" or "peoplecomplete"
 * list for that slug and, if connected, fetches the full list from the server, which is cached
 * under both keys. peopleObjArray holds the Person objects built from the latest array and feeds
 * both the adapter and the search filter. Tapping a person stores a profile JSON as
 * "selectedPerson" and opens PublicProfile; offline, a cached full profile is preferred.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.PublicProfile;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.imageloader.NewPeopleAdapter;
import no.dalbemex.vk2014.interfaces.OnMenuOpen;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class People extends BaseListFragment implements
		SearchView.OnQueryTextListener, OnMenuOpen {

	private String guid;
	private RelativeLayout noResultsView;
	private ArrayList<Person> peopleObjArray;
	private NewPeopleAdapter dataadapter;
	private String token;
	/**
	 * Set true only inside onListItemClick to ignore taps while one is handled. Each branch there,
	 * including the JSONException catches, sets it back to false.
	 */
	private boolean waitingForUserToShow = false;

	/**
	 * Cached event the user last logged into; EventItem reads the slug from it.
	 */
	private JSONObject lastConf = null;

	private SearchView searchView;
	private MenuItem searchitem;

	private String slug;

	private EventItem eventItem;
	
	@Override
	public void onPause() {
		Log.i("special", "nu on pause i people");
		// Asks the hosting activity to rebuild its options menu when this fragment pauses.
		ActivityCompat.invalidateOptionsMenu(NewLoggedInMenu.getInstance());
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.i("special", "nu on destroy i people");
		// Cancelled here, not at pause, so a list asked for before a pause still arrives.
		ApplicationController.getInstance().cancelPendingRequests("people");
		super.onDestroy();
	}

	/**
	 * Raw JSON of the last loaded list; this is what gets written to the caches.
	 */
	private JSONArray peopleArray;

	/**
	 * Replaces the list with a new one. Entries that throw JSONException are skipped, so the
	 * result can be shorter than p.
	 */
	private void setUpPeopleObjArray(JSONArray p) {

		peopleObjArray = new ArrayList<Person>();
		for (int i = 0; i < p.length(); i++) {
			try {
				Person person = new Person(p.getJSONObject(i));
				peopleObjArray.add(person);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Runs in the background: caches the full profile under "full_detail_person"/guid for the
	 * offline click path, under the guid tapped, even if another tap comes before the answer.
	 * Errors are ignored. The tag differs from "people", so onDestroy does not cancel it.
	 */
	private void getVolleyUserJustSave() {

		final String userguid = guid;
		String url = SharedUtils.steadyBaseUrl + "user/" + guid + "?access_token="
				+ token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("special", "rresponse userjustsave: " + response);

						JSONSharedPreferences.saveJSONObject(getActivity(), "full_detail_person", userguid, response);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}

				});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"peopletasksjustsave");

	}

	/**
	 * On success it rebuilds the Person list, caches the raw array under "people" and
	 * "peoplecomplete" for the slug, hides the loader and refreshes the adapter. On failure it
	 * hides the loader and shows the error text.
	 */
	private void getFullListOfPeople() {

		String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/users?access_token="
				+ token;

		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						peopleArray = response;
						
						setUpPeopleObjArray(response);

						JSONSharedPreferences.saveJSONArray(getActivity(), "people", slug, peopleArray);

						hideLoader();
						// Shows the full list, replacing any filtered view the search had shown.
						fillupcontent(peopleObjArray);

						JSONSharedPreferences.saveJSONArray(getActivity(), "peoplecomplete", slug, peopleArray);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("bgcatch", "error get peoplecomplete");
						hideLoader();
						showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
					}
				});
		
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,
				"people");

	}

	/**
	 * Filters by a case-sensitive substring of the full name and drops persons whose name is null.
	 * Example: "Ann" matches "Anna Berg" but not "anna berg"; an empty query keeps every named
	 * person, since contains("") is true. Before the first load peopleObjArray is null and nothing
	 * changes. Both paths return false, so the SearchView keeps its default handling.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		Log.i("special", "onquerytextchange: " + query);

		ArrayList<Person> newPersonList = new ArrayList<Person>();
		if (peopleObjArray != null) {
			for (Person d : peopleObjArray) {

				if (d.getFullName()!=null && d.getFullName().contains(query))
					newPersonList.add(d);
			}

			fillupcontent(newPersonList);
		} else return false;
		return false;
	}

	/**
	 * Only hides the keyboard, because onQueryTextChange has already filtered on every keystroke.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.i("special", "onQueryTextSubmit: " + query);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			inflater.inflate(R.menu.searchmenu, menu);
			
			// Registers for menu open and close events so that onMenuChanged can toggle the search
			// item.
			NewLoggedInMenu.setMenuOpenListener(this);

		// The token is read again each time the menu is built, so a newly stored token is used by
		// later requests.
		token = null;
		try {
			token = JSONSharedPreferences.loadJSONObject(getActivity(),
					"accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		searchitem = menu.findItem(R.id.action_search);

		searchView = (SearchView) MenuItemCompat
				.getActionView(searchitem);
		
	
		searchView.setOnQueryTextListener(this);
		searchView.setIconifiedByDefault(false);
		// Capitalises each typed word. Since the filter is case-sensitive, this changes which
		// names match.
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		View searchplate = searchView.findViewById(R.id.search_plate);

		if (searchplate != null) {
			Log.i("special", "searchplate inte null");
			searchplate.setBackgroundResource(R.drawable.testwhiteedittext);
		} else
			Log.i("special", "searchplate är null");

		ImageView v = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		v.setImageResource(R.drawable.ic_action_search);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.i("special", "item.getItemId() " + item.getItemId());
		switch (item.getItemId()) {
		case R.id.action_search:

			Log.i("special", "actionbar tryckt på");

			// Consumed without action; searching is driven by the query listener set above.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public void onMenuChanged(boolean isOpen) {
		
		// Hides the search item while the menu is open and shows it again when it closes.
		if (isOpen ) {
			searchitem.setVisible(false);
		}
		else searchitem.setVisible(true);
		
	}

	@Override
	public void onStop() {
		Log.i("qnekt", "ska nu hidea on stop");
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and the search box never appears.
		setHasOptionsMenu(true);

	}

	/**
	 * Shows the loader and fetches again; both callbacks hide it.
	 */
	public void update() {

		showLoader();
		getFullListOfPeople();
		
	}

	/**
	 * On the first call the adapter is built from peopleObjArray, not from theContent. Later calls
	 * pass theContent to updatearray, which may be a filtered list.
	 */
	private void fillupcontent(ArrayList<Person> theContent) {

		if (dataadapter == null) {
			dataadapter = new NewPeopleAdapter(getActivity(),getActivity(), peopleObjArray);
			setListAdapter(dataadapter);

		} else {

			dataadapter.updatearray(theContent);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (!waitingForUserToShow) {

			Person selectedPerson = (Person) dataadapter.getItem(position);

			guid = selectedPerson.getGuid();

			JSONObject mejson = null;
			try {
				// If this read throws, mejson stays null and Me is built from null.
				mejson = JSONSharedPreferences.loadJSONObject(getActivity(), "me", "meinfo");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			Me me = new Me(mejson);

			// if clicked on myself go there directly
			if (guid.equals(me.getGuid())) {


				JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", mejson);

				// The tapper's own profile gets a different PublicProfile mode value (889) from
				// other people (888).
				SharedUtils.setWhatToDoWhenEnteringPublicProfile(889);
				
				Intent intent = new Intent(getActivity(), PublicProfile.class);
				waitingForUserToShow = false;
				startActivity(intent);

			} else {

				waitingForUserToShow = true;

				if (isConnected()) {
					Log.i("qnekt", "ja är connected");
					try {
						Log.i("qnekt", "vad är guid " + guid);

						JSONObject personclickedtosave = selectedPerson
								.getJsonContent();

						// A non-empty list entry opens the profile at once. Otherwise a background
						// fetch of the full profile starts, and the profile opens with a copy of
						// the entry.
						if (personclickedtosave.length() > 0) {

							Log.i("qnekt", "hittade person sparad");

							JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", personclickedtosave);
							
							SharedUtils.setWhatToDoWhenEnteringPublicProfile(888);
							Intent intent = new Intent(getActivity(),
									PublicProfile.class);
							waitingForUserToShow = false;
							startActivity(intent);

						} else {

							// Does not wait for the response. PublicProfile starts with a copy of
							// the tapped list entry; the position may be in a filtered list.
							getVolleyUserJustSave();
							personclickedtosave = new JSONObject(selectedPerson
									.getJsonContent().toString());

							JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", personclickedtosave);
							

							SharedUtils.setWhatToDoWhenEnteringPublicProfile(888);
							SharedUtils.setIsComingFromSpeaker(false);
							
							Intent intent = new Intent(getActivity(),
									PublicProfile.class);

							waitingForUserToShow = false;
							startActivity(intent);
						}

					} catch (JSONException e) {
						Log.i("qnekt", "error");
						waitingForUserToShow = false;
						e.printStackTrace();
					}

				} else {

					try {
						Log.i("qnekt", "vad är guid " + guid);

						// Offline, the full profile saved earlier by getVolleyUserJustSave is
						// preferred; the list entry is the fallback.
						JSONObject personclickedtosave = JSONSharedPreferences.loadJSONObject(getActivity(),
						"full_detail_person", guid);

						if (personclickedtosave.length() > 0) {

							Log.i("qnekt", "hittade person sparad");
							
							JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", personclickedtosave);
							
							SharedUtils.setWhatToDoWhenEnteringPublicProfile(888);
							SharedUtils.setIsComingFromSpeaker(false);
							Intent intent = new Intent(getActivity(),
									PublicProfile.class);
							waitingForUserToShow = false;
							startActivity(intent);

						} else {

							personclickedtosave = selectedPerson
									.getJsonContent();

							JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", personclickedtosave);
							

							SharedUtils.setWhatToDoWhenEnteringPublicProfile(888);
							SharedUtils.setIsComingFromSpeaker(false);
							
							Intent intent = new Intent(getActivity(),
									PublicProfile.class);

							waitingForUserToShow = false;
							startActivity(intent);
						}

					} catch (JSONException e) {
						Log.i("qnekt", "error");
						waitingForUserToShow = false;
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Online: shows whichever cache holds data, "people" first, then "peoplecomplete", and
		// always fetches afterwards. If both caches are empty, the loader stays up until the fetch
		// answers.
		if (isConnected()) {
			
			try {
				peopleArray = JSONSharedPreferences.loadJSONArray(getActivity(), "people", slug);

				if (peopleArray.length() > 0) {
					setUpPeopleObjArray(peopleArray);
					fillupcontent(peopleObjArray);

					hideLoader();

				} else {

					// eventItem.getSlug() is where slug came from in onCreateView, so both lookups
					// use the same key.
					peopleArray = JSONSharedPreferences.loadJSONArray(getActivity(), "peoplecomplete", eventItem.getSlug());
					if (peopleArray.length() > 0) {
						setUpPeopleObjArray(peopleArray);
						fillupcontent(peopleObjArray);

						hideLoader();

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			getFullListOfPeople();

		} else {
			try {
				peopleArray = JSONSharedPreferences.loadJSONArray(getActivity(), "people", slug);

				if (peopleArray.length() > 0) {
					setUpPeopleObjArray(peopleArray);
					fillupcontent(peopleObjArray);

					hideLoader();

				} else {

					// Hidden before the second lookup, since no fetch follows while offline.
					hideLoader();

					peopleArray = JSONSharedPreferences.loadJSONArray(getActivity(), "peoplecomplete", eventItem.getSlug());
					if (peopleArray.length() > 0) {
						setUpPeopleObjArray(peopleArray);
						fillupcontent(peopleObjArray);

					} else {
						// Shown only when offline and both caches are empty.
						noResultsView.setVisibility(View.VISIBLE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.people_fragment, container, false);
		loader = (RelativeLayout) v.findViewById(R.id.loadingPanel);

		noResultsView = (RelativeLayout) v.findViewById(R.id.noEventsView);

		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) v.findViewById(R.id.toast_layout_root));

		// Loaded here because onActivityCreated runs after onCreateView and needs slug and token.
		// A failure on the first read leaves both values unset.
		try {
			lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
			token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// EventItem is built even when lastConf could not be loaded and is still null.
		eventItem = new EventItem(lastConf);
		slug = eventItem.getSlug();

		return v;

	}

}
