/*
 * Shows a schedule of talks from a JSONArray, each row giving the subject on one line and the room
 * with start and end times on another. fillup turns the JSON into four parallel string arrays
 * indexed by position. It formats the times in the time zone stored for the event the user last
 * logged into. The constructor and update both call fillup before any row is drawn, and getView
 * reads only those arrays. The inflater is static, so every instance shares it and each
 * constructor resets it.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;

import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScheduleAdapter extends BaseAdapter {

	// the data to show in the list
	private JSONArray talksArray;
	private String[] data;
	private String[] room;
	private String[] createdate;
	private String[] enddate;
	// the inflator object
	private static LayoutInflater inflater = null;

	public MyScheduleAdapter(Activity activity, JSONArray talksArray) {
		this.talksArray = talksArray;
		fillup(activity);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ----------------- UPDATEARRAY ---------------
	public void update(JSONArray talksArray, Context context) {

		this.talksArray = talksArray;
		fillup(context);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return talksArray.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rebuilds all four arrays at the current talksArray length, so any position below getCount is
	 * a valid index into each of them.
	 */
	private void fillup(Context context) {
		data = new String[talksArray.length()];
		room = new String[talksArray.length()];
		createdate = new String[talksArray.length()];
		enddate = new String[talksArray.length()];

		// If the stored object lacks "timezone", tz stays null and is passed to DateConverter as
		// it is.
		TimeZone tz = null;
		try {
			JSONObject las = JSONSharedPreferences.loadJSONObject(context,
					"eventlastloggedinto",
					"lastloggedinto");
			String tzstring = las.getString("timezone");
			tz = DateConverter.getTimeZone(tzstring);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < talksArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = talksArray.getJSONObject(i);
				String date = jo.getString("start");
				String nicedate = DateConverter.convertToTime(date, tz);
				createdate[i] = nicedate;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Each field has its own try, so one missing key leaves only that slot null while the
			// others are still filled.
			try {
				data[i] = jo.getString("subject");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				room[i] = jo.getString("roomname");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				String nicedateend = DateConverter.convertToTime(jo.getString("end"), tz);
				enddate[i] = nicedateend;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.schemeitem, null);

			holder = new ViewHolder();
			holder.nametext = (TextView) convertView.findViewById(R.id.name);
			holder.messagetext = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null room or time slot is printed as the text "null" by string concatenation. Example:
		// room "Hall A", start "10:00", end "10:45" gives "Hall A | 10:00 - 10:45".
		holder.messagetext.setText(room[position] + " | " + createdate[position] + " - " + enddate[position]);
		holder.nametext.setText(data[position]);

		return convertView;
	}

	static class ViewHolder {
		TextView nametext;
		TextView messagetext;
		ImageView star;
	}

}
