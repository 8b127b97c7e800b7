package no.dalbemex.vk2014.db;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores JSON as text in SharedPreferences. prefName names the preferences file and key the entry
 * in it; a null key is stored as "JSONnull". Loading an entry that was never saved gives an empty
 * object or array, never null.
 */
public class JSONSharedPreferences {

	private static final String PREFIX = "JSON";

	public static void saveJSONObject(Context c, String prefName, String key, JSONObject value) {
		save(c, prefName, key, value == null ? null : value.toString());
	}

	public static void saveJSONArray(Context c, String prefName, String key, JSONArray value) {
		save(c, prefName, key, value == null ? null : value.toString());
	}

	/**
	 * Throws JSONException only when the stored text is not a JSON object.
	 */
	public static JSONObject loadJSONObject(Context c, String prefName, String key) throws JSONException {
		String stored = load(c, prefName, key);
		return new JSONObject(stored == null ? "{}" : stored);
	}

	/**
	 * Throws JSONException only when the stored text is not a JSON array.
	 */
	public static JSONArray loadJSONArray(Context c, String prefName, String key) throws JSONException {
		String stored = load(c, prefName, key);
		return new JSONArray(stored == null ? "[]" : stored);
	}

	/**
	 * Returns a new array with every element of array except the one at index. An index out of
	 * range gives an unchanged copy.
	 */
	public static JSONArray removeJsonObj(int index, JSONArray array) {
		JSONArray copy = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				copy.put(array.opt(i));
			}
		}
		return copy;
	}

	// A null value removes the entry, so the next load gives an empty object or array.
	private static void save(Context c, String prefName, String key, String text) {
		SharedPreferences.Editor editor = c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
		if (text == null) {
			editor.remove(PREFIX + key);
		} else {
			editor.putString(PREFIX + key, text);
		}
		editor.commit();
	}

	private static String load(Context c, String prefName, String key) {
		return c.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(PREFIX + key, null);
	}
}
