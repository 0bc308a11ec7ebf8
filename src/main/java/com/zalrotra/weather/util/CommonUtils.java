/*
 * Small shared helpers: logException prints a stack trace, and isEmpty treats null and zero-length
 * strings alike.
 */
package com.zalrotra.weather.util;

public final class CommonUtils {
    public static void logException(Exception exc) {
        exc.printStackTrace();
        AppHolder.getAppInterface();
    }
    public static boolean isEmpty(String text)  {
        return text == null || text.length() == 0;
    }
}
