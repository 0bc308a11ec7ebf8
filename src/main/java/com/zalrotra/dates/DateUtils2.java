/*
 * Tells whether a moment lies in daylight by comparing times of day only: each Calendar becomes
 * minutes since midnight, and seconds are dropped.
 */
package com.zalrotra.dates;

import java.util.Calendar;

public final class DateUtils2 {

    /**
     * Whether the time of day of now lies between the times of day of sunrise and sunset; the dates
     * are not compared, since sunrise and sunset may come from another day's fetch. Each calendar
     * is read in its own fields. A sunset earlier in the day than the sunrise means daylight runs
     * over midnight.
     */
    public static boolean isDateInRange(Calendar now, Calendar sunrise, Calendar sunset) {
        int n = minutesOfDay(now);
        int rise = minutesOfDay(sunrise);
        int set = minutesOfDay(sunset);
        // Same-day daylight. Example: rise 06:30 = 390, set 20:15 = 1215, noon = 720 is inside.
        // When rise equals set, the range is empty.
        if (rise <= set) {
            return n >= rise && n < set;
        }
        // Wrapping case. Example: rise 22:00 = 1320, set 04:00 = 240. At 01:00, 60 < 240, so it
        // counts as daylight; at 12:00 it does not.
        return n >= rise || n < set;
    }

    private static int minutesOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
