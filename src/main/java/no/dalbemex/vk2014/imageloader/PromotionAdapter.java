/*
 * Lists promotions from a JSONArray, each row showing a title and an optional thumbnail loaded
 * through the shared Volley ImageLoader. The constructor and updatearray turn the JSON into two
 * parallel arrays: names from "title" and data from "thumb". data holds "" when the thumb is
 * missing, empty or the text "null". updatearray then asks the list to redraw. getView reads only
 * those arrays and reuses rows through a ViewHolder kept in each row's tag.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionAdapter extends BaseAdapter {

	public ImageLoader imageLoader;

	private String[] data;
	private String[] names;
	private static LayoutInflater inflater = null;

	// contentarr måste vara JSONArray
	public PromotionAdapter(Activity activity, Context _context, JSONArray contentArray) {

		this.contentArray = contentArray;

		data = new String[contentArray.length()];
		names = new String[contentArray.length()];

		// A missing title here leaves names[i] null, whereas updatearray stores "" in that case.
		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = contentArray.getJSONObject(i);
				String title = jo.getString("title");
				names[i] = title;
			} catch (JSONException e) {

			}
			try {
				String thumb = jo.getString("thumb");
				// On Android's org.json, getString returns a JSON null as the text "null", so that
				// spelling is stored as "" like an empty string.
				if (thumb == null || thumb.equals("null") || thumb.length() <= 0) {
					data[i] = "";
				} else {
					data[i] = thumb;
				}

			} catch (JSONException e) {
				// A missing "thumb" key also stores "", which lets getView call length() on that
				// slot.
				data[i] = "";
			}
		}

		if (activity != null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = ApplicationController.getInstance().getImageLoader();
	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(JSONArray _contentArray) {

		// Uses the same parsing as the constructor, except that a missing title becomes "" rather
		// than null.
		this.contentArray = null;
		this.contentArray = _contentArray;

		data = null;
		names = null;

		data = new String[contentArray.length()];
		names = new String[contentArray.length()];

		for (int i = 0; i < contentArray.length(); i++) {
			JSONObject jo = null;
			try {
				jo = contentArray.getJSONObject(i);
				String title = jo.getString("title");
				names[i] = title;
			} catch (JSONException e) {
				names[i] = "";
			}
			try {
				String thumb = jo.getString("thumb");
				if (thumb == null || thumb.equals("null") || thumb.length() <= 0) {
					data[i] = "";
				} else {
					data[i] = thumb;
				}

			} catch (JSONException e) {
				data[i] = "";
			}
		}

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return contentArray.length();
	}

	/**
	 * getCount and both parsing paths read this field. It is first assigned in the constructor.
	 */
	private JSONArray contentArray;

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
			convertView = inflater.inflate(R.layout.promotionitem, null);

			// The holder keeps the looked-up views so a reused row skips findViewById.
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.nametext);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.logo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.text.setText(names[position]);
		// Only strings longer than 5 characters are loaded. The "" stored for a missing thumb
		// falls through to the placeholder background, and a recycled row drops the URL it had.
		if (data[position].length() > 5) {
			holder.image.setImageUrl(data[position], imageLoader);
			holder.image.setDefaultImageResId(R.drawable.defaultconfpicthumb);
			holder.image.setErrorImageResId(R.drawable.defaultconfpicthumb);
		} else {
			holder.image.setImageUrl(null, imageLoader);
			holder.image.setBackgroundResource(R.drawable.defaultconfpicthumb);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		NetworkImageView image;
	}

}
