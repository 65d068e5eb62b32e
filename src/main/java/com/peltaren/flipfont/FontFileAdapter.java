/*
 * Shows each FontFile of a list as one text row, drawn in that font's own typeface. getView reuses
 * the row view the list view passes in, or inflates the given layout, then fills its
 * android.R.id.text1 TextView with the display name and loads a typeface from the path Commands
 * gives for the file name. getCount and getItem read the same list the constructor hands to the
 * superclass, so edits to that list appear after notifyDataSetChanged.
 */
package com.peltaren.flipfont;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontFileAdapter extends ArrayAdapter<FontFile> {
	private LayoutInflater inflater;
	private List<FontFile> objects;
	private int resource;
	private Commands commands;

	public FontFileAdapter(Context context, int resource, List<FontFile> objects) {
		super(context, resource, objects);
		commands = new Commands(context);
		this.resource = resource;
		this.objects = objects;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
		}
		FontFile font = getItem(position);
		TextView textView = convertView.findViewById(android.R.id.text1);
		textView.setText(font.getDisplayName());
		try {
			// A font file that can't be loaded only logs the error, and the row keeps whatever
			// typeface its view already had.
			textView.setTypeface(Typeface.createFromFile(commands.getFontPath(font.getFileName())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public FontFile getItem(int position) {
		return objects.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position);
	}
}
