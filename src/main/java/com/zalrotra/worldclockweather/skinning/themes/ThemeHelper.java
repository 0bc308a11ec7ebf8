/*
 * Turns skin definitions, stored as string arrays in a theme package's resources, into
 * ThemeSettings objects, and saves and restores a ThemeSettings as a serialized string in the app
 * preferences. loadTheme reads one skin array by name through ResourceUtils and converts its color
 * entries with AppUtils.parseColor. saveTheme and loadSavedTheme are a round trip under a tag the
 * caller chooses. Every failure is caught, so callers see a null or default result instead of an
 * exception.
 */
package com.zalrotra.worldclockweather.skinning.themes;

import android.content.Context;
import android.content.res.Resources;

import com.zalrotra.utilities.ObjectSerializer;
import com.zalrotra.utilities.ResourceUtils;
import com.zalrotra.worldclockweather.AppGlobals;
import com.zalrotra.worldclockweather.helpers.AppUtils;

public final class ThemeHelper {

    /**
     * Both branches return 1, so every layout name maps to layout 1. The "layout 01" test ignores
     * case, and a null name throws NullPointerException from toLowerCase.
     */
    public static int layoutIdOf(String layoutName) {
		if (layoutName.toLowerCase().equals("layout 01")) {
			return 1;
		}
		return 1;
    }

    /**
     * Appends a suffix to the name, so "widget" becomes "widget_land".
     */
    public static String toLandscapeName(String layoutName) {
        return layoutName + "_land";
    }
    /**
     * Returns null when the package cannot be resolved, or when the skin array is too short or
     * holds a color that cannot be parsed; each failure is only printed.
     */
    public static ThemeSettings loadTheme(Context c, String pkgName) {
        ThemeSettings s = null;
        try {
            // load theme 1
            Resources res = c.getPackageManager().getResourcesForApplication(pkgName);
            // The skin number is fixed, so only the first skin of the package is ever read here.
            int skinNum = 1;
            String skin = "skin_" + AppUtils.formatTwoDigits(skinNum);
            AppUtils.logDebug("Loading theme = " + skin);
            String[] theme = ResourceUtils.getStringArrayResource(res, skin, "array", pkgName);
            // The array must have at least 13 entries, because indices 1 to 12 are read; index 0
            // is not used here.
            try {
				String skinDesc = theme[1];
				int layoutIndex = ThemeHelper.layoutIdOf(skinDesc);
				String previewImage = theme[2];
				String widgetImage = theme[3];
				int color1 = AppUtils.parseColor(theme[4]);
				int color2 = AppUtils.parseColor(theme[5]);
				int color3 = AppUtils.parseColor(theme[6]);
				int color4 = AppUtils.parseColor(theme[7]);
				int color5 = AppUtils.parseColor(theme[8]);
				int color6 = AppUtils.parseColor(theme[9]);
				String lineIcon = theme[10];
				String fontName = theme[11];
				String backgroundName = theme[12];

				// Arguments go in the constructor's positional order, with the layout index from
				// layoutIdOf placed right after the skin number.
				s = new ThemeSettings(skinNum, layoutIndex, pkgName, previewImage, widgetImage,
						color1, color2, color3, color4, color5, color6,
						lineIcon, fontName, backgroundName);

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns null when nothing is stored under tag (or reading preferences throws), so the caller
     * loads the skin from the package. Falls back to default ThemeSettings when the stored value
     * deserializes to null or deserializing throws.
     */
    public static ThemeSettings loadSavedTheme(String tag) {
        ThemeSettings s = null;
        try {
            String currentSkin = "";
            currentSkin = AppGlobals.preferences.getString(tag, "");
            if (!currentSkin.equals("")) {
                try {
                    ThemeSettings o = (ThemeSettings) ObjectSerializer.deserialize(currentSkin);
                    if (o != null) s = o;
                    else s = new ThemeSettings();
                } catch (Exception e) {
                    e.printStackTrace();
                    s = new ThemeSettings();
                }
            } else {
                s = null;
            }
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    /**
     * A null theme is ignored. If serializing fails, the value already stored under the tag stays
     * unchanged and the error is only printed.
     */
    public static void saveTheme(ThemeSettings theme, String tag) {
        if (theme != null) {
            try {
                String serializedSkin = ObjectSerializer.serialize(theme);
                AppGlobals.preferences.putString(tag, serializedSkin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
