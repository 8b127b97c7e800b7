/*
 * List fragment for promotions. onCreate loads the event slug and access token; onActivityCreated
 * shows the array cached under (tagForCachedContent, slug) and, when online, fetches contentUrl
 * with a Volley JsonArrayRequest. A response replaces the array, is cached and redrawn; an error
 * hides the loader and shows a toast. A click stores the chosen promotion under
 * "selectedPromotion"/"selectpro" and opens PublicPromotionProfileBase with an intent that carries
 * no extras. Subclasses set contentUrl and tagForCachedContent before onActivityCreated.
 */
package no.dalbemex.vk2014.baseclasses;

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
import com.android.volley.toolbox.JsonArrayRequest;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.PromotionAdapter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PromotionFragment extends BaseListFragment {

	protected String slug,token;
	protected JSONObject lastConf = null;
	protected String contentUrl;
	protected RelativeLayout noEventsView;
	protected JSONArray contentArray;
	protected EventItem eventItem;
	protected PromotionAdapter pa;
	protected String tagForCachedContent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try {
			lastConf = JSONSharedPreferences.loadJSONObject(this.getActivity(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		token = null;
		try {
			token = JSONSharedPreferences.loadJSONObject(this.getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If loading failed above, lastConf is still null here and EventItem receives null.
		eventItem = new EventItem(lastConf);
		slug=eventItem.getSlug();
		
	}
	
	public void update(){
		// The loader is hidden again in the response or error listener.
		showLoader();
		getContent();
	}
	
	
	protected void getContent() {
		String url = contentUrl;
		
		// GET request to contentUrl that expects a JSON array.
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				
			        new Response.Listener<JSONArray>() {

			            @Override
			            public void onResponse(JSONArray response) {
			            	Log.i("special", "response promotionfragment: "+response);
			            	contentArray = response;

			            	// Cached before drawing so the next init can show it offline.
			            	JSONSharedPreferences.saveJSONArray(PromotionFragment.this.getActivity(), tagForCachedContent, slug, contentArray);
							hideLoader();
							fillUp();
			               }
			        }, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			            	hideLoader();
			            	// VolleyErrorHelper turns the error into a message for the toast.
			            	showErrorMessage(VolleyErrorHelper.getMessage(error,getActivity()), getActivity());
			            	
			            }
			        });
		// The request is tagged so that onDestroy can cancel it.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, tagForCachedContent);	
	}
	
	
	protected void fillUp(){
		
	// Skipped when the fragment is no longer attached, for example a response arriving late.
	if(getActivity()!=null){
			
			// An existing adapter only swaps its data. The empty-state view follows every fill.
			if(pa!=null){
				pa.updatearray(contentArray);
			}else{
				pa = new PromotionAdapter(getActivity(),getActivity(), contentArray);
				setListAdapter(pa);
			}
			// An empty array shows the no-events panel over the list.
			if(contentArray.length()==0){
				noEventsView.setVisibility(View.VISIBLE);
			}else{
				noEventsView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// init runs before super so cached content is in place as the activity finishes creating.
		init();
		super.onActivityCreated(savedInstanceState);
	
	}

	
	protected void init(){

		fillContentArray(tagForCachedContent);
		if(isConnected()){
			// Cached data is shown at once and then refreshed; with an empty cache the loader
			// stays until the response.
			if(contentArray.length()>0){
				fillUp();
				hideLoader();
			}
		getContent();
		}else{
			// Offline, only the cache is shown; an empty one shows the no-events panel.
			fillUp();
			hideLoader();
		}
	}

	protected void fillContentArray(String tag){
		try {
			// On a JSON error the cache counts as empty, so init and the adapter get an array.
			contentArray = JSONSharedPreferences.loadJSONArray(PromotionFragment.this.getActivity(), tag, slug);
		
		} catch (JSONException e) {
			contentArray = new JSONArray();
		}
	}
	

	/**
	 * @param l The ListView where the click happened
	 * @param v The view that was clicked within the ListView
	 * @param position The position of the view in the list
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		try {
			// The position is used directly as an index into contentArray, so list rows must match
			// array order one to one.
			JSONObject promotionclickedtosave = contentArray.getJSONObject(position);
			JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", promotionclickedtosave);
			Intent intent = new Intent(getActivity(),PublicPromotionProfileBase.class);
			
			// Nothing is put in the intent; only the stored promotion carries the selection.
			startActivity(intent);
		} catch (JSONException e) {}
		
	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.speakers_fragment, container,false);
		loader = (RelativeLayout)view.findViewById(R.id.loadingPanel);
		customToast= inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root)); //init toasten
		noEventsView = (RelativeLayout)view.findViewById(R.id.noEventsView);
		 
		return view;
	}
		
		
	@Override
	public void onDestroy() {
		// Cancels requests under this tag so onResponse does not run once the fragment is gone.
		ApplicationController.getInstance().cancelPendingRequests(tagForCachedContent);
		super.onDestroy();
	}

}
