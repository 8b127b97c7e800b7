package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

import no.dalbemex.vk2014.R;

/**
 * Room rows: only the room name, shown in the people row layout with the job line and thumbnail
 * hidden.
 */
public class NewRoomAdapter extends BaseAdapter {

	// the rooms to show in the list
	private JSONArray roomArray;
	// the inflator object
	private LayoutInflater inflater;

	public NewRoomAdapter(Activity activity, Context _context, JSONArray _roomArray) {

		this.roomArray = _roomArray;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(JSONArray _roomArray) {

		roomArray = _roomArray;

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return roomArray.length();
	}

	/**
	 * The room's name, or "" when the room has none.
	 */
	@Override
	public Object getItem(int position) {
		try {
			return roomArray.getJSONObject(position).getString("name");
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.peopleitem, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.nametext);
			convertView.findViewById(R.id.iamtext).setVisibility(View.GONE);
			convertView.findViewById(R.id.logoHolder).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText((String) getItem(position));

		return convertView;
	}

	static class ViewHolder {
		TextView text;
	}

}
