/*
 * Writes a list of QuotaItem entries into the provider at QuotaItem.CONTENT_URI on a daemon
 * thread, then sends REQUEST_SUCCESS to the caller's Handler. If the provider has no row with _ID
 * 1, every item is inserted; otherwise each item updates the row with the same displayName and is
 * inserted when none matched. Rows whose names are not in the list stay in place.
 */
package com.dravirio.mporaba.tasks;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.dravirio.mporaba.Mporaba;
import com.dravirio.mporaba.QuotaItem;

import java.util.ArrayList;

public class SaveToCPTask implements Runnable{
	private Context context;
	private Handler callback;
	/**
	 * load replaces this with the caller's list, which the thread then reads while it runs.
	 */
	private ArrayList<QuotaItem> m_items = new ArrayList<QuotaItem>();
	
	public void load(Context context, ArrayList<QuotaItem> m_items, Handler callback) {
		this.context = context;
		this.m_items = m_items;
		this.callback = callback;
		
        Thread thread = new Thread(this);
        thread.setDaemon(true);	// prevents blocking up of program closing
        thread.start();
	}
	
	@Override
	public void run() {
		ContentResolver cr = context.getContentResolver();
		ContentProviderClient cpc = cr.acquireContentProviderClient(QuotaItem.CONTENT_URI);
		
		Cursor c;

		int update_count = 0;

		try {
			// The _ID 1 lookup only tests whether the table already holds data; its rows are not
			// read.
			c = cpc.query(QuotaItem.CONTENT_URI, null, "_ID = 1", null, null);
		} catch(RemoteException e) {
			Log.e("SaveToCPTask", "RemoteException:" + e.getMessage());
			cpc.release();
			return;
		}

		ContentValues values = new ContentValues();
		
		if(c==null || c.getCount()==0) {
			for(QuotaItem q : m_items) {
				// One ContentValues object is reused, so clearing it keeps the previous item's
				// fields out.
				values.clear();
				values.put("displayName", q.getDisplayName());
				values.put("prepaid", q.isPrepaid());
				values.put("unit", q.getUnit());
				values.put("available", q.getAvailable());
				values.put("used", q.getUsed());
				
				cr.insert(QuotaItem.CONTENT_URI, values);
				Log.i("SaveToCPTask", "Inserted entries");
			}
		}
		else {
			for(QuotaItem q : m_items) {
				values.clear();
				values.put("displayName", q.getDisplayName());
				values.put("prepaid", q.isPrepaid());
				values.put("unit", q.getUnit());
				values.put("available", q.getAvailable());
				values.put("used", q.getUsed());
				
				try {
					// displayName serves as the row key: it is both the selector argument and one
					// of the new values.
					update_count = cpc.update(QuotaItem.CONTENT_URI, values, "displayName= ?", new String[] { q.getDisplayName() });
				} catch(RemoteException e) {
					Log.e("SaveToCPTask", "RemoteException: " + e.getMessage());
					c.close();
					cpc.release();
					return;
				}

				// When no row is updated the item is new and gets inserted. For example, cached
				// Moneta and Poraba with a new list of Moneta, Poraba and X give two updates and
				// one insert.
				if(update_count==0){
					cr.insert(QuotaItem.CONTENT_URI, values);
				}
				else if(update_count<=1) {
					Log.i("SaveToCPTask", "Updated entries");
				}
			}
		}
		if(c!=null) {
			c.close();
		}
		cpc.release();
		
		// Success is sent only after the cursor and the client are released.
		callback.sendEmptyMessage(Mporaba.REQUEST_SUCCESS);
	}
}
