/*
 * Shows a list of Person correspondents as message rows with a name, message text, a profile
 * thumbnail and an unread dot. getItem returns the Person itself rather than the position.
 * updatearray replaces the list and redraws it. Rows are recycled through a ViewHolder tag.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.eventobjects.Person;

public class MessageAdapter extends BaseAdapter
{
	private ArrayList<Person> correspondents;
	public ImageLoader imageLoader;
	/**
	 * Static and shared across instances. A null Activity leaves whatever inflater an earlier
	 * instance set.
	 */
	private static LayoutInflater inflater = null;
	
	public MessageAdapter(Activity a, Context con, ArrayList<Person> _correspondents)
	{
		correspondents = _correspondents;
		if(a!=null)
			inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();
	}
	
	public void updatearray(ArrayList<Person> _correspondents)
	{
		correspondents = _correspondents;
		notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return correspondents.size();
	}

	public Object getItem(int position) 
	{
		return correspondents.get(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	static class ViewHolder
	{
		TextView name, messagetv;
		RelativeLayout thedot;
		NetworkImageView image;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder = null;

		if(convertView==null)
		{
			vi = inflater.inflate(R.layout.messageitem, null);					
			holder = new ViewHolder();

			holder.name = (TextView)vi.findViewById(R.id.name);
			holder.thedot = (RelativeLayout)vi.findViewById(R.id.thedot);
			holder.messagetv = (TextView)vi.findViewById(R.id.message);
			holder.image = (NetworkImageView) vi.findViewById(R.id.logo);

			vi.setTag(holder);
		}
		else
			holder = (ViewHolder)vi.getTag();

		Person correspondent = correspondents.get(position);
		// INVISIBLE rather than GONE keeps the dot's space in the layout.
		if(correspondent.getIsRead()) // If the message is read
			holder.thedot.setVisibility(View.INVISIBLE);
		else
			holder.thedot.setVisibility(View.VISIBLE);
		
		holder.name.setText(correspondent.getFullName());
		holder.messagetv.setText(correspondent.getMessage());
		String imageurl = correspondent.getThumb();
		// Set before setImageUrl, which starts the load.
		holder.image.setDefaultImageResId(R.drawable.profiledefaultsmall);
		holder.image.setImageUrl(imageurl, imageLoader);
		holder.image.setErrorImageResId(R.drawable.profiledefaultsmall);
		// A URL shorter than 6 characters, such as an empty or null thumb, also gets the default
		// drawable as the background.
		if(imageurl==null || imageurl.length()<6)
			holder.image.setBackgroundResource(R.drawable.profiledefaultsmall);
		
		return vi;
	}
}
