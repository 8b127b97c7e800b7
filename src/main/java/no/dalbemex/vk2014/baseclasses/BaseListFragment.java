/*
 * Base list fragment giving subclasses shared helpers: a network check, loader toggling, a custom
 * error toast, fade animations and a screen-width lookup cached in SharedUtils. onCreate fetches
 * the ConnectivityManager that isConnected reads, so isConnected works only after onCreate.
 * Subclasses assign loader and customToast, typically in onCreateView, and the loader and toast
 * helpers do nothing while those are null. getWidth measures the display once: while SharedUtils
 * reports a width of 0 it stores both width and height, then returns the stored width.
 */
package no.dalbemex.vk2014.baseclasses;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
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

public class BaseListFragment extends ListFragment{

	protected String errorMessage;
	protected View customToast; //den toast vi ska använda
	/**
	 * Last toast shown, kept so the next error can cancel it instead of queueing behind it.
	 */
	private Toast thetoast;
	protected RelativeLayout loader;  //progressbaren under actionbaren
	protected ConnectivityManager cm;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		
		// isConnected dereferences cm, so it must not be called before this runs.
		cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);	//för att se om det finns network tillgängligt
		// Without this, onCreateOptionsMenu below is never called for the fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item already in the shared menu, including the activity's, so the screen
		// shows only what a subclass adds after calling super.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	protected boolean isConnected(){
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
    	if (ni == null) {
        return false;
    } else {
    	return ni.isConnected();
    	}
	}
	
	
	/**
	 * hämtar mig
	 * @return guid för den inloggade användaren
	 */
	protected String loadMeGuid(){
		String guid="";
		JSONObject mejson;
		try{
			mejson = JSONSharedPreferences.loadJSONObject(this.getActivity(), "me", "meinfo");
			Me me = new Me(mejson);
			guid=me.getGuid();
		}catch(JSONException e){
			e.printStackTrace();
			// On a JSONException the fixed string "emptyguidnotes" is returned instead of the
			// initial empty string.
			guid="emptyguidnotes";
		}
		return guid;
	}
	
	protected void hideLoader(){
		if(loader!=null){
			Log.i("eventapp", "loader är inte null och ska sätta invisible");
			
			// INVISIBLE keeps the panel's space in the layout; the activity base uses GONE
			// instead.
			loader.setVisibility(View.INVISIBLE);
		}
		else{
			Log.i("eventapp", "loader är null");
		}
	}
	protected void showLoader(){
		if(loader!=null){
			Log.i("eventapp", "loader är inte null och ska sätta VISIBLE");
			loader.setVisibility(View.VISIBLE);
		}
	}
	
	protected void showErrorMessage(String message,Context context){
		// Does nothing when there is no message or no toast view has been inflated yet.
		if(message!=null && customToast!=null){
			TextView text = (TextView)customToast.findViewById(R.id.text);
			text.setText(message);
			// Cancelling the previous toast makes a new error replace it at once.
			if(thetoast!=null){
				thetoast.cancel();
			}
			thetoast = new Toast(context);
			// Top of the screen, shifted 150 pixels down.
			thetoast.setGravity(Gravity.TOP, 0, 150);
			thetoast.setDuration(Toast.LENGTH_LONG);
			// The same customToast view is reused for every toast; only its text changes.
			thetoast.setView(customToast);
			thetoast.show();
			
		}
	}
	
	protected void animate(TableLayout view){
		Animation anim = AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_in);
		view.startAnimation(anim);
	}
	
	protected void animateFadeOut(RelativeLayout view){
		
		// getActivity is null once the fragment is detached; the animation is then skipped and
		// only logged.
		if(getActivity()!=null){
			Animation anim = AnimationUtils.loadAnimation(getActivity(),android.R.anim.fade_out);

			if(anim!=null){
				view.startAnimation(anim);
			}else{
				Log.i("eventapp","anim var null i animate fadeout så hoopas inte kraschar nu");
			}
		}else{
			Log.i("eventapp","getActivity var null i animate fadeout så hoopas inte kraschar nu");
		}	
	}
	
	/**
	 * Mäter skärmen första gången och sparar bredd och höjd i SharedUtils.
	 * @return skärmens bredd
	 */
	protected int getWidth(){
		int widthtoreturn = SharedUtils.getWidth();
		// A stored width of 0 means the screen has not been measured; for example the first call
		// measures and saves, and later calls return the saved value without touching the display.
		if(widthtoreturn==0){	
			// Display.getSize exists only from API 13, so older devices use the deprecated
			// getters.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				setthewidth();
				settheheight();
			}else{
				setthewidthlessthenapi13();
				settheheightlessthenapi13();
			}
		}
		// Reads back from SharedUtils, so both branches return the same stored value.
		return SharedUtils.getWidth();
	}
	
	private void setthewidthlessthenapi13(){
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width;
		 
		width = display.getWidth();  // deprecated
		
		SharedUtils.setWidth(width);
	}
	
	private void settheheightlessthenapi13(){
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int height;
		height = display.getHeight();  // deprecated
		
		SharedUtils.setHeight(height);
	}
	
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void setthewidth(){
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
		
		SharedUtils.setWidth(width);
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void settheheight(){
		
		Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int height = size.y;
		
		SharedUtils.setHeight(height);
	}
}
