/*
 * Picks the best cached fix across every location provider and returns it at once. When a listener
 * is set and that fix is stale or too inaccurate, it also asks the best enabled coarse-accuracy
 * provider for live updates. The live fix reaches the listener later through singleUpdateListener.
 */
package com.zalrotra.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zalrotra.weather.util.CommonUtils;

import java.util.List;

/**
 * Gets a coarse location estimate from the location manager. Optionally
 * requests updates from the best enabled provider.
 */
public final class CoarseLocationFinder implements LocationFinder {

    protected LocationManager locationManager;

    protected LocationListener listener;
    protected Criteria criteria;
    protected Context context;

    /**
     * Forwards a non-null live fix to the listener from setListener, then unregisters itself so
     * the request ends after one update.
     */
    protected LocationListener singleUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(final Location location) {
            Log.d("droid27weatherlib", "Single Location Update Received: " + location.getLatitude() + "," +
                    location.getLongitude());
            if (listener != null) {
                if (location != null) {
                    listener.onLocationChanged(location);
                }
            }
            locationManager.removeUpdates(singleUpdateListener);
        }

        @Override
        public void onStatusChanged(final String s, final int i, final Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(final String s) {
        }

        @Override
        public void onProviderDisabled(final String s) {
        }
    };

    public CoarseLocationFinder(final Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        this.context = context;
    }

    @Override
    public Location findLocation(final int minAccuracy, final long oldestTime) {
        Location result = null;

        try {
            long bestTime = Long.MIN_VALUE;
            float bestAccuracy = Float.MAX_VALUE;

            List<String> matchingProviders = locationManager.getAllProviders();

            for (String provider : matchingProviders) {
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    float accuracy = location.getAccuracy();
                    long time = location.getTime();

                    // Fixes newer than oldestTime compete on accuracy; older ones count only while
                    // no newer one has been chosen, and then the latest wins. Old fix A at 30 m
                    // and new fix B at 500 m give B in either order.
                    if (time > oldestTime && accuracy < bestAccuracy) {
                        result = location;
                        bestAccuracy = accuracy;
                        bestTime = time;
                    } else if (time < oldestTime &&
                            bestAccuracy == Float.MAX_VALUE && time > bestTime) {
                        result = location;
                        bestTime = time;
                    }
                }
            }

            // With no newer fix, bestTime stays before oldestTime and bestAccuracy stays at
            // Float.MAX_VALUE, so an update is always requested then. A newer fix triggers one
            // only when its accuracy value exceeds minAccuracy.
            if (listener != null &&
                    (bestTime < oldestTime ||
                            bestAccuracy > minAccuracy)) {
                String bestProvider = locationManager.getBestProvider(criteria, true);
                // When this is null nothing is requested; zero time and distance take the next
                // fix, delivered on the main looper.
                if (bestProvider != null) {
                    locationManager.requestLocationUpdates(bestProvider, 0L, 0F, singleUpdateListener,
                            context.getMainLooper());
                }
            }
        } catch (Exception e) {
            // Failures such as a SecurityException are logged, and the fix chosen so far is still
            // returned.
            CommonUtils.logException(e);
        }

        return result;
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

}
