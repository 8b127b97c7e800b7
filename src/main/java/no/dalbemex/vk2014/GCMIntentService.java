/*
 * Handles GCM registration and incoming pushes. onRegistered stores the registration id as
 * push_token and, when the saved me info and access token both parse, posts it to the server with
 * Volley, recording success per guid. onMessage acts only when the stored loggedin flag is "true":
 * it copies the bundle's extras into instance fields with defaults, then routes key3 "2"
 * (messages) and "1" (news) either to the static listeners set through setNewsListener and
 * setMessageListener or to doANormalPush and doAPushWithIcon. Those builders read the fields
 * onMessage filled, so onMessage must set them first; both save the push under pushmessage and
 * post notification id 0, so a new one replaces the one shown.
 */
package no.dalbemex.vk2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import no.dalbemex.vk2014.activities.MessagesDetail;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.interfaces.OnMessagePush;
import no.dalbemex.vk2014.interfaces.OnNewsPush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each incoming push is either handed to a live in-app listener or shown as a system notification,
 * subject to the stored per-type settings; news is notified only for one of my events.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Set by onMessage for the push being handled and read later by the notification builders,
	 * including after the asynchronous icon download finishes.
	 */
	private String title;
	private String message;
	private String confslug;
	private String key3;
	private String key5;
	private Bitmap bitmapIcon;
	/**
	 * Only doANormalPush increments it, once per notification; being static, it keeps counting
	 * across service instances for the life of the process.
	 */
	private static int count=0;
	/**
	 * Reset to "" for each logged-in push, then overwritten by the userId extra, so it can end up
	 * null when the bundle has none.
	 */
	private String userid = "";
	@Override
	public void onDestroy() {
		if (fetchImageTask != null)
			fetchImageTask.cancel(true);
		super.onDestroy();
	}
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The registration id is stored before anything can fail, so it is kept even when the
		// upload below is skipped.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push_token", registrationId);
		editor.commit();
		JSONObject jsonObject;
		JSONObject mejson;
		try {
			// Both the me info and the access token must parse; a JSONException at either step
			// skips the upload and only logs.
			mejson = JSONSharedPreferences.loadJSONObject(this,
					"me", "meinfo");

			Me me = new Me(mejson);
			try {
				jsonObject = JSONSharedPreferences.loadJSONObject(this.getApplicationContext(), "accesstoken", "access");
				String token = jsonObject.getString("access_token");

				uploadpushtoken(registrationId, me.getGuid(), token);

			} catch (JSONException e) {
				Log.i("special", "error parse accesstoken for push in gcm: ");
				e.printStackTrace();
			}
		} catch (JSONException e) {
			Log.i("special", "error parse metoken for push in gcm: ");
		}
	}

	private String tempconfname;
	private boolean isplaying = false;
	private String tempConfIcon;
	private FetchImageTask fetchImageTask;

	/**
	 * Returns the guid from the saved me info, or "" when loading it throws a JSONException.
	 */
	private String loadMeGuid()
	{
		String guid = "";

		try {
			JSONObject mejson;
			mejson = JSONSharedPreferences.loadJSONObject(this,
					"me", "meinfo");



			Me me = new Me(mejson);
			guid = me.getGuid();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return guid;
	}

	/**
	 * True only when the slug saved for the last event logged into equals the push's key4 slug; an
	 * unreadable record leaves lastEventSlug null and gives false.
	 */
	private boolean isThisConferenceTheEventIAmLoggedInto(String key4confslug) {
		boolean foundmatch = false;
		String lastEventSlug = null;


		try
		{
			JSONObject lastloggedInfo = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto", "lastloggedinto");
			lastEventSlug = lastloggedInfo.getString("slug");



		} catch (JSONException e) {
			e.printStackTrace();
		}


		if(lastEventSlug!=null){
			if(lastEventSlug.equals(key4confslug)) {
				foundmatch = true;


			}

		}

		return foundmatch;


	}


	/**
	 * Compares the push's guid with the stored one; with unreadable me info the stored guid is "",
	 * so only an empty guid would match.
	 */
	private boolean isGuidSameAsIHave(String guidFromPush)
	{
		String meguid = loadMeGuid();

		if(meguid.equals(guidFromPush)) {

			return true;
		} else {

			return false;
		}


	}

	/**
	 * Searches my saved conference list, keyed by my guid, for the key4 slug; on a match it leaves
	 * that event's name and icon in tempconfname and tempConfIcon for the caller and stops at the
	 * first match.
	 */
	private boolean isThisConferenceInMyConferenceArray(String key4confslug) {

		String meguid = loadMeGuid();
		JSONArray tempmyconfs = null;
		boolean foundmatch = false;




		// Both are reset, so an event without an icon does not take an earlier push's icon.
		tempconfname = "";
		tempConfIcon = null;




		try {
			tempmyconfs = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "myconferences", meguid);


		} catch (JSONException e) {
			e.printStackTrace();

		}

		// A list that failed to load counts as no match.
		if(tempmyconfs!=null){
			for (int i = 0; i < tempmyconfs.length(); i++) {
				try {
					JSONObject conf = tempmyconfs.getJSONObject(i);


					String tempslug = conf.getString("slug");

					if(tempslug.equals(key4confslug)){

						tempconfname = conf.getString("name");
						foundmatch = true;
						// If the matching entry has no icon, this throws after foundmatch is
						// already true, so the break is skipped and the loop goes on, but the
						// result stays true with tempConfIcon null.
						tempConfIcon = conf.getString("icon");
						break;

					}



				} catch (JSONException e) {

					e.printStackTrace();
				}








			}

		} else {
			//liste är null, gör inget...

		}



		return foundmatch;

	}
	/**
	 * Static so that screens can register them through the setters below; onMessage calls them
	 * only while the matching screen is flagged active.
	 */
	private static OnNewsPush newsListener;
	private static OnMessagePush messageListener;
	public static void setNewsListener(OnNewsPush _listener)
	{
		newsListener = _listener;
	}
	public static void setMessageListener(OnMessagePush _listener)
	{
		messageListener = _listener;
	}
	/**
	 * Plays the default notification sound for pushes handled in-app, since those paths post no
	 * system notification that would make one.
	 */
	private void playSound() {
		// Prevents overlapping sounds; the flag is cleared when playback completes or fails.
		if(!isplaying){
			isplaying = true;
			Uri defaultRingtoneUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			final MediaPlayer mediaPlayer = new MediaPlayer();

			try {
				mediaPlayer.setDataSource(getApplicationContext(),
						defaultRingtoneUri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				// Set before start() so that the completion which releases the player and clears
				// the flag is always caught.
				mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						isplaying = false;

					}


				});
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mediaPlayer.release();
				isplaying = false;
			} catch (SecurityException e) {
				e.printStackTrace();
				mediaPlayer.release();
				isplaying = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mediaPlayer.release();
				isplaying = false;
			} catch (IOException e) {
				e.printStackTrace();
				mediaPlayer.release();
				isplaying = false;
			}
		}
	}

	/**
	 * Cancels every notification this app has posted, whatever notifyId is passed.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = ctx.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancelAll();
	}
	@Override
	protected void onMessage(Context mcontext, Intent intent) {
		Log.i("special", "onmessage");
		JSONObject loggedinobj;
		JSONObject notificationsJsonSettings;
		// Each type defaults to shown; if the stored settings are missing or lack a key, the
		// values read before the failing key are kept and the rest stay true, e.g. with no "news"
		// key, messages is read while news and polls stay true.
		boolean showmessage = true;
		boolean shownews = true;
		boolean showpolls = true;




		try {


			notificationsJsonSettings = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "notifications", "not");
			showmessage = notificationsJsonSettings.getBoolean("messages");
			shownews = notificationsJsonSettings.getBoolean("news");
			showpolls = notificationsJsonSettings.getBoolean("polls");


		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Log.i("special", "showmessage " + showmessage);
		Log.i("special", "shownews " + shownews);
		Log.i("special", "showpolls " + showpolls);




		// Pushes are ignored unless the stored loggedin string is exactly "true"; a missing record
		// throws and is only logged.
		String loggedin = "";
		try {
			loggedinobj = JSONSharedPreferences.loadJSONObject(this,
					"loggedinstatus", "loggedin");
			loggedin = loggedinobj.getString("loggedin");
			if(loggedin.equals("true")) {

				Bundle bundle = intent.getExtras();
				Log.i("confly", "bundle = " + bundle);
				String mtitle = bundle.getString("key1");
				Log.i("confly", "vad är title: " + mtitle);
				String mmessage = bundle.getString("key2");
				String mconfslug = bundle.getString("key4");
				String mkey3 = bundle.getString("key3");
				userid = "";
				try {
					userid = bundle.getString("userId");

				} catch(Exception e) {
					
				}
				
				String mkey5 = bundle.getString("key5");
				Log.i("confly", "onmessage 4");
				Log.i("special", "vad är mkey3: " + mkey3);
				Log.i("special", "vad är mconfslug: " + mconfslug);
				Log.i("special", "vad är mkey5: " + mkey5);
				Log.i("special", "vad är mtitle: " + mtitle);

				// Each missing extra gets a default before being copied into the field that the
				// notification builders read.
				if (mtitle==null) {
					mtitle = "Message from Confly";
				}
				title = mtitle;



				if(mmessage==null) {
					mmessage = " ";
				}

				message = mmessage;


				// A missing key3 becomes "99", which matches neither "2" nor "1", so such a push
				// is only logged.
				if(mkey3==null) {
					mkey3 = "99";

				}

				key3 = mkey3;

				if(mconfslug==null) {
					mconfslug = "";

				}

				confslug = mconfslug;

				if(mkey5==null) {
					mkey5 = "";
				}

				key5 = mkey5;




				// Message push: delivered in-app when the menu screen is active, else in-app when
				// the detail screen shows the same thread; in-app delivery ignores the messages
				// setting, which only decides whether a system notification is shown.
				if(key3.equals("2")) {

					Log.i("special", "ja är 2 och messaage");


					if(messageListener!=null&&NewLoggedInMenu.active){

						Log.i("special", "messagelistener inte null");
						messageListener.onMessageReceived(mkey5);
						playSound();

					} else {

						//newloggedin inte aktiv
						if(MessagesDetail.messagesDetailIsactive&&messageListener!=null){
							Log.i("special", "newloggedin inte aktiv men messagedetial är aktiv");
							if(MessagesDetail.isPushGuidSameAsOpenThreadGuid(key5)){
								//do inapp
								messageListener.onMessageReceived(mkey5);
								playSound();

							} else if(showmessage) {

								// A different thread is open, so the notification targets the
								// menu.
								doANormalPush(true, false);
							}




						} else {


							if(showmessage){
								Log.i("special", "ska göra normalpush för showmessage = " + showmessage);

								// Passing false, false makes the notification open the message
								// detail screen.
								doANormalPush(false, false);
							}

						}

					}
				} else if(key3.equals("1")) {
					// With the hub up, only news of the event it shows reaches the News badge.
					if(newsListener!=null&&NewLoggedInMenu.active&&isThisConferenceTheEventIAmLoggedInto(confslug)){

						Log.i("special", "listener inte null");

						newsListener.onNewsReceived();
						playSound();
					} else if(isThisConferenceInMyConferenceArray(confslug)) {

						// Only news of one of my events is notified; the lookup also gives that
						// event's icon.
						Log.i("special", "listener är null eller newloggedin är inte aktiv");





						Log.i("special", "ja key3 is 1 and newspush");

						Log.i("special", "yes have conference");


						Log.i("special", "no Loggedinmenu active not");

						// This check must follow the lookup above, which sets tempConfIcon; the
						// URL must be non-empty and not the text "null", which getString gives for
						// a JSON null.
						if(tempConfIcon!=null&&tempConfIcon.length()!=0&&!tempConfIcon.equals("null")&&shownews){

							Log.i("special", "yes had tempconficon");

							// onPostExecute runs on the main thread after the download, so the
							// notification is built later from whatever the fields hold then.
							new FetchImageTask(){
					            @Override
					            protected void onPostExecute(Bitmap resultimage) {
					            	// A null bitmap means the download or decoding failed, so a
					            	// plain news notification is shown instead.
					            	if(resultimage!=null) {
					                	bitmapIcon = resultimage;
					                	doAPushWithIcon();
					            	} else {
					            		doANormalPush(false, true);
					            	}
					            }}.execute(tempConfIcon);
					        
							

						} else {
							// Without a usable icon, the news setting alone decides whether a
							// plain notification is shown.
							if(shownews){
								Log.i("special", "no had tempconficon");

								doANormalPush(false, true);

							}
						



					}
				}



				} else {

					Log.i("special", "huh??");
				}

			} else {
				Log.i("special", "inte inloggad");
			}
		} catch (JSONException e) {
			Log.i("special", "errror parse push json");
			e.printStackTrace();
		}






	}

	/**
	 * Builds the news notification with the downloaded bitmapIcon as large icon; tapping it opens
	 * NewLoggedInMenu through a back stack built from that screen's declared parents.
	 */
	private void doAPushWithIcon() {

		JSONObject pushobject = new JSONObject();
		try {
			pushobject.put("title", title);
			pushobject.put("userid", userid);
			pushobject.put("message", message);
			pushobject.put("key3", key3);
			pushobject.put("key4", confslug);
			if(key5==null){
				key5 = "";

			}
			pushobject.put("userguid", key5);
			pushobject.put("unread", "yes");

		} catch (JSONException e) {
			e.printStackTrace();
		}



		// Saved under the same pushmessage/push keys as every other push, marked unread "yes".
		JSONSharedPreferences.saveJSONObject(getApplicationContext(), "pushmessage", "push", pushobject);


		Intent resultIntent = new Intent(this, NewLoggedInMenu.class);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.vk_icon)
		.setContentTitle(title)

		.setLargeIcon(bitmapIcon)
		.setContentText(message)
		.setAutoCancel(true);




		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		stackBuilder.addParentStack(NewLoggedInMenu.class);

		stackBuilder.addNextIntent(resultIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT makes each new push update the same
		// PendingIntent rather than add another.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		mBuilder.setContentIntent(resultPendingIntent);

		mBuilder.setDefaults(Notification.DEFAULT_SOUND);

		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Id 0 is also used by doANormalPush, so any new notification replaces the one currently
		// shown.
		mNotificationManager.notify(0, mBuilder.build());


	}

	/**
	 * The two flags choose the screen the notification opens: MessagesDetail only for (false,
	 * false); (true, false) for a busy thread and (false, true) for news both open
	 * NewLoggedInMenu.
	 */
	private void doANormalPush(boolean isMessageThreadOccupied, boolean isNewsPush) {
		Log.i("special", "do normaplö push");
		JSONObject pushobject = new JSONObject();
		try {
			pushobject.put("title", title);

			pushobject.put("message", message);
			pushobject.put("key3", key3);
			pushobject.put("key4", confslug);
			pushobject.put("userid", userid);
			if(key5==null){
				key5 = "";

			}
			pushobject.put("userguid", key5);
			pushobject.put("unread", "yes");
			

		} catch (JSONException e) {
			e.printStackTrace();
		}



		JSONSharedPreferences.saveJSONObject(getApplicationContext(), "pushmessage", "push", pushobject);


		NotificationManager notificationManager =(NotificationManager) getApplicationContext()
		.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification note = new Notification(R.drawable.vk_icon,
				"App Notification", System.currentTimeMillis());

		Intent notificationIntent;
		PendingIntent pendingIntent;



		if(!isMessageThreadOccupied&&!isNewsPush){
			notificationIntent = new Intent(getApplicationContext(),
					MessagesDetail.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the screen to the front and
			// delivers the intent to it instead of stacking a new copy.
			notificationIntent
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);


			pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			note.setLatestEventInfo(getApplicationContext(), title,
					message, pendingIntent);

		} else {
			notificationIntent = new Intent(getApplicationContext(),
					NewLoggedInMenu.class);
			notificationIntent
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);


			pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			note.setLatestEventInfo(getApplicationContext(), title,
					message, pendingIntent);
		}
		// Post-increment: the first notification shows 0, the next 1, and so on.
		note.number = count++;
		// Sound, vibration and lights use the system defaults, and auto-cancel removes the
		// notification when it is tapped.
		note.defaults |= Notification.DEFAULT_SOUND;
		note.defaults |= Notification.DEFAULT_VIBRATE;
		note.defaults |= Notification.DEFAULT_LIGHTS;
		note.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(0, note);



	}

	/**
	 * Sends the registration id with phoneType "0" and active "1", authorised by the access token
	 * in the query; guid is used only on success, to key the uploaded record.
	 */
	private void uploadpushtoken(final String push_token, final String guid, String token) {




		String url = SharedUtils.steadyBaseUrl + "me/conference/vk/push?access_token=" + token;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceToken", push_token);
		params.put("phoneType", "0");
		params.put("active", "1");

		// Giving JsonObjectRequest a JSON body makes Volley send it as a POST.
		JsonObjectRequest req = new JsonObjectRequest(url, new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.i("special", "pushtokenuploadresponse: " + response);
				JSONObject pushobj = new JSONObject();


				try {
					pushobj.put("uploaded", true);
					// Success is recorded per guid under uploadedPushToken; the error listener
					// only logs, so a failed upload leaves no record.
					JSONSharedPreferences.saveJSONObject(getApplicationContext(), "uploadedPushToken", guid, pushobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Clears the menu's registration-in-progress flag, but only while that screen is
				// flagged active.
				if(NewLoggedInMenu.active){

					NewLoggedInMenu.getInstance().gcmRegisteringProcessOngoing = false;
				}



			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				Log.i("special", "error uploading pushtoken");
			}
		});

////// ADD THE REQUEST TO THE QUEUE //////////
		ApplicationController.getInstance().addToRequestQueue(req, "uploadingpushtoken");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {



	}

	@Override
	protected String[] getSenderIds(Context context) {

		return super.getSenderIds(context);
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	/**
	 * Downloads and decodes the image at the first URL in the background; it returns null on a
	 * malformed URL, an I/O error or data BitmapFactory cannot decode, which the caller treats as
	 * no icon.
	 */
	protected class FetchImageTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls){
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
