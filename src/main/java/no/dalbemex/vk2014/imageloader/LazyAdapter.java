/*
 * Lists entries from a JSON array, each with a name and an icon, and puts a checkmark on the row
 * whose list id matches selectedListId. The constructor and updatearray both parse the array into
 * three parallel string arrays. getView looks up its child views on every call instead of caching
 * them. The selection is held as a string: the constructor sets it from an int, and
 * setSelectedItem sets it from a string.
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapter extends BaseAdapter
{
	/**
	 * Parallel arrays with one slot per entry of confArray; every slot is filled, so getView can
	 * call methods on them.
	 */
	private String[] names, icons, listids;
	private JSONArray confArray;
	public ImageLoader imageLoader;
	/**
	 * Static and shared across instances. A null Activity leaves whatever inflater an earlier
	 * instance set.
	 */
	private static LayoutInflater inflater = null;
	private String selectedListId = "-1";

	public LazyAdapter(Activity a, JSONArray _confArray, int selectedItem)
	{
		confArray=_confArray;
		
		icons = new String[confArray.length()];
		names = new String[confArray.length()];
		listids = new String[confArray.length()];
		
		selectedListId = Integer.toString(selectedItem);
		
		for(int i=0;i<confArray.length();i++)
		{
			JSONObject jo = null;
			try
			{
				jo = confArray.getJSONObject(i);
				names[i]=jo.getString("name");
			}
			catch (JSONException e) { names[i]=""; }
			
			try
			{
				icons[i]=jo.getString("icon");
			}
			catch (JSONException e) { icons[i]=""; }
			
			try
			{
				// A missing listid falls back to the row index as text. For example, index 2 gives
				// "2", which then matches a constructor selectedItem of 2.
				listids[i]=jo.getString("listid");
			}
			catch (JSONException e) { listids[i]=Integer.toString(i); }
		}
		if(a!=null)
			inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();
	}
	
	public void updatearray(JSONArray _confarray)
	{
		confArray=null;
		confArray=_confarray;
		
		names=null;
		listids=null;
		icons=null;
		
		names = new String[confArray.length()];
		listids = new String[confArray.length()];
		icons = new String[confArray.length()];
		for(int i=0;i<confArray.length();i++)
		{
			JSONObject jo = null;
			try
			{
				jo = confArray.getJSONObject(i);
				names[i]=jo.getString("name");
			}
			catch (JSONException e) { names[i]=""; }
			
			try
			{
				listids[i]=jo.getString("listid");
			}
			catch (JSONException e) { listids[i]=Integer.toString(i); }

			try
			{
				icons[i]=jo.getString("icon");
			}
			catch (JSONException e) { icons[i]=""; }
		}
		// Observers are notified so the list redraws; selectedListId is left unchanged.
		this.notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return confArray.length();
	}

	public Object getItem(int position) 
	{
		return position;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * Does not notify observers, so the checkmark moves only on the next redraw.
	 */
	public void setSelectedItem(String selected)
	{
		selectedListId = selected;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi=convertView;
		
		if(convertView==null)
			vi = inflater.inflate(R.layout.conferenceitem, null);
		
		ImageView checker = (ImageView)vi.findViewById(R.id.checkmark);
		// Otherwise the checkmark is cleared with resource 0, because a recycled row may still
		// carry it.
		if(selectedListId.equals(listids[position]))
			checker.setBackgroundResource(R.drawable.checkbox);
		else
			checker.setBackgroundResource(0);

		TextView text = (TextView)vi.findViewById(R.id.text);
		NetworkImageView image = (NetworkImageView) vi.findViewById(R.id.image);
		text.setText(names[position]);

		String theicon = icons[position];
		
		image.setDefaultImageResId(R.drawable.defaultconfpicthumb);
		// Icons of 5 characters or fewer show the bundled thumbnail instead of loading, and a
		// recycled row drops the URL it had.
		if(theicon.length()>5)
			image.setImageUrl(icons[position], LazyAdapter.this.imageLoader);
		else
		{
			image.setImageUrl(null, LazyAdapter.this.imageLoader);
			image.setImageResource(R.drawable.defaultconfpicthumb);
		}

		return vi;
	}
}
