/*
 * Base activity with the shared helpers. It provides a connectivity check through the
 * ConnectivityManager taken in onCreate, loader show and hide with a fade-out, an error toast
 * posted to the UI thread, and stock slide and fade animations. It also offers an AsyncTask that
 * downloads a single image. Subclasses assign loader and customToast; while either is null, the
 * helpers that use it do nothing.
 */
package no.dalbemex.vk2014.baseclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import no.dalbemex.vk2014.R;

public class BaseFragmentActivity extends ActionBarActivity {
	protected ConnectivityManager cm;
	protected String errorMessage;
	protected RelativeLayout loader;
	protected View customToast;
	private Toast thetoast;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// cm is assigned before super.onCreate here; isConnected depends on it and fails if called
		// before onCreate.
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Check if the device currently is connected to any type of network. 
	 * @return true if there is a network, otherwise false
	 */
	protected boolean isConnected() {
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// A null NetworkInfo means there is no default network, which is reported as not
		// connected.
		if (ni == null)
			return false;

		return ni.isConnected();
	}
	
	protected void hideLoader() {
		if (loader != null) {
			loader.setVisibility(View.GONE);
			// The loader is set to GONE first, and the fade-out animation is then started on it.
			animateFadeOut(loader);
		}
	}

	protected void showLoader() {
		if (loader != null)
			loader.setVisibility(View.VISIBLE);
	}
	
    protected void showErrorMessage(final String message) {
    	if (message != null && customToast != null) {
    		// Hops to the UI thread so background work can report errors. The earlier toast is
    		// cancelled so a new error replaces it right away, and customToast must contain a
    		// TextView with id text.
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
	

	/**
	 * Inner, non-static task, so each instance holds its activity; it reads only urls[0]. It
	 * returns null when the URL is malformed, the download fails or the data cannot be decoded,
	 * and in the first two cases it only prints the stack trace.
	 */
	protected class FetchImageTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... urls) {
				Bitmap b = null;
			try {
                 InputStream in = (InputStream)new URL(urls[0]).getContent();
                 b = BitmapFactory.decodeStream(in);
                 in.close();
            } catch (MalformedURLException e) {                                                      
                e.printStackTrace();                                                                  
            } catch (IOException e) {                                                                 
                e.printStackTrace();                                                                  
            }
			return b;
		}
		
		
	}
	
}
