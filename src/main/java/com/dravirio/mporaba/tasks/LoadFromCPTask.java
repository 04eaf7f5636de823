/*
 * Reads every quota row from the provider at QuotaItem.CONTENT_URI on a daemon thread, turns each
 * into a QuotaItem, and signals REQUEST_SUCCESS to the caller's Handler. The caller calls load,
 * waits for the message, and then reads getResult.
 */
package com.dravirio.mporaba.tasks;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.dravirio.mporaba.Mporaba;
import com.dravirio.mporaba.QuotaItem;

import java.util.ArrayList;

public class LoadFromCPTask implements Runnable{
	private Context context;
	private Handler callback;
	/**
	 * Not cleared in run; MainData creates a new task for each load, so each result holds one
	 * query's rows.
	 */
	private ArrayList<QuotaItem> al_results = new ArrayList<QuotaItem>();
	
	public void load(Context context, Handler callback) {
		this.context = context;
		this.callback = callback;
		
        Thread thread = new Thread(this);
        thread.setDaemon(true);	// prevents blocking up of program closing
        thread.start();
	}
	
	@Override
	public void run() {
		ContentResolver cr = context.getContentResolver();
		// The client is released both after a failed query and after reading the rows.
		ContentProviderClient cpc = cr.acquireContentProviderClient(QuotaItem.CONTENT_URI);

		Cursor c;
		
		try {
			c = cpc.query(QuotaItem.CONTENT_URI, null, null, null, null);
		} catch (RemoteException e) {
			Log.e("LoadFromCPTask", "RemoteException:" + e.getMessage());
			cpc.release();
			return;
		}
		
		if(c!=null && c.getCount()>0) {
			c.moveToFirst();
			while (true) {
				boolean prepaid;
				// The prepaid column is read as an integer; only 1 maps to true, any other value
				// to false.
				if(c.getInt(c.getColumnIndex("prepaid"))==1) {
					prepaid = true;
				}
				else {
					prepaid = false;
				}
				al_results.add(new QuotaItem(c.getString(c.getColumnIndex("displayName")),
											 prepaid,
											 c.getString(c.getColumnIndex("unit")),
											 c.getString(c.getColumnIndex("available")),
											 c.getString(c.getColumnIndex("used"))));
				Log.i("LoadFromCPTask", "Loaded QuotaItem");
				// Stops once the row just read is the last, or when the cursor cannot advance, so
				// each row is read once.
				if(c.isLast() || (c.moveToNext()==false)) {
					break;
				}
			}
		}
		if(c!=null) {
			c.close();
		}
		cpc.release();
	    
		// Also sent when the cursor is null or empty, in which case the result list is empty.
		callback.sendEmptyMessage(Mporaba.REQUEST_SUCCESS);
	}
	
	public ArrayList<QuotaItem> getResult() {
		return al_results;
	}
}
