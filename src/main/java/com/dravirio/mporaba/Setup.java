/*
 * Setup is the first-run form. Saving stores the entered username and password plus a fixed
 * connection-mode value in the default shared preferences, then closes. Mporaba's onActivityResult
 * for SHOW_SETUP then sets its layout and starts a refresh.
 */
package com.dravirio.mporaba;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Setup extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		
		Button save_btn = (Button)findViewById(R.id.setup_btn_save);
        save_btn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // setResult is never called, so the caller sees RESULT_CANCELED, which Mporaba
                // ignores for this request code.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = preferences.edit();
                
                // Empty fields are saved as they are; on the next launch Mporaba finds an empty
                // value and opens Setup again.
                editor.putString("username", ((EditText) v.getRootView().findViewById(R.id.setup_username)).getText().toString());
                editor.putString("password", ((EditText) v.getRootView().findViewById(R.id.setup_password)).getText().toString());
                //default connection mode
                editor.putString("nacin_povezave", "wifi_drugace_mobi");
                // The commit is synchronous and completes before finish, so the values are stored
                // before Mporaba starts its refresh.
                editor.commit();
                finish();
            }
       });
	}
}
