/*
 * Shows one message conversation between the logged-in user and one other person, keeps it cached
 * on the device and lets the user send new messages. onCreate works out who the other person is
 * (from the launch extras, the saved state, or a stored push payload), then shows the cached
 * thread, fetches a fresh one and marks it as read. Static fields hold the other person's id and
 * guid and whether the screen is visible, so static helpers and the push callback can check them
 * without an instance. Every network request is tagged "messagesdetail", so cancelling that tag
 * drops all requests this screen has started.
 */
package no.dalbemex.vk2014.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.GCMIntentService;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListActivity;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.SenderMessage;
import no.dalbemex.vk2014.imageloader.MessageDetailAdapter;
import no.dalbemex.vk2014.interfaces.OnMessagePush;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesDetail extends BaseListActivity implements AdapterView.OnItemClickListener, OnMessagePush{
	
	private ListView listView;
	private MessageDetailAdapter dataAdapter;
	private ArrayList<SenderMessage> senders;
	/**
	 * Static id of the other person, sent as "senderId" when marking the thread read and compared
	 * in checkId.
	 */
	private static String notmeid;
	private String token;
	/**
	 * Guid of the other person, used as the message receiver and compared against incoming push
	 * senders.
	 */
	private String guidtosendto;
	private EditText editmess;
	/**
	 * Captured when Send is pressed, so addObjectToThread shows exactly the text that was posted.
	 */
	private String messageToSend;
	private EventItem eventItem;
	private Me me;
	/**
	 * Static copy of the other person's guid, used as the key of the cached thread and to decide
	 * whose message was clicked.
	 */
	private static String theNotMeGuidForThisThread;
	private String nameForTitle = "";
	/**
	 * Guards against starting a second send while one is in flight; the send listeners set it back
	 * to false.
	 */
	private boolean messageprocessongoing = false;
	
	/**
	 * Static so code without a reference to this activity can ask whether a conversation is on
	 * screen; true between onStart and onStop.
	 */
	public static boolean messagesDetailIsactive = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		messagesDetailIsactive = true;
		// Registers this instance so shared code can reach the visible conversation.
		SharedUtils.setCurrentMessageDetail(this);
	}
	
	@Override
	protected void onStop() {
		messagesDetailIsactive = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Pending requests are dropped here, so their listeners do not run after the screen is
		// closed. A send still runs while the screen is only paused, so its flag is cleared.
		ApplicationController.getInstance().cancelPendingRequests("messagesdetail");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Cancels every notification this app has posted; notifyId does not narrow it.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	    nMgr.cancelAll();
	}
	
	/**
	 * Returns false until a thread has been opened, because the static guid is still null then.
	 */
	public static boolean isPushGuidSameAsOpenThreadGuid(String guid){
		return guid.equals(theNotMeGuidForThisThread);
	}
	
	public void reloadBecauseOfPush() {
		// Hands result code 257 to the calling activity before closing.
		setResult(257);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean returnvalue;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	this.onBackPressed();
	            returnvalue = true;
	            break;
	        default:
	            returnvalue = super.onOptionsItemSelected(item);
	            break;
	    }
	    return returnvalue;
	}
	
	private void addIconToMenu() {
		BitmapDrawable icon = SharedUtils.getIcon();
		 if (icon != null) {
			 getSupportActionBar().setIcon(icon);
		 }
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GCMIntentService.setMessageListener(this);
		setContentView(R.layout.messagedetail);
		
		JSONObject conf;
		try {
			conf = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto", "lastloggedinto");
			eventItem = new EventItem(conf);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView) findViewById(R.id.messagesDetailList);
		
		if(this == null) {
			finish();
		} else {
			addIconToMenu();
			
			listView.setOnItemClickListener(this);
			loader = (RelativeLayout) findViewById(R.id.loadingPanel);
			LayoutInflater inflater = LayoutInflater.from(this);
			customToast = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
			
			Bundle extras  = getIntent().getExtras();
			// On a first launch the values come from the intent extras; when recreated they are
			// read back from the saved bundle under the same keys.
			if (savedInstanceState == null) {
				 extras = getIntent().getExtras();
				if(extras == null) {
					notmeid = null;
					guidtosendto = null;
				} else {
					notmeid= extras.getString("notmeid");
					guidtosendto = extras.getString("selectedguid");
					nameForTitle = extras.getString("selectedname");
				}
			} else {
				notmeid= (String) savedInstanceState.getSerializable("notmeid");
				guidtosendto = (String) savedInstanceState.getSerializable("selectedguid");
				nameForTitle = (String) savedInstanceState.getSerializable("selectedname");
			}
			
			
			/**
			 * special case from a notification
			 */
			if(guidtosendto == null || guidtosendto.length() == 0) {
				checkForPush();
			} else {
				Log.i("special", "vad är notmeid: " +notmeid);
				// no push notification here
				actionBar.setTitle(nameForTitle);
				// Must be set before the cache lookup and fetch below, which both use it as the
				// key.
				theNotMeGuidForThisThread = guidtosendto;
			}
			
			try
			{
				JSONObject jsonaccess = JSONSharedPreferences.loadJSONObject(this, "accesstoken", "access");
				token = jsonaccess.getString("access_token");
			}

			catch (JSONException e) {}
			
			try
			{
				JSONObject mejson = JSONSharedPreferences.loadJSONObject(this, "me", "meinfo");
				 me = new Me(mejson);
			}

			catch (JSONException e) {
				e.printStackTrace();
			}
			
			editmess = (EditText) findViewById(R.id.editMessage);
			editmess.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						Log.i("special", "hörde onfocuschange");
						if(listView != null && dataAdapter != null) {
							// Scrolls to the last, newest message when the text field gains focus.
							listView.setSelection(dataAdapter.getCount()-1); 
						}
					}
				}
			});
			
			Button send = (Button) findViewById(R.id.sendmessage);
			send.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					/**
					 * check if content is empty and if processing allready is going on
					 */
					messageToSend = editmess.getText().toString();
					// Both an empty text and a send already in progress fall through to the
					// empty-content message.
					if(messageToSend.length() > 0 && !messageprocessongoing) {
						if(isConnected()) {
							showLoader();
							// Set before sendMessage so a second tap during the request is
							// ignored.
							messageprocessongoing = true;
							sendMessage();
						} else {
							showErrorMessage(getResources().getString((R.string.error_you_are_in_offlinemode)));
						}
					} else {
						showErrorMessage(getResources().getString((R.string.error_content_is_empty)));
					}
				}
			});
			
			JSONArray cachedMessageThread = null;
			try
			{
				cachedMessageThread = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "messagethread", theNotMeGuidForThisThread);
			}

			catch (JSONException e) {}
			
			// Online, a cached thread is shown straight away and then replaced when the fresh
			// fetch arrives; offline, only the cache is shown, or an error if there is none.
			if(isConnected())
			{
				if(cachedMessageThread.length() > 0)
				{
					hideLoader();
					fillUpSenderArray(cachedMessageThread);
				}
				getMessagesFromUser(theNotMeGuidForThisThread);
				updatehavereadthis();
			}
			else
			{
				if(cachedMessageThread.length() > 0)
					fillUpSenderArray(cachedMessageThread);
				else
					showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object));
				hideLoader();
			}	
		}
	}
	
	/**
	 * Reads the last stored push payload; each key is read in its own try, so a missing key leaves
	 * only that field unchanged.
	 */
	private void checkForPush() {
		Log.i("special", "checking for push");
		JSONObject pushobject = null;
		try {
			pushobject = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "pushmessage", "push");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			notmeid = pushobject.getString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			guidtosendto = pushobject.getString("userguid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			nameForTitle = pushobject.getString("title");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("special", "vad är notmeid: " +notmeid);
		getSupportActionBar().setTitle(nameForTitle);
		theNotMeGuidForThisThread = guidtosendto;
	}
	
	/**
	 * Marks the thread with notmeid as read via a PUT. The response is stored as the
	 * unread-message count, with a missing or "null" amount stored as "0", and result code 255 is
	 * set for the caller.
	 */
	private void updatehavereadthis()
	{
		String url = SharedUtils.steadyBaseUrl + "me/message?access_token=" + token;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("senderId", notmeid);
		
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, url,
		        new JSONObject(params), new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject response) {
		            	Log.i("special", "got result havereadthis: " + response);
		            	JSONObject unreadMsg = response;
		            	String amountunreadmsg = null;
		            	try {
							amountunreadmsg = unreadMsg.getString("amount");
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            	if(amountunreadmsg == null || amountunreadmsg.equals("null")) {
		            		try {
								unreadMsg.put("amount", "0");
							} catch (JSONException e) {
								e.printStackTrace();
							}
		            	}
		            	JSONSharedPreferences.saveJSONObject(getApplicationContext(), "unreadmessages", "unread", unreadMsg);
		            	setResult(255);
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	Log.i("error", "error updatereadthis: " + VolleyErrorHelper.getMessage(error, getApplicationContext()));
		            }
		        });
		ApplicationController.getInstance().addToRequestQueue(req, "messagesdetail");
	}
	
	/**
	 * Posts the text to guidtosendto; Volley's JsonObjectRequest uses POST when a body is given.
	 */
	private void sendMessage() {
		String url = SharedUtils.steadyBaseUrl + "me/message?access_token=" + token;
		
		HashMap<String, String> params = new HashMap<String, String>();
		Log.i("special", "guidtosendto: " + guidtosendto);
		params.put("reciever", guidtosendto);
		params.put("message", messageToSend);
		JsonObjectRequest req = new JsonObjectRequest(url,
		        new JSONObject(params), new Response.Listener<JSONObject>() {
		            @Override
		            public void onResponse(JSONObject response) {
		            	Log.i("special", "sendmessage response: " + response);
		            	// Cancels every request tagged for this screen, including a thread fetch
		            	// or read update that is still running.
		            	ApplicationController.getInstance().cancelPendingRequests("messagesdetail");
		            	messageprocessongoing = false;
		            	hideLoader();
		            	// The sent message is added to the list locally rather than by fetching
		            	// the thread again.
		            	addObjectToThread();
		            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            	imm.hideSoftInputFromWindow(editmess.getWindowToken(), 0);
		            	showErrorMessage(getResources().getString(R.string.messages_sent_ok));
		            	editmess.setText("");
		            }
		        }, new Response.ErrorListener() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            	ApplicationController.getInstance().cancelPendingRequests("messagesdetail");
		            	Log.i("special", "errorrrrrr");
		            	VolleyLog.e("Error: ", error.getMessage());
		            	showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
		            	messageprocessongoing = false;
		            	hideLoader();
		            }
		        });
		// With zero retries, a send that takes longer than 5000 ms is reported as an error rather
		// than resent.
		int socketTimeout = 5000;// milliseconds, no retries
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		req.setRetryPolicy(policy);
		ApplicationController.getInstance().addToRequestQueue(req, "messagesdetail");
	}
	
	/**
	 * Builds a message object in the same shape as the thread entries: the text, the send time in
	 * UTC as "yyyy-MM-dd'T'HH:mm:ss", the user's own guid, and a sender block with thumb and names
	 * from the stored "me" info.
	 */
	private void addObjectToThread() {
		JSONObject messageObj = new JSONObject();
		JSONObject senderObj = new JSONObject();
		try {
			messageObj.put("text", messageToSend);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String currentDateandTime = sdf.format(new Date());
			messageObj.put("sendDate", currentDateandTime);
			
			
			senderObj.put("thumb", me.getThumb());
			senderObj.put("firstname", me.getFirstname());
			senderObj.put("surname", me.getSurname());
			messageObj.put("guid", me.getGuid());
			messageObj.put("sender", senderObj);
			SenderMessage message = new SenderMessage(messageObj);
			Log.i("special", "nu add obj to adapter");
			if(senders != null) {
				// Index 0 holds the newest message, so after setUpAdapter reverses the list this
				// entry is shown last. The cached thread is not updated here.
				senders.add(0, message);
				setUpAdapter();
			} else {
				senders = new ArrayList<SenderMessage>();
				senders.add(0, message);
				setUpAdapter();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	


	/**
	 * A message whose guid is not the other person's is taken to be the user's own. That opens the
	 * user's own profile; otherwise the event's stored people list is searched for the matching
	 * guid.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		/**
		 * check whether the clicked message was written by the other person or by ourselves
		 */
		SenderMessage messageObjClicked = (SenderMessage) dataAdapter.getItem(position);
    	String tempGuid = messageObjClicked.getGuid();
    	Log.i("special", "tempguid clicked: " + tempGuid);
    	
    	/**
    	 * intent to ourselves, to profile
    	 */
    	Log.i("special", "theNotMeGuidForThisThread: " + theNotMeGuidForThisThread);
    	if(!tempGuid.equals(theNotMeGuidForThisThread)) {
    		try
			{
				JSONObject mejson = JSONSharedPreferences.loadJSONObject(this, "me", "meinfo");
				JSONSharedPreferences.saveJSONObject(getApplicationContext(), "selectedPerson", "selectper", mejson);
				SharedUtils.setWhatToDoWhenEnteringPublicProfile(890);
				Intent intent = new Intent(getApplicationContext(), PublicProfile.class);
				startActivity(intent);
			} catch (JSONException e) {}
    	} else {
    	/**
    	 * intent to the other person's profile
    	 */
    		try
			{
				JSONArray peopleArray = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "people", eventItem.getSlug());
				// If no person in the list matches, nothing is opened.
				for(int i = 0; i< peopleArray.length(); i++) {
					String compareGuid = peopleArray.getJSONObject(i).getString("guid");
					if(compareGuid.equals(tempGuid)) {
						JSONSharedPreferences.saveJSONObject(getApplicationContext(), "selectedPerson", "selectper", peopleArray.getJSONObject(i));
						SharedUtils.setWhatToDoWhenEnteringPublicProfile(890);
						Intent intent = new Intent(getApplicationContext(), PublicProfile.class);
						startActivity(intent);
						return;
					}
				}
			} catch (JSONException e) {}
    	}
	}

	/**
	 * Fetches the whole thread with userslug. The response is cached under
	 * theNotMeGuidForThisThread, which matches userslug in both places this is called.
	 */
	private void getMessagesFromUser(String userslug) {
		String url = SharedUtils.steadyBaseUrl + "me/messages/" + userslug + "?access_token=" + token;
		JsonArrayRequest jsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				Log.i("special", "fick tråd från denna user");
				JSONSharedPreferences.saveJSONArray(getApplicationContext(), "messagethread", theNotMeGuidForThisThread, response);
				fillUpSenderArray(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.i("special", "usersmessagesbyguid error " + error.getMessage());
				showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));
				// hideLoader is posted to the UI thread from the error path.
				runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	hideLoader();
	                	
	                }
				});
			}
		});
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "messagesdetail");
	}
	
	
	/**
	 * Rebuilds senders from scratch in the thread's order; entries that fail to parse are skipped,
	 * so the list can be shorter than the array.
	 */
	private void fillUpSenderArray(JSONArray messageThread) {
		senders = new ArrayList<SenderMessage>();
		for(int i = 0; i < messageThread.length(); i++) {
			try {
				SenderMessage sender = new SenderMessage(messageThread.getJSONObject(i));
				senders.add(sender);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.i("special", "vad är senders nu: " + senders);
		// senders was just allocated, so the adapter is always refreshed, even for an empty
		// thread.
		if(senders != null) {
			setUpAdapter();
		}
		hideLoader();
	}
	
	
	/**
	 * Hands the adapter a reversed copy so the oldest message comes first. For example, senders
	 * [C, B, A] becomes [A, B, C] and the selection goes to index 2, the newest. The adapter is
	 * created once and afterwards updated in place.
	 */
	private void setUpAdapter() {
		ArrayList<SenderMessage> tempElements = new ArrayList<SenderMessage>(senders);
		Collections.reverse(tempElements);
		if(dataAdapter == null) {
			dataAdapter = new MessageDetailAdapter(this, getApplicationContext(), tempElements);
			listView.setAdapter(dataAdapter);	
			/**
			 * scroll down
			 */
		    listView.setSelection(dataAdapter.getCount()-1); 
		    
		} else {
			dataAdapter.update(tempElements);
			/**
			 * scroll down
			 */
			listView.setSelection(dataAdapter.getCount()-1); 
		}
		hideLoader();
	}

	public static boolean checkId(String id) {
		// Compares against the static id of the last opened thread.
		return notmeid.equals(id);
	}

	/**
	 * Push callback. When this screen is visible and the sender is the open thread's person, it
	 * clears notifications and, if online, refetches and marks the thread read. With no receiver
	 * guid the screen closes. When not visible, the event is passed to NewLoggedInMenu.
	 */
	@Override
	public void onMessageReceived(String senderGuid) {
		if(messagesDetailIsactive) {
			Log.i("special", " messagedetail onmessagereceived");
			if(guidtosendto == null) {
				Log.i("special", "guidtosendtoär null finishar");
				finish();
			} else {
				if(guidtosendto.equals(senderGuid)) {
					Log.i("special", "allt stämmer hittills, här ska fetcha ny tråd om isconnected i messagedetail");
					CancelNotification(getApplicationContext(), 1);
					if(isConnected()) {
						getMessagesFromUser(senderGuid);
						updatehavereadthis();
					}
				} else {
					Log.i("special", "guidtosendto " + guidtosendto + " not = " + senderGuid);
				}
			}
		} else {
			Log.i("special", "onmesagerecevived i messagedetail men inte active skickar till newloggedin");
			NewLoggedInMenu.getInstance().onMessageReceived(senderGuid);
		}
	}

}
