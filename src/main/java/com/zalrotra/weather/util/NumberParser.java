/*
 * Parses numbers leniently: parseFloatSafe returns -1000 when the text is not a float, and
 * parseHourOfDay reads the two characters at positions 11 and 12 (the HH of a "yyyy-MM-ddTHH:mm"
 * timestamp), returning 0 on any failure.
 */
package com.zalrotra.weather.util;

public final class NumberParser {
    public static float parseFloatSafe(String value) {
        float v;
        try {
            v = Float.parseFloat(value);
        } catch (NumberFormatException e) {
            v = -1000;
        }
        return v;
    }

    public static int parseHourOfDay(String time) {
        int result = 0;
        try {
            String h = time.substring(11, 13);
            result = Integer.parseInt(h);
        } catch (Exception e) {
        }
        return result;
    }
}
