/*
 * Looks up resources by name rather than id, in this app or another installed package, and turns
 * lookup failures into fixed fallbacks: an empty string, a one-element array, null or 0.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.List;

public final class ResourceUtils {

    public static boolean isPackageInstalled(final Context context, final String packageName) {
        final PackageManager pm = context.getPackageManager();
        // Walks every installed application's info and compares package names exactly; no match or
        // an empty list gives false.
        final List<ApplicationInfo> list = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : list) {
            if (ai.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static String getStringResource(Resources resources, String resourceName, String defType, String packageName) {
        String value;
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, so a
            // missing resource ends in the catch and yields an empty string.
            value = resources.getString(resources.getIdentifier(resourceName, defType, packageName));
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    public static String[] getStringArrayResource(Resources resources, String resourceName, String defType, String packageName) {
        String[] value;
        try {
            value = resources.getStringArray(resources.getIdentifier(resourceName, defType, packageName));
        } catch (Exception e) {
            // Callers get a single-element array rather than an empty one when the lookup fails.
            value = new String[]{"Not Found"};
        }
        return value;
    }

    public static Drawable getDrawableFromPackage(final Context context, String drawableName, String packageName) {
        Drawable d = null;
        try {
            // Throws when no package by that name is installed, which the catch turns into null.
            Resources mRes = context.getPackageManager().getResourcesForApplication(packageName);
            if (mRes != null) {
                d = mRes.getDrawable(mRes.getIdentifier(drawableName, "drawable", packageName));
            }
        } catch (Exception e) {
            d = null;
        }
        return d;
    }

    public static int getDrawableIdFromPackage(final Context context, String drawableName, String packageName) {
        int resourceId = 0;
        try {
            Resources mRes = context.getPackageManager().getResourcesForApplication(packageName);
            if (mRes != null) {
                // The id is valid only against that package's Resources, not this app's; 0 means
                // not found.
                resourceId = mRes.getIdentifier(drawableName, "drawable", packageName);
            }
        } catch (Exception e) {
            resourceId = 0;
        }
        return resourceId;
    }
}
