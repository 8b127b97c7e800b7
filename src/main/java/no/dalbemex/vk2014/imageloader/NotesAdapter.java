/*
 * Shows notes from a JSONArray, with a title line and a text line in each row. The constructor and
 * updatearray both copy each object's "title" and "text" into two parallel string arrays. getView
 * reads only those arrays, while getCount reads the length of the stored JSONArray. Notes are
 * identified by position alone, so getItem and getItemId both return the index.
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
import org.json.JSONObject;

public class NotesAdapter extends BaseAdapter {

	// the data to show in the list
	private JSONArray notesArray;
	private String[] data;
	private String[] texts;
	// the inflator object
	private static LayoutInflater inflater = null;

	public NotesAdapter(Activity activity, JSONArray notesArray) {
		this.notesArray = notesArray;
		// data holds "title" and texts holds "text". Both take the array's length, so any position
		// below getCount indexes them.
		data = new String[notesArray.length()];
		texts = new String[notesArray.length()];
		// Each key has its own try, so a missing "text" still lets "title" be read. A slot whose
		// key is missing stays null.
		for (int i = 0; i < notesArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = notesArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				texts[i] = jo.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String title = jo.getString("title");
				data[i] = title;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The static inflater is set only for a non-null activity. Otherwise it keeps whatever an
		// earlier instance set.
		if (activity != null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
	
	public void setSelectedItem(String id) {
	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(JSONArray _notesArray) {

		Log.i("special", "updatearray körs i notesadapter");
		this.notesArray = null;
		this.notesArray = _notesArray;

		data = null;
		texts = null;

		// The arrays take the new length here, matching what getCount reports from notesArray.
		data = new String[notesArray.length()];
		texts = new String[notesArray.length()];
		for (int i = 0; i < notesArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = notesArray.getJSONObject(i);
			} catch (JSONException e) {
				Log.i("qnekt", "fel json: " + e);
				e.printStackTrace();
			}
			try {
				texts[i] = jo.getString("text");
			} catch (JSONException e) {
				Log.i("qnekt", "fel json iam: " + e);
				e.printStackTrace();
			}
			try {
				String title = jo.getString("title");
				data[i] = title;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json iam: " + e);
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return notesArray.length();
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

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.noteitem, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.nametext);
			holder.iamtext = (TextView) convertView.findViewById(R.id.iamtext);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null slot passed to setText shows as empty text.
		holder.text.setText(data[position]);
		holder.iamtext.setText(texts[position]);

		return convertView;
	}

	static class ViewHolder {
		TextView text;
		TextView iamtext;
	}

}
