/*
 * Reads the installed app's versionCode from the PackageManager. A missing package gives 0, which
 * callers may treat as unknown.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils {

    /**
     * The versionCode of the installed app, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context c) {
        int versionCode = 0;
        try {
            // Flags 0 asks for the basic PackageInfo, which is enough for versionCode.
            versionCode = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
