package com.zalrotra.weather.geo;

/**
 * Invoked on the task's background thread, with an empty name when the lookup fails.
 */
public abstract class TimezoneCallback {
    /**
     * Called with the timezone offset parsed from the service response.
     */
    public abstract void onTimezoneReceived(String label);
}
