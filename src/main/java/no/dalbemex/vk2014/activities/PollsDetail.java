/*
 * Shows one poll, loaded from shared preferences under "selectedPoll", with its answers, vote
 * totals and the user's own choice. When online the answers come from the server and are cached
 * per user and poll slug. When offline the cached copy is shown instead. filluplist turns the
 * answer array into totals and per-answer percentages for the list adapter, and it builds a table
 * of tappable choices only while the user has not voted and the poll has not ended. A tap goes
 * through btnclick, then a confirmation dialog, then doTheVote and the background POST in
 * postAnswer. A JSON reply from that POST calls checkifanswered again to reload the counts, while
 * the fields haveianswered, expired, pollanswerArray and globaltheanswer carry the state between
 * these steps.
 */
package no.dalbemex.vk2014.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.newrelic.agent.android.instrumentation.Instrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.baseclasses.BaseListActivity;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.imageloader.PollsDetailAdapter;
import no.dalbemex.vk2014.utils.DateConverter;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsDetail extends BaseListActivity {

	private LayoutInflater inflater;
	private PollsDetailAdapter pa;
	private String title;
    private String token;
    private JSONObject thepoll;
    private AsyncTask<String, Void, String> checkifanswered;
	private AsyncTask<String, Void, String>postAnswer;
	private String slug;
	private ListView listView;
	/**
	 * Reset to zero and summed again on every filluplist call, so repeated reloads never add to an
	 * old total.
	 */
	private int totalsumofvotes = 0;
	/**
	 * Comes from the server's myAnswer, is set to true as soon as a vote is sent, and goes back to
	 * false when the POST returns nothing; while it is true, taps on answer rows only show the
	 * already-answered message.
	 */
	private Boolean haveianswered = false;
	/**
	 * Set when the stored poll has no "title" key; it picks which branch fills the question text.
	 */
	private Boolean probablycomingfromprofile = false;
	private String myanswer = "";
    private JSONArray pollanswerArray;
	/**
	 * Maps each answer id to its text; setuptable rebuilds it, and showConfirmVote reads the
	 * dialog message from it.
	 */
	private HashMap<Integer, String> hashmapIdChoice;
	/**
	 * Holds the text view of each table row, with its id set to the answer id, so doTheVote can
	 * find and highlight the chosen row.
	 */
	private ArrayList<TextView> savedButtons;
	private Button showList;

	private boolean tableSet = false;
	private RelativeLayout tablekeeper, listkeeper;
	/**
	 * Only startdate gets the empty-string initializer; enddate starts as null and stays null when
	 * the poll has no "endDate".
	 */
	private String enddate, startdate = "";
	private TimeZone timeZone;
	private EventItem eventitem;
	
	/**
	 * Stays -4 until a non-null myAnswer is parsed in filluplist; doTheVote ignores a tap whose id
	 * equals it.
	 */
	private int globaltheanswer = -4;
	/**
	 * Set only by checkIfShouldHideButton and never cleared, so once a poll is seen as ended the
	 * table stays hidden for this activity.
	 */
	private boolean expired = false;
	private String meGuid;
	private Me me;



	private void addIconToMenu() {

		BitmapDrawable db = SharedUtils.getIcon();
		if (db != null) {
			getSupportActionBar().setIcon(db);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before any of the findViewById calls below.
		setContentView(R.layout.pollsdetail);

		if (this == null) {
			finish();
		} else {
			inflater = LayoutInflater.from(this);
			LayoutInflater inflaterfooter = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The footer is inflated without a parent and attached to the list once the list view
			// has been found.
			View layout = inflaterfooter.inflate(R.layout.pollsdetail_list_footer, null, false);

			customToast = inflater.inflate(R.layout.toast_layout,(ViewGroup) findViewById(R.id.toast_layout_root));
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
    		addIconToMenu();

			// Without a guid, meGuid becomes "empty", so the cache key "pollsfetch" + meGuid is
			// still a non-null key; every user without a guid shares that key.
			me = loadMe();
			meGuid = me.getGuid();

			if (meGuid == null)
				meGuid = "empty";

			listView = (ListView) findViewById(R.id.pollsDetailList);
			listView.addFooterView(layout);
			
			loader = (RelativeLayout) findViewById(R.id.loadingPanel);
	
			try {
				// The rest of onCreate reads keys from thepoll, so it depends on this load having
				// worked.
				thepoll = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "selectedPoll", "selectpol");
                Log.i("special", "vad är thepoll: " + thepoll);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            try {
                title = thepoll.getString("title");
            } catch (JSONException e1) {
                Log.i("qnekt", "title funkar inte");
                probablycomingfromprofile = true;
                e1.printStackTrace();
            }

            // A missing endDate leaves enddate null, and btnclick then allows a vote without any
            // expiry check.
            try {
                enddate = thepoll.getString("endDate");
                Log.i("special", "vad är enddate " + enddate);

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

			try {
				slug = thepoll.getString("slug");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
			try {
				// The token is put straight into the query string of both the GET and the POST.
				token = JSONSharedPreferences.loadJSONObject(PollsDetail.this, "accesstoken", "access").getString("access_token");
			} catch (JSONException e) {
				Log.i("qnekt", "fel hämta token");
				e.printStackTrace();
			}

            JSONObject conf = null;
            try {
                conf = JSONSharedPreferences.loadJSONObject(getApplicationContext(), "eventlastloggedinto", "lastloggedinto");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // timeZone is set only when the event has a time zone string; otherwise null is passed
            // to every DateConverter call.
            eventitem = new EventItem(conf);
            String timezoneString = eventitem.getTimeZone();

            if (timezoneString != null) {
                timeZone = DateConverter.getTimeZone(timezoneString);
            }

		   try {
               String d = thepoll.getString("startDate");
               startdate = DateConverter.convertToYearMonthDate(d, timeZone);
           }catch (JSONException e) {
               e.printStackTrace();
           };

			TextView polltitle = (TextView) findViewById(R.id.pollstitlename);
			// Both branches set the same action bar title. In this branch the question text is set
			// only after both "question" and "conference" have been read, so a missing
			// "conference" key leaves the title view unfilled.
			if (probablycomingfromprofile) {
				try {
					String question = thepoll.getString("question");
                    String conference = thepoll.getString("conference");
                    Log.i("special", "vad är sub: " + conference);

					polltitle.setText(question);
					actionBar.setTitle(getResources().getString(R.string.leftmenu_title_polls));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
                try {
                    String question = thepoll.getString("question");
                    polltitle.setText(question);
                } catch (JSONException e) {
					// A poll without "question" falls back to showing its title.
					polltitle.setText(title);

                    e.printStackTrace();
                }
		        actionBar.setTitle(getResources().getString(R.string.leftmenu_title_polls));
                Log.i("special", "vad är eventitem.getName(): " + eventitem.getName());
			} 

			tablekeeper = (RelativeLayout) findViewById(R.id.tablekeeper);
			listkeeper = (RelativeLayout) findViewById(R.id.listkeeper);

			Button showTable = (Button) findViewById(R.id.btnShowTable);
			// The two view buttons get ids -2 and -3 so the shared btnclick can tell them apart
			// from answer rows, which carry the server's answer ids.
			showTable.setId(-2);
			showTable.setOnClickListener(btnclick);
			showList = (Button) findViewById(R.id.btnShowList);
			showList.setId(-3);
			showList.setOnClickListener(btnclick);
			
			if (isConnected()) {
				checkifanswered();
			} else {
				// ladda upp det från sparat om det finns 
					try {
						// This reads the same preference file and key that checkifanswered writes,
						// so offline mode shows the last server reply for this user and slug.
						JSONObject theresult = JSONSharedPreferences.loadJSONObject(getApplicationContext(),
                                "pollsfetch" + meGuid, slug);
						
						// An empty object means nothing was cached for this poll, so an error is
						// shown instead of the list.
						if (theresult.length() > 0) {
                            pollanswerArray = theresult.getJSONArray("answers");

                            Log.i("special", "pollanswers: " + pollanswerArray);
                            myanswer = theresult.getString("myAnswer");
                            // A non-empty myAnswer means the user has already voted. A JSON null,
                            // read as the text "null", means not voted.
                            if (myanswer.length() > 0 && !myanswer.equals("null")) {
                                    haveianswered = true;
                                    checkIfShouldHideButton(haveianswered);
                            } else {
                                    haveianswered = false;
                                    checkIfShouldHideButton(haveianswered);
                            }
							filluplist();
						} else {
							hideLoader();
							showErrorMessage(getResources().getString(R.string.error_no_cached_info_for_object));
						}
						
					} catch (JSONException e) {
					} 
				
			}

		}

	}

	 /**
	  * One listener serves the two view buttons and every answer row; any id other than -2 or -3
	  * is taken as an answer id.
	  */
	 View.OnClickListener btnclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (v.getId() == -2) {
				// visa tabellen
				showtable();

			} else if (v.getId() == -3) {
				// visa listan
				hidetable();
			} else {
				// The checks run in this order: already answered, then offline, then ended; the
				// end check runs only when enddate is known.
				if (haveianswered) {
					//har svara redan, kan inte svara fler gånger. 
					showErrorMessage(getResources().getString(R.string.polls_error_already_answered));
				} else {
					if (isConnected()) {
                        if (enddate != null) {
                            if (!DateConverter.dateHasBeenPassed(enddate, timeZone)) {
                                showConfirmVote(v.getId());
                            } else {
                                showErrorMessage(getResources().getString(R.string.polls_error_poll_expired));
                            }
                        } else {
                            showConfirmVote(v.getId());
                        }
					} else {
						showErrorMessage(getResources().getString(R.string.error_you_are_in_offlinemode));
					} 

				}
			}
		}  

	};

	private void checkIfShouldHideButton(boolean answered) {
        // Expiry is checked first, so an ended poll always shows the list button and sets expired,
        // whether or not the user voted; the button is hidden only while voting is open and the
        // user has not voted.
        if (DateConverter.dateHasBeenPassed(enddate, timeZone)) {
            Log.i("special", "date has been passed, expired! enddate was: " + enddate);
            expired = true;
            showList.setVisibility(View.VISIBLE);
        } else if (answered) {
	        showList.setVisibility(View.VISIBLE);
		} else {
            if (!answered) {
                showList.setVisibility(View.INVISIBLE);
            }
		}
		
	}


	/**
	 * Rebuilds the answer table from pollanswerArray. Ids are read with Integer.parseInt, and only
	 * JSONException is caught, so a non-numeric id throws NumberFormatException out of this
	 * method. An empty array leaves the table unchanged.
	 */
	private void setuptable(int theanswer) {
		Log.i("special", "haveiandwered: " + haveianswered);
		Log.i("special", "theanswer: " + theanswer);
		hashmapIdChoice = null;
		hashmapIdChoice = new HashMap<Integer, String>();

			if (pollanswerArray.length() > 0) {

				TableLayout table = (TableLayout) findViewById(R.id.TableLayout01);
				// Clearing the old rows lets this run again after a failed vote without adding
				// duplicate rows.
				table.removeAllViews();

				table.setStretchAllColumns(true);
				table.setShrinkAllColumns(true);

				int otherarraylength = pollanswerArray.length();
				savedButtons = new ArrayList<TextView>(otherarraylength);

				for (int i = 0; i < otherarraylength; i++) {
					JSONObject jo = new JSONObject();

					try {
						jo = pollanswerArray.getJSONObject(i);
						String questiontxt = jo.getString("text");
						String objId = jo.getString("id");

						int objInt = Integer.parseInt(objId);

						hashmapIdChoice.put(objInt, questiontxt);

						TableRow row = new TableRow(getApplicationContext());
						row.setLayoutParams(new TableRow.LayoutParams(
								TableRow.LayoutParams.FILL_PARENT,
								TableRow.LayoutParams.WRAP_CONTENT));

						View item = inflater.inflate(R.layout.pollsdetailitemstarter, row, false);

						TextView rowtitle = (TextView) item.findViewById(R.id.questiontext);
						rowtitle.setText(questiontxt);

						// A row is highlighted only when the user has voted and the answer id
						// matches; after a failed POST haveianswered is false, so no row is
						// marked.
						if (haveianswered) {
							if (theanswer == objInt) {
								rowtitle.setBackgroundResource(R.drawable.textview_middle_blue_border);
 							}
						}


						// The row view gets the id so btnclick receives the answer id on a click,
						// and the text view gets it so doTheVote can find it in savedButtons.
						item.setId(objInt);
						rowtitle.setId(objInt);

						savedButtons.add(rowtitle);

						item.setOnClickListener(btnclick);

						row.addView(item);
						table.addView(row);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				table.requestLayout();

				animate(table);
				tableSet = true;
		}
	}

	private void showtable() {
		tablekeeper.setVisibility(View.VISIBLE);
		listkeeper.setVisibility(View.INVISIBLE);
	}

	private void hidetable() {
		tablekeeper.setVisibility(View.INVISIBLE);
		listkeeper.setVisibility(View.VISIBLE);
	}

	private void showConfirmVote(int id) {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.poll_confirm_choice_answer_title));
		// If the id is not in the map, the message is null and the dialog shows no text.
		String message = hashmapIdChoice.get(id);
		alert.setMessage(message);

		alert.setPositiveButton(getResources().getString(R.string.poll_vote_yes), new 
				DialogInterface.OnClickListener() 
				{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.cancel();
				// The dialog is closed before the vote starts, so the loader shown by doTheVote is
				// not covered.
				doTheVote(id);
			}
				});

		alert.setNegativeButton(getResources().getString(R.string.cancel),
				 new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();

					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private void doTheVote(int id) {

		try {
		// A tap on the answer already recorded from the server sends nothing.
		if (globaltheanswer == id) {
			return;
		}
		
		// The row id is turned back into text and compared with each "id" string. For example, a
		// server id "12" gives row id 12 and the text "12", which matches. When nothing matches,
		// an empty object comes back, getString("id") throws, and the catch below skips both the
		// loader and the POST.
		JSONObject answerclicked = getObjByButtonId(Integer.toString(id));
		String answerid = answerclicked.getString("id");

		showLoader();
		Log.i("special", "ska posta answerid: " + answerid);
		Log.i("special", "ska posta answerclicked: " + answerclicked);
		
		// postAnswer only starts the background task, so the loop below runs before the server
		// replies.
		postAnswer(answerid, answerclicked, id);
		
		// The row is highlighted and voting is locked before the server replies. A valid reply
		// then reloads the real counts; no reply unlocks voting again.
		for (int i = 0; i< savedButtons.size(); i++) {
			TextView tempt = savedButtons.get(i);
			if (tempt.getId() == id) {
				tempt.setBackgroundResource(R.drawable.textview_middle_blue_border);
				haveianswered = true;
				checkIfShouldHideButton(haveianswered);
				break;
			} 
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Scans the answers in order and returns the first one whose "id" text equals idstring; when
	 * there is no match it returns a new empty object rather than null.
	 */
	private JSONObject getObjByButtonId(String idstring) {

		JSONObject emptyobj;

		for (int i = 0; i < pollanswerArray.length(); i++) {

			try {

				JSONObject obj = pollanswerArray.getJSONObject(i);
				String id = obj.getString("id");

				if (idstring.equals(id)) {
					return obj;
				} else continue;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		emptyobj = new JSONObject();
		return emptyobj;

	}


	private void checkifanswered() {

        // Fetches the answers and the user's own choice with a GET on the poll's answers path.
        String url = SharedUtils.steadyBaseUrl + "me/poll/" + slug + "/answers?access_token=" + token;

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {

				// Process the JSON

				hideLoader();

				final JSONObject theresult = response;
				// The reply is cached before it is parsed, so the offline path in onCreate shows
				// the newest server data, even if parsing below fails.
				JSONSharedPreferences.saveJSONObject(getApplicationContext(), "pollsfetch" + meGuid, slug, theresult);	

				try {
					pollanswerArray = theresult.getJSONArray("answers");
					Log.i("special", "pollanswerarray: " + String.valueOf(pollanswerArray));

					myanswer = theresult.getString("myAnswer");
					if (myanswer.length() > 0 && !myanswer.equals("null")) {
						haveianswered = true;
						checkIfShouldHideButton(haveianswered);
					} else {
						haveianswered = false;
						checkIfShouldHideButton(haveianswered);
					}
					filluplist();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Handle Error
				hideLoader();

				// On a network or server error nothing is read from the cache here; only the
				// message is shown.
				showErrorMessage(VolleyErrorHelper.getMessage(error, getApplicationContext()));

			}
		});

		// The tag lets requests from this screen be found in the shared queue.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "pollsdetail");

	}

	/**
	 * Works in two passes over pollanswerArray: the first sums the counts, and the second writes a
	 * rounded "percent" into each answer object. It then refreshes the adapter and chooses between
	 * the table and the list.
	 */
	private void filluplist() {

			totalsumofvotes = 0;

			for (int i = 0; i < pollanswerArray.length(); i++) {
				
				try {
					String count = pollanswerArray.getJSONObject(i).getString("count");
					// A missing or JSON-null count is read as the text "null" and counted as 0.
					if (count == null || count.contains("null")) {
						count = "0";
					}
					
					int theintcount = Integer.parseInt(count);
					totalsumofvotes += theintcount;
				} catch (JSONException e) {
					e.printStackTrace();
					hideLoader();
				}
			}
			TextView pollinfo = (TextView) findViewById(R.id.pollinfo);
			// The singular label is used only when the total is exactly 1; zero and larger totals
			// use the plural.
			if (totalsumofvotes == 1) {
				pollinfo.setText(totalsumofvotes + " " + getResources().getString(R.string.polls_vote_lbl));
			} else {
				pollinfo.setText(totalsumofvotes + " " + getResources().getString(R.string.polls_votes_lbl));
			}
			

			//räkna ut procent
			for (int j = 0; j < pollanswerArray.length(); j++) {

				try {
					JSONObject jo = pollanswerArray.getJSONObject(j);

					String count = jo.getString("count");

					if (count != null && !count.contains("null")) {
						int theintcount = Integer.parseInt(count);

						// Worked example: counts 3 and 1 give a total of 4, a step of 100 / 4 =
						// 25, and percents 75 and 25. When every count is 0, 100d / 0 is Infinity,
						// Infinity * 0 is NaN, and Math.round(NaN) gives 0.
						double totalsumdivded = 100d / totalsumofvotes;
						double total = totalsumdivded * theintcount;

						int percentage = (int) Math.round(total);

						jo.put("percent", percentage);
					} else {
						// A null count stores the string "0", while counted answers store an int.
						jo.put("percent", "0");

					}
				} catch (JSONException e) {
					e.printStackTrace();
					hideLoader();
				}
			}

			// -1 means "no answer" to the adapter and to setuptable; globaltheanswer keeps its
			// earlier value when myAnswer is empty.
			int theanswer = -1;
			
			if (myanswer != null && !myanswer.equals("null") && myanswer.length() > 0) {
				theanswer = Integer.parseInt(myanswer);
				globaltheanswer = theanswer;
			}

			// The adapter is created once and then updated in place on every reload, so the list
			// keeps the same adapter.
			if (pa == null) {
				if (this != null) {
					pa = new PollsDetailAdapter(this, pollanswerArray, theanswer);
				
					listView.setAdapter(pa);
				} else {
					finish();
				}
			} else {
				pa.updatearray(pollanswerArray, theanswer);
				pa.notifyDataSetChanged();
			}

			// The table of choices is shown only while voting is still possible; otherwise the
			// results list is shown.
			if (!haveianswered && !expired) {
				setuptable(theanswer);
				showtable();
			} else {
				hidetable();
			}

			hideLoader();
				

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;


		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The Up button behaves the same as the back button.
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void postAnswer(String answerid, JSONObject answerclicked, final int theindexclicked) {
		// The task reads answerid, answerclicked, slug and token from the enclosing scope; the
		// strings passed to execute are not used.
		class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {

				HttpResponse httpResponse;
		         HttpClient httpClient = new DefaultHttpClient();
		         String postReceiverUrl = SharedUtils.steadyBaseUrl + "me/poll/" + slug + "/answer?access_token=" + token;

		         // HttpPost request
		         HttpPost httpPost = new HttpPost(postReceiverUrl);

		         // Post parameters
		         BasicNameValuePair answerBasicNameValuePair = new BasicNameValuePair("answer", answerid);

		         List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
		         nameValuePairList.add(answerBasicNameValuePair);
		         
		         try {
		        	 // answerclicked is the same object stored in pollanswerArray, so a missing
		        	 // "count" is filled with "0" in the shared array.
		        	 String answercount = answerclicked.getString("count");
		        	 if (answercount == null) {
		        		 answerclicked.put("count", "0");
		        	 }
		         } catch (JSONException e) {
		        	 try {
						answerclicked.put("count", "0");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
		         }
		         try {
		        	 // The body is the form field answer=<id>, encoded as UTF-8.
		        	 UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList, "UTF-8");
		        	 httpPost.setEntity(urlEncodedFormEntity);

		        	 try {
		        		 
		        		 if (!(httpClient instanceof HttpClient)) {
		        			 httpResponse = httpClient.execute(httpPost);
		        		 } else {
		        			 httpResponse = Instrumentation.execute(httpClient, httpPost);
		        		 }
		        		 
		        		 InputStream inputStream = httpResponse.getEntity().getContent();
		        		 InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		        		 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		        		 StringBuilder stringBuilder = new StringBuilder();
		        		 String bufferedStrChunk = null;

		        		 // Lines are joined with no separators, which keeps the text valid as
		        		 // JSON.
		        		 while((bufferedStrChunk = bufferedReader.readLine()) != null) {
		        			 stringBuilder.append(bufferedStrChunk);
		        		 }
		        		 bufferedReader.close();
		        		 return stringBuilder.toString();

		        	 } catch (ClientProtocolException cpe) {
		        		 Log.i("qnekt", "First Exception caz of HttpResponese :" + cpe);
		        	 } catch (IOException ioe) {
		        		 Log.i("qnekt", "Second Exception caz of HttpResponse :" + ioe);
		        	 } finally {
		        		 // The connection manager is shut down in finally, so each call's client
		        		 // is released whether or not the read worked.
		        		 httpClient.getConnectionManager().shutdown();
		        	 }
		         } catch (UnsupportedEncodingException uee) {
		        	 Log.i("qnekt", "UnsupportedEncodingException: " + uee);
		         }


		         // Every exception path ends here, and null tells onPostExecute that the vote was
		         // not sent.
		         return null;
			}


			@Override
			protected void onPostExecute(String result) {
				// A task cancelled in onDestroy must not touch the views.
				if (isCancelled()) {
					return;
				}
				super.onPostExecute(result);
				if (result != null) {
					// For a non-null reply that is not JSON, only the loader is cleared; the
					// highlighted row and the voting lock stay in place.
					try {
						// only reload when the response is valid JSON
						new JSONObject(result);
						tablekeeper.setVisibility(View.INVISIBLE);
						listkeeper.setVisibility(View.VISIBLE);
						// Reloads the counts and myAnswer from the server; the reload's handler
						// hides the loader.
						checkifanswered();
					} catch (JSONException e) {
						hideLoader();
						e.printStackTrace();
					}

				} else {
					// The vote did not get through: the row is unmarked and voting opens again.
					hideLoader();
					// Voting is unlocked and the table is rebuilt, which removes the optimistic
					// highlight.
					haveianswered = false;
					checkIfShouldHideButton(haveianswered);
					setuptable(globaltheanswer);
					showErrorMessage(getResources().getString(R.string.error_generic_error));
				}
			}

		}

		postAnswer =   new SendPostReqAsyncTask();
		postAnswer.execute("givenUsername", "asf");
		
	}
	

	@Override
	protected void onDestroy() {
		if (checkifanswered != null) {
			checkifanswered.cancel(true);
		}
		if (postAnswer != null) {
			// Cancelling with true also interrupts a POST that is still running in the background.
			postAnswer.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The pattern "#.#" keeps at most one fraction digit, so 2.46 becomes "2.5" and then 2.5. The
	 * format uses the default locale, so where the decimal separator is a comma, text such as
	 * "2,5" makes Double.valueOf throw NumberFormatException.
	 */
	double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.#");
        return Double.valueOf(twoDForm.format(d));
	}
}
