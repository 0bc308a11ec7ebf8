/*
 * Shows current conditions and four forecast slots for one entry of the shared list
 * MyLocation.locations, whose index is kept in the static selectedLocation. Weather requests go
 * through WeatherUtilities with weatherListener as the callback. On success the callback posts an
 * "update_location" message to messageHandler, and showWeather redraws on the main thread. Swipes,
 * the arrow images and a location-picker dialog change selectedLocation and redraw, a minute-tick
 * broadcast refreshes the local-time line, and a reload broadcast jumps back to the first
 * location. initLayout must run after setContentView, because it creates the gesture detector that
 * dispatchTouchEvent uses and decides from location 0's data age whether to fetch new data.
 */
package com.zalrotra.worldclockweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrotra.ads.AdBase;
import com.zalrotra.dates.DateUtils2;
import com.zalrotra.location.LocationData;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.MyLocation;
import com.zalrotra.utilities.CookieConsentDialog;
import com.zalrotra.utilities.NetworkUtils;
import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.utilities.SoundPlayer;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.weather.WeatherStrings;
import com.zalrotra.weather.WeatherUpdateCallback;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.conditions.ConditionUtils;
import com.zalrotra.weather.forecast.ForecastDay;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.DateFormatter;
import com.zalrotra.weather.util.GmtOffsetFormatter;
import com.zalrotra.weather.util.UnitTypes;
import com.zalrotra.worldclockweather.helpers.AppHelper;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.helpers.TemperatureConverter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Only the entry at selectedLocation is drawn at a time. Because that index is static, every
 * instance and the callbacks below read and change the same value, and they read it at the moment
 * they run, not when a request was made.
 */
public class WeatherForecastActivity extends Activity implements View.OnClickListener {

    /**
     * Pattern handed to DateFormatter for the sunrise and sunset lines. It is reset from the
     * display24HourTime preference in onCreate and again on every showWeather, so a changed
     * preference shows up on the next redraw.
     */
    private String timeFormat = "HH:mm";

    /**
     * Static, so a dialog opened by one instance can be dismissed by the weather callback or by
     * onPause of whatever instance runs them. refreshWeather dismisses any existing dialog before
     * it shows a new one.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * Index into MyLocation.locations for the entry on screen. The value -1 means "not chosen
     * yet", and showWeather treats it as 0.
     */
    static int selectedLocation = -1;

    /**
     * Created once, together with reloadReceiver, the first time onResume runs with no receiver.
     * It is static, so later instances reuse the same filter.
     */
    private static IntentFilter reloadFilter = null;
    private ReloadReceiver reloadReceiver = null;

    /**
     * onPause finishes the activity unless this is true. It is set only before starting the
     * locations editor or the location picker, so opening settings still finishes this screen.
     */
    boolean launchingSubActivity = false;

    private AdBase adHelper = null;

    /**
     * needsUpdate marks that this activity started an automatic update itself, and updating marks
     * a refresh started through refreshWeather. The callback reads both to decide whether to play
     * the update sound.
     */
    private boolean needsUpdate = false;
    private boolean updating = false;

    // gestures support
    private GestureDetector gestureDetector;
    /**
     * Turns horizontal flings into location changes. onDown returns false, so the detector is only
     * fed events; dispatchTouchEvent has already passed each event to the views first.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final boolean onFling(final MotionEvent e1, final MotionEvent e2,
                                     final float velocityX, final float velocityY) {
            // A fling counts only if it moves less than 250 px vertically, more than 120 px
            // horizontally and faster than 200 px/s. Example: from x=400 to x=200 at -800 px/s
            // gives 200 > 120 and 800 > 200, so it moves to the next location. Any exception, such
            // as a null start event, is swallowed.
            try {
                // mostly vertical swipe, ignore
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return false;
                }
                // swipe right to left?
                if ((e1.getX() - e2.getX() > 120) && Math.abs(velocityX) > 200) {
                    switchLocation(1);
                }
                // swipe left to right?
                else if ((e2.getX() - e1.getX() > 120) && Math.abs(velocityX) > 200) {
                    switchLocation(-1);
                }
            } catch (Exception ex) {
            }
            // Always false, so a fling is never reported as consumed, even when it switched the
            // location.
            return false;
        }

        @Override
        public final boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public final boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                                      final float distanceX, final float distanceY) {
            return false;
        }
    };

    /**
     * Runs when a weather request started here finishes. It closes the progress dialog, records
     * success or failure in AppGlobals, and schedules a redraw on success. The toast goes through
     * runOnUiThread and the redraw through messageHandler, so both reach the main thread whichever
     * thread delivers the callback.
     */
    WeatherUpdateCallback weatherListener = new WeatherUpdateCallback() {

        @Override
        public final void onWeatherUpdate(final Context context, boolean result, final int locationIndex) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The flag is captured before it is cleared, because the sound check further down
            // needs to know whether this result answers a refresh started through refreshWeather.
            boolean wasUpdating = updating;
            updating = false;

            if (!result) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // unsuccessful
                        AppUtils.showToast(context,
                                getResources().getString(R.string.msg_unable_to_update_weather));

                    }
                });
            }
            if (result) {
                AppUtils.logDebug("gotWeather, locationIndex = " + locationIndex);

                // successful
                try {
                    // Widgets are refreshed first and their failure is only logged, so a widget
                    // error cannot block the redraw of this screen.
                    if (AppGlobals.updater != null) AppGlobals.updater.updateAllWidgets();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A success clears the failure time that a failed update for location 0 records.
                // AppGlobals.initialized is reset here as well.
                AppGlobals.lastWeatherFailTime = 0;
                AppGlobals.initialized = false;
                // The screen is redrawn on the main thread, for the location it shows.
                messageHandler.sendMessage(messageHandler.obtainMessage(0, selectedLocation, 0, "update_location"));

                // play a sound if this is a manual refresh
                if (AppGlobals.preferences.getBoolean("notifyOnManualUpdates", false) && wasUpdating) {
                    // The sound plays only when notifyOnManualUpdates is on and the result answers
                    // a refreshWeather call. It also needs either no automatic update pending, or
                    // a result for location 0.
                    if (!needsUpdate || locationIndex == 0) {
                        SoundPlayer.playSound(context, R.raw.weather_updated);
                    }
                }
            } else {
                AppUtils.logDebug("**** No weather data received, setting lastWeatherDataFail");
                // Only a failure for location 0 is timestamped; failures for other indexes leave
                // lastWeatherFailTime as it was.
                if (locationIndex == 0) {
                    AppGlobals.lastWeatherFailTime = Calendar.getInstance().getTimeInMillis();
                }
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so the clock line updates once a minute
     * only while the activity is in front.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // compareTo == 0 is a plain string-equality test. Any other action is ignored.
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                updateLocalTime();
            }
        }
    };

    /**
     * Created on the activity's thread, so handleMessage runs on the main thread and may touch
     * views. The only message it handles carries the location index in arg1 and the tag
     * "update_location" in obj.
     */
    Handler messageHandler = new Handler() {

        public final void handleMessage(final Message m) {
            String s = (String) m.obj;
            if (s.equals("update_location")) {
                try {
                    // The index was fixed when the message was sent, from selectedLocation at that
                    // moment. showWeather maps -1 to 0.
                    int locationIndex = m.arg1;
                    showWeather(locationIndex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppGlobals holds process-wide state, so each field is filled only when null. Otherwise
        // values set by other screens or widgets are kept.
        if (AppGlobals.appContext == null) {
            AppGlobals.appContext = getApplicationContext();
        }

        setContentView(R.layout.forecast);

        try {
            // Returns the launching intent unchanged, with RESULT_OK, to any caller that started
            // this activity for a result.
            setResult(Activity.RESULT_OK, getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (AppGlobals.preferences == null) {
            AppGlobals.preferences = new PrefsStore(this, "com.zalrotra.worldclockweather");
        }

        AppHolder.setAppInterface(AppGlobals.getWeatherInterface("WeatherForecastActivity"));

        // create the ad banner
        adHelper = AppHelper.createAdBanner(this, "Weather forecast");
        // finish() only asks for the activity to close, so the rest of onCreate still runs after
        // it.
        if (!adHelper.checkViewVisible(R.id.adLayout)) {
            finish();
        }

        adHelper.loadAd();

        if (AppGlobals.preferences == null) {
            AppGlobals.preferences = new PrefsStore(this, "com.zalrotra.worldclockweather");
        }

        if (AppGlobals.myLocation == null) {
            AppGlobals.myLocation = new MyLocation(this);
        }
        if (AppGlobals.updater == null) {
            AppGlobals.updater = new WidgetUpdater(getApplicationContext());
        }

        // Seeds six default cities when the list is empty, or when it holds a single entry with an
        // empty name. That lone blank entry is removed first, so it does not stay at index 0. The
        // list is then saved and an update is requested at once.
        if (MyLocation.locations.getCount() == 0
                || (MyLocation.locations.getCount() == 1
                && MyLocation.locations.getLocation(0).locationName.equals(""))) {
            if (MyLocation.locations.getCount() == 1) {
                MyLocation.locations.getLocations().clear();
            }
            MyLocation.locations.addNewLocation("", "", "", "", "New York",
                    "New York, NY", "New York, NY", "New York, NY", 40.7224502563477,
                    -73.9931869506836, "-5", "", "", "", "", "", "", "", 0.0, "", "");
            MyLocation.locations.addNewLocation("", "", "", "", "Paris, FRA",
                    "Paris, France", "Paris, France", "Paris, France", 48.8569297790527,
                    2.34120011329651, "1", "", "", "", "", "", "", "", 0.0, "", "");
            MyLocation.locations.addNewLocation("", "", "", "", "London, GBR",
                    "London, England, UK", "London, England, UK", "London, England, UK",
                    51.5063209533691, -0.127140000462532, "0", "", "", "", "", "", "", "",
                    0.0, "", "");
            MyLocation.locations.addNewLocation("", "", "", "", "Tokyo, JPN",
                    "Tokyo, Japan", "Tokyo, Japan", "Tokyo, Japan", 35.6751976013184,
                    139.769592285156, "9", "", "", "", "", "", "", "", 0.0, "", "");
            MyLocation.locations.addNewLocation("", "", "", "", "Berlin, DEU",
                    "Berlin, Germany", "Berlin, Germany", "Berlin, Germany",
                    52.5160713195801, 13.3769798278809, "1", "", "", "", "", "", "", "", 0.0, "", "");
            MyLocation.locations.addNewLocation("", "", "", "", "Madrid, ESP",
                    "Madrid, Spain", "Madrid, Spain", "Madrid, Spain", 40.4202995300293,
                    -3.70577001571655, "1", "", "", "", "", "", "", "", 0.0, "", "");

            ManualLocationStore.saveLocations(MyLocation.locations);

            // Marks the request below as automatic. The sound rule in weatherListener then plays
            // only for a result for location 0.
            needsUpdate = true;
            WeatherUtilities.requestWeatherData(weatherListener, -1, "WeatherForecastActivity");
        }

        int locationIndex = 0;
        try {
            Bundle bundle = getIntent().getExtras();
            // getInt returns 0 when the key is missing. If the intent has no extras at all, the
            // null bundle throws, the exception is logged and the index stays 0.
            locationIndex = bundle.getInt("forecastLocation");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The 24-hour setting picks "HH:mm" (for example 15:07) or "h:mm a" (3:07 PM) for the
        // sunrise and sunset times.
        if (AppGlobals.preferences.getBoolean("display24HourTime", false)) {
            timeFormat = "HH:mm";
        } else {
            timeFormat = "h:mm a";
        }

        // Set before initLayout, because the redraw and the update decision inside it read the
        // static index.
        selectedLocation = locationIndex;
        initLayout(locationIndex);

        if (!AppGlobals.preferences.getBoolean("cookie_consent", false)) {
            CookieConsentDialog.showCookieConsent(this, AppGlobals.preferences);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Views get the event first and handle it as usual. Then the gesture detector sees it, and
        // its result becomes the return value. gestureDetector is created in initLayout, which has
        // already run by the time touches arrive.
        super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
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
        // Tells the ad helper to pause before the activity is destroyed.
        adHelper.onPause(this);
        super.onDestroy();
    }

    /**
     * Builds the "local time" line for selectedLocation from its zone's calendar, followed by the
     * formatted GMT offset in brackets. It is called from the minute tick and from showWeather.
     */
    private void updateLocalTime() {
        String timeSuffix = "";
        boolean zeroPadHour = AppGlobals.preferences.getBoolean("zeroPadHour", false);
        boolean displayHomeTime24 = AppGlobals.preferences.getBoolean("display24HourTime", false);

        TextView tv = findViewById(R.id.fccLocalTime);
        timeSuffix = " (" + GmtOffsetFormatter.formatGmtOffset(MyLocation.locations.getLocation(selectedLocation).timezone) + ")";

        int min = getLocalMinute(selectedLocation);
        int hour = getLocalHour(selectedLocation, displayHomeTime24);

        // The hour is zero-padded only when zeroPadHour is on; minutes always have two digits.
        // Example: 3:07 PM with 24-hour display off gives "3:07", and with zeroPadHour on "03:07".
        // No AM/PM marker is added.
        String value = (zeroPadHour ? AppUtils.formatTwoDigits(hour) : String.valueOf(hour)) + ":" + AppUtils.formatTwoDigits(min);
        tv.setText(String.format(getResources().getString(R.string.local_time), value) + timeSuffix);
    }

    private int getLocalMinute(int selectedLocation) {
        // If the zone lookup throws, the device's own calendar is used, so the minute still comes
        // out, only in the wrong zone.
        Calendar c = Calendar.getInstance();
        try {
            c = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(selectedLocation).timezone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c.get(Calendar.MINUTE);
    }

    private int getLocalHour(int selectedLocation, boolean display24Hour) {
        Calendar c = Calendar.getInstance();
        try {
            c = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(selectedLocation).timezone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calendar.HOUR runs 0 to 11. In 24-hour mode 12 is added for PM, so 3 PM gives 15 and
        // noon gives 12, while midnight stays 0. In 12-hour mode 0 becomes 12, so both noon and
        // midnight show 12.
        int hour = c.get(Calendar.HOUR);
        if (display24Hour) {
            if (c.get(Calendar.AM_PM) == Calendar.PM) {
                hour += 12;
                if (hour == 24)
                    hour = 12;
            }
        } else {
            if (hour == 0) {
                hour = 12;
            }
        }
        return hour;
    }

    /**
     * Wires the listeners, then decides whether to request new data, then draws either the stored
     * data or starts a silent refresh. It runs again after each configuration change, because the
     * layout is inflated anew and the old listeners are lost.
     */
    private void initLayout(int location) {
        // define the gestures detector
        gestureDetector = new GestureDetector(this, gestureListener);

        // The click listeners are attached to the views of the layout that is currently set. After
        // a new setContentView they must be attached again, or the taps do nothing.
        findViewById(R.id.locationLayout).setOnClickListener(this);
        findViewById(R.id.btnReload).setOnClickListener(this);
        findViewById(R.id.imgPrevious).setOnClickListener(this);
        findViewById(R.id.imgNext).setOnClickListener(this);

        WeatherForecastActivity.selectedLocation = location;

        try {
            // The default is true, so the staleness check runs unless the preference was
            // explicitly stored as false. Any exception in this block, for example a non-numeric
            // refreshPeriod, skips the update request but not the drawing that follows.
            if (AppGlobals.preferences.getBoolean("location_initialized", true)) {
                AppGlobals.minutesSinceUpdate++;
                // minutes since the last weather update
                int lastUpdated = 0;
                try {
                    // Staleness is measured only from location 0's update time. If that data or
                    // its time is missing, the exception leaves lastUpdated at 0, which counts as
                    // fresh.
                    long updatedAt = MyLocation.locations.getLocation(0).weatherData.getUpdateTime().getTimeInMillis();
                    long now = Calendar.getInstance().getTimeInMillis();
                    lastUpdated = (int) ((now - updatedAt) / DateUtils.MINUTE_IN_MILLIS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the age exceeds the refresh period, minutesSinceUpdate is pinned at 100000
                // until the next request sets it to 0. Otherwise it tracks the age. Example: period 120
                // and last update 150 minutes ago gives 100000, so an update is requested if
                // canUpdateNow allows it. An update 30 minutes ago gives 30 and no request.
                int refreshPeriod = getRefreshPeriod();
                if (lastUpdated > refreshPeriod) {
                    AppGlobals.minutesSinceUpdate = 100000;
                } else if (AppGlobals.minutesSinceUpdate < 100000) {
                    AppGlobals.minutesSinceUpdate = lastUpdated;
                }

                // The request is made only if the counter is past the period and
                // AppHelper.canUpdateNow allows it. Setting the counter to 0 first keeps it from
                // passing the period again until enough time has gone by.
                if (AppGlobals.minutesSinceUpdate > refreshPeriod) {
                    if (AppHelper.canUpdateNow(WeatherForecastActivity.this)) {
                        needsUpdate = true;
                        AppGlobals.minutesSinceUpdate = 0;
                        WeatherUtilities.requestWeatherData(weatherListener, -1, "WeatherForecastActivity");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Whether stored data exists is judged from location 0 alone. With none, a refresh
            // without a dialog is started and the screen fills when the callback posts its redraw.
            if (MyLocation.locations.getLocation(0).weatherData.getCurrent() == null) {
                refreshWeather(false);
            } else {
                showWeather(WeatherForecastActivity.selectedLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            refreshWeather(false);
        }
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated again, and initLayout re-attaches all listeners and redraws the
        // same location. It also runs the update check again, which bumps minutesSinceUpdate.
        setContentView(R.layout.forecast);
        initLayout(selectedLocation);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Paired with the unregister in onPause, so each resume registers the receiver once.
            registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The receiver and its filter are built only once per instance and then registered
            // again on every resume.
            if (reloadReceiver == null) {
                reloadFilter = new IntentFilter("com.zalrotra.worldclockweather.RELOAD_LOCATIONS");
                reloadReceiver = new ReloadReceiver();
            }
            registerReceiver(reloadReceiver, reloadFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh period in minutes, stored as a string, with 120 as the default. A non-numeric value
     * makes parseInt throw to the caller.
     */
    private static int getRefreshPeriod() {
        return Integer.parseInt(AppGlobals.preferences.getString("refreshPeriod", "120"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            AppUtils.logDebug("Unregistering receiver...");
            // Each unregister sits in its own try, so a receiver that was never registered cannot
            // stop the other cleanup steps.
            unregisterReceiver(this.timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(reloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Leaving by any route other than the two sub-activities that set the flag finishes this
        // screen, and a later visit starts again through onCreate.
        if (!launchingSubActivity) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.forecast, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retValue = true;
        final Intent activityIntent;
        switch (item.getItemId()) {
            // A menu refresh shows the progress dialog, unlike the silent refresh made when no
            // data is stored.
            case R.id.refreshWeather:
                refreshWeather(true);
                break;

            // The flag stops onPause from finishing this screen while the editor is open.
            case R.id.manageLocations:
                activityIntent = new Intent(getBaseContext(),
                        LocationsEditActivity.class);
                launchingSubActivity = true;
                startActivity(activityIntent);
                break;

            // The flag is not set here, so opening settings finishes this activity in onPause.
            case R.id.settings:
                activityIntent = new Intent(getBaseContext(), PreferencesActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Redraws the whole screen for one location. Every field is first reset to a placeholder, then
     * filled. Each value is read in its own try block, so a missing piece leaves only its own
     * field blank or at its default.
     */
    final void showWeather(int location) {
        LocationData data;
        WeatherForecast weather;
        try {
            // -1 (nothing selected yet) is shown as the first location. An index with no entry
            // makes the lookup throw, and the method returns without touching any view.
            if (location == -1) {
                location = 0;
            }

            data = MyLocation.locations.getLocation(location);
            weather = MyLocation.locations.getLocation(location).weatherData;
        } catch (final Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            RelativeLayout mainLayout = findViewById(R.id.mainLayout);
            TextView fccLocation = findViewById(R.id.fccLocation);
            ImageView fccIcon = findViewById(R.id.fccIcon);
            TextView fccCondition = findViewById(R.id.fccCondition);
            TextView fccDate = findViewById(R.id.fccDate);
            TextView fccSunrise = findViewById(R.id.fccSunrise);
            TextView fccSunset = findViewById(R.id.fccSunset);
            TextView fccWind = findViewById(R.id.fccWind);
            TextView fccHumidity = findViewById(R.id.fccHumidity);
            TextView fccWeatherTemp = findViewById(R.id.fccTemperature);
            TextView fccHi = findViewById(R.id.fccHi);
            TextView fccLo = findViewById(R.id.fccLo);
            TextView fccLastUpdate = findViewById(R.id.fccLastUpdate);
            TextView fccLocalTime = findViewById(R.id.fccLocalTime);

            // The theme number shifts each base color id: the color shown is the resource whose id
            // is the base id plus the theme, so the per-theme colors must have adjacent ids in
            // that order. Theme 1 replaces the plain background with an image chosen for the
            // current condition.
            int forecastTheme = getForecastTheme();

            if (forecastTheme == 1) {
                WeatherStrings.WeatherCondition condition = weather.getCurrent().condition;
                mainLayout.setBackgroundResource(AppHolder.getAppInterface().getConditionBackground(condition));
            } else {
                mainLayout.setBackgroundColor(getResources().getColor(R.color.fcBackgroundColor1 + forecastTheme));
            }
            fccLocation.setTextColor(getResources().getColor(R.color.fcTitleColor1 + forecastTheme));
            fccCondition.setTextColor(getResources().getColor(R.color.fcCurrentWeatherTextColor1 + forecastTheme));
            fccDate.setTextColor(getResources().getColor(R.color.fcLastUpdateColor1 + forecastTheme));
            fccSunrise.setTextColor(getResources().getColor(R.color.fcComponentsColor1 + forecastTheme));
            fccSunset.setTextColor(getResources().getColor(R.color.fcComponentsColor1 + forecastTheme));
            fccWind.setTextColor(getResources().getColor(R.color.fcComponentsColor1 + forecastTheme));
            fccHumidity.setTextColor(getResources().getColor(R.color.fcComponentsColor1 + forecastTheme));
            fccWeatherTemp.setTextColor(getResources().getColor(R.color.fcTemperatureTextColor1 + forecastTheme));
            fccHi.setTextColor(getResources().getColor(R.color.fcHiLoTextColor1 + forecastTheme));
            fccLo.setTextColor(getResources().getColor(R.color.fcHiLoTextColor1 + forecastTheme));
            fccLastUpdate.setTextColor(getResources().getColor(R.color.fcValuesColor1 + forecastTheme));
            fccLocalTime.setTextColor(getResources().getColor(R.color.fcLastUpdateColor1 + forecastTheme));

            // Placeholders: a "not available" icon, the "no weather data yet" text and empty
            // fields. These stay on screen when the current conditions cannot be read.
            fccIcon.setImageResource(R.drawable.wi_na_02);
            fccCondition.setText(R.string.msg_no_weather_data_yet);
            fccSunrise.setText("");
            fccSunset.setText("");
            fccWind.setText("");
            fccHumidity.setText("");
            fccWeatherTemp.setText("");
            fccHi.setText("");
            fccLo.setText("");
            fccLastUpdate.setText("");
            fccLocalTime.setText("");

            fccLocation.setText(data.locationName);

            // Defaults in case a read fails: humidity is the R.string.na text, and the
            // temperatures are 0. The casts below truncate, so 21.7 shows as 21.
            String humidity = getResources().getString(R.string.na);
            int temp = 0, hi = 0, lo = 0;
            String wind = weather.getCurrent().windText;

            try {
                // The wind text is converted to km/h or mph depending on useMetricSystem. If the
                // conversion throws, the raw provider text is kept.
                wind = WeatherUtilities.formatWindSpeed(wind, AppGlobals.preferences.getBoolean("useMetricSystem", false) ? UnitTypes.WindSpeedUnit.kmph : UnitTypes.WindSpeedUnit.mph);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                humidity = weather.getCurrent().humidity;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                temp = (int) weather.getCurrent().temperature;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                hi = (int) weather.getFirstHour().maxTemp;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                lo = (int) weather.getFirstHour().minTemp;
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                if (AppGlobals.preferences.getBoolean("display24HourTime", false)) {
                    timeFormat = "HH:mm";
                } else {
                    timeFormat = "h:mm a";
                }
                // Called here because the reset above blanked the local-time line.
                updateLocalTime();

                WeatherStrings.WeatherCondition condition = weather.getCurrent().condition;

                // Day or night comes from the location's own clock against the sunrise and sunset
                // of selectedLocation. The date line below uses the same clock.
                int loc = WeatherForecastActivity.selectedLocation;
                Calendar cal = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(loc).timezone);
                boolean isDay = DateUtils2.isDateInRange(cal, MyLocation.locations.getLocation(loc).weatherData.getCurrent().sunrise, MyLocation.locations.getLocation(loc).weatherData.getCurrent().sunset);
                fccIcon.setImageResource(ConditionUtils.getIconCode(condition, isDay));
                fccCondition.setText(weather.getCurrent().conditionText);

                // Month, day and weekday come from the location's zoned calendar, so across
                // midnight the date can differ from the device's date.
                int dayOfMonth = cal.get(Calendar.DATE);
                int month = cal.get(Calendar.MONTH);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                String unitId = AppGlobals.preferences.getBoolean("useCelsius", false) ? "C" : "F";
                String dayString = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_LONG);
                String monthString = DateUtils.getMonthString(month, DateUtils.LENGTH_LONG);
                fccDate.setText(dayString + ", " + monthString + " " + dayOfMonth);

                fccSunrise.setText(String.format(getResources().getString(R.string.sunrise),
                        DateFormatter.formatDate(weather.getCurrent().sunrise, timeFormat)));
                fccSunset.setText(String.format(getResources().getString(R.string.sunset),
                        DateFormatter.formatDate(weather.getCurrent().sunset, timeFormat)));

                try {
                    // If humidity parses as an integer both lines get labels, for example
                    // "Humidity: 65%" and "Wind: 12 km/h". If it does not, such as the na text,
                    // both lines fall back to the raw values without labels.
                    fccHumidity.setText("Humidity: " + Integer.parseInt(humidity) + "%");
                    fccWind.setText("Wind: " + wind);
                } catch (Exception e) {
                    fccHumidity.setText(humidity);
                    fccWind.setText(wind);
                }
                // Only the current temperature carries the unit letter, C or F from useCelsius.
                // The high and low get just the degree sign.
                fccWeatherTemp.setText(TemperatureConverter.convertTemperature(temp) + "\u00B0" + unitId);
                fccHi.setText(TemperatureConverter.convertTemperature(hi) + "\u00B0");
                fccLo.setText(TemperatureConverter.convertTemperature(lo) + "\u00B0");

                // Shows how long ago the data was fetched, based on the stored update time in
                // milliseconds.
                fccLastUpdate.setText(AppUtils.getTimeSinceUpdate(this, weather.getUpdateTime().getTimeInMillis()));
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            data = MyLocation.locations.getLocation(location);
            // Forecast entries 1 to 4 fill the four slots 0 to 3. Entry 0 is not shown in these
            // slots; the high and low above come from getFirstHour.
            showForecastDay(MyLocation.locations.getLocation(location).weatherData.getHour(1), R.id.fcIcon0, R.id.fcDay0, R.id.fcHiLo0, R.id.fcCondition0);
            data = MyLocation.locations.getLocation(location);
            showForecastDay(MyLocation.locations.getLocation(location).weatherData.getHour(2), R.id.fcIcon1, R.id.fcDay1, R.id.fcHiLo1, R.id.fcCondition1);
            data = MyLocation.locations.getLocation(location);
            showForecastDay(MyLocation.locations.getLocation(location).weatherData.getHour(3), R.id.fcIcon2, R.id.fcDay2, R.id.fcHiLo2, R.id.fcCondition2);
            data = MyLocation.locations.getLocation(location);
            showForecastDay(MyLocation.locations.getLocation(location).weatherData.getHour(4), R.id.fcIcon3, R.id.fcDay3, R.id.fcHiLo3, R.id.fcCondition3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getForecastTheme() {
        return Integer.parseInt(AppGlobals.preferences.getString("weatherForecastTheme", "0"));
    }

    /**
     * Fills one forecast slot from the given entry using the four view ids passed in, with the
     * text colors of the current theme.
     */
    private void showForecastDay(ForecastDay day, int iconViewId, int dayViewId, int hiLoViewId, int conditionViewId) {
        try {
            ImageView fcIcon = findViewById(iconViewId);
            TextView fccCondition = findViewById(conditionViewId);
            TextView fccDay = findViewById(dayViewId);
            TextView fccHiLo = findViewById(hiLoViewId);

            int forecastTheme = getForecastTheme();
            fccCondition.setTextColor(getResources().getColor(R.color.fcCurrentWeatherTextColor1 + forecastTheme));
            fccDay.setTextColor(getResources().getColor(R.color.fcDayTextColor1 + forecastTheme));
            fccHiLo.setTextColor(getResources().getColor(R.color.fcHiLoTextColor1 + forecastTheme));

            // The slot is blanked first, with a transparent icon and empty text, so it stays empty
            // when the entry has no condition.
            fcIcon.setImageResource(R.drawable.trans);
            fccCondition.setText("");
            fccDay.setText("");
            fccHiLo.setText("");

            if (day.condition != null) {
                // The night variant of the icon is always chosen here, since false is passed for
                // the day flag.
                fcIcon.setImageResource(ConditionUtils.getIconCode(day.condition, false));
                fccCondition.setText(day.symbolName);
                fccDay.setText(day.dayLabel.toUpperCase());
                // Shows the high before the low, for example "25°/14°", each converted by
                // TemperatureConverter.
                fccHiLo.setText(TemperatureConverter.convertTemperature((int) day.maxTemp) + "\u00B0/" + TemperatureConverter.convertTemperature((int) day.minTemp) + "\u00B0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps around: index 0 with step=-1 goes to the last entry, and the last entry with +1 goes to
     * 0. With exactly one location it does nothing. A negative step plays slide_left and a positive
     * step plays slide_right.
     */
    private void switchLocation(int step) {
        if (MyLocation.locations.getCount() == 1) return;
        int index = selectedLocation;
        index += step;
        if (index < 0) index = MyLocation.locations.getCount() - 1;
        if (index > MyLocation.locations.getCount() - 1) index = 0;

        Animation slide;
        if (step < 0) {
            slide = AnimationUtils.loadAnimation(this, R.anim.slide_left);
            findViewById(R.id.mainLayout).startAnimation(slide);
        } else {
            slide = AnimationUtils.loadAnimation(this, R.anim.slide_right);
            findViewById(R.id.mainLayout).startAnimation(slide);
        }

        if (index < 0) index = 0;
        if (index >= MyLocation.locations.getCount()) index = MyLocation.locations.getCount() - 1;

        // The static index is updated before the redraw, so later ticks, callbacks and menu
        // refreshes all follow the location now on screen.
        selectedLocation = index;

        showWeather(selectedLocation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK is taken to mean that a location was added to the end of the list. For
        // example, with six entries index 5 is shown, and a refresh with the progress dialog is
        // then requested for it.
        switch (resultCode) {
            case RESULT_OK:
                // we've added a new location.
                // show the forecast from the last location (new location)
                selectedLocation = MyLocation.locations.getCount() - 1;
                showWeather(selectedLocation);
                // refresh the weather forecast
                refreshWeather(true);
                break;
        }
    }

    /**
     * Requests data for selectedLocation. When offline it only shows a toast and leaves updating
     * false. Only Resources.NotFoundException is caught here; other exceptions reach the caller.
     */
    private void refreshWeather(boolean showProgress) {
        try {
            if (!NetworkUtils.isNetworkConnected(this)) {
                AppUtils.showToast(this,
                        getResources().getString(R.string.msg_unable_to_update_weather));
            } else {
                if (showProgress) {
                    // Any dialog still open is dismissed first, so the static field holds only one
                    // dialog at a time.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = ProgressDialog.show(WeatherForecastActivity.this,
                            getResources().getString(R.string.msg_updating_weather),
                            getResources().getString(R.string.msg_please_wait));
                }
                // Set before the request so that weatherListener can tell this result comes from a
                // refresh and may play the sound.
                updating = true;
                WeatherUtilities.requestWeatherData(this.weatherListener, selectedLocation, "WeatherForecastActivity");
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.locationLayout:
            case R.id.imgSelectLocation:
                try {
                    AlertDialog.Builder builder;
                    AlertDialog alert;

                    // Builds the picker list with an "add new location" row first, then every
                    // location name in list order. Each location therefore sits one row below its
                    // index.
                    final ListView list = new ListView(this);
                    ArrayList<String> listItems = new ArrayList<String>();
                    listItems.add(getResources().getString(R.string.addNewLocation));
                    for (int i = 0; i < MyLocation.locations.getCount(); i++) {
                        listItems.add(MyLocation.locations.getLocation(i).locationName);
                    }

                    String[] items = new String[listItems.size()];
                    items = listItems.toArray(items);
                    int layoutViewResourceId = R.layout.location_list_item;
                    list.setAdapter(new ArrayAdapter<>(this, layoutViewResourceId, items));

                    WindowManager.LayoutParams alertLocation = new WindowManager.LayoutParams();

                    // add a new alert dialog for the location list
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.myLocationsListTitle));
                    builder.setView(list);
                    alert = builder.create();

                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public final void onItemClick(final AdapterView<?> parent,
                                                      final View v, final int position, final long id) {
                            // Row 0 opens the location picker for a result, and onActivityResult
                            // then shows the new last entry. Any other row maps to index position
                            // - 1, so row 3 selects location 2.
                            if (position == 0) {
                                // add a new location
                                alert.dismiss();

                                Intent in = new Intent(getBaseContext(), SelectLocationActivity.class);
                                in.putExtra("p_add_to_ml", "1");

                                launchingSubActivity = true;
                                startActivityForResult(in, 0);
                            } else {
                                int loc = position - 1;
                                selectedLocation = loc;
                                showWeather(loc);
                                alert.dismiss();
                            }
                        }
                    });

                    alertLocation.copyFrom(alert.getWindow().getAttributes());
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The arrows step through the list with wrap-around, like the swipes.
            case R.id.imgPrevious:
                switchLocation(-1);
                break;
            case R.id.imgNext:
                switchLocation(1);
                break;
            // Tapping the reload button or a weather icon forces a refresh with the progress
            // dialog.
            case R.id.fccIcon:
            case R.id.btnReload:
            case R.id.fcIcon0:
            case R.id.fcIcon1:
            case R.id.fcIcon2:
            case R.id.fcIcon3:
                refreshWeather(true);
                break;
        }
    }

    /**
     * Handles the reload-locations broadcast while the activity is resumed: it jumps back to
     * location 0 and redraws. Errors are logged, and the current screen is left as it was.
     */
    private final class ReloadReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("com.zalrotra.worldclockweather.RELOAD_LOCATIONS")) {
                    // The index is reset because the list may have changed size, and index 0 is
                    // the one position that exists whenever the list is not empty.
                    selectedLocation = 0;
                    try {
                        MyLocation.locations.getCount();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    showWeather(selectedLocation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
