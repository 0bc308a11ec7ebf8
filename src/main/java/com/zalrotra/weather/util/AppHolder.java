/*
 * Holds the one AppInterface shared by the whole process; setAppInterface must run first, because
 * callers use getAppInterface's result directly, and it is null (with an error logged) until then.
 */
package com.zalrotra.weather.util;

import android.util.Log;

public final class AppHolder {
    private static AppInterface appInterface = null;

    public static void setAppInterface(AppInterface newInterface) {
        appInterface = newInterface;
    }

    public static AppInterface getAppInterface() {
        if (appInterface == null) {
            Log.e("droid27weatherlib", "AppInterface.init not called!!!");
            return null;
        } else {
            return appInterface;
        }
    }

}
