/*
 * Builds a sectioned sponsor list from a JSON array of sponsor categories, ordering the categories
 * by their "ranking" value, and opens a promotion screen when a sponsor is tapped. onCreate sets
 * the base-class fields, including the request URL. fillUp runs over contentObj, first ranking the
 * categories and then turning each category's sponsor array into a section of headerAdapter. A tap
 * stores the chosen sponsor's JSON and starts PromotionWithMap.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.PromotionWithMap;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.CustomHeaderAdapter;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.imageloader.HeaderAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sponsors extends GenericFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tagForCachedContent = "sponsors";
		super.onCreate(savedInstanceState);
		showThumb = true;
		subTag = "boothNumber";
		// slug and token are read here, after super.onCreate has run.
		contentUrl = SharedUtils.steadyBaseUrl +"conference/"+slug+"/sponsors?access_token="+token;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("special","position clicked: "+position);
		// The item is the GenericObj built in fillUp, whose theJsonContent is the raw sponsor
		// object.
		Object o = headerAdapter.getItem(position);
		GenericObj obj = (GenericObj) o;
		Log.i("special", "json var: " + obj.theJsonContent);
		JSONObject promotionclickedtosave = obj.theJsonContent;
		// The sponsor reaches PromotionWithMap through shared preferences under
		// "selectedPromotion"/"selectpro", not through the intent.
		JSONSharedPreferences.saveJSONObject(getActivity(),"selectedPromotion", "selectpro", promotionclickedtosave);		
		Intent intent = new Intent(getActivity(), PromotionWithMap.class);
		startActivity(intent);
	}

	@Override
	protected void fillUp() {
		// the GET request have answered and we have values in ourjsonobject. 

		// here we need to do the sorting by rank and make sure to send the right jsobject to right sections. 
	
		int[] sortedRankings =  new int[contentObj.length()];  
		for(int rankingindex = 0; rankingindex<contentObj.length(); rankingindex++){
			try {
				int rank = contentObj.getJSONObject(rankingindex).getInt("ranking");
				sortedRankings[rankingindex] = rank;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Sorted ascending, so slot i of the ranked array belongs to the i-th smallest ranking.
		Arrays.sort(sortedRankings);
		Log.i("special","vad är sorted rankings: "+sortedRankings);
		JSONArray jsonarrayRanked = new JSONArray();
		for(int jsarrayindex = 0; jsarrayindex< contentObj.length();jsarrayindex++) {
			try {
				JSONObject jsonObject = contentObj.getJSONObject(jsarrayindex);
				int currentsorteditemcompare = jsonObject.getInt("ranking");
				for(int sortArrayindex = 0; sortArrayindex<sortedRankings.length;sortArrayindex++){
					int itemToCompare = sortedRankings[sortArrayindex];
					
					// Each category goes into the first still-empty slot holding its rank, so
					// equal ranks keep their input order. Example: rankings [3,1,3] sort to
					// [1,3,3]. Object 0 takes slot 1, object 1 takes slot 0, and object 2 finds
					// slot 1 filled and takes slot 2.
					if(itemToCompare == currentsorteditemcompare && jsonarrayRanked.isNull(sortArrayindex)){
						//this item should be inserted here in new array, in the first free slot of its rank
						jsonarrayRanked.put(sortArrayindex, jsonObject);
						break;
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		
				
		headerAdapter = new HeaderAdapter(getActivity(), headerLayOut); 
		for(int i = 0; i<jsonarrayRanked.length(); i ++){
			try {
				// loop thru all categories in jsonarray. then foreach category fill up sectionheader in list.
				JSONObject categoryObj = jsonarrayRanked.getJSONObject(i);
				String category = categoryObj.getString("category");
				// Each category object holds its sponsors under a key equal to its own "category"
				// value, e.g. {"category":"gold","gold":[...]}.
				JSONArray arrayWithSponsors = categoryObj.getJSONArray(category);
				GenericObj[] generic_data = new GenericObj[arrayWithSponsors.length()];
				
				for(int j = 0; j<arrayWithSponsors.length(); j++){
					JSONObject sponsor = arrayWithSponsors.getJSONObject(j);
					String title = sponsor.getString("title");
					String image = sponsor.getString("thumb");
					String sub = "";
					if (subTag.length() > 0) {
						// subTag is "boothNumber" from onCreate, so a sponsor missing that key
						// throws and its whole section is dropped.
						sub = sponsor.getString(subTag);
					}
					generic_data[j] = new GenericObj (image, title, sponsor, sub); 

				}
				CustomHeaderAdapter adapter = new CustomHeaderAdapter(getActivity(),
						R.layout.peopleitem, generic_data, showThumb, defaultThumb);
				headerAdapter.addSection(category.toUpperCase(), adapter);
				setListAdapter(headerAdapter);
				
			} catch (JSONException e) {
				Log.i("special","jsonerror "+e.getMessage());
			}
		}
	}
}
