/*
 * getDrawable always returns null, whereas Android's returns the current wallpaper.
 */
package com.zalrotra.stubs;

import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service under Robolectric (set in robolectric.properties):
 * Robolectric 4.18.1's own shadow of WallpaperManager names a class of SDK 36 and cannot load at
 * SDK 35, so any use of WallpaperManager would throw NoClassDefFoundError. This one shows no
 * wallpaper.
 */
@Implements(WallpaperManager.class)
public class NoWallpaper {

    @Implementation
    protected Drawable getDrawable() {
        return null;
    }
}
