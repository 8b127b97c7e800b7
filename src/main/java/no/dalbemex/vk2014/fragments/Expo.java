/*
 * Lists the conference exhibitors with thumbnails and booth numbers under an empty header, cached
 * under the tag "expo". It overrides the base sorting to order entries by title, ignoring case.
 * Tapping an entry saves its JSON under "selectedPromotion"/"selectpro" and opens
 * PromotionWithMap.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.PromotionWithMap;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.GenericObj;

import org.json.JSONObject;

public class Expo extends GenericFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tagForCachedContent="expo";
		super.onCreate(savedInstanceState);
		this.showThumb=true;
		// Names the field shown under each title, here the booth number.
		this.subTag="boothNumber";
		this.headerLayOut=R.layout.emptyheader;
		this.defaultThumb=R.drawable.defaultconfpicthumb;
		this.contentUrl=SharedUtils.steadyBaseUrl+ "conference/"+slug+ "/exhibitors?access_token=" + token;
	}
	
	/**
	 * Copies the array into a list, sorts it and copies it into a new array, leaving the input
	 * unchanged; Collections.sort is stable, so titles "beta", "Alpha", "alpha" come out as
	 * "Alpha", "alpha", "beta" with equal titles in input order. An empty input gives an empty
	 * array.
	 */
	@Override
	protected GenericObj[] sortDataOnName(GenericObj[] generic_data) {
		ArrayList<GenericObj> sortedList=new ArrayList<GenericObj>();
		for(int i=0;i<generic_data.length;i++){
			sortedList.add(generic_data[i]);
		}
		Collections.sort(sortedList, new Comparator<GenericObj>() { 
			  @Override
			  public int compare(GenericObj v1, GenericObj v2) {  
			    return   v1.getTitle().compareToIgnoreCase(v2.getTitle());
			  }
		});
		GenericObj[] generic_dataToReturn=new GenericObj[sortedList.size()];

		for(int j=0;j<sortedList.size();j++){
			generic_dataToReturn[j]=sortedList.get(j);
		}
		return generic_dataToReturn;		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The position goes through headerAdapter, so it matches the sorted order shown in the
		// list.
		Object item = headerAdapter.getItem(position);

		GenericObj gen=(GenericObj)item;

		JSONObject promotionclickedtosave=gen.theJsonContent;
		// The same keys as in Bus and Contact, so the opened activity gets the entry tapped last.
		JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", promotionclickedtosave);
		
		Intent intent = new Intent(getActivity(), PromotionWithMap.class);
		startActivity(intent);
	}

}
