package no.dalbemex.vk2014.imageloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Sectioned list: each section is one header row with its title, followed by the rows of that
 * section's adapter. The header layout must have a TextView as its root.
 */
public class HeaderAdapter extends BaseAdapter {

	public final static int TYPE_SECTION_HEADER = 0;

	private ArrayList<String> headers = new ArrayList<String>();
	private ArrayList<Adapter> sections = new ArrayList<Adapter>();
	private LayoutInflater inflater;
	private int headerLayout;

	public HeaderAdapter(Context context, int _headerLayout) {
		inflater = LayoutInflater.from(context);
		headerLayout = _headerLayout;
	}

	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	/**
	 * Item rows give the section adapter's item; header rows give the section title.
	 */
	@Override
	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;

			if (position == 0) return headers.get(s);
			if (position < size) return adapter.getItem(position - 1);

			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// one type for the headers, plus the types of every section
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;

			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);

			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	/**
	 * Headers cannot be clicked, so click handlers only ever get section items.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				TextView header = (TextView) convertView;
				if (header == null) {
					header = (TextView) inflater.inflate(headerLayout, parent, false);
				}
				header.setText(headers.get(s));
				return header;
			}
			if (position < size) return adapter.getView(position - 1, convertView, parent);

			position -= size;
		}
		return null;
	}

}
