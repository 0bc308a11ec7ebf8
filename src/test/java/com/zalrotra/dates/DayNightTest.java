/*
 * Tests DateUtils2.isDateInRange, which decides day or night, and TimeZoneUtils' handling of
 * GMT-offset zones. Every calendar comes from at, which fixes the year and month, so the cases
 * differ only in zone, day and clock time.
 */
package com.zalrotra.dates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrotra.utilities.TimeZoneUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class DayNightTest {

    /**
     * Builds a calendar in the named zone with seconds set to 0; as TimeZone.getTimeZone does, an
     * unknown zone name gives GMT.
     */
    private static Calendar at(String zone, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
        c.set(2026, Calendar.DECEMBER, day, hour, minute, 0);
        return c;
    }

    @Test
    public void dayIsTheTimeOfDayBetweenSunriseAndSunsetOfAnyDate() {
        Calendar rise = at("UTC", 1, 7, 30);
        Calendar set = at("UTC", 1, 16, 45);
        // another day's sunrise and sunset still count: only the time of day is compared
        assertTrue(DateUtils2.isDateInRange(at("UTC", 15, 12, 0), rise, set));
        // Exactly 07:30 counts as day while exactly 16:45 does not: the range includes its start
        // and excludes its end.
        assertTrue(DateUtils2.isDateInRange(at("UTC", 15, 7, 30), rise, set));
        assertFalse(DateUtils2.isDateInRange(at("UTC", 15, 16, 45), rise, set));
        assertFalse(DateUtils2.isDateInRange(at("UTC", 15, 7, 29), rise, set));
        assertFalse(DateUtils2.isDateInRange(at("UTC", 15, 23, 0), rise, set));
        // each calendar is read in its own zone: 13:00 in Tokyo is day there
        assertTrue(DateUtils2.isDateInRange(at("Asia/Tokyo", 15, 13, 0), rise, set));
        // a sunset earlier in the day than the sunrise: daylight runs over midnight
        Calendar lateRise = at("UTC", 1, 20, 0);
        Calendar earlySet = at("UTC", 1, 4, 0);
        // With sunrise at 20:00 and sunset at 04:00, 23:00 is after the sunrise and 02:00 is
        // before the sunset, while 12:00 falls in neither.
        assertTrue(DateUtils2.isDateInRange(at("UTC", 15, 23, 0), lateRise, earlySet));
        assertTrue(DateUtils2.isDateInRange(at("UTC", 15, 2, 0), lateRise, earlySet));
        assertFalse(DateUtils2.isDateInRange(at("UTC", 15, 12, 0), lateRise, earlySet));
    }

    @Test
    public void cityClockKeepsTheSignOfAGmtPrefixedOffset() {
        // GMT-5 must give -5 × 3,600,000 = -18,000,000 ms, not a positive offset; GMT+5:30 gives
        // 18,000,000 + 1,800,000 = 19,800,000 ms.
        assertEquals(-5 * 3600000, TimeZoneUtils.getZonedCalendar("GMT-5").getTimeZone().getRawOffset());
        assertEquals(5 * 3600000 + 1800000, TimeZoneUtils.getZonedCalendar("GMT+5:30").getTimeZone().getRawOffset());
        Calendar noon = at("UTC", 15, 12, 0);
        // 12:00 UTC moved to GMT-3 must read 9 in HOUR_OF_DAY.
        TimeZoneUtils.shiftToZone(noon, "GMT-3");
        assertEquals(9, noon.get(Calendar.HOUR_OF_DAY));
    }
}
