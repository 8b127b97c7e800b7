/*
 * Shows the signed-in user's notes in a list whose header row opens the note editor. When the
 * activity is created, it shows the notes cached under "mynotes" for the user's guid, relabels
 * each one with its conference name from the cached "myconferences" array, and, if connected,
 * fetches fresh notes with the stored access token and relabels them again. notesArray is shared
 * by the network callback, the relabel step and click handling. The adapter na is created once and
 * later refreshed through updatearray. Tapping a note stores it as "selectedNote" and opens
 * CreateNote in edit mode.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.CreateNote;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.NotesAdapter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Notes extends BaseListFragment {

	/**
	 * Outlives view recreation: each method here builds it only when null, and otherwise hands it
	 * the new notesArray through updatearray.
	 */
	private NotesAdapter na;
	private String token;
	/**
	 * Latest notes, from the cache or the server. comparewithconferences adds a "title" to its
	 * objects in place, and onListItemClick indexes into it.
	 */
	private JSONArray notesArray;
	private String meGuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("special", "oncreate i ntoes");
		
		token = null;
		meGuid = loadMeGuid();
		
		try {
			// A JSONException leaves token null, so getNotes tries this read again before it
			// builds its URL.
			token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Fetches the user's notes, caches them, and shows them through the relabel step or the empty
	 * path.
	 */
	private void getNotes() {
		
		Log.i("special", "avd är token när ska hämta notes: "+(token != null));
		
		// Second chance to read the token, for when onCreate ran before a token had been saved.
		if (token==null) {
			try {
				token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Log.i("special", "avd är token nurå: "+(token != null));
		
		String url = SharedUtils.steadyBaseUrl + "me/notes?access_token=" + token;
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.i("special", "fick response getnotes: "+response);
				
				
				notesArray = response;

				// Cached under the user's guid so that the offline path in onActivityCreated can
				// show the list again.
				JSONSharedPreferences.saveJSONArray(getActivity(), "mynotes", meGuid, notesArray);
				
				// An empty answer skips the conference lookup but still goes through
				// setAdapterEmpty, so notes that were shown before are replaced.
				if (notesArray.length()>0){
					comparewithconferences();
				} else {
					setAdapterEmpty();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("special", "fick fel getnotes: "+error.getMessage());
				VolleyLog.e("Error: ", error.getMessage());
				showErrorMessage(VolleyErrorHelper.getMessage(error,
						getActivity()), getActivity());

			}
		});
		
		// The "notes" tag lets onDestroy cancel this request.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "notes");
	}

	@Override
	public void onDestroy() {
		// Cancelled here so the callbacks, which use getActivity(), do not run after the fragment
		// is gone; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests("notes");
		super.onDestroy();
	}


	/**
	 * Sets each note's "title" to its text, then overwrites it with the name of the first
	 * conference whose "id" equals the note's conferenceId. Example: note {text:"Bring slides",
	 * conferenceId:"7"} with conferences [{id:"7", name:"Dev Days"}] gets title "Dev Days"; with
	 * no match it keeps "Bring slides". A JSONException stops the loop partway, leaving later
	 * notes untitled.
	 */
	private void comparewithconferences() {
		
		try {
			JSONArray conferences = null;
			if (getActivity()!=null) {
				conferences = JSONSharedPreferences.loadJSONArray(getActivity(),
					"myconferences", meGuid);
			}

			// With no cached conferences the loop is skipped entirely, so no note gets a "title"
			// field.
			if (conferences==null || conferences.length()==0) {
				Log.i("special", "conferences var null eller längd 0 i notes skippar loopen");
			} else {

				for (int i = 0; i < notesArray.length(); i++) {

					JSONObject note = notesArray.getJSONObject(i);
					String text = note.getString("text");
					note.put("title", text);

					String conferenceid = note.getString("conferenceId");

					if (conferenceid != null && conferenceid != "null") {

						for (int j = 0; j < conferences.length(); j++) {

							JSONObject confobj = conferences.getJSONObject(j);
							String confid = confobj.getString("id");
							if (confid.equals(conferenceid)) {
								String confname = confobj.getString("name");
								note.put("title", confname);
								break;
							}

						}
					}
					

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// Outside the try, so the list still refreshes after a parse failure.
		fillUponlynotes();
		
	}

	/**
	 * Builds the adapter only when none exists and the fragment is attached; otherwise pushes
	 * notesArray into the existing adapter and redraws.
	 */
	private void fillUponlynotes() {

		if (na == null) {
			
			Log.i("special", "filuponlynotes na = =null");
			if (getActivity() != null) {
				Log.i("special", "getact inte null");
				na = new NotesAdapter(getActivity(), notesArray);
				
				setListAdapter(na);
			} else Log.i("special", "fillUponlynotes getact var null");
		} else {
			Log.i("special", "ska uppdatera ochnotifsetchanged");
			na.updatearray(notesArray);
			na.notifyDataSetChanged();
		}

	}

	/**
	 * Same steps as fillUponlynotes, used when the server returns no notes.
	 */
	private void setAdapterEmpty() {
		
		if (na == null) {
			
			if (getActivity() != null) {
				
				na = new NotesAdapter(getActivity(), notesArray);
				
				setListAdapter(na);
			} 
		} else {

			na.updatearray(notesArray);
			na.notifyDataSetChanged();
		}
		
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		try {
			
			// position 0 is the header view
			JSONObject noteclickedtosave = notesArray.getJSONObject(position-1);

			// Stored for CreateNote to read under "selectedNote"/"selectno" once it opens with
			// isedit true.
			JSONSharedPreferences.saveJSONObject(getActivity(), "selectedNote", "selectno", noteclickedtosave);

			Intent intent = new Intent(getActivity(), CreateNote.class);

			intent.putExtra("isedit", true);

			startActivityForResult(intent, 2);

		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("qnekt", "onActivityCreated i ntoes");

		LayoutInflater li = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated on every call because a freshly created ListView has no header yet.
		View headerView = li.inflate(R.layout.notesheader, null, false);
		
		if (na==null) {
			
			ListView lv = getListView();
			Log.i("special", "notes get listview: "+lv);
			JSONArray tempArray = new JSONArray();
			
			Log.i("special", "getactivity = " + getActivity());
			if (getActivity() != null) {
				na = new NotesAdapter(getActivity(),
						tempArray);
				// The header is added before setListAdapter, since older ListView versions reject
				// addHeaderView once an adapter is set.
				lv.addHeaderView(headerView);
				setListAdapter(na);
			} else {
				Log.i("special", "getactivity = null vad göra då? testar");
				// Fallback context for when the fragment is not attached.
				na = new NotesAdapter(NewLoggedInMenu.getInstance(),
						tempArray);
				lv.addHeaderView(headerView);
				setListAdapter(na);
			}
		} else {
			Log.i("special", "na var null");
			// The list of a new view already holds the surviving adapter, so it is taken off while
			// the header is added and then set again.
			ListView lv = getListView();
			lv.setAdapter(null);
			lv.addHeaderView(headerView);
			setListAdapter(na);
		}

		RelativeLayout newnotebtn = (RelativeLayout) headerView.findViewById(R.id.topholder);
		newnotebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View whichButton) {

					Intent intent = new Intent(getActivity(), CreateNote.class);
					
					intent.putExtra("isedit", false);

					startActivityForResult(intent, 2);

			}
		});

		// Online, the cache is shown first and the server is then always asked. Offline, only the
		// cache is shown, and an error message appears if it is empty.
		if (isConnected()) {
			Log.i("special", "ja jag är connected ska get notes");
			try {
				notesArray = JSONSharedPreferences.loadJSONArray(getActivity(), "mynotes", meGuid);
				if (notesArray.length() > 0) {
					
					comparewithconferences();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			getNotes();

		} else {
			
			try {
				notesArray = JSONSharedPreferences.loadJSONArray(getActivity(), "mynotes", meGuid);
				if (notesArray.length() > 0) {
					comparewithconferences();

				} else {
					showErrorMessage(getResources()
							.getString(R.string.error_no_cached_info_for_object), getActivity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i("special", "jadu oncreateview i ntoes");

		// Reuses the people layout. The loader is hidden at once, since nothing in this class
		// shows it.
		View v = inflater.inflate(R.layout.people_fragment, container, false);
		loader = (RelativeLayout) v.findViewById(R.id.loadingPanel);
		hideLoader();
		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) v.findViewById(R.id.toast_layout_root));

		return v;
	}
	
	/**
	 * Public refresh entry that asks the server again, for example after a note was created or
	 * edited.
	 */
	public void update() {
		
		getNotes();
		
	}
	
}
