/*
 * Base support-library fragment whose helpers reach the device through getActivity(). It provides
 * a connectivity check, a lazily measured screen width kept in SharedUtils, loader and error-toast
 * helpers, and fade animations. loadMeGuid reads the JSON stored in shared preferences under me
 * and meinfo and returns the guid taken from it through Me. The class joins the options menu only
 * to clear it. Subclasses assign loader and customToast, and the helpers that use them do nothing
 * while they are null.
 */
package no.dalbemex.vk2014.baseclasses;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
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

public class BaseFragment extends Fragment {
	protected ConnectivityManager cm;
	protected String errorMessage;
	protected RelativeLayout loader;
	protected View customToast;
	private Toast thetoast;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The service is fetched through getActivity(), so the fragment must already be attached
		// when onCreate runs. isConnected depends on this assignment.
		cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without this flag, onCreateOptionsMenu below is never called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Check if the device currently is connected to any type of network. 
	 * @return true if there is a network, otherwise false
	 */
	protected boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null)
			return false;

		return ni.isConnected();
	}
	 
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Removes every item already in the menu before the default handling runs, including
			// items the host activity or other fragments added earlier.
			menu.clear();
			super.onCreateOptionsMenu(menu, inflater);
		}
	

	protected int getWidth() {
		int widthToReturn = SharedUtils.getWidth();
		// Zero means nothing has been measured yet. Width and height are both saved, so later
		// calls only read SharedUtils, while a reported width of 0 triggers a new measurement each
		// time.
		if (widthToReturn == 0) {
			// API 13 and later use Display.getSize; earlier levels fall back to the deprecated
			// getWidth and getHeight.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				setthewidth();
				settheheight();
			} else {
				setthewidthlessthenapi13();
				settheheightlessthenapi13();
			}
		
		}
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
			// Loads the JSON saved under the names me and meinfo and takes the guid through Me. A
			// JSONException from either the load or the parse turns into the fallback string below
			// rather than an exception for the caller.
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(getActivity() , "me", "meinfo");
			Me me = new Me(mejson);
			guid = me.getGuid();
		} catch (JSONException e) {
			e.printStackTrace();
			guid = "emptyguidnotes";
		}
		return guid;
	}
	
	

	protected void hideLoader() {
		if (loader != null)
			loader.setVisibility(View.INVISIBLE);
	}

	protected void showLoader() {
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}
    
    /**
     * Nothing here is posted to the UI thread, so call this from the main thread; the given
     * context builds the toast. The previous toast is cancelled first, so only the newest message
     * is shown.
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
    	// getActivity() is null once the fragment is detached, and loading an animation needs a
    	// Context, so the animation is skipped in that state.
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
