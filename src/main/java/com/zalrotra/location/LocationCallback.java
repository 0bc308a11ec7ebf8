/*
 * Abstract callback receiving one Location; implementers decide what to do with it.
 */
package com.zalrotra.location;

import android.location.Location;

public abstract class LocationCallback {
    public abstract void onLocation(Location location);
}
