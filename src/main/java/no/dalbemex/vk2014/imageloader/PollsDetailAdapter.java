/*
 * Shows poll answers with their text, a percentage label and a bar whose layout weight follows the
 * percentage. The answer whose id equals theAnswerID gets a highlighted background. The
 * constructor and updatearray parse each answer's "text", "percent" and "id" into three parallel
 * string arrays, and getView reads them by position. Percentages are stored as text and parsed to
 * a double only when a row is drawn.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.dalbemex.vk2014.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsDetailAdapter extends BaseAdapter {

	// the data to show in the list
	private JSONArray pollsArray;
	private String[] data;
	private String[] percent;
	private String[] ids;
	private int theAnswerID;

	// the inflator object
	private static LayoutInflater inflater = null;

	public PollsDetailAdapter(Activity activity, JSONArray pollsArray, int _theanswerid) {
		this.pollsArray = pollsArray;
		theAnswerID = _theanswerid;

		data = new String[pollsArray.length()];
		ids = new String[pollsArray.length()];
		percent = new String[pollsArray.length()];
		// Each key has its own try, so a missing "percent" or "id" leaves only that slot null and
		// parsing goes on.
		for (int i = 0; i < pollsArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = pollsArray.getJSONObject(i);
				data[i] = jo.getString("text");
			} catch (JSONException e) {
				Log.i("qnekt", "fel json: " + e);
				e.printStackTrace();
			}
			try {
				String percentstring = jo.getString("percent");
				percent[i] = percentstring;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json percent: " + e);
				e.printStackTrace();
			}
			try {
				String theid = jo.getString("id");
				ids[i] = theid;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json percent: " + e);
				e.printStackTrace();
			}
		}

		// The static inflater is replaced only for a non-null activity, so it is shared by every
		// instance.
		if (activity != null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(JSONArray pollsArray, int _theanswerid) {

		// All three arrays are reallocated at the new length before parsing, so they match what
		// getCount reports.
		theAnswerID = _theanswerid;
		this.pollsArray = null;
		this.pollsArray = pollsArray;

		data = null;
		percent = null;

		data = new String[pollsArray.length()];
		percent = new String[pollsArray.length()];
		ids = new String[pollsArray.length()];

		for (int i = 0; i < pollsArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = pollsArray.getJSONObject(i);
				data[i] = jo.getString("text");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				String percentstring = jo.getString("percent");
				percent[i] = percentstring;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json percent: " + e);
				e.printStackTrace();
			}
			try {
				String theid = jo.getString("id");
				ids[i] = theid;
			} catch (JSONException e) {
				Log.i("qnekt", "fel json percent: " + e);
				e.printStackTrace();
			}

		}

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

		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.pollsdetailitem, null);
		}

		TextView thetitle = (TextView) vi.findViewById(R.id.nametext);
		TextView percenttv = (TextView) vi.findViewById(R.id.percenttext);

		thetitle.setText(data[position]);
		percenttv.setText(percent[position] + "%");

		LinearLayout bar = (LinearLayout) vi.findViewById(R.id.thebar);
		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) bar.getLayoutParams();

		// percent[position] must hold a numeric string. parseDouble throws NumberFormatException
		// on other text and NullPointerException on null.
		double thepercent = Double.parseDouble(percent[position]);

		// bar width scales with the percentage
		double weight = (thepercent / 10);
		// Example: "45" gives weight 4.5 and "100" gives 10. The bar's actual width also depends
		// on the weights of its siblings in the layout.
		par.weight = (float) weight;

		RelativeLayout holder = (RelativeLayout) vi.findViewById(R.id.holder);

		Log.i("special", "id: " + ids[position]);
		Log.i("special", "answer: " + theAnswerID);

		// highlight the answer the user picked
		if (ids[position].equals(Integer.toString(theAnswerID))) {
			holder.setBackgroundColor(Color.parseColor("#e1e1e1"));
		} else {
			// Setting transparent here clears a highlight that a reused row may still carry.
			holder.setBackgroundColor(Color.TRANSPARENT);
		}

		return vi;
	}

}
