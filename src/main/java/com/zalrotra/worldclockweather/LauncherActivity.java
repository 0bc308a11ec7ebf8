/*
 * Performs the same first-run routing as Launcher, but later starts go to
 * WeatherForecastActivityLauncher, and the activity finishes itself either way.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotra.utilities.PrefsStore;

public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        if (AppGlobals.preferences == null) {
			AppGlobals.preferences = new PrefsStore(this, "com.zalrotra.worldclockweather");
		}
        
        if (AppGlobals.preferences.getBoolean("first_run", true)) {
        	// Cleared before starting, so only the very first launch shows ViewHtmlActivity.
        	AppGlobals.preferences.putBoolean("first_run", false);
        	Intent myIntent = new Intent(getBaseContext(), ViewHtmlActivity.class);
            startActivity(myIntent);
        } else {
        	Intent intent = new Intent(getBaseContext(), WeatherForecastActivityLauncher.class);
        	// With NEW_TASK, CLEAR_TOP and SINGLE_TOP, a running target has the activities above
        	// it cleared and gets the intent through onNewIntent instead of being recreated.
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(intent);        	
        }
        
    	finish();
    }
}
