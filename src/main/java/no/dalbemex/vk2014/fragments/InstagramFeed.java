/*
 * Shows an Instagram feed for the last event the user logged into, paged with max_id cursors taken
 * from each response's pagination block. The first page is cached in shared preferences and shown
 * at once, then refreshed from the network when connected. Later pages are requested when
 * scrolling stops near the list's end and are appended to instagramObjects, which the adapter
 * displays. next_max_id, lastMaxidFetched and pageRequestOngoing together ensure each page is
 * requested only once and that one request at a time is in flight.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Instagram;
import no.dalbemex.vk2014.imageloader.InstagramAdapter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class InstagramFeed extends BaseListFragment implements AbsListView.OnScrollListener {
	
	private RelativeLayout noEventsView;
	private TextView noeventsText;
	private InstagramAdapter instagramAdapter;
	/**
	 * An empty event if the saved event cannot be parsed.
	 */
	private EventItem eventItem;
	/**
	 * Cursor for the next page to request; empty means the first page, which also replaces any
	 * items already shown.
	 */
	private String next_max_id = "";
	/**
	 * How many rows before the last one trigger loading the next page.
	 */
	private int threshold = 1;
	private ArrayList<Instagram> instagramObjects;
	
	private String lastMaxidFetched = "";
	/**
	 * True while a request is on its way, so scrolling that stops again before its answer does not
	 * request the same page twice.
	 */
	private boolean pageRequestOngoing = false;
	
	public InstagramFeed(){

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("special", "oncreate körs igen");
		// Each new fragment instance starts at the first page, whatever cursor an earlier instance
		// reached.
		next_max_id = "";
		try {
			JSONObject lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
			eventItem = new EventItem(lastConf);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable saved event counts as none, as in the hub, so eventItem is never null.
			eventItem = new EventItem(new JSONObject());
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i("special", "onactivity created körs igen");
		
		// Runs only while no adapter exists; once the list is built, a recreated view reuses it
		// without reloading.
		if (instagramAdapter == null){
			JSONObject cachedInstagram = new JSONObject();
			try {
				cachedInstagram = JSONSharedPreferences.loadJSONObject(getActivity(), "instagram", "instagram");
			} catch (JSONException e1) {
				// An unreadable cache stays the empty object, which holds no "data" below.
			}
			try {
				JSONArray data = cachedInstagram.getJSONArray("data");
				if (data.length() > 0){
					fillupinfo(data, next_max_id);
				} else {
					if (! isConnected()){
						showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity());
					}
				}
			} catch (JSONException e) {
				// A missing "data" array is treated like an empty cache: the error shows only when
				// there is also no network to fetch from.
				if (! isConnected()){
					showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity());
				}
			}
			
			if (isConnected()){
				getInstagramFeed();
			}
			
			
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (instagramAdapter != null && instagramAdapter.getCount() > 0){
			hideLoader();
		} 
	}
	
	private void getInstagramFeed(){
		String url = "";
		
		if (next_max_id.length() > 0){
			Log.i("special", "ja nextmaxid finns ska byta url");
			// next_max_id is appended unencoded, so its value must already be URL-safe.
			url = "http://feed-service.example/instagram/" + eventItem.getInstagram() +"?max_id="+ next_max_id;
		} else {
			url = "http://feed-service.example/instagram/" + eventItem.getInstagram();
		}
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	
		        	// Records which page this reply answers. The scroll handler compares it with
		        	// next_max_id so an answered page is not requested again.
		        	lastMaxidFetched = next_max_id;
		        	pageRequestOngoing = false;
		        	
		        	// Only the first page is cached
		        	if (next_max_id.length() == 0){
		        		hideLoader();
		        		JSONSharedPreferences.saveJSONObject(getActivity(), "instagram", "instagram", response);
		        	}
		            try {
		                JSONArray data = response.getJSONArray("data");
		                // next_max_id still holds the cursor of the page just received here, which
		                // tells fillupinfo whether to replace or append.
		                fillupinfo(data, next_max_id);
		            } catch (JSONException e) {
		            }
		            
		            try {
		            	// If the response has no pagination cursor, next_max_id keeps the value
		            	// just stored in lastMaxidFetched, so the scroll check stops requesting
		            	// further pages.
		            	next_max_id = response.getJSONObject("pagination").getString("next_max_tag_id");
						Log.i("special", "nu fixat nytt maxid: " + next_max_id);
						Log.i("special", "som inte kan vara samma som gammalt id: " + lastMaxidFetched);
					} catch (JSONException e) {
						Log.i("special", "KUNDE inte skapa nytt maxid");
					}
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	// On a failed later page, lastMaxidFetched is left unchanged, so the next idle
		        	// scroll near the end retries the same page; only first-page failures show an
		        	// error.
		        	pageRequestOngoing = false;
		        	if (next_max_id.length() == 0){
		        		hideLoader();
                        showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
		        		VolleyLog.e("Error: ", error.getMessage());
		        	}
		        	
		        }
	     });
		// Set before queuing, so a scroll stop that happens while this request runs does not send
		// another one.
		pageRequestOngoing = true;
		// Tagged so onDestroy can cancel it.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "instagram");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.act_fragment, container, false);
	    loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
	    noEventsView = (RelativeLayout) view.findViewById(R.id.noEventsView);
	    noeventsText = (TextView) view.findViewById(R.id.noeventsText);
	    noeventsText.setText(getResources().getString(R.string.emty_screen_instagram));
		customToast = inflater.inflate(R.layout.toast_layout,(ViewGroup) view.findViewById(R.id.toast_layout_root));
	    return view;
	}
	
	@Override
	public void onDestroy(){
		// A pause lets the request finish; it ends with the fragment.
		ApplicationController.getInstance().cancelPendingRequests("instagram");
	    super.onDestroy();
	}
	
	private void fillupinfo(JSONArray instagramArray, String next_max_id){
		
		// The parameter hides the field of the same name; an empty cursor rebuilds the list, so
		// the fresh first page replaces the cached one instead of duplicating it.
		if (next_max_id.length() == 0){
			instagramObjects = null;
			instagramObjects = new ArrayList<Instagram>();
		} else {
			Log.i("special", "instagramarray sjka nu fylla på med nya.");
			if (instagramObjects == null){
				instagramObjects = new ArrayList<Instagram>();
			}
			Log.i("special", "instagramarray längd innan: " + instagramObjects.size());
		}

		for (int i = 0; i < instagramArray.length(); i++) {
			try {
				// An item that fails to parse is skipped, and the rest of the page is still added.
				Instagram insta = new Instagram(instagramArray.getJSONObject(i));
				instagramObjects.add(insta);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		Log.i("special", "instagramarray längd efter: " + instagramObjects.size());
		
		Log.i("special", "instagram data array: " + instagramArray);
		
		if (instagramAdapter == null){
			// No activity means the fragment is detached; the items are kept, but no adapter is
			// created until a later call.
			if (getActivity() != null){
				int width = getWidth();
				instagramAdapter = new InstagramAdapter(getActivity(), getActivity(), instagramObjects, width);
					this.setListAdapter(instagramAdapter);
					// The scroll listener is attached only together with the first adapter, so
					// paging cannot start before the list exists.
					this.getListView().setOnScrollListener(this);
			}
			
		} else {
			if (getActivity() != null){
				// Later pages pass the whole accumulated list, not only the new items.
				instagramAdapter.updatearray(instagramObjects, getActivity(), true);
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load the next page once scrolling stops near the end of the list
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
		    // With 20 rows and threshold 1, this fires once the last visible position is 18 or
		    // more.
		    if ((getListView().getLastVisiblePosition()) >= (getListView().getCount() - 1 - threshold)) {
		        if (next_max_id.length() > 0){
		        	Log.i("special","next_max_id.length() > 0");
		        	// Requests only a cursor that has not been answered yet and only when no
		        	// request is running.
		        	if (!lastMaxidFetched.equals(next_max_id) && !pageRequestOngoing){
		        		Log.i("special","lastmaxid != nextmaxid");
		        		if (isConnected()){
				        	getInstagramFeed();		        			
		        		}
		        	} else {
		        		Log.i("special","lastmaxid == nextmaxid");
		        	}
		        }
		    }
		}
	}

}
