/*
 * Shows the event's sponsor list and opens a promotion screen for a tapped item, and holds the
 * code for a slide-up panel that shows a map image in a WebView. Online, the map is shown straight
 * from its URL while FetchImageTasker downloads it in the background and saves it to app-specific
 * external storage. Offline, that saved file is read back, re-encoded as a base64 data URI and
 * shown in the same WebView. The saved file's name is the last path segment of the image URL
 * followed by the event slug, and the online, offline and download code must all build it the same
 * way. The panel's visibility is driven by two animations: it becomes visible before sliding up
 * and is hidden only when the slide down ends.
 */
package no.dalbemex.vk2014.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.PromotionWithMap;
import no.dalbemex.vk2014.baseclasses.GenericFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.imageloader.GenericObj;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;

import org.json.JSONObject;

public class Food extends GenericFragment implements OnTaskCompleted {

	private RelativeLayout webSpinner, btnFrameHideMap;
	private RelativeLayout mapHolder;
	private JSONObject mapObj;
    private WebView mapView;
    /**
     * The one map download that may be running; a new download first cancels it, and so does
     * onPause.
     */
    private FetchImageTasker mapFetcher;
    private TextView restaurantTitle;
	private View view;
    /**
     * Slide-down animation; its end listener hides the map panel, so the hide happens only after
     * it has played.
     */
    private Animation bottomDown;
	private Animation bottomUp;
	
	public Food(){}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		tagForCachedContent = "food";
		super.onCreate(savedInstanceState);
		showThumb = true;
		// The list source is the sponsors endpoint for the current conference slug, authorised
		// with the access token as a query parameter.
		contentUrl = SharedUtils.steadyBaseUrl + "conference/"+slug+"/sponsors?access_token="+token;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    view = inflater.inflate(R.layout.food_fragment, container, false);
	    
	    loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		// The toast view is inflated into this fragment's own toast_layout_root, so custom
		// messages appear inside this layout.
		customToast = inflater.inflate(R.layout.toast_layout,(ViewGroup) view.findViewById(R.id.toast_layout_root));
		mapView = (WebView) view.findViewById(R.id.myWebView);
		webSpinner = (RelativeLayout) view.findViewById(R.id.loadingPanelOtherName);
		restaurantTitle = (TextView) view.findViewById(R.id.restaurantTitle);
		mapHolder = (RelativeLayout) view.findViewById(R.id.webHolder);
		
		bottomUp = AnimationUtils.loadAnimation(getActivity(), R.animator.bottom_up);
		bottomUp.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Focus goes to the panel once it has fully slid in, not only when the slide
				// starts.
				mapHolder.requestFocus();
			}});
		bottomDown = AnimationUtils.loadAnimation(getActivity(), R.animator.bottom_down);
		bottomDown.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mapHolder.setVisibility(View.INVISIBLE);
			}
			
		});
		// The hide button only starts the slide-down; the panel stays visible until bottomDown
		// ends.
		btnFrameHideMap =  (RelativeLayout) view.findViewById(R.id.btnFrameHideMap);
		btnFrameHideMap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideMap();
				
			}
		});
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("special", "position clicked: " + position);
		// Each row is assumed to be a GenericObj; the cast fails on any other kind of row.
		Object item = headerAdapter.getItem(position);
		GenericObj gen = (GenericObj) item;
		
		// The tapped item's JSON is handed to the next screen through shared preferences, since
		// the intent carries no extras.
		JSONSharedPreferences.saveJSONObject(getActivity(), "selectedPromotion", "selectpro", gen.theJsonContent);
        Intent intent = new Intent(getActivity(), PromotionWithMap.class);
        startActivity(intent);
	}
	
	private void showMap(){
		// The panel is made visible before the animation starts so it is drawn while it slides up.
		mapHolder.setVisibility(View.VISIBLE);
		mapHolder.startAnimation(bottomUp);
		mapHolder.requestFocus();
	}
	
	private void hideMap(){
		mapHolder.startAnimation(bottomDown);
	}
	
	private void continueLoadingPage(String url){
		// The saved file name starts with the URL's last path segment; for example, an image URL
		// ending in "/maps/hall.png" with event slug "vk14" gives a file named "hall.pngvk14".
		String mapTitle = url.substring(url.lastIndexOf('/') + 1);
		// URLs shorter than five characters are treated as no map, and only an error message is
		// shown.
		if (url != null && url.length() >= 5){
			if (isConnected()) {
				showMap();
				
		        webSpinner.setVisibility(View.VISIBLE);
				// Online, the WebView loads the remote image directly; the download below only
				// stores a copy for offline use.
				showCachedImageInWebView(url);
				
		        if (isExternalStorageWritable()){
		        	File sdCard  = getAlbumStorageDir(getActivity(),"VKMaps");
					File directorySDCard = new File (sdCard.getAbsolutePath());
					String pathtocheck = directorySDCard.getAbsolutePath() + "/" + mapTitle + eventItem.getSlug();
					Log.i("special", "check path exist: " + pathtocheck);
					File fileExistSDCard = new File (directorySDCard.getAbsolutePath() + "/" + mapTitle + eventItem.getSlug());
					// A copy already on storage is not downloaded again, so a changed image at the
					// same URL is not picked up.
					if (fileExistSDCard.exists()){
						Log.i("special", "fuile exist");
					} else {
						if (mapFetcher != null){
							mapFetcher.cancel(true);
						}
						mapFetcher = new FetchImageTasker();
						mapFetcher.execute(url);
					}
				}
	
			} else {
				// Offline: show the previously saved copy of the map
	        	File sdCard  = getAlbumStorageDir(getActivity(),"VKMaps");
				File directorySDCard = new File (sdCard.getAbsolutePath());
				
				// This must match the name FetchImageTasker saves under, or the offline copy is
				// never found.
				File fileExistSDCard = new File (directorySDCard,mapTitle + eventItem.getSlug());
				
				try {
					FileInputStream streamIn = new FileInputStream(fileExistSDCard);
					
					Log.i("special", "efter streain");
					
					Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
					
					Log.i("special", "hittade jag bitmap: " + bitmap);
					
					try{
						streamIn.close();
						
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // The saved image is recompressed as JPEG at quality 50 before base64
                        // encoding, which keeps the data URI given to the WebView smaller.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream .toByteArray();
                        String imageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
       
                        String image = "data:image/png;base64," + imageBase64;
                        Log.i("special", "ska nu showCachedImageInWebView(image)");
                        showCachedImageInWebView(image);

			            showMap();
                        // The bitmap is recycled only after its bytes have been copied into the
                        // base64 string.
                        bitmap.recycle();
                       
					} catch (IOException ex){
						webSpinner.setVisibility(View.INVISIBLE);
					}
				} catch (FileNotFoundException ff){
					// No saved copy for this map and event while offline ends in a warning and a
					// hidden spinner.
					showErrorMessage(getResources().getString(R.string.map_offlinemode_warning_imagenotavailable),getActivity());
					webSpinner.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			showErrorMessage(getResources().getString(R.string.food_error_no_map), getActivity());
		}
	}
	
	private void showCachedImageInWebView(String map){
        // The image is sized to this width in the HTML, and the same value feeds the initial
        // scale.
        int width = getWidth();

        WebView myWebView = (WebView) view.findViewById(R.id.myWebView);
        
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setBuiltInZoomControls(true);
		myWebView.getSettings().setUseWideViewPort(true);
        myWebView.setPadding(0, 0, 0, 0);
        
        myWebView.setInitialScale(getScale(width));
		
		// The source is HTML-escaped so a URL or data URI containing quotes or ampersands cannot
		// break out of the src attribute.
		String data = "<html style=\"margin:0; padding:0;\"><body style=\"margin:0; padding:0;\"><img style=\"width:"+ width +"\"  src=\"" + TextUtils.htmlEncode(map) + "\"/></body></html>";
         
		myWebView.loadDataWithBaseURL("fake", data, "text/html", "UTF-8", "");
        
		// Both outcomes clear the spinner; on an error the panel is also slid away and the numeric
		// WebView error code is shown as the message.
		myWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        webSpinner.setVisibility(View.INVISIBLE);
		    }

		    @Override 
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        webSpinner.setVisibility(View.INVISIBLE);
		        hideMap();
		        showErrorMessage(Integer.toString(errorCode), getActivity());
		    }
		   
		});
	
	}
	
	private int getScale(int device){
	    
	    // A width divided by itself is 1, so any nonzero width gives a scale of 100 percent; a
	    // width of 0 gives NaN, whose intValue is 0.
	    Double val = new Double(device)/new Double(device);
	    
	    val = val * 100d;
	    
	    return val.intValue();
    
	}
	
	private class FetchImageTasker extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Kept so onPostExecute can derive the file name from the same URL that was fetched.
		 */
		private String theImageUrl;
		@Override
		protected Bitmap doInBackground(String ... param) {
			Bitmap b = null;
			theImageUrl = param[0];
	        try {
	            // Any malformed URL or I/O failure is only printed, and null is returned so
	            // nothing gets saved.
	            b = BitmapFactory.decodeStream((InputStream)new URL(param[0]).getContent());
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return b;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
	        final Bitmap returnValue = result;

			// A cancelled task or a failed download writes nothing, so no partial file is left
			// behind by this path.
			if (! isCancelled()){
				if (returnValue != null){
					Log.i("special", "fick kartan");
		            
		            String mapTitle = theImageUrl.substring(theImageUrl.lastIndexOf('/') + 1);
									    
	                File sdCard  = getAlbumStorageDir(getActivity(), "VKMaps");
		            
	                // Saved under the image name plus the event slug, read back when offline
	                File fileExistSDCard = new File(sdCard, mapTitle + eventItem.getSlug());
				    
		            try {			    
		        	    FileOutputStream outStream = new FileOutputStream(fileExistSDCard);

		                // PNG is lossless, so the quality value of 100 has no effect and the
		                // downloaded pixels are stored as they were received.
		                returnValue.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		                outStream.flush();
		                outStream.close();
		                
	                    returnValue.recycle();
		            } catch (Exception e) {
		            	Log.i("special","fel spara kartan");
		            }
		            Log.i("special", "efter sparat kartan");

				}
			}
		}  
        
	}
	
	public File getAlbumStorageDir(Context context, String albumName) {
	    File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), albumName);
	    // mkdirs also returns false when the folder already exists, so this log line appears on
	    // every call after the first; the File is returned either way.
	    if (!file.mkdirs()) {
	        Log.e("special", "Directory not created");
	    }
	    return file;
	}
	
	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts; a read-only mount or absent media returns false, and then the
	    // online path skips saving a copy.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (mapFetcher != null){
			// Cancelling here keeps a download that finishes after the pause from reaching
			// onPostExecute and writing the file.
			mapFetcher.cancel(true); 					    		
		}
	}
}
