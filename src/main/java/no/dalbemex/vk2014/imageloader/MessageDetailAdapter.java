/*
 * Feeds a list view with SenderMessage rows, each showing sender name, send date, linkified
 * message text and a thumbnail fetched through the app-wide Volley ImageLoader. The constructor
 * stores the caller's list and gets the inflater. update swaps in a new list and asks the view to
 * redraw. getView reuses rows through a ViewHolder kept as the row's tag. The adapter does not
 * build arrays of its own, so getCount, getItem and getView all read the caller's list directly.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.eventobjects.SenderMessage;

public class MessageDetailAdapter extends BaseAdapter {

	private Context context;

	public ImageLoader imageLoader;

	// the data to show in the list
	ArrayList<SenderMessage> senders;
	// the inflator object
	private LayoutInflater inflater = null;

	public MessageDetailAdapter(Activity activity, Context _context, ArrayList<SenderMessage> _senders) {
		// If either argument is null the constructor returns before any field is set, so senders
		// stays null and getCount reports 0.
		if (activity == null)
			return;
		if (_context == null)
			return;
		context = _context;
		senders = _senders;

		// _senders must be non-null once both checks pass, because its size is read for this log
		// line.
		Log.i("special", "nu satt senders som är längd: " + senders.size());

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();

	}

	// ----------------- UPDATEARRAY ---------------
	public void update(ArrayList<SenderMessage> _senders) {

		senders = _senders;
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {

		if (senders == null) {
			return 0;
		} else {
			return senders.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return senders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messagedetailitem, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.messagetv = (TextView) convertView.findViewById(R.id.message);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.logo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SenderMessage message = senders.get(position);

		holder.name.setText(message.getFullName());
		holder.date.setText(message.getSendDate(context));

		holder.messagetv.setText(message.getText());
		// Linkify runs after setText because it scans the text already in the view and turns web
		// addresses, emails, phone numbers and map addresses into clickable spans.
		Linkify.addLinks(holder.messagetv, Linkify.ALL);

		String imageurl = message.getThumb();
		holder.image.setImageUrl(imageurl, imageLoader);
		holder.image.setDefaultImageResId(R.drawable.profiledefaultsmall);
		holder.image.setErrorImageResId(R.drawable.profiledefaultsmall);

		// A thumb string shorter than 6 characters, such as an empty string, also gets the
		// placeholder as background. getThumb must not return null, since length() is called on
		// it.
		if (imageurl.length() < 6) {
			holder.image.setBackgroundResource(R.drawable.profiledefaultsmall);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView date;
		TextView messagetv;
		NetworkImageView image;
	}

}
