/*
 * Callback that receives a finished task's JSON array, tag and cookie.
 */
package no.dalbemex.vk2014.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface OnTaskCompleted {
	
	public void onTaskCompleted(JSONArray result, String tag, JSONObject cookie);

}
