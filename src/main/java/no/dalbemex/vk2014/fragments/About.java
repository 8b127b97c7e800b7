/*
 * Shows the details of the last opened conference: name, about text, homepage, wifi, social tags,
 * contact, logo, participant count, extra links and sponsors. onCreate reads the access token,
 * onCreateView keeps the inflater and shows the loader, and onActivityCreated runs
 * checkforupdates. checkforupdates draws the cached conference through updateinfo and, when
 * online, refetches it and redraws if it changed. When online, updateinfo starts the sponsor and
 * count requests, and a successful count response starts the extras request. Count and extras
 * responses are cached under the slug so the offline branch can redraw from them, and all four
 * queued requests carry the abouttasks tag that onDestroyView cancels.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseImageFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.imageloader.Utils;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * About fragment
 */
@SuppressLint("ValidFragment")
public class About extends BaseImageFragment {

    /**
     * Async task, fetching an image.
     */
    private FetchImageTask fetchImageTask;

    /**
     * Async task, fetching the sponsor images.
     */
    private FetchImageTask fetchSponsorTask;

    /**
     * Slug of the last opened event.
     */
    private String slug;

    /**
     * Should be set to true when a table is filled.
     */
    private Boolean tableisopened = false;

    /**
     * Sponsor array.
     */
    private JSONArray sponsorsArray;

    /**
     * Extra links array.
     */
    private JSONArray otherarray;

    /**
     * User access token.
     */
    private String token;

    /**
     * Header above the links table; looked up in updateinfo and made visible only when the extras
     * array has entries.
     */
    private TextView linksheader;

    /**
     * Header above the sponsor table; shown only after a non-empty sponsor response, and hidden
     * offline.
     */
    private TextView sponsorsheader;

    /**
     * Homepage opened when the sponsor image is clicked.
     */
    private String sponsorHomepage = "";

    /**
     * Volley ImageLoader
     */
    private ImageLoader volleyImageLoader;

    /**
     * Layoutinflater
     */
    private LayoutInflater inflater;

    /**
     * Instantiate the About fragment.
     */
    public About() {

    }

    /**
     * Below are the classlisteners.
     */

    View.OnClickListener sponsorClick = new View.OnClickListener() {
        // Uses the clicked view's id as an index into sponsorsArray, because fillUpSponsorTable
        // gives each item its array position as id; a click on the item with id 2 opens the webb
        // field of the third sponsor.
        public void onClick(View v) {
            if (isConnected()) {
                View buttonClicked = v;
                try {
                    String theurl = sponsorsArray.getJSONObject(buttonClicked.getId()).getString("webb");
                    // Opens the browser only for a non-empty value that is not the literal text
                    // null and that Utils.isURI accepts; any other value shows the no-valid-URL
                    // message.
                    if (theurl.length() > 0 && !theurl.equals("null") && theurl != null && Utils.isURI(theurl)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theurl));
                        startActivity(browserIntent);
                    } else {
                        showErrorMessage(getResources().getString(R.string.no_valid_url), getActivity());
                    }
                } catch (JSONException e) {
                    // A missing index or a missing webb key is only logged; the user sees nothing.
                    e.printStackTrace();
                }
            } else {
                showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
            }
        }
    };

    /**
     * Same flow as sponsorClick, but indexes otherarray and reads its link field; setuptable sets
     * each link row's id to its array position.
     */
    View.OnClickListener btnclick = new View.OnClickListener() {
        public void onClick(View v) {
            if (isConnected()) {
                View buttonClicked = v;

                try {
                    String theurl = otherarray.getJSONObject(buttonClicked.getId()).getString("link");
                    if (theurl.length() > 0 && !theurl.equals("null") && theurl != null && Utils.isURI(theurl)) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theurl));
                        startActivity(browserIntent);
                    } else {
                        showErrorMessage(getResources().getString(R.string.no_valid_url), getActivity());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the stored object has no access_token, the exception is swallowed and token keeps
            // its previous value, which is null on a new instance; every request URL built later
            // embeds whatever token holds.
            token = JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access").getString("access_token");
        } catch (JSONException e) { }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The image loader must be set before checkforupdates, because updateinfo hands it to the
        // logo view and fillUpSponsorTable hands it to each sponsor image.
        volleyImageLoader = ApplicationController.getInstance().getImageLoader();
        checkforupdates();
        // Hides the loader even when no conference is cached and updateinfo never ran.
        hideLoader();
    }

    private void getConferenceBySlug(final JSONObject oldconf) {
        // For slug abc the request path is conference/abc on the base URL, with the token in the
        // access_token query parameter.
        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "?access_token=" + token;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("special", "vad är confen: " + response);
                // When the fresh copy is not equal to the cached one, it replaces the cache and
                // updateinfo redraws the whole screen from that saved copy.
                if (!response.equals(oldconf)) {
                    JSONSharedPreferences.saveJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto", response);
                    updateinfo();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed refresh leaves the cached conference on screen and only reports the
                // error.
                hideLoader();
                showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        // Access the RequestQueue through your singleton class.
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "abouttasks");
    }

    public void checkforupdates() {
        try {
            JSONObject conf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
            // An empty cached object means no conference has been opened, so nothing is drawn and
            // slug stays unset.
            if (conf.length() > 0) {
                EventItem eventitem = new EventItem(conf);
                slug = eventitem.getSlug();
                if (isConnected()) {
                    hideLoader();
                    // Draws from cache first so the screen fills without waiting for the network;
                    // getConferenceBySlug then compares the fresh copy with conf and redraws only
                    // on a difference.
                    updateinfo();
                    getConferenceBySlug(conf);
                } else {
                    updateinfo();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideLoader();
        }
    }

    public void updateinfo() {
        try {
            JSONObject conf = JSONSharedPreferences.loadJSONObject(getActivity(), "eventlastloggedinto", "lastloggedinto");
            if (conf.length() > 0) {
                EventItem eventitem = new EventItem(conf);
                slug = eventitem.getSlug();
                // Every lookup below goes through getView(), so this method may only run while the
                // fragment's view exists, after onCreateView and before onDestroyView.
                TextView confname = (TextView) getView().findViewById(R.id.confname);
                String confnametext = eventitem.getName();
                confname.setText(confnametext);

                TextView homep = (TextView) getView().findViewById(R.id.homepage);
                String homepage = eventitem.getHomepage();

                TextView abouttv = (TextView) getView().findViewById(R.id.abouttext);
                String abouttext = eventitem.getAbout()+"\n";
                abouttv.setText(abouttext);
                // Linkify.ALL makes web addresses, email addresses, phone numbers and map
                // addresses inside the about text tappable.
                Linkify.addLinks(abouttv, Linkify.ALL);

                // The u tags make Html.fromHtml underline the homepage text; the text itself is
                // not clickable, and taps are handled by homepageholder below.
                homep.setText(Html.fromHtml("<u>" + homepage + "</u>"));

                TextView wifitv = (TextView) getView().findViewById(R.id.wifiinfo);
                final String wifi = eventitem.getWifi();
                wifitv.setText(Html.fromHtml("<u>" + wifi + "</u>"));
                TextView instaTV = (TextView) getView().findViewById(R.id.instagramvalue);
                String instagramhashtag = eventitem.getInstagram();
                instaTV.setText("#" + instagramhashtag);
                RelativeLayout instagramHolder = (RelativeLayout) getView().findViewById(R.id.instagramkeeper);
                instagramHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isConnected()) {
                            // Opens a fixed address; the Instagram hashtag is only displayed and
                            // is not part of the link.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.42/test.html"));
                            startActivity(browserIntent);
                        } else {
                            showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
                        }
                    }
                });
                TextView twittertv = (TextView) getView().findViewById(R.id.twittervalue);
                final String twittertext = eventitem.getTwitter();
                // When the tag is missing or is the literal text null, the layout's default text
                // is left in place.
                if (twittertext != null && !twittertext.equals("null")) {
                    twittertv.setText("#" + twittertext);
                }
                RelativeLayout homepageholder = (RelativeLayout) getView().findViewById(R.id.homepageholder);
                homepageholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isConnected()) {
                            // The homepage is checked at click time with the same rules as the
                            // sponsor links: non-empty, not the text null, and accepted by
                            // Utils.isURI.
                            if (homepage != null && homepage.length() > 0 && !homepage.equals("null") && Utils.isURI(homepage)) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(homepage));
                                startActivity(browserIntent);
                            } else {
                                showErrorMessage(getResources().getString(R.string.no_valid_url), getActivity());
                            }
                        } else {
                            showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
                        }
                    }
                });
                // The same captured address is used by both contactholder and the email button
                // below, so both open the same mail chooser.
                final String contact = eventitem.getContactEmail();
                RelativeLayout contactholder = (RelativeLayout) getView().findViewById(R.id.contactholder);
                contactholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendThisEmail(contact);
                    }
                });
                RelativeLayout wifiholder = (RelativeLayout) getView().findViewById(R.id.wifiholder);
                wifiholder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requires more than two characters, so a two-letter value such as ab is
                        // treated as missing wifi info and shows the error instead of the dialog.
                        if (wifi != null && wifi.length() > 2 && !wifi.equals("null")) {
                            showWifiDialog(wifi);
                        } else {
                            showErrorMessage(getResources().getString(R.string.about_error_no_wifi), getActivity());
                        }
                    }
                });
                RelativeLayout twitterHolder = (RelativeLayout) getView().findViewById(R.id.twitterkeeper);
                twitterHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isConnected()) {
                            if (twittertext != null && twittertext.length() > 2 && !twittertext.equals("null")) {
                                // The hashtag is appended to the search path exactly as stored,
                                // without URL encoding.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.twitter.com/search/" + twittertext));
                                startActivity(browserIntent);
                            } else {
                                showErrorMessage(getResources().getString(R.string.about_error_no_twitter_hashtag), getActivity());
                            }
                        } else {
                            showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
                        }
                    }
                });
                RelativeLayout facebookHolder = (RelativeLayout) getView().findViewById(R.id.facebookkeeper);
                facebookHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isConnected()) {
                            // The Facebook URL is read from the captured eventitem when the tap
                            // happens, not when the view is filled.
                            String urlfacebook = eventitem.getFacebook();
                            if (urlfacebook != null && urlfacebook.length() > 0 && !urlfacebook.equals("null") && Utils.isURI(urlfacebook)) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlfacebook));
                                startActivity(browserIntent);
                            } else {
                                showErrorMessage(getResources().getString(R.string.no_valid_url), getActivity());
                            }
                        } else {
                            showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
                        }
                    }
                });
                // Both header fields are assigned here; the branches after the try block and the
                // sponsor and extras callbacks use them, so they depend on this block having run.
                linksheader = (TextView) getView().findViewById(R.id.linksheader);
                sponsorsheader = (TextView) getView().findViewById(R.id.sponsorsheader);
                hideLoader();
                NetworkImageView theimage = (NetworkImageView) getView().findViewById(R.id.theimage);
                // The logo is requested only when online and when the logotype is non-empty and
                // not the text null; otherwise the view keeps its layout default.
                if (eventitem.getLogotype() != null && eventitem.getLogotype().length() != 0 && !eventitem.getLogotype().equals("null")) {
                    if (isConnected()) {
                        int width = getWidth();
                        Log.i("special", "ska sätta bredden till höjden: " + width);
                        // Sets the image height to the number returned by getWidth() while the
                        // width matches the parent, so the logo area follows that computed width.
                        theimage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
                        theimage.setImageUrl(eventitem.getLogotype(), volleyImageLoader);
                    }
                }
                String contactperson = eventitem.getContactPerson();
                TextView contacttv = (TextView) getView().findViewById(R.id.confhost);
                contacttv.setText(Html.fromHtml("<u>" + contactperson + "</u>"));
                Button emailbtn = (Button) getView().findViewById(R.id.btnsendemail);
                emailbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendThisEmail(contact);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Online: show cached count and links at once, then refresh them from the network.
        // Offline: show only what is cached.
        if (isConnected()) {
            getSponsors();
            try {
                // The cached count is keyed by slug, so each conference keeps its own value;
                // getParticipantsCount below replaces it when the response arrives.
                JSONObject thecount = JSONSharedPreferences.loadJSONObject(getActivity(), "participantscount", slug);
                setparticipantscount(thecount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Cached links are drawn right away; getOther redraws the table later, and
                // setuptable clears it first so rows are not duplicated.
                otherarray = JSONSharedPreferences.loadJSONArray(getActivity(), "otherarray", slug);
                if (otherarray.length() > 0) {
                    linksheader.setVisibility(View.VISIBLE);
                    setuptable();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The count request also starts the extras request when it succeeds, so fresh links
            // are fetched only after a successful count.
            getParticipantsCount();
        } else {
            // The sponsor table is never rebuilt from cache, so its header is hidden offline.
            sponsorsheader.setVisibility(View.GONE);
            try {
                JSONObject thecount = JSONSharedPreferences.loadJSONObject(getActivity(), "participantscount", slug);
                setparticipantscount(thecount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                otherarray = JSONSharedPreferences.loadJSONArray(getActivity(), "otherarray", slug);
                if (otherarray.length() > 0) {
                    linksheader.setVisibility(View.VISIBLE);
                    setuptable();
                } else {
                    linksheader.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        Log.i("qnekt", "ska cancela fetchImageTask och getSponsors och getParticipantsCount och getOther");
        // The queued Volley requests keep running while paused, so a screen that comes back still
        // fills in; fetchSponsorTask keeps running too.
        if (fetchImageTask != null) {
            Log.i("qnekt", "som dessutom inte var null");
            fetchImageTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The queued Volley requests are cancelled with the view, so no response calls getView()
        // or getActivity() once the screen is left.
        ApplicationController.getInstance().cancelPendingRequests("abouttasks");
        super.onDestroyView();
    }

    /**
     * Handles new mail
     *
     * @param contact address to the recipient of the mail.
     */
    private void sendThisEmail(String contact) {
        // Any address with more than one character is accepted; a shorter one shows the
        // unknown-recipient message.
        if (contact.length() > 1) {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the chooser to apps that handle email.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{contact});
            try {
                // The chooser throws ActivityNotFoundException when no app can send mail, which is
                // reported as a missing email client.
                startActivity(Intent.createChooser(i, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                showErrorMessage(getResources().getString(R.string.emailclient_not_installed), getActivity());
            }
        } else {
            showErrorMessage(getResources().getString(R.string.unknown_recipient), getActivity());
        }
    }

    /**
     * Get all the sponsors from API, save to SharedPreferences and fill up the table with info.
     */
    private void getSponsors() {
        // For slug abc the request path is conference/abc/sponsors, with the token in the
        // access_token query parameter.
        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/sponsors?access_token=" + token;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                sponsorsArray = response;
                // The response is cached under the sponsors key for this slug before the table is
                // drawn.
                JSONSharedPreferences.saveJSONArray(getActivity(), "sponsors", slug, sponsorsArray);
                if (sponsorsArray.length() > 0) {
                    sponsorsheader.setVisibility(View.VISIBLE);
                    // fillUpSponsorTable rebuilds the second table from sponsorsArray, which
                    // sponsorClick later indexes by row id.
                    fillUpSponsorTable();
                } else {
                    sponsorsheader.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "abouttasks");
    }

    @Override
    protected void animateFadeOut(final RelativeLayout view) {
        // Only plays the platform fade-out; it neither hides the view nor waits for the animation
        // to end, so the view's final visibility is left to the caller.
        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out);
        view.startAnimation(anim);
    }

    /**
     * Shows a dialog with the wifi info, offering to open the wifi settings.
     *
     * @param wifisettings wifi info shown as the dialog title.
     */
    private void showWifiDialog(final String wifisettings) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        // The wifi info is the dialog title, and the message asks whether to open the wifi
        // settings.
        alert.setTitle(wifisettings);
        alert.setMessage(getResources().getString(R.string.open_wifi_settings));

        alert.setPositiveButton(getResources().getString(R.string.global_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog is dismissed before the settings screen opens, so it is not shown
                // again when the user returns.
                dialog.cancel();
                openwifisettings();
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.global_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });


        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Open the default wifi settings if user wants to.
     */
    private void openwifisettings() {
        // Settings.ACTION_WIFI_SETTINGS opens the system wifi list, where the user can join the
        // network named in the dialog.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /**
     * Get total participants count from API and fill UI with info.
     */
    private void getParticipantsCount() {
        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/count?access_token=" + token;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The extras request is started before the count is saved and shown, chaining the
                // two requests.
                getOther();
                JSONSharedPreferences.saveJSONObject(getActivity(), "participantscount", slug, response);
                setparticipantscount(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed count only hides the loader and logs: no message is shown, and the
                // extras request is not started, so cached links stay on screen.
                hideLoader();
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        // Access the RequestQueue through your singleton class.
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "abouttasks");
    }

    /**
     * Get extra information, like links, from API
     */
    private void getOther() {
        String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/extras?access_token=" + token;

        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // A successful extras response replaces otherarray, caches it under this slug, and
                // redraws the links table or hides its header when the array is empty.
                otherarray = response;
                JSONSharedPreferences.saveJSONArray(getActivity(), "otherarray", slug, otherarray);
                if (otherarray.length() > 0) {
                    linksheader.setVisibility(View.VISIBLE);
                    setuptable();
                } else {
                    linksheader.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed extras request is only logged; the table drawn from cache stays on
                // screen.
                VolleyLog.e("Error: ", error.getMessage());
            }
        });
        // Access the RequestQueue through your singleton class.
        ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "abouttasks");
    }

    /**
     * Here's the first table. It's for extra links.
     */
    private void setuptable() {

        // This local lookup shadows the linksheader field, so the header is found again from the
        // current view.
        final TextView linksheader = (TextView) getView().findViewById(R.id.linksheader);
        if (otherarray.length() > 0) {
            linksheader.setVisibility(View.VISIBLE);
            TableLayout table = (TableLayout) getView().findViewById(R.id.TableLayout01);
            // Clearing the table first lets this run twice, once from cache and once from the
            // network, without stacking rows.
            table.removeAllViews();
            table.setStretchAllColumns(true);
            int otherarraylength = otherarray.length();
            for (int i = 0; i < otherarraylength; i++) {
                try {
                    String title = otherarray.getJSONObject(i).getString("title");
                    TableRow row = new TableRow(getActivity());
                    row.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    // Uses the inflater kept in onCreateView; attachToRoot is false, so the item
                    // is added to the row only by the addView call below.
                    View item = inflater.inflate(R.layout.table_item_for_links, row, false);
                    final TextView rowtitle = (TextView) item.findViewById(R.id.link_text);
                    rowtitle.setText(title);
                    // The id is the array position, which btnclick uses to find the link; the row
                    // with id 0 opens the first entry's link.
                    item.setId(i);
                    item.setOnClickListener(btnclick);
                    row.addView(item);

                    table.addView(row);
                    // Set to true as soon as one row has been added.
                    tableisopened = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            table.requestLayout();
            // animate comes from the base class and runs on the rebuilt table.
            animate(table);
        } else {
            linksheader.setVisibility(View.GONE);
        }

    }

    /**
     * Fill up the total participants count with a bit of JSON parsing
     *
     * @param thecount JSON object holding the "total" count.
     */
    private void setparticipantscount(JSONObject thecount) {
        TextView parval = (TextView) getView().findViewById(R.id.participantsvalue);
        try {
            // getString also returns a numeric total in text form; when the key is missing, the
            // previous text stays and the exception is only logged.
            String total = thecount.getString("total");
            parval.setText(total);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fillUpSponsorImage() {
        String sponsorimageurl = "";
        JSONObject sponsor = null;
        try {
            // Only the first sponsor is used; its webb value is stored in sponsorHomepage, which
            // the click listener reads when tapped.
            sponsor = sponsorsArray.getJSONObject(0);
            sponsorimageurl = sponsor.getString("image");
            sponsorHomepage = sponsor.getString("webb");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ImageView sponsorimageview = (ImageView) getView().findViewById(R.id.sponsorsimage);
        sponsorimageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The homepage is checked when the tap happens, so a value loaded later is still
                // picked up; an invalid value makes the tap do nothing.
                if (sponsorHomepage.length() > 0 && !sponsorHomepage.equals("null") && sponsorHomepage != null && Utils.isURI(sponsorHomepage)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsorHomepage));
                    startActivity(browserIntent);
                }
            }
        });
        if (sponsorimageurl != null && !sponsorimageurl.equals("null") && Utils.isURI(sponsorimageurl)) {
            // Skips the image when the task was cancelled or the download returned no bitmap.
            fetchSponsorTask = new FetchImageTask(){
                @Override
                protected void onPostExecute(Bitmap resultimage) {
                    if (!isCancelled() && resultimage != null) {
                        showTheImageAsItIs(resultimage, sponsorimageview);
                    }
                }
            };
            fetchSponsorTask.execute(sponsorimageurl);
        }
    }

    /**
     * This is the second table. It's for sponsors images.
     */
    private void fillUpSponsorTable() {
        Log.i("special", "sponsorarray length " + sponsorsArray.length());
        TableLayout table = (TableLayout) getView().findViewById(R.id.TableLayout02);
        table.removeAllViews();
        table.setStretchAllColumns(true);
        // Stretching and shrinking all columns makes each one-cell row fill the table width
        // without overflowing it.
        table.setShrinkAllColumns(true);
        int otherarraylength = sponsorsArray.length();
        for (int i = 0; i < otherarraylength; i++) {
            try {
                String imageurl = sponsorsArray.getJSONObject(i).getString("image");
                // Sponsors without a valid image get no row, but ids stay array positions: if
                // sponsor 1 is skipped, the next row still has id 2 and opens sponsor 2's
                // homepage.
                if (imageurl != null && !imageurl.equals("null") && Utils.isURI(imageurl)) {
                    TableRow row = new TableRow(getActivity());
                    row.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
                    View item = inflater.inflate(R.layout.table_item_for_images, row, false);
                    NetworkImageView rowImage = (NetworkImageView) item.findViewById(R.id.thenetworksponsorimage);
                    rowImage.setImageUrl(imageurl, volleyImageLoader);
                    item.setId(i);
                    item.setOnClickListener(sponsorClick);
                    row.addView(item);
                    table.addView(row);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        table.requestLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);

        this.inflater = inflater;
        // customToast and loader are base-class fields that this fragment must set before the
        // base-class helpers use them.
        customToast = this.inflater.inflate(R.layout.toast_layout, (ViewGroup) view.findViewById(R.id.toast_layout_root));
        loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        // The loader stays visible until hideLoader runs in onActivityCreated, checkforupdates or
        // updateinfo.
        showLoader();
        return view;
    }
}
