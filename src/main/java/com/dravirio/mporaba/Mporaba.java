/*
 * Mporaba is the main screen, and it gates on stored credentials. If the username or password is
 * empty, it opens Setup for a result and only sets the main layout when Setup returns. A refresh
 * starts through the MainData list fragment. The public hooks onTaskStart and onTaskComplete
 * toggle the shared taskRunning flag and the refresh item's progress view, and turn the result
 * code into a widget update or an error dialog. Error dialogs are managed dialogs built in
 * onCreateDialog. Their settings buttons open system settings for a result, and onActivityResult
 * dismisses the matching dialog when the user comes back.
 */
package com.dravirio.mporaba;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravirio.mporaba.fragments.MainData;

public class Mporaba extends SherlockFragmentActivity {

	/**
	 * Dialog ids passed to showDialog and dismissDialog and switched on in onCreateDialog; each
	 * must differ from the others, and an id with no case there yields a null dialog.
	 */
	static final int DIALOG_NO_CONNECTION = 3;
	static final int DIALOG_WRONG_PASSWORD = 0;
	static final int DIALOG_UNKNOWN_ERROR = 4;
	static final int DIALOG_NO_WIFI = 6;
	static final int DIALOG_NO_MOBILE = 7;
	static final int DIALOG_WORKING = 2;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning activities
	 * apart only by these values.
	 */
	static final int SHOW_PREFERENCES = 1;
	static final int SHOW_WIFI_PREFERENCES = 10;
	static final int SHOW_MOBILE_PREFERENCES = 9;
	static final int SHOW_WIRELESS_PREFERENCES = 8;
	static final int SHOW_SETUP = 11;
	static final int DIALOG_FIRST_RUN = 5;

	/**
	 * The default shared preferences, read for the credentials at startup and for the
	 * wrong-password dialog, and written when that dialog is saved.
	 */
	private SharedPreferences preferences;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why onTaskStart and onTaskComplete check
	 * it before touching the refresh item.
	 */
	private Menu mMenu;
	/**
	 * True from onTaskStart until the end of onTaskComplete; a menu built in that window shows the
	 * spinner at once, and the R.id.refresh item will not start a second refresh.
	 */
	private boolean taskRunning = false;
	/**
	 * Result codes read from Message.what in onTaskComplete; REQUEST_ERROR_SOAP has no case there,
	 * so it falls to the default and shows nothing.
	 */
	public static final int REQUEST_SUCCESS = 100;
	public static final int REQUEST_ERROR_SOAP = 101;
	public static final int REQUEST_ERROR_CONNECTION = 102;
	public static final int REQUEST_ERROR_LOGIN = 103;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
		// Either value empty sends the user to Setup; for example, username "a" with password ""
		// still counts as missing. In that branch no content view is set here, and
		// onActivityResult sets it after Setup returns.
		if ("".equals(preferences.getString("username", "")) || "".equals(preferences.getString("password", ""))) 
		{
			Intent setupActivity = new Intent(getBaseContext(),Setup.class);
        	startActivityForResult(setupActivity, SHOW_SETUP);
		} 
		else 
		{
            setContentView(R.layout.main);
		}
    }

    /**
     * Managed dialogs are created once per id and then reused, so the wrong-password fields get
     * the stored credentials only when that dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        Button save, quit;
        Button dialog_no_connection_ok;
        Button dialog_no_connection_quit;
        Button dialog_no_wifi_ok;
        Button dialog_no_wifi_quit;
        Button dialog_no_mobile_ok;
        Button dialog_no_mobile_quit;
        switch(id) 
        {
        case DIALOG_WRONG_PASSWORD:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_wrong_password);
            dialog.setTitle("Napaka pri prijavi");
            save = (Button) dialog.findViewById(R.id.save_dialog);
            quit = (Button) dialog.findViewById(R.id.quit_dialog);
            EditText usernameEntry = (EditText) dialog.findViewById(R.id.entry_username);
            EditText passwordEntry = (EditText) dialog.findViewById(R.id.entry_password);
            usernameEntry.setText(preferences.getString("username", ""));
            passwordEntry.setText(preferences.getString("password", ""));
            // Save writes both fields and commits them synchronously, then closes the dialog and
            // starts a new refresh through the list fragment, so the retry uses the new
            // credentials.
            save.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    // The fields are found through the button's root view, which is the dialog's
                    // view tree, not the activity's.
                    editor.putString("username", ((EditText) v.getRootView().findViewById(R.id.entry_username)).getText().toString());
                    editor.putString("password", ((EditText) v.getRootView().findViewById(R.id.entry_password)).getText().toString());
                    editor.commit();
                    dismissDialog(DIALOG_WRONG_PASSWORD);
                    MainData fragment = (MainData)getSupportFragmentManager().findFragmentById(R.id.listFragment);
                    fragment.refreshFromNET();
                }
            });
            quit.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    finish();
                }
            });
            break;
        // OK opens the system wireless settings for a result, and the dialog stays open until
        // onActivityResult dismisses it for SHOW_WIRELESS_PREFERENCES.
        case DIALOG_NO_CONNECTION:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_no_connection);
            dialog.setTitle("Napaka v povezavi z internetom");
            dialog_no_connection_ok = (Button) dialog.findViewById(R.id.dialog_no_connection_ok);
            dialog_no_connection_quit = (Button) dialog.findViewById(R.id.dialog_no_connection_quit);
            dialog_no_connection_ok.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	Intent wirelessSettingsActivity = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                	startActivityForResult(wirelessSettingsActivity, SHOW_WIRELESS_PREFERENCES);
                }
            });
            dialog_no_connection_quit.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
	               	dismissDialog(DIALOG_NO_CONNECTION);
                    finish();

                }
            });
            break;
        // Same pattern as the no-connection dialog, but with its own request code, so the return
        // from settings dismisses this dialog id.
        case DIALOG_NO_WIFI:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_no_connection);
            dialog.setTitle("Napaka v povezavi z internetom");
            dialog_no_wifi_ok = (Button) dialog.findViewById(R.id.dialog_no_wifi_ok);
            dialog_no_wifi_quit = (Button) dialog.findViewById(R.id.dialog_no_wifi_quit);
            dialog_no_wifi_ok.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	Intent wirelessSettingsActivity = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                	startActivityForResult(wirelessSettingsActivity, SHOW_WIFI_PREFERENCES);
                }
            });
            dialog_no_wifi_quit.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	dismissDialog(DIALOG_NO_WIFI);
                    finish();
                }
            });
            break;
            
        // Mobile variant of the same pattern, tied to SHOW_MOBILE_PREFERENCES.
        case DIALOG_NO_MOBILE:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_no_connection);
            dialog.setTitle("Napaka v povezavi z internetom");
            dialog_no_mobile_ok = (Button) dialog.findViewById(R.id.dialog_no_mobile_ok);
            dialog_no_mobile_quit = (Button) dialog.findViewById(R.id.dialog_no_mobile_quit);
            dialog_no_mobile_ok.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	Intent wirelessSettingsActivity = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                	startActivityForResult(wirelessSettingsActivity, SHOW_MOBILE_PREFERENCES);
                }
            });
            dialog_no_mobile_quit.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	dismissDialog(DIALOG_NO_MOBILE);
                    finish();
                }
            });
            break;
            
        // This dialog only offers dismissal; unlike the connection dialogs it never finishes the
        // activity.
        case DIALOG_UNKNOWN_ERROR:
            dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_unknown_error);
            dialog.setTitle("Prišlo je do neznane napake.");
            
            Button ok =(Button) dialog.findViewById(R.id.unknown_error_ok);
        	ok.setOnClickListener(new View.OnClickListener() 
        	{
				public void onClick(View v) 
				{
					dismissDialog(DIALOG_UNKNOWN_ERROR);
			    }
            });
            break;
        default:
        	dialog = null;
        }
        return dialog;
    }

    /**
     * Builds one RemoteViews through MonitorWidget.buildUpdate and pushes it, through the
     * provider's ComponentName, to every placed instance of that widget.
     */
    public void refreshWidgets()
    {
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
        MonitorWidget widget = new MonitorWidget();
        RemoteViews views = widget.buildUpdate(getBaseContext());
        ComponentName monitorWidget = new ComponentName(getBaseContext(), MonitorWidget.class);
        appWidgetManager.updateAppWidget(monitorWidget, views);
    }
    
    /**
     * The spinner check covers a menu that is built or rebuilt after a task has already started,
     * when onTaskStart could not reach the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	getSupportMenuInflater().inflate(R.layout.menu, menu);
    	mMenu = menu;
    	MenuItem refresh = menu.findItem(R.id.menu_refresh);
    	if(this.taskRunning)
    	{
    		//queue up progres bar
    		refresh.setActionView(R.layout.indeterminate_progress_action);
    	}
    	refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) {
		       	MainData fragment = (MainData)getSupportFragmentManager().findFragmentById(R.id.listFragment);
	        	fragment.refreshFromNET();
				// Returning false lets normal handling go on, so onOptionsItemSelected still
				// receives this item.
				return false;
			}
		});
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Items handled here report true; only unmatched ids defer to the superclass result.
        boolean result = true;
        switch (item.getItemId()) 
        {
			case R.id.menu_refresh:
            	// Only swaps in the spinner; the refresh itself is started by the click listener
            	// set in onCreateOptionsMenu, and may already have completed (no connection).
            	if(this.taskRunning)
            		item.setActionView(R.layout.indeterminate_progress_action);
				break;

            case R.id.refresh:
            	MainData fragment = (MainData)getSupportFragmentManager().findFragmentById(R.id.listFragment);
            	// This path skips the refresh while a task is running, so two requests never
            	// overlap from this item.
            	if(!this.taskRunning)
            		fragment.refreshFromNET();
            	break;
            // Both ids open Preferences, and returning from it refreshes the widgets in
            // onActivityResult.
            case R.id.menu_preferences:
            case R.id.preferences:
                Intent settingsActivity = new Intent(getBaseContext(),Preferences.class);
                startActivityForResult(settingsActivity, SHOW_PREFERENCES);
                break;
            case R.id.quit:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// The result code is ignored for Setup: the main layout is set first so the list fragment
    	// can be looked up, then a refresh starts.
    	if(requestCode == SHOW_SETUP)
    	{
    		setContentView(R.layout.main);
        	MainData fragment = (MainData)getSupportFragmentManager().findFragmentById(R.id.listFragment);
        	fragment.refreshFromNET();
    	}
    	else if(requestCode == SHOW_PREFERENCES) {
            // OK and CANCELED take the same action, so any usual return from Preferences rebuilds
            // the widgets to reflect changed settings; other result codes do nothing.
            if (resultCode == Activity.RESULT_OK)
            {
            	this.refreshWidgets();
            } else if(resultCode == Activity.RESULT_CANCELED) {
            	this.refreshWidgets();
            }
        }
    	
    	else if(requestCode == SHOW_WIRELESS_PREFERENCES) {
            // The dialog is dismissed however the settings screen returns, and no refresh follows,
            // so the user must start one again.
            if (resultCode == Activity.RESULT_OK)
            {
            	this.dismissDialog(DIALOG_NO_CONNECTION);
            } else if(resultCode == Activity.RESULT_CANCELED) {
                this.dismissDialog(DIALOG_NO_CONNECTION);
            }
        }
    	
    	else if(requestCode == SHOW_WIFI_PREFERENCES) {
            if (resultCode == Activity.RESULT_OK)
            {
            	this.dismissDialog(DIALOG_NO_WIFI);
            } else if(resultCode == Activity.RESULT_CANCELED) {
            	this.dismissDialog(DIALOG_NO_WIFI);
            }
        }
    	
    	else if(requestCode == SHOW_MOBILE_PREFERENCES) {
            if (resultCode == Activity.RESULT_OK)
            {
            	this.dismissDialog(DIALOG_NO_MOBILE);
            } else if(resultCode == Activity.RESULT_CANCELED) {
                this.dismissDialog(DIALOG_NO_MOBILE);
            }
        }
    }

	/**
	 * Sets the flag before touching the menu, so a menu created later still shows the spinner.
	 */
	public void onTaskStart() 
	{
		taskRunning = true;
		if(mMenu != null)
			mMenu.findItem(R.id.menu_refresh).setActionView(R.layout.indeterminate_progress_action);
		
	}
	
	/**
	 * Clears the spinner, then acts on msg.what: 100 refreshes widgets, 102 shows the
	 * no-connection dialog, 103 shows the wrong-password dialog, and other codes only end the
	 * task. The flag is reset last.
	 */
	public void onTaskComplete(Message msg)
	{
		if(mMenu != null)
			mMenu.findItem(R.id.menu_refresh).setActionView(null);
		
		switch(msg.what)
		{
			case Mporaba.REQUEST_SUCCESS:
				this.refreshWidgets();
				break;
			case Mporaba.REQUEST_ERROR_CONNECTION:
				this.showDialog(Mporaba.DIALOG_NO_CONNECTION);
				break;
			case Mporaba.REQUEST_ERROR_LOGIN:
				this.showDialog(Mporaba.DIALOG_WRONG_PASSWORD);
				break;
			default:
				//do nothing
				break;
		}
		this.taskRunning = false;
	}
}
