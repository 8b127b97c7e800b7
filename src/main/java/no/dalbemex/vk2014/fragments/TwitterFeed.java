/*
 * Shows a paged tweet feed for the Twitter name of the last event logged into, fetched with Volley
 * from a proxy URL. onActivityCreated first shows any cached first page, then requests the first
 * page when connected. Each answer replaces the list (first page) or appends to it (later pages)
 * and stores the next page's id. Stopping a scroll near the end of the list requests that page.
 * next_max_id, lastMaxidFetched and pageRequestOngoing together make sure each page is requested
 * only once.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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
import no.dalbemex.vk2014.eventobjects.Tweet;
import no.dalbemex.vk2014.imageloader.TwitterAdapter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class TwitterFeed extends BaseListFragment implements AbsListView.OnScrollListener {

	private TwitterAdapter twitterAdapter;
	/**
	 * Empty means the next request is for the first page. Otherwise it holds
	 * search_metadata.next_results, appended unchanged to the URL.
	 */
	private String next_max_id = "";
	/**
	 * Rows from the end at which the next page is requested.
	 */
	private int threshold = 4;
	private RelativeLayout footerView;
	/**
	 * Id of the page last answered. It stops scrolling from requesting an answered page again.
	 */
	private String lastMaxidFetched = "";
	/**
	 * True while a request is on its way, so scrolling that stops again before its answer does not
	 * request the same page twice.
	 */
	private boolean pageRequestOngoing = false;
	/**
	 * Replaced on a first-page answer, appended to on later pages, and handed to the adapter each
	 * time.
	 */
	private ArrayList<Tweet> tweetObjArray;
	private EventItem eventItem;
	private RelativeLayout noEventsView;
	private TextView noeventsText;

	public TwitterFeed() {
		
		}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		next_max_id = "";
		JSONObject lastConf;
		try {
			// The event's Twitter name, used in every request URL, comes from the event saved
			// under "eventlastloggedinto".
			lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto","lastloggedinto");
			eventItem = new EventItem(lastConf);
		} catch (JSONException e) {
			e.printStackTrace();
			// An unreadable saved event counts as none, as in the hub, so eventItem is never null.
			eventItem = new EventItem(new JSONObject());
		}
	}

	public void update(){
		
	}
		
	
	@Override
	public void onResume() {
		// Rows already shown mean no loader is needed on return.
		if(twitterAdapter!= null && twitterAdapter.getCount()>0){
			hideLoader();
		} 
		
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only while no adapter exists, so an adapter already built keeps its rows.
		if (twitterAdapter == null) {
			// lookingForCachedObjects
			JSONArray statuses = new JSONArray();
			try {
				// Throws when nothing is cached or the cache has no "statuses", and the catch
				// treats this as an empty cache.
				statuses = JSONSharedPreferences.loadJSONObject(
						getActivity(), "twitter", "twitter").getJSONArray(
						"statuses");
				if (statuses.length() > 0) {
					hideLoader();
					// next_max_id is still empty here, so the cached tweets replace the list.
					parseTweets(statuses,next_max_id);
				} else if(!isConnected()){
					showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity());
				}
			} catch (JSONException e) {
				if(!isConnected()){
					showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity());
				}
			}
			// The request runs even when cached tweets are shown, and its first-page answer
			// replaces them.
			if (isConnected()) {
				getTwitterFeed();
			} 
		}
	}



	private void getTwitterFeed() {
		String url = "";
		if (next_max_id.length() > 0) {
			Log.i("special", "ja nextmaxid finns ska byta url");
			url = "http://social-proxy.example/twitter/"+ eventItem.getTwitter()+next_max_id;
		} else {
			url = "http://social-proxy.example/twitter/"+ eventItem.getTwitter();
		}
		Log.i("special", "url = "+ url);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Log.i("special", "twitterresponse: "+response); 
						pageRequestOngoing = false;
						// Records the page just answered before next_max_id moves on at the end of
						// this method. If "next_results" is missing, next_max_id stays equal to
						// this value, so onScrollStateChanged stops paging.
						lastMaxidFetched = next_max_id;
						// Only the first page is cached, and later pages are never saved.
						if(next_max_id.length() == 0){
							// hide number 1 loader (the big one when no information)
							// save object to offline JSONObject
							hideLoader();
							JSONSharedPreferences
									.saveJSONObject(getActivity(), "twitter",
											"twitter", response);
						} else {
							// hide number 2 loader (the one on footer)
							if(footerView != null){
								footerView.setVisibility(View.GONE);
							}

						}
						
						try {
							JSONArray statuses = response.getJSONArray("statuses");
							// Parsed before next_max_id changes, so parseTweets still sees this
							// page's id and knows whether to replace or append.
							parseTweets(statuses,next_max_id);
						} catch (JSONException e) {
							
						}
						
						try {
							JSONObject searchMetadata = response.getJSONObject("search_metadata");
							next_max_id = searchMetadata.getString("next_results");
						} catch (JSONException e) {
							Log.i("special", "KUNDE inte skapa nytt maxid");
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("special", "nya twitter fel ");
						pageRequestOngoing = false;
						// A failed later page only hides the footer. Both ids stay unchanged, so
						// the next idle scroll near the end retries it.
						if(next_max_id.length() == 0){
							// hide number 1 loader (the big one when no information)
							hideLoader();
							showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
							VolleyLog.e("Error: ", error.getMessage()); 
						} else {
							// hide number 2 loader (the one on footer)
							if(footerView != null){
								footerView.setVisibility(View.GONE);
							}
						}
					}
				});
		// Set before queueing and cleared in both listeners, so a second request cannot start
		// while one is pending.
		pageRequestOngoing = true;
		// The "twitter" tag lets onDestroy cancel this request.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "twitter");
	}
	


	
	
	private void parseTweets(JSONArray statuses, String maxId){
		
		// An empty id means a first page, so earlier tweets are discarded.
		if(maxId.length() ==  0){
			tweetObjArray = null;
			tweetObjArray = new ArrayList<Tweet>();
		} else {
			Log.i("special", "instagramarray sjka nu fylla på med nya.");
			if (tweetObjArray == null) {
				tweetObjArray = new ArrayList<Tweet>();
			}
			Log.i("special", "instagramarray längd innan: "+tweetObjArray.size());
		}
		
		for (int j = 0; j < statuses.length(); j++) {
			Tweet status = null;
			try {
				JSONObject statusJson = statuses.getJSONObject(j);
				 status = new Tweet(statusJson);
			} catch (JSONException e) {
				
			}
			// Statuses that fail to parse are skipped, not added as gaps.
			if (status != null) {
				tweetObjArray.add(status);
			}
		}
		fillupinfo(tweetObjArray);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.act_fragment, container, false);
		loader = (RelativeLayout)view.findViewById(R.id.loadingPanel);
		noEventsView = (RelativeLayout)view.findViewById(R.id.noEventsView);
		noeventsText  =(TextView)view.findViewById(R.id.noeventsText);
		noeventsText.setText(getResources().getString(R.string.emty_screen_instagram));
		
		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root));

		return view;
	}
	
	@Override
	public void onDestroy() {
		
		// A pause lets the request finish; it ends with the fragment.
		ApplicationController.getInstance().cancelPendingRequests("twitter");
		super.onDestroy();
	}

	private void fillupinfo(ArrayList<Tweet> twitterArray){
		// The first call builds the adapter, the footer and the scroll listener, and later calls
		// only pass the grown list to the adapter.
		if(twitterAdapter == null){
			// Null once the fragment is detached, so an answer arriving after that is dropped.
			if(getActivity()!=null){
				twitterAdapter = new TwitterAdapter(getActivity(),getActivity(), twitterArray);
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View mrFoot = inflater.inflate(R.layout.infinity_list_footer, null, false);
				footerView = (RelativeLayout) mrFoot.findViewById(R.id.footerView);
				// The footer is added before setListAdapter, as ListView on older Android versions
				// requires.
				getListView().addFooterView(mrFoot);
				setListAdapter(twitterAdapter); 
				getListView().setOnScrollListener(this);
			}
		} else {
			if(getActivity() != null){
				twitterAdapter.updatearray(twitterArray, getActivity());
			}
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == SCROLL_STATE_IDLE){
			Log.i("special","SCROLL_STATE_IDLE");
			// getCount includes the footer row. Example: 30 tweets give a count of 31, so a last
			// visible position of 26 or more triggers paging.
			if(getListView().getLastVisiblePosition() >= getListView().getCount() -1 - threshold){	
				Log.i("special","getListView().getLastVisiblePosition() >= getListView().getCount() -1 - threshold");
				if(next_max_id.length() > 0){
					Log.i("special","next_max_id.length() > 0");
					if(!lastMaxidFetched.equals(next_max_id) && !pageRequestOngoing){
						Log.i("special","lastmaxid != nextmaxid");
						if(isConnected()){
							// footerView is set in fillupinfo, the same place this listener is
							// registered, so it exists whenever this runs.
							footerView.setVisibility(View.VISIBLE);
							getTwitterFeed();
						}
					} else {
						Log.i("special","lastmaxid == nextmaxid");
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

}
