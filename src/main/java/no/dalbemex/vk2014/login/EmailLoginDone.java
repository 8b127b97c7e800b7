/*
 * Signs a new user up by email: it collects email, password and phone, creates the account, signs
 * in, optionally uploads a photo and then opens the logged-in menu. A tap on the done button
 * validates the input and calls sendPostRequest. Its success handler stores the returned profile
 * and calls sendLoginRequest, which fetches a token using Basic credentials built from the same
 * email and password fields. Once a token is stored, control goes to startloadpictoserver when
 * onCreate decoded a thumbnail, and otherwise to the menu or to loadUser. The fields emailt,
 * passwordt, token, imageexist and bitmapToSend carry state between these steps, so each later
 * step relies on an earlier one having set them.
 */
package no.dalbemex.vk2014.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseDetailView;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginDone extends BaseDetailView{
	/**
	 * Copies of the form inputs, taken on each done tap; the auth header and the duplicate-email
	 * dialog read these rather than the EditText views.
	 */
	private String emailt = "";
	private String passwordt = "";
	private String phonet = "";
	private EditText emailtext;
	/**
	 * Set only when the intent carried an image string whose thumbnail decoded to a non-null
	 * bitmap; it decides whether a photo upload follows sign-in.
	 */
	private boolean imageexist = false;
	private String firstname;
	private String lastname;
	private String imageSent;
	private Uri imageUri;
	private Bitmap bitmapToSend;
	/**
	 * Access token from the token endpoint; the photo upload and loadUser append it as a query
	 * parameter.
	 */
	private String token;
	/**
	 * True once the logged-in menu has been started after a successful sign-in; onActivityResult
	 * turns it into result 334 for the caller.
	 */
	private Boolean couldlogin = false;
	/**
	 * True after the account-creation call returned a profile, which is then already stored under
	 * "me", so later steps can skip loadUser. Reset to false when the server reports that the
	 * email is taken.
	 */
	private boolean firsttimecreateduserandmealreadyset = false;
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int id = item.getItemId();
		// The action bar up arrow behaves like the back key; other items go to the base class.
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginemaildone);
		
		// The loader is looked up before any request can run, because every network step shows or
		// hides it.
		loader = (RelativeLayout) findViewById(R.id.loadingPanel);
		hideLoader();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		String nameofscreen = getResources().getString(R.string.signup_social_nav_title);
		actionBar.setTitle(nameofscreen);
		customToast = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));

		emailtext = (EditText)findViewById(R.id.editEmail);
		final EditText passwordtext = (EditText)findViewById(R.id.editPassword);
		final EditText phonetext = (EditText)findViewById(R.id.editPhone);
		
		String regstart = 		getResources().getString(R.string.registerclausestart);
		String terms = 			getResources().getString(R.string.settings_terms_of_service);
		String priv = 			getResources().getString(R.string.settings_privacy);
		String regend = 		getResources().getString(R.string.registerclauseend);
		 
		// Builds the consent sentence as HTML with two anchors; Html.fromHtml turns them into link
		// spans, and LinkMovementMethod makes them tappable.
		String value = 	"<html>"+
				regstart+ 
				"<a href=\"http://service.example/terms\"> "+ terms +" </a>"+
				regend + " <a href=\"http://service.example/privacy\">" + priv + "</a>"+
				"</html>";
		TextView text = (TextView)findViewById(R.id.regclause); 
		text.setText(Html.fromHtml(value));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		//check for picture etc
		Bundle extras = getIntent().getExtras();
		// Without extras the screen has no name or picture, and the create call sends no first or
		// last name values.
		if (extras == null) {
			firstname = null;
			lastname = null;
			imageUri = null;
			
		} else {
			firstname = extras.getString("firstname");
			lastname = extras.getString("lastname");
			imageSent = extras.getString("imageuri");
			// Only values longer than two characters count as a picture, and only while its
			// thumbnail opens and decodes; otherwise sign-up goes on without a photo.
			if(imageSent.length() > 2){
				imageexist = true;
			
				//check image to upload
				imageUri = Uri.parse(imageSent);
				try {
					// getThumbnail returns null when the content is not a decodable image, which
					// also clears imageexist.
					bitmapToSend = getThumbnail(imageUri,this);
					imageexist = bitmapToSend != null;
					
				} catch (FileNotFoundException e) {
					Log.i("loginapp", "feel FileNotFoundException "+e.toString());
					e.printStackTrace();
					imageexist = false;
				} catch (IOException e) {
					Log.i("loginapp", "feel IOException ");
					e.printStackTrace();
					imageexist = false;
				}
			}
		}
		

		Button done = (Button) findViewById(R.id.nextemail);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inputs are read on each tap, so edits made after a failed attempt are picked up
				// by the next one.
				emailt = emailtext.getText().toString();
				passwordt = passwordtext.getText().toString();
				phonet = phonetext.getText().toString();
				
				if(validEmail(emailt)){
					// Passwords need at least six characters; a failed check shows a message and
					// sends nothing.
					if(passwordt.length() > 5){
						// The loader stays up through the chain of requests and is hidden by
						// whichever step ends it.
						showLoader();
						sendPostRequest();
					}
					else{
						showErrorMessage(getResources().getString(R.string.signin_requires_correct_emailpassminlength6));
					}
				}
				else{
					showErrorMessage(getResources().getString(R.string.signup_alert_no_valid_email));		
				}
			}
		});
		
		Button privpol = (Button) findViewById(R.id.btnprivacypolicy);
		privpol.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both policy buttons open their address from a string resource in whatever app
				// handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_privacy)));
				startActivity(browserIntent);
			}
		});
		Button termsof = (Button) findViewById(R.id.btnsecrecypolicy);
		termsof.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_terms)));
				startActivity(browserIntent);
			}
		});
		
	}
	
	/**
	 * Matches the whole string against the platform's EMAIL_ADDRESS pattern; an empty string does
	 * not match, so it fails validation.
	 */
	private boolean validEmail(String email){
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		return pattern.matcher(email).matches(); 
	}
	
	/**
	 * A JsonObjectRequest whose getHeaders returns a single Basic Authorization header, built from
	 * emailt and passwordt at the moment Volley asks for headers.
	 */
	public class CustomJsonObjectRequest extends JsonObjectRequest {
		
		public CustomJsonObjectRequest(int method, String url,
				JSONObject jsonRequest, Response.Listener<JSONObject> listener,
				Response.ErrorListener errorListener) {
			super(method, url, jsonRequest, listener, errorListener);
		}
		
		@Override 
        public Map<String, String> getHeaders() throws AuthFailureError { 
            Map<String, String>  params = new HashMap<String, String>(); 
            params.put("Authorization", getB64Auth(emailt, passwordt));
            return params; 
		}
	}
	
	private void sendPostRequest(){
		// Creates the account by sending a JSON body to the me endpoint; the Volley constructor
		// used here chooses POST because a body is given.
		String urltopost = SharedUtils.steadyBaseUrl+"me";
		HashMap<String, String> params2 = new HashMap<String, String>();
		params2.put("firstname", firstname);
		// surname is the server's key for the last name.
		params2.put("surname", lastname);
		params2.put("phonenumber", phonet);
		params2.put("password", passwordt);
		params2.put("email", emailt);
		
		JsonObjectRequest req = new JsonObjectRequest(urltopost,
                new JSONObject(params2),
                new Response.Listener<JSONObject>() {
			
			
			@Override
			public void onResponse(JSONObject response) {
				// The created profile is stored under "me" before sign-in, and the flag tells
				// later steps that it is already present.
				JSONSharedPreferences.saveJSONObject(getApplicationContext(), "me", "meinfo", response);
				firsttimecreateduserandmealreadyset = true;
				sendLoginRequest();
			}
		 }, 
		 new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				 VolleyLog.e("Error: ", error.getMessage());
				 hideLoader();
				 
				 // The duplicate-email case is recognised by comparing the helper's localized
				 // message with the resource string; any other error is shown as a plain message.
				 if(VolleyErrorHelper.getMessage(error, getApplicationContext()).equals(getResources().getString(R.string.error_user_already_exist_with_same_email))){
					 firsttimecreateduserandmealreadyset = false;
					 AlertDialog.Builder alert = new AlertDialog.Builder(EmailLoginDone.this);
					 alert.setTitle(getResources().getString(R.string.error_user_already_exist_with_same_email));
					 alert.setMessage(getResources().getString(R.string.alert_message_email_login));
					 alert.setPositiveButton(getResources().getString(R.string.alert_message_email_login_choice_login), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					
						// Result 334, together with the stored flag and email, asks the calling
						// screen to switch to email login with that address; then this screen
						// closes.
						setResult(334);
						SharedUtils.setshouldloginwithanemail(true);
						SharedUtils.setemailthatshouldbeloggedinwith(emailt.toString());
						finish();
					 }
					 });
					 alert.setNegativeButton(getResources().getString(R.string.alert_message_email_login_choice_new_account), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					  // Choosing a new account clears both the field and its stored copy, so the
					  // user can type another address.
					  emailtext.setText("");
					  emailt = "";
					 }
					 });
					 AlertDialog alertDialog = alert.create();
					 alertDialog.show();
					 couldlogin = false;		 
				 }
				 else{
					 showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
				}
				 
			 }
		});
		// Every request here is queued under the tag "emaillogindone" in the application's queue.
		ApplicationController.getInstance().addToRequestQueue(req, "emaillogindone");
	}
	
	
	private void sendLoginRequest(){
		// Asks for an access token with client credentials; the account's email and password
		// travel only in the Basic header added by CustomJsonObjectRequest.
		String urltopost = SharedUtils.steadyBaseUrl+"trusted/token";
		
		
		HashMap<String, String> params2 = new HashMap<String, String>();
		params2.put("grant_type", "client_credentials");
		params2.put("client_id", "CLIENT_ID_PLACEHOLDER");
		
		CustomJsonObjectRequest customreq = new CustomJsonObjectRequest(Request.Method.POST, urltopost,
                new JSONObject(params2),
                new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {	
				try {
					
					token = response.getString("access_token");
					// An empty token ends the chain here without navigation; a missing
					// access_token key throws JSONException, which is only printed.
					if(token.length() > 0){
						// The whole token response is saved, then a logged-in marker, before any
						// navigation, so the next screen finds both.
						JSONSharedPreferences.saveJSONObject(getApplicationContext(), "accesstoken", "access", response);
						//We must change status to logged in now
						JSONObject jologgedinstatus =  new JSONObject();
						jologgedinstatus.put("loggedin", "true");
						JSONSharedPreferences.saveJSONObject(getApplicationContext(), "loggedinstatus", "loggedin", jologgedinstatus);
						
						//try to startload picture to upload of he has choosen to upload a picture :)
						if(imageexist){
							Log.i("special","ja image exist ska ladda til server");
							startloadpictoserver();
						}
						else{
							Log.i("special","nej image inte exist");
							
							if(firsttimecreateduserandmealreadyset == true){
								Intent intent = new Intent(getApplicationContext(), NewLoggedInMenu.class);
								
								couldlogin = true;
								hideLoader();
								// The menu's result comes back to onActivityResult, which acts on
								// the result code.
								startActivityForResult(intent, 333);
							}
							else{
								loadUser();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		 }, 
		 new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				 VolleyLog.e("Error: ", error.getMessage());
				 Log.i("special","error: "+error.toString());
				 hideLoader();
				 showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
			 }
		});
		ApplicationController.getInstance().addToRequestQueue(customreq, "emaillogindone");
	}
	
	
	private String getB64Auth (String login, String pass) {
	    // Standard HTTP Basic credentials: "email:password" encoded in Base64 without line breaks,
	    // prefixed by "Basic ".
	    String source=login+":"+pass;
	    return "Basic "+Base64.encodeToString(source.getBytes(),Base64.NO_WRAP);
	}
	
	private void startloadpictoserver(){

		  // Runs the multipart photo upload off the main thread with Apache HttpClient;
		  // doInBackground does not read the arguments passed to execute.
		  class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {

		   @Override
		   protected String doInBackground(String... params) {
		    
		     HttpClient httpClient = new DefaultHttpClient();
		     
		     HttpContext localContext = new BasicHttpContext();
		     
		     // The token goes in the query string because this request carries no Authorization
		     // header.
		     HttpPost httpPost = new HttpPost( SharedUtils.steadyBaseUrl+"me/photo?access_token="+token);

		     MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		     ByteArrayOutputStream bos = new ByteArrayOutputStream();
		     //convert the image to JPEG at full quality
		     bitmapToSend.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		     //Now that we have created the file as an array of bytes, we can create the transfer object
		     byte[] data = bos.toByteArray();
		     
		     try{    
		         // Two form parts are sent: returnformat set to json, and the image bytes under
		         // the field name "uploaded".
		         entity.addPart("returnformat", new StringBody("json"));
		         entity.addPart("uploaded", new ByteArrayBody(data, "myImage.jpg"));
		         httpPost.setEntity(entity);
		         
		         HttpResponse response;
			      
		         if (!(httpClient instanceof HttpClient)) {
		        	  response = httpClient.execute(httpPost,localContext);
		         } else {
		        	 response = Instrumentation.execute(httpClient,httpPost,localContext);
		         }

		         	// The body is read fully before the status check, so the stream is consumed
		         	// and closed for both success and error replies.
		         	BufferedReader reader = new BufferedReader(new InputStreamReader(
		                    response.getEntity().getContent(), "UTF-8"));
		         
		            String bufferedStrChunk = null;
		            StringBuilder stringBuilder = new StringBuilder();

		            // readLine drops line breaks, which JSON parsing does not need.
		            while((bufferedStrChunk = reader.readLine()) != null){
		                stringBuilder.append(bufferedStrChunk);
		            }
		            reader.close();
		            
		            // An error status carries the server's error, not the user, so nothing is stored.
		            if(response.getStatusLine().getStatusCode()>=300){
		            	return null;
		            }
		            return stringBuilder.toString();
		     } 
		    catch (ClientProtocolException cpe)
		    {
		            Log.i("loginapp", "First Exception imagefail of HttpResponese :" + cpe);
		    }
		    catch (IOException ioe)
		    {
		            Log.i("loginapp", "Second Exception imagefail of HttpResponse :" + ioe);
		    }
		    finally
		    {
		            // The connection manager is shut down however the try block ends, including
		            // after a return.
		            httpClient.getConnectionManager().shutdown();
		    }
		    // Network or protocol failures and error replies return null. onPostExecute still goes
		    // on to navigation and keeps the profile stored at account creation.
		    return null;
		   }

		   @Override
		   protected void onPostExecute(String result) {
		    super.onPostExecute(result);
		    
		    Log.i("special", "imageok?: "+result);
		    // A successful reply is taken as the updated profile and replaces the one stored at
		    // creation; text that fails to parse is only logged.
		    if(result != null){
		    	try {
					JSONObject jo = new JSONObject(result);
					JSONSharedPreferences.saveJSONObject(getApplicationContext(), "me", "meinfo", jo);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
		    }
		    
		    // This is the same branching as the no-photo path in sendLoginRequest, taken once the
		    // upload has finished.
		    if(firsttimecreateduserandmealreadyset == true){
		    	Intent intent = new Intent(getApplicationContext(), NewLoggedInMenu.class);
				couldlogin = true;
				hideLoader();
				startActivityForResult(intent, 333);
		    }
		    else{
		    	Log.i("special", "ska ladda user först");
		    	hideLoader();
		    	loadUser();
		    }
		   }
		  } 
		  
		  SendPostReqAsyncTask sendPostReqAsyncTask = new SendPostReqAsyncTask();
		  // execute must be called on the main thread, which holds here because Volley delivers
		  // the token callback on it.
		  sendPostReqAsyncTask.execute("givenUsername", "asf");
	}
	
	
	/**
	 * Fetches the profile with a GET carrying the token as a query parameter, stores it under "me"
	 * and opens the menu; on error it only shows a message.
	 */
	private void loadUser(){
		showLoader();
		String urlmethod =SharedUtils.steadyBaseUrl+"me?access_token="+token;
		
		JsonObjectRequest jsObjRequest = new JsonObjectRequest
		        (Request.Method.GET, urlmethod, null, new Response.Listener<JSONObject>() {

		    @Override
		    public void onResponse(JSONObject response) {
				Log.i("special","skapa user resp: "+response);
		    	JSONSharedPreferences.saveJSONObject(getApplicationContext(), "me", "meinfo", response);
		    	Intent intent = new Intent(getApplicationContext(), NewLoggedInMenu.class);
				couldlogin = true;
				startActivityForResult(intent, 333);
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		    	Log.i("special","skapa user error: "+error.getMessage());
		    	 showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
		    }
		});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "emaillogindone");
		
	}
	
	
	
	/**
	 * Decodes a downscaled bitmap in two passes over the content stream: the first reads only the
	 * bounds, the second decodes with a sample size.
	 */
	public static Bitmap getThumbnail(Uri uri,Context context) throws FileNotFoundException, IOException{
		  InputStream input = context.getContentResolver().openInputStream(uri);

		  Bitmap bitmap = null;
		  BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		  onlyBoundsOptions.inJustDecodeBounds = true;
		  onlyBoundsOptions.inDither=true;//optional
		  onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
		  BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		  input.close();

		
		  // Bounds of -1 mean the stream held no decodable image, so null is returned and the
		  // caller treats the photo as absent.
		  if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)){
			  return null;
		  }

		  // The longer side drives scaling, using integer division. For example, a 1000-pixel side
		  // gives 1000/300 = 3, so ratio 3.0 and sample size 2, about 500 pixels. A 200-pixel side
		  // gives 0, and the sample size falls back to 1.
		  int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
		  
		  double ratio = (originalSize > 100) ? (originalSize / 300) : 1.0;

		  Log.i("special", "ratio: "+ratio);
		  
		  BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		  bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		  bitmapOptions.inDither=true; //optional
		  bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		  // The stream is reopened because the bounds pass consumed the first one.
		  input = context.getContentResolver().openInputStream(uri);
		  bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		  input.close();
		  	  
		  return bitmap;
		}

	/**
	 * Rounds the ratio down to a power of two for inSampleSize: 3.0 gives 2 and 5.0 gives 4, while
	 * anything below 1 gives 0 from highestOneBit, which is replaced by 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
		  int k = Integer.highestOneBit((int)Math.floor(ratio));
		  if(k==0) return 1;
		  else return k;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		Log.i("loginapp", "maillogindone fick result: "+resultCode);
		// Result code 333 from the menu closes this screen too, passing 334 upward only if sign-in
		// reached the menu. Result 2 is passed on unchanged, and any other result leaves this
		// screen open.
		if(resultCode == 333){
			
			if(couldlogin){
				setResult(334);
			}
			finish();
		}
		
		else if(resultCode ==2){
			setResult(2);
			finish();
		}
		
	}
}
