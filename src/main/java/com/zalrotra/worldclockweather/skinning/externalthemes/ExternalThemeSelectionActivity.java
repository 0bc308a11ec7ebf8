/*
 * ListActivity that lists external theme packages and shows an ad banner. The theme list and
 * adapter live in static fields and are built only when null, and the install check runs when the
 * list is built. Tapping an installed theme opens WidgetThemeSelectionActivity with its package
 * name. Tapping any other theme asks for confirmation and then opens its download address. onPause
 * releases the list and adapter and finishes, so the next launch rebuilds both and checks
 * installation again.
 */
package com.zalrotra.worldclockweather.skinning.externalthemes;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.utilities.ResourceUtils;
import com.zalrotra.worldclockweather.R;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.skinning.themes.WidgetThemeSelectionActivity;

import java.util.ArrayList;

public class ExternalThemeSelectionActivity extends ListActivity {

    /**
     * Static fields outlive each activity instance. A null value tells onCreate to build them
     * again.
     */
    private static ExternalThemeAdapter themeAdapter = null;
    private static ArrayList themes = null;
    private AdBase adController = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_themes);

        adController = AppHelper.createAdBanner(this, "External themes");
        // finish() does not return from onCreate, so the ad load and list setup below still run.
        if (!adController.checkViewVisible(R.id.adLayout)) {
            finish();
        }
        adController.loadAd();

        if (themes == null) {
            themes = new ArrayList();

            // Installation is checked only when the list is built, which happens after each
            // release.
            boolean installed = ResourceUtils.isPackageInstalled(this, "com.zalrotra.worldclockweather.theme01");

            try {
                themes.add(new ExternalTheme("com.zalrotra.worldclockweather.theme01",
                        "Black transparent skins",
                        "A set of transparent, crisp, black skins in a variety of color combinations",
                        "http://market.android.com/details?id=com.zalrotra.worldclockweather.theme01",
                        installed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (themeAdapter == null)
            themeAdapter = new ExternalThemeAdapter(this, themes);

        setListAdapter(themeAdapter);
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
        adController.onPause(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing before finish means the activity never comes back with an emptied list. Any
        // move to the background ends it.
        releaseResources();
        finish();
    }

    final void releaseResources() {

        try {
            ExternalTheme theme;
            for (Object theme1 : themes)
                theme = (ExternalTheme) theme1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The adapter still refers to this same list object, which is now empty. If a second
            // call finds themes null, the exception is caught here.
            themes.clear();
            themes = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            themeAdapter.clearThemes();
            // clear() empties ArrayAdapter's own storage, separate from the theme list emptied
            // just before.
            themeAdapter.clear();
            themeAdapter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions map directly to indexes in themes, because the adapter renders this same list.
        ExternalTheme t = (ExternalTheme) themes.get(position);

        if (t.installed) {
            Intent intent = new Intent(getBaseContext(), WidgetThemeSelectionActivity.class);
            intent.putExtra("package_name", t.packageName);
            startActivity(intent);

            finish();
        } else {
            // Copied to a final local so the dialog listener can use it.
            final String downloadUrl = t.url;
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.msg_download_theme_title));
                builder.setMessage(getResources().getString(R.string.msg_download_theme));
                builder.setPositiveButton(getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_VIEW lets the system pick an app for the address, after which
                        // resources are released and the activity closes.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(downloadUrl));
                        startActivity(i);

                        releaseResources();
                        finish();
                    }
                });
                // Cancel only dismisses the dialog, and the list stays as it was.
                builder.setNegativeButton(getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
