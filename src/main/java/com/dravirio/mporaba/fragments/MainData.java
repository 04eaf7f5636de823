/*
 * Shows a list of quota items and fills it either from the local content provider or from a SOAP
 * service, then caches the network result back into the provider. onActivityCreated builds the
 * adapter over m_items and, depending on preferences and connectivity, starts one of the two loads
 * or reports a connection error. Each load runs in a background task that signals a Handler
 * created here, and the handler copies the task's result into m_items and notifies the adapter.
 * The hosting activity must be Mporaba, which hears about progress through onTaskStart and
 * onTaskComplete.
 */
package com.dravirio.mporaba.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dravirio.mporaba.ItemAdapter;
import com.dravirio.mporaba.Mporaba;
import com.dravirio.mporaba.QuotaItem;
import com.dravirio.mporaba.R;
import com.dravirio.mporaba.tasks.LoadFromCPTask;
import com.dravirio.mporaba.tasks.LoadFromSOAPTask;
import com.dravirio.mporaba.tasks.SaveToCPTask;

import java.util.ArrayList;

public class MainData extends SherlockListFragment {
	
	/**
	 * Backing list of the adapter; refreshes clear and refill this same object instead of
	 * replacing it, so the adapter keeps seeing the current data.
	 */
	private ArrayList<QuotaItem> m_items = null;
	private ItemAdapter m_adapter;
	
	private SharedPreferences preferences;

	public MainData() {
		super();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());

		m_items = new ArrayList<QuotaItem>();
		m_adapter = new ItemAdapter(getActivity(), R.layout.row, m_items);
		setListAdapter(m_adapter);

		// A network refresh at start needs the boolean "osvezi_ob_zagonu" set and both the stored
		// username and password non-empty; otherwise the cached items are loaded from the
		// provider.
		if (preferences.getBoolean("osvezi_ob_zagonu", false) == true && !"".equals(preferences.getString("username", "")) && !"".equals(preferences.getString("password", ""))) {
			ConnectivityManager connection_manager =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
			// A device without Wi-Fi or without a mobile radio has no info for that type.
			NetworkInfo wifiInfo = connection_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = connection_manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isWiFi = wifiInfo != null && wifiInfo.isConnected();
			boolean isMobile = mobileInfo != null && mobileInfo.isConnected();
			
			NetworkInfo nInfo = connection_manager.getActiveNetworkInfo();
			// An active connection is required first; the per-type flags then enforce the
			// "nacin_povezave" preference. For example, with "samo_mobi" and only Wi-Fi connected,
			// isMobile is false and a connection error is reported instead of loading.
			if(nInfo!=null && nInfo.isConnected()) {
				if(isWiFi==false && "samo_wifi".equals(preferences.getString("nacin_povezave", ""))) {
					Message onresult = new Message();
					onresult.what = Mporaba.REQUEST_ERROR_CONNECTION;
					((Mporaba) getActivity()).onTaskComplete(onresult);
				}
				else if(isMobile==false && "samo_mobi".equals(preferences.getString("nacin_povezave", ""))){
					Message onresult = new Message();
					onresult.what = Mporaba.REQUEST_ERROR_CONNECTION;
					((Mporaba) getActivity()).onTaskComplete(onresult);
				}
				else{
					// Any other "nacin_povezave" value, or the required type being connected, goes
					// on to the network load, which checks connectivity again itself.
					refreshFromNET();
				}
			}
			else {
				Message onresult = new Message();
				onresult.what = Mporaba.REQUEST_ERROR_CONNECTION;
				((Mporaba) getActivity()).onTaskComplete(onresult);
			}
		}
		else {
			refreshFromCP();
		}
	}

	/**
	 * Loads the cached items from the content provider in the background; the handler acts only on
	 * REQUEST_SUCCESS, and this path does not call onTaskStart.
	 */
	public void refreshFromCP () {
		final Mporaba mp_activity = (Mporaba) getActivity();

		final LoadFromCPTask loadcp = new LoadFromCPTask();
        Handler cphandler = new Handler() {
        	public void handleMessage(Message onresult) {
        		switch(onresult.what) {
        		case Mporaba.REQUEST_SUCCESS:
					// Refill in place and notify, so the adapter built over m_items redraws with
					// the provider rows.
					m_items.clear();
					m_items.addAll(loadcp.getResult());
					m_adapter.notifyDataSetChanged();
					mp_activity.onTaskComplete(onresult);
        		}
        	}
        };
        loadcp.load(getActivity().getBaseContext(), cphandler);
	}
	
	/**
	 * Fetches items from the SOAP service with the stored credentials, shows them, then saves them
	 * to the provider; the activity gets onTaskStart first, then onTaskComplete once the save
	 * succeeds, or with the error code from the load or the connection check.
	 */
	public void refreshFromNET () {
        final Mporaba mp_activity = (Mporaba) getActivity();
	        	   
        mp_activity.onTaskStart();
        
        ConnectivityManager connection_manager =(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = connection_manager.getActiveNetworkInfo();
        if(nInfo!=null && nInfo.isConnected()) {
            final LoadFromSOAPTask load = new LoadFromSOAPTask();
			Handler handler = new Handler() {
				public void handleMessage(Message onresult) {
		        	// Any non-success code from the SOAP task is passed straight to the activity.
		        	if (onresult.what == Mporaba.REQUEST_SUCCESS) {
			        	m_items.clear();
			        	m_items.addAll(load.getResult());
			        	m_adapter.notifyDataSetChanged();

			        	Handler save_handler = new Handler() {
			        		public void handleMessage(Message onresult) {
			        			switch(onresult.what) {
			        			case Mporaba.REQUEST_SUCCESS:
									mp_activity.onTaskComplete(onresult);
			        			}
			        		}
			        	};
			        	// The save task gets m_items itself, not a copy, so it writes the same
			        	// rows the list now shows; the activity is told of completion only after
			        	// the save reports success.
			        	SaveToCPTask save = new SaveToCPTask();
			        	save.load(mp_activity.getBaseContext(), m_items, save_handler);
		        	}
		        	else {
		        		mp_activity.onTaskComplete(onresult);
		        	}
				}
			};
			// Empty strings are passed on as they are if the credentials are not stored.
			load.load(preferences.getString("username", ""), preferences.getString("password", ""), handler);
        }
        else {
			Message onresult = new Message();
			onresult.what = Mporaba.REQUEST_ERROR_CONNECTION;
			mp_activity.onTaskComplete(onresult);
        }
	}

}
