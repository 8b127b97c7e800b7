/*
 * Shows the activities of the conference the user last logged into, from cache and from the
 * server. onCreate reads the saved event and access token from JSON shared preferences and takes
 * the slug, icon and host name from the event. onActivityCreated first shows any acts cached under
 * that slug, and when online it also calls getActs, whose Volley response is cached again and
 * pushed into the list. The fragment is the static news listener from onCreate to onDestroy, which
 * cancels its "act" requests and hands news back to NewLoggedInMenu.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.GCMIntentService;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.ActAdapter;
import no.dalbemex.vk2014.interfaces.OnNewsPush;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Act extends BaseListFragment implements OnNewsPush {
	private RelativeLayout noEventsView;
	private EventItem eventItem;
	private String token, slug, icon, eventhost;
	private ActAdapter actadapter;
	/**
	 * Holds the latest acts, either the cached copy or the last server response; fillupinfo reads
	 * it, so it must be set before each call.
	 */
	private JSONArray actArray;
	/**
	 * Stays empty, as in the hub, if the saved event cannot be parsed.
	 */
	private JSONObject lastConf = new JSONObject();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("special", "nu sätter listener för act");
		// This registration is undone in onDestroy.
		GCMIntentService.setNewsListener(this);
		try {
			lastConf=JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {e.printStackTrace();}
		try {
			JSONObject tokensharedpref = JSONSharedPreferences.loadJSONObject(
					getActivity(), "accesstoken", "access");
			// If loading or the key lookup fails, token stays null and the request URL is built
			// with it anyway.
			token = tokensharedpref.getString("access_token");
		} catch (JSONException e1) {e1.printStackTrace();}

		// Built even when lastConf is still empty, so slug, icon and host come from whatever
		// EventItem yields for an empty object.
		eventItem = new EventItem(lastConf);
		slug=eventItem.getSlug();
		icon=eventItem.getIcon();
		eventhost=eventItem.getName();
	}

	/**
	 * Public refetch entry, used by onNewsReceived.
	 */
	public void update(){
		getActs();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Online, cached acts are shown at once when there are any, and getActs always runs to
		// refresh them; with an empty cache the loader stays up until the response arrives.
		if(isConnected()){
			try {
				actArray=JSONSharedPreferences.loadJSONArray(getActivity(), "acts", slug);

				Log.i("qnekt","hittade jag aactarray "+actArray);

				if(actArray.length()>0){
					Log.i("qnekt","större än 0");
					noEventsView.setVisibility(View.INVISIBLE);
					fillupinfo();
					hideLoader();
				}
			} catch (JSONException e) {
				Log.i("qnekt","fel hitta sparad actarray");
				e.printStackTrace();
			}
			getActs();
		}else{
			Log.i("qnekt","inte connected");
			try {
				actArray=JSONSharedPreferences.loadJSONArray(getActivity(), "acts", slug);

				Log.i("qnekt","hittade jag aactarray "+actArray);

				if(actArray.length()>0){
					Log.i("qnekt","större än 0");
					noEventsView.setVisibility(View.INVISIBLE);
					fillupinfo();
					hideLoader();
				}else{
					Log.i("qnekt","den är tom så visa noeventsview");
					noEventsView.setVisibility(View.VISIBLE);
					hideLoader();
				}
			} catch (JSONException e) {
				Log.i("qnekt","fel hitta sparad actarray");
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.act_fragment, container, false);
		// loader and customToast are inherited fields that hideLoader and showErrorMessage rely
		// on; onActivityCreated uses noEventsView, so this must run first, as the fragment
		// lifecycle ensures.
		loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		noEventsView=(RelativeLayout) view.findViewById(R.id.noEventsView);
		customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root));
		return view;
	}

	private void getActs() {
		// For slug "abc" this gives steadyBaseUrl + "conference/abc/activities?access_token=" +
		// token.
		String url = SharedUtils.steadyBaseUrl+ "conference/"+slug+ "/activities?access_token=" + token;
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
                         NewLoggedInMenu mainmenu=NewLoggedInMenu.getInstance();
                         mainmenu.hideNewsBox();

						actArray = response; 
						Log.i("special", "vad är actarray: " + String.valueOf(actArray));
						
						// Cached under the slug so that a later offline start shows the same list.
						JSONSharedPreferences.saveJSONArray(getActivity(), "acts", slug, actArray);

						if(actArray.length()>0){
							fillupinfo();
							noEventsView.setVisibility(View.INVISIBLE);

						}else{
							noEventsView.setVisibility(View.VISIBLE);
						}
						hideLoader();
						};}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								hideLoader();
								showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
							}
						});
		// Access the RequestQueue through your singleton class.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "act");
	}

	@Override
	public void onDestroy() {
		// Cancelling by tag keeps Volley from delivering a response to this fragment after it is
		// gone; a pause lets it finish.
		ApplicationController.getInstance().cancelPendingRequests("act");
		// News pushes go back to the hub, which registers for them too, so the static listener no
		// longer holds this fragment.
		GCMIntentService.setNewsListener(NewLoggedInMenu.getInstance());
		super.onDestroy();
	}

	/**
	 * The adapter is created once and later only given the new array; both paths are skipped while
	 * the fragment has no activity, such as a response arriving after detach.
	 */
	private void fillupinfo(){
		if(actadapter==null){
			if(getActivity()!=null){
				actadapter = new ActAdapter(getActivity(),getActivity(),actArray,eventhost,icon);
				setListAdapter(actadapter);
			}
		}else{
			if(getActivity()!=null){
				actadapter.updatearray(actArray,getActivity());
			}
		}
	}

	@Override
	public void onNewsReceived() {
		Log.i("special", "fick on news received i Act");

		// isInLayout is true only for a fragment added through a fragment tag in a layout;
		// otherwise the news goes to the main menu instead of refreshing here.
		if(this.isInLayout()){
			Log.i("special", "Act is in layout");
			update();
		}else{
			Log.i("special", "Act inte in layout kallar newloggedin");
			NewLoggedInMenu mainmenu=NewLoggedInMenu.getInstance();
			mainmenu.onNewsReceived();
		}
	}
}
