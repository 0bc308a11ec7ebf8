/*
 * Gets one location for a LocationCallback. requestLocation saves the callback and context, starts
 * a 30-second timer and subscribes to network updates. The first live fix stops the timer and
 * updates and is passed on. When the timer fires, or every provider becomes disabled, TimeoutTask
 * asks a finder from LocationStoreFactory for a cached fix at most 15 minutes old, and a live fix
 * the finder requests arrives through lastKnownListener. Each call overwrites the shared fields,
 * so only the latest request's callback is served.
 */
package com.zalrotra.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalrotra.weather.util.AppHolder;

import java.util.Timer;
import java.util.TimerTask;

public final class LocationRequester {
    public static boolean isGingerbreadOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    public static int accuracyThreshold = 150;
    /**
     * Passed to the finder as minAccuracy, the accuracy limit above which a cached fix counts as
     * too coarse.
     */
    public static int maxAccuracy = 75;
    /**
     * 15 minutes, 900000 ms.
     */
    public static long maxLocationAge = 15 * 60 * 1000L;
    /**
     * Static, so requestLocation is serialized across all instances; the listeners and timer tasks
     * run outside it.
     */
    protected static Object lock = new Object();
    final int firstTimeout = 500;
    final int initialDelay = 0;
    Context context;
    Timer timer;
    LocationManager locationManager;
    LocationCallback listener;
    LocationListener locationListener;
    protected LocationListener lastKnownListener;
    private boolean useGps = false;

    public LocationRequester() {
        // set the location listener
        locationManager = null;
        context = null;

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                try {
                    // The location has been updated
                    AppHolder.getAppInterface().logMessage("[loc] LocationListener.onLocationChanged");
                    // The callback runs in finally, so it still gets the fix if stopping throws.
                    stopUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    listener.onLocation(location);
                }
            }

            public void onProviderDisabled(String provider) {
                // stop waiting for updates if all providers are disabled, and hand back the
                // cached fix now, as the timeout would have
                if (!isGpsEnabled() && !isNetworkEnabled()) {
                    stopUpdates();
                    // Called directly rather than scheduled; the lookup is still posted to the
                    // main thread.
                    new TimeoutTask().run();
                }
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Forwards the finder's later live fix without stopping anything, so the callback may fire
        // again after TimeoutTask's answer.
        lastKnownListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    listener.onLocation(location);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

        };
    }

    /**
     * The callback may fire more than once: null from the timeout when no cached fix exists, then
     * a late live fix from either listener.
     */
    public void requestLocation(Context context, LocationCallback listener) {
        synchronized (lock) {
            try {
                AppHolder.getAppInterface().logMessage("[loc] >>> Requesting location... getLocation()");

                this.listener = listener;
                this.context = context;
                // With useGps false, only the network provider is subscribed below.
                this.useGps = false;

                if (locationManager == null) {
                    // Fetched once from the first context and kept for later calls.
                    locationManager = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                }

                // An earlier request's timer is cancelled, so only this request times out.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimeoutTask(), 30000);

                AppHolder.getAppInterface().logMessage("[loc] CurrentLocation.requestLocationUpdates");
                try {
                    if (isGpsEnabled() && useGps) {
                        AppHolder.getAppInterface().logMessage("[loc] Requesting location updates using GPS");
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    }
                    if (isNetworkEnabled()) {
                        AppHolder.getAppInterface().logMessage("[loc] Requesting location updates using NETWORK");
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Answers null at once; the timer keeps running, so TimeoutTask may call back
                    // again.
                    listener.onLocation(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (this.listener != null) {
                    this.listener.onLocation(null);
                }
            }
        }

    }

    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true when the secure allowed-providers setting contains "network"; a missing setting
     * counts as disabled.
     */
    private boolean isNetworkEnabled() {
        String networkLocationService = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (networkLocationService == null) {
            networkLocationService = "";
        }

        return networkLocationService.contains(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Cancelling the Timer ends its thread and drops a pending task. Null fields are skipped, so
     * this does nothing before any request.
     */
    public void stopUpdates() {
        if (timer != null) {
            timer.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Inner class to perform a timeout after a certain delay
     */
    final class TimeoutTask extends TimerTask {
        /**
         * Bound to the main looper when the task is built, so the posted lookup and callback run
         * on the main thread whichever thread calls run().
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    AppHolder.getAppInterface().logMessage("[loc] Getting lastKnownLocation");
                    try {
                        LocationFinder store = LocationStoreFactory.createStore(context);
                        store.setListener(lastKnownListener);
                        // With now = 1,000,000,000 ms, oldestTime is 999,100,000.
                        // lastKnownListener is set first so that a live fix the finder requests
                        // can reach the callback.
                        Location location = store.findLocation(maxAccuracy, System.currentTimeMillis() - maxLocationAge);
                        // A cached fix ends the live request, its updates and the timer's thread;
                        // without one the request stays open, so that a live fix still answers.
                        if (location != null) {
                            stopUpdates();
                        }
                        // Runs whether or not a fix was found, so the callback can receive null.
                        listener.onLocation(location);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

}
