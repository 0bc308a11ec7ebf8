package com.zalrotra.worldclockweather;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.zalrotra.utilities.SoundPlayer;
import com.zalrotra.weather.WeatherProviders;
import com.zalrotra.weather.WeatherStrings;
import com.zalrotra.weather.util.AppInterface;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;

import java.io.File;

// Class used for weather libraries.
public final class WeatherInterfaceImpl implements AppInterface {
	private final String tag = "TCW";
	private final int requestCode = 101;
	private final String weatherUpdatedAction = "com.zalrotra.TCW.weather.updated";
	private final String locationUpdatedAction = "com.zalrotra.TCW.location.updated";
	private final String ptrSetAction = "com.zalrotra.TCW.weather.ptr.set";
	private final String pageLoadedAction = "com.zalrotra.TCW.weather.page.loaded";
	private final String timeChangedAction = "com.zalrotra.weather.TCW.time.changed";

	/**
	 * Only logs. AppGlobals.getWeatherInterface builds a single instance, so only the first sender
	 * is ever logged.
	 */
	public WeatherInterfaceImpl(String sender) {
		Log.d("wcwwidget", "WeatherInterface created from " + sender);
	}

	// returns a context
	@Override
	public Context getContext() {
		// AppGlobals.appContext must be set before any caller uses this context.
		return AppGlobals.appContext;
	}

	// whether the current location is used
	@Override
	public boolean usesMyLocation() {
		// Reads the useMyLocation preference; false when it was never stored, as the settings show.
		return AppGlobals.preferences.getBoolean("useMyLocation", false);
	}

	// returns the app folder on external storage, creating it if missing;
	// falls back to the storage root on failure
	@Override
	public String getAppFolder() {
		String externalDir = Environment
				.getExternalStorageDirectory().toString() + "/World clock and weather";
		// Only a thrown exception switches to the storage root; if mkdirs just returns false, the
		// folder path is still returned.
		try {
			File dir = new File(externalDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			externalDir = Environment.getExternalStorageDirectory()
					.toString();
		}
		return externalDir;
	}

	// whether location changes are notified
	@Override
	public boolean notifiesLocationChanges() {
		// Reads notifyOnLocationChanges, the same preference playLocationChangedSound checks; false
		// by default.
		return AppGlobals.preferences.getBoolean("notifyOnLocationChanges",
				false);
	}

	// whether the GPS location is used
	@Override
	public boolean usesGpsLocation() {
		// Reads useGpsLocation; false by default.
		return AppGlobals.preferences.getBoolean("useGpsLocation", false);
	}

	// log messages
	@Override
	public void logMessage(String text) {
		AppUtils.logDebug(text);
	}

	// action broadcast when the weather is updated
	@Override
	public String getWeatherUpdatedAction() {
		return weatherUpdatedAction;
	}

	// action broadcast when the location is updated
	@Override
	public String getLocationUpdatedAction() {
		return locationUpdatedAction;
	}

	// returns the app language
	@Override
	public String getLanguage() {
		// Fixed value; the device locale is not consulted.
		return "en";
	}

	// returns the app country
	@Override
	public String getCountry() {
		return "en";
	}

	@Override
	public void setLocationPending(boolean option) {
		// option tells that a location is pending: the app is ready again once it is false.
		AppGlobals.appReady = !option;
	}

	// plays a sound on location changes if enabled in the settings
	@Override
	public void playLocationChangedSound() {
		// The preference is read on each call, so a settings change applies to the next location
		// change.
		if (AppGlobals.preferences.getBoolean("notifyOnLocationChanges", false)) {
			SoundPlayer.playSound(AppGlobals.appContext, R.raw.location_changed);
		}
	}

	@Override
	public File getCacheDir() {
		// A new File on each call; the directory is not created here.
		return new File(AppHelper.getAppDirectory());
	}

	@Override
	public File getPrivateDir(String relativePath) {
		// Context.getDir creates the directory if needed.
		return AppGlobals.appContext.getDir(relativePath, Context.MODE_PRIVATE);
	}

	@Override
	public WeatherProviders.WeatherProvider getProvider() {
		return AppHelper.getWeatherServer();
	}

	@Override
	public void requestStarted() {
		// Counts one active request; requestFinished() undoes it.
		AppGlobals.activeRequests++;
	}

	@Override
	public void requestFinished() {
		// Decrements only while positive, so a requestFinished() without a matching
		// requestStarted() leaves the count at 0.
		if (AppGlobals.activeRequests > 0) {
			AppGlobals.activeRequests--;
		}
	}

	/**
	 * Reads the weatherIconsTheme preference as an int, default "1", the first set the picker offers.
	 */
	private int getWeatherIconsTheme() {
		int iconTheme;
		try {
			iconTheme = Integer.parseInt(AppGlobals.preferences.getString(
					"weatherIconsTheme", "1"));
		} catch (NumberFormatException nfe) {
			iconTheme = 0;
		}
		return iconTheme;
	}

	/**
	 * Returns a base id plus the theme index. Conditions with a day and a night base pick one by
	 * isDaytime; the rest ignore it. Example: theme 2 with OTHER_FOG gives 2130837913 + 2 =
	 * 2130837915. A null condition throws NullPointerException at the switch.
	 */
	@Override
	public int getConditionIcon(WeatherStrings.WeatherCondition condition, boolean isDaytime) {

		int iconTheme = getWeatherIconsTheme();
		int ret = 0;

		// raw drawable ids; the icon theme index is added as an offset
		switch (condition) {
		case EXTREME_TROPICAL_STORM:
			ret = isDaytime ? iconTheme + 2130838067
					: iconTheme + 2130838023;
			break;

		case OTHER_DUST:
		case OTHER_SANDSTORM:
			ret = iconTheme + 2130837906;
			break;

		case OTHER_FOG:
		case OTHER_MIST:
			ret = iconTheme + 2130837913;
			break;

		case OTHER_FLURRIES:
			ret = iconTheme + 2130837886;
			break;

		case OTHER_HAZE:
			ret = isDaytime ? iconTheme + 2130837921
					: iconTheme + 2130837929;
			break;

		case OTHER_SMOKE:
			ret = isDaytime ? iconTheme + 2130837921
					: iconTheme + 2130837929;
			break;

		case CLOUDS_CLEAR:
		case CLOUDS_FAIR:
		case OTHER_BEAUTIFUL:
			ret = isDaytime ? iconTheme + 2130837987
					: iconTheme + 2130837995;
			break;

		case CLOUDS_SUNNY:
			ret = isDaytime ? iconTheme + 2130837987
					: iconTheme + 2130837995;
			break;

		case CLOUDS_PARTLY_CLOUDY:
			ret = isDaytime ? iconTheme + 2130837971
					: iconTheme + 2130837979;
			break;

		case CLOUDS_MOSTLY_SUNNY:
			ret = isDaytime ? iconTheme + 2130838003
					: iconTheme + 2130838011;
			break;

		case CLOUDS_PARTLY_SUNNY:
			ret = isDaytime ? iconTheme
					+ 2130837955
					: iconTheme + 2130837963;
			break;

		case CLOUDS_MOSTLY_CLOUDY:
			ret = isDaytime ? iconTheme + 2130837955
					: iconTheme + 2130837963;
			break;

		case CLOUDS_CLOUDY:
		case CLOUDS_OVERCAST:
			ret = iconTheme + 2130837947;
			break;

		case RAIN_RAIN:
		case RAIN_SHOWERS:
		case RAIN_HEAVY_SHOWERS:
		case RAIN_SCATTERED_SHOWERS:
			ret = iconTheme + 2130837878;
			break;

		case RAIN_LIGHT_RAIN:
			ret = iconTheme + 2130837870;
			break;

		case RAIN_CHANCE_OF_RAIN:
			ret = isDaytime ? iconTheme
					+ 2130838051
					: iconTheme + 2130838031;
			break;

		case RAIN_DRIZZLE:
			ret = iconTheme + 2130837870;
			break;

		case RAIN_SHOWERS_CLEAR:
			ret = isDaytime ? iconTheme
					+ 2130838051
					: iconTheme + 2130838031;
			break;

		case THUNDERSTORM_THUNDERSTORM:
			ret = isDaytime ? iconTheme + 2130837848
					: iconTheme + 2130837838;
			break;

		case THUNDERSTORM_CHANCE_OF_THUNDERSTORM:
			ret = isDaytime ? iconTheme
					+ 2130838067
					: iconTheme
							+ 2130838023;
			break;

		case THUNDERSTORM_SCATTERED_THUNDERSTORMS:
			ret = isDaytime ? iconTheme + 2130837848
					: iconTheme + 2130837838;
			break;

		case STORM_STORM:
			ret = isDaytime ? iconTheme + 2130837848
					: iconTheme + 2130837838;
			break;

		case STORM_CHANCE_OF_STORM:
			ret = isDaytime ? iconTheme
					+ 2130838067
					: iconTheme
							+ 2130838023;
			break;

		case ICE_HAIL:
			ret = iconTheme + 2130837939;
			break;

		case ICE_ICY:
			ret = iconTheme + 2130837939;
			break;

		case ICE_SLEET:
			ret = iconTheme + 2130837858;
			break;

		case SNOW_SNOW:
			ret = iconTheme + 2130837894;
			break;

		case SNOW_HEAVY_SNOW:
			ret = iconTheme + 2130837894;
			break;

		case SNOW_FREEZING_DRIZZLE:
			ret = iconTheme + 2130837939;
			break;

		case SNOW_SNOW_SHOWERS:
			ret = iconTheme + 2130837894;
			break;

		case SNOW_LIGHT_SNOW:
			ret = iconTheme + 2130837894;
			break;

		case SNOW_RAIN_AND_SNOW:
			ret = iconTheme + 2130837939;
			break;

		case SNOW_CHANCE_OF_SNOW:
			ret = isDaytime ? iconTheme + 2130838059
					: iconTheme + 2130838040;
			break;

		// Any condition not listed above gets this base plus the theme index.
		default:
			ret = iconTheme + 2130838076;
			break;
		}

		return ret;

	}

	// returns the drawable resource id for the weather condition
	@Override
	public int getConditionBackground(WeatherStrings.WeatherCondition condition) {

		// Ignores the icon theme and the time of day, unlike getConditionIcon. A null condition
		// throws NullPointerException at the switch.
		int ret = R.drawable.wb_partly_cloudy_d_01;

		switch (condition) {
		case OTHER_DUST:
		case OTHER_SANDSTORM:
			ret = R.drawable.wb_sandstorm_d_01;
			break;

		case OTHER_FOG:
			ret = R.drawable.wb_fog_d_01;
			break;

		case OTHER_FLURRIES:
			ret = R.drawable.wb_flurries_d_01;
			break;

		case OTHER_HAZE:
			ret = R.drawable.wb_fog_d_01;
			break;

		case OTHER_MIST:
			ret = R.drawable.wb_mist_d_01;
			break;

		case OTHER_SMOKE:
			ret = R.drawable.wb_smoke_d_01;
			break;

		case CLOUDS_CLEAR:
		case CLOUDS_FAIR:
		case OTHER_BEAUTIFUL:
			ret = R.drawable.wb_clear_d_01;
			break;

		case CLOUDS_SUNNY:
			ret = R.drawable.wb_sunny_d_01;
			break;

		case CLOUDS_PARTLY_CLOUDY:
			// partly cloudy icon
			ret = R.drawable.wb_partly_cloudy_d_01;
			break;

		case CLOUDS_MOSTLY_SUNNY:
			// partly cloudy icon
			ret = R.drawable.wb_partly_cloudy_d_01;
			break;

		case CLOUDS_PARTLY_SUNNY:
			ret = R.drawable.wb_mostly_cloudy_d_01;
			break;

		case CLOUDS_MOSTLY_CLOUDY:
			ret = R.drawable.wb_mostly_cloudy_d_01;
			break;

		case RAIN_CHANCE_OF_RAIN:
			ret = R.drawable.wb_chance_of_rain_d_01;
			break;

		case RAIN_DRIZZLE:
			ret = R.drawable.wb_light_rain_d_01;
			break;

		case RAIN_RAIN:
			ret = R.drawable.wb_rainy_d_01;
			break;

		case RAIN_LIGHT_RAIN:
			ret = R.drawable.wb_light_rain_d_01;
			break;

		case RAIN_SHOWERS:
			ret = R.drawable.wb_rainy_d_01;
			break;

		case RAIN_SHOWERS_CLEAR:
			ret = R.drawable.wb_chance_of_rain_d_01;
			break;

		case RAIN_SCATTERED_SHOWERS:
			ret = R.drawable.wb_rainy_d_01;
			break;

		case CLOUDS_CLOUDY:
		case CLOUDS_OVERCAST:
			ret = R.drawable.wb_cloudy_d_01;
			break;

		case ICE_HAIL:
			ret = R.drawable.wb_icy_d_01;
			break;

		case ICE_ICY:
			ret = R.drawable.wb_icy_d_01;
			break;

		case ICE_SLEET:
			ret = R.drawable.wb_sleet_d_01;
			break;

		case SNOW_RAIN_AND_SNOW:
			ret = R.drawable.wb_icy_d_01;
			break;

		case SNOW_SNOW:
			ret = R.drawable.wb_snow_d_01;
			break;

		case SNOW_FREEZING_DRIZZLE:
			ret = R.drawable.wb_icy_d_01;
			break;

		case SNOW_HEAVY_SNOW:
			ret = R.drawable.wb_snow_d_01;
			break;

		case SNOW_CHANCE_OF_SNOW:
			ret = R.drawable.wb_chance_of_snow_d_01;
			break;

		case SNOW_SNOW_SHOWERS:
			ret = R.drawable.wb_snow_d_01;
			break;

		case SNOW_LIGHT_SNOW:
			ret = R.drawable.wb_snow_d_01;
			break;

		case THUNDERSTORM_THUNDERSTORM:
			ret = R.drawable.wb_thunderstorm_d_01;
			break;

		case THUNDERSTORM_CHANCE_OF_THUNDERSTORM:
			ret = R.drawable.wb_chance_of_thunderstorm_d_01;
			break;

		case THUNDERSTORM_SCATTERED_THUNDERSTORMS:
			ret = R.drawable.wb_thunderstorm_d_01;
			break;

		case STORM_STORM:
			ret = R.drawable.wb_thunderstorm_d_01;
			break;

		case STORM_CHANCE_OF_STORM:
			ret = R.drawable.wb_chance_of_thunderstorm_d_01;
			break;

		// Conditions not listed above get the unavailable icon.
		default:
			ret = R.drawable.wb_unavailable_d_01;
			break;
		}

		return ret;
	}
}
