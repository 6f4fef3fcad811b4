/*
 * Turns the debug page's Item list into rows: isSection picks one of two view types and layouts,
 * and section rows are disabled so only entries respond to taps.
 */
package com.welberel.wellfit.DebugPage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welberel.wellfit.R;

import java.util.ArrayList;

/** Renders from the list it was given: section rows show a title, entry rows a title and subtitle. */
public class EntryAdapter extends ArrayAdapter<Item> {
	private final LayoutInflater inflater;

	public EntryAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the list recycle section and entry views separately, so getView only gets
		// back a view of the matching layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type values must stay in 0 to getViewTypeCount() - 1.
		return getItem(position).isSection() ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return !getItem(position).isSection();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		if (item.isSection()) {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_debug_section, parent, false);
			((TextView) v.findViewById(R.id.textView_debug_section_title)).setText(((SectionItem) item).getTitle());
			return v;
		}
		// Every non-section Item must be a DebugItem, or this cast throws.
		DebugItem entry = (DebugItem) item;
		View v = convertView != null ? convertView : inflater.inflate(R.layout.list_item_debug_entry, parent, false);
		((TextView) v.findViewById(R.id.textView_debug_entry_title)).setText(entry.title);
		((TextView) v.findViewById(R.id.textView_debug_entry_subtitle)).setText(entry.subtitle);
		return v;
	}
}
