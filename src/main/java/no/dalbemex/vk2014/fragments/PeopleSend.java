/*
 * Shows a two-step picker that sends the user's location as a message: first a list of rooms for
 * the current event, then a list of people, and tapping a person sends the chosen room to them.
 * onCreateView and onCreate load the event, access token and own profile from
 * JSONSharedPreferences; onActivityCreated then takes rooms from cache or from
 * BackgroundCacheSingleItems, whose result comes back through onTaskCompleted.
 * continueAfterRoomIsFetched shows cached people and, when online, refreshes them with a Volley
 * request. roomIsChosen decides whether list clicks and search text act on rooms or on people.
 * Sending goes through a confirm dialog and a POST whose outcome returns to onTaskCompleted or
 * onTaskError as "post_message".
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.BackgroundCacheSingleItems;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.imageloader.NewPeopleAdapter;
import no.dalbemex.vk2014.imageloader.NewRoomAdapter;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;
import no.dalbemex.vk2014.interfaces.OnTaskError;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class PeopleSend extends BaseListFragment implements SearchView.OnQueryTextListener, OnTaskCompleted, OnTaskError{

	/**
	 * People adapter, built once from peopleObjArray; later people lists, including search
	 * results, are pushed into it with updatearray.
	 */
	private NewPeopleAdapter dataadapter; 
	/**
	 * Room adapter; room search swaps its rows, so row positions refer to the filtered rooms.
	 */
	private NewRoomAdapter roomadapter; 
	private SearchView searchView; 
	private JSONObject lastConf=null;
	private Me me;
	private TextView title;
	/**
	 * Room objects, each read for its "name" when searching; set in onActivityCreated from cache
	 * or in onTaskCompleted from the server.
	 */
	private JSONArray rooms;
	private JSONArray peopleArray;
	private RelativeLayout noResultsView;
	/**
	 * Rebuilt from scratch by every setUpPeopleObjArray call, so it always mirrors the last people
	 * JSON loaded.
	 */
	private ArrayList<Person> peopleObjArray;
	private EventItem eventItem;
	private BackgroundCacheSingleItems bc;
	private String token;
	private String slug;
	private String guid;
	/**
	 * Text of the picked room; it becomes the body of the location message.
	 */
	private String roomChosen="";
	/**
	 * False while the list shows rooms, true once a room is tapped; nothing in this class sets it
	 * back to false.
	 */
	private boolean roomIsChosen=false;;
	
	/**
	 * Android recreates fragments through a public no-argument constructor, so this one must stay.
	 */
	public PeopleSend(){};
	
	@Override
	public void onPause(){
		// Asks the activity to rebuild its options menu when this fragment leaves the front.
		ActivityCompat.invalidateOptionsMenu(NewLoggedInMenu.getInstance());
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		// Cancel in-flight requests tagged "people" (the tag used in getFullListOfPeople) so their
		// callbacks do not run once the fragment is gone; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests("people");
		super.onDestroy();
	}
	
	/**
	 * A row that fails to become a Person is logged and skipped, so the list can be shorter than
	 * the JSON array.
	 */
	private void setUpPeopleObjArray(JSONArray jsonarray){
		peopleObjArray=new ArrayList<Person>();
		for(int i=0; i<jsonarray.length();i++){
			try {
				Person person=new Person(jsonarray.getJSONObject(i));
				peopleObjArray.add(person);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void getFullListOfPeople(){
	     // The access token travels as a query parameter; slug selects the event whose users are
	     // listed.
	     String url=SharedUtils.steadyBaseUrl+"conference/" + slug + "/users?access_token="+token;
	     
	     JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
	    		 new Response.Listener<JSONArray>() {
	 		    @Override
	 		    public void onResponse(JSONArray response) {
					peopleArray=response;
					setUpPeopleObjArray(peopleArray);
					// The same response is cached under both "people" and "peoplecomplete" for
					// this slug; continueAfterRoomIsFetched reads the first and falls back to the
					// second.
					JSONSharedPreferences.saveJSONArray(getActivity(), "people", slug, peopleArray);
					hideLoader();
					fillupcontent(peopleObjArray);
					JSONSharedPreferences.saveJSONArray(getActivity(), "peoplecomplete", slug, peopleArray);
					
	 		    }
	 		  }, new Response.ErrorListener() {
	 		    @Override
	 		    public void onErrorResponse(VolleyError error) {
	 		      Log.i("bgcatch","error get peoplecomplete");
	 		      hideLoader();
	 		      showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()),getActivity());
	 		    }
	 		  });
		 // The "people" tag is what onDestroy cancels.
		 ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "people");
	}
	 
	@Override 
	public boolean onQueryTextChange(String query) 
	{ 
		// Matching is a case-sensitive substring test: "Ann" keeps "Anna Berg" but "ann" does not,
		// and an empty query keeps everyone.
		if(roomIsChosen && peopleObjArray!=null){
			//filter the loaded people by name
			ArrayList<Person> newPersonList=new ArrayList<Person>();
			for(Person d : peopleObjArray){
				if(d.getFullName()!=null && d.getFullName().contains(query))newPersonList.add(d);
			}
			fillupcontent(newPersonList);
			return false;

		}
		// Before a room is picked, the same text filters rooms by "name"; a room without a name
		// throws and is silently left out.
		if(rooms!=null){
			JSONArray newRoomArray=new JSONArray();
			for(int i=0; i<rooms.length();i++){
				try {
					JSONObject jo = rooms.getJSONObject(i);
					String title=jo.getString("name");
					if(title!=null && title.contains(query)){
						newRoomArray.put(jo);
					}
				} catch (JSONException e) {
				}
			}
			fillUpRoomList(newRoomArray);
		return false; 
		}
		// Every branch returns false, leaving the SearchView to its default handling of the
		// change.
		return false;
	} 
	
	@Override 
	public boolean onQueryTextSubmit(String query)
	{ 
		// Submitting only hides the keyboard, since filtering already happened on each text
		// change.
		hideKeyboard();
		return false; 
	} 

	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{ 
		inflater.inflate(R.menu.searchmenu, menu); 
		//build token
		token=null;
		try {
			token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		MenuItem searchitem = menu.findItem(R.id.action_search); 
		searchView = (SearchView)MenuItemCompat.getActionView(searchitem); 
		searchView.setOnQueryTextListener(PeopleSend.this); 
		// Not iconified, so the search field shows expanded at once.
		searchView.setIconifiedByDefault(false);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		View searchplate=searchView.findViewById(R.id.search_plate);
		// The search plate view may be absent, so its background is only set when found.
		if(searchplate!=null){
			Log.i("special", "searchplate inte null");
			searchplate.setBackgroundResource(R.drawable.testwhiteedittext);
		}else{
			Log.i("special", "searchplate är null");
		}
		ImageView v = (ImageView) searchView.findViewById(R.id.search_mag_icon);
		v.setImageResource(R.drawable.ic_action_search); 

		
	} 
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) 
	{ 
		// The search item is consumed here with no action, because the expanded SearchView does
		// the work; other items go to the base class.
		boolean handled = false; 
		switch (item.getItemId()) 
		{ 
		case R.id.action_search: 
			handled = true; 
			break; 

		default: 
			handled = super.onOptionsItemSelected(item); 
		} 
		return handled; 
	} 
	
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				getActivity().INPUT_METHOD_SERVICE);
		// Uses the SearchView's window token, so it needs onCreateOptionsMenu to have run first.
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}
	
	private void fillupcontent(ArrayList<Person> theContent){
		// The first time rooms are available, the room adapter becomes the list adapter, so rooms
		// are shown until one is picked. The people adapter is built here and attached on the room
		// click, or here when a room was picked before the people came.
		if(roomadapter==null && rooms!=null){
			roomadapter=new NewRoomAdapter(getActivity(), getActivity(), rooms);
			setListAdapter(roomadapter);
		}
	    if(dataadapter==null){
	       	// On first creation the adapter takes peopleObjArray, not theContent; only later calls
	       	// apply the passed list.
	       	dataadapter=new NewPeopleAdapter(getActivity(), getActivity(), peopleObjArray);
	       	if(roomIsChosen){
	       		setListAdapter(dataadapter);
	       	}
	    }else{
	    	dataadapter.updatearray(theContent);
	    }
	}
	
	/**
	 * Called only by room search; builds the room adapter itself if rooms arrived with no adapter
	 * yet.
	 */
	private void fillUpRoomList(JSONArray searchList){
		if(roomadapter==null){
			roomadapter=new NewRoomAdapter(getActivity(), getActivity(), searchList);
			setListAdapter(roomadapter);
	    }else{
	    	roomadapter.updatearray(searchList);
	    }
	}

	@Override
	public void onTaskError(VolleyError error, String type) {
		// Only "post_message" failures are handled: the loader is hidden and the people screen
		// closed; other types get no handling here.
		if(type.equals("post_message")){
	     	Log.i("error","error sendpostmessage "+error);
	     	hideLoader();
	     	NewLoggedInMenu.getInstance().hideTopLevelFragmentPeople();
		}
	}

	@Override
	public void onTaskCompleted(JSONArray object, String type, JSONObject obj) {
		// The loader is hidden for every completed task, whatever its type.
		hideLoader();
		if(type.equals("post_message")){
			 showErrorMessage(getResources().getString(R.string.messages_sent_ok),getActivity());
			 NewLoggedInMenu.getInstance().hideTopLevelFragmentPeople();
		}else if(type.equals("rooms")){
			
			
			    Log.i("special","fick rooms: "+object );
				// Cached under the event slug that onActivityCreated reads, so later opens skip
				// the room request.
				JSONSharedPreferences.saveJSONArray(getActivity(),"rooms", eventItem.getSlug(), object);
				
				rooms=object;
				Log.i("special","vad är currentRooms: "+rooms);
				continueAfterRoomIsFetched();
				
		}	
	}

	/**
	 * guid is the recipient, message is the room name, and recipientName only appears in the
	 * title; the negative button just dismisses.
	 */
	private void showDialogBeforeSendMessage(final String guid,final String message, final String recipientName){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(getResources().getString(R.string.dialog_title_send_message_location)+" "+recipientName);
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				sendMessage(guid,message);
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.cancel();
		    }
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private void sendMessage(String guid, String message){
		showLoader();
		HashMap<String, String> params = new HashMap<String, String>();
		Log.i("special","guidtosendto: "+guid);
		// The recipient guid goes under the key as spelled here; the message is the location
		// prefix, a space, then the room text.
		params.put("reciever", guid);
		params.put("message", getResources().getString(R.string.my_location_prefix)+" "+message);
		if(bc==null){
		   bc=new BackgroundCacheSingleItems();
		}
		// The reply comes back through onTaskCompleted or onTaskError with type "post_message".
		bc.postObjectWithCallbackJSONObject(this, "post_message", this, SharedUtils.steadyBaseUrl+"me/message?access_token="+token, params);
	}
	
	public void onListItemClick(ListView l, View v, int position, long id){
		//first click picks a room, later clicks pick the recipient
		if(!roomIsChosen){
			// The room adapter's item at the tapped row is taken as the room text; after a search
			// the row is counted in the filtered list.
			roomChosen=(String) roomadapter.getItem(position);
			// dataadapter may still be null if people have not loaded; fillupcontent attaches it
			// later because roomIsChosen is then true.
			setListAdapter(dataadapter);
			title.setText(getResources().getString(R.string.header_peoplesend_location));
			roomIsChosen=true;
			hideKeyboard();
			searchView.setQuery("", false);
		}else{
		// The tapped person is read from the people adapter, so filtered rows map to the right
		// person.
		Person person=(Person) dataadapter.getItem(position);
        String userGuid=person.getGuid();
        // me comes from onCreate; the user's own guid is refused before any dialog shows.
        if(userGuid.equals(me.getGuid())){
        	showErrorMessage(getResources().getString(R.string.error_cannot_send_message_to_self), getActivity());
        }else{
        	String name=person.getFullName();
        	if(isConnected()){
        		// An empty guid has no recipient, so a generic error shows instead.
        		if(userGuid.length()>0){
        			if(isConnected()){
		        		//send message to recipient
		        		showDialogBeforeSendMessage(userGuid, roomChosen, name);
        			}else{
		        		showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode),getActivity());
		        		NewLoggedInMenu.getInstance().hideTopLevelFragmentPeople();
        			}
        		}else{
        			//generic error
        			showErrorMessage(getResources().getString(R.string.error_generic_error),getActivity());
        		}
        	}else{
        		//tried to write while offlinemode
        		showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode),getActivity());
        	}
        }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and the search field would never be set up.
		setHasOptionsMenu(true);
		try{
		  // If the stored profile cannot be parsed, me stays null.
		  JSONObject mejson =JSONSharedPreferences.loadJSONObject(getActivity(), "me", "meinfo");
		  me=new Me(mejson);
		} catch (JSONException e) {
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
	    super.onActivityCreated(savedInstanceState);
	    try {
				 // eventItem is set in onCreateView, which runs before onActivityCreated, so the
				 // slug is there for the cache key.
				 rooms=JSONSharedPreferences.loadJSONArray(getActivity(), "rooms", eventItem.getSlug());
        } catch (JSONException e) {
        		 hideLoader();
        		 // Unreadable cached rooms count as none.
        		 rooms=new JSONArray();
        }
	    // An empty cache means the rooms must come from the server, or, offline, cannot be shown
	    // at all.
	    if(rooms.length()==0){
	    	//no cached rooms: get them from server
	    	if(isConnected()){
	    		getRooms();
	    	}else{
	    		showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object), getActivity());
	    	}
	    }else{
	    	continueAfterRoomIsFetched();
	    }
	}
	
	private void continueAfterRoomIsFetched(){
	    // Online, cached people are shown first for a quick list, then getFullListOfPeople always
	    // refreshes them.
	    if(isConnected()){
			try {
					peopleArray=JSONSharedPreferences.loadJSONArray(getActivity(), "people", slug);
				     if(peopleArray.length()>0){
					      setUpPeopleObjArray(peopleArray);
					      fillupcontent(peopleObjArray);
					      hideLoader();
					 }else{
						  // Fallback cache; getFullListOfPeople writes the same array to both
						  // keys.
						  peopleArray=JSONSharedPreferences.loadJSONArray(getActivity(), "peoplecomplete", eventItem.getSlug());
						  if(peopleArray.length()>0){
							  setUpPeopleObjArray(peopleArray);
							  fillupcontent(peopleObjArray);
							  hideLoader();
						  }
					 }
			} catch (JSONException e) {
					e.printStackTrace();
			}
			getFullListOfPeople();
		}else{
			// Offline, only the cache is used; when both caches are empty the no-results view is
			// shown.
			try {
				peopleArray=JSONSharedPreferences.loadJSONArray(getActivity(), "people", slug);
				if(peopleArray.length()>0){
					setUpPeopleObjArray(peopleArray);
					fillupcontent(peopleObjArray);
					hideLoader();
				}else{
					hideLoader();
					peopleArray=JSONSharedPreferences.loadJSONArray(getActivity(), "peoplecomplete", eventItem.getSlug());
					if(peopleArray.length()>0){
						setUpPeopleObjArray(peopleArray);
						fillupcontent(peopleObjArray);
					}else{
						noResultsView.setVisibility(View.VISIBLE);
				    }
				}
			} catch (JSONException e) {
			}
		}
	}
	
	
	private void getRooms(){
		if(bc==null){
			bc=new BackgroundCacheSingleItems();
		}
		// The result arrives in onTaskCompleted with type "rooms", which goes on to
		// continueAfterRoomIsFetched.
		bc.getRooms(this, "rooms", this, eventItem, token);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.peoplesend_fragment, container, false);
		loader=(RelativeLayout)view.findViewById(R.id.loadingPanel);
        noResultsView=(RelativeLayout)view.findViewById(R.id.noEventsView);
        customToast= inflater.inflate(R.layout.toast_layout,(ViewGroup)view.findViewById(R.id.toast_layout_root));
		try {
			// Both values load in one try, so if the event load throws, the token is not read here
			// either.
			lastConf=JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
			token=JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e1) {
		}
		eventItem=new EventItem(lastConf);
		// slug keys the people caches and builds the users URL.
		slug=eventItem.getSlug();
		title=(TextView)view.findViewById(R.id.title);
		// The title starts as the room header and is switched to the person header when a room is
		// picked.
		title.setText(getResources().getString(R.string.header_peoplesendroom));
        return view;
	}
}
