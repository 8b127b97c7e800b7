/*
 * Sectioned list fragment driven by cached JSON. onCreate loads the last event, its slug and the
 * access token; onActivityCreated shows the array cached under (tagForCachedContent, slug) and,
 * when online, refreshes through BackgroundCacheSingleItems. onTaskCompleted caches each result
 * under (type, slug) and rebuilds the list only when type equals tagForCachedContent. fillUp turns
 * each array element into a section: its "category" value names a nested array whose items become
 * GenericObj rows. Subclasses set tagForCachedContent, subTag, showThumb, thumbnail and header
 * layout, and may override sortDataOnName.
 */
package no.dalbemex.vk2014.baseclasses;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.BackgroundCacheSingleItems;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.CustomHeaderAdapter;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.imageloader.HeaderAdapter;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;
import no.dalbemex.vk2014.interfaces.OnTaskError;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class GenericFragment extends BaseListFragment implements OnTaskCompleted,OnTaskError{

	protected EventItem eventItem;
	/**
	 * Array currently shown; loaded from cache by fillContent or replaced by a network result.
	 */
	protected JSONArray contentObj;
	protected JSONObject lastConf = null;
	protected String slug, token;
	protected String tagForCachedContent;
	/**
	 * Only IS_JSONARRAY makes fillContent load anything.
	 */
	protected int currentFetchedObjForThisClass=IS_JSONARRAY;
	protected HeaderAdapter headerAdapter;
	protected RelativeLayout noEventsView;
	protected int defaultThumb = R.drawable.defaultconfpicthumb;
	protected int headerLayOut = R.layout.foodheader;
	protected boolean showThumb;
	/**
	 * Empty means no subtitle; otherwise the key read from each item for its subtitle.
	 */
	protected String subTag = "";
	protected String contentUrl;
	
	/**
	 * Values for currentFetchedObjForThisClass.
	 */
	public static int IS_JSONOBJECT=1;
	public static int IS_JSONARRAY=2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		try {
			lastConf = JSONSharedPreferences.loadJSONObject(this.getActivity(), "eventlastloggedinto", "lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// If loading failed above, lastConf is still null here and EventItem receives null.
		eventItem = new EventItem(lastConf);
		
	
		token = null;
		try {
			token = JSONSharedPreferences.loadJSONObject(this.getActivity(), "accesstoken", "access").getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//för att hitta nycklarna i sharedpreferences
		slug=eventItem.getSlug();
	}
	
	public void update(){
		// The loader is hidden again in onTaskCompleted or onTaskError.
		showLoader();
		getContent();
	}
	
	protected void getContent() {
		BackgroundCacheSingleItems bc = new BackgroundCacheSingleItems();
		// This fragment implements both callback interfaces and is passed in; tagForCachedContent
		// is the type later matched in onTaskCompleted.
		bc.getGenerics(this,tagForCachedContent, this, true);
	}
	@Override
	public void onTaskCompleted(JSONArray object,String type,JSONObject obj) {
		
		Log.i("special","on task completed type = "+type);
		
		// A non-empty array wins and is shown; a non-empty object is only cached and contentObj is
		// left unchanged; empty results cache nothing.
		if(object!=null && object.length()>0){
			Log.i("special", "content: "+object);
			contentObj = object;
			JSONSharedPreferences.saveJSONArray(GenericFragment.this.getActivity(), type, slug, object);
					
		}
		else if(obj!=null&&obj.length()>0){			
			JSONSharedPreferences.saveJSONObject(this.getActivity(), type, slug, obj);
		}
		hideLoader();
		
		Log.i("special", "tagForCachedContent: "+tagForCachedContent);
		Log.i("special", "type: "+type);
		
		// Results for other types are cached but not drawn.
		if(type.equals(tagForCachedContent)){
			fillUp();
		}
		
	}

	@Override
	public void onTaskError(VolleyError error,String type) {
		Log.i("error","fick ontaskerror type "+type+" error "+error);
		hideLoader();
		// The message is only logged; unlike PromotionFragment no toast is shown.
		String msg = VolleyErrorHelper.getMessage(error,getActivity());
		Log.i("error","vollyermsg "+msg);
	}

	protected void fillUp(){
		
		// A new HeaderAdapter each time drops all previous sections. Example:
		// [{"category":"Lunch","Lunch":[{"title":"A","thumb":"t"}]}] yields one section "LUNCH"
		// with one row titled A.
		headerAdapter = new HeaderAdapter(getActivity(),headerLayOut);
		
		//varje objekt i arrayen blir en sektion med sin category som rubrik
		for(int x = 0; x < contentObj.length(); x++){
			
			try {
				JSONObject foodObj = contentObj.getJSONObject(x);
				String category = foodObj.getString("category");
				// The category value doubles as the key of its item array.
				JSONArray arrayWithFoodObjects = foodObj.getJSONArray(category);
				//DECLARING THE DATAOBJECTS
				
				GenericObj[] generic_data = new GenericObj[arrayWithFoodObjects.length()];
				
				for(int i=0;i< arrayWithFoodObjects.length(); i++){

					JSONObject restaurant = arrayWithFoodObjects.getJSONObject(i);
					
					String title = restaurant.getString("title");
					String image = restaurant.getString("thumb");
					String sub = "";
					
					// When subTag is set, an item lacking that key throws and the whole section is
					// skipped.
					if(subTag.length()>0){
						Log.i("special", "ja sub finns: "+sub);
						sub = restaurant.getString(subTag);
					}
					
					generic_data[i]= new GenericObj(image, title,restaurant,sub);
		
				}
				
				generic_data = sortDataOnName(generic_data);

				CustomHeaderAdapter adapter=new CustomHeaderAdapter(getActivity(), R.layout.peopleitem, generic_data,showThumb,defaultThumb);
	
				headerAdapter.addSection(category.toUpperCase(), adapter);
				// Set after each section so the list shows whatever sections have been added.
				setListAdapter(headerAdapter);
	
			} catch (JSONException e) {
				// A malformed element loses only its own section; the loop continues.
				Log.i("special", "jsonerror "+e.getMessage());
			}
		}
	}
	
	//subklasser kan sortera datan, här lämnas den osorterad
	protected GenericObj[] sortDataOnName(GenericObj[] generic_data){
		
		return generic_data;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// init runs before super so cached content is in place as the activity finishes creating.
		init();
		super.onActivityCreated(savedInstanceState);
	}

	
	protected void init(){
			
		fillContent(tagForCachedContent,currentFetchedObjForThisClass);
		if(isConnected()){
			
			// Cached data is shown at once and then refreshed; with an empty cache the loader
			// stays until the callback.
			if(contentObj.length()>0){
				fillUp();
				hideLoader();
			}
			getContent();
		}else{
			// Offline, only the cache is shown.
			fillUp();
			hideLoader();
		}
	}

	protected void fillContent(String tag, int value){
		if(value==IS_JSONARRAY){
			try {
				// A JSONException is swallowed and contentObj keeps its previous value.
				contentObj = JSONSharedPreferences.loadJSONArray(GenericFragment.this.getActivity(), tag, slug);
			} catch (JSONException e) {
				
			}
		}
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Log.i("special", "position clicked: "+position);
		
		Object o = headerAdapter.getItem(position);
		
		// Clicks only log the item's JSON; the item at this position is cast to GenericObj.
		GenericObj gen = (GenericObj)o;
		
		JSONObject o2 = gen.theJsonContent;
		
		Log.i("special", "json var: "+o2);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.speakers_fragment, container,false);
		loader = (RelativeLayout)view.findViewById(R.id.loadingPanel);
		// View that showErrorMessage places its text into.
		customToast= inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root)); //init toasten
		noEventsView = (RelativeLayout)view.findViewById(R.id.noEventsView);
		 
		return view;
	}
		
		
	@Override
	public void onDestroy() {
		Log.i("special", "generic fragment destroyed");
		// Pending requests under this tag are cancelled so their callbacks do not run after the
		// fragment is gone; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests(tagForCachedContent);
		super.onDestroy();
	}
	
}
