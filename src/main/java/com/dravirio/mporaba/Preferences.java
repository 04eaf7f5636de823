/*
 * Preferences is the settings screen with up navigation back to Mporaba. Each time it resumes, it
 * rebuilds the choices of the multi-select "widget_vsebina" list from the rows at
 * QuotaItem.CONTENT_URI. Each row's displayName becomes a label and its _id becomes the stored
 * value. A single placeholder entry stands in when there are no rows.
 */
package com.dravirio.mporaba;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class Preferences extends SherlockPreferenceActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle("Nastavitve");
		addPreferencesFromResource(R.layout.preferences);
	}
	
	/**
	 * The list is refilled on every resume rather than once in onCreate, so categories saved since
	 * the last visit appear.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		//fill the widget content list with categories from the content provider
		ContentResolver cr = getContentResolver();
		//acquire the content provider client
		ContentProviderClient client = cr.acquireContentProviderClient(QuotaItem.CONTENT_URI);
		//get the shown categories from the content provider
		Cursor cursor;
		try 
		{
			// A RemoteException is logged and the method returns, leaving the list's entries as
			// they were.
			cursor = client.query(QuotaItem.CONTENT_URI, null, null, null, null);
		} catch(RemoteException e)
		{
			Log.e("Preference","RemoteException: " + e.getMessage());
			return;
		}
		
		int count = cursor.getCount();
		
		// Forcing the count to 1 keeps room for the placeholder; with 0 rows the arrays have
		// length 1, moveToFirst fails, and index 0 gets "NO_CAT".
		if(count == 0)
			count = 1;
		
		CharSequence entries[] = new CharSequence[count];
		CharSequence entryValues[] = new CharSequence[count];
		
		if(cursor.moveToFirst())
		{
			//iterate through the cursor found previosly and save info about categories into arrays
			for(int i = 0; i < count; i++)
			{
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
				// displayName or _id column.
				entries[i] = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
				entryValues[i] = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
				cursor.moveToNext();
			}
		} else
		{
			entries[0] = "Ni kategorij, prosim osvežite";
			entryValues[0] = "NO_CAT";
		}
		
		// Entries are the labels shown to the user, and entryValues are the ids stored when
		// selected; the two arrays line up by index.
		ListPreferenceMultiSelect widget_vsebina = (ListPreferenceMultiSelect) findPreference("widget_vsebina");
		widget_vsebina.setEntries(entries);
		widget_vsebina.setEntryValues(entryValues);
		widget_vsebina.setDefaultValue("#ALL#");
		// The cursor is closed and the client released only after the arrays are handed to the
		// preference.
		cursor.close();
		client.release();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
        	case android.R.id.home:
                // FLAG_ACTIVITY_CLEAR_TOP pops activities above an existing Mporaba instead of
                // stacking a new one on top.
                Intent intent = new Intent(this, Mporaba.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        
    }
	
}
