package com.zalrotra.worldclockweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalrotra.location.MyLocation;
import com.zalrotra.stubs.HomeScreenWidgets;
import com.zalrotra.stubs.StandInServer;
import com.zalrotra.utilities.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the stand-in web services and gives each test a freshly installed app
 * (Robolectric keeps the app's static state between tests of one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    /**
     * Resets the statics that survive between tests of one sandbox, so each test starts as on a
     * first launch.
     */
    @Before
    public void freshInstall() throws Exception {
        StandInServer.start();
        AppGlobals.preferences = null;
        AppGlobals.myLocation = null;
        AppGlobals.updater = null;
        AppGlobals.theme = null;
        AppGlobals.appContext = null;
        AppGlobals.minutesSinceUpdate = 100000;
        AppGlobals.appReady = true;
        AppGlobals.screenOff = false;
        AppGlobals.activeRequests = 0;
        MyLocation.locations = null;
        MyLocation.lastLocation = null;
        MyLocation.lastLocationName = "";
        // The private cached system services are cleared so that the next use looks them up again
        // from this test's application, for example a network removed with
        // setActiveNetworkInfo(null).
        ReflectionHelpers.setStaticField(NetworkUtils.class, "connectivityManager", null);
        ReflectionHelpers.setStaticField(ClockAlarmScheduler.class, "alarmManager", null);
        ReflectionHelpers.setStaticField(MyLocation.class, "legacyListener", null);
    }

    /** Lets the weather fetches a test started end within it, so that none lands in the next test. */
    @After
    public void endBackgroundWork() throws InterruptedException {
        settle();
    }

    /** Runs the main looper until the app's background work (weather fetches) has ended. */
    protected static void settle() throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds; if requests never reach zero, the loop
        // simply ends and the test goes on.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // i > 4 means at least six rounds (300 ms) pass before a zero count is trusted, giving
            // newly posted work time to start; the final idle runs whatever the last request
            // posted.
            if (AppGlobals.activeRequests == 0 && i > 4) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /**
     * The home screen binds a widget id to the provider and the system delivers APPWIDGET_UPDATE to it;
     * returns the service intent the provider started, or null.
     */
    protected static Intent placeWidget(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        HomeScreenWidgets.place(provider, id);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** What the home screen shows for the widget. */
    protected static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** Chooses the weather server in settings. */
    protected static void useServer(String id) {
        // commit writes synchronously, so the choice is stored before any screen reads it; the
        // file name must match the app's preferences file.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalrotra.worldclockweather", 0).edit()
                .putString("weatherServer", id).commit();
    }

    /** Taps the row of the preference with this key, as the settings list does. */
    protected static void click(PreferencesActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity with the preference object and then clicked through the
            // list's own onItemClick; the idle lets the dialog or screen that opens be shown.
            if (rows.getItem(i) == settings.findPreference(key)) {
                screen.onItemClick(settings.getListView(), null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
