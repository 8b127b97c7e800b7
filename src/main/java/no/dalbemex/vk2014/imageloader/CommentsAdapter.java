/*
 * Turns a JSON array of comments into list rows with a poster name, a short send date, linkified
 * text and a profile thumbnail. fillitup does all the parsing, both at construction and through
 * update, and refills four arrays indexed like the JSON array; getView then reads from those
 * arrays. Each call to fillitup reloads the time zone from the saved last-logged-in event, so a
 * changed event time zone takes effect on the next refresh. A missing field becomes an empty
 * string, and a missing name falls back to the first name and surname.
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

import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter
{
	/**
	 * Parallel arrays: data holds the thumbnail URLs, names the display names, senddate the
	 * formatted dates and message the comment text.
	 */
	private String[] data, names, senddate, message;
	private JSONArray previewArray;
	public ImageLoader imageLoader;
	/**
	 * Static, so all instances share one inflater and each construction replaces it.
	 */
	private static LayoutInflater inflater = null;
	
	public CommentsAdapter(Activity a, Context con, JSONArray _previewArray)
	{
		// Passes false, so construction does not notify observers.
		fillitup(_previewArray, con, false);

		inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();
	}
	
	public void update(JSONArray _previewArray, Context con, boolean shouldupdate)
	{
		fillitup(_previewArray, con, shouldupdate);
	}
	
	/**
	 * Reloads the timezone on each call, then rebuilds four arrays parallel to _previewArray. The
	 * list is notified only when shouldupdate is true; the constructor passes false.
	 */
	public void fillitup(JSONArray _previewArray, Context con, boolean shouldupdate)
	{
		// A local variable, so a failed load gives null here rather than reusing a zone from an
		// earlier call.
		TimeZone tz = null;
		String tzstring = "";
		try 
		{
			JSONObject current = JSONSharedPreferences.loadJSONObject(con, "eventlastloggedinto", "lastloggedinto");
			tzstring = current.getString("timezone");
			tz = DateConverter.getTimeZone(tzstring);
		} 
		catch (JSONException e1) { }
		
		previewArray=_previewArray;
		data = new String[previewArray.length()];
		names = new String[previewArray.length()];
		senddate = new String[previewArray.length()];
		message = new String[previewArray.length()];
		for(int i=0;i<previewArray.length();i++)
		{
			JSONObject jo = null;
			try
			{
				jo = previewArray.getJSONObject(i);
			}
			catch (JSONException e) { }

			try
			{
				String thumb = jo.getString("thumb");
				if(thumb!=null && thumb.length()>0)
					data[i]=thumb;
				else
					data[i]="";
			}
			catch (JSONException e) { data[i]=""; }

			try
			{
				String thedatetorefine = jo.getString("createDate");
				// An empty string and the literal text "null" both count as no date, so "null"
				// gives an empty senddate instead of being parsed.
				if(thedatetorefine==null || thedatetorefine.length()==0 || thedatetorefine.equals("null"))
				{
					senddate[i] = "";
				}
				else
				{
					String nicedate = DateConverter.convertToNicedateShort(thedatetorefine, con, tz);
					senddate[i] = nicedate;
				}
			}
			catch (JSONException e) { senddate[i] = ""; }
			
			try
			{
				message[i]=jo.getString("text");
			}
			catch (JSONException e) { message[i] = ""; }
			
			try
			{
				names[i]=jo.getString("name");
			}
			catch (JSONException e) { getSeparatedNameTagsInstead(jo, i); }
		}
		if(shouldupdate)
			CommentsAdapter.this.notifyDataSetChanged();
	}
	
	private void getSeparatedNameTagsInstead(JSONObject jo, int i)
	{
		String fname = "";
		try { fname = jo.getString("firstname"); } catch (JSONException e) { }

		String lname = "";
		try { lname = jo.getString("surname"); } catch (JSONException e) { }

		// Joins the two parts with a space even when one is missing. For example, only firstname
		// "Ann" gives "Ann ", and neither part gives " ".
		names[i]=fname+" "+lname;
	}
	
	public int getCount() 
	{
		return previewArray.length();
	}

	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	static class ViewHolder
	{
		TextView name, date, messagetv;
		NetworkImageView image;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder = null;
		
		if(convertView==null)
		{
			vi = inflater.inflate(R.layout.messagedetailitem, null);					
			holder = new ViewHolder();
            
			holder.date = (TextView)vi.findViewById(R.id.date);
			holder.name = (TextView)vi.findViewById(R.id.name);
			holder.messagetv = (TextView)vi.findViewById(R.id.message);
			holder.image = (NetworkImageView) vi.findViewById(R.id.logo);

            vi.setTag(holder);
		}
		else
			holder = (ViewHolder)vi.getTag();
		
		holder.name.setText(names[position]);
		holder.date.setText(senddate[position]);
		holder.messagetv.setText(message[position]);
		Linkify.addLinks(holder.messagetv, Linkify.ALL);
		holder.image.setDefaultImageResId(R.drawable.profiledefaultsmall);
		holder.image.setErrorImageResId(R.drawable.profiledefaultsmall);
		String imageurl = data[position];
		holder.image.setImageUrl(imageurl, imageLoader);
		// A URL shorter than 6 characters, such as an empty thumb, also gets the bundled profile
		// picture as the background.
		if(imageurl==null || imageurl.length()<6)
			holder.image.setBackgroundResource(R.drawable.profiledefaultsmall);
		
		return vi;
	}
}
