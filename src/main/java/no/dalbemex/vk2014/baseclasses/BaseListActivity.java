/*
 * Base activity for list screens with the shared helpers. It provides a connectivity check through
 * the ConnectivityManager set in onCreate, and a Me built from the JSON stored under me and
 * meinfo. It also offers loader show and hide with a fade-out, an error toast posted to the UI
 * thread, and stock animations. Subclasses assign loader and customToast; while either is null,
 * the helpers that use it do nothing.
 */
package no.dalbemex.vk2014.baseclasses;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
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
import no.dalbemex.vk2014.eventobjects.Me;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseListActivity extends ActionBarActivity {
	protected ConnectivityManager cm;
	protected String errorMessage;
	protected RelativeLayout loader;
	protected View customToast;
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

		// getActiveNetworkInfo gives null when there is no default network, which is treated as
		// not connected.
		if (ni == null)
			return false;

		return ni.isConnected();
	}
	
	protected Me loadMe() {
			// Stays null when the stored JSON cannot be loaded or parsed, so callers must handle a
			// null result.
			Me me = null;
			JSONObject mejson;
			try {
				mejson = JSONSharedPreferences.loadJSONObject(this , "me", "meinfo");
				me = new Me(mejson);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return me;
		}

	protected void hideLoader() {
		if (loader != null) {
			// INVISIBLE keeps the loader's layout space; the fade-out animation is then started on
			// it.
			loader.setVisibility(View.INVISIBLE);
			animateFadeOut(loader);
		}
	}

	protected void showLoader() {
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}
	
    protected void showErrorMessage(final String message) {
    	if (message != null && customToast != null) {

    		// Runs on the UI thread so background callers can report errors. The earlier toast is
    		// cancelled so only the newest message shows, and customToast must contain a TextView
    		// with id text.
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
}
