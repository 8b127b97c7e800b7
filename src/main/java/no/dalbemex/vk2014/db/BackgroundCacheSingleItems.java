package no.dalbemex.vk2014.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.eventobjects.EventItem;
import no.dalbemex.vk2014.interfaces.OnTaskCompleted;
import no.dalbemex.vk2014.interfaces.OnTaskError;

/**
 * Thin Volley layer for the generic lists, the rooms and single posts. Nothing is cached here;
 * the callers save what they get. Results go to onTaskCompleted and failures to onTaskError, both
 * with the type the caller passed in.
 */
public class BackgroundCacheSingleItems {

	public BackgroundCacheSingleItems() {
	}

	/**
	 * Fetches the list named by type for the current event, e.g. "food" or "map". With categorize
	 * the items are grouped by their "category" into [{"category":c, c:[items], "ranking":n}].
	 * The request is tagged with type.
	 */
	public void getGenerics(final OnTaskCompleted l, final String type, final OnTaskError e, final boolean categorize) {
		Context c = ApplicationController.getInstance();
		String slug = "";
		String token = "";
		try {
			slug = new EventItem(JSONSharedPreferences.loadJSONObject(c, "eventlastloggedinto", "lastloggedinto")).getSlug();
			token = JSONSharedPreferences.loadJSONObject(c, "accesstoken", "access").optString("access_token");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// Every type has a path of the same name, except expo which lists the exhibitors.
		String path = type.equals("expo") ? "exhibitors" : type;
		String url = SharedUtils.steadyBaseUrl + "conference/" + slug + "/" + path + "?access_token=" + token;

		JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				l.onTaskCompleted(categorize ? categorize(response) : response, type, null);
			}
		}, errorListener(e, type));
		ApplicationController.getInstance().addToRequestQueue(req, type);
	}

	/**
	 * Fetches the rooms of the event. The request is tagged "room".
	 */
	public void getRooms(final OnTaskCompleted l, final String type, final OnTaskError e, EventItem event, String token) {
		String url = SharedUtils.steadyBaseUrl + "conference/" + event.getSlug() + "/rooms?access_token=" + token;
		JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				l.onTaskCompleted(response, type, null);
			}
		}, errorListener(e, type));
		ApplicationController.getInstance().addToRequestQueue(req, "room");
	}

	/**
	 * POSTs params as a JSON body to url. The reply object is passed as the third argument of
	 * onTaskCompleted. The request is tagged with type.
	 */
	public void postObjectWithCallbackJSONObject(final OnTaskCompleted l, final String type, final OnTaskError e, String url, HashMap<String, String> params) {
		JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				l.onTaskCompleted(null, type, response);
			}
		}, errorListener(e, type));
		ApplicationController.getInstance().addToRequestQueue(req, type);
	}

	private Response.ErrorListener errorListener(final OnTaskError e, final String type) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				e.onTaskError(error, type);
			}
		};
	}

	/**
	 * Groups a flat item list by each item's "category", in order of first appearance. A group's
	 * ranking is the int "ranking" of its first item (0 if missing). Unreadable items are skipped.
	 */
	private JSONArray categorize(JSONArray items) {
		List<String> order = new ArrayList<String>();
		HashMap<String, JSONObject> groups = new HashMap<String, JSONObject>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item == null) {
				continue;
			}
			String category = item.optString("category");
			try {
				JSONObject group = groups.get(category);
				if (group == null) {
					group = new JSONObject();
					group.put("category", category);
					group.put(category, new JSONArray());
					group.put("ranking", item.optInt("ranking"));
					groups.put(category, group);
					order.add(category);
				}
				group.getJSONArray(category).put(item);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		JSONArray result = new JSONArray();
		for (String category : order) {
			result.put(groups.get(category));
		}
		return result;
	}
}
