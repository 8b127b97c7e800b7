package no.dalbemex.vk2014.leftmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Left menu adapter. Each Item builds its own row; RowType gives one view type per kind of row.
 */
public class TwoTextArrayAdapter extends ArrayAdapter<Item> {

	public enum RowType {
		LIST_ITEM_PROFILE, LIST_ITEM_RIGHT_DETAIL, LIST_ITEM_CACHE
	}

	private LayoutInflater mInflater;

	public TwoTextArrayAdapter(Context context, List<Item> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}

}
