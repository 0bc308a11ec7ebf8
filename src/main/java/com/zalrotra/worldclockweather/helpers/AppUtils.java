/*
 * Stateless utility methods for the widget UI. They show toasts, read the app version, log debug
 * text, pad numbers to two digits, and build file URIs for skins in a folder on external storage.
 * They also build a localized "time since last update" label, treat vibrate or silent ringer modes
 * as silent, and parse colors from names or AARRGGBB hex. getSkinUri relies on getSkinsDirectory,
 * which creates the folder as a side effect.
 */
package com.zalrotra.worldclockweather.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.zalrotra.worldclockweather.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;

public class AppUtils {

    private static int counter = 0;

    public static void showToast(final Context c, final String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the app version name, or 0.01 if it cannot be read
     */
    public static String getAppVersion(Context context) {

        // Kept when the package lookup throws for any reason.
        String appVersion = "0.01";

        // set version number - get this from the manifest
        try {
            // Looks up a fixed package name rather than the context's own package.
            PackageInfo pi = context.getPackageManager().getPackageInfo("com.zalrotra.worldclockweather", 0);
            appVersion = pi.versionName;
        } catch (Exception e) {
            // nothing is shown
        }

        return appVersion;
    }

    /**
     * Logs an info using Log.d()
     *
     * @param log
     */
    public static void logDebug(String log) {
        Log.d("wcwwidget", log);
    }

    /**
     * Formats a number with at least 2 digits
     *
     * @param value
     * @return String
     */
    public static String formatTwoDigits(int value) {

        // Builds the pattern "00", so DecimalFormat pads to at least two integer digits: 7 becomes
        // "07", 123 stays "123", and -5 becomes "-05".
        char[] zeros = new char[2];
        Arrays.fill(zeros, '0');

        DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
        return df.format(value);
    }

    /**
     * Gets the skins directory "World clock and weather/skins" in the
     * device's external storage root, creating it if needed
     */
    private static String getSkinsDirectory() {

        String directory = Environment.getExternalStorageDirectory().toString() + "/World clock and weather/skins";

        try {
            File folder = new File(directory);
            if (!folder.exists()) {
                // The directory path is returned even if mkdirs fails. Only an exception falls
                // back to the storage root.
                folder.mkdirs();
            }
            return directory;

        } catch (Exception e) {
            return Environment.getExternalStorageDirectory().toString();
        }

    }

    /**
     * Returns the URI of a file in the skins directory
     *
     * @param key file name
     */
    public static Uri getSkinUri(String key) {
        String appFolder = getSkinsDirectory();
        // key is resolved inside the skins folder, and Uri.fromFile turns it into a file: URI.
        File destFile = new File(appFolder, key);
        return Uri.fromFile(destFile);
    }


    /**
     * time is an epoch-millisecond timestamp. Example: a diff of 5,400,000 ms gives 1 hour
     * (singular string), then (5,400,000 - 3,600,000) / 60000 = 30 minutes, joined with ", ".
     */
    public static String getTimeSinceUpdate(Context c, long time) {

        // get current time
        Calendar now = Calendar.getInstance();

        // get the diff between update and now
        long diff = now.getTimeInMillis() - time;

        String timeLabel = "";

        try {

            // whole hours since the update
            long hours = diff / (60 * 60 * 1000);

            if (hours > 0) {
                if (hours > 1) {
                    timeLabel += String.format(c.getResources().getString(R.string.update_hours), hours);
                } else {
                    timeLabel += String.format(c.getResources().getString(R.string.update_hour), hours);
                }
            }

            // Minutes are the remainder after the whole hours, so they stay below 60 when hours is
            // positive.
            long minutes = (diff - (hours * 60 * 60 * 1000)) / 60000;

            if (!timeLabel.equals("")) {
                timeLabel += ", ";
            }

            // The plural string is used for 0 and for more than 1. The singular string is used
            // only for exactly 1, for example a diff of 90,000 ms.
            if (minutes > 1 || minutes == 0) {
                timeLabel += String.format(c.getResources().getString(R.string.update_minutes), minutes);
            } else {
                timeLabel += String.format(c.getResources().getString(R.string.update_minute), minutes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // getString substitutes the built label into the wrapper string. If an exception was
        // thrown above, the label built so far is used.
        timeLabel = String.format(c.getResources().getString(R.string.time_since_last_update, timeLabel));

        return timeLabel;
    }

    /**
     * Vibrate counts as silent. Normal and any other mode count as not silent.
     */
    public static boolean isSilentMode(Context context) {
        boolean mResult;
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                mResult = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mResult = true;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mResult = false;
                break;
            default:
                mResult = false;
        }
        return mResult;
    }

    /**
     * Accepts "black" or "white" in any case after trimming. Anything else must start with eight
     * hex digits AARRGGBB and no '#'. For example "80FF0000" gives a=128, r=255, g=0, b=0. Shorter
     * input throws StringIndexOutOfBoundsException, non-hex input throws NumberFormatException,
     * and characters past the eighth are ignored.
     */
    public static int parseColor(String color) {
        int result;

        color = color.trim();

        if (color.toLowerCase().equals("black")) {
            result = Color.rgb(0, 0, 0);
        } else if (color.toLowerCase().equals("white")) {
            result = Color.rgb(255, 255, 255);
        } else {

            int a = Integer.parseInt(color.substring(0, 2), 16);
            int r = Integer.parseInt(color.substring(2, 4), 16);
            int g = Integer.parseInt(color.substring(4, 6), 16);
            int b = Integer.parseInt(color.substring(6, 8), 16);

            result = Color.argb(a, r, g, b);
        }
        return result;
    }
}
