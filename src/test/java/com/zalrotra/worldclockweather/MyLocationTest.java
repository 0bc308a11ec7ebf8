/*
 * Tests how a device fix becomes entry 0 of MyLocation.locations and how that entry reaches the
 * widget and the forecast screen. Each test sets the preferences in AppGlobals, turns on location
 * providers in the shadow LocationManager, starts ClockService, feeds fixes, and then ticks or
 * waits with settleOn until entry 0 has the expected name. Times on screen are checked against the
 * place's clock, either before the step or after it, so a minute change partway through cannot
 * fail a check. The last test calls CoarseLocationFinder and the two requesters directly and
 * counts their answers through Fixes.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.zalrotra.location.CoarseLocationFinder;
import com.zalrotra.location.LocationCallback;
import com.zalrotra.location.LocationList;
import com.zalrotra.location.LocationRequester;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.MyLocation;
import com.zalrotra.location.QuickLocationRequester;
import com.zalrotra.stubs.Places;
import com.zalrotra.utilities.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** My location: the device's position names entry 0 and brings its weather. */
public class MyLocationTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow calls on this manager set provider state and fixes for all the code under test.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** A network fix about a kilometre from the place. */
    private static Location near(Places.Place p, long time) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        // Moves the fix 0.01° north and 0.01° west of the stub place, so names come from the
        // server's lookup and not from an exact match of coordinates.
        l.setLatitude(p.lat + 0.01);
        l.setLongitude(p.lon - 0.01);
        l.setAccuracy(50);
        l.setTime(time);
        return l;
    }

    /** The place's wall clock as the app writes it ("h:mm"), when the step began or now. */
    private static void assertShowsClockOf(Places.Place p, String before, String shown) {
        // Takes either clock, since a minute may change during a step; the failure message is the
        // shown text.
        assertTrue(shown, shown.contains(before) || shown.contains(clockOf(p)));
    }

    private static String clockOf(Places.Place p) {
        // Uses the default locale, unlike the Locale.US formats in the widget test.
        SimpleDateFormat f = new SimpleDateFormat("h:mm");
        f.setTimeZone(TimeZone.getTimeZone(p.timeZone));
        return f.format(new Date());
    }

    private void assertFirstWidgetRowShows(Places.Place p, String before) {
        View row = widgetView(1);
        assertTrue(text(row, R.id.l1_txtLocation), text(row, R.id.l1_txtLocation).startsWith(p.name));
        assertShowsClockOf(p, before, text(row, R.id.l1_txtTime));
        assertEquals(p.text, text(row, R.id.l1_txtWeatherCondition));
    }

    /** Runs the app until entry 0 has this name, or for about ten seconds (naming a fix is not counted by settle). */
    private static void settleOn(String name) throws InterruptedException {
        // Up to 40 settle rounds, stopping once the name matches; the settle after the loop still
        // runs, so the views catch up after the rename.
        for (int i = 0; i < 40 && !name.equals(MyLocation.locations.getLocation(0).locationName); i++) {
            settle();
        }
        settle();
    }

    @Test
    public void devicePositionNamesTheFirstEntryAndAMoveRenamesItOnALaterTick() throws Exception {
        Places.Place here = Places.load().byName("Springfield").get(0);
        Places.Place there = Places.load().byName("Oslo").get(0);
        // settings: use my location, ask GPS too; weather updates also off wifi
        AppGlobals.preferences = new PrefsStore(app, "com.zalrotra.worldclockweather");
        AppGlobals.preferences.putBoolean("useMyLocation", true);
        AppGlobals.preferences.putBoolean("useGpsLocation", true);
        AppGlobals.preferences.putBoolean("update_only_on_wifi_available", false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // create() only, with no start command; ticks are sent through this service's context.
        ClockService service = Robolectric.buildService(ClockService.class, placeWidget(Widget_4x1.class, 1)).create().get();
        settle();
        // A tick after create, before any fix is simulated.
        service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        String before = clockOf(here);
        shadowOf(locationManager).simulateLocation(near(here, System.currentTimeMillis()));
        settleOn(here.name);

        assertFirstWidgetRowShows(here, before);
        before = clockOf(here);
        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        settle();
        View forecast = screen.getWindow().getDecorView();
        assertTrue(text(forecast, R.id.fccLocation).startsWith(here.name));
        assertShowsClockOf(here, before, text(forecast, R.id.fccLocalTime));
        assertEquals(here.text, text(forecast, R.id.fccCondition));
        // Entry 0's new name is also saved, under the "restart" key.
        assertEquals(here.name, ManualLocationStore.loadLocations(new LocationList(), "restart").getLocation(0).locationName);

        // the device moves; the system's last known fix is the new place
        shadowOf(locationManager).simulateLocation(near(there, System.currentTimeMillis() + 1000));
        settle();
        // A new fix alone leaves entry 0 as it was; only the next tick renames it.
        assertEquals(here.name, MyLocation.locations.getLocation(0).locationName);
        before = clockOf(there);
        service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settleOn(there.name);
        assertEquals(there.name, MyLocation.locations.getLocation(0).locationName);
        assertFirstWidgetRowShows(there, before);
    }

    @Test
    public void theUseMyLocationBoxInSettingsTurnsTheDevicePositionOnAndOff() throws Exception {
        Places.Place here = Places.load().byName("Springfield").get(0);
        Places.Place there = Places.load().byName("Oslo").get(0);
        // Unlike the other tests, useMyLocation is not set here, so the settings box starts
        // unticked.
        AppGlobals.preferences = new PrefsStore(app, "com.zalrotra.worldclockweather");
        AppGlobals.preferences.putBoolean("update_only_on_wifi_available", false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ClockService service = Robolectric.buildService(ClockService.class, placeWidget(Widget_4x1.class, 1)).create().get();
        settle();
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        // a fresh install: the box is unticked and a fix names nothing
        assertFalse(((CheckBoxPreference) settings.get().findPreference("useMyLocation")).isChecked());
        shadowOf(locationManager).simulateLocation(near(there, System.currentTimeMillis()));
        settleOn(there.name);
        // With the box unticked, even an Oslo fix and about ten seconds of waiting leave entry 0
        // unnamed by it.
        assertNotEquals(there.name, MyLocation.locations.getLocation(0).locationName);

        // Ticking the box, then pausing the settings screen, as a user does when leaving it.
        click(settings.get(), "useMyLocation");
        settings.pause();
        settle();
        service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        String before = clockOf(here);
        // Each fix is given a later time than the one before, so it is the newest fix.
        shadowOf(locationManager).simulateLocation(near(here, System.currentTimeMillis() + 1000));
        settleOn(here.name);
        assertFirstWidgetRowShows(here, before);

        settings.resume();
        click(settings.get(), "useMyLocation");
        settings.pause();
        settle();
        // The Oslo fix comes after the box is unticked again.
        shadowOf(locationManager).simulateLocation(near(there, System.currentTimeMillis() + 2000));
        service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settleOn(there.name);
        // Entry 0 keeps the last name it had from a fix; turning the option off does not rename it
        // from the new fix.
        assertEquals(here.name, MyLocation.locations.getLocation(0).locationName);
    }

    @Test
    public void withUseMyLocationOffThePositionNamesNothing() throws Exception {
        AppGlobals.preferences = new PrefsStore(app, "com.zalrotra.worldclockweather");
        AppGlobals.preferences.putBoolean("useMyLocation", false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Places.Place here = Places.load().byName("Springfield").get(0);

        // Started with no widget and no intent.
        ClockService service = Robolectric.buildService(ClockService.class).create().get();
        settle();
        shadowOf(locationManager).simulateLocation(near(here, System.currentTimeMillis()));
        service.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        // After a fix and a tick, entry 0 is still not named after the device's position.
        assertTrue(!MyLocation.locations.getLocation(0).locationName.equals(here.name));
    }

    @Test
    public void aFreshFusedFixBeatsAnOlderVagueOneAndNamesTheEntryWithTheDevicesZone() throws Exception {
        Places.Place here = Places.load().byName("Springfield").get(0);
        Places.Place there = Places.load().byName("Oslo").get(0);
        TimeZone device = TimeZone.getDefault();
        TimeZone adelaide = TimeZone.getTimeZone("Australia/Adelaide");
        // The expected offset below comes from the device zone, so the zone is set here and
        // restored in finally for later tests.
        TimeZone.setDefault(adelaide);
        try {
            AppGlobals.preferences = new PrefsStore(app, "com.zalrotra.worldclockweather");
            AppGlobals.preferences.putBoolean("useMyLocation", true);
            shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            Robolectric.buildService(ClockService.class).create();
            settle();
            Location old = near(there, System.currentTimeMillis() - 10 * 60 * 1000);
            old.setAccuracy(2000);
            // The older fix, ten minutes old with 2000 m accuracy, is left as the system's last
            // known network fix.
            shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, old);
            Location fresh = near(here, System.currentTimeMillis());
            fresh.setAccuracy(400);
            // The fresh fix, 400 m accuracy, is handed straight to the app's listener, as a fused
            // update would arrive.
            AppGlobals.myLocation.onLocationChanged(fresh);
            settleOn(here.name);
            assertEquals(here.name, MyLocation.locations.getLocation(0).locationName);
            // half an hour past the hour, and an hour more in summer time
            assertEquals(adelaide.inDaylightTime(new Date()) ? "+10:30" : "+09:30", MyLocation.locations.getLocation(0).timezone);
        } finally {
            // Restored even when an assertion fails, so other tests keep the device zone.
            TimeZone.setDefault(device);
        }
    }

    /** The fixes a request hands back. */
    private static final class Fixes extends LocationCallback {
        /**
         * Every answer is kept, so a test can check that a request answered exactly once.
         */
        final List<Location> got = new ArrayList<Location>();

        @Override
        public void onLocation(Location l) {
            got.add(l);
        }
    }

    @Test
    public void aRequestAnswersOnceWithTheRecentCachedFixAndAtOnceWhenTheProvidersGoOff() throws Exception {
        Places.Place here = Places.load().byName("Springfield").get(0);
        Places.Place there = Places.load().byName("Oslo").get(0);
        Robolectric.buildService(ClockService.class).create();
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long now = System.currentTimeMillis();
        Location stale = near(there, now - 60 * 60 * 1000);
        stale.setAccuracy(10);
        // An hour-old GPS fix with 10 m accuracy is the last known one, while a fresh network fix
        // is simulated next.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
        shadowOf(locationManager).simulateLocation(near(here, now));
        // The cutoff is 15 minutes back, and the hour-old GPS fix is older than that, so the
        // finder returns the fresh network fix (here.lat + 0.01) despite its weaker accuracy.
        assertEquals(here.lat + 0.01, new CoarseLocationFinder(app).findLocation(75, now - 15 * 60 * 1000).getLatitude(), 1e-9);

        // with GPS asked for, the cached fix answers after half a second; a later live fix is no second answer
        Fixes quick = new Fixes();
        new QuickLocationRequester().requestLocationNow(app, quick, true);
        // One second, longer than the half second after which the cached fix answers.
        Thread.sleep(1000);
        settle();
        shadowOf(locationManager).simulateLocation(near(there, now + 1000));
        settle();
        // The live Oslo fix after that first answer added no second one.
        assertEquals(1, quick.got.size());

        // the providers turned off while a request waits: it answers at once, not after 30 s
        Fixes request = new Fixes();
        new LocationRequester().requestLocation(app, request);
        // Both providers are turned off after the request has started waiting.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        settle();
        // One answer has come within a settle, without the 30 s wait.
        assertEquals(1, request.got.size());
    }
}
