/*
 * Chooses a LocationFinder by platform level: LastLocationFinder on API level 9 (Gingerbread) or
 * later, and CoarseLocationFinder on older devices.
 */
package com.zalrotra.location;

import android.content.Context;
import android.os.Build;

public final class LocationStoreFactory {
    public static boolean supportsModernStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public static LocationFinder createStore(Context context) {
        if (supportsModernStore)
            return new LastLocationFinder(context);
        else
            return new CoarseLocationFinder(context);
    }
}
