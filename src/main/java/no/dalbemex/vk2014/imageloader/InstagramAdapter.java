/*
 * Shows a list of Instagram objects as rows with a full-width picture, a poster thumbnail, a name,
 * a date, a like count and linkified text. The adapter keeps the caller's ArrayList itself, and
 * updatearray swaps in another list and can notify the view. Each row's picture height is fixed to
 * the width passed in. Pictures whose URLs are five characters or fewer fall back to bundled
 * drawables. The constructor also reads the saved event time zone into tz, which stays null if
 * that load fails.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.TimeZone;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;
import no.dalbemex.vk2014.db.JSONSharedPreferences;
import no.dalbemex.vk2014.eventobjects.Instagram;
import no.dalbemex.vk2014.utils.DateConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramAdapter extends BaseAdapter
{
	private ArrayList<Instagram> instagramArray;
	public ImageLoader imageLoader;
	private LayoutInflater inflater = null;
	private TimeZone tz;
	/**
	 * Pixel height given to each row's main picture; it is applied only when a row is first
	 * inflated.
	 */
	private int width;
	
	public InstagramAdapter(Activity a, Context con, ArrayList<Instagram> _instagramArray, int _width)
	{
		Log.i("special", "instagramarray: "+instagramArray);
		
		width=_width;
		
		String tzstring = "";
		try 
		{
			JSONObject current = JSONSharedPreferences.loadJSONObject(a, "eventlastloggedinto", "lastloggedinto");
			tzstring = current.getString("timezone");
			tz = DateConverter.getTimeZone(tzstring);
		} 
		catch (JSONException e1) { }
		
		inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ApplicationController.getInstance().getImageLoader();
		// Called last, with update false, so no observers are notified during construction.
		updatearray(_instagramArray, con, false);
	}
	
	public void updatearray(ArrayList<Instagram> _instagramArray, Context con, boolean update)
	{
		// Stores the list reference without copying it. getView reads the list on each call, so
		// changes the caller makes appear on the next redraw.
		instagramArray = _instagramArray;
		if(update)
			this.notifyDataSetChanged();
	}
	
	public int getCount() 
	{
		return instagramArray.size();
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
		TextView nametext, datetext, liketext, messagetext;
		NetworkImageView image, thumb;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		ViewHolder holder = null;
		
		if(convertView==null)
		{
			vi = inflater.inflate(R.layout.instagram_item, null);					
			holder = new ViewHolder();
			
			holder.nametext = (TextView)vi.findViewById(R.id.name);
			holder.liketext = (TextView)vi.findViewById(R.id.likestext);
			holder.datetext = (TextView)vi.findViewById(R.id.date);
			holder.messagetext = (TextView)vi.findViewById(R.id.message);
			holder.thumb = (NetworkImageView) vi.findViewById(R.id.logo);
			holder.image = (NetworkImageView) vi.findViewById(R.id.image);
			
			// The height equals width: for example, a width of 720 gives a picture 720 pixels tall
			// spanning the row. Recycled rows keep these params.
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
			
            vi.setTag(holder);
		}
		else
			holder = (ViewHolder)vi.getTag();
		
		Instagram insta = instagramArray.get(position);

		String theImage = insta.getImage();
		String thumb = insta.getThumb();
		// The value from getCount fills the likes text view unchanged.
		String like = insta.getCount();
		
		// URLs of 5 characters or fewer count as missing: a recycled row drops the URL it had, and
		// the bundled picture is shown directly instead.
		if(theImage!=null && theImage.length()>5)
		{
			holder.image.setImageUrl(theImage, InstagramAdapter.this.imageLoader);
			holder.image.setErrorImageResId(R.drawable.defaultconfpic);
			holder.image.setDefaultImageResId(R.drawable.defaultconfpic);
		}
		else
		{
			holder.image.setImageUrl(null, InstagramAdapter.this.imageLoader);
			holder.image.setImageResource(R.drawable.defaultconfpic);
		}
		
		// Same length rule as the main picture, with the small profile drawable as the fallback.
		if(thumb!=null && thumb.length()>5)
		{
			holder.thumb.setImageUrl(thumb, InstagramAdapter.this.imageLoader);
			holder.thumb.setErrorImageResId(R.drawable.profiledefaultsmall);
			holder.thumb.setDefaultImageResId(R.drawable.profiledefaultsmall);
		}
		else
		{
			holder.thumb.setImageUrl(null, InstagramAdapter.this.imageLoader);
			holder.thumb.setImageResource(R.drawable.profiledefaultsmall);
		}
		
		holder.nametext.setText(insta.getScreenName());
		holder.datetext.setText(insta.getDate());
		holder.messagetext.setText(insta.getText());
		holder.liketext.setText(like);
		
		// Runs after setText, because setText replaces the text that Linkify scans.
		Linkify.addLinks(holder.messagetext, Linkify.ALL);

		return vi;
	}
}
