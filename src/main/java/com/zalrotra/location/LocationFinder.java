package com.zalrotra.location;

import android.location.Location;
import android.location.LocationListener;

/**
 * Simple interface for different ways to get location.
 */
public interface LocationFinder {

    /**
     * minAccuracy is in metres and oldestTime in epoch milliseconds; the result may be null.
     */
    Location findLocation(int minAccuracy, long oldestTime);

    void setListener(LocationListener l);

}
