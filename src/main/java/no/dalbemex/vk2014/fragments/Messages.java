/*
 * Lists the people the user has message threads with. The list is built from a JSON array of
 * previews, either fetched from the server or, offline, read from the copy saved under
 * "mymessages" and the user's guid. fillupcontent turns each preview into a Person and binds the
 * list through one MessageAdapter; later loads only swap its data. The fragment registers with
 * GCMIntentService, so pushed messages either refresh the list or are passed on to
 * NewLoggedInMenu. Tapping a row opens MessagesDetail for that person.
 */
package no.dalbemex.vk2014.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.GCMIntentService;
import no.dalbemex.vk2014.NewLoggedInMenu;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.activities.MessagesDetail;
import no.dalbemex.vk2014.baseclasses.BaseListFragment;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.db.SharedUtils;
import no.dalbemex.vk2014.eventobjects.Me;
import no.dalbemex.vk2014.eventobjects.Person;
import no.dalbemex.vk2014.imageloader.MessageAdapter;
import no.dalbemex.vk2014.interfaces.OnMessagePush;
import no.dalbemex.vk2014.utils.VolleyErrorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class Messages extends BaseListFragment implements OnMessagePush {

	private MessageAdapter ma;
	private Me me;
	private String token, meGuid;
	private ArrayList<Person> correspondents;
	private ImageView noEventsView;
	/**
	 * The array last read from the offline cache.
	 */
	private JSONArray messagearray = null;

	/**
	 * Online, fetches the list again. Offline, reloads the saved array; if no cache can be read,
	 * the list is left as it was.
	 */
	public void update() {
		if (isConnected()) {
			getUsersMessages();
		} else {
			hideLoader();
			try {
				this.messagearray = JSONSharedPreferences.loadJSONArray(
						getActivity(), "mymessages", this.me.getGuid());
				fillupcontent(messagearray);
			} catch (JSONException e) {

			}
		}
	}
	

	private void getUsersMessages() {
		// The token travels as a query parameter; if it could not be loaded, the field is still
		// null when the URL is built.
		String url = SharedUtils.steadyBaseUrl + "me/messages/users?access_token="
				+ token;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("special", "usersmessages: " + response);
                        // Saved before display, so that the offline paths of update and
                        // onCreateView see the newest list.
                        JSONSharedPreferences.saveJSONArray(getActivity(), "mymessages", me.getGuid(), response);

                        fillupcontent(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("special", "usersmessages error " + error.getMessage());
                        // On failure the message is shown, and whatever list was already shown
                        // stays.
                        showErrorMessage(VolleyErrorHelper.getMessage(error, getActivity()), getActivity());
                    }
                });
		// The "mymessages" tag lets onDestroy cancel this request.
		ApplicationController.getInstance().addToRequestQueue(jsObjRequest, "mymessages");
	}

	@Override
	public void onDestroy() {
		ApplicationController.getInstance().cancelPendingRequests("mymessages");
		super.onDestroy();
	}

	/**
	 * Null counts as an empty array, and previews that fail to parse are skipped. An empty result
	 * shows noEventsView.
	 */
	private void fillupcontent(JSONArray previews) {
		if (previews == null) {
			previews = new JSONArray();
		}
		this.correspondents = new ArrayList<Person>();
		for (int i = 0; i < previews.length(); i++) {
			try {
				JSONObject jo = previews.getJSONObject(i);
				Person person = new Person(jo);
				this.correspondents.add(person);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The adapter is created and attached once; later calls only replace its data.
		if (this.ma == null) {
			this.ma = new MessageAdapter(getActivity(), getActivity(), this.correspondents);
			setListAdapter(ma);
		} else {
			this.ma.updatearray(correspondents);
		}

		if (previews.length() == 0) {
			if (noEventsView != null) {
				noEventsView.setVisibility(View.VISIBLE);
			}
		} else {
			if (noEventsView != null) {
				noEventsView.setVisibility(View.INVISIBLE);
			}
		}

		hideLoader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate, so that incoming messages reach onMessageReceived.
		GCMIntentService.setMessageListener(Messages.this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.messages_fragment, container,
				false);
		noEventsView = (ImageView) view.findViewById(R.id.noEventsView);

		try {
			this.token = JSONSharedPreferences
					.loadJSONObject(getActivity(), "accesstoken", "access")
					.getString("access_token");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject mejson = JSONSharedPreferences.loadJSONObject(
					getActivity(), "me", "meinfo");
			this.me = new Me(mejson);
			this.meGuid = me.getGuid();
		} catch (JSONException e1) {

		}

		this.loader = (RelativeLayout) view.findViewById(R.id.loadingPanel);
		// Offline, only the saved list is shown and the loader is hidden right away.
		if (!isConnected()) {
			hideLoader();
			try {
				this.messagearray = JSONSharedPreferences.loadJSONArray(
						getActivity(), "mymessages", this.meGuid);
				fillupcontent(messagearray);
			} catch (JSONException e) {
				hideLoader();
			}
		} else {
			// Online, a non-empty cached list is shown at once while getUsersMessages fetches the
			// fresh list, which then replaces it.
			try {
				this.messagearray = JSONSharedPreferences.loadJSONArray(
						getActivity(), "mymessages", this.meGuid);
				if (messagearray.length() > 0) {
					fillupcontent(messagearray);
					hideLoader();
				}
			} catch (JSONException e) {
				hideLoader();
			}
			getUsersMessages();
		}
		return view;
	}

	private void gointoconversation(Person person) {
		Intent intent = new Intent(getActivity(), MessagesDetail.class);
		intent.putExtra("selectedguid", person.getGuid());
		intent.putExtra("notmeid", person.getId());
		intent.putExtra("selectedname", person.getFullName());
		// MessagesDetail is started with request code 22 and gets the person's guid, id and full
		// name as extras.
		startActivityForResult(intent, 22);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		gointoconversation((Person) ma.getItem(position));
	}

	@Override
	public void onMessageReceived(String guid) {
		Log.i("special", "fick on news received i Act");
		// isInLayout is true only for a fragment placed through a layout tag; otherwise the guid
		// is passed to NewLoggedInMenu.
		if (isInLayout()) {
			Log.i("special", "messages is in layout");
			update();
		} else {
			Log.i("special", "messages inte in layout kallar newloggedin");
			NewLoggedInMenu.getInstance().onMessageReceived(guid);
		}
	}
}
