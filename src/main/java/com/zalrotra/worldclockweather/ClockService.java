/*
 * Runs in the background to keep the clock and weather widgets current. onCreate fills the shared
 * AppGlobals state: context, preferences, theme, location helper and widget updater. It then
 * migrates a weather server setting after an upgrade, seeds default cities when no locations
 * exist, requests weather and registers a broadcast receiver. On each clock tick the receiver may
 * request the device location and, once the minute counter passes the refreshPeriod preference,
 * new weather. The listeners turn those results into widget refreshes, and start intents carry
 * actions that open activities or refresh widgets.
 */
package com.zalrotra.worldclockweather;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;

import com.zalrotra.location.LocationCallback;
import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.utilities.VersionUtils;
import com.zalrotra.weather.WeatherUpdateCallback;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.skinning.themes.ThemeHelper;

import java.util.Calendar;

public class ClockService extends Service {

	private BroadcastReceiver eventReceiver;
	/**
	 * Static so the static listeners below can reach a context; it is set in onCreate, so they
	 * depend on onCreate having run first.
	 */
	public static Context appContext;

	private static boolean screenOff = false;
	public static int refreshCounter = 0;

	private static int instanceCount = 0;
	
	/**
	 * On success, refreshes widgets and clears lastWeatherFailTime and initialized. On failure, the
	 * failure time is recorded only for location index 0.
	 */
	static WeatherUpdateCallback weatherListener = new WeatherUpdateCallback() {
        @Override
        public void onWeatherUpdate(Context context, boolean success, int forecastLocation) {
        	if (success) {
        		AppUtils.logDebug("gotWeather, locationIndex = " + forecastLocation);
        		AppGlobals.updater.updateAllWidgets();
        		AppGlobals.lastWeatherFailTime = 0;        		
        		AppGlobals.initialized = false;
        	} else {
        		AppUtils.logDebug("**** No weather data received, setting lastWeatherDataFail");
        		if (forecastLocation==0) AppGlobals.lastWeatherFailTime = Calendar.getInstance().getTimeInMillis();
        	}
        }
    };

	/**
	 * On each location fix it requests weather for index 0 when AppHelper.canUpdateNow allows, and
	 * refreshes the widgets even when that request is skipped. Exceptions are only logged here.
	 */
	public static LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocation(Location newLocation) {
        	try {        	
            	if (AppHelper.canUpdateNow(appContext)) {
            		WeatherUtilities.requestWeatherData(weatherListener, 0, "ClockService.gotLocation");
            	}        	
        		AppGlobals.updater.updateAllWidgets();
        	} catch (Exception e) {
        		e.printStackTrace();
        	}        	
        }
    };

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before anything below uses appContext, including the AppGlobals copy on the next
		// line.
		this.appContext = getApplicationContext();
		
		AppGlobals.appContext = ClockService.appContext;

		//
		// initialize the preferences object
		//
		if (AppGlobals.preferences == null) {
			// Created only when still null; the launcher activities run the same check with the
			// same store name, so whichever starts first creates it.
			AppGlobals.preferences = new PrefsStore(appContext, "com.zalrotra.worldclockweather");
		}
        
		//
		// initialize the classes
		//
		AppHolder.setAppInterface(AppGlobals.getWeatherInterface("ClockService"));
        // The theme comes first from the saved "theme_data" copy. Only when nothing is saved is it
        // loaded from the package and then saved, so later starts skip that load.
        AppGlobals.theme = ThemeHelper.loadSavedTheme("theme_data");
        if (AppGlobals.theme == null) {
        	AppGlobals.theme = ThemeHelper.loadTheme(appContext, "com.zalrotra.worldclockweather");
        	if (AppGlobals.theme != null) ThemeHelper.saveTheme(AppGlobals.theme, "theme_data");
        }
		if (AppGlobals.myLocation == null) {
			AppGlobals.myLocation = new MyLocation(appContext);
		}
		if (AppGlobals.updater == null) {
			AppGlobals.updater = new WidgetUpdater(appContext);
		}

		//
		// update the version number
		//
		int prefVersionCode = AppGlobals.preferences.getInt("cur_version_code", 1);
		int curVersionCode = VersionUtils.getVersionCode(appContext);
	    // A missing cur_version_code reads as 1, outside 14 to 22, so a fresh install only records
	    // the current code. Example: stored 20, current 23 turns a weatherServer of "2" into "6";
	    // stored 10 just saves the new code.
	    if( prefVersionCode != curVersionCode) {
	    	AppUtils.logDebug(">>>>>>> In UpdateVersion, curVersionCode = " + curVersionCode);
	    	if ((prefVersionCode >= 14) && (prefVersionCode < 23)) {
	    		AppUtils.logDebug("Updating to version 23...");
	    		// use weatherserver=6 instead of 2
	    		if (AppGlobals.preferences.getString("weatherServer", "6").equals("2")) {
	    			AppGlobals.preferences.putString("weatherServer", "6");
	    		}
	    	}
	    	// Saving the current code makes the migration run only once per upgrade.
	    	AppGlobals.preferences.putInt("cur_version_code", curVersionCode);
	    }
		
		// load locations, add default ones...
		if (MyLocation.locations.getCount() == 0 || (MyLocation.locations.getCount() == 1
				&& MyLocation.locations.getLocation(0).locationName.equals(""))) {
			// Default locations replace an empty list or the lone unnamed placeholder. Weather is
			// then requested with index -1, the same index the periodic refresh uses.
			MyLocation.locations.getLocations().clear();
			// Six cities are appended in this order, so New York lands at index 0 and Madrid at
			// index 5.
			MyLocation.locations.addNewLocation("", "", "", "", "New York", 
					"New York, NY", "New York, NY", "New York, NY", 40.7224502563477, -73.9931869506836, "-5", "", "", "", "", "", "", "", 0.0, "", "");																																										
			MyLocation.locations.addNewLocation("", "", "", "", "Paris, FRA", 
					"Paris, France", "Paris, France", "Paris, France", 48.8569297790527, 2.34120011329651, "1", "", "", "", "", "", "", "", 0.0, "", "");
			MyLocation.locations.addNewLocation("", "", "", "", "London, GBR", 
					"London, England, UK", "London, England, UK", "London, England, UK", 51.5063209533691, -0.127140000462532, "0", "", "", "", "", "", "", "", 0.0, "", "");
			MyLocation.locations.addNewLocation("", "", "", "", "Tokyo, JPN", 
					"Tokyo, Japan", "Tokyo, Japan", "Tokyo, Japan", 35.6751976013184, 139.769592285156, "9", "", "", "", "", "", "", "", 0.0, "", "");								
			MyLocation.locations.addNewLocation("", "", "", "", "Berlin, DEU", 
					"Berlin, Germany", "Berlin, Germany", "Berlin, Germany", 52.5160713195801, 13.3769798278809, "1", "", "", "", "", "", "", "", 0.0, "", "");
			MyLocation.locations.addNewLocation("", "", "", "", "Madrid, ESP", 
					"Madrid, Spain", "Madrid, Spain", "Madrid, Spain", 40.4202995300293, -3.70577001571655, "1", "", "", "", "", "", "", "", 0.0, "", "");
			WeatherUtilities.requestWeatherData(weatherListener, -1, "ClockService.addDefaultLocations");
		}
		
		//
		// this code is executed once
		//
		WeatherUtilities.requestWeatherData(weatherListener, 0, "ClockService.OnCreate");
		// Widgets are redrawn at once with the data on hand; on success weatherListener redraws
		// them again.
		AppGlobals.updater.updateAllWidgets();
		
		//
		// set up the event receiver
		//
		eventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every action ends in the widget refresh at the bottom unless the screen is off.
				// Media-mounted and package-added broadcasts do nothing else.
				try {
					//
					// check for update
					//
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						// While screenOff is set the per-minute redraw is skipped, until SCREEN_ON
						// or USER_PRESENT clears it.
						AppGlobals.screenOff = true;
					} else if (intent.getAction().equals(
							Intent.ACTION_MEDIA_MOUNTED)) {
						// only the widget refresh below
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
						AppGlobals.screenOff = false;
					else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
						AppGlobals.screenOff = false;
					else if (intent.getAction().equals(Intent.ACTION_TIME_TICK) ||
							intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
							intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
						//
						// update my location
						//
						if (AppGlobals.appReady) {
							// The location is requested on every tick, but only when appReady is
							// set, a network is connected and the useMyLocation preference is on.
							if (NetworkUtils.isNetworkConnected(appContext)) {
								boolean useMyLocation = AppGlobals.preferences.getBoolean("useMyLocation", false);
								if (useMyLocation) {
									AppUtils.logDebug("Requesting location... myLocation is " + (AppGlobals.myLocation==null?"null":"not null"));
									AppGlobals.myLocation.requestLocation(locationListener, "ClockService.checkConnectivity");
								}
							}					
						}
						// Counts ticks since weather was last requested: TIME_TICK arrives about once
						// a minute, plus time and time zone changes. With refreshPeriod "60", weather
						// is requested again on the 61st count. A non-numeric refreshPeriod throws
						// here, and the outer catch then skips that tick's widget refresh.
						AppGlobals.minutesSinceUpdate++;					
						// if we don't have MY position, get it
						if (MyLocation.locations.getLocation(0).locationName.equals("")) {
							// only if there's connectivity
							if (NetworkUtils.isNetworkConnected(appContext)) {
								// This check does not depend on appReady, so an empty own-position
								// entry at index 0 is requested even before the app is ready.
								boolean useMyLocation = AppGlobals.preferences.getBoolean("useMyLocation", false);
								if (useMyLocation) {
									AppUtils.logDebug("Requesting location... myLocation is " + (AppGlobals.myLocation==null?"null":"not null"));
									AppGlobals.myLocation.requestLocation(locationListener, "ClockService.checkConnectivity");
								}
							}
						}
						//
						// get weather if it's time to do so
						//
						if (AppGlobals.minutesSinceUpdate > Integer.parseInt(AppGlobals.preferences.getString("refreshPeriod", "60"))) {
							// The counter is reset only when canUpdateNow allows. Otherwise it
							// keeps growing and the request is tried again on every following
							// tick.
							if (AppHelper.canUpdateNow(appContext)) {
								AppGlobals.minutesSinceUpdate = 0;
								WeatherUtilities.requestWeatherData(weatherListener, -1, "ClockService.checkForWeatherUpdate");
							}
						}
					}
					// Runs after every handled broadcast, including SCREEN_ON, so widgets are
					// redrawn as soon as the screen turns back on.
					if (!AppGlobals.screenOff) AppGlobals.updater.updateAllWidgets();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_TIME_TICK);
		iFilter.addAction(Intent.ACTION_TIME_CHANGED);
		iFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		iFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_USER_PRESENT);
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Registered from code because time-tick and screen on/off broadcasts reach only receivers
		// registered at runtime.
		registerReceiver(eventReceiver, iFilter);
		// Package and media broadcasts carry a data URI, so they match only a filter with its scheme.
		IntentFilter dataFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		dataFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		dataFilter.addDataScheme("package");
		dataFilter.addDataScheme("file");
		// The same receiver is registered twice with different filters; the single
		// unregisterReceiver call in onDestroy removes both.
		registerReceiver(eventReceiver, dataFilter);
	}

	@Override
	public void onDestroy() {
		instanceCount--;
		started = false;
		try {
			// Wrapped because unregistering a receiver that is not registered throws, for example
			// when onCreate failed before registering it.
			unregisterReceiver(eventReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only ever started.
		return null;
	}

	private boolean started = false;

	@Override
	public void onStart(Intent intent, int startId) {
		// Calling super.onStartCommand calls onStart, and started is already true by then, so each
		// intent is handled once. The flag also limits the legacy entry point to one run per
		// instance.
		if (started == false) {
			started = true;
			handleIntent(intent);
			super.onStart(intent, startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		started = true;

		handleIntent(intent);
		super.onStartCommand(intent, flags, startId);
		// START_STICKY lets the system recreate the service after killing it. A null intent then
		// throws inside handleIntent's try, the catch logs it, and the widgets are still
		// refreshed.
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {
		try {
			String action = intent.getAction();

			if (action != null) {
				// WEATHER_FORECAST_n opens the forecast for zero-based index n-1; for example _3
				// maps to index 2.
				if (action.equals("com.zalrotra.worldclockweather.UPDATE")) {
					AppGlobals.updater.updateAllWidgets();
				} else if (action.equals("com.zalrotra.worldclockweather.CONFIGURE")) {
					Intent i = new Intent(getBaseContext(), PreferencesActivity.class);
					// NEW_TASK is required because the activity is started from a service context,
					// which has no task of its own.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_1")) {
					openWeatherForecast(0);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_2")) {
					openWeatherForecast(1);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_3")) {
					openWeatherForecast(2);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_4")) {
					openWeatherForecast(3);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_5")) {
					openWeatherForecast(4);
				} else if (action.equals("com.zalrotra.worldclockweather.WEATHER_FORECAST_6")) {
					openWeatherForecast(5);
				} else if (action.equals("com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES")) {
					Intent i = new Intent(getBaseContext(), LocationsActivity.class);
					// SINGLE_TOP and REORDER_TO_FRONT bring an existing LocationsActivity forward
					// instead of stacking another copy.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// Runs after every start intent, whatever its action and even after an exception above.
		AppGlobals.updater.updateAllWidgets();
	}

	private void openWeatherForecast(int forecastLocation) {
		Intent i = new Intent(getBaseContext(), WeatherForecastActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("forecastLocation", forecastLocation);
		startActivity(i);
	}
}
