/*
 * Binds each QuotaItem in the list to a row view, reusing recycled rows and filling the row's two
 * text views.
 */
package com.dravirio.mporaba;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the main list: the display name and its value, "used/available unit" for prepaid items
 * and "used unit" otherwise, as the widget shows them.
 */
public class ItemAdapter extends ArrayAdapter<QuotaItem> {
	/**
	 * The layout inflated for new rows; getView inflates it itself, so it is kept here.
	 */
	private int resource;

	public ItemAdapter(Context context, int resource, ArrayList<QuotaItem> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflate only when the list has no recycled row to hand; a reused row keeps its old texts
		// until both are set below.
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		QuotaItem q = getItem(position);
		((TextView) v.findViewById(R.id.row_description)).setText(q.getDisplayName());
		// For example, a prepaid row with used 245, available 1000 and unit min reads 245/1000
		// min.
		if (q.isPrepaid())
			((TextView) v.findViewById(R.id.row_value)).setText(q.getUsed() + "/" + q.getAvailable() + " " + q.getUnit());
		else
			((TextView) v.findViewById(R.id.row_value)).setText(q.getUsed() + " " + q.getUnit());
		return v;
	}
}
