package com.zalrotra.worldclockweather;

import android.content.Context;

import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.ObjectSerializer;
import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.skinning.themes.ThemeSettings;

import java.util.ArrayList;

/**
 * Global variables and access methods.
 */
public final class AppGlobals {

    /**
     * Built lazily by getWeatherInterface and kept for the life of the process.
     */
    private static WeatherInterfaceImpl weatherInterface = null;

    public static MyLocation myLocation = null;

    public static int minutesSinceUpdate = 100000;

    public static boolean appReady = true;

    // app preferences
    public static PrefsStore preferences = null;

    // app themes
    public static ThemeSettings theme = null;

    public static boolean screenOff = false;

    // an instance of widget updater
    public static WidgetUpdater updater = null;

    protected static long lastWeatherFailTime = 0;
    protected static boolean initialized = false;

    public static Context appContext = null;

    /**
     * Raised by WeatherInterfaceImpl.requestStarted and lowered by its requestFinished, which
     * never takes it below 0.
     */
    public static int activeRequests = 0;

    /**
     * The first call creates the instance; later callers get the same object, and their sender is
     * not used.
     */
    public static WeatherInterfaceImpl getWeatherInterface(String sender) {
        if (weatherInterface == null) {
            weatherInterface = new WeatherInterfaceImpl(sender);
        }

        return weatherInterface;
    }

    // serializes the list and stores it in the preferences under the given key
    public static void saveWidgetList(ArrayList list, String widgetKey) {
        // A null list is only logged; nothing is written.
        if (list != null) {
            try {
                // preferences must be set before this call. A serialization or write failure
                // prints the stack trace and is not rethrown.
                String serialized = ObjectSerializer.serialize(list);
                preferences.putString(widgetKey, serialized);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            AppUtils.logDebug("WidgetManager object is null");
        }
    }

}
