/*
 * Base activity for detail screens with a few shared UI helpers. It offers a network check through
 * the ConnectivityManager cached in onCreate, loader show and hide, a custom-view error toast, and
 * stock slide and fade animations. It also keeps a lazily measured screen width in SharedUtils.
 * Subclasses assign loader and customToast themselves, and while either is null the helpers that
 * use it do nothing. isConnected needs onCreate to have run first, because cm is only assigned
 * there.
 */
package no.dalbemex.vk2014.baseclasses;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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
import no.dalbemex.vk2014.db.SharedUtils;

public class BaseDetailView extends ActionBarActivity {
	/**
	 * Assigned in onCreate and read by isConnected; it stays null before that.
	 */
	protected ConnectivityManager cm;
	protected String errorMessage;
	/**
	 * Optional progress view that subclasses assign; showLoader and hideLoader skip it while it is
	 * null.
	 */
	protected RelativeLayout loader;
	/**
	 * View that subclasses supply for error toasts; it must contain a TextView with id text, which
	 * showErrorMessage fills with the message.
	 */
	protected View customToast;
	/**
	 * Last toast shown, kept so the next error can cancel it and take its place at once.
	 */
	private Toast thetoast;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Check if the device currently is connected to any type of network. 
	 * @return true if there is a network, otherwise false
	 */
	protected boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as not connected.
		if (ni == null)
			return false;

		return ni.isConnected();
	}
	
	protected void hideLoader() {
		if (loader != null) {
			// GONE also gives up the loader's layout space, so neighbouring views can move into
			// it.
			loader.setVisibility(View.GONE);
		}
	}

	protected void showLoader() {
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}
	
    protected void showErrorMessage(final String message) {
    	if (message != null && customToast != null) {
    		// Posted to the UI thread so code on background threads can report errors. The one
    		// customToast view is reused for every toast, and a null message or a null customToast
    		// shows nothing.
    		runOnUiThread(new Runnable() {
				
				public void run() {
					TextView text = (TextView) customToast.findViewById(R.id.text);
			        text.setText(message);
			        if (thetoast != null) {
			        	thetoast.cancel();
			        }
			        thetoast = new Toast(getApplicationContext());
			        thetoast.setGravity(Gravity.TOP, 0, 150);
			        thetoast.setDuration(Toast.LENGTH_LONG);
			        thetoast.setView(customToast);
			        thetoast.show();
					
				}
			});
    	}
	}
    
    protected void animateFromLeft(RelativeLayout view) {
		Animation anim = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.slide_in_left);
		view.startAnimation(anim);
	}
    
    protected void animateFadeIn(RelativeLayout view) {
		Animation anim = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
		view.startAnimation(anim);
	}

    protected void animate(TableLayout view) {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		view.startAnimation(anim);	
	}
	
	protected void animateFadeOut(RelativeLayout view) {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
		view.startAnimation(anim);
	}

	protected int getWidth() {
		int widthToReturn = SharedUtils.getWidth();
		// Zero means no size is stored yet. Width and height are then both measured and saved, so
		// later calls only read SharedUtils. If the display reports a width of 0, the measuring
		// repeats on every call.
		if (widthToReturn == 0) {
			// Display.getSize exists from API 13; older devices use the deprecated
			// Display.getWidth and getHeight instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				setthewidth();
				settheheight();
			} else {
				setthewidthlessthenapi13();
				settheheightlessthenapi13();
			}
		
		}
		// The result is read back from SharedUtils rather than from a local, so a freshly measured
		// width and a cached one come from the same place.
		return SharedUtils.getWidth();
	}
	
	
    @SuppressWarnings("deprecation")
	private void setthewidthlessthenapi13() {
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();
	    SharedUtils.setWidth(width);
	}
    
    @SuppressWarnings("deprecation")
	private void settheheightlessthenapi13() {
    	
    	Display display = getWindowManager().getDefaultDisplay(); 
	    int height = display.getHeight();
	    SharedUtils.setHeight(height);
	}
	
	
	/**
	 * Requires Level 13
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void setthewidth() {
		Display display = getWindowManager().getDefaultDisplay(); 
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
		Display display = getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    int height = size.y;
	    SharedUtils.setHeight(height);
	}
}
