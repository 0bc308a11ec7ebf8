/*
 * Builds the settings screen from R.xml.preferences, stored in the shared preferences file named
 * after the package, and reacts to the user's changes. onCreate looks up each preference, attaches
 * this activity as its click or change listener and sets the enabled state of dependent options.
 * onPreferenceClick then dispatches on the preference key to open other screens, pick colors,
 * request weather or re-apply those dependencies. Changes to the use-my-location setting are
 * applied only in onPause, which then requests weather for every saved location or else refreshes
 * the widgets. A receiver for DISABLE_CUSTOM_COLORS switches the default text colors on while the
 * screen is open.
 */
package com.zalrotra.worldclockweather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrotra.colorpicker.ColorPickerDialog;
import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.utilities.SoundPlayer;
import com.zalrotra.weather.WeatherUpdateCallback;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.skinning.externalthemes.ExternalThemeSelectionActivity;
import com.zalrotra.worldclockweather.skinning.themes.WidgetThemeSelectionActivity;
import com.zalrotra.worldclockweather.skinning.weathericons.WeatherIconsThemeSelectionActivity;

public class PreferencesActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Static so that the static weatherListener can reach it; it holds the dialog from the latest
     * refreshWeatherNow click, or null.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Shared by every request this screen makes. The first answer closes the "refresh weather now"
     * progress dialog. It plays a sound only for new data at location index 0, and only while
     * notifyOnWeatherUpdates is on (default false).
     */
    static WeatherUpdateCallback weatherListener = new WeatherUpdateCallback() {
        @Override
        public final void onWeatherUpdate(Context context, boolean isNew, int locationIndex) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isNew && locationIndex == 0) {
                if (AppGlobals.preferences.getBoolean("notifyOnWeatherUpdates", false)) {
                    SoundPlayer.playSound(context, R.raw.weather_updated);
                }
            }
        }
    };
    private CheckBoxPreference wifiOnlyPreference, roamingPreference;
    private Preference sharePreference;
    private Preference aboutPreference, helpPreference, releaseNotesPreference, appVersionPreference;
    private Preference widgetThemePreference, weatherIconsPreference;
    /**
     * Enabled only while displayDateInfoPreference is checked; see updateDateInfoEnabled.
     */
    private ListPreference widgetDateFormatPreference;
    private CheckBoxPreference display24HourPreference;
    private CheckBoxPreference displayAmPmPreference;
    private CheckBoxPreference displayDateInfoPreference;
    private Preference refreshWeatherPreference;
    private CheckBoxPreference useDefaultColorsPreference;
    private Preference timeColorPreference;
    private Preference dateColorPreference;
    private Preference locationColorPreference;
    private Preference weatherConditionColorPreference;
    private Preference temperatureColorPreference;
    private Preference myLocationsPreference;
    private ListPreference weatherServerPreference;
    /**
     * When true, onPause applies the stored "use my location" setting and requests weather for
     * every saved location, instead of just refreshing the widgets.
     */
    private boolean refreshPending = false;
    private boolean restartFlag = false;
    /**
     * Last color confirmed in any picker on this screen, -1 until then; it is passed to the
     * constructor of the next ColorPickerDialog.
     */
    private int selectedColor = -1;
    /**
     * Snapshots taken in onCreate so onPause can tell whether the location refresh interval or
     * distance changed.
     */
    private int minRefreshTime = 0;
    private int minRefreshDistance = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public DisableColorsReceiver receiver = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // One try covers all lookups, so a key missing from the XML throws at that point and every
        // listener and enabled state after it is left unset.
        try {

            IntentFilter intentFilter = new IntentFilter("com.zalrotra.worldclockweather.DISABLE_CUSTOM_COLORS");
            receiver = new DisableColorsReceiver();
            registerReceiver(receiver, intentFilter);

            // Must come before addPreferencesFromResource so the inflated preferences read and
            // write this named file.
            getPreferenceManager().setSharedPreferencesName("com.zalrotra.worldclockweather");
            addPreferencesFromResource(R.xml.preferences);

            // share
            sharePreference = findPreference("settingsShare");
            sharePreference.setOnPreferenceClickListener(this);

            // about, help and release notes
            aboutPreference = findPreference("settingsAbout");
            aboutPreference.setOnPreferenceClickListener(this);
            helpPreference = findPreference("settingsHelp");
            helpPreference.setOnPreferenceClickListener(this);
            releaseNotesPreference = findPreference("settingsReleaseNotes");
            releaseNotesPreference.setOnPreferenceClickListener(this);
            appVersionPreference = findPreference("settingsAppVersion");
            appVersionPreference.setOnPreferenceClickListener(this);
            appVersionPreference.setSummary(AppUtils.getAppVersion(this));

            // skins
            widgetThemePreference = findPreference("widgetThemeSelection");
            widgetThemePreference.setOnPreferenceClickListener(this);

            widgetDateFormatPreference = (ListPreference) findPreference("widget_date_format");
            widgetDateFormatPreference.setOnPreferenceClickListener(this);

            weatherIconsPreference = findPreference("weatherIconsTheme");
            weatherIconsPreference.setOnPreferenceClickListener(this);
            // Only its click listener is needed, so it is not kept in a field.
            findPreference("downloadSkins").setOnPreferenceClickListener(this);

            weatherServerPreference = (ListPreference) findPreference("weatherServer");
            // This option is null-checked; if the XML has no weatherServer key it is skipped here
            // and when its summary is set below.
            if (weatherServerPreference != null) {
                // A change listener rather than a click listener, so onPreferenceChange can show
                // the newly chosen server as the summary.
                weatherServerPreference.setOnPreferenceChangeListener(this);
            }

            display24HourPreference = (CheckBoxPreference) findPreference("display24HourTime");
            display24HourPreference.setOnPreferenceClickListener(this);
            // Has no listener; its enabled state comes only from display24HourPreference.
            displayAmPmPreference = (CheckBoxPreference) findPreference("displayAmPm");
            displayDateInfoPreference = (CheckBoxPreference) findPreference("displayDateInfo");
            displayDateInfoPreference.setOnPreferenceClickListener(this);

            // text colors
            useDefaultColorsPreference = (CheckBoxPreference) findPreference("useDefaultTextColors");
            useDefaultColorsPreference.setOnPreferenceClickListener(this);

            // refresh
            refreshWeatherPreference = findPreference("refreshWeatherNow");
            refreshWeatherPreference.setOnPreferenceClickListener(this);

            // text colors
            timeColorPreference = findPreference("timeColor");
            timeColorPreference.setOnPreferenceClickListener(this);
            dateColorPreference = findPreference("dateColor");
            dateColorPreference.setOnPreferenceClickListener(this);
            locationColorPreference = findPreference("locationColor");
            locationColorPreference.setOnPreferenceClickListener(this);
            weatherConditionColorPreference = findPreference("weatherConditionColor");
            weatherConditionColorPreference.setOnPreferenceClickListener(this);
            temperatureColorPreference = findPreference("temperatureColor");
            temperatureColorPreference.setOnPreferenceClickListener(this);

            // update preferences

            wifiOnlyPreference = (CheckBoxPreference) findPreference("update_only_on_wifi_available");
            wifiOnlyPreference.setOnPreferenceClickListener(this);
            roamingPreference = (CheckBoxPreference) findPreference("update_if_roaming");
            roamingPreference.setOnPreferenceClickListener(this);

            myLocationsPreference = findPreference("myLocations");
            myLocationsPreference.setOnPreferenceClickListener(this);
            findPreference("useMyLocation").setOnPreferenceClickListener(this);

            // Applies the dependency rules to the stored values before the user touches anything.
            updateAmPmEnabled();
            updateRoamingEnabled();
            updateTextColorsEnabled();
            updateDateInfoEnabled();

            // The defaults of 30 and 5 match the defaults used when the values are read again in
            // onPause.
            minRefreshTime = AppGlobals.preferences.getInt("locationMinRefreshTime", 30);
            minRefreshDistance = AppGlobals.preferences.getInt("locationMinRefreshDistance", 5);

            if (weatherServerPreference != null) {
                try {
                    // Shows the display name of the stored server, or of the default server when
                    // none is stored; a failure leaves the summary from the XML.
                    weatherServerPreference.setSummary(AppHelper.getWeatherServerName(AppGlobals.preferences.getString("weatherServer", AppHelper.getDefaultWeatherServer())));
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Runs first; the rest of this method only works on preferences and app-wide objects.
        super.onPause();

        // dismiss any opened progress dialog
        try {
            // Closes a refresh dialog that is still showing, so it does not outlive the window.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // update location method if changed
        boolean notify = false;
        try {
            // Set by a click on useMyLocation and cleared first, so each series of clicks is
            // applied once; the stored value is then handed to MyLocation with a caller tag.
            if (refreshPending) {
                refreshPending = false;
                AppGlobals.myLocation.setUseMyLocation(AppGlobals.preferences.getBoolean("useMyLocation", false), "PreferencesActivity.onPause");
                notify = true;
            } else {
                // Only when useMyLocation was not clicked. The onCreate snapshots are never
                // updated, so after a change from 30 to 60 minutes every later pause of this
                // instance calls setLocationUpdateParams again.
                int minTime = AppGlobals.preferences.getInt("locationMinRefreshTime", 30);
                int minDistance = AppGlobals.preferences.getInt("locationMinRefreshDistance", 5);
                if (minRefreshTime != minTime || minRefreshDistance != minDistance) {
                    AppGlobals.myLocation.setLocationUpdateParams(minTime, minDistance);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // widgets are refreshed here unless a weather request was sent
        boolean refreshWidgets = true;
        if (notify) {
            boolean canUpdate;
            try {
                // A failure here counts as no update, which falls back to the widget refresh
                // below.
                canUpdate = AppHelper.canUpdateNow(this);
            } catch (Exception e) {
                e.printStackTrace();
                canUpdate = false;
            }
            if (canUpdate) {
                refreshWidgets = false;
                try {
                    // One request per saved location index, all reporting to weatherListener; in
                    // this case the widgets are not refreshed here.
                    for (int i = 0; i < MyLocation.locations.getCount(); i++) {
                        WeatherUtilities.requestWeatherData(weatherListener, i, "Preferences.onPause");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Example: useMyLocation was clicked but canUpdateNow returns false, so no request is sent
        // and the widgets are refreshed instead.
        if (refreshWidgets) {
            notifyLocationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        // Refreshes the widgets again after onPause already did.
        notifyLocationChanged();
    }

    /**
     * Wraps updateAllWidgets so a failure is logged and does not escape the lifecycle callbacks.
     */
    private void notifyLocationChanged() {

        try {
            AppGlobals.updater.updateAllWidgets();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called from onCreate and on each display24HourTime click. The framework toggles a
     * CheckBoxPreference before calling its click listener, so isChecked already holds the new
     * value.
     */
    private void updateAmPmEnabled() {
        try {
            if (display24HourPreference.isChecked()) {
                displayAmPmPreference.setEnabled(false);
            } else {
                displayAmPmPreference.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The date format list is enabled only while displayDateInfo is checked.
     */
    private void updateDateInfoEnabled() {
        try {
            if (displayDateInfoPreference.isChecked()) {
                widgetDateFormatPreference.setEnabled(true);
            } else {
                widgetDateFormatPreference.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the five color options together; used by the default-colors checkbox and by
     * DisableColorsReceiver.
     */
    private void setColorPrefsEnabled(boolean enabled) {
        timeColorPreference.setEnabled(enabled);
        dateColorPreference.setEnabled(enabled);
        locationColorPreference.setEnabled(enabled);
        weatherConditionColorPreference.setEnabled(enabled);
        temperatureColorPreference.setEnabled(enabled);
    }

    private void updateTextColorsEnabled() {
        try {
            if (useDefaultColorsPreference.isChecked()) {
                setColorPrefsEnabled(false);
            } else {
                setColorPrefsEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Roaming stays enabled only while wifi-only is unchecked.
     */
    private void updateRoamingEnabled() {
        try {
            if (wifiOnlyPreference.isChecked()) {
                roamingPreference.setEnabled(false);
            } else {
                roamingPreference.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a color dialog for one preference key. The dialog starts from the stored color for
     * that key, or -1 when none is stored. OK writes the chosen color back under the same key and
     * keeps it in selectedColor for the next dialog; Cancel changes nothing. Example:
     * pickColor("timeColor") with nothing stored opens with -1 and, on OK, stores the picked int
     * under "timeColor".
     */
    private void pickColor(final String key) {
        try {
            int storedColor = AppGlobals.preferences.getInt(key, -1);
            final ColorPickerDialog colorPicker = new ColorPickerDialog(this, selectedColor);
            colorPicker.reset();
            colorPicker.setCurrentColor(storedColor);
            colorPicker.setColor(storedColor);
            colorPicker.setButton("Ok", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    AppGlobals.preferences.putInt(key, colorPicker.getColor());
                    selectedColor = colorPicker.getColor();
                }
            });
            colorPicker.setButton2("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    //  do nothing
                }
            });
            colorPicker.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true accepts every change, so the framework stores the new value. Only
     * weatherServer gets extra handling; a value that is not a String or a failed name lookup
     * leaves the old summary.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // show the selected weather server as summary
        if (preference.getKey().equals("weatherServer")) {
            try {
                weatherServerPreference.setSummary(AppHelper.getWeatherServerName((String) newValue));
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * The first four key checks are independent ifs, and weatherIconsTheme starts an if/else chain
     * whose last else handles the plain settings. Returning false lets the framework go on with
     * its default click handling after this listener. Any exception is logged and also yields
     * false.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {

            // about screen
            if (preference.getKey().equals("settingsAbout")) {
                try {
                    startActivity(new Intent(getBaseContext(), About.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // share app
            if (preference.getKey().equals("settingsShare")) {
                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                // The HTML text is turned into a styled CharSequence by Html.fromHtml before it is
                // put in EXTRA_TEXT.
                shareIntent.setType("text/html");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT, Html.fromHtml(
                                "World clock & weather widget<br/><br/>"
                                        + "http://market.android.com/details?id="
                                        + "com.zalrotra.worldclockweather"));
                startActivity(Intent.createChooser(shareIntent,
                        "Share application:"));
            }

            // download skins
            if (preference.getKey().equals("downloadSkins")) {
                try {
                    Intent i = new Intent(getBaseContext(), ExternalThemeSelectionActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // widgetThemeSelection
            if (preference.getKey().equals("widgetThemeSelection")) {
                try {
                    Intent i = new Intent(getBaseContext(), WidgetThemeSelectionActivity.class);
                    // Passes this app's package name to the theme screen as package_name.
                    i.putExtra("package_name", "com.zalrotra.worldclockweather");
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // weather icons
            if (preference.getKey().equals("weatherIconsTheme")) {
                try {
                    Intent i = new Intent(getBaseContext(), WeatherIconsThemeSelectionActivity.class);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else // help screen
                if (preference.getKey().equals("settingsHelp")) {
                    try {
                        Intent showHelpPage = new Intent(getBaseContext(),
                                ViewHtmlActivity.class);
                        showHelpPage.putExtra("p_html_file", "file:///android_asset/help.html");
                        startActivity(showHelpPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (preference.getKey().equals("settingsReleaseNotes")) {

                    String releaseNotes = getResources().getString(R.string.release_notes);
                    String close = getResources().getString(R.string.button_close);

                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(releaseNotes);

                    WebView wv = new WebView(this);
                    wv.loadUrl("file:///android_asset/release_notes.html");

                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                    });

                    alert.setView(wv);
                    alert.setNegativeButton(close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();

                } else { // the different preferences...
                    if (preference.getKey().equals("useMyLocation")) {
                        // Only marks the change; onPause applies it, so several toggles lead to
                        // one update.
                        refreshPending = true;
                    } else if (preference.getKey().equals("display24HourTime")) {
                        updateAmPmEnabled();
                    } else if (preference.getKey().equals("refreshWeatherNow")) {
                        try {
                            // With no network only a toast is shown, and no dialog or request is
                            // made. Otherwise the progress dialog is kept in the static field so
                            // weatherListener can close it on the first answer.
                            if (!NetworkUtils.isNetworkConnected(this)) {
                                AppUtils.showToast(this,
                                        getResources().getString(R.string.msg_unable_to_update_weather));
                            } else {
                                // wait progress dialog
                                progressDialog = ProgressDialog.show(
                                        this,
                                        getResources().getString(
                                                R.string.msg_updating_weather),
                                        getResources().getString(
                                                R.string.msg_please_wait));

                                int index = -1;
                                WeatherUtilities.requestWeatherData(weatherListener, index, "Preferences.refreshWeatherNow");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (preference.getKey().equals("displayDateInfo")) {
                        updateDateInfoEnabled();
                    } else if (preference.getKey().equals("useDefaultTextColors")) {
                        updateTextColorsEnabled();
                    } else if (preference.getKey().equals("textColor")) {
                        pickColor("textColor");
                    } else if (preference.getKey().equals("timeColor")) {
                        pickColor("timeColor");
                    } else if (preference.getKey().equals("amPmColor")) {
                        pickColor("amPmColor");
                    } else if (preference.getKey().equals("dateColor")) {
                        pickColor("dateColor");
                    } else if (preference.getKey().equals("locationColor")) {
                        pickColor("locationColor");
                    } else if (preference.getKey().equals("weatherConditionColor")) {
                        pickColor("weatherConditionColor");
                    } else if (preference.getKey().equals("temperatureColor")) {
                        pickColor("temperatureColor");
                    } else if (preference.getKey().equals("myLocations")) {
                        try {
                            // Opens the editable location list; that screen sends its own change
                            // broadcasts and widget refreshes.
                            Intent i = new Intent(getBaseContext(), LocationsEditActivity.class);
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (preference.getKey().equals("update_only_on_wifi_available")) {
                        updateRoamingEnabled();
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private final class DisableColorsReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Checks the default-colors box, which CheckBoxPreference also persists, and disables
            // the pickers so they match the box.
            CheckBoxPreference useDefaultColors = (CheckBoxPreference) findPreference("useDefaultTextColors");
            useDefaultColors.setChecked(true);
            setColorPrefsEnabled(false);
        }
    }
}
