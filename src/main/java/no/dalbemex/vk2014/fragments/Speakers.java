/*
 * Shows the current event's speakers as a list of Person objects. onCreate reads the last event
 * and the access token from shared preferences. onActivityCreated shows the cached speakers and,
 * when online, requests fresh ones under the "speakers" tag and caches the reply. fillUp creates
 * the adapter once and later passes new lists into it. A tap saves the chosen person, preferring a
 * cached full profile, then a match in the cached people list, then the list entry itself, and
 * opens the speaker profile.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.SpeakerProfile;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.imageloader.NewPeopleAdapter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Speakers extends BaseListFragment {

    private JSONArray speakersArray;
    private JSONObject lastConf = null;
    private EventItem eventItem;
    private String token, slug, guid;
    private ArrayList<Person> peopleObjArray;
    /**
     * Blocks a second tap while a lookup is running; every path through the lookup sets it back to
     * false.
     */
    private boolean waitingForUserToShow = false;
    private RelativeLayout noEventsView;
    private NewPeopleAdapter dataadapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        token = null;
        try {
            token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        eventItem = new EventItem(lastConf);
        slug = eventItem.getSlug();


    }

    /**
     * Shows the loader and fetches again; the response hides the loader and refills the list.
     */
    public void update () {

        showLoader();
        getSpeakers();
    }

    private void getSpeakers() {

        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/speakers" + "?access_token=" + token;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        speakersArray = response;

                        // peopleObjArray is rebuilt here before fillUp reads it below.
                        setUpPeopleObjArray(response);

                        JSONSharedPreferences.saveJSONArray(getActivity(), "speakers", slug, speakersArray);

                        hideLoader();
                        fillUp(peopleObjArray);
                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideLoader();
                        showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                    }

                });

        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "speakers");

    }

    private void setUpPeopleObjArray(JSONArray jsonarray) {


        // The list is replaced, not appended to, and entries that are not objects or that make
        // Person throw a JSONException are skipped.
        peopleObjArray = new ArrayList<Person>();
        Person person;
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject jobj;

            try  {
                jobj = jsonarray.getJSONObject(i);
                person = new Person(jobj);
                peopleObjArray.add(person);


            }
            catch (JSONException e) {

            }


        }
    }

    @Override
    public void onDestroy() {
        // Cancels by the same tag used in getSpeakers, so an in-flight response cannot arrive
        // after the fragment is gone; a pause lets it finish.
        ApplicationController.getInstance().cancelPendingRequests("speakers");
        super.onDestroy();
    }

    private void fillUp(ArrayList<Person> theContent) {
        // Only the first call creates the adapter; later calls hand the new list to the existing
        // one.
        if (dataadapter == null) {

            dataadapter = new NewPeopleAdapter(getActivity(), getActivity(), theContent);
            setListAdapter(dataadapter);
        }
        else {
            dataadapter.updatearray(theContent);
        }


    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        if (!waitingForUserToShow) {
            waitingForUserToShow = true;
            Person selectedPerson = (Person) dataadapter.getItem(position);
            try {
                // The list entry is saved first as a fallback and is overwritten below when fuller
                // data is found.
                JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", selectedPerson.getJsonContent());

                guid = selectedPerson.getGuid();
                JSONObject savedperson = JSONSharedPreferences.loadJSONObject(getActivity(), "full_detail_person", guid);

                // A non-empty object means a full profile for this guid is already cached.
                if (savedperson.length() > 0) {

                    waitingForUserToShow = false;
                    JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", savedperson);

                    Intent intent = new Intent(getActivity(), SpeakerProfile.class);
                    startActivity(intent);

                }
                else {

                    // No cached full profile, look the person up in the full people list.
                    JSONArray fullListOfPeople = JSONSharedPreferences.loadJSONArray(getActivity(), "people", slug);

                    for (int i = 0; i < fullListOfPeople.length(); i++) {

                        // The first guid match is saved; with no match, the list entry saved above
                        // stays in place. An entry without a guid throws, and the catch clears the
                        // flag without opening the profile.
                        JSONObject jo = fullListOfPeople.getJSONObject(i);

                        String compguid = jo.getString("guid");


                        if (compguid.equals(guid)) {
                            JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPerson", "selectper", jo);
                            break;
                        }
                    }

                    waitingForUserToShow = false;
                    Intent intent = new Intent(getActivity(), SpeakerProfile.class);
                    startActivity(intent);

                }

            } catch (JSONException e) {
                waitingForUserToShow = false;
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isConnected()) {


            try {
                speakersArray = JSONSharedPreferences.loadJSONArray(getActivity(), "speakers", slug);

                // With an empty cache the loader stays visible until getSpeakers answers.
                if (speakersArray.length() > 0) {

                    setUpPeopleObjArray(speakersArray);
                    fillUp(peopleObjArray);

                    hideLoader();

                }

            } catch (JSONException e) {

            }


            getSpeakers();
        }
        else {

            try {
                // When offline, the cache is shown even if empty, and the loader is hidden.
                speakersArray = JSONSharedPreferences.loadJSONArray(getActivity(), "speakers", slug);

                setUpPeopleObjArray(speakersArray);
                fillUp(peopleObjArray);
                hideLoader();
            } catch (JSONException e) {

            }


        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.speakers_fragment, container, false);



        // loader and customToast are not declared here; they are set from this layout.
        loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        customToast = inflater.inflate(R.layout.toast_layout,
                (ViewGroup)view.findViewById(R.id.toast_layout_root));

        noEventsView = (RelativeLayout) view.findViewById(R.id.noEventsView);


        return view;

    }


}
