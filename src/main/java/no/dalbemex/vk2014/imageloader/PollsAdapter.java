/*
 * Lists polls by title from a JSONArray. The constructor and updatearray both copy each object's
 * "title" into a string array indexed by position. updatearray then asks the list to redraw.
 * getView reads only that array, and it looks up the title view on every call rather than caching
 * it.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import no.dalbemex.vk2014.R;

import org.json.JSONArray;
import org.json.JSONException;

public class PollsAdapter extends BaseAdapter {

	// the data to show in the list
	private JSONArray pollsArray;
	private String[] data;
	// the inflator object
	private static LayoutInflater inflater = null;

	public PollsAdapter(Activity activity, Context _context, JSONArray pollsArray) {
		this.pollsArray = pollsArray;
		data = new String[pollsArray.length()];
		// A failed lookup at index i leaves data[i] null, and parsing goes on with the next poll.
		for (int i = 0; i < pollsArray.length(); i++) {
			try {
				String title = pollsArray.getJSONObject(i).getString("title");
				data[i] = title;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json: " + e);
				e.printStackTrace();
			}
		}

		// The static inflater is set only when an activity is given, so all instances share the
		// last one set.
		if (activity != null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(JSONArray pollsArray) {

		this.pollsArray = null;
		this.pollsArray = pollsArray;

		data = null;

		data = new String[pollsArray.length()];
		for (int i = 0; i < pollsArray.length(); i++) {
			try {
				String title = pollsArray.getJSONObject(i).getString("title");
				data[i] = title;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json: " + e);
				e.printStackTrace();
			}
		}

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return pollsArray.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when convertView is null. Otherwise the reused view is filled
		// in place.
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.pollsitem, null);
		}

		TextView thetitle = (TextView) vi.findViewById(R.id.nametext);
		thetitle.setText(data[position]);

		return vi;
	}

}
