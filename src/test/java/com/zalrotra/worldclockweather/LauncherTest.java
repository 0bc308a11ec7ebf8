/*
 * Runs LauncherActivity twice on one install: the first run opens the help page and finishes,
 * while the second goes through WeatherForecastActivityLauncher to the forecast screen, which then
 * holds six locations.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.zalrotra.location.MyLocation;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestCase {

    @Test
    public void firstLaunchShowsHelpThenTheForecastOfTheFirstCity() throws Exception {
        LauncherActivity first = Robolectric.setupActivity(LauncherActivity.class);
        Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(ViewHtmlActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(first.isFinishing());

        LauncherActivity second = Robolectric.setupActivity(LauncherActivity.class);
        Intent splash = shadowOf(second).getNextStartedActivity();
        assertEquals(WeatherForecastActivityLauncher.class.getName(), splash.getComponent().getClassName());

        WeatherForecastActivityLauncher launcher = Robolectric.buildActivity(
                WeatherForecastActivityLauncher.class, splash).setup().get();
        Intent forecast = null;
        // The splash starts the forecast screen off the test thread, so this polls every 50 ms for
        // up to 60 tries, about 3 s; if nothing starts, forecast stays null and the next line
        // fails.
        for (int i = 0; i < 60 && forecast == null; i++) {
            Thread.sleep(50);
            forecast = shadowOf(launcher).getNextStartedActivity();
        }
        assertEquals(WeatherForecastActivity.class.getName(), forecast.getComponent().getClassName());

        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class, forecast)
                .setup().get();
        assertTrue(!screen.isFinishing());
        // Six locations are loaded once the forecast screen is up.
        assertEquals(6, MyLocation.locations.getCount());
    }
}
