/*
 * Lists the conference sponsors, from the same endpoint as Bus but cached under the tag "contact",
 * with thumbnails that fall back to a default profile picture. Tapping an entry saves its JSON
 * under "selectedPromotion"/"selectpro" and opens PublicPromotionProfileBase.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.baseclasses.PublicPromotionProfileBase;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;

import org.json.JSONObject;

public class Contact extends GenericFragment implements OnTaskCompleted{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before the base onCreate runs, while the URL below is built only after it, from
		// slug and token.
		tagForCachedContent="contact";
		super.onCreate(savedInstanceState);
		this.showThumb=true;
		this.contentUrl=SharedUtils.steadyBaseUrl+ "conference/"+slug+ "/sponsors?access_token=" + token;
		// Used for entries that have no thumbnail of their own.
		this.defaultThumb=R.drawable.profiledefaultsmall;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The position is mapped through headerAdapter, and the item is cast to GenericObj to get
		// its JSON.
		Object item = headerAdapter.getItem(position);
		GenericObj gen=(GenericObj)item;
		
		JSONObject promotionclickedtosave=gen.theJsonContent;
		JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", promotionclickedtosave);
		Intent intent = new Intent(getActivity(),PublicPromotionProfileBase.class);
		startActivity(intent);
	}

}
