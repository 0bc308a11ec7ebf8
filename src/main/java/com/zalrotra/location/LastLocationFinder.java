/*
 * Picks the best cached fix across every location provider and returns it at once. When a listener
 * is set and that fix is stale or too inaccurate, it also requests one fine-accuracy update. That
 * update comes back as a broadcast: findLocation registers updateReceiver for updateAction, whose
 * PendingIntent carries the same action, and the receiver forwards the fix and unregisters.
 */
package com.zalrotra.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.zalrotra.weather.util.CommonUtils;

import java.util.List;

/**
 * Gets the last known location from the location manager. Optionally will
 * request a one-off update.
 */
public final class LastLocationFinder implements LocationFinder {

    protected static String tag = "LastLocationFinder";
    /**
     * Shared by the PendingIntent and the receiver's IntentFilter; the two must match for the
     * broadcast to reach updateReceiver.
     */
    protected static String updateAction = "com.zalrotra.location.SINGLE_LOCATION_UPDATE_ACTION";

    protected LocationManager locationManager;
    protected PendingIntent pendingIntent;

    protected LocationListener listener;
    protected Criteria criteria;
    protected Context context;

    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                // Unregistering first means each registration handles one broadcast. The fix is
                // read from the KEY_LOCATION_CHANGED extra and forwarded only when non-null.
                context.unregisterReceiver(updateReceiver);
                final Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
                if (listener != null) {
                    if (location != null) {
                        listener.onLocationChanged(location);
                    }
                }
                locationManager.removeUpdates(pendingIntent);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    };


    public LastLocationFinder(final Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Construct the Pending Intent that will be broadcast by the location
        // manager when a new location is found.
        Intent uPIntent = new Intent(updateAction);
        // This one PendingIntent serves both requestSingleUpdate and the receiver's removeUpdates,
        // so both refer to the same request.
        pendingIntent = PendingIntent.getBroadcast(context, 0, uPIntent, PendingIntent.FLAG_UPDATE_CURRENT);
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

                    // Newer fixes compete on accuracy; older ones count only while no newer one
                    // has been chosen, and then the latest wins. Old fix A at 30 m and new fix B
                    // at 500 m give B in either order. A fix timed exactly at oldestTime is
                    // skipped.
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

            // With no newer fix, bestAccuracy stays at Float.MAX_VALUE, so an update is always
            // requested. A newer fix triggers one only when its accuracy value exceeds
            // minAccuracy.
            if (listener != null &&
                    (bestTime < oldestTime ||
                    bestAccuracy > minAccuracy)) {
                // Register the broadcast receiver to catch (and react to) the update
                IntentFilter uIntentFilter = new IntentFilter(updateAction);
                context.registerReceiver(updateReceiver, uIntentFilter);

                // Request a single update using the pending intent.
                locationManager.requestSingleUpdate(criteria, pendingIntent);
            }
        } catch (Exception e) {
            // Failures are logged, and the fix chosen so far is still returned.
            CommonUtils.logException(e);
        }

        return result;
    }

    @Override
    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

}
