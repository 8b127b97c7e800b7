/*
 * Menu row that shows a cache status and the date of the last cache, with an icon that a progress
 * spinner replaces while work runs. getView stores the row's widgets in fields, so startSpinner,
 * update and updateAfterCancel act on the last bound view. Each of those methods skips any widget
 * that has not been bound yet.
 */
package no.dalbemex.vk2014.leftmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import no.dalbemex.vk2014.R;

public class ListItemCache implements Item {
	
	/**
	 * Latest texts, kept so that a row rebuilt by getView shows them.
	 */
	private String status, lastCacheDate;
	/**
	 * Widgets of the last view passed through getView; they are null until getView first runs.
	 */
	private TextView lastCacheDateText, statusText;
	private ImageView menuIcon;
	private ProgressBar spinner;
	
	public ListItemCache(String _status, String _lastCacheDate){
		status= _status;
		lastCacheDate=_lastCacheDate;
	}
	

	@Override
	public int getViewType() {
		// The adapter uses this enum ordinal to pick which row layout to recycle for this item.
		return TwoTextArrayAdapter.RowType.LIST_ITEM_CACHE.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		
		View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.left_menu_item_cache, null);
        } else {
            view = convertView;
        }
		
        // Looked up again on each call because a recycled view may not be the one bound last time.
        spinner = (ProgressBar)view.findViewById(R.id.cachespinner);
        
		statusText = (TextView)view.findViewById(R.id.menu_status); 
		lastCacheDateText = (TextView)view.findViewById(R.id.menu_date);  
		menuIcon = (ImageView)view.findViewById(R.id.menuicon);
		statusText.setText(status);
		lastCacheDateText.setText(lastCacheDate);
		return view;
		
	}
	
	/**
	 * Hides the icon and shows the spinner; update and updateAfterCancel reverse this.
	 */
	public void startSpinner(){
		if(menuIcon!=null){
			menuIcon.setVisibility(ImageView.INVISIBLE);
		}
		if(spinner!=null){
	        spinner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null argument keeps the old value, so update(null, "x") changes only the date. Afterwards
	 * the spinner is hidden and the icon is shown again.
	 */
	public void update(String _status, String _lastCacheDate){
		if(_status!=null){
			status=_status;
		}
		
		if(_lastCacheDate!=null){
			lastCacheDate=_lastCacheDate;
		}
		if(status!=null && statusText!=null){
			statusText.setText(status);
		}
		
		if(lastCacheDateText!= null){
			if(lastCacheDate!=null){
			lastCacheDateText.setText(lastCacheDate);
			}
		}
		
		if(menuIcon!=null){
			menuIcon.setVisibility(ImageView.VISIBLE);
		}
		if(spinner!=null){
	        spinner.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Only stores the status; it is not written to the text view until the next getView. The
	 * spinner is then swapped back for the icon.
	 */
	public void updateAfterCancel(String _status){
		
		if(_status!=null){
			status=_status;
		}

		
		/*
		 * Last cache date shouldnt be updated after a cancel. 
		 * Otherwise we would see that we have updated the list of news,
		 * even though we have not finisched downloading all the information
		 */
		
		if(menuIcon!=null){
			menuIcon.setVisibility(ImageView.VISIBLE);
		}
		if(spinner!=null){
	        spinner.setVisibility(View.INVISIBLE);
		}
	
	}

	}
