/*
 * Lists Person objects with their full name, an optional job line built from the "iam" and company
 * fields, and a thumbnail loaded through the shared Volley ImageLoader. The adapter reads the
 * caller's list directly. updatearray replaces that reference and asks the list to redraw. Rows
 * are reused through a ViewHolder kept in each row's tag, so getView sets visibility and image
 * state again for every row it fills.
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

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.eventobjects.Person;

public class NewPeopleAdapter extends BaseAdapter {

	public ImageLoader imageLoader;

	// the data to show in the list
	private ArrayList<Person> peopleArray;
	// the inflator object
	private static LayoutInflater inflater = null;

	public NewPeopleAdapter(Activity activity, Context _context, ArrayList<Person> _peopleArray) {

		this.peopleArray = _peopleArray;
		// The static inflater is replaced only when an activity is given. With a null activity,
		// the inflater set by an earlier instance is still used.
		if (activity != null) inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();

	}

	// ----------------- UPDATEARRAY ---------------
	public void updatearray(ArrayList<Person> _peopleArray) {

		peopleArray = null;
		peopleArray = _peopleArray;

		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		return peopleArray.size();
	}

	@Override
	public Object getItem(int position) {
		return peopleArray.get(position);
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
			holder.iamtext = (TextView) convertView.findViewById(R.id.iamtext);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.logo);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Person person = peopleArray.get(position);
		holder.text.setText(person.getFullName());

		String jobtitle = "";
		String iam = person.getIam();
		String company = person.getCompany();

		// Example: iam "Developer" and company "Acme" give "Developer at Acme". Only iam
		// "Developer" gives "Developer". Both empty give "", and the line is hidden. Both getters
		// must return non-null strings, because length() is called on them.
		if (iam.length() > 0 && company.length() > 0) {
			jobtitle = iam + " at " + company;
		} else if (iam.length() > 0) {
			jobtitle = iam;
		} else if (company.length() > 0) {
			jobtitle = company;
		}

		// Visibility is set in both branches because a reused row may have been hidden or shown
		// for a different person.
		if (jobtitle.length() > 0) {
			holder.iamtext.setVisibility(View.VISIBLE);
			holder.iamtext.setText(jobtitle);
		} else {
			holder.iamtext.setVisibility(View.GONE);
		}

		String thumb = person.getThumb();
		
		// A null thumb skips the network request and only sets the placeholder background. A
		// string under 6 characters is still requested but also gets the placeholder as
		// background.
		if (thumb != null) {
			holder.image.setImageUrl(thumb, imageLoader);
			holder.image.setDefaultImageResId(R.drawable.profiledefaultsmall);
			holder.image.setErrorImageResId(R.drawable.profiledefaultsmall);

			if (thumb.length() < 6) {
				holder.image.setBackgroundResource(R.drawable.profiledefaultsmall);
			}
		} else {
			holder.image.setBackgroundResource(R.drawable.profiledefaultsmall);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView text;
		TextView iamtext;
		NetworkImageView image;
	}

}
