/*
 * Routes an app start. On the first run it clears the "first_run" flag and opens ViewHtmlActivity;
 * on later runs it opens WeatherForecastActivity. Either way it finishes itself so it leaves no
 * screen behind.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrotra.utilities.PrefsStore;

public class Launcher extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        if (AppGlobals.preferences == null) {
			AppGlobals.preferences = new PrefsStore(this, "com.zalrotra.worldclockweather");
		}   
        if (AppGlobals.preferences.getBoolean("first_run", true)) {
        	// The flag is written before the first screen starts, so later launches take the other
        	// branch even if that screen is left at once.
        	AppGlobals.preferences.putBoolean("first_run", false);
        	Intent myIntent = new Intent(getBaseContext(), ViewHtmlActivity.class);
            startActivity(myIntent);
        } else {
        	Intent myIntent = new Intent(getBaseContext(), WeatherForecastActivity.class);
            startActivity(myIntent);        	
        }
        
    	finish();
    }
}
