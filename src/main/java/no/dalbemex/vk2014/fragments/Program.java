/*
 * Shows the last-joined conference's talks in a swipeable pager with one page per day, each page
 * titled by its weekday. onCreateView reads the access token and event from shared preferences. It
 * shows any cached program at once and, when online, requests talks and then rooms from the
 * server, caching each response under the event slug. fillup groups the talks by day through
 * sortTalksArray, which also rebuilds the static day lists that the adapter reads for its keys and
 * titles. setupadapter then builds the pager and picks its starting page. update toggles the
 * favourite flag on the talk last tapped in the visible page.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Program extends BaseFragment {

    /**
     * programArray holds the talks from the cache or the server; roomArray must be loaded before
     * sortTalksArray runs, because every talk's room name is looked up in it.
     */
    private JSONArray programArray, roomArray;
    private JSONObject lastConf = null;
    private EventItem eventItem;
    private String token, slug, meGuid;
    /**
     * Maps each day key to that day's talks; getItem reads it using the keys held in talksDates.
     */
    private JSONObject sortedTalks;
    /**
     * Stays null when the event has no time zone string, and is passed to DateConverter as it is.
     */
    private TimeZone timeZone;

    /**
     * These lists are static, so every Program instance shares them. onCreateView and
     * sortTalksArray replace them with empty lists, and setupadapter appends the titles.
     */
    private static ArrayList<String> talksDates, finishedTitleDates, talksunconvertedDates;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private View view;
    /**
     * Set by fillup to the number of day keys, which is also the size of talksDates, since a key
     * is added to both only when first seen.
     */
    private int NUM_PAGES = 0;
    private boolean comingFromUpdate = false;
    /**
     * Holds -1 until the user swipes to a page; after that, changeToObj returns to that page
     * whenever the adapter is rebuilt.
     */
    private int pageselected = -1;
    private RelativeLayout noEventsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    public void update() {

        // Called with the current index, the state adapter returns the page fragment it already
        // holds there rather than a new one. mPager is assigned only in setupadapter, so update
        // needs a built pager.
        ScreenSlidePageFragment theFragmentiChangedFavouritesOn = (ScreenSlidePageFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

        theFragmentiChangedFavouritesOn.updateThisList();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.

        view = inflater.inflate(R.layout.viewpager, container, false);

        // The indicator colour and the colour of every TextView child (the tab titles) are set
        // here; other children are left untouched.
        PagerTabStrip pagerTabStrip = ((PagerTabStrip) view.findViewById(R.id.pagerTabStrip));
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.vg_gold));
        for (int i = 0; i < pagerTabStrip.getChildCount(); ++i) {
            View nextChild = pagerTabStrip.getChildAt(i);
            if (nextChild instanceof TextView) {
                TextView textViewToConvert = (TextView) nextChild;
                textViewToConvert.setTextColor(getResources().getColor(R.color.vg_menutitle));

            }
        }


        loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        noEventsView = (RelativeLayout) view.findViewById(R.id.noEventsView);


        // If the stored object has no access_token, the exception is caught and token stays null.
        token = null;
        try {
            token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The shared static lists are emptied before any load, so a new instance does not show the
        // titles of an earlier one.
        talksDates = new ArrayList<String>();
        finishedTitleDates = new ArrayList<String>();
        talksunconvertedDates = new ArrayList<String>();


        // Load the conference the user last logged into.

        try {
            lastConf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        meGuid = loadMeGuid();

        // this is actually lastConference becomes eventItem
        eventItem = new EventItem(lastConf);
        // Without a time zone string, timeZone keeps its current value, which is null on a fresh
        // instance.
        String timezoneString = eventItem.getTimeZone();
        if (timezoneString != null) {
            timeZone = DateConverter.getTimeZone(timezoneString);
        }


        // The slug keys the cached program and rooms and goes into both request URLs.
        slug = eventItem.getSlug();

        // When online, a non-empty cache is shown straight away and the server is still asked for
        // fresh data; with an empty cache the loader stays up until a response arrives.
        if (isConnected()) {
            try {
                programArray = JSONSharedPreferences.loadJSONArray(getActivity(), "program", slug);
                if (programArray.length() > 0) {
                    hideLoader();
                    hideNoProgramsView();
                    roomArray = JSONSharedPreferences.loadJSONArray(getActivity(), "rooms", slug);
                    fillup();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                hideLoader();
            }

            getTalks();
        }
        else {

            // When offline, the loader is hidden at once and only the cache decides whether the
            // pager or the no-program view appears.
            hideLoader();

            try {
                programArray = JSONSharedPreferences.loadJSONArray(getActivity(), "program", slug);

                if (programArray.length() > 0) {
                    hideNoProgramsView();
                    roomArray = JSONSharedPreferences.loadJSONArray(getActivity(), "rooms", slug);
                    fillup();
                }
                else {
                    showNoProgramView();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    private void getTalks() {

        // For example, a slug "abc" gives base + "conference/abc/talks?access_token=" + token.
        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/talks" + "?access_token=" + token;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        // The response replaces both the field and the cache even when it is
                        // empty, so an empty reply also clears the stored program.
                        programArray = response;
                        JSONSharedPreferences.saveJSONArray(getActivity(), "program", slug, programArray);

                        if (programArray.length() > 0) {
                            hideNoProgramsView();

                            // Rooms are fetched before fillup because sortTalksArray resolves room
                            // names from roomArray; getRooms hides the loader.
                            getRooms();
                        }
                        else {
                            hideLoader();
                            showNoProgramView();
                        }

                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any cached program already on screen stays visible; only the loader is
                        // removed.
                        hideLoader();
                        showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                        VolleyLog.e("Error: ", error.getMessage());
                    }

                });

        // The "program" tag is what onDestroy cancels by.
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "program");

    }


    private void showNoProgramView() {
        noEventsView.setVisibility(View.VISIBLE);
    }


    private void hideNoProgramsView() {
        // INVISIBLE hides the view but keeps its layout space.
        noEventsView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onDestroy() {
        // Talks and rooms requests share the "program" tag, so one call cancels both. A pause
        // lets them finish.
        ApplicationController.getInstance().cancelPendingRequests("program");
        super.onDestroy();
    }

    private void getRooms() {

        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/rooms" + "?access_token=" + token;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest
                (url, new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        roomArray = response;
                        JSONSharedPreferences.saveJSONArray(getActivity(), "rooms", slug, roomArray);

                        // If a cached program was shown earlier, this rebuilds the day lists,
                        // titles and adapter from the fresh data, and pageselected keeps the user
                        // on the same page.
                        fillup();
                        Log.i("special", "fick rooms sha hide loader");
                        hideLoader();
                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // programArray and the cache already hold the new talks here, but the
                        // pager is not rebuilt from them.
                        showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                        VolleyLog.e("Error: ", error.getMessage());
                        hideLoader();

                    }

                });

        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "program");

    }

    /**
     * When no talk has a start, sortedTalks is empty and the pager is left as it was.
     */
    private void fillup () {

        sortedTalks = sortTalksArray(programArray);
        NUM_PAGES = sortedTalks.length();
        if (sortedTalks.length() > 0) {

            setupadapter();
        }
    }

    private void setupadapter () {
        // Instantiate a ViewPager and a PagerAdapter.
        for (int i = 0; i < talksunconvertedDates.size(); i ++) {
            String firstdate = talksunconvertedDates.get(i);
            // Each day's title is built from the start string of the first talk found on that day.
            String weekdaynameandintformonthanddate = DateConverter.getweekdayname(firstdate, timeZone);
            finishedTitleDates.add(weekdaynameandintformonthanddate.toUpperCase());
        }


        mPager = (ViewPager) view.findViewById(R.id.pager);
        // A new adapter is built on each call; the child fragment manager is used because the
        // pages are fragments nested in this one.
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        if (mPagerAdapter != null) {

        mPager.setAdapter(mPagerAdapter);


            // One page is kept alive on each side of the visible page.
            mPager.setOffscreenPageLimit(1);

        // This runs before the listener below is attached, so the page chosen here is not stored
        // in pageselected.
        changeToObj();
        // this is so we saver the last swiping page and keep it on update.
        // very usefull if you want to turn favourites on and stuff.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {

                // Saved so that a later rebuild, such as after the server response or a favourite
                // change, returns to the same day.
                pageselected = position;

            }

            public void onPageScrollStateChanged(int state) {

            }

        });
        }
    }

    public void changeToObj() {
        // A page the user chose takes priority; otherwise the day nearest the current date is
        // picked, unless comingFromUpdate is set.
        if (pageselected != -1) {



            Log.i("special", "mPager childcount: " + mPager.getChildCount());
            Log.i("special", "mPager setcurrentitem to: " + pageselected);



            mPager.setCurrentItem(pageselected, true);

        }
        else if (!comingFromUpdate){

            // The position whose date is closest to the current date
            int pos = DateConverter.closest(talksunconvertedDates, timeZone);

            // pos indexes talksunconvertedDates, which is in the same order as the pages.
            mPager.setCurrentItem(pos, true);
        }
    }

    /**
     * Returns an object keyed by day, as produced by convertToYearMonthDate in the event time
     * zone. Each value is that day's talks in array order; talks without a start are left out.
     * Every talk also gets "roomname" and "isfav" added.
     */
    private JSONObject sortTalksArray (JSONArray talksarray){

        JSONObject sortedtalkstoreturn = new JSONObject();
        // The cached program and the server's both pass through here, so the day lists start
        // empty each time.
        talksDates = new ArrayList<String>();
        finishedTitleDates = new ArrayList<String>();
        talksunconvertedDates = new ArrayList<String>();

        // Talks are read in array order, and the first talk seen for a day fixes that day's page
        // position. For example, starts on day 2, day 1, day 2 give the keys [day2, day1], with
        // day 2 first and holding two talks.
        for (int i = 0; i < talksarray.length(); i++) {
            String unconverteddate = null;
            String comparedate = null;
            JSONObject dateholderobject = null;
            // getu talks date value
            try {
                dateholderobject = talksarray.getJSONObject(i);
                // getString throws when "start" is missing, and the catch below then skips the
                // talk.
                String startdate = dateholderobject.getString("start");
                Log.i("special", "dateholderobject: " + dateholderobject);
                unconverteddate = startdate;
                comparedate = DateConverter.convertToYearMonthDate(startdate, timeZone);
            } catch (JSONException e) {
                e.printStackTrace();
                // A talk without a start has no day to be shown on.
                continue;
            }

            // get room id to find room name.

            String roomid = "";
            try {
                // A missing roomId is logged, and the room search then runs with the default
                // value.
                roomid = dateholderobject.getString("roomId");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            String roomnametosave = "";

            // Every room is checked against every talk with no early exit, so when several rooms
            // match, the last one wins; rooms lacking an id or name are skipped.
            for (int j = 0; j < roomArray.length(); j++) {
                try {
                    JSONObject room = roomArray.getJSONObject(j);
                    String idtocheck = room.getString("id");if (idtocheck.equals(roomid)) {
                        roomnametosave = room.getString("name");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                dateholderobject.put("roomname", roomnametosave);
            } catch (JSONException e) {
            }



            JSONArray fetcheddatearr;

            try {
                // getJSONArray throws when the key is new; the catch is how a new day is detected,
                // and it appends to both day lists together so their indexes stay aligned.
                fetcheddatearr = sortedtalkstoreturn.getJSONArray(comparedate);
            } catch (JSONException e) {

                talksDates.add(comparedate);
                talksunconvertedDates.add(unconverteddate);


                fetcheddatearr = new JSONArray();

                e.printStackTrace();
            }

            String talkId="";
            try {
                talkId = dateholderobject.getString("id");

            } catch (JSONException e) {

            }

            try {

                // Every talk starts as not a favourite here; the flag is changed later only in a
                // page's own copy, through updateThisList.
                dateholderobject.put("isfav", false);

            } catch (JSONException e) {

            }

            fetcheddatearr.put(dateholderobject);

            try {

                // For a day already present, the same array instance was appended to, so putting
                // it back changes nothing.
                sortedtalkstoreturn.put(comparedate, fetcheddatearr);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

        }

        return sortedtalkstoreturn;

    }


    /*
        A pager adapter that shows one ScreenSlidePageFragment per talk date.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {


        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);



        }

        @Override
        public ScreenSlidePageFragment getItem(int position) {
            //fetch server date that corresponds with pos and add that jsonarray to extras
            String datebypos = talksDates.get(position);

            JSONArray talksToSend = null;
            try {
                talksToSend = sortedTalks.getJSONArray(datebypos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            // The day's talks go into the fragment arguments as a JSON string, and the page parses
            // them back.
            bundle.putString("talkstosend", talksToSend.toString());

            ScreenSlidePageFragment slider = new ScreenSlidePageFragment();
            slider.setArguments(bundle);

            return (slider);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title list is filled in setupadapter before the adapter exists, so it matches
            // getCount.
            return finishedTitleDates.get(position);

        }
    }


}
