/*
 * Shows one day's talks as a list, parsed from the "talkstosend" JSON string the program pager
 * puts in the arguments. A tap records the position, stores that talk in shared preferences as the
 * selected program, and opens the detail screen with its favourite flag. A later updateThisList
 * call toggles that talk's isfav in the local array and pushes the array to the adapter.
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
import no.dalbemex.vk2014.imageloader.TalksAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the list of talks for a single date in the program pager.
 */
@SuppressLint("ValidFragment")
public class ScreenSlidePageFragment extends BaseListFragment {

    /**
     * Parsed from the arguments, so favourite changes made here stay in this page's copy and do
     * not reach the pager's grouped data.
     */
    private JSONArray talks;
    TalksAdapter ta;

    /**
     * Holds -1 until a tap; before that, getJSONObject(-1) in updateThisList throws a
     * JSONException that is caught, so nothing changes.
     */
    int lastObjectClicked = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        String talksfetched = getArguments().getString("talkstosend");

        try {
            talks = new JSONArray(talksfetched);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return rootView;
    }

    public void updateThisList() {

        try {
            // This flips the flag, so a second call restores the original value.
            boolean isitfav = talks.getJSONObject(lastObjectClicked).getBoolean("isfav");
            if (isitfav) {
                talks.getJSONObject(lastObjectClicked).put("isfav", false);
            }
            else {
                talks.getJSONObject(lastObjectClicked).put("isfav", true);
            }
            // ta is created in fillitup, which runs in onActivityCreated after talks has been
            // parsed in onCreateView.
            ta.updatearray(talks);

        } catch (JSONException e) {
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fillitup();

        getListView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.i("special", "heard longclick");
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        lastObjectClicked = position;

        JSONObject programtosave = null;

        try {
            programtosave = talks.getJSONObject(position);
        }
        catch (JSONException e) {

        }



        boolean isfav = false;
        try {
            isfav = programtosave.getBoolean("isfav");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The detail screen reads the talk under the "selectedProgram" name with the "selectprog"
        // key.
        JSONSharedPreferences.saveJSONObject(getActivity(), "selectedProgram", "selectprog", programtosave);
        Intent intent = new Intent(getActivity(),  ProgramDetail.class);


        intent.putExtra("myschedule", false);

        intent.putExtra("isfav", isfav);

        // Request code 3 marks the result coming back from the detail screen.
        startActivityForResult(intent, 3);


    }

    private void fillitup () {

        if (getActivity() != null) {
            ta = new TalksAdapter(getActivity(), talks);
            setListAdapter(ta);
        }

    }



}
