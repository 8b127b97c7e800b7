/*
 * Adapts a JSON array of activity entries into list rows that show a subject, a short creation
 * date and linkified text, with one host icon shared by every row. The constructor and updatearray
 * copy each entry's fields into three string arrays indexed like the JSON array, so getView only
 * reads strings that are already prepared. The time zone comes from the saved last-logged-in
 * event. It is read once, in the constructor, and updatearray reuses it. A field that fails to
 * parse becomes an empty string.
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

public class ActAdapter extends BaseAdapter
{
	/**
	 * Parallel arrays with one slot per entry of actArray: data holds the text, subject holds the
	 * subject and createdate holds the formatted date.
	 */
	private String[] data, subject, createdate;
	private String hosticon;
	private JSONArray actArray;
	public ImageLoader imageLoader;
	/**
	 * Static, so all instances share one inflater and each construction replaces it.
	 */
	private static LayoutInflater inflater = null;
	private TimeZone tz;
	
	public ActAdapter(Activity a, Context con, JSONArray _actArray, String hostname, String _hosticon)
	{
		actArray=_actArray;
		hosticon=_hosticon;

		String tzstring = "";
		try 
		{
			// If the saved event or its timezone key cannot be read, the JSONException is
			// swallowed and tz stays null.
			JSONObject current = JSONSharedPreferences.loadJSONObject(a, "eventlastloggedinto", "lastloggedinto");
			tzstring = current.getString("timezone");
			tz = DateConverter.getTimeZone(tzstring);
		} 
		catch (JSONException e1) { }
		
		data = new String[actArray.length()];
		subject = new String[actArray.length()];
		createdate = new String[actArray.length()];
		for(int i=0;i<actArray.length();i++)
		{
			JSONObject jo = null;
			try
			{
				jo = actArray.getJSONObject(i);

				String date = jo.getString("createDate");
				String nicedate = DateConverter.convertToNicedateShort(date, con, tz);
				createdate[i] = nicedate;
			}
			catch (JSONException e) 	{ createdate[i] = ""; }

			try
			{
				data[i]=jo.getString("text");
			}
			catch (JSONException e) 	{ data[i] = ""; }
			
			try
			{
				subject[i]=jo.getString("subject");
			}
			catch (JSONException e) 	{ subject[i] = ""; }
		}
		inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();
	}
	
	/**
	 * Rebuilds the three arrays from the new array with the time zone read in the constructor,
	 * then asks the list to redraw; con is used only to format dates.
	 */
	public void updatearray(JSONArray _actArray, Context con)
	{
		actArray=null;
		actArray = _actArray;
		data=null;
		createdate=null;
		subject=null;
		data = new String[actArray.length()];
		subject = new String[actArray.length()];
		createdate = new String[actArray.length()];
		for(int i=0;i<actArray.length();i++)
		{
			JSONObject jo = null;
			try
			{
				jo = actArray.getJSONObject(i);

				String date = jo.getString("createDate");
				String nicedate = DateConverter.convertToNicedateShort(date, con, tz);
				createdate[i] = nicedate;
			}
			catch (JSONException e) 	{ createdate[i] = ""; }

			try
			{
				data[i]=jo.getString("text");
			}
			catch (JSONException e) 	{ data[i] = ""; }
			
			try
			{
				subject[i]=jo.getString("subject");
			}
			catch (JSONException e) 	{ subject[i] = ""; }
		}
		this.notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return actArray.length();
	}

	/**
	 * Returns the position itself, not the entry.
	 */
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
		TextView nametext, datetext, messagetext;
		NetworkImageView image;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder = null;
		
		// A row is inflated only when no recycled view is offered; its child views are cached in a
		// ViewHolder tag so that recycled rows skip findViewById.
		if(convertView==null)
		{
			vi = inflater.inflate(R.layout.messagedetailitem, null);					
			holder = new ViewHolder();
			
			holder.nametext = (TextView)vi.findViewById(R.id.name);
			holder.datetext = (TextView)vi.findViewById(R.id.date);
			holder.messagetext = (TextView)vi.findViewById(R.id.message);
			holder.image = (NetworkImageView) vi.findViewById(R.id.logo);
			
            vi.setTag(holder);
		}
		else
			holder = (ViewHolder)vi.getTag();
		
		holder.nametext.setText(subject[position]);
		holder.datetext.setText(createdate[position]);
		holder.messagetext.setText(data[position]);
		// Must run after setText, because setText replaces the text that Linkify scans for links.
		Linkify.addLinks(holder.messagetext, Linkify.ALL);

		// Every row gets the same host icon; without one, the bundled thumbnail is shown.
		if(hosticon!=null)
			holder.image.setImageUrl(hosticon, ActAdapter.this.imageLoader);
		else
			holder.image.setImageResource(R.drawable.defaultconfpicthumb);
		
		return vi;
	}
}
