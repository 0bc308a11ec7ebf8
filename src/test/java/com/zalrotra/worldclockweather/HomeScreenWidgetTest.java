/*
 * Drives the three widget providers and ClockService through Robolectric the way a home screen and
 * the system would: each test places a widget, runs the ClockService start that placing asks for,
 * lets the app settle, and reads the drawn widget view row by row. System broadcasts such as time
 * ticks, clock and zone changes, and screen off and on arrive through send, which drains the main
 * looper so the service's redraw is done before any assertion. Expected clock strings are worked
 * out separately from each location's offset. awayFromMinuteEnd keeps a minute change from falling
 * between drawing and checking. tap depends on the service controller that placeAndRun leaves in
 * the clock field.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotra.location.MyLocation;
import com.zalrotra.stubs.Places;
import com.zalrotra.worldclockweather.helpers.WidgetManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** The three home-screen widgets and ClockService, as a home screen and the system run them. */
@Config(shadows = HomeScreenWidgetTest.SystemPendingIntents.class)
public class HomeScreenWidgetTest extends AppTestCase {

    /** As the system: a PendingIntent keeps a copy of the intent it was made from. */
    @Implements(PendingIntent.class)
    public static class SystemPendingIntents extends ShadowPendingIntent {
        /**
         * Replaces only getService, so alarms and click intents that start ClockService are the
         * ones whose saved intent is copied.
         */
        @Implementation
        protected static PendingIntent getService(Context c, int requestCode, Intent intent, int flags) {
            // The copy freezes the component and extras as they were at creation, so a later
            // change to the caller's Intent object cannot alter what getSavedIntent returns in the
            // alarm check.
            return ShadowPendingIntent.getService(c, requestCode, new Intent(intent), flags);
        }
    }

    /**
     * Set before every test; send and tap both go through this application.
     */
    private Application app;
    /**
     * The same preference file the app reads, so a commit here is seen by the service on the next
     * broadcast it receives.
     */
    private SharedPreferences settings;
    /**
     * Left by placeAndRun for tap, which sends each click's intent to this same running service; a
     * test that calls tap must place its widget through placeAndRun first.
     */
    private ServiceController<ClockService> clock;

    /**
     * Runs before each test, so every widget starts with the six default cities and their weather
     * already present.
     */
    @Before
    public void openTheAppFirst() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("com.zalrotra.worldclockweather", Context.MODE_PRIVATE);
        // the forecast screen adds the six default cities and fetches their weather
        Robolectric.buildActivity(WeatherForecastActivity.class).setup().pause().stop().destroy();
        // Waits for the forecast screen's weather fetch to end before any widget is placed.
        settle();
        // The first widget is drawn right after this, so the sleep here protects the first time
        // checks.
        awayFromMinuteEnd();
    }

    private View placeAndRun(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        // startCommand(0, 1) is flags 0 and start id 1; tap later delivers with start id 2 to the
        // same instance.
        clock = Robolectric.buildService(ClockService.class, placeWidget(provider, id)).create().startCommand(0, 1);
        settle();
        return widgetView(id);
    }

    /**
     * Broadcasts go through the app rather than straight to the service, so only receivers the
     * service has registered react.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the queued receivers before returning, so the widget view read next already shows
        // the redraw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Row views are found by resource name; for example, n = 3 and part "txtTime" resolve the id
     * l3_txtTime in the app's package.
     */
    private static View row(View widget, int n, String part) {
        return widget.findViewById(widget.getResources().getIdentifier(
                "l" + n + "_" + part, "id", "com.zalrotra.worldclockweather"));
    }

    private static String text(View widget, int n, String part) {
        return ((TextView) row(widget, n, part)).getText().toString();
    }

    /** Time of location index i as the row should show it. */
    private static String clock(int i, String pattern) {
        // The stored timezone is an offset such as "10:40" or "-3:00", as offset writes it.
        String tz = MyLocation.locations.getLocation(i).timezone;
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // An unsigned offset gets a "+", so "10:40" becomes "GMT+10:40" and "-3:00" becomes
        // "GMT-3:00".
        f.setTimeZone(TimeZone.getTimeZone("GMT" + (tz.matches("[-+].*") ? tz : "+" + tz)));
        return f.format(Calendar.getInstance().getTime());
    }

    private static void awayFromMinuteEnd() throws InterruptedException {
        // Past second 50 the test sleeps 11 s, which always crosses into the next minute, so a
        // render and its check fall in the same minute.
        if (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(11000);
        }
    }

    @Test
    public void placingAWidgetStartsTheClockAndEachRowShowsItsLocation() throws Exception {
        // The returned intent is the ClockService start that placing widget 11 asks for.
        Intent start = placeWidget(Widget_4x3.class, 11);
        assertEquals(11, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(ClockService.class.getName(), start.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The service is rescheduled every 60 000 ms, one minute.
        assertEquals(60 * 1000, alarm.interval);
        // The alarm's PendingIntent must target ClockService; this check relies on the copy
        // SystemPendingIntents keeps.
        assertEquals(ClockService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Robolectric.buildService(ClockService.class, start).create().startCommand(0, 1);
        settle();
        View w = widgetView(11);
        String[] skin = app.getResources().getStringArray(R.array.skin_01);
        // skin_01's entry 3 plus "_03" names the background drawable expected on this widget;
        // entries 5 and 6 below are the hex text colours of time and date.
        assertEquals(app.getResources().getIdentifier(skin[3] + "_03", "drawable", app.getPackageName()),
                shadowOf(((ImageView) w.findViewById(R.id.imgPanelBackground)).getDrawable()).getCreatedFromResId());
        Places places = Places.load();
        for (int n = 1; n <= 6; n++) {
            // Row n shows location n - 1, so the stub places list and the rows share one order.
            Places.Place place = places.places.get(n - 1);
            assertEquals(clock(n - 1, "h:mm"), text(w, n, "txtTime"));
            // The marker comes out lower-case, while the date below is upper-cased.
            assertEquals(clock(n - 1, "a").toLowerCase(Locale.US), text(w, n, "txtAmPm"));
            assertEquals(clock(n - 1, "MMM d").toUpperCase(Locale.US), text(w, n, "txtDate"));
            // startsWith, because the row may add more text after the place name.
            assertTrue(text(w, n, "txtLocation").startsWith(place.name));
            assertEquals(place.text, text(w, n, "txtWeatherCondition"));
            // A whole number of Fahrenheit degrees with an optional minus sign, such as "72°F" or
            // "-4°F".
            assertTrue(text(w, n, "txtDegrees").matches("-?\\d+°F"));
            assertNotNull(((ImageView) row(w, n, "imgWeatherIcon")).getDrawable());
            assertEquals(Color.parseColor("#" + skin[5]), ((TextView) row(w, n, "txtTime")).getCurrentTextColor());
            assertEquals(Color.parseColor("#" + skin[6]), ((TextView) row(w, n, "txtDate")).getCurrentTextColor());
        }
    }

    @Test
    public void clockBroadcastsRedrawTheRowsButWaitWhileTheScreenIsOff() throws Exception {
        View w = placeAndRun(Widget_4x2.class, 12);
        boolean use24 = false;
        String[] clockChanges = {Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        // use24 flips to true, false, then true, so each broadcast is checked against a new format
        // and the loop ends with 24-hour time on.
        for (String action : clockChanges) {
            use24 = !use24;
            settings.edit().putBoolean("display24HourTime", use24).commit();
            send(action);
            // The view is fetched again after each broadcast, since every redraw gives a new view.
            w = widgetView(12);
            assertEquals(clock(1, use24 ? "H:mm" : "h:mm"), text(w, 2, "txtTime"));
            // In 24-hour mode the am/pm label is GONE rather than left empty.
            assertEquals(use24 ? View.GONE : View.VISIBLE, row(w, 2, "txtAmPm").getVisibility());
        }

        // After screen off, the format is set to 12-hour and a tick is sent.
        send(Intent.ACTION_SCREEN_OFF);
        settings.edit().putBoolean("display24HourTime", false).commit();
        send(Intent.ACTION_TIME_TICK);
        // The row still uses the 24-hour format from the last loop pass, so the tick made no
        // redraw while the screen was off.
        assertEquals(clock(1, "H:mm"), text(widgetView(12), 2, "txtTime"));
        send(Intent.ACTION_SCREEN_ON);
        // Screen on alone brings the redraw in the 12-hour format now stored.
        assertEquals(clock(1, "h:mm"), text(widgetView(12), 2, "txtTime"));
    }

    @Test
    public void weatherIsFetchedAgainWhenDueAndUpdatesAreAllowed() throws Exception {
        placeAndRun(Widget_4x1.class, 13);
        // A marker text: only a new fetch replaces it with the stub's condition for that place.
        MyLocation.locations.getLocation(1).weatherData.getCurrent().conditionText = "old";
        // due at once, but only Wi-Fi updates are allowed and the phone is on mobile data
        send(Intent.ACTION_TIME_TICK);
        settle();
        assertEquals("old", text(widgetView(13), 2, "txtWeatherCondition"));

        // With Wi-Fi connected, the same kind of tick now brings new weather.
        onWifi();
        send(Intent.ACTION_TIME_TICK);
        settle();
        assertEquals(Places.load().places.get(1).text, text(widgetView(13), 2, "txtWeatherCondition"));
    }

    private void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void ticksFetchWeatherAgainOnlyOnceTheRefreshPeriodHasPassed() throws Exception {
        // The period is stored as a string of minutes.
        settings.edit().putString("refreshPeriod", "30").commit();
        onWifi();
        placeAndRun(Widget_4x1.class, 17);
        // The first tick on Wi-Fi fetches right away, so the period counts from here.
        send(Intent.ACTION_TIME_TICK);
        settle();
        MyLocation.locations.getLocation(1).weatherData.getCurrent().conditionText = "old";
        // Thirty ticks come within moments of real time, so the check counts ticks, one per
        // minute: ticks 1 to 30 keep the marker and the 31st fetches.
        for (int minute = 1; minute <= 30; minute++) {
            send(Intent.ACTION_TIME_TICK);
        }
        settle();
        assertEquals("old", text(widgetView(17), 2, "txtWeatherCondition"));
        send(Intent.ACTION_TIME_TICK);
        settle();
        assertEquals(Places.load().places.get(1).text, text(widgetView(17), 2, "txtWeatherCondition"));
    }

    @Test
    public void theHourChimesOnceAtMinuteZeroOfTheFirstRowWhenOnAndNotSilent() throws Exception {
        // A one-element array, because the anonymous listener can only change a final variable's
        // contents; the lock below makes the count visible to the test thread.
        final int[] chimes = {0};
        // Returns a default MediaInfo for any data source, so the app's player can be set up
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        // Every MediaPlayer the app creates counts as one chime.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                synchronized (chimes) {
                    chimes[0]++;
                }
            }
        });
        placeAndRun(Widget_4x1.class, 14);
        // Checked again because placing the widget took time; the offsets below must hold for the
        // rest of the minute.
        awayFromMinuteEnd();
        // the first city's clock at midnight, the second's at one o'clock (24 hour clock)
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Minutes until UTC midnight, from 0 to 1439; for example, UTC 13:20 gives 1440 - 780 - 20
        // = 640.
        int toMidnight = (1440 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440;
        // Up to 720 is used as a plus offset, above it as minus: 640 gives "10:40", while UTC
        // 03:00 gives 1260, so 1260 - 1440 = -180, or "-3:00"; either way location 0 reads
        // midnight.
        MyLocation.locations.getLocation(0).timezone = offset(toMidnight > 720 ? toMidnight - 1440 : toMidnight);
        // One hour more than location 0, such as 700 ("11:40") or -120 ("-2:00"), so the second
        // row reads 1:00.
        MyLocation.locations.getLocation(1).timezone = offset(toMidnight > 720 ? toMidnight - 1380 : toMidnight + 60);
        settings.edit().putBoolean("display24HourTime", true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // A tick with the new zones and chimes not yet turned on.
        send(Intent.ACTION_TIME_TICK);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        settings.edit().putBoolean("playHourSound", true).commit();
        // Now chimes are on but the ringer is silent, so this tick must not play.
        send(Intent.ACTION_TIME_TICK);
        // Waits before counting, so a player created late is still seen.
        Thread.sleep(300);
        assertEquals(0, chimes[0]);

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Two ticks in the same minute with sound on: the count of one below shows the hour is
        // chimed once, not on every tick at minute zero.
        send(Intent.ACTION_TIME_TICK);
        send(Intent.ACTION_TIME_TICK);
        Thread.sleep(300);
        View w = widgetView(14);
        // The 24-hour pattern writes midnight as "0:00".
        assertEquals("0:00 1:00", text(w, 1, "txtTime") + " " + text(w, 2, "txtTime"));
        assertEquals(1, chimes[0]);
    }

    private static String offset(int minutes) {
        // Whole minutes become "[-]h:mm"; for example, -180 gives "-3:00" and 640 gives "10:40",
        // and the minus sign is only used for negative values.
        return (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + String.format(Locale.US, "%02d", Math.abs(minutes) % 60);
    }

    @Test
    public void tapsOpenWorldTimesSettingsAndTheForecastOfTheirRow() throws Exception {
        View w = placeAndRun(Widget_4x3.class, 15);
        for (int n = 1; n <= 6; n++) {
            // On every row, the left side opens the world times list and the right side opens
            // settings.
            assertEquals(LocationsActivity.class.getName(), tap(row(w, n, "leftLayout")).getComponent().getClassName());
            assertEquals(PreferencesActivity.class.getName(), tap(row(w, n, "rightLayout")).getComponent().getClassName());
            Intent forecast = tap(row(w, n, "weatherIcon"));
            assertEquals(WeatherForecastActivity.class.getName(), forecast.getComponent().getClassName());
            // The extra holds the zero-based location index, so row n gives n - 1.
            assertEquals(n - 1, forecast.getIntExtra("forecastLocation", -1));
            WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class, forecast).setup().get();
            // The forecast opened from a row names the same place that row shows.
            assertEquals(text(w, n, "txtLocation"), ((TextView) screen.findViewById(R.id.fccLocation)).getText().toString());
        }
        // A tap on the widget outside the rows also opens the world times list.
        assertEquals(LocationsActivity.class.getName(), tap(w.findViewById(R.id.mainLayout)).getComponent().getClassName());
    }

    @Test
    public void inWorldTimesALongPressOnAWeatherIconShowsOnlyTheMenuAndATapOpensTheForecast() throws Exception {
        View w = placeAndRun(Widget_4x1.class, 17);
        // The world times screen is started with the intent that tapping row 1's left side
        // produces.
        LocationsActivity times = Robolectric.buildActivity(LocationsActivity.class, tap(row(w, 1, "leftLayout"))).setup().get();
        // Lets the list make its rows before the icon is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // List child 1 is location index 1; each list row reuses the row layout, so its icon has
        // the id l1_imgWeatherIcon.
        View icon = times.getListView().getChildAt(1).findViewById(R.id.l1_imgWeatherIcon);
        // Held 200 ms past the long-press timeout, so the long press fires.
        press(times, icon, ViewConfiguration.getLongPressTimeout() + 200);
        assertEquals(MyLocation.locations.getLocation(1).locationName, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A long press only shows the menu titled with the location and starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // 50 ms is below the long-press timeout, so the press counts as a tap.
        press(times, icon, 50);
        Intent forecast = shadowOf(app).getNextStartedActivity();
        assertEquals(WeatherForecastActivity.class.getName(), forecast.getComponent().getClassName());
        assertEquals(1, forecast.getIntExtra("forecastLocation", -1));
    }

    /** The finger goes down on the view, is held for ms and lifts. */
    private static void press(LocationsActivity screen, View v, long ms) {
        int[] at = new int[2];
        // Window coordinates, because the touch events below are dispatched to the whole activity.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the paused main looper's clock forward ms, so a long-press callback fires only
        // when ms exceeds the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The lift keeps the first event's down time, so both events form one gesture lasting ms.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user taps a view; its PendingIntent starts ClockService, which opens a screen. */
    private Intent tap(View v) {
        // performClick is true only when the view has a click handler, so a row part without one
        // fails here.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The service intent the click sent goes to the existing service with start id 2; this
        // needs clock from placeAndRun.
        clock.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The screen that handling that intent started, or null if it started none.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void removingAWidgetStopsTheServiceAndForgetsItsId() throws Exception {
        placeAndRun(Widget_4x1.class, 16);
        assertTrue(WidgetManager.widgetIds.contains(16));
        // The provider gets the delete broadcast directly, as the system would send it for widget
        // 16.
        new Widget_4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, Widget_4x1.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 16));
        // Deleting the widget stops ClockService.
        assertEquals(ClockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The id is removed from the static widgetIds set in WidgetManager.
        assertTrue(!WidgetManager.widgetIds.contains(16));
    }
}
