/*
 * Shows a list of Tweet objects in rows of the messagedetailitem layout: name, date, linkified
 * text and a thumbnail loaded through the application's shared Volley ImageLoader. The list is
 * kept by reference. updatearray swaps it and asks the list to redraw, and getView reads the tweet
 * at the row's position each time a row is bound.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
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
import no.dalbemex.vk2014.eventobjects.Tweet;

public class TwitterAdapter extends BaseAdapter {

	private ArrayList<Tweet> twitterArray;
	private LayoutInflater inflater=null;
	/**
	 * Shared loader from ApplicationController; NetworkImageView uses it to fetch and cache the
	 * thumbnails.
	 */
	public ImageLoader imageLoader; 	
	
    static class ViewHolder {
      TextView nametext, datetext, messagetext;
      NetworkImageView image;
    }
    
 
	/**
	 * Keeps the given list by reference, so later changes to it appear once notifyDataSetChanged
	 * runs.
	 */
	public TwitterAdapter(Activity activity,Context mContext, ArrayList<Tweet>t) {
		twitterArray = t;
	    inflater = (LayoutInflater) activity.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
	    imageLoader = ApplicationController.getInstance().getImageLoader();   
		}
	
	/**
	 * Swaps in the new list and notifies the list so visible rows rebind.
	 */
	public void updatearray(ArrayList<Tweet> t,Context mContext){
		twitterArray = t;
        notifyDataSetChanged(); 
	}  

	public int getCount() {
		return twitterArray.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the cached holder of a recycled row; otherwise it inflates the layout and stores a
	 * new holder in the tag.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.messagedetailitem, null);
        	holder = new ViewHolder();
            holder.nametext = (TextView) convertView.findViewById(R.id.name);
            holder.datetext = (TextView) convertView.findViewById(R.id.date);
            holder.messagetext = (TextView) convertView.findViewById(R.id.message);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.logo);
            convertView.setTag(holder);
        } else {
             holder = (ViewHolder) convertView.getTag();
        } 
        
        Tweet t = twitterArray.get(position);
        
        holder.nametext.setText(t.getName());
        holder.datetext.setText(t.getDate());
        holder.messagetext.setText(t.getText());
        // Turns web addresses, email addresses, phone numbers and map addresses in the message
        // into clickable links.
        Linkify.addLinks(holder.messagetext, Linkify.ALL);
        
		String thumb = t.getThumb();
		// A tweet without a thumbnail URL shows the bundled default picture instead.
		if(thumb!=null){
			holder.image.setImageUrl(thumb, imageLoader); 							
		}else{
			holder.image.setImageResource(R.drawable.defaultconfpicthumb);
		}
        
		return convertView;
	}


}
