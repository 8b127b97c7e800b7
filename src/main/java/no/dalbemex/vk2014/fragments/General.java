/*
 * Shows the event's "about" text as the single row of an "INFORMATION" section instead of loading
 * a remote list. getContent is overridden to build the list locally, so the base class's fetch is
 * skipped, and tapping the row does nothing.
 */
package no.dalbemex.vk2014.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.CustomHeaderAdapter;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.imageloader.HeaderAdapter;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;

import org.json.JSONException;
import org.json.JSONObject;

public class General  extends GenericFragment implements OnTaskCompleted {
	
	public General(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tagForCachedContent = "general";
		super.onCreate(savedInstanceState);
		showThumb = false;
		// The URL is set like in the other fragments, but the overridden getContent below never
		// uses it.
		contentUrl = SharedUtils.steadyBaseUrl + "conference/"+slug+"/sponsors?access_token="+token;
	}

	@Override
	protected void init() {
		Log.i("special", "kommer jag till init?");
		getContent();
	}
	
	@Override
	protected void getContent() {
		fillUp();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}
	
	@Override
	protected void fillUp(){
		Log.i("special", "kommer jag till fillup?");
		
		headerAdapter = new HeaderAdapter(getActivity(), R.layout.foodheader);
		
		GenericObj[] generic_data = new GenericObj[1];
		JSONObject restaurant = new JSONObject();
		Log.i("special", "vad är  eventItem.getAbout() " + eventItem.getAbout());

		String title = eventItem.getAbout();
		String image = "";
		String sub = "";
		// The row's JSON is a new empty object, so asking it for subTag throws JSONException and
		// sub stays empty.
		if (subTag.length() > 0){
			try {
				sub = restaurant.getString(subTag);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		generic_data[0] = new GenericObj(image, title, restaurant, sub);
		
		// showThumb was set to false in onCreate, so the row is drawn without a thumbnail.
		CustomHeaderAdapter customAdapter = new CustomHeaderAdapter(getActivity(), R.layout.generalitem, generic_data, showThumb, R.drawable.defaultconfpicthumb);
		
		Log.i("special", "innan addsection");
		headerAdapter.addSection("INFORMATION", customAdapter);
		
		
		this.setListAdapter(headerAdapter);
		Log.i("special", "efter setlistadapter");
		
		// The loader is hidden right away, since the list is built without any network call.
		hideLoader();
	}

}
