/*
 * Static helpers shared across the app: building an ad banner, resolving the weather server
 * setting, deciding whether an update may run now, and finding the app's folder on external
 * storage. The banner path reuses one AdProvider and a placement id parsed once, both cached in
 * static fields for the life of the process. The weather helpers read the stored server value and
 * map it to a display name or a WeatherProvider. canUpdateNow reads AppGlobals.preferences without
 * a null check, so preferences must be set before it is called.
 */
package com.zalrotra.worldclockweather.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.zalrotra.ads.AdBase;
import com.zalrotra.ads.AdFactory;
import com.zalrotra.ads.AdProvider;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.weather.WeatherProviders.WeatherProvider;
import com.zalrotra.worldclockweather.AppGlobals;
import com.zalrotra.worldclockweather.R;

import java.io.File;

public final class AppHelper {

    /**
     * -1 means "not read yet". After the first call it holds the parsed id, or 0 if parsing
     * failed.
     */
    private static long placementId = -1;
    private static AdProvider adInstance = null;
    private static int from = 0;

    private static long loadPlacementId(Activity activity) {
        if (placementId < 0) {
            try {
                // Only a negative value triggers parsing, so even a failed attempt (stored as 0)
                // is never retried.
                placementId = Long.parseLong(activity.getResources().getString(R.string.InMobiBannerPlacementId));
            } catch (Exception e) {
                placementId = 0;
            }
        }
        return placementId;
    }

    public static AdBase createAdBanner(Activity activity, String activityName) {
        // One anonymous AdProvider is created on first use and passed to every banner made
        // afterwards.
        if (adInstance == null) {
            adInstance = new AdProvider() {
            };
        }

        return AdFactory.createAd(activity, adInstance,
                activityName,
                activity.getResources().getString(R.string.adUnitId),
                activity.getResources().getString(R.string.InMobiAccountId),
                loadPlacementId(activity),
                AdFactory.AdType.BANNER);
    }

    /**
     * gets the default weather server
     */
    public static String getDefaultWeatherServer() {
        // return FORECA
        return "6";
    }

    /**
     * Retrieves the weather server name from it's ID (value)
     *
     * @param serverId The server ID (value)
     * @return String The server name
     */
    public static String getWeatherServerName(String serverId) {

        // weatherServerValues and weatherServerNames are parallel arrays: a match at index i
        // returns the name at the same index i. An id that matches no value falls through to the
        // first name.
        for (int i = 0; i < AppGlobals.appContext.getResources().getStringArray(R.array.weatherServerValues).length; i++) {

            if (AppGlobals.appContext.getResources().getStringArray(R.array.weatherServerValues)[i].equals(serverId)) {
                return AppGlobals.appContext.getResources().getStringArray(R.array.weatherServerNames)[i];
            }
        }

        // return FORECA
        return AppGlobals.appContext.getResources().getStringArray(R.array.weatherServerNames)[0];
    }

    /**
     * Gets the weather server from the preferences
     *
     * @return WeatherProvider The weather server
     */
    public static WeatherProvider getWeatherServer() {
        if (AppGlobals.preferences == null) {
            return WeatherProvider.FORECA;
        }
        int server = 0;
        try {
            // The preference is stored as a string. A missing key gives "6". Text that is not a
            // number is treated as 0.
            server = Integer.parseInt(AppGlobals.preferences.getString("weatherServer", "6"));
        } catch (NumberFormatException e) {
            server = 0;
            e.printStackTrace();
        }

        // Only 1, 4 and 5 pick a specific provider. Any other number, including the default 6 and
        // the fallback 0, gives FORECA.
        switch (server) {

            case 1:
                return WeatherProvider.OWM;

            case 4:
                return WeatherProvider.WUN;

            case 5:
                return WeatherProvider.YR;

            default:
                return WeatherProvider.FORECA;
        }
    }

    /**
     * Returns true only when a network is connected and, if the wifi-only preference is on (it is
     * on when unset), wifi is connected. For example, with the preference unset and only mobile
     * data, the result is false.
     */
    public static boolean canUpdateNow(Context c) {

        boolean update = true;
        // check if functionality is enabled
        if (AppGlobals.preferences.getBoolean("update_only_on_wifi_available", true)) {
            // check if on wifi and only update if on wifi
            if (!NetworkUtils.isWifiConnected(c)) {
                update = false;
            }
        }

        if (update) {
            // check network connection
            if (NetworkUtils.isNetworkConnected(c)) {
                return true;
            }
        }

        return false;
    }

    public static String getAppDirectory() {

        // The path is returned whether or not mkdirs succeeds. Only an exception switches the
        // result to the storage root.
        String directory = Environment.getExternalStorageDirectory().toString() + "/World clock and weather";

        try {
            File folder = new File(directory);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            return directory;

        } catch (Exception e) {
            return Environment.getExternalStorageDirectory().toString();
        }

    }
}
