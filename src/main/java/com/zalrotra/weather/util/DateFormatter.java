/*
 * Formats a Calendar with a SimpleDateFormat pattern in the default locale, and returns an empty
 * string when the pattern or the calendar makes formatting throw.
 */
package com.zalrotra.weather.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateFormatter {
    public static String formatDate(Calendar cal, String format) {
        String result = "";

        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            result = formatter.format(cal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
