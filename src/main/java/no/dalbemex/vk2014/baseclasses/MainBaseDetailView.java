/*
 * Activity base for detail screens with the same helpers as BaseListFragment: a network check,
 * loader toggling, a custom error toast and animations. onCreate fetches the ConnectivityManager
 * that isConnected needs. hideLoader uses GONE rather than INVISIBLE, and showErrorMessage posts
 * its work to the UI thread so callbacks on other threads can call it.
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

public class MainBaseDetailView extends ActionBarActivity {
	
	protected String errorMessage;
	protected View customToast; //den toast vi ska använda
	private Toast thetoast;
	protected RelativeLayout loader;  //progressbaren under actionbaren
	protected ConnectivityManager cm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isConnected dereferences cm, so it must not be called before this runs.
		cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);	//för att se om det finns network tillgängligt

	}
	
	protected boolean isConnected(){
		NetworkInfo ni = cm.getActiveNetworkInfo();
    	if (ni == null) {
        return false;
    } else {
    	return ni.isConnected();
    	}
	}
	
	protected void hideLoader(){
		
		if(loader!=null){
			// GONE also frees the panel's space in the layout.
			loader.setVisibility(View.GONE);
		}
	}
	protected void showLoader(){
		if(loader!=null){
			loader.setVisibility(View.VISIBLE);
		}
	}
	
	protected void showErrorMessage(final String message){
		if(message!=null && customToast!=null){
			
			// Toast and view work must run on the main thread.
			runOnUiThread(new Runnable(){
				  public void run(){
					 
					  	  TextView text = (TextView)customToast.findViewById(R.id.text);
						  text.setText(message);
						  if(thetoast!=null){
								// Cancelling the previous toast makes a new error replace it at
								// once.
								thetoast.cancel();
							}
						  thetoast = new Toast(getApplicationContext());
						  thetoast.setGravity(Gravity.TOP, 0, 150);
						  thetoast.setDuration(Toast.LENGTH_LONG);
						  thetoast.setView(customToast);
						  thetoast.show();
				  }});
		}
	}

	protected void animateFromLeft(RelativeLayout view){
		// Slides the view in from the left edge.
		Animation anim = AnimationUtils.loadAnimation(getBaseContext(),android.R.anim.slide_in_left);
		view.startAnimation(anim);
	}
	
	protected void animateFadeIn(RelativeLayout view){
		Animation anim = AnimationUtils.loadAnimation(getBaseContext(),android.R.anim.fade_in);
		view.startAnimation(anim);
		
	}
	protected void animate(TableLayout view){
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);
		view.startAnimation(anim);
	}
	
	protected void animateFadeOut(RelativeLayout view){
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_out);

		view.startAnimation(anim);
		
	}
}
