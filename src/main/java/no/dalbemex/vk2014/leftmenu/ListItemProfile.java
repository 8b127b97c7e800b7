/*
 * Menu row showing the user's name and profile picture under a mask that is gold when the row is
 * selected and black otherwise. The picture is loaded from a URL through the shared Volley
 * ImageLoader, or a bundled default is shown when the URL is null or five characters or fewer.
 * getView stores the row's widgets in fields, and setIsSelected and updateWithNameIamPic then
 * change that last bound view directly.
 */
package no.dalbemex.vk2014.leftmenu;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import no.dalbemex.vk2014.ApplicationController;
import no.dalbemex.vk2014.R;

public class ListItemProfile implements Item {

	private String name;
	private String imageUrl;
	private TextView nameText;
	private ImageView profileMask;
	
	private NetworkImageView menuicon;
	/**
	 * Remembered so that getView can pick the right mask when the row is built or recycled later.
	 */
	private boolean isSelected=false;

	/**
	 * A URL of five characters or fewer is not stored, so imageUrl stays null and the default
	 * picture is used.
	 */
	public ListItemProfile(String text1, String text2, String imageUrlen){
		name=text1;
		if(imageUrlen!=null && imageUrlen.length()>5){	
			imageUrl=imageUrlen;
		}
	}
	
	@Override
	public int getViewType() {
		return TwoTextArrayAdapter.RowType.LIST_ITEM_PROFILE.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		
		View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.left_menu_item_profile, null);
        } else {
            view = convertView;
        }
        nameText= (TextView)view.findViewById(R.id.menu_name);
        menuicon = (NetworkImageView)view.findViewById(R.id.menuMe);
        profileMask = (ImageView)view.findViewById(R.id.profileMask);
        // The mask follows the selection, also one set before this row had a view.
        profileMask.setImageResource(isSelected ? R.drawable.profilemaskgold : R.drawable.profilemaskblack);
        
        nameText.setText(name);
        
		// Same five-character rule as the constructor; here the default is set as the background
		// rather than the image.
		if(imageUrl!=null && imageUrl.length()>5){	
			menuicon.setImageUrl(imageUrl, ApplicationController.getInstance().getImageLoader());
		}else{
			menuicon.setBackgroundResource(R.drawable.profiledefaultsmall);
		}
		return view;
	}
	
	/**
	 * Changes the mask only when the value differs. With no bound view it just records the value
	 * for getView. Here the gold mask is applied only on Honeycomb and newer, while getView sets
	 * it on any version.
	 */
	public void setIsSelected(boolean value){
		if(isSelected!=value){
			Log.i("special", "ny value in för mask");
			if(value){
				Log.i("special", "value true");
				if(profileMask!=null){

					Log.i("special", "nu guldmask");
					//ändra mask till profilemaskgold
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
						profileMask.setImageResource(R.drawable.profilemaskgold);
					}
				}else{
					Log.i("special", "profilemask null");
				}


			}else{
				Log.i("special", "value false");
				if(profileMask!=null){
					Log.i("special", "nu svartmask");
					//ändra mask till profilemaskblack
					profileMask.setImageResource(R.drawable.profilemaskblack);
				}else{
					Log.i("special", "profilemask null");
				}
			}
		}else{
			Log.i("special", "values var lika");
		}
		// Stored whether or not the view changed, so the next getView matches it.
		isSelected=value;
	}
	
	/**
	 * getView must have run first, because this writes to nameText and menuicon directly. A null
	 * or short URL is still stored, and the default picture is shown.
	 */
	public void updateWithNameIamPic(String namen, String iamn, String imageUrln){
		name = namen;
		if(name!=null){
		nameText.setText(name);
		}
		if(imageUrln!=null && imageUrln.length()>5){
			imageUrl=imageUrln;
			menuicon.setImageUrl(imageUrl, ApplicationController.getInstance().getImageLoader());
		}else{
			imageUrl=imageUrln;
			menuicon.setImageResource(R.drawable.profiledefaultsmall);
		}
	}
}
