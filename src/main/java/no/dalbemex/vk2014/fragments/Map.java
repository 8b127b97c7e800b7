/*
 * Shows event maps. Map entries come from a background cache helper, or offline from saved JSON,
 * and their titles fill a spinner and the action bar's list navigation. Picking an entry resolves
 * its "extraImage" URL. Online, the image is shown in a WebView straight from that URL while
 * FetchImageTasker saves a PNG copy under the app's Pictures/VKMaps folder; offline, that copy is
 * read back and shown as a JPEG data URI. Fetched maps, rooms and people arrive at onTaskCompleted
 * and are saved per event slug, which is what the offline path reads. The action bar's navigation
 * mode switches between list and standard as the fragment resumes or pauses and as the side menu
 * opens or closes.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseFragment;
import no.dalbemex.vk2014.db.BackgroundCacheSingleItems;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.interfaces.OnMenuOpen;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;
import no.dalbemex.vk2014.interfaces.OnTaskError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Map extends BaseFragment implements ActionBar.OnNavigationListener, OnTaskCompleted,
        OnTaskError, OnMenuOpen {

    private View view;
    /**
     * Set once setupNavigation has installed this fragment's list callbacks; onResume and
     * onMenuChanged restore list mode only when it is true.
     */
    private boolean navigationListAdded = false;
    private String roomChosen = "";
    /**
     * The image download started most recently. It is kept so that a new selection or onPause can
     * cancel it.
     */
    private FetchImageTasker mapFetcher;
    /**
     * Created lazily by createNewBc and shared by getGenericMap and getRooms.
     */
    private BackgroundCacheSingleItems bc;
    private String token;
    private EventItem eventItem;
    /**
     * Starts as the event's map image, then holds the image URL of the last selected map entry.
     */
    private String imageUrl;
    private String slug;
    /**
     * Latest map, room and people arrays, from fetches or the offline cache; currentMaps is
     * indexed by navigation position in getImageUrlFromMap.
     */
    private JSONArray currentMaps, currentRooms, currentPeople;
    Dialog listDialog;
    ListView list;
    Dialog peopleDialog;
    /**
     * Lets only the first call to startAnimateBall play the slide-in for this fragment instance.
     */
    private boolean animatedBall = false;
    /**
     * Made visible whenever no map image can be shown, and hidden when one is being loaded.
     */
    private RelativeLayout nomapavailableview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu is not called for the fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.i("qnekt", "profile oncreateoptionsmenu");
        inflater.inflate(R.menu.main, menu);
        // Registers for side-menu changes so that onMenuChanged can hide the map list while the
        // menu is open.
        NewLoggedInMenu.setMenuOpenListener(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.map_fragment, container, false);
        // The loader and toast views are bound before the loading below starts, since that loading
        // can show the loader or a message.
        this.loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        this.customToast = inflater.inflate(R.layout.toast_layout,
                (ViewGroup) view.findViewById(R.id.toast_layout_root));
        nomapavailableview = (RelativeLayout)view.findViewById(R.id.noEventsView);
        try {
            JSONObject conf = JSONSharedPreferences.loadJSONObject(getActivity(),
                    "eventlastloggedinto", "lastloggedinto");
            eventItem = new EventItem(conf);
            this.imageUrl = eventItem.getMapImage();
            slug = eventItem.getSlug();
        } catch (JSONException e1) {
            // An unreadable saved event counts as none, as in the hub, so eventItem is never null.
            eventItem = new EventItem(new JSONObject());
        }
        try {
            // If no token is stored, the JSONException skips both the fetches and the offline
            // cache, so no map list is set up.
            token = JSONSharedPreferences
                    .loadJSONObject(getActivity(), "accesstoken", "access")
                    .getString("access_token");
            if (isConnected()) {
                // Online, maps and rooms are requested; the map list is built later, when the
                // "map" result reaches onTaskCompleted.
                this.getGenericMap();
                this.getRooms();
            } else {
                // Offline, the arrays that onTaskCompleted saved under this event's slug are
                // reused, and the map list is built at once.
                currentMaps = JSONSharedPreferences
                        .loadJSONArray(getActivity(), "map", this.eventItem.getSlug());
                currentRooms = JSONSharedPreferences
                        .loadJSONArray(getActivity(), "rooms", this.eventItem.getSlug());

                currentPeople = JSONSharedPreferences
                        .loadJSONArray(getActivity(), "people", this.eventItem.getSlug());

                setItemsToNavSpinnerAndMap(currentMaps);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ImageButton btnRoomChooser = (ImageButton) view
                .findViewById(R.id.roomChooser);
        btnRoomChooser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands over currentRooms as it is now: the offline cache, or online the fetched
                // rooms (null until they arrive).
                NewLoggedInMenu.getInstance().showTopLevelFragmentPeople(currentRooms);
            }
        });
        return view;
    }

    /**
     * Slides the room chooser wrapper in from the bottom, taking 500 ms after a 1000 ms delay.
     */
    private void startAnimateBall() {
        if(!animatedBall) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(),R.anim.abc_slide_in_bottom);
            animation.setDuration(500);
            animation.setStartOffset(1000);

            view.findViewById(R.id.roomchoserWrapper).startAnimation(animation);
            animatedBall = true;
        }
    }


    /**
     * Creates the cache helper if needed and requests the rooms; the "rooms" type matches the
     * branch in onTaskCompleted that stores them.
     */
    private void getRooms() {
        if (this.bc == null) {
            createNewBc();
        }
        this.bc.getRooms(this, "rooms", this, eventItem, token);
    }


    private JSONObject getObjFromName(String name) {
        JSONObject jo;
        for (int i = 0; i < currentPeople.length(); i++) {
            try {
                jo = currentPeople.getJSONObject(i);
                String nameToCompareWith = jo.getString("firstname")
                        + " " + jo.getString("surname");
                if (nameToCompareWith
                        .equals(name)) {
                    return jo;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }


    private void showPeopleDialog() {
        Log.i("special", "nu visa people dialog");
        if (peopleDialog != null) {
            peopleDialog.show();
        }
    }


    private void showdialog() {
        Log.i("special", "nu visa room dialog");
        if (listDialog != null) {
            listDialog.show();
        }
    }


    /**
     * Turns a navigation position into its image URL ("" when the entry has none) and loads that
     * image.
     */
    private void getTitleAndImageAndContinueLoadingPage(int position) {
        String img = getImageUrlFromMap(position);
        continueLoadingPage(img);
    }


    /**
     * Requests the map list uncategorized; its "map" type is what makes onTaskCompleted rebuild
     * the navigation.
     */
    private void getGenericMap() {
        if (this.bc == null) {
            createNewBc();
        }
        boolean categorize = false;
        this.bc.getGenerics(this, "map", this, categorize);
    }

    private void createNewBc() {
        this.bc = new BackgroundCacheSingleItems();
    }

    @Override
    public void onTaskError(VolleyError error, String type) {
        // Only logs the error; the views are left as they are.
        Log.i("error", "error hämta map type: " + type + " error: " + error);
    }


    @Override
    public void onTaskCompleted(JSONArray object, String type, JSONObject obj) {
        if (type.equals("map")) {
            JSONSharedPreferences.saveJSONArray(getActivity(), "map",
                    this.eventItem.getSlug(), object);
            this.currentMaps = object;
            setItemsToNavSpinnerAndMap(object);
        } else if (type.equals("rooms")) {
            Log.i("special", "fick rooms: " + object);
            JSONSharedPreferences.saveJSONArray(getActivity(), "rooms", this.eventItem.getSlug(), object);
            currentRooms = object;
        } else if (type.equals("people")) {
            Log.i("special", "fick people: " + object);
            JSONSharedPreferences.saveJSONArray(getActivity(), "people", this.eventItem.getSlug(), object);
            currentPeople = object;
        } else if (type.equals("post_message")) {
            Log.i("special", "fick postmessasge result: " + obj);
            // A post_message result is confirmed through showErrorMessage, using the sent-ok
            // string.
            showErrorMessage(getResources().getString(R.string.messages_sent_ok),getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores list navigation only if this fragment installed it and the side menu is closed.
        if (this.navigationListAdded && !NewLoggedInMenu.getInstance().isMenuOpen()) {
            NewLoggedInMenu.getInstance().getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }

    }

    /**
     * Builds one title per map entry, in array order; an entry without a "title" is logged and
     * left out. The single adapter then backs both the in-layout spinner and the action bar list.
     */
    public void setItemsToNavSpinnerAndMap(JSONArray maps) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < maps.length(); i++) {
            try {
                String title = maps.getJSONObject(i).getString("title");
                list.add(title);
            } catch (JSONException e) {
                Log.i("special", "fel parsa json");
            }
        }
        String mapimage = "";
        try {
            mapimage = maps.getJSONObject(0).getString("extraImage");
        } catch (JSONException e) {
        }

        String mapName = "";
        try {
            mapName = maps.getJSONObject(0).getString("title");
        } catch (JSONException e) {
            mapimage = "";
        }

        Spinner spinner2 = (Spinner) this.view.findViewById(R.id.spinner1);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.actionbar_spinner, list);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        dataAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown);
        // The same adapter is passed to setupNavigation, so the spinner and the action bar show
        // the same titles.
        spinner2.setAdapter(dataAdapter);

        setupNavigation(dataAdapter, mapimage, mapName);
    }

    private void setupNavigation(ArrayAdapter<String> dataAdapter,
                                 String mapimage, String mapName) {
        // Once the callbacks are installed, selections in the action bar list arrive at
        // onNavigationItemSelected.
        NewLoggedInMenu.getInstance()
                .getSupportActionBar()
                .setListNavigationCallbacks(dataAdapter, this);
        // Set before switching modes, so that onResume and onMenuChanged know there is a list to
        // restore.
        this.navigationListAdded = true;
        NewLoggedInMenu.getInstance().getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        Log.i("special", "setupnavigation continueloadingpage");
    }

    @Override
    public void onDestroy() {
        // The requests end with the fragment; a pause lets them finish.
        ApplicationController.getInstance().cancelPendingRequests("map");
        ApplicationController.getInstance().cancelPendingRequests("room");
        ApplicationController.getInstance().cancelPendingRequests("people");
        super.onDestroy();
    }

    /**
     * Cancels any image download still running. The navigation mode is reset to standard so the
     * next screen does not inherit this fragment's map list.
     */
    @Override
    public void onPause() {
        Log.i("special", "körs onpause i map nu?");
        NewLoggedInMenu.getInstance()
                .getSupportActionBar()
                .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // A cancelled download saves no file, so no partial map is cached when the fragment
        // pauses.
        if (mapFetcher !=null) {
            mapFetcher.cancel(true);
        }

        super.onPause();
    }

    /**
     * Returns the "extraImage" of the entry at this position, or "" when the entry or the field is
     * missing.
     */
    private String getImageUrlFromMap(int position) {
        String s = "";
        try {
            s = currentMaps.getJSONObject(position).getString("extraImage");
        } catch (JSONException e) {
        }
        return s;
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        Log.i("special", "onNavigationItemSelected continueloadingpage");
        getTitleAndImageAndContinueLoadingPage(position);
        // Returning false reports the navigation event as not consumed.
        return false;
    }

    /**
     * Needs a URL of at least 5 characters; shorter ones, including "", show the no-map view. The
     * cache file name is the URL's last path segment plus the event slug, so "a/b/hall.png" with
     * slug "vk" gives "hall.pngvk". FetchImageTasker builds the same name, so the two must change
     * together.
     */
    private void continueLoadingPage(String imageurl) {
        // lastIndexOf returns -1 when there is no '/', so the whole string becomes the title.
        String mapTitle = imageurl.substring(imageurl.lastIndexOf('/') + 1);
        imageUrl = imageurl;
        if(imageUrl != null && imageUrl.length() >= 5){
            if (isConnected()) {
                nomapavailableview.setVisibility(View.INVISIBLE);
                Log.i("special", "nu visa loader");
                showLoader();

                // Online, the WebView loads the image straight from the network; the download
                // below only fills the offline copy.
                showCachedImageInWebView(imageUrl);

                if (isExternalStorageWritable()) {
                    File sdCard = getAlbumStorageDir(getActivity(), "VKMaps");
                    File directory = new File(sdCard.getAbsolutePath());
                    String pathtocheck = directory.getAbsolutePath()
                            + "/"
                            + mapTitle
                            + eventItem.getSlug();
                    Log.i("special", "check path exist: " + pathtocheck);
                    File file = new File(directory.getAbsolutePath()
                            + "/"
                            + mapTitle
                            + eventItem.getSlug());
                    // An existing copy is kept, and nothing is fetched again.
                    if (file.exists()) {
                        Log.i("special", "fuile exist");
                    } else {

                        // The previous download is cancelled before a new one starts, so that only
                        // the latest selection is saved.
                        if (mapFetcher != null) {
                            mapFetcher.cancel(true);
                        }
                        mapFetcher = new FetchImageTasker();
                        mapFetcher.execute(imageUrl);
                    }
                }
            } else {
                // Offline, the saved copy is decoded, re-encoded as a JPEG at quality 50 and
                // handed to the WebView as a base64 data URI, since no URL serves it.
                nomapavailableview.setVisibility(View.INVISIBLE);
                File sdCard = getAlbumStorageDir(getActivity(), "VKMaps");
                File directory = new File(sdCard.getAbsolutePath());
                File file = new File(directory, mapTitle
                        + eventItem.getSlug());
                try {
                    FileInputStream streamIn = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                    try {
                        streamIn.close();
                        // A corrupt or partly written copy decodes to null: it is shown as no map,
                        // as a missing copy is.
                        if (bitmap == null) {
                            nomapavailableview.setVisibility(View.VISIBLE);
                            showErrorMessage(getResources().getString(R.string.map_offlinemode_warning_imagenotavailable),getActivity());
                            hideLoader();
                            startAnimateBall();
                            return;
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                        String imageBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                        imageBase64 = "data:image/jpeg;base64," + imageBase64;

                        showCachedImageInWebView(imageBase64);
                        // Recycled only after encoding: the WebView receives the base64 string,
                        // not the bitmap.
                        bitmap.recycle();
                    } catch (IOException e) {

                        // A failed close still ends the loading state, but shows no map and no
                        // message.
                        hideLoader();
                        startAnimateBall();
                    }

                } catch (FileNotFoundException e) {
                    // No saved copy exists for this map, so the no-map view and the offline
                    // warning are shown.
                    nomapavailableview.setVisibility(View.VISIBLE);
                    showErrorMessage(getResources().getString(R.string.map_offlinemode_warning_imagenotavailable),getActivity());
                    hideLoader();
                    startAnimateBall();
                }
            }
        } else {
            // With no usable URL, the no-map view replaces the loader.
            nomapavailableview.setVisibility(View.VISIBLE);
            hideLoader();
            startAnimateBall();
        }
    }

    /**
     * Returns the album folder under the app's external Pictures directory and creates it if
     * needed. The result of mkdirs is ignored, so a folder that already exists is fine.
     */
    public File getAlbumStorageDir(Context context, String albumName) {
        File file = new File(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                albumName);
        file.mkdirs();
        
        return file;
    }


    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // True only when the state is MEDIA_MOUNTED; read-only or removed storage counts as not
        // writable.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Renders imagepath, which may be a URL or a data URI, as a single img sized to the fragment
     * width inside zero-margin HTML. The initial scale comes from getScale, and built-in zoom with
     * a wide viewport allows zooming in.
     */
    private void showCachedImageInWebView(String imagepath) {
        int width = this.getWidth();
        WebView myWebView = (WebView) this.view.findViewById(R.id.myWebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.setPadding(0, 0, 0, 0);
        myWebView.setInitialScale(getScale(width));
        String page = "<html style=\"margin:0; padding:0;\"><body style=\"margin:0; padding:0; \"width:"
                + width
                + "\" \"><img style=\"width:"
                + width
                + "\"  src=\""
                + imagepath
                + "\"/></body></html>";

        myWebView.loadDataWithBaseURL("fake", page, "text/html", "UTF-8", "");

        // Both a finished load and a failed load end with the loader hidden and the room chooser
        // animated; a failure also shows the numeric error code.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                Log.i("special", "web finished loading");
                super.onPageFinished(webview, url);
                hideLoader();
                startAnimateBall();
            }


            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, java.lang.String description,
                                        java.lang.String failingUrl) {
                super.onReceivedError(view,errorCode,description,failingUrl);
                Log.i("special", "webview error");
                hideLoader();
                startAnimateBall();
                showErrorMessage(Integer.toString(errorCode), getActivity());
            }
        });
    }

    private int getScale(int width) {
        // Dividing width by itself gives 1, so any nonzero width yields 100. A width of 0 gives
        // 0.0/0.0 = NaN, which intValue turns into 0.
        Double val = new Double(width) / new Double(width);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Downloads one image off the UI thread, then on the UI thread saves it as a PNG in the VKMaps
     * folder, named by the same rule as continueLoadingPage.
     */
    private class FetchImageTasker extends AsyncTask<String, Integer, Bitmap> {
        private String theImageUrl;

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // The URL is kept because onPostExecute needs it to build the file name.
            theImageUrl = params[0];
            try {
                // A malformed URL or an I/O failure leaves bitmap null, which onPostExecute treats
                // as nothing to save.
                bitmap = BitmapFactory.decodeStream((InputStream) new URL(params[0]).getContent());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap result) {

            // Skips saving when the task was cancelled by a newer selection or by onPause.
            if (!isCancelled()) {
                if (result != null) {
                    Log.i("special", "fick kartan");
                    String mapTitle = theImageUrl.substring(theImageUrl.lastIndexOf('/') + 1);
                    File file = new File(getAlbumStorageDir(getActivity(), "VKMaps"),
                            mapTitle + eventItem.getSlug());
                    FileOutputStream outStream = null;
                    try {

                        outStream = new FileOutputStream(file);
                        // A write that fails, e.g. on full storage, makes compress return false,
                        // and goes to the catch below.
                        if (!result.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
                            throw new IOException("map not written");
                        }
                        outStream.flush();
                        outStream.close();


                        // The bitmap is recycled only after it is written; nothing here displays
                        // it.
                        result.recycle();
                    } catch (Exception e) {
                        Log.i("special", "fel spara kartan");
                        // The stream is closed and the partial file removed, so that the exists()
                        // check in continueLoadingPage does not take it for a saved map.
                        try {
                            if (outStream != null) {
                                outStream.close();
                            }
                        } catch (IOException e2) {
                        }
                        file.delete();
                    }
                    Log.i("special", "efter sparat kartan");
                }
            }
        }
    }

    @Override
    public void onMenuChanged(boolean isOpen) {
        if (isOpen) {

            NewLoggedInMenu.getInstance()
                    .getSupportActionBar()
                    .setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        } else {
            if (this.navigationListAdded && this.isVisible()){
                NewLoggedInMenu.getInstance()
                        .getSupportActionBar()
                        .setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            }
        }
    }

}
