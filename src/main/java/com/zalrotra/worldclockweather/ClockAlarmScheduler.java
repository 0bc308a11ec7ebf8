/*
 * Schedules ClockService to run roughly once a minute, starting near the next minute boundary. The
 * AlarmManager is cached in a static field on first use, and later calls cancel the matching
 * PendingIntent first, so rescheduling replaces the alarm.
 */
package com.zalrotra.worldclockweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.zalrotra.worldclockweather.helpers.AppUtils;

import java.util.Calendar;

/**
 * Utility to work with alarms.
 */
public final class ClockAlarmScheduler {

    private static AlarmManager alarmManager = null;

    static void scheduleClockAlarm(Context context) {
        Intent alarmIntent = new Intent(context, ClockService.class);

        PendingIntent pi = PendingIntent.getService(context, 0, alarmIntent, 0);
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
        } else {
            try {
                alarmManager.cancel(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // At second 45 the first run is 15 seconds away; at second 0 it is a full 60.
        int second = Calendar.getInstance().get(Calendar.SECOND);
        // first run at the start of the next minute, then every minute
        long syncInSeconds = 60 - second;

        AppUtils.logDebug("### Starting alarm in " + syncInSeconds + " seconds...");
        // An inexact, non-waking alarm may drift and is delivered late while the device sleeps.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + (syncInSeconds * 1000L), 60 * 1000, pi);
    }
}
