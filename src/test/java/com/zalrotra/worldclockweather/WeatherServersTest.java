/*
 * Checks the forecast screen and widgets against several weather servers, chosen through the
 * weatherServer preference with useServer. Each test builds the forecast screen with default
 * settings and calls settle() so fetches complete. Expected values come from Places and are shown
 * in the app's default Fahrenheit. Other tests cover a server error, where saved answers are aged
 * through their file times to force a refetch, and Weather Underground's city search adding a
 * location. Tests that point the standin.places property at another file always restore it in a
 * finally block.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;
import com.zalrotra.stubs.Places;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.worldclockweather.helpers.AppHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The weather servers Foreca (the default), Weather Underground and Yr, and Weather Underground's
 * city search, against the stand-in.
 */
public class WeatherServersTest extends AppTestCase {

    /** Whole degrees Fahrenheit, as the app shows them by default. */
    private static int fahrenheit(double celsius) {
        // Rounds the Celsius value first, then converts and truncates: 14.4 gives 14, then 57.2,
        // shown as 57.
        return (int) (Math.round(celsius) * 1.8f + 32f);
    }

    /** The forecast screen shows the first city's temperature and humidity and its fourth coming day. */
    private static void assertShows(WeatherForecastActivity screen, Places.Place place) {
        assertEquals(fahrenheit(place.temp) + "°F", text(screen, R.id.fccTemperature));
        assertEquals("Humidity: " + place.humidity + "%", text(screen, R.id.fccHumidity));
        // Day 0 is today, so day 4 is the fourth coming day, shown in the last column, fcHiLo3.
        Places.Day day4 = place.days.get(4);
        assertEquals(fahrenheit(day4.max) + "°/" + fahrenheit(day4.min) + "°", text(screen, R.id.fcHiLo3));
    }

    @Test
    public void newInstallShowsForecaWeatherOnTheForecastScreenAndAWidget() throws Exception {
        Places.Place newYork = Places.load().places.get(0);
        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        settle();
        assertEquals(newYork.text, text(screen, R.id.fccCondition));
        // With the default server, the screen's high is today's daily maximum.
        assertEquals(fahrenheit(newYork.days.get(0).max) + "°", text(screen, R.id.fccHi));
        assertShows(screen, newYork);

        // The service is created for widget 1's intent and then started with flags 0 and start id
        // 1.
        Robolectric.buildService(ClockService.class, placeWidget(Widget_4x1.class, 1)).create().startCommand(0, 1);
        settle();
        View widget = widgetView(1);
        assertEquals(fahrenheit(newYork.temp) + "°F", text(widget, R.id.l1_txtDegrees));
        assertEquals(newYork.text, text(widget, R.id.l1_txtWeatherCondition));
    }

    @Test
    public void aCurrentTemperatureAboveTodaysHighIsShownAsItIs() throws Exception {
        String places = System.getProperty("standin.places", "stubs/places.txt");
        // New York now warmer than the day's forecast high of 10
        String text = new String(Files.readAllBytes(Paths.get(places)), "UTF-8").replace("|broken clouds|8.4|", "|broken clouds|14.4|");
        Files.write(Paths.get("target/warm-places.txt"), text.getBytes("UTF-8"));
        // The app now reads the changed copy; the finally block restores the path.
        System.setProperty("standin.places", "target/warm-places.txt");
        try {
            WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
            settle();
            // Shown as it is, 57°F, even though it is above the day's high.
            assertEquals(fahrenheit(14.4) + "°F", text(screen, R.id.fccTemperature));
        } finally {
            System.setProperty("standin.places", places);
        }
    }

    @Test
    public void choosingWeatherUndergroundThenYrAndReloadingShowsTheSamePlaceFromThatServer() throws Exception {
        Places.Place newYork = Places.load().places.get(0);
        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        settle();
        // Kept so each server's condition text can be told apart from the default's.
        String foreca = text(screen, R.id.fccCondition);

        // "4" is Weather Underground; Reload fetches from it.
        useServer("4");
        screen.findViewById(R.id.btnReload).performClick();
        settle();
        assertShows(screen, newYork);
        // Weather Underground names the condition in its own way ("Broken Clouds")
        String wun = text(screen, R.id.fccCondition);
        assertTrue(wun.equalsIgnoreCase(newYork.text));
        assertNotEquals(foreca, wun);

        useServer("5");
        screen.findViewById(R.id.btnReload).performClick();
        settle();
        assertShows(screen, newYork);
        // Yr gives a weather symbol only, which the app names
        assertNotEquals(wun, text(screen, R.id.fccCondition));
    }

    @Test
    public void aServerErrorOnOpenWeatherMapClosesTheDialogToastsAndKeepsTheWeather() throws Exception {
        // "1" is OpenWeatherMap, whose saved answers are aged below.
        useServer("1");
        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        settle();
        String shown = text(screen, R.id.fccCondition);
        // an hour later the saved answers are too old to be used
        for (File saved : new File(AppHelper.getAppDirectory()).listFiles()) {
            // Moves each saved answer an hour back.
            saved.setLastModified(saved.lastModified() - 3600000);
        }
        String places = System.getProperty("standin.places", "stubs/places.txt");
        // without its data file the stand-in answers every request with HTTP 500
        System.setProperty("standin.places", "target/no-places.txt");
        try {
            // Two rounds: first every answer is too old, then only the hourly one, so the fetch
            // breaks after the current conditions.
            for (int step = 0; step < 2; step++) {
                ShadowToast.reset();
                screen.findViewById(R.id.btnReload).performClick();
                // The progress dialog is already showing before settle() lets the fetch run.
                assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
                settle();
                assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
                assertEquals(screen.getString(R.string.msg_unable_to_update_weather), ShadowToast.getTextOfLatestToast());
                // The weather shown before the failure is kept.
                assertEquals(shown, text(screen, R.id.fccCondition));
                // next, only the hourly answer is too old, so the fetch fails part way through
                for (File saved : new File(AppHelper.getAppDirectory()).listFiles()) {
                    // A time of 0 makes hourly files as old as possible, while the rest count as
                    // fresh.
                    saved.setLastModified(saved.getName().endsWith(".omf_h") ? 0 : System.currentTimeMillis());
                }
            }
        } finally {
            System.setProperty("standin.places", places);
        }
    }

    @Test
    public void withWeatherUndergroundACitySearchListsTheMatchesAndAddsThePickedOneWithItsTime() throws Exception {
        List<Places.Place> matches = Places.load().byName("S");
        // The second match is picked, so a search that only took the first result would fail.
        Places.Place picked = matches.get(1);
        Application app = RuntimeEnvironment.getApplication();
        // Builds the forecast screen once so the seeded cities and their weather exist before the
        // server changes.
        Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        settle();
        useServer("4");

        // The p_add_to_ml extra set to "1" makes the pick add a new city.
        SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class,
                new Intent(app, SelectLocationActivity.class).putExtra("p_add_to_ml", "1")).setup().get();
        ((EditText) select.findViewById(R.id.editLocation)).setText("S");
        select.findViewById(R.id.btnSearch).performClick();
        // the search's progress dialog gives way to the choice dialog
        for (int i = 0; i < 40 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            settle();
        }
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(choices).getItems();
        assertEquals(matches.size(), items.length);
        // Each choice is the city's name followed by ", " and more text.
        assertTrue(items[1].toString().startsWith(picked.name + ", "));

        shadowOf(choices).clickOnItem(1);
        select.findViewById(R.id.btnOk).performClick();
        settle();
        // The new city is appended last.
        LocationData added = MyLocation.locations.getLocation(MyLocation.locations.getCount() - 1);
        assertEquals(picked.name, added.locationName);
        // The saved temperature is the rounded value, with no tolerance.
        assertEquals(Math.round(picked.temp), added.weatherData.getCurrent().temperature, 0);
        // the city's clock runs on its own time
        assertEquals(Calendar.getInstance(TimeZone.getTimeZone(picked.timeZone)).get(Calendar.HOUR_OF_DAY),
                TimeZoneUtils.getZonedCalendar(added.timezone).get(Calendar.HOUR_OF_DAY));
    }
}
