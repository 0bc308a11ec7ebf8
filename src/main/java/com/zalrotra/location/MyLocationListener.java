/*
 * Wraps the platform LocationManager to keep network and, optionally, GPS updates registered at a
 * set interval and distance. startListening and setLocationUpdateParams both go through
 * registerLocationListeners, which fetches the manager lazily and calls requestUpdates.
 * requestUpdates removes the single shared listener first, so each call replaces earlier
 * registrations. Each fix only posts a local broadcast, with no location attached. While useGps is
 * set, provider status and GPS events switch between coarse-only and coarse-plus-fine
 * registration.
 */
package com.zalrotra.location;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrotra.weather.util.AppHolder;

public final class MyLocationListener {
    Context context = null;
    /**
     * Fetched lazily on registration; stopListening clears it only below API 18, where the GPS
     * status listener must be added again.
     */
    LocationManager locationManager;
    /**
     * Selects whether the fine provider is registered as well; setLocationUpdateParams turns it
     * off.
     */
    boolean useGps = false;
    /**
     * Default only; the constructor overwrites both values.
     */
    int refreshMinutes = 30;
    int refreshDistance = 5;

    public MyLocationListener(Context c, boolean gps, int minutes, int distance) {
        useGps = gps;
        refreshMinutes = minutes;
        refreshDistance = distance;
        context = c;
    }

    /**
     * Returns false only when registration threw.
     */
    public final boolean startListening(String caller) {
        AppHolder.getAppInterface().logMessage("[loc] MyLocationListener.startListening called from " + caller);
        return registerLocationListeners(refreshMinutes, refreshDistance);
    }

    /**
     * If no registration happened yet, the manager is null, and the resulting exception is caught
     * and printed.
     */
    public final void stopListening(String caller) {
        AppHolder.getAppInterface().logMessage("[loc] MyLocationListener.stopListening, calling removeUpdates called from " + caller);
        try {
            // Removing the shared listener drops both the coarse and fine registrations at once.
            locationManager.removeUpdates(locationListener);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The next registration fetches the manager again and so adds this listener back.
                locationManager.removeGpsStatusListener(gpsStatusListener);
                locationManager = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts with the new values and GPS turned off, so only the coarse provider is registered
     * afterwards, whatever the constructor was given.
     */
    public final boolean setLocationUpdateParams(int minutes, int distance) {
        AppHolder.getAppInterface().logMessage("[loc] MyLocationListenersetLocationUpdateParams");
        stopListening("MyLocationListener.setLocationUpdateParams");
        this.useGps = false;
        refreshMinutes = minutes;
        refreshDistance = distance;
        return registerLocationListeners(minutes, distance);
    }

    /**
     * Any failure reading the setting counts as GPS disabled.
     */
    private boolean isGpsEnabled(LocationManager lm) {
        try {
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Only enabled providers are considered; if the query throws, the network provider is used.
     */
    private String getBestProvider(LocationManager lm, boolean gpsEnabled) {
        String locationProvider;

        // use location provider with best accuracy and reliability
        try {
            Criteria locationCriteria = new Criteria();
            if (gpsEnabled) {
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationCriteria.setSpeedRequired(false);
            locationCriteria.setPowerRequirement(Criteria.POWER_LOW);
            locationCriteria.setCostAllowed(false);
            locationProvider = lm.getBestProvider(locationCriteria, true);
        } catch (Exception e) {
            e.printStackTrace();
            locationProvider = LocationManager.NETWORK_PROVIDER;
        }

        return locationProvider;
    }

    private boolean registerLocationListeners(int minutes, int distance) {
        try {
            if (locationManager == null) {
                locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                // The GPS status listener is added only below API 18, on the first registration
                // after construction or after stopListening.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    AppHolder.getAppInterface().logMessage("[loc] lm.addGpsStatusdListener");
                    locationManager.addGpsStatusListener(gpsStatusListener);
                }
            }

            AppHolder.getAppInterface().logMessage("[loc] registerLocationListeners, minutes = " + minutes + ",  distance = " + distance);

            // The fine provider is added only when GPS is both enabled on the device and wanted
            // here.
            if (!isGpsEnabled(locationManager) || !useGps) {
                requestUpdates(locationManager, false);
            } else {
                requestUpdates(locationManager, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // True unless fetching the manager or adding the listener threw.
        return true;
    }

    /**
     * Removes earlier registrations first, so repeated calls never leave the listener registered
     * twice.
     */
    private void requestUpdates(LocationManager lm, boolean useGps) {
        AppHolder.getAppInterface().logMessage("[loc] -- MyLocationListener.setListener");
        try {
            lm.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // register for updates from the best coarse provider
            AppHolder.getAppInterface().logMessage("[loc] Setting NETWORK listener");
            // Minutes become milliseconds and the distance is multiplied by 1000 for metres; 30
            // and 5 give 1,800,000 ms and 5,000 m.
            lm.requestLocationUpdates(getBestProvider(lm, false), refreshMinutes * 60 * 1000, refreshDistance * 1000, locationListener);
            // register for updates from the best fine provider, if requested
            if (useGps) {
                AppHolder.getAppInterface().logMessage("[loc] Setting GPS listener");
                lm.requestLocationUpdates(getBestProvider(lm, true), refreshMinutes * 60 * 1000, refreshDistance * 1000, locationListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener is shared by every registration, so removeUpdates clears them all.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // notify local receivers that the location changed
            AppHolder.getAppInterface().logMessage("[loc] location changed, broadcasting message");
            // Receivers learn only that the location changed and must read it elsewhere.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.zalrotra.location.service.LOCATION_CHANGED"));
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Reacts only while GPS is wanted, and only to the provider currently chosen as fine.
            // AVAILABLE registers coarse plus fine; every other status falls back to coarse only.
            if (useGps) {
                boolean bGps = provider.equals(getBestProvider(locationManager, true));
                if (bGps) {
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                            requestUpdates(locationManager, false);
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            requestUpdates(locationManager, false);
                            break;
                        case LocationProvider.AVAILABLE:
                            requestUpdates(locationManager, true);
                            break;
                        default:
                            requestUpdates(locationManager, false);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Added only below API 18; below KitKat, with GPS wanted, GPS start and stop events switch the
     * registrations.
     */
    GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(final int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    AppHolder.getAppInterface().logMessage("[loc] GPS_EVENT_FIRST_FIX");
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    AppHolder.getAppInterface().logMessage("[loc] GpsStatusChanged - GPS_EVENT_STOPPED");
                    if (useGps && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        requestUpdates(locationManager, false);
                    }
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    AppHolder.getAppInterface().logMessage("[loc] GpsStatusChanged - GPS_EVENT_STARTED");
                    if (useGps && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        requestUpdates(locationManager, true);
                    }
                    break;
            }
        }
    };
}
