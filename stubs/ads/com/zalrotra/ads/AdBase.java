/*
 * loadAd and onPause have empty bodies, so no ad is ever requested or shown; only checkViewVisible
 * does any work.
 */
package com.zalrotra.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the ad service: a banner that shows no ad. checkViewVisible still answers whether
 * the ad view is in the activity and shown.
 */
public class AdBase {

    private Activity activity;

    public AdBase(Activity activity) {
        this.activity = activity;
    }

    /**
     * True when the view with this id is in the activity's layout and it and its parents are
     * visible. View.isShown would answer false until the window is attached, which it is not yet
     * in onCreate, where the screens ask.
     */
    public boolean checkViewVisible(int viewId) {
        View v = activity.findViewById(viewId);
        if (v == null) {
            return false;
        }
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            ViewParent parent = v.getParent();
            v = (parent instanceof View) ? (View) parent : null;
        }
        return true;
    }

    public void loadAd() {
    }

    public void onPause(Activity activity) {
    }
}
