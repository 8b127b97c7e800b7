/*
 * Menu row with a label and a badge box that shows a value when switched on. setMessageBoxTo and
 * hideMessageBox record the wanted state so that getView can apply it. They also change the last
 * bound view at once if there is one.
 */
package no.dalbemex.vk2014.leftmenu;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.dalbemex.vk2014.R;

public class ListItemRightDetail implements Item {

	/**
	 * Label text; valueForBox is the badge text and shouldShowBox says whether the badge is
	 * wanted.
	 */
	private String str1="";
	private TextView messvalue;
	private RelativeLayout msbox;
	private boolean shouldShowBox=false;
	private String valueForBox="";
	
	public ListItemRightDetail(String text1){
		str1=text1;
	}
	
	@Override
	public int getViewType() {
		return TwoTextArrayAdapter.RowType.LIST_ITEM_RIGHT_DETAIL.ordinal();
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView) {
		
		View view;
        if (convertView == null) {
        	view = inflater.inflate(R.layout.left_menu_item_right_detail, null);
        } else {
            view = convertView;
        }

        TextView text1 = (TextView)view.findViewById(R.id.list_content1); 
        text1.setText(str1);
        
        msbox = (RelativeLayout)view.findViewById(R.id.messageBox); 
        
        messvalue  = (TextView)view.findViewById(R.id.unreadmessagesvalue); 
        
        // The box is shown only when it is switched on and the value is neither null nor the text
        // "null". Its text is set in both branches, so a hidden box still holds the value.
        if(shouldShowBox && valueForBox!=null && !valueForBox.equals("null")){
        	msbox.setVisibility(RelativeLayout.VISIBLE);
        	messvalue.setText(valueForBox);
        }else{
        	msbox.setVisibility(RelativeLayout.INVISIBLE);
        	messvalue.setText(valueForBox);
        }
		return view;
	}
	/**
	 * Switches the box on and stores the value for getView; if a view is already bound, the box is
	 * shown and its text updated right away.
	 */
	public void setMessageBoxTo(String value){
		
		shouldShowBox = true;
		valueForBox = value;
		
		if(msbox!=null){
			Log.i("qnekt", "msbox inte null");
			msbox.setVisibility(RelativeLayout.VISIBLE);
			if(messvalue!=null){
				Log.i("qnekt", "messvalue inte null");
				messvalue.setText(valueForBox);
			}else{
				Log.i("qnekt", "messvalue == null");
			}
		}else{
			Log.i("qnekt", "msbox == null");
		}
	}
	/**
	 * Only hides the box; the stored value stays until the next setMessageBoxTo.
	 */
	public void hideMessageBox(){
		
		shouldShowBox = false;
		
		if(msbox!=null){
			msbox.setVisibility(RelativeLayout.INVISIBLE);
		}
	}


}
