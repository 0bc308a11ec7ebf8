package com.zalrotra.weather.geo;

/**
 * Invoked on the task's background thread, and never when the lookup fails.
 */
public abstract class TimezoneCallback {
    /**
     * Called with the timezone offset parsed from the service response.
     */
    public abstract void onTimezoneReceived(String label);
}
