/*
 * Lets one preference hold several checked ids. Each time the dialog opens, it is rebuilt from the
 * stored string. Clicks then edit the shared selected list in click order, and closing the dialog
 * joins that list back into the stored string.
 */
package com.dravirio.mporaba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A ListPreference whose dialog checks several entries. The checked entry values are stored as one
 * string joined by SEPARATOR, in the order they were checked, which is the order the widget shows.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";
	/**
	 * The click listener and onDialogClosed share this list, and its order becomes the stored
	 * order.
	 */
	private ArrayList<String> selected = new ArrayList<String>();

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final CharSequence[] values = getEntryValues();
		ArrayList<String> entryValues = new ArrayList<String>();
		for (CharSequence value : values)
			entryValues.add(value.toString());
		// Rebuilt on every opening, so clicks from a cancelled dialog are dropped. It is copied
		// into an ArrayList because Arrays.asList is fixed-size and the listener adds and removes.
		selected = new ArrayList<String>(Arrays.asList(parseStoredValue(getValue())));
		// Drops stored ids that no longer have an entry: stored "4,1" with entries 1 to 3 keeps
		// only "1".
		selected.retainAll(entryValues);
		boolean[] checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++)
			checked[i] = selected.contains(entryValues.get(i));
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Removing first keeps each id at most once and moves a re-checked id to the end,
				// so checking 3 and then 1 gives "3,1".
				selected.remove(values[which].toString());
				if (isChecked)
					selected.add(values[which].toString());
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String value = TextUtils.join(SEPARATOR, selected);
		// A cancel, or a change listener that refuses, leaves the stored value unchanged.
		if (positiveResult && callChangeListener(value))
			setValue(value);
	}

	/**
	 * Gives the stored ids in their stored order. "#ALL#", the default meaning every category, and
	 * an empty value give no ids.
	 */
	public static String[] parseStoredValue(String value) {
		if (TextUtils.isEmpty(value) || "#ALL#".equals(value))
			return new String[0];
		return value.split(SEPARATOR);
	}
}
