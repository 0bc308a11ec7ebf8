/*
 * Ignores every argument except activity.
 */
package com.zalrotra.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service: builds an AdBase that shows no ad. The ids are taken and not used.
 */
public final class AdFactory {

    public enum AdType {
        BANNER
    }

    public static AdBase createAd(Activity activity, AdProvider provider, String screenName, String adUnitId,
                                  String accountId, long placementId, AdType type) {
        return new AdBase(activity);
    }
}
