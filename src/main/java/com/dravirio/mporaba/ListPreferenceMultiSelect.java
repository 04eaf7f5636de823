package com.dravirio.mporaba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference whose dialog checks several entries. The checked entry values are stored as one
 * string, joined by SEPARATOR in entry order.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = ",";
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		List<String> stored = Arrays.asList(parseStoredValue(getValue()));
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = stored.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		StringBuilder value = new StringBuilder();
		CharSequence[] values = getEntryValues();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				if (value.length() > 0)
					value.append(SEPARATOR);
				value.append(values[i]);
			}
		}
		if (callChangeListener(value.toString()))
			setValue(value.toString());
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
