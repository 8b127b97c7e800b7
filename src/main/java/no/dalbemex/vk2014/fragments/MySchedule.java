/*
 * Shows the signed-in user's own schedule for the last conference as swipeable pages, one per day.
 * onCreate reads the conference, user id and access token from shared preferences. onCreateView
 * loads the cached schedule and, when online, also requests it from the server. Each load runs
 * sortmyprogramsarray, which orders talks by start time and then fetches or loads the rooms;
 * fillup then groups the talks by day, and setupadapter builds the pager. The pager adapter reads
 * the static date lists and sortedTalks filled by sortTalksArray, so they must be rebuilt before
 * an adapter is set.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.effects.DepthPageTransformer;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MySchedule extends BaseFragment{
	private JSONArray myProgramsArray;
	private JSONArray roomArray;
	private RelativeLayout noEventsView;

	/**
	 * Static, so every instance of this fragment shares them; onCreate and sortTalksArray replace
	 * them. talksDates holds the day keys used to look up sortedTalks, in page order.
	 */
	private static ArrayList<String> talksDates;
	/**
	 * Page titles, one per day, built in setupadapter from talksunconvertedDates at the same
	 * index.
	 */
	private static ArrayList<String> finishedTitleDates;

	/**
	 * The first raw start string seen for each day, parallel to talksDates; used for page titles
	 * and for choosing the opening page.
	 */
	private static ArrayList<String> talksunconvertedDates;
	private PagerAdapter mPagerAdapter;
	/**
	 * Maps each day key to the JSON array of that day's talks, as built by sortTalksArray.
	 */
	private JSONObject sortedTalks;
	private View view;
	private String slug;
	private String meGuid;
	private ViewPager mPager;
	private String token;
	private TimeZone timeZone;
	private JSONObject lastConf;
	private EventItem eventItem;
	/**
	 * The page count the adapter returns; fillup sets it to the number of day keys.
	 */
	private int NUM_PAGES;
	private boolean comingFromUpdate;
	/**
	 * The last page the user swiped to, or -1 before any selection; changeToObj restores it when
	 * the pager is rebuilt.
	 */
	private int pageselected;
	
	public MySchedule(){
		lastConf = null;
		NUM_PAGES = 0;
		comingFromUpdate = false;
		pageselected = -1;

		
	}
	

	
	/**
	 * The lists are reset here before any load. A JSONException while reading the conference or
	 * token is only printed, which leaves lastConf or token null. timeZone stays null when the
	 * event has no time zone string, and is passed on as is to DateConverter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comingFromUpdate = false;
		talksDates = new ArrayList<String>();
		finishedTitleDates = new ArrayList<String>();
		talksunconvertedDates = new ArrayList<String>();
		try {
			lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
			meGuid = loadMeGuid();
		try {
			token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			Log.i("qnekt", "fel hämta token");
			e.printStackTrace();
		}
		
		eventItem = new EventItem(lastConf);
		String timezoneString = eventItem.getTimeZone();
		if(timezoneString != null ){
			timeZone = DateConverter.getTimeZone(timezoneString);
		}
		slug = eventItem.getSlug();
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.myschemeviewpager,container,false);
		PagerTabStrip pagerTabStrip = (PagerTabStrip)view.findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.qnekt_blue));
		noEventsView = (RelativeLayout)view.findViewById(R.id.noEventsView);
		loader = (RelativeLayout)view.findViewById(R.id.loadingPanel);
		// When online, the cached copy is shown first and the server copy is requested too, so the
		// pipeline below can run twice, once for each source.
		if(isConnected()){
		try {
			myProgramsArray = JSONSharedPreferences.loadJSONArray(getActivity(), "myconferences"+meGuid, eventItem.getSlug());
			Log.i("special", "vad är sparad myprogramsarray: "+myProgramsArray);
			sortmyprogramsarray();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			getSchemeForConference();
		
		}else{
				try{	
				myProgramsArray = JSONSharedPreferences.loadJSONArray(getActivity(), "myconferences"+meGuid, eventItem.getSlug());
				sortmyprogramsarray();
					}catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return view;
	}
	
	/**
	 * Requests the user's schedule for this conference and caches the reply under the same key
	 * onCreateView reads. It then reruns the sort and the page build. On failure only the loader
	 * is hidden and an error message shown, so any pages built from the cache stay.
	 */
	private void getSchemeForConference() {
		String url = SharedUtils.steadyBaseUrl +"me/conference/"+eventItem.getSlug()+"/scheme?access_token="+token;
 		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, 
 		new Response.Listener<JSONArray>() {
    @Override
    public void onResponse(JSONArray response) {
    	myProgramsArray = response;
    		Log.i("special", "vad är hämtad myprogramsarray: "+myProgramsArray);
    		JSONSharedPreferences.saveJSONArray(getActivity(), "myconferences"+meGuid, eventItem.getSlug(), myProgramsArray);
    		sortmyprogramsarray();
     }	
}, new Response.ErrorListener() {
    @Override
    public void onErrorResponse(VolleyError error) {
		hideLoader();
    	showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
    }
});
 ApplicationController.getInstance().addToRequestQueue(jsObjRequest,"myscheme");

}
	
	
	
	@Override
	public void onDestroy() {
		// The schedule and rooms requests share the tag "myscheme", so this cancels both before
		// their callbacks can run against a destroyed fragment. A pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests("myscheme");
		super.onDestroy();
	}
	

	/**
	 * Orders myProgramsArray by start time, then gets the rooms, which are needed to label each
	 * talk, before the pages are built. An empty schedule shows noEventsView and stops here.
	 */
	private void sortmyprogramsarray() {
		Log.i("special", "i sort programsarray my");

		if(myProgramsArray.length() > 0){
			ArrayList<TalkStart> datelist = new ArrayList<TalkStart>();

			for(int i=0;i<myProgramsArray.length();i++){
				try {
					JSONObject jo = myProgramsArray.getJSONObject(i);

					 String start = jo.getString("start");
					 int schedid = jo.getInt("id");

					 TalkStart myobj = new TalkStart();
					 myobj.setDateTime(DateConverter.convertToDate(start, timeZone));
					 myobj.setId(schedid);
					 datelist.add(myobj);
			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Example: talks with id 7 at 10:00 and id 3 at 09:00 sort to [3, 7], and the loop
			// below copies the full objects in that order by matching ids. A talk whose start or
			// id fails to parse is left out of the result.
			Collections.sort(datelist);
			JSONArray newList = new JSONArray();
			for(int j=0;j<datelist.size();j++){
				int listitemid = datelist.get(j).getId();
				// Takes the first talk with the matching id, so two talks sharing an id both end
				// up as copies of the first.
				for(int k=0;k<myProgramsArray.length();k++){
					try {
						JSONObject jo = myProgramsArray.getJSONObject(k);
						int joid = jo.getInt("id");
						if(joid == listitemid){
							newList.put(jo);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			myProgramsArray = newList;
			
			
			// Offline, the rooms come from the cache saved by getRooms, and fillup runs only when
			// that load succeeds.
			if(isConnected()){
				getRooms();
			}else
			{
			try {
				roomArray = JSONSharedPreferences.loadJSONArray(getActivity(),"rooms"+meGuid, slug);
				fillup();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		
		}else{
			hideLoader();
			Log.i("special", "finns inga progarm i my programs");
			noEventsView.setVisibility(View.VISIBLE);
		}

	
	}

	
	   /**
	    * Fetches the conference rooms, caches them per user and slug, then builds the pages from
	    * the sorted schedule.
	    */
	   private void getRooms(){
			String url =SharedUtils.steadyBaseUrl+"conference/"+slug+"/rooms?access_token="+token;
			JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, 
			new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) {
			roomArray = response;
			JSONSharedPreferences.saveJSONArray(getActivity(), "rooms"+meGuid, slug, roomArray);
			fillup();
		}	
		}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			hideLoader();
			showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
		}
		});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest,"myscheme");
	   }
	   
	   /**
	    * NUM_PAGES must be set before the adapter is created, because getCount reads it. With no
	    * day groups, showzero still installs an adapter, with zero pages.
	    */
	   private void fillup(){
		   sortedTalks = sortTalksArray(myProgramsArray);
			NUM_PAGES=sortedTalks.length();
			if(sortedTalks.length() > 0){
				noEventsView.setVisibility(View.INVISIBLE);
					cleanupthosewhichisntmyfavvos();	
	
			}else
			{
				showzero();
			}
		    
	   }
		
	
	   private void cleanupthosewhichisntmyfavvos(){
		   setupadapter();
	   }
	   

	/**
	 * Titles are appended, so this relies on sortTalksArray having just emptied
	 * finishedTitleDates; that keeps each title at the same index as its page.
	 */
	private void setupadapter(){
		if(talksunconvertedDates.size() > 0){
		noEventsView.setVisibility(View.INVISIBLE);
		for(int i=0;i<talksunconvertedDates.size();i++){
			String firstdate = talksunconvertedDates.get(i);
		String weekdaynameandintformonthanddate = DateConverter.getweekdayname(firstdate, timeZone);
			finishedTitleDates.add(weekdaynameandintformonthanddate);
		}
		// A fresh adapter replaces any pager contents from an earlier load, such as the cached
		// pass that runs before the server reply.
		mPager = null;
		mPager = (ViewPager) view.findViewById(R.id.pager);
	    mPagerAdapter = new ScreenSlidePagerAdapterForMySchedule(getChildFragmentManager());
				if(mPagerAdapter != null){
					mPager.setAdapter(mPagerAdapter);
					mPager.setOffscreenPageLimit(0);
					changeToObj();
				}
		// Records the page, so a later rebuild, such as after update, reopens the same position.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				pageselected = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			
				
			}
			});
				hideLoader();

		}else{
			showzero();
			
		}

	}



	/**
	 * Shows the empty view and installs an adapter whose page count comes from NUM_PAGES, which
	 * clears pages left from an earlier load.
	 */
	private void showzero() {
				noEventsView.setVisibility(View.VISIBLE);
				mPager = null;
				mPager = (ViewPager) view.findViewById(R.id.pager);
				mPager.setPageTransformer(true, new DepthPageTransformer());
			    mPagerAdapter = new ScreenSlidePagerAdapterForMySchedule(getChildFragmentManager());
				if(mPagerAdapter != null){
					mPager.setAdapter(mPagerAdapter);
					mPager.setOffscreenPageLimit(0);
				}
				hideLoader();

				
	}

	/**
	 * Before the user has swiped, opens the day that DateConverter.closest picks from the raw
	 * start strings. After that, it returns to the remembered page by index.
	 */
	public void changeToObj() {
		if(pageselected != -1){
			mPager.setCurrentItem(pageselected,true);
		}else
		{
		int pos = DateConverter.closest(talksunconvertedDates, timeZone);
		mPager.setCurrentItem(pos,true);
		}
		
	}



	/**
	 * Called after a favourite changes on the visible page; instantiateItem returns the fragment
	 * already held for the current position. With more than one row, the tapped talk is removed
	 * from that page alone. With one row left, removing it would empty the day, so the whole
	 * schedule is reloaded and regrouped from the server, or from the cache when offline.
	 */
	public void update() {
		MyScheduleSlides theFragmentiChangedFavouritesOn = (MyScheduleSlides)mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem()); 
		int listlength = theFragmentiChangedFavouritesOn.getListView().getCount();
		if(listlength > 1){
			theFragmentiChangedFavouritesOn.updateThisList();
		}else{
			comingFromUpdate = true;
			if(isConnected()){
				showLoader();
				getSchemeForConference();
			}else{
				try{	
					myProgramsArray = JSONSharedPreferences.loadJSONArray(getActivity(), "myconferences"+meGuid, eventItem.getSlug());
					sortmyprogramsarray();
					
						}catch (JSONException e) {
						e.printStackTrace();
					}
			}
			
		}
	}
	
	/**
	 * Pairs a talk id with its parsed start so the talks can be sorted by time; compareTo orders
	 * them by dateTime, earliest first.
	 */
	public static class TalkStart implements Comparable<TalkStart> {
		private Date dateTime; 
		private int id = 0;
		public Date getDateTime() { return dateTime; } 
		public void setDateTime(Date datetime2) { dateTime = datetime2; }
		
		public void setId(int theid){
			id = theid;
		}
		
		public int getId(){
			return id;
		}

		    @Override public int compareTo(TalkStart o) {
		        return getDateTime().compareTo(o.getDateTime());
		    }
		}
	
	// Groups the talks by day and adds the room name to each talk
	private JSONObject sortTalksArray(JSONArray talksarray) {
		// The input must already be sorted by start time, because a day key is added to talksDates
		// the first time it is seen and pages follow that order. Example: talks on days A, A, B
		// give talksDates [A, B] and talksunconvertedDates [first A start, B start]. sortedTalks
		// becomes {A: [t1, t2], B: [t3]}.
		JSONObject sortedtalkstoreturn = new JSONObject();
		talksDates = new ArrayList<String>();
		finishedTitleDates = new ArrayList<String>();
		talksunconvertedDates = new ArrayList<String>();


		for(int i=0;i<talksarray.length();i++){
			String unconverteddate = null;
		   String comparedate = null;
		   JSONObject jo = null;
		   Boolean isprogramobj=false;
		try {
			jo = talksarray.getJSONObject(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(isprogramobj){
			continue;
		}else{
		try {
			String startdate = jo.getString("start");
			unconverteddate = startdate;
			comparedate = DateConverter.convertToYearMonthDate(startdate, timeZone);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		
		
		String roomid = "";
		try {
			roomid = jo.getString("roomId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// If several rooms share the id, the last one's name wins. With no match, roomname is an
		// empty string.
		String roomnametosave = "";
			for(int j =0;j<roomArray.length();j++){
				try {
					JSONObject room = roomArray.getJSONObject(j);
					
					String idtocheck = room.getString("id");
					if(idtocheck.equals(roomid)){
						roomnametosave = room.getString("name");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		
		try {
			jo.put("roomname", roomnametosave);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		JSONArray fetcheddatearr;
		try {
			// getJSONArray throws when the day key is absent, so the catch marks a new day and
			// starts its array.
			fetcheddatearr = sortedtalkstoreturn.getJSONArray(comparedate);

		}catch (JSONException e) {
			talksDates.add(comparedate);
			talksunconvertedDates.add(unconverteddate);
			fetcheddatearr= new JSONArray();
			e.printStackTrace();
		}
		
		fetcheddatearr.put(jo);
		try {
			sortedtalkstoreturn.put(comparedate, fetcheddatearr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		
		}
		}
		return sortedtalkstoreturn;
		
	}
	
	
	/**
	 * Builds one MyScheduleSlides per day from the shared lists; the page position indexes
	 * talksDates and finishedTitleDates alike.
	 */
	public class ScreenSlidePagerAdapterForMySchedule extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapterForMySchedule(FragmentManager fm) {
                super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	MyScheduleSlides frag = null;
        	
        	JSONArray talksToSend = null;

        	String datebypos = talksDates.get(position);
        	
        	try {
				talksToSend = sortedTalks.getJSONArray(datebypos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	Bundle bundle = new Bundle();

        	if(talksToSend != null){
			bundle.putString("talkstosend", talksToSend.toString());
			frag = new MyScheduleSlides();
			frag.setArguments(bundle);
        	}
  			return frag;
        }
        

        
		public CharSequence getPageTitle(int position) {
			         return finishedTitleDates.get(position);
			        }

		public int getCount(){
				return (NUM_PAGES);
		}
	}


		
	
}
