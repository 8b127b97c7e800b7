/*
 * Menu row contract: report a view type, build or reuse a view.
 */
package no.dalbemex.vk2014.leftmenu;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);

}
