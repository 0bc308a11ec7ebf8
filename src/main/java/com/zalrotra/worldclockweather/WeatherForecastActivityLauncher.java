/*
 * Splash screen shown before the forecast. It shows the attribution panel for the current weather
 * provider, waits on a background thread, then opens WeatherForecastActivity with a fade and
 * finishes itself.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zalrotra.weather.WeatherProviders;
import com.zalrotra.worldclockweather.helpers.AppHelper;

public class WeatherForecastActivityLauncher extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Without a window background, only the layout is drawn.
	    getWindow().setBackgroundDrawable(null);
	    setContentView(R.layout.splash_screen);
	    
		// hide all attribution views
		findViewById(R.id.attributionLayout).setVisibility(View.GONE);
		// All panels start hidden so that at most one provider's attribution shows; a provider
		// other than FORECA, WUN or YR leaves the whole attribution area hidden.
		findViewById(R.id.wunLayout).setVisibility(View.GONE);
		findViewById(R.id.yrnoLayout).setVisibility(View.GONE);
		findViewById(R.id.forecaLayout).setVisibility(View.GONE);

		// show weather provider attribution
		if (AppHelper.getWeatherServer() == WeatherProviders.WeatherProvider.FORECA) {
			findViewById(R.id.attributionLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.forecaLayout).setVisibility(View.VISIBLE);
		} else if (AppHelper.getWeatherServer() == WeatherProviders.WeatherProvider.WUN) {
			findViewById(R.id.attributionLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.wunLayout).setVisibility(View.VISIBLE);
		} else if (AppHelper.getWeatherServer() == WeatherProviders.WeatherProvider.YR) {
			findViewById(R.id.attributionLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.yrnoLayout).setVisibility(View.VISIBLE);
		}

	    // hide the status bar and allow the app to go full screen
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

	    Thread splashThread = new Thread() {
	        @Override
	        public void run() {
	            // The 1350 ms pause runs off the UI thread, so the splash keeps drawing while it
	            // waits.
	            try {
	                // Splash screen pause time
	                sleep(1350L);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            } finally {
	                // Because this runs in finally, the forecast starts even if the sleep is
	                // interrupted.
	                Intent intent = new Intent(WeatherForecastActivityLauncher.this,
	                         WeatherForecastActivity.class);
	                // NEW_TASK with CLEAR_TOP removes any activities above an existing
	                // WeatherForecastActivity in its task. NO_USER_ACTION keeps this switch from
	                // counting as a user-initiated leave.
	                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	                startActivity(intent);
	                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	                // Finishing the splash keeps it off the back stack, so Back from the forecast
	                // does not return here.
	                WeatherForecastActivityLauncher.this.finish();
	            }
	        }
	    };
	    splashThread.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
}
