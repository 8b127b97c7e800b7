/*
 * Lists the polls for the current event, keeping only polls whose start date has passed and
 * splitting them into quiz polls and ordinary polls. onCreate reads the event, its time zone, the
 * access token and the quiz flag; onActivityCreated shows the cached list and, when online,
 * fetches a fresh one with Volley. Every list load goes through fillUp, which filters pollsArray
 * in place and binds it to a PollsAdapter. A tap stores the chosen poll in JSONSharedPreferences
 * and opens the detail screen.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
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

import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.PollsDetail;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.PollsAdapter;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Polls extends BaseListFragment {
	private EventItem eventItem;
	private JSONArray pollsArray;
	/**
	 * Read from NewLoggedInMenu in onCreate; true shows only polls with talkId 1000, false only
	 * the others.
	 */
	private boolean isQuiz=false;
	private RelativeLayout noResultsView;
	private String token;
	private String slug;
	private PollsAdapter pa;
	private JSONObject lastConf=null;
	/**
	 * The event's time zone, used by fillUp to decide whether a poll's start date has passed.
	 */
	private TimeZone timeZone;
	
	public Polls(){
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			lastConf=JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		eventItem=new EventItem(lastConf);
        timeZone= DateConverter.getTimeZone(eventItem.getTimeZone());
		slug=eventItem.getSlug();
		token = null;
		try {
			token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		// Set in onCreate so onCreateView, which runs later, can already show the quiz header.
		isQuiz=NewLoggedInMenu.getInstance().getIsQuiz();

	}
	private void getPolls(){
		     String url=SharedUtils.steadyBaseUrl+"conference/" + slug + "/polls?access_token="+token;
		 
		     JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
		    		  new Response.Listener<JSONArray>() {
		 		    @Override
		 		    public void onResponse(JSONArray response) {
		 		    	pollsArray=response;
		 		    	hideLoader();
		 		    	// The empty view follows the response count here; fillUp sets it again
		 		    	// from the polls left after it drops not-yet-started ones.
		 		    	if(pollsArray.length()>0){
		 		    		noResultsView.setVisibility(View.INVISIBLE);
				 		}else{
				 		    noResultsView.setVisibility(View.VISIBLE);
				 		}
		 		    	  // The full response is cached before fillUp filters it, so the cache
		 		    	  // keeps every poll and the start-date test runs again on each load.
		 		    	  JSONSharedPreferences.saveJSONArray(getActivity(), "polls", slug, pollsArray);
		 		    	  fillUp();
		 		    }
		 		  }, new Response.ErrorListener() {
		 		    @Override
		 		    public void onErrorResponse(VolleyError error) {
		 		      hideLoader();
		 		      showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
		 		      VolleyLog.e("Error: ", error.getMessage());
		 		    }
		 		  });
	// The "polls" tag is what onDestroy cancels.
	ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "polls");
	 }
	@Override
	public void onDestroy(){
		// Cancel in-flight requests tagged "polls" so their callbacks do not run once the fragment
		// is gone; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests("polls");
		super.onDestroy();
	}
	/**
	 * Shows the loader and refetches; the loader is hidden again in either Volley callback.
	 */
	public void update(){
		showLoader();
	    getPolls();
	}
	
	private void fillUp(){
		// Example: in quiz mode, polls {talkId 1000, started}, {talkId 7, started} and {talkId
		// 1000, future} leave only the first; outside quiz mode, only the second.
		JSONArray filteredPolls=new JSONArray();
		for(int i=0; i<pollsArray.length();i++){
			try {
				JSONObject jo=pollsArray.getJSONObject(i);
				// A poll missing startDate or talkId throws here and is dropped by the empty
				// catch.
				String startdate=jo.getString("startDate");
				int talkId=jo.getInt("talkId");
				Log.i("special", "pollobj: "+jo);
				if(DateConverter.dateHasBeenPassed(startdate, timeZone)){
					if(isQuiz){
						if(talkId==1000){
							filteredPolls.put(jo);
						}
					}else{
						if(talkId!=1000){
							filteredPolls.put(jo);
						}
					}
				}
			} catch (JSONException e) {
			}				
		}
		pollsArray=null;
		// pollsArray now holds only the shown polls, so list positions in onListItemClick index it
		// directly.
		pollsArray=filteredPolls;
		noResultsView.setVisibility(pollsArray.length()>0 ? View.INVISIBLE : View.VISIBLE);
		
		// The adapter is made once; later loads only swap its array.
		if(pa==null){
			pa=new PollsAdapter(getActivity(), getActivity(), pollsArray);
			setListAdapter(pa);
		}else{
			pa.updatearray(pollsArray);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id){
		try {
			JSONObject pollclickedtosave=pollsArray.getJSONObject(position);
			// The poll is handed over through shared preferences, since the Intent carries no
			// extras.
			JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPoll", "selectpol", pollclickedtosave);
			Log.i("special","pollclickedtosave: "+pollclickedtosave);
			Intent intent = new Intent(getActivity(), PollsDetail.class);
			startActivity(intent);				
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Skips all loading when the fragment is not attached to an activity.
        if(getActivity()!=null){
        	if(isConnected()){
        		//get from cache
        	      try {
					   // Online, cached polls show at once and getPolls replaces them with the
					   // server list.
					   pollsArray=JSONSharedPreferences.loadJSONArray(getActivity(), "polls", slug);
					   if(pollsArray.length()>0){
			                   noResultsView.setVisibility(View.INVISIBLE);
			                   fillUp();
					    }
				  } catch (JSONException e) {
				  }
        	      //get from server
        	      getPolls();
        	}else{
        		  //get From Cache onlynow
        		  try {
					  // Offline, only the cache is used; with nothing cached, the empty view and
					  // an error message show.
					  pollsArray=JSONSharedPreferences.loadJSONArray(getActivity(), "polls", slug);
					  if(pollsArray.length()>0){
						  noResultsView.setVisibility(View.INVISIBLE);
				          fillUp();
					  }else{
						  noResultsView.setVisibility(View.VISIBLE);
						  showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity()); 
					  }
				   } catch (JSONException e) {
					   e.printStackTrace();
				   }
        	}       	
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.polls_fragment, container, false);
		RelativeLayout header;
		loader=(RelativeLayout)view.findViewById(R.id.loadingPanel);
		// The loader starts hidden; update shows it during a refresh.
		hideLoader();
		customToast= inflater.inflate(R.layout.toast_layout,(ViewGroup)view.findViewById(R.id.toast_layout_root));
		noResultsView=(RelativeLayout)view.findViewById(R.id.noEventsView);
		// In quiz mode an extra header block is made visible.
		if(isQuiz){
			header=(RelativeLayout)view.findViewById(R.id.informationKeeper);
			header.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
}
