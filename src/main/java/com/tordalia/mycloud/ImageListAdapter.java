/*
 * Adapter that shows a list of option labels, each in a row with a text label and an icon. The
 * icon is chosen by comparing the label with the rename and remove strings from Constants.
 */
package com.tordalia.mycloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageListAdapter extends ArrayAdapter<String> {

	private final Context context;
	private final String[] options;

	public ImageListAdapter(Context context, String[] options) {
		// The same row layout is given to the superclass and inflated again in getView.
		super(context, R.layout.layout_prompt_edit_account_row_cell, options);
		this.context = context;
		this.options = options;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused.
		View rowView = inflater.inflate(R.layout.layout_prompt_edit_account_row_cell,
				parent, false);
		TextView label = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		label.setText(options[position]);
		String controlOption = options[position];
		// A label that matches neither string keeps whatever image the row layout sets by default.
		if (controlOption.equals(Constants.ControlRenameAccount)) {
			imageView.setImageResource(R.drawable.ic_rename);
		}
		if (controlOption.equals(Constants.ControlRemoveAccount)) {
			imageView.setImageResource(R.drawable.ic_remove);
		}
		return rowView;
	}

}
