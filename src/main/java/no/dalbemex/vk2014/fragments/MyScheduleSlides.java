/*
 * Shows one day's talks from the user's schedule as a list inside the MySchedule pager. The talks
 * arrive as a JSON string argument, which onCreateView parses, and onActivityCreated then binds
 * them to a MyScheduleAdapter. Tapping a row stores that talk in shared preferences, opens
 * ProgramDetail and remembers the row, so that updateThisList can later drop it when
 * MySchedule.update calls it.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.ProgramDetail;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.imageloader.MyScheduleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class MyScheduleSlides extends BaseListFragment{

	private MyScheduleAdapter ma;
	private JSONArray talks;
	private int lastObjectClicked;
	
	public MyScheduleSlides(){

	}

	@SuppressLint("ValidFragment")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);

		String talksfetched = getArguments().getString("talkstosend");
		
		   
		   try {
			   talks =  new JSONArray(talksfetched);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return rootView;
	}
	

	
	/**
	 * Removes the talk at the last tapped position from the local array and refreshes the adapter.
	 * It expects a row to have been tapped and the adapter to exist.
	 */
	public void updateThisList(){
		Log.i("special", "HÖRDE UPDATE LIST");
		Log.i("special", "vad är talks här: "+talks);
	    talks = JSONSharedPreferences.removeJsonObj(lastObjectClicked, talks);
		ma.update(talks,getActivity());
	}
	
	public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
			fillitup();
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
  	   JSONObject programtosave;
		try {
			programtosave = talks.getJSONObject(position);
		       // The talk is handed over through shared preferences under selectedProgram, and the
		       // extras mark it as opened from this schedule as a favourite; request code 3
		       // identifies the result.
		       JSONSharedPreferences.saveJSONObject(getActivity(),"selectedProgram","selectprog", programtosave);
		       Intent intent = new Intent(getActivity(), ProgramDetail.class);
		       intent.putExtra("myschedule", true);
		       intent.putExtra("isfav", true);
		     lastObjectClicked = position;
		       startActivityForResult(intent,3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	   
	   
	/**
	 * Creates the adapter on the first call and only refreshes it afterwards. It does nothing
	 * while talks is unparsed, and creates nothing while the fragment has no activity.
	 */
	private void fillitup() {
		if(talks != null){
		if(ma == null){
			if (getActivity() != null) {
				ma = new MyScheduleAdapter(getActivity(),talks);
				setListAdapter(ma);
			}
		}else
		{
			ma.update(talks,getActivity());
			}
		}
	}
}
