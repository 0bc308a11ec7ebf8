/*
 * Gets one location for a LocationCallback, with GPS chosen by the caller. requestLocationNow
 * saves the callback, context and useGps, and starts a timer of 500 ms when GPS is requested and
 * enabled, or 30 s otherwise. It then subscribes to GPS when chosen and enabled, and to network
 * when allowed. A live fix from either listener stops the timer and updates before the callback.
 * When the timer fires, or every provider becomes disabled, DelayedTask hands back a cached fix at
 * most 15 minutes old, or null.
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

public final class QuickLocationRequester {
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
     * Static, so requestLocationNow is serialized across all instances; the listeners and timer
     * tasks run outside it.
     */
    protected static Object lock = new Object();
    final int minDelay = 0;
    final int maxDelay = 0;
    Context context;
    Timer timer;
    LocationManager locationManager;
    LocationCallback listener;
    LocationListener locationListener;
    protected LocationListener lastKnownListener;
    private boolean useGps = false;

    public QuickLocationRequester() {
        // set the location listener
        locationManager = null;
        context = null;

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                try {
                    // The location has been updated
                    AppHolder.getAppInterface().logMessage("[loc] LocationListener.onLocationChanged");
                    stopUpdates();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Repeated in finally so the timer and updates end even if the logged path
                    // throws; with no callback set, the fix is dropped.
                    stopUpdates();
                    if (listener != null) {
                        listener.onLocation(location);
                    }
                }
            }

            public void onProviderDisabled(String provider) {
                if (!isGpsEnabled() && !isNetworkEnabled()) {
                    // stop waiting for updates if all providers are disabled, and hand back the
                    // cached fix now, as the timeout would have
                    stopUpdates();
                    // Called directly rather than scheduled; the lookup is still posted to the
                    // main thread.
                    new DelayedTask().run();
                }
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        lastKnownListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    // Ending the timer and the request's own updates here means no later live fix
                    // from locationListener follows the finder's fix.
                    stopUpdates();
                    if (listener != null) {
                        listener.onLocation(location);
                    }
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
     * With useGps true and GPS on, the cached lookup runs after 500 ms. If it finds no fix, the
     * callback gets null while live updates continue, so a later fix can still answer.
     */
    public void requestLocationNow(Context context, LocationCallback listener, boolean useGps) {
        synchronized (lock) {
            try {
                AppHolder.getAppInterface().logMessage("[loc] >>> Requesting location... getLocation()");

                this.listener = listener;
                this.context = context;
                // GPS is requested only when useGps is true and GPS is enabled.
                this.useGps = useGps;

                // Fetched once from the first context and kept for later calls.
                if (locationManager == null) {
                    locationManager = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                }

                // An earlier request's timer is cancelled, so only this request times out.
                if (timer != null) {
                    timer.cancel();
                }
                // A fresh Timer is created for each request, since a cancelled Timer cannot
                // schedule again.
                timer = new Timer();
                // with GPS requested and enabled, fall back to the last known location much sooner
                timer.schedule(new DelayedTask(), useGps && isGpsEnabled() ? 500 : 30000);

                AppHolder.getAppInterface().logMessage("[loc] CurrentLocationNow.requestLocationUpdates");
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
                    // A failed subscription also cancels the timer, so no fallback or callback
                    // follows; updates already registered, such as GPS, are removed.
                    stopUpdates();
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopUpdates();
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
    final class DelayedTask extends TimerTask {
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
                    LocationFinder store = LocationStoreFactory.createStore(context);
                    store.setListener(lastKnownListener);
                    // With now = 1,000,000,000 ms, oldestTime is 999,100,000. lastKnownListener is
                    // set first so that a live fix the finder requests can reach the callback.
                    Location location = store.findLocation(maxAccuracy, System.currentTimeMillis() - maxLocationAge);
                    // Resolves to the enclosing TimerTask's cancel, since Runnable has none; live
                    // location updates stop only through stopUpdates, called here when a cached
                    // fix is handed back, so that without one a live fix still answers.
                    cancel();
                    if (location != null) {
                        stopUpdates();
                    }
                    // Runs whether or not a fix was found, so a non-null callback can receive
                    // null.
                    if (listener != null) {
                        listener.onLocation(location);
                    }
                }
            });
        }
    }

}
