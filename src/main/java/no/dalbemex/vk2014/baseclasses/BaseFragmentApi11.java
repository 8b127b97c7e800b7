/*
 * Base fragment built on the framework android.app.Fragment, with helpers reached through
 * getActivity(). It provides a connectivity check, a lazily measured screen width kept in
 * SharedUtils, and the guid read from the JSON stored under me and meinfo. It also has loader and
 * error-toast helpers and fade animations. The SuppressLint annotation silences lint's NewApi
 * checks for the whole class. Subclasses assign loader and customToast, and the helpers using them
 * do nothing while they are null. The class does not touch the options menu.
 */
package no.dalbemex.vk2014.baseclasses;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Me;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BaseFragmentApi11 extends Fragment {
	protected ConnectivityManager cm;
	protected String errorMessage;
	protected RelativeLayout loader;
	protected View customToast;
	private Toast thetoast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needs the fragment attached, since the service comes from getActivity(); isConnected
		// relies on cm being set here.
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Check if the device currently is connected to any type of network. 
	 * @return true if there is a network, otherwise false
	 */
	protected boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// No default network gives a null NetworkInfo, and that counts as not connected.
		if (ni == null)
			return false;

		return ni.isConnected();
	}

	protected int getWidth() {
		int widthToReturn = SharedUtils.getWidth();
		// A stored width of zero means not measured yet. Both width and height are then measured
		// and saved, so later calls read SharedUtils directly.
		if (widthToReturn == 0) {
			// Display.getSize is available from API 13; below that the deprecated getWidth and
			// getHeight are used.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				setthewidth();
				settheheight();
			} else {
				setthewidthlessthenapi13();
				settheheightlessthenapi13();
			}
		
		}
		// Returns the stored value; if the display reported a width of 0, the next call measures
		// again.
		return SharedUtils.getWidth();
	}
	
	
    @SuppressWarnings("deprecation")
	private void setthewidthlessthenapi13() {
    	
    	 Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		    int width = display.getWidth();
		    SharedUtils.setWidth(width);
	}
    
    @SuppressWarnings("deprecation")
	private void settheheightlessthenapi13() {
    	
    	Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	    int height = display.getHeight();
	    SharedUtils.setHeight(height);
	}
	
	
	/**
	 * Requires Level 13
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void setthewidth() {
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    SharedUtils.setWidth(width);
	}
	
	/**
	 * Requires Level 13
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void settheheight() {
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    int height = size.y;
	    SharedUtils.setHeight(height);
	}
	
	/**
	 * Finds the guid for the user as saved in sharedpreferences
	 * and returns the guid-string
	 * @return string with guid of user, or "emptyguidnotes" if it could not be loaded
	 */
	protected String loadMeGuid() {
		String guid;
		try {
			// The JSON saved under me and meinfo is loaded and the guid is taken from it through
			// Me. Any JSONException along the way is caught here.
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(getActivity() , "me", "meinfo");
			Me me = new Me(mejson);
			guid = me.getGuid();
		} catch (JSONException e) {
			e.printStackTrace();
			// Fallback returned when loading or parsing fails, so callers receive a string instead
			// of an exception.
			guid = "emptyguidnotes";
		}
		return guid;
	}
	
	

	protected void hideLoader() {
		// INVISIBLE leaves the loader's layout space in place, so nearby views keep their
		// positions.
		if (loader != null)
			loader.setVisibility(View.INVISIBLE);
	}

	protected void showLoader() {
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}
    
    /**
     * Touches views directly without posting to the UI thread, so it belongs on the main thread.
     * The earlier toast is cancelled before the new one is built with the given context.
     */
    protected void showErrorMessage(final String message, final Context context) {
    	if (message != null && customToast != null) {
    		
        	TextView text = (TextView) customToast.findViewById(R.id.text);
	        text.setText(message);
	        if (thetoast != null) {
	        	thetoast.cancel();
	        }
	        thetoast = new Toast(context);
	        thetoast.setGravity(Gravity.TOP, 0, 150);
	        thetoast.setDuration(Toast.LENGTH_LONG);
	        thetoast.setView(customToast);
	        thetoast.show();
			
		}
	}
    
    protected void animate(TableLayout view) {
		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		view.startAnimation(anim);	
	}
	
    protected void animateFadeOut(RelativeLayout view) {
    	// A detached fragment has no activity to load the animation from, so the animation is
    	// skipped.
    	if (getActivity() != null) {
    		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
    		view.startAnimation(anim);
    	}
	}
    
    protected void animateFadeInView(View view) {
    	if (getActivity() != null) {
    		Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
    		view.startAnimation(anim);
    	}
	}
}
