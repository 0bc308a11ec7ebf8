package com.zalrotra.weather.geo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.zalrotra.location.LocationData;
import com.zalrotra.weather.util.AppHolder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <code>{@link TimezoneLookup}</code> provides a synchronous API above {@link TimezoneTask}:
 * it starts the task and waits up to five seconds for the callback before
 * cancelling the task and returning the value received, or an empty name.
 */
public final class TimezoneLookup {

    /**
     * Static, so concurrent callers on different instances are served one at a time.
     */
    private static Object LOCK = new Object();
    final AtomicInteger elapsedMillis = new AtomicInteger(0);
    volatile String timezoneName = "";

    TimezoneCallback callback = new TimezoneCallback() {
        @Override
        public void onTimezoneReceived(String data) {
            AppHolder.getAppInterface().logMessage("[wea] Got timezone, " + data);
            timezoneName = data;
            // A value past the limit ends the wait loop at its next check, since any value of at
            // least 5000 breaks it.
            elapsedMillis.set(100000);
        }

    };

    public final String getTimezone(Context context, LocationData locationData, String origin, String strCalledFrom) {
        synchronized (LOCK) {
            // A timeout returns an empty name, not the value from an earlier call on this instance.
            elapsedMillis.set(0);
            timezoneName = "";

            TimezoneTask timezoneTask = new TimezoneTask (context,
                    locationData, callback, origin);

            try {
                AppHolder.getAppInterface().logMessage("[wea] GetGoogleTimezoneDataTask, called from " + strCalledFrom);
                // The thread pool lets the task start without queueing behind other AsyncTasks on
                // the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    timezoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    timezoneTask.execute();
                }
                // Blocks the calling thread, polling every 500 ms for at most 10 rounds, which is
                // about 5 seconds.
                do {
                    try {
                        Thread.sleep(500);
                        if (elapsedMillis.addAndGet(500) >= 5000) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller can still see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } while (true);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                AppHolder.getAppInterface().logMessage("[wea] Cancelling timezone task...");

                // The task is cancelled even after a result has arrived.
                timezoneTask.cancel(true);
            }

            return timezoneName;
        }
    }
}
