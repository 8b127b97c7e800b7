/*
 * Lists the conference sponsors with thumbnails through GenericFragment, which gets the URL and
 * the cache tag "bus" from here. Tapping an entry stores that entry's JSON under
 * "selectedPromotion"/"selectpro" and opens BusActivity.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import no.dalbemex.vk2014.activities.BusActivity;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;

import org.json.JSONObject;

public class Bus extends GenericFragment implements OnTaskCompleted{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tag is set before the base onCreate runs, while slug and token are read only after
		// it.
		tagForCachedContent = "bus";
		super.onCreate(savedInstanceState);
		this.showThumb=true;
		this.contentUrl=SharedUtils.steadyBaseUrl+ "conference/"+slug+ "/sponsors?access_token=" + token;			
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("special","position clicked: "+position);	
		
		// The position is resolved through headerAdapter and the item is cast to GenericObj to
		// reach its raw JSON.
		Object item = headerAdapter.getItem(position);
		
		GenericObj gen=(GenericObj)item;
		Log.i("special", "json var: "+gen.theJsonContent);
		
		JSONObject promotionclickedtosave=gen.theJsonContent;
		// Saved under the same keys as in Contact and Expo, so whichever entry was tapped last
		// overwrites the rest.
		JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", promotionclickedtosave);
		
		Intent intent = new Intent(getActivity(), BusActivity.class);
		startActivity(intent);
	}

}
