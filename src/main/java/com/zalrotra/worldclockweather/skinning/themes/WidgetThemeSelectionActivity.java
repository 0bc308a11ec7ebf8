/*
 * Lists the widget skins found in the requested package and, when that package is the main app, in
 * up to three installed add-on packages. Each skin is read from a string array in that package.
 * Tapping a row saves a ThemeSettings under "theme_data" and the skin number under "theme", sets
 * AppGlobals.theme, turns on default text colors and broadcasts DISABLE_CUSTOM_COLORS, then closes
 * the screen. The theme list and adapter are static and built only when null. onPause empties and
 * nulls both and finishes the activity, so each visit rebuilds them.
 */
package com.zalrotra.worldclockweather.skinning.themes;

import android.app.ListActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.utilities.ResourceUtils;
import com.zalrotra.worldclockweather.R;
import com.zalrotra.worldclockweather.AppGlobals;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class WidgetThemeSelectionActivity extends ListActivity {

    private Context mContext;

    /**
     * Static, so it outlives a single instance; it is filled only while null, and onPause resets
     * it to null.
     */
    private static ArrayList themes = null;
    private static ThemeListAdapter adapter = null;


    private static Bitmap bitmap = null;

    private AdBase adHelper = null;

    /**
     * Set from the tapped row just before the theme is saved.
     */
    private String selectedPackage = "", selectedSkin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.widget_themes);
        Intent i = getIntent();

        String packageName = "com.zalrotra.worldclockweather";

        // This fallback stays in place when the extra is missing or reading it throws.
        try {
            if (i.getStringExtra("package_name") != null) packageName = i.getStringExtra("package_name");
        } catch (Exception e) {
            e.printStackTrace();
        }

        adHelper = AppHelper.createAdBanner(this, "Widget skin");
        // Calling finish() does not leave onCreate, so the ad load and list setup below still run.
        if (!adHelper.checkViewVisible(R.id.adLayout)) {
            finish();
        }
        adHelper.loadAd();

        // Skins are appended in load order: the requested package first, then theme01, theme02 and
        // theme03; this sets the row order and the positions used in onListItemClick.
        if (themes == null) {
            themes = new ArrayList();

            if (ResourceUtils.isPackageInstalled(this, packageName)) {
                loadThemes(packageName);
            }

            // if it is the main app, verify the other apps
            if (packageName.equals("com.zalrotra.worldclockweather")) {
                if (ResourceUtils.isPackageInstalled(this, "com.zalrotra.worldclockweather.theme01")) {
                    loadThemes("com.zalrotra.worldclockweather.theme01");
                }

                if (ResourceUtils.isPackageInstalled(this, "com.zalrotra.worldclockweather.theme02")) {
                    loadThemes("com.zalrotra.worldclockweather.theme02");
                }

                if (ResourceUtils.isPackageInstalled(this, "com.zalrotra.worldclockweather.theme03")) {
                    loadThemes("com.zalrotra.worldclockweather.theme03");
                }
            }
        }

        // The adapter wraps the same static list object, so both are reset together in onPause.
        if (adapter == null) {
            adapter = new ThemeListAdapter(this, themes);
        }
        this.setListAdapter(adapter);

        // Shows the current wallpaper behind the list. Any failure is only printed and leaves the
        // ImageView as defined in the layout.
        try {
            WallpaperManager wpManager = WallpaperManager.getInstance(this);
            Drawable wpDrawable = wpManager.getDrawable();
            ImageView iv = (ImageView) findViewById(R.id.imgBackground); // In layout
            iv.setImageDrawable(wpDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        adHelper.onPause(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Leaving the screen ends it, and the next visit rebuilds the list. The adapter holds the
        // same list object, so clearItems finds it already empty; adapter.clear then empties
        // ArrayAdapter's own storage.
        super.onPause();
        try {
            for (Iterator iter = themes.iterator(); iter.hasNext(); ) {
                iter.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            themes.clear();
            themes = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            adapter.clearItems();
            adapter.clear();
            adapter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        finish();
    }

    /**
     * Reads the "numSkins" and "startId" strings, then loads skins startId to startId + numSkins -
     * 1. For example, startId 5 and numSkins 3 load indices 5, 6 and 7. If numSkins fails to
     * parse, both stay 0 and nothing loads. If only startId fails, loading starts at 0.
     */
    private void loadThemes(String packageName) {
        try {
            Resources res = getPackageManager().getResourcesForApplication(packageName);
            int numSkins = 0;
            int startId = 0;
            if (res == null) {
                // nothing
            } else {
                // get number of skins and the id of the first one
                try {
                    numSkins = Integer.parseInt(ResourceUtils.getStringResource(res, "numSkins", "string", packageName).trim());
                    startId = Integer.parseInt(ResourceUtils.getStringResource(res, "startId", "string", packageName).trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String skinName = "";
                for (int skinIndex = startId; skinIndex < startId + numSkins; skinIndex++) {
                    // load the skin definition
                    String[] theme = ResourceUtils.getStringArrayResource(res, "skin_" + AppUtils.formatTwoDigits(skinIndex), "array", packageName);
                    // Each skin is loaded on its own, so a short array or an unparsable color
                    // skips only that skin. If index 0 itself fails, the log shows the previous
                    // skin's name.
                    try {
                        skinName = theme[0].trim();
                        String themeDescription = theme[1];
                        ThemeHelper.layoutIdOf(themeDescription);
                        // Array layout: 0 name, 1 description, 2 preview, 3 landscape layout, 4 to
                        // 9 colors, 10 line icon, 11 icons, 12 background.
                        String previewName = theme[2];
                        String landscapeName = theme[3];
                        int locationColor = AppUtils.parseColor(theme[4]);
                        int timeColor = AppUtils.parseColor(theme[5]);
                        int dateColor = AppUtils.parseColor(theme[6]);
                        int lineColor = AppUtils.parseColor(theme[7]);
                        int summaryCardBackgroundColor = AppUtils.parseColor(theme[8]);
                        int textColor = AppUtils.parseColor(theme[9]);
                        String lineIcon = theme[10];
                        String iconsName = theme[11];
                        String backgroundName = theme[12];

                        // The loop index becomes the theme number, so numbering follows the
                        // package's startId.
                        ThemeData d = new ThemeData(skinIndex, packageName, skinName, themeDescription, previewName, landscapeName,
                                locationColor, timeColor, dateColor, lineColor, summaryCardBackgroundColor, textColor, lineIcon, iconsName, backgroundName);
                        themes.add(d);
                    } catch (Exception e) {
                        AppUtils.logDebug("Error adding theme " + skinName);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ThemeData r = (ThemeData) themes.get(position);
        try {
            int theme = r.themeNumber;
            int layoutId = r.layoutType;
            selectedPackage = r.packageName;
            selectedSkin = r.skinName;
            int locationColor = r.color1;
            int timeColor = r.color2;
            int dateColor = r.color3;
            int lineColor = r.color4;
            int summaryCardBackgroundColor = r.color5;
            // The number is stored as a string, for example 5 becomes "5".
            AppGlobals.preferences.putString("theme", String.valueOf(theme));

            // Only the first five colors are passed. The landscape layout, line icon, background
            // and font names fill the last four slots.
            ThemeSettings tSettings = new ThemeSettings(
                    theme, layoutId, selectedPackage, r.previewName, selectedSkin,
                    locationColor, timeColor, dateColor,
                    lineColor, summaryCardBackgroundColor,
                    r.landscapeLayout, r.lineIcon,
                    r.backgroundName, r.fontName);

            ThemeHelper.saveTheme(tSettings, "theme_data");

            // The global copy serves running code, while the saved copy under "theme_data" is what
            // ThemeHelper.loadSavedTheme reads later.
            AppGlobals.theme = tSettings;

            AppGlobals.preferences.putBoolean("useDefaultTextColors", true);
            // disable custom colors

            Intent broadcastIntent = new Intent();
            // Sent after the preferences are written, so a receiver that reads them sees the new
            // skin.
            broadcastIntent.setAction("com.zalrotra.worldclockweather.DISABLE_CUSTOM_COLORS");
            sendBroadcast(broadcastIntent);

            // finish() leads to onPause, which clears the static list and adapter.
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
