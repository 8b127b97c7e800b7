/*
 * Shows the details of one promotion, read from shared preferences, with a slide-up map of its
 * booth. onCreate loads the promotion, and init then fills the contact, booth, description and
 * image rows, hiding each row whose value is missing. init also calls setupWeb to prepare the map
 * panel and setupSocialTable to show the link rows. Tapping the booth number calls showMap.
 * Online, showMap loads the map URL in a WebView and a FetchImageTasker saves a copy to external
 * storage. Offline, showMap shows that saved copy instead. The flags alreadyLoadedMap and
 * mapIsShowing are shared by showMap, hideMap, onBackPressed and the animation listeners.
 */
package no.dalbemex.vk2014.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Promotion;
import no.dalbemex.vk2014.imageloader.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionWithMap extends BaseDetailView {

	/**
	 * Built in onCreate and read by every later method and listener; if it cannot be built, the
	 * activity finishes.
	 */
	private Promotion promotion = null;
	/**
	 * Tag passed to the application's request queue so onDestroy can cancel this screen's pending
	 * requests.
	 */
	private String tagForCachedContent = "publicprofilebase";

	/**
	 * Last event entered, loaded in setupWeb; its slug is appended to each saved map file name so
	 * maps of different events do not collide.
	 */
	private EventItem eventItem;
	private RelativeLayout webSpinner;
	private TextView restaurantTitle;
	private Animation bottomDown;
	private Animation bottomUp;
	private RelativeLayout mapHolder;
	private RelativeLayout btnFrameHideMap;
	/**
	 * Set once the WebView has been given a map; after that, showMap only slides the panel back up
	 * instead of loading again.
	 */
	private boolean alreadyLoadedMap=false;
	/**
	 * True from showMapNow until hideMap, so the back button and the home button close the map
	 * before they leave the screen.
	 */
	private boolean mapIsShowing=false;
	/**
	 * The running map download, kept so onPause or a newer download can cancel it.
	 */
	private FetchImageTasker mapFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_profile_web);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		addIconToMenu();
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		customToast = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
		try {
			// Reads the promotion JSON from preferences; if it is missing or malformed, the catch
			// shows a generic error and closes the screen.
			JSONObject promo = JSONSharedPreferences.loadJSONObject(this,
					"selectedPromotion", "selectpro");
			promotion = new Promotion(promo);
			actionBar.setTitle(promotion.getTitle());
			init();
		} catch (JSONException e) {
			e.printStackTrace();
			showErrorMessage(getResources().getString(
					R.string.error_generic_error));
			finish();
		}
	}
	

	public void onBackPressed()
	{
	    // While the map panel is up, back only slides it down; a second back press leaves the
	    // screen.
	    if(mapIsShowing){
	    	hideMap();
	    }else{
	    	super.onBackPressed();
	    }
	}
	
	protected void init() {

		// The mail button stays visible only for an address that matches the platform's email
		// pattern; otherwise it is removed from the layout.
		Button sendmessbtn = (Button) findViewById(R.id.btnsendpushmessage);
		String contact = promotion.getEmail();
		if (validEmail(contact)) {
			sendmessbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { contact });
					try {
						startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						showErrorMessage(getResources().getString(
								R.string.emailclient_not_installed));
					}
				}
			});
		} else {
			sendmessbtn.setVisibility(View.GONE);
		}

		TextView nameTV = (TextView) findViewById(R.id.username);
		nameTV.setText(promotion.getTitle());

		final String phonestring;
		TextView phoneTV = (TextView) findViewById(R.id.phonetext);
		phonestring = promotion.getPhoneNumber();
		RelativeLayout phonekeeper = (RelativeLayout) findViewById(R.id.phoneholder);
		// Numbers shorter than five characters are treated as missing, e.g. "1234" hides the whole
		// phone row.
		if ((phonestring == null) || phonestring.length() < 5) {
			phonekeeper.setVisibility(View.GONE);
		} else {
			phonekeeper.setVisibility(View.VISIBLE);
			phoneTV.setText(Html.fromHtml("<u>" + phonestring + "</u>"));
			phonekeeper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					// ACTION_CALL dials directly instead of opening the dialer with the number
					// filled in.
					callIntent.setData(Uri.parse("tel:" + phonestring));
					startActivity(callIntent);
				}
			});
		}

		TextView boothNumberTV = (TextView) findViewById(R.id.boothtext);
		final String boothstring = promotion.getBoothNumber();
	    RelativeLayout boothkeeper = (RelativeLayout) findViewById(R.id.boothholder);
		// The booth number may arrive as the literal text "null", so that string is treated like
		// an empty value.
		if ((boothstring == null) || boothstring.length()==0 || boothstring.equals("null")) {
			boothkeeper.setVisibility(View.GONE);
		} else {
			boothkeeper.setVisibility(View.VISIBLE);
			boothNumberTV.setText(Html.fromHtml("<u> " + boothstring + "</u>"));
			boothNumberTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("special", "hörde klicket på booth!!!");
					// Reads the map image and booth number from the promotion again at click time;
					// the booth number becomes the title of the map panel.
					showMap(promotion.getExtraImage(), promotion.getBoothNumber());
				}
			});
		}
		
		TextView profileTV = (TextView) findViewById(R.id.profildescription);
		final String description = promotion.getDescription();
		RelativeLayout presentationkeeper = (RelativeLayout) findViewById(R.id.presentataionkeeper);
		// Same missing-value rule as the booth: null, the text "null", or empty hides the
		// presentation block.
		if ((description == null) || description.equals("null")
				|| description.length() == 0) {
			presentationkeeper.setVisibility(View.GONE);
		} else {
			presentationkeeper.setVisibility(View.VISIBLE);
			profileTV.setText(description + "\n");
			Linkify.addLinks(profileTV, Linkify.ALL);
		}

		NetworkImageView profPic = (NetworkImageView) findViewById(R.id.theimage);
		final String promoImage = promotion.getImage();

		int width = getWidth();
		// An image URL shorter than five characters counts as no image. Every branch sets the
		// height to the screen width, so the picture is always a square of that size.
		if (promoImage.length() < 5) {
			profPic.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, width));
			profPic.setBackgroundResource(R.drawable.defaultconfpic);
		} else {
			// Offline, the default picture is shown instead of starting a network load.
			if (isConnected()) {
				ImageLoader imageLoader = ApplicationController.getInstance()
						.getImageLoader();
				profPic.setDefaultImageResId(R.drawable.defaultconfpic);
				profPic.setErrorImageResId(R.drawable.defaultconfpic);
				profPic.setImageUrl(promoImage, imageLoader);
				profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));
			} else {
				profPic.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, width));
				profPic.setBackgroundResource(R.drawable.defaultconfpic);
			}
		}

		hideLoader();
		// setupWeb must run here, before any booth click can be handled, because showMap uses the
		// views and the event it sets up.
		setupWeb();
		setupSocialTable();
		RelativeLayout empt = (RelativeLayout) findViewById(R.id.emptyview);
		empt.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
		// Gives focus to the booth number; showMapNow and the animation listener later move focus
		// to the map panel.
		boothNumberTV.requestFocus();
	}
	
	/**
	 * Hides each of the four link rows whose URL is null or fails Utils.isURI, and counts them;
	 * the header is hidden only when all four are gone.
	 */
	protected void setupSocialTable(){
		RelativeLayout tableitem1 = (RelativeLayout) findViewById(R.id.tableItem1);
		RelativeLayout tableitem2 = (RelativeLayout) findViewById(R.id.tableItem2); 
		RelativeLayout tableitem3 = (RelativeLayout) findViewById(R.id.tableItem3); 
		RelativeLayout tableitem4 = (RelativeLayout) findViewById(R.id.tableItem4); 
		String urlfacebook = promotion.getFacebook();
		String urllinkedin = promotion.getLinkedIn();
		String urltwitter = promotion.getTwitter();
		String urlweb = promotion.getWeb();
		int counter=0;
		if((urlfacebook!=null)&&(Utils.isURI(urlfacebook))){
			tableitem1.setOnClickListener(btnclick);
		}else{
			tableitem1.setVisibility(View.GONE);
			counter++;
		}
		if((urllinkedin!=null)&&(Utils.isURI(urllinkedin))){
			tableitem2.setOnClickListener(btnclick);
		}else{
			tableitem2.setVisibility(View.GONE);
			counter++;
		}
		if((urltwitter!=null)&&(Utils.isURI(urltwitter))){
			tableitem3.setOnClickListener(btnclick);
		}else{
			tableitem3.setVisibility(View.GONE);
			counter++;
		}
		if((urlweb!=null)&&(Utils.isURI(urlweb))){
			tableitem4.setOnClickListener(btnclick);
		}else{
			tableitem4.setVisibility(View.GONE);
			counter++;
		}
		if(counter==4){
			TextView tv = (TextView) findViewById(R.id.relatedinfoheader); 
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * One listener shared by the four link rows; it tells them apart by view id and checks the URL
	 * again before opening the browser.
	 */
	View.OnClickListener btnclick = new View.OnClickListener() {

		public void onClick(View v) {
			// Offline taps show a warning and open nothing.
			if (!isConnected()) {
				showErrorMessage(getResources().getString(
						R.string.error_you_are_in_offlinemode));
			} else {
				
				switch (v.getId()) {
				case R.id.tableItem1:

					String urlfacebook = promotion
							.getFacebook();
					if ((urlfacebook == null || !Utils.isURI(urlfacebook))) {
						showErrorMessage(getResources().getString(
								R.string.no_valid_url));
					} else {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(urlfacebook));
						startActivity(browserIntent);
					}
					break;
				case R.id.tableItem2:
					String urllinkedin = promotion
							.getLinkedIn();
					if ((urllinkedin == null || !Utils.isURI(urllinkedin))) {
						showErrorMessage(getResources().getString(
								R.string.no_valid_url));
					} else {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(urllinkedin));
						startActivity(browserIntent);
					}
					break;
				case R.id.tableItem3:
					String urltwitter = promotion
							.getTwitter();
					if ((urltwitter == null || !Utils.isURI(urltwitter))) {
						showErrorMessage(getResources().getString(
								R.string.no_valid_url));
					} else {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(urltwitter));
						startActivity(browserIntent);
					}
					break;
				case R.id.tableItem4:
					String urlweb = promotion
							.getWeb();
					if ((urlweb == null || !Utils.isURI(urlweb))) {
						showErrorMessage(getResources().getString(
								R.string.no_valid_url));
					} else {
						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(urlweb));
						startActivity(browserIntent);
					}
					break;
				}

			}
		}

	};

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home arrow goes through onBackPressed, so an open map is closed first, just like
			// with the back key.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		// This cancels the Volley requests tagged for this screen, so none finishes after the
		// screen is closed; a pause lets them finish.
		ApplicationController.getInstance().cancelPendingRequests(
				tagForCachedContent);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// A map download is cancelled, so it does not finish after the screen is paused.
		if(mapFetcher!=null){
			mapFetcher.cancel(true);
		}
		super.onPause();
	}

	private void addIconToMenu() {
		BitmapDrawable icon = SharedUtils.getIcon();
		if (icon != null) {
			getSupportActionBar().setIcon(icon);
		}
	}

	/**
	 * Matches the whole string against the platform's email pattern, not a substring.
	 */
	protected boolean validEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches();
	}
	
	
	/**
	 * Marks the map as showing before the slide-up animation starts; the panel is made visible
	 * first so the animation can be seen.
	 */
	private void showMapNow(){
		mapIsShowing=true;
		mapHolder.setVisibility(View.VISIBLE);
		mapHolder.startAnimation(bottomUp);
		mapHolder.requestFocus();
	}
	/**
	 * Only starts the slide-down. The panel becomes invisible in the bottomDown listener when the
	 * animation ends, so it stays visible until the animation finishes.
	 */
	private void hideMap(){
		mapIsShowing=false;
		mapHolder.startAnimation(bottomDown);
	}
	
	private void setupWeb() {
		
		// If no last event can be loaded, an empty object is used, and the EventItem is built from
		// that.
		JSONObject lastConf=new JSONObject();
		try {
			lastConf = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto",
					"lastloggedinto");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		eventItem = new EventItem(lastConf);
		
		webSpinner = (RelativeLayout) findViewById(R.id.loadingPanelOtherName);
		restaurantTitle = (TextView) findViewById(R.id.restaurantTitle);
        mapHolder =(RelativeLayout) findViewById(R.id.webHolder);
		bottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
		        R.animator.bottom_up );
		bottomUp.setAnimationListener(new Animation.AnimationListener(){

		  @Override
		  public void onAnimationEnd(Animation a) {
			  // Focus is requested again once the panel has finished sliding into place.
			  mapHolder.requestFocus();
		  }


		  @Override
		  public void onAnimationRepeat(Animation animation) {

		  }


		  @Override
		  public void onAnimationStart(Animation animation) {

		  }
		});
		
		bottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
		        R.animator.bottom_down);
		bottomDown.setAnimationListener(new Animation.AnimationListener(){

		  @Override
		  public void onAnimationEnd(Animation a) {
			  // Hiding waits for the end of the slide-down; doing it at the start would cut the
			  // animation off.
			  mapHolder.setVisibility(View.INVISIBLE);
		  }


		  @Override
		  public void onAnimationRepeat(Animation animation) {

		  }


		  @Override
		  public void onAnimationStart(Animation animation) {

		  }
		});

		btnFrameHideMap = (RelativeLayout) findViewById(R.id.btnFrameHideMap);
		btnFrameHideMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMap();
			}
		});
	}
	
	private void showMap(String imageurl, String boothnumber) {
		Log.i("special", " showMap: imageurl "+imageurl+" boothnumber "+boothnumber);
		// Map URLs shorter than five characters count as no map and only show an error.
		if ((imageurl != null) && (imageurl.length() >= 5)) {
			if (isConnected()) {
				// A map already loaded in the WebView is just shown again, without a new download
				// or a reread of the file.
				if(alreadyLoadedMap){
					showMapNow();
				}else{
					Log.i("special", "inte redan showmap ");
					restaurantTitle.setText(boothnumber);
					String mapTitle = imageurl.substring(imageurl.lastIndexOf('/') + 1);
					String pathtocheck;
					Log.i("special", "err1 ");
					webSpinner.setVisibility(View.VISIBLE);
					showMapNow();
				
					// Online, the WebView loads the remote URL directly; the download below only
					// fills the offline copy.
					showCachedImageInWebView(imageurl);
					Log.i("special", "err2 ");
					// Keep a copy of the map on external storage for offline use
					if (isExternalStorageWritable()) {
						File sdCard = getAlbumStorageDir(getApplicationContext(),"VKMaps");
						File directory = new File(sdCard.getAbsolutePath());
						pathtocheck = directory.getAbsolutePath()+ "/"+ mapTitle +eventItem.getSlug();
						Log.i("special", "check path exist: "+pathtocheck);
					
						File file = new File(directory.getAbsolutePath()+ "/"+ mapTitle+eventItem.getSlug());
						Log.i("special", "err3 ");
						// An existing file is not downloaded again; otherwise any earlier download
						// is cancelled so that only one writes at a time.
						if (file.exists()) {
							Log.i("special", "fuile exist");
						}else{
							if(mapFetcher!=null){
								mapFetcher.cancel(true);
							}
							mapFetcher = new FetchImageTasker();
							mapFetcher.execute(imageurl);
						}
					}
				}
			} else {
				// Offline, the map can come only from the file saved during an earlier online
				// view.
				if(alreadyLoadedMap){
					showMapNow();
				}else{
					restaurantTitle.setText(boothnumber);
					String mapTitle = imageurl.substring(imageurl.lastIndexOf('/') + 1);
					File sdCard = getAlbumStorageDir(getApplicationContext(),"VKMaps");
					File directory = new File(sdCard.getAbsolutePath());
					File file = new File(directory,mapTitle+eventItem.getSlug());
					FileInputStream streamIn;
					try {
						streamIn = new FileInputStream(file);
						Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
						Log.i("special", "hittade jag bitmap: "+bitmap);
						try {
							streamIn.close();
							// A partial or broken file decodes to null and counts as no saved map.
							if (bitmap == null) {
								showErrorMessage(getResources().getString(R.string.map_offlinemode_warning_imagenotavailable));
								webSpinner.setVisibility(View.INVISIBLE);
								return;
							}
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							// The saved image is re-encoded as JPEG at quality 50 and embedded as
							// a base64 data URI, so the WebView needs no file or network access.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50,byteArrayOutputStream);
							String imageBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT);
							String image = "data:image/jpeg;base64," + imageBase64;
							showCachedImageInWebView(image);
							showMapNow();
							// The pixels are no longer needed once they are encoded into the
							// string.
							bitmap.recycle();
						} catch (IOException e1) {
							webSpinner.setVisibility(View.INVISIBLE);
						}
					} catch (FileNotFoundException e) {
						 // No saved file means the map was never opened while online for this
						 // event.
						 showErrorMessage(getResources().getString(R.string.map_offlinemode_warning_imagenotavailable));
						 webSpinner.setVisibility(View.INVISIBLE);
					}
				}
			}
		} else {
			Log.i("special", " är imageurl dålig: "+imageurl);
			showErrorMessage(getResources().getString(R.string.error_no_map));
		}
	}
	
	/**
	 * Loads either a URL or a data URI into the map WebView as an img sized to the screen width.
	 * The source is HTML-escaped so quotes in it cannot break the attribute.
	 */
	private void showCachedImageInWebView(String imagepath){
		int width = getWidth();
		Log.i("special", "err5 ");
		WebView myWebView = (WebView) findViewById(R.id.myWebView);
		myWebView.getSettings().setJavaScriptEnabled(true);

		myWebView.getSettings().setBuiltInZoomControls(true);
		Log.i("special", "err6 ");
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.setPadding(0, 0, 0, 0);

		// getScale always gives 100 for a nonzero width, so the page starts at 100 percent.
		myWebView.setInitialScale(getScale(width));
        String page = "<html style=\"margin:0; padding:0;\"><body style=\"margin:0; padding:0;\"><img style=\"width:"+width+"\""
        		+"  src=\""+TextUtils.htmlEncode(imagepath)+"\"/></body></html>";
		myWebView.loadDataWithBaseURL("fake", page,	"text/html", "UTF-8", "");
        // The client is attached after the load call, and its callbacks hide the spinner. On a
        // load error it also closes the panel and shows the numeric error code.
        myWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webview, String url)
            {
            	Log.i("special", "err8 ");
            	super.onPageFinished(webview, url);
                webSpinner.setVisibility(View.INVISIBLE);
            }
            
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
            webSpinner.setVisibility(View.INVISIBLE);
            Log.i("special", "err10 ");
            hideMap();
            showErrorMessage(Integer.toString(errorCode));
        }
        });
        // Set as soon as loading starts, not when it succeeds, so later booth taps only reshow the
        // panel.
        alreadyLoadedMap=true;
	}

	/**
	 * Divides the width by itself, so the result is 100 for any nonzero width, e.g. 720/720*100. A
	 * width of 0 gives NaN, which intValue turns into 0.
	 */
	private int getScale(int width) {
		 Double val = new Double(width)/new Double(width);		
		 val = val * 100d;
		return val.intValue();
	}
	
	
	
	public File getAlbumStorageDir(Context context, String albumName) {
		// Get the directory for the app's private pictures directory.
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),albumName);
		// mkdirs also returns false when the folder already exists, so this message is logged on
		// every call after the first; the File is returned either way.
		if (!file.mkdirs()) {
			Log.e("special", "Directory not created");
		}
		return file;
	}

	
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state counts as writable; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	

	
	/**
	 * Downloads the map bitmap off the UI thread and, on the UI thread, saves it under the same
	 * name that the offline branch of showMap reads.
	 */
	private class FetchImageTasker extends AsyncTask<String, Integer, Bitmap> {

		 /**
		  * Saved in the background step so onPostExecute can rebuild the file name from the same
		  * URL.
		  */
		 private String theImageUrl;

	     protected Bitmap doInBackground(String... urls) {
	    	theImageUrl = urls[0];
	        Bitmap b = null;
			try {
				// Any malformed URL or I/O failure is caught and leaves the result null, so
				// nothing is saved.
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

	     protected void onPostExecute(Bitmap result) {
	    	 // A task cancelled by onPause or by a newer download saves nothing, even if its
	    	 // bitmap arrived.
	    	 if(!isCancelled()){
	    		 if(result!=null){
	    			 Log.i("special", "fick kartan");
	    			 String mapTitle = theImageUrl.substring(theImageUrl.lastIndexOf('/') + 1);
	    			 // The name must match the one showMap builds: last URL segment plus event
	    			 // slug.
	    			 File file = new File(getAlbumStorageDir(getApplicationContext(),"VKMaps"),mapTitle+eventItem.getSlug());
	    			 FileOutputStream outStream = null;
	    			 try {
	    				 outStream = new FileOutputStream(file);
	    				 // The map is saved as lossless PNG. The bitmap is recycled only after it
	    				 // has been written. A write that fails, e.g. on full storage, makes
	    				 // compress return false, and goes to the catch below.
	    				 if(!result.compress(Bitmap.CompressFormat.PNG, 100, outStream)){
	    					 throw new IOException("map not written");
	    				 }
	    				 outStream.flush();
	    				 outStream.close();
	    				 result.recycle();
	    	        } catch (Exception e) {
	    			 Log.i("special", "fel spara kartan");
	    			 // The stream is closed and the partial file removed, so it is not taken for
	    			 // a saved map.
	    			 try {
	    				 if(outStream!=null){
	    					 outStream.close();
	    				 }
	    			 } catch (IOException e2) {
	    			 }
	    			 // Removing the file also lets the next online booth tap start the download
	    			 // again.
	    			 file.delete();
	    	        }
	    			 Log.i("special", "efter sparat kartan");
	    		 }
	    		
	    	 }
	     }
	}
	

}
