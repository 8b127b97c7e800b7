/*
 * Binds an array of GenericObj items into rows with a title, an optional subtitle and a network
 * icon. Rows are inflated from layoutResourceId, and their child views are cached in a
 * GenericHolder. showThumb and defaultThumb are fixed for each adapter: when showThumb is false
 * the icon holder is hidden, and the default drawable stands in whenever an icon URL is too short
 * or fails to load.
 */
package no.dalbemex.vk2014.imageloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;

public class CustomHeaderAdapter extends ArrayAdapter<GenericObj>
{
	int layoutResourceId;
	Context context;
	GenericObj data[] = null;
	
	private ImageLoader imageLoader;
	private boolean showThumb;
	private int defaultThumb;
	
	public CustomHeaderAdapter(Context context, int layoutResourceId, GenericObj[] data, boolean _showThumb, int _defaultThumb)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.showThumb=_showThumb;
		this.defaultThumb=_defaultThumb;
		imageLoader = ApplicationController.getInstance().getImageLoader();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		GenericHolder holder = null;
		if (row == null)
		{
			// The context must be an Activity, or this cast fails.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new GenericHolder();
			holder.imgIcon = (NetworkImageView)row.findViewById(R.id.logo);
			holder.imageHolder = (RelativeLayout)row.findViewById(R.id.logoHolder);
			
			// Hidden only when the row is first inflated; recycled rows keep that state, since
			// showThumb never changes.
			if(!showThumb)
				holder.imageHolder.setVisibility(View.GONE);
			
			holder.txtTitle = (TextView)row.findViewById(R.id.nametext);
			holder.subTitle = (TextView)row.findViewById(R.id.iamtext);
			row.setTag(holder);
		}
		else
		{
			holder = (GenericHolder) row.getTag();
		}
		
		GenericObj genObj = data[position];
		
		holder.txtTitle.setText(genObj.title);
		
		// sub must be non-null. An empty subtitle hides its view, leaving the title alone.
		if(genObj.sub.length()>0)
		{
			holder.subTitle.setVisibility(View.VISIBLE);
			holder.subTitle.setText(genObj.sub);
		}
		else
			holder.subTitle.setVisibility(View.GONE);
		
		String iconstring = "";
		if(genObj.icon==null || genObj.icon.length()<6)
			iconstring="";
		else
			iconstring = genObj.icon;
		
		if(showThumb && iconstring.length()>5)
		{
			holder.imgIcon.setImageUrl(iconstring, imageLoader);
			holder.imgIcon.setDefaultImageResId(defaultThumb);
			holder.imgIcon.setErrorImageResId(defaultThumb);
		}
		else
		{
			// Reached for short icons or when thumbnails are hidden; the default drawable is also
			// set as the background.
			holder.imgIcon.setDefaultImageResId(defaultThumb);
			holder.imgIcon.setImageUrl(iconstring, imageLoader);
			holder.imgIcon.setErrorImageResId(defaultThumb);
			holder.imgIcon.setBackgroundResource(defaultThumb);
		}
		
		return row;
	}

	static class GenericHolder
	{
		NetworkImageView imgIcon;
		RelativeLayout imageHolder;
		TextView txtTitle, subTitle;
	}
}
