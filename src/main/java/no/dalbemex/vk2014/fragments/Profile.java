/*
 * Lets a signed-in user edit and save a profile, choose a profile photo, set two notification
 * choices, send feedback by email and log out. The profile and the access token come from JSON
 * kept in shared preferences. The edit fields are filled from a Me object; on save, the edited
 * strings are compared with it and sent as a JSON PUT, and the server's reply is stored as the new
 * profile. When a photo has been chosen, a successful PUT starts a background task that posts the
 * square JPEG as multipart data and stores its reply the same way. The photo arrives through
 * gotResultFromCameraAction after setupphotobtn starts a picker with request code 6, and onDestroy
 * cancels pending requests and the task.
 */
package no.dalbemex.vk2014.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseImageFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.interfaces.OnMenuOpen;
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

/**
 * Implements OnMenuOpen so the side menu can hide the save action while it is open; the listener
 * is registered in onCreateOptionsMenu.
 */
public class Profile extends BaseImageFragment implements OnMenuOpen{

	private EditText nameEdit;
	private EditText surnameEdit;
	private EditText jobtitleEdit;
	private EditText worksatEdit;
	private EditText presentationEdit;
	/**
	 * Root view from onCreateView; every findViewById in the setup methods goes through it, so
	 * those methods must run after it is set.
	 */
	private View theview;
	private NetworkImageView takePhotoBtn;
	private String firstName;
	private String surname;
	private String iam;
	private String company;
	private String email;
	private Me me;
	private RelativeLayout emptyButton;
	private String presentation;
	/**
	 * Access token added as a query parameter to both the PUT and the photo POST; it stays null
	 * when none is stored.
	 */
	private String token;
	/**
	 * Result code handed to the activity on logout; it is set to 2 just before the activity
	 * finishes.
	 */
	private int finishint=1;
	/**
	 * File the camera apps are told to write to; it is set on each tap of the photo area and read
	 * back when a camera result comes in.
	 */
	private Uri outputFileUri;
	/**
	 * Set once a shot or picked image has been decoded; it makes a successful PUT go on to upload
	 * bitmapToSend.
	 */
	private boolean picturetaken=false;
	/**
	 * Forces infohaschanged to return true, so a new photo alone counts as a change; it is cleared
	 * after a successful upload.
	 */
	private boolean infochanged=false;
	/**
	 * Square, downsampled image that the upload task compresses to JPEG.
	 */
	private Bitmap bitmapToSend;
	private Uri selectedImageUri;
	private MenuItem saveItem;
	/**
	 * Kept so that onDestroy can cancel a running upload.
	 */
	private AsyncTask<String, Void, String> startloadpictoserver;
	private LayoutInflater inflater;
	
	@Override
	public void onDestroy() {
		// The upload task and the Volley requests tagged "profileTasks" are stopped here, so no
		// callback touches this fragment's views after it is gone; a pause lets a save finish.
		if(startloadpictoserver!=null)startloadpictoserver.cancel(true);
		//cancel all image/json request to server
		ApplicationController.getInstance().cancelPendingRequests("profileTasks");
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		try {
			// The stored profile is parsed into Me; a JSONException is only printed.
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(getActivity(),"me", "meinfo");
			me = new Me(mejson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		token=null;
		try {
			// A missing or unreadable token leaves token null.
			JSONObject accessJson=JSONSharedPreferences.loadJSONObject(getActivity(), "accesstoken", "access");
			token=accessJson.getString("access_token");
		} catch (JSONException e) {
		}
	}	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.settingsmenu, menu);
		
		// The listener is registered only after saveItem is found, since onMenuChanged uses it.
		saveItem = menu.findItem(R.id.action_settings_save);
		NewLoggedInMenu.setMenuOpenListener(this);
	}
	
	private boolean validEmail(String email) {
	    Pattern pattern = Patterns.EMAIL_ADDRESS;
	    // matches() requires the whole string to fit the pattern, not just a part of it.
	    return pattern.matcher(email).matches();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case (R.id.action_settings_save):
			
			// Checks run in order: connection, then any change, then a valid email. Only when all
			// pass is the loader shown and the PUT sent; each failure shows its own message, and
			// the item is still reported as handled.
			if(isConnected()){
			applyValues();	
			
			if(infohaschanged()){
				
				if(validEmail(email)){
			
					showLoader();
					
					Log.i("qnekt","ska sava");
					
					saveUser();
				
				}else{
				
					showErrorMessage(getResources().getString(R.string.settings_email_does_not_validate),getActivity());
					
				}
			
				
			}else{
			
				showErrorMessage(getResources().getString(R.string.error_no_changes_detected), getActivity());
				
			}
			
			}else{
			
				showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode), getActivity());
				
			}
			
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.profile_fragment, container, false);
		
		theview = view;
		this.inflater = inflater;
		// customToast and loader are fields this class does not declare; both are set here before
		// showLoader is first called.
		customToast = this.inflater.inflate(R.layout.toast_layout,
				(ViewGroup) view.findViewById(R.id.toast_layout_root));
		loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		// The loader stays up until loadphotobtnimage hides it in onActivityCreated.
		showLoader();
		setUpInfo();
		setupLogoutBtn();
		takePhotoBtn = (NetworkImageView) theview.findViewById(R.id.piccamerasettings);
		setupsendemail();
		setUpNotifications();
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setupphotobtn uses emptyButton, which loadphotobtnimage sets, so these two calls must
		// stay in this order.
		loadphotobtnimage();
		setupphotobtn();
	}
	
	private void setupsendemail() {
		RelativeLayout feedbackbtn = (RelativeLayout) theview.findViewById(R.id.feedbackholder);
		feedbackbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(Intent.ACTION_SEND);
				// message/rfc822 narrows the chooser to email apps; the body starts with the
				// user's name, email and platform and leaves the message for the user.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL,new String[]{"feedback@mailhost.example"});
				i.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
				i.putExtra(Intent.EXTRA_TEXT, "Qnekt username: "+me.getFirstname()+" "
						+me.getSurname()+"\n"
						+"Qnekt email: "+me.getEmail()+"\n"
					+"user device: Android\n\nMessage: ");
				
				try {
				    startActivity(Intent.createChooser(i, "Send E-mail with..."));
				} catch (ActivityNotFoundException ex) {
					showErrorMessage("There are no email clients installed",getActivity());
				}
				
			}
		});
	}
	
	
	
	private void setUpNotifications() {
		CheckBox chknews = (CheckBox) theview.findViewById(R.id.chkNews);
		CheckBox chkmess = (CheckBox) theview.findViewById(R.id.chkMess);
		JSONObject notificationsJson=null;
		try {
			notificationsJson = JSONSharedPreferences.loadJSONObject(getActivity(),"notifications", "not");
		} catch (JSONException e1) {
		}
		
		// Both choices default to true when nothing is stored or the stored object is empty.
		if(notificationsJson==null||notificationsJson.length()==0){
			//fall back to default values
			if(notificationsJson==null){
				notificationsJson = new JSONObject();
			}
			try {
				notificationsJson.put("news", true);
				notificationsJson.put("messages",true);
			} catch (JSONException e1) {
			}
			
		}
		
try {
	
	// Boxes are only ever unchecked here; a stored true leaves each box as the layout inflated it.
	boolean news = notificationsJson.getBoolean("news");
	boolean messages=notificationsJson.getBoolean("messages");
	
	if(!news){
		chknews.setChecked(false);
	}
	
	if(!messages){
		chkmess.setChecked(false);
	}
	
} catch (JSONException e1) {
}
		
		
// Both listeners share this one object, so a confirmed change to one key is saved together with
// the current value of the other.
final JSONObject notificationsJsontemp = notificationsJson;

chknews.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox) v).isChecked();
        
        // The click has already toggled the box, so checked is the new state that the dialog asks
        // the user to confirm.
        if(checked){
        	
        	showAskDialog(getResources().getString(R.string.push_news_allow),"news",notificationsJsontemp,true,(CheckBox) v);
        	
        }else{

        	
        	showAskDialog(getResources().getString(R.string.push_news_cancel),"news",notificationsJsontemp,false,(CheckBox) v);
        	
        }
    }
});

chkmess.setOnClickListener(new View.OnClickListener() {
    public void onClick(View v) {
        // Is the view now checked?
        boolean checked = ((CheckBox) v).isChecked();

        if(checked){
        	
        	showAskDialog(getResources().getString(R.string.push_messages_allow),"messages",notificationsJsontemp,true,(CheckBox) v);
        	
        }else{

        	
        	showAskDialog(getResources().getString(R.string.push_messages_cancel),"messages",notificationsJsontemp,false,(CheckBox) v);
        	
        }
    	
    }
});
		
	}
	
	
	/**
	 * Confirms a toggle that has already happened. Yes writes value under type into the shared
	 * object and saves the whole object. Cancel, Back or a tap outside flips the box back.
	 * Example: unchecking news and pressing Cancel rechecks it and leaves the stored news value
	 * true.
	 */
	private void showAskDialog(String message,final String type,final JSONObject notificationsJsontemp,final boolean value, final CheckBox box) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setMessage(message);

		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  
			//update the json and save it to shared preferences
			dialog.dismiss();
			
			try {
				notificationsJsontemp.put(type, value);
				saveThisNotificationObject(notificationsJsontemp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	  
		  }
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  
				dialog.dismiss();
				
				//revert the checkbox to its previous state
				if(box.isChecked()){
					box.setChecked(false);
				}else{
					box.setChecked(true);
				}

				
			  }
			});

		// Back or a tap outside cancels the dialog, and the box goes back as with Cancel.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				box.setChecked(!box.isChecked());
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}
	
	/**
	 * Overwrites the whole notifications entry with the given object.
	 */
	private void saveThisNotificationObject(JSONObject notiftosave) {
		JSONSharedPreferences.saveJSONObject(getActivity(),"notifications", "not",notiftosave);
	}
	private void setUpInfo() {
		nameEdit = (EditText) theview.findViewById(R.id.editFirstName);
		
		LinearLayout focusstealer = (LinearLayout) theview.findViewById(R.id.focusstealer);
		
		// Giving focus to this layout keeps the first EditText from taking focus when the screen
		// opens.
		focusstealer.setFocusableInTouchMode(true);
		focusstealer.requestFocus();
		
		surnameEdit = (EditText) theview.findViewById(R.id.editLastname);
		jobtitleEdit = (EditText) theview.findViewById(R.id.editIam);
		worksatEdit = (EditText) theview.findViewById(R.id.editWorksat);
		presentationEdit = (EditText) theview.findViewById(R.id.editPresentation);
		
		
		
		// These fields keep the loaded values until applyValues overwrites them, which lets
		// infohaschanged compare them against me.
		firstName = me.getFirstname();
		surname = me.getSurname();
		iam = me.getIam();
		company = me.getCompany();
		email = me.getEmail();
		presentation = me.getDescription();
		
		nameEdit.setText(firstName);
		surnameEdit.setText(surname);
		jobtitleEdit.setText(iam);
		worksatEdit.setText(company);
		presentationEdit.setText(presentation);
	}
	@Override
	public void onStop() {
	// Closes the soft keyboard when the fragment stops, so it does not stay up over the next
	// screen.
	hideKeyboard();
		super.onStop();
	}
	private void hideKeyboard() {
		Log.i("qnekt", "ska hidea searchkeypad");
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		//check if no view has focus:
		View focus = getActivity().getCurrentFocus();
		// Without a focused view there is no window token to pass.
		if(focus!=null){
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
	/**
	 * Returns true when a new photo was set or any saved string differs from me. The else-if chain
	 * stops at the first difference, and the log calls only show which test matched. Example:
	 * changing only the company fails the first four tests and matches on the fifth.
	 */
	private boolean infohaschanged() {
		boolean infochangedvar = false;
		if(infochanged){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 1");
		} else if(!firstName.equals(me.getFirstname())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 2");
		}else if(!surname.equals(me.getSurname())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 3");
		}else if(!iam.equals(me.getIam())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 4");
		}else if(!company.equals(me.getCompany())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 5");
		}else if(!email.equals(me.getEmail())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 7");
		}else if(!presentation.equals(me.getDescription())){
			infochangedvar=true;
			 Log.i("qnekt","infochanged 11");
		}
		return infochangedvar;
	}
	
	/**
	 * Copies the edit fields into the string fields. email is not read here, so it keeps the value
	 * from setUpInfo, and the email check tests that value.
	 */
	private void applyValues() {
		firstName =  nameEdit.getText().toString();
		surname =  surnameEdit.getText().toString();
		iam =  jobtitleEdit.getText().toString();
		company =  worksatEdit.getText().toString();
		presentation =presentationEdit.getText().toString() ;
	}
	private void saveUser() {
		
		// The token goes in the query string; the body is the six profile fields as one JSON
		// object.
		String url = SharedUtils.steadyBaseUrl + "me?access_token=" + token;
		
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("firstname", firstName);
		params.put("surname", surname);
		params.put("iAm", iam);
		params.put("company", company);
		params.put("email", email);
		params.put("description", presentation);
		
		
		
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url,
				new JSONObject(params), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						 
						// The server's reply, not the values sent, becomes the stored profile and
						// the new me, so the next infohaschanged compares against it.
						JSONSharedPreferences.saveJSONObject(getActivity(), "me", "meinfo",response);
						
						me = new Me(response);
						
						// With a photo pending, the loader stays up and the upload task reports
						// the result. Otherwise the side menu is refreshed and success is shown at
						// once.
						if(picturetaken){
							startloadpictoserver();
						}else{
							
							NewLoggedInMenu mainmenu = NewLoggedInMenu.getInstance();
							mainmenu.setinfovaluestoleftmenufrommeobject();
							
							hideLoader();
							showErrorMessage(getResources().getString(R.string.settings_successful_update), getActivity());
							
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.e("Error: ", error.getMessage());
						hideLoader();
						showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
					}
				});

		// The tag must match the one cancelled in onDestroy.
		ApplicationController.getInstance().addToRequestQueue(req,"profileTasks");
	}
	
	/**
	 * Builds a string of length characters, each picked at random from characters. A length of 0
	 * gives an empty string, and an empty characters string makes nextInt throw
	 * IllegalArgumentException.
	 */
	public static String generateString(Random rng, String characters,
			int length) {
		char[] text = new char[length];
		for (int i = 0; i < length; i++) {
			text[i] = characters.charAt(rng.nextInt(characters.length()));
		}
		return new String(text);
	}
	/**
	 * Runs the photo upload on a background thread and handles the reply on the UI thread. It is
	 * started only from the PUT success callback, after the profile text has been saved.
	 */
	private void startloadpictoserver() {

		class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpContext localContext = new BasicHttpContext();
					
				HttpPost httpPost = new HttpPost(SharedUtils.steadyBaseUrl
						+ "me/photo?access_token=" + token);

				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Log.i("qnekt","innan compress bitmaptosend is: "+bitmapToSend);
				// Quality 100 is the JPEG maximum. The bytes go into the part named uploaded,
				// under a random eight-character name ending in .jpg.
				bitmapToSend.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();

				String imagename = Profile.generateString(new Random(),
						"ABCDEFGHIJKLMNOPQRSTUVXYZabcdefghijklmnopqrstuvxy1234567890",
						8);

				imagename = imagename + ".jpg";

				entity.addPart("returnformat", new StringBody("json"));
				entity.addPart("uploaded", new ByteArrayBody(data, imagename));

				httpPost.setEntity(entity);
				HttpResponse response;
				// httpClient is declared as HttpClient, so this test is always false, and the
				// request always goes through Instrumentation.execute with the same client, post
				// and context.
				if(!(httpClient instanceof HttpClient)) {
				    response = httpClient.execute(httpPost, localContext);
				} else {
				    response = Instrumentation.execute(httpClient, httpPost, localContext);
				}
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

					StringBuilder stringBuilder = new StringBuilder();

					String responsestr = null;

					// The body is read line by line and joined without newlines, which the JSON
					// parse in onPostExecute does not need.
					while((responsestr = reader.readLine()) != null) {
					    stringBuilder.append(responsestr);
					}
					reader.close();
					// The connection manager is shut down only after the body has been read in
					// full.
					httpClient.getConnectionManager().shutdown();

					// An error status carries the server's error, not the user, so the upload failed.
					if(response.getStatusLine().getStatusCode()>=300){
						return null;
					}
					return stringBuilder.toString();

				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				
				
				// This line is reached only after a caught network or protocol exception;
				// onPostExecute shows the null result as a generic error.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// A task cancelled from onDestroy skips all UI and storage work.
				if(!isCancelled()){
				super.onPostExecute(result);
				
				
				// A null result means the upload failed: the loader is hidden and an error shown.
				if(result!=null){
					
					JSONObject savedme;
					try {
						// The reply is parsed, stored and turned into the new me, the same way as
						// the PUT reply.
						savedme = new JSONObject(result);
						JSONSharedPreferences.saveJSONObject(getActivity(), "me", "meinfo",savedme);
						me = new Me(savedme);
						
NewLoggedInMenu mainmenu = NewLoggedInMenu.getInstance();
						
						mainmenu.setinfovaluestoleftmenufrommeobject();
						
					} catch (JSONException e) {
						// A body that is not JSON stored nothing, so it is no success.
						hideLoader();
						showErrorMessage(getResources().getString(R.string.error_server_response), getActivity());
						return;
					}
					// infochanged is cleared only after the reply has been stored, so a failed
					// upload keeps the photo counted as a change for the next save.
					hideLoader();
					showErrorMessage(getResources().getString(R.string.settings_save_ok), getActivity());
					
					infochanged=false;
					
				}else{
					
					hideLoader();
					showErrorMessage(getResources().getString(R.string.error_generic_error), getActivity());
					
				}
				
				}else{
					
					Log.i("qnekt", "cancelled!");
					
				}
			}
		}
		
		// These string arguments are passed to execute, but doInBackground does not read them.
		startloadpictoserver = new SendPostReqAsyncTask();
		startloadpictoserver.execute(new String[] { "givenUsername",
				"asf" });
	}
	/**
	 * Logout stores the string false as the login status, clears the last event entry, sets result
	 * code 2 and sets finishWithoutAsking, all before the activity is finished.
	 */
	private void setupLogoutBtn() {
		Button btn = (Button) theview.findViewById(R.id.logout);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				JSONObject jologgedinstatus = new JSONObject();
				try {
					jologgedinstatus.put("loggedin","false");
					JSONSharedPreferences.saveJSONObject(getActivity(),"loggedinstatus", "loggedin",jologgedinstatus);
					JSONObject emptyjsonobject = new JSONObject();
					JSONSharedPreferences.saveJSONObject(getActivity(),"eventlastloggedinto", "lastloggedinto",emptyjsonobject);
					finishint=2;
	                  getActivity().setResult(finishint);
	                  NewLoggedInMenu.finishWithoutAsking=true;
					getActivity().finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * Sizes the photo view and the empty tap area to full width and getWidth() height. It loads
	 * the stored photo URL through Volley's ImageLoader, hides the loader shown in onCreateView,
	 * and sets emptyButton, which setupphotobtn needs.
	 */
	private void loadphotobtnimage() {
		int width=getWidth();
		if(me!=null)
		{
		// Looks the view up again if it is not yet set; onCreateView normally sets it.
		if(takePhotoBtn==null){
			takePhotoBtn = (NetworkImageView) theview.findViewById(R.id.piccamerasettings);
		}
	
		takePhotoBtn.setLayoutParams(new
	RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,width));
		
		String myphoto = me.getPhoto();

		if (myphoto != null) {
			
			
			// A photo string of five characters or fewer is not loaded, and the view keeps its
			// default.
			if (myphoto.length() > 5) {
				ImageLoader imageLoader = ApplicationController.getInstance()
						.getImageLoader();
				takePhotoBtn.setImageUrl(myphoto, imageLoader);
			}
		}
		
		
		}else{
			
			Log.i("qnekt", "me var null");
			
		}
		
		hideLoader();
		emptyButton = (RelativeLayout) theview.findViewById(R.id.emptyview);
		emptyButton.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				width));
	}
	
	private Bitmap makeimagesquare(Bitmap icon) {
		
// Takes a centred square. For example, 300x400 gives thefirsty = 200 - 150 = 50 and a 300x300
// crop from y = 50; a landscape image is cropped across its width the same way. Square images
// are returned unchanged.
if(icon.getWidth()<icon.getHeight()){
			
			int thefirsty = (icon.getHeight()/2)-(icon.getWidth()/2);
		
			icon  = Bitmap.createBitmap(icon, 0,thefirsty, icon.getWidth(), icon.getWidth());
		}else if(icon.getWidth()>icon.getHeight()){
			int thefirstx = (icon.getWidth()/2)-(icon.getHeight()/2);
			icon = Bitmap.createBitmap(icon, thefirstx, 0, icon.getHeight(), icon.getHeight());
		}
		return icon;
		
	}
	
	/**
	 * Each tap creates a new file named by timestamp under external storage. It offers every
	 * camera app, each with that file as EXTRA_OUTPUT, next to the gallery picker, locks the
	 * screen to portrait and starts the chooser with request code 6.
	 */
	private void setupphotobtn() {
		emptyButton.setOnClickListener(new
			View.OnClickListener() {
				@Override
			public
			void onClick
	(View v)
	{
				
				final String dir = Environment.getExternalStorageDirectory()
						+ File.separator + "MyDir" + File.separator;
				File newdir = new File(dir);
				// mkdirs returns false when the folder already exists; the file path is built
				// either way, so the result is not needed.
				newdir.mkdirs();
				
				File sdImageMainDirectory = new File(newdir,new Date().getTime()+".jpg");
				
				  outputFileUri = Uri.fromFile(sdImageMainDirectory);
				  
				  // Camera.
				  final List<Intent> cameraIntents = new ArrayList<Intent>();
				  final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				  final PackageManager packageManager = getActivity().getPackageManager();
				  List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
				  // One explicit intent per camera app, so each shows as its own entry in the
				  // chooser, with the crop extras and the output file.
				  for(ResolveInfo res : listCam) {
				      final String packageName = res.activityInfo.packageName;
				      final Intent intent = new Intent(captureIntent);
				      intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				      intent.setPackage(packageName);
				      intent.putExtra("crop", "true");
				      intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY", 1);
				      intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

				      cameraIntents.add(intent);
				  }

				  // Filesystem.
				  final Intent galleryIntent = new Intent();
				  galleryIntent.setType("image/*");
				  galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

				  // Chooser of filesystem options.
				  final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

				  // Add the camera options.
				  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{
				    }));
			
		   				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// The request is made from the activity, so the result reaches the activity's
					// onActivityResult, not this fragment's.
					getActivity().startActivityForResult(chooserIntent, 6);
			}});
		
	}
	
	/**
	 * Handles request code 6 with RESULT_OK only. A null intent, or one with an action, is taken
	 * as a camera result and read from outputFileUri; otherwise the content URI from getData is
	 * used. Either way, the image is downsampled, cropped square, shown as the photo view's
	 * background and marked for upload.
	 */
	public void gotResultFromCameraAction(int requestCode,int resultCode,Intent data){
		 final boolean isCamera;
	        if(requestCode == 6 && resultCode==Activity.RESULT_OK) {
	            if(data == null){
	                //no data present
	                isCamera = true;
	            }else {

	                final String action = data.getAction();
	                if(action == null){
	                    isCamera = false;
	                }else{
	                    isCamera = true;
	                }
	            }
	            if (isCamera) {
	                selectedImageUri = outputFileUri;
	                
	    			try {
	    				Bitmap bitmap = Profile.getThumbnail(selectedImageUri,getActivity());
						if(bitmap!=null){
		    				
		    				bitmap=makeimagesquare(bitmap);
		    				bitmapToSend=bitmap;
		    				picturetaken=true;
		    				 
		    					Drawable imageToSend = new BitmapDrawable(getResources(), bitmap);
			    				
			    				// The image resource and drawable are cleared so only the new
			    				// background shows, not the image Volley loaded.
			    				takePhotoBtn.setImageResource(0);
			    				takePhotoBtn.setImageDrawable(null);
			    				
			    					takePhotoBtn.setBackgroundDrawable(imageToSend);
			    				
			    				picturetaken=true;
			    				// infochanged lets a save with no text edits still go through.
			    				infochanged=true;
		    			}
		    		} catch (FileNotFoundException e) {
							Log.i("qnekt", "FileNotFoundException "+e.toString());
		    			e.printStackTrace();
		    		} catch (IOException e) {
							Log.i("qnekt", "IOException "+e.toString());
		    			e.printStackTrace();
		    		}
	                
	                
	            } else {
	            	
	                // data is not null in this branch, since a null intent takes the camera path.
	                selectedImageUri = data == null ? null : data.getData();
	                
	    			try {
	    				Bitmap bitmap = Profile.getThumbnail(selectedImageUri,getActivity());
						if(bitmap!=null){
	    				bitmap=makeimagesquare(bitmap);
		    				
	    					bitmapToSend=bitmap;
		    				picturetaken=true;
	    				 
	    					Drawable imageToSend = new BitmapDrawable(getResources(), bitmap);
		    				
		    				takePhotoBtn.setImageResource(0);
		    				takePhotoBtn.setImageDrawable(null);
		    				
		    					takePhotoBtn.setBackgroundDrawable(imageToSend);
		    				
		    				picturetaken=true;
		    				infochanged=true;
		    			}
		    		} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	            }
	            
	        }
		
	}
	
	/**
	 * Reads the image twice: first the bounds only, to find the larger side, then a real decode
	 * with a power-of-two inSampleSize that brings that side close to 300. Returns null when the
	 * bounds cannot be read. Example: 1200x900 gives originalSize 1200, ratio 4 and sample size 4,
	 * so the result is 300x225.
	 */
	public static Bitmap getThumbnail(Uri uri,Context context) throws FileNotFoundException, IOException{
	    InputStream input = context.getContentResolver().openInputStream(uri);

	    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
	    onlyBoundsOptions.inJustDecodeBounds = true;
	    onlyBoundsOptions.inDither=true;//optional
	    onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
	    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
	    input.close();
	    // outWidth and outHeight are -1 when the stream could not be decoded as an image.
	    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
	        return null;

	    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

	    // originalSize / 300 is integer division, so 1000 gives 3, not 3.33; an image of 300 or
	    // less keeps a ratio of 1.
	    double ratio = (originalSize > 300) ? (originalSize / 300) : 1.0;

	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
	    bitmapOptions.inDither=true;//optional
	    bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
	    // The bounds pass used up the first stream, so the URI is opened again.
	    input = context.getContentResolver().openInputStream(uri);
	    Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
	    input.close();
	    return bitmap;
	}
	

	/**
	 * Rounds the ratio down to a power of two: 3 gives 2 and 4 gives 4. A ratio below 1 gives
	 * highestOneBit(0) = 0, which is mapped to 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	} 
	
	
	/**
	 * Downloads and decodes the image at the URL in urls[0]. Returns null when the URL is
	 * malformed or the read fails.
	 */
	protected class FetchImageTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... urls) {
			 
			Bitmap b = null;
		    try {
		        b = BitmapFactory.decodeStream((InputStream) new URL(urls[0]).getContent());
		    } catch (MalformedURLException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    return b;
		}
		
	    
	  }
	/**
	 * Hides the save action while the side menu is open, and shows it again on close only if this
	 * fragment is visible.
	 */
	@Override
	public void onMenuChanged(boolean isOpen) {
		if(isOpen){
			saveItem.setVisible(false);
		}else{
			if(isVisible()){
				saveItem.setVisible(true);
			}
		}
	}

	
}
