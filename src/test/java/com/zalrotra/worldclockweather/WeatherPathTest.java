/*
 * Checks that OpenWeatherMap weather for the Places cities reaches the forecast screen, the 4x2
 * widget rows and the world-times list, that it survives a restart, and that failures show no
 * wrong weather. The failures covered are an offline reload, a city without data, a broken
 * download and a busy time-zone lookup. Most tests first call open(), which writes the server and
 * unit preferences before building the activity, then settle() so the fetch completes. Expected
 * values are recomputed from the same Places entries and the same OpenWeatherMap XML the app
 * reads, using the helpers at the end. Clock texts are matched against a window of minutes,
 * because time moves while the test runs.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.zalrotra.location.MyLocation;
import com.zalrotra.stubs.Places;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.conditions.ConditionUtils;
import com.zalrotra.weather.forecast.DailyForecast;
import com.zalrotra.weather.forecast.PeriodForecast;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.geo.TimezoneLookup;
import com.zalrotra.weather.geo.TimezoneTask;
import com.zalrotra.weather.parsers.ConditionMapper;
import com.zalrotra.weather.parsers.HourlyForecastHandler;
import com.zalrotra.weather.util.StreamSaver;
import com.zalrotra.worldclockweather.helpers.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

/**
 * Weather from OpenWeatherMap (the stand-in) to the forecast screen, the widget rows and the world-times
 * list, kept over a restart, and the offline reload. The data file lists the six default cities first,
 * in the order the app seeds them.
 */
public class WeatherPathTest extends AppTestCase {

    /**
     * Sixteen points of 22.5° each, starting at north; a bearing of 200° gives round(8.89) = 9,
     * SSW, and 350° gives 16, which %16 turns back into N.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    @Test
    public void forecastScreenShowsTheCitysWeather() throws Exception {
        WeatherForecastActivity screen = open(true);
        settle();
        assertEquals(place(0).text, text(screen, R.id.fccCondition));
        // Taken before the click, so assertNow's window starts no later than the moment the screen
        // works out the local time.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.imgNext).performClick();
        Places.Place p = place(1);
        // Shown temperatures are rounded whole degrees, so 12.5 gives 13.
        int t = (int) Math.round(p.temp);

        assertEquals("Paris, France", text(screen, R.id.fccLocation));
        assertEquals(t + "°C", text(screen, R.id.fccTemperature));
        assertEquals(p.text, text(screen, R.id.fccCondition));
        // Compares the resource id the drawable was made from; icon() picks the day or night
        // variant from that city's sunrise and sunset.
        assertEquals(icon(p), shadowOf(((ImageView) screen.findViewById(R.id.fccIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Humidity: " + p.humidity + "%", text(screen, R.id.fccHumidity));
        DecimalFormat df = new DecimalFormat("#.#");
        // Wind is turned into km/h and rounded to one decimal, then into mph and rounded again: 5
        // m/s gives 18 km/h, then 11.18, shown as "11.2 mph".
        assertEquals("Wind: " + df.format(Double.parseDouble(df.format(p.windMps * 3.6)) / 1.609344) + " mph "
                + COMPASS[(int) Math.round(p.windDeg / 22.5) % 16], text(screen, R.id.fccWind));
        // Sunrise and sunset come from the same current-conditions answer the app read, shown on
        // the city's clock.
        String xml = owmCurrent(p);
        assertEquals(screen.getString(R.string.sunrise, sun(xml, "rise", p)), text(screen, R.id.fccSunrise));
        assertEquals(screen.getString(R.string.sunset, sun(xml, "set", p)), text(screen, R.id.fccSunset));
        // today's high and low: the coming 24 hours' periods, around the current temperature
        int hi = Integer.parseInt(text(screen, R.id.fccHi).replace("°", ""));
        int lo = Integer.parseInt(text(screen, R.id.fccLo).replace("°", ""));
        // The high may pass the daily maxima only up to t+1, and the low fall below the minima
        // only down to t-1; otherwise both stay within today's and tomorrow's extremes, which the
        // coming 24 hours span.
        assertTrue(lo < t && t < hi);
        assertTrue(hi <= Math.max(t + 1, Math.max(p.days.get(0).max, p.days.get(1).max)));
        assertTrue(lo >= Math.min(t - 1, Math.min(p.days.get(0).min, p.days.get(1).min)));
        // Four columns for the days after today; column i shows Places day i+1.
        int[][] slots = {{R.id.fcDay0, R.id.fcHiLo0, R.id.fcCondition0}, {R.id.fcDay1, R.id.fcHiLo1, R.id.fcCondition1},
                {R.id.fcDay2, R.id.fcHiLo2, R.id.fcCondition2}, {R.id.fcDay3, R.id.fcHiLo3, R.id.fcCondition3}};
        for (int i = 0; i < 4; i++) {
            Places.Day d = p.days.get(i + 1);
            // The day name is taken in the city's own zone, so column 0 is tomorrow there and not
            // on the device.
            assertEquals(at(p, "EEE", System.currentTimeMillis() + (i + 1) * 86400000L).toUpperCase(), text(screen, slots[i][0]));
            // Daily values are truncated, not rounded: 7.9 shows as 7.
            assertEquals((int) d.max + "°/" + (int) d.min + "°", text(screen, slots[i][1]));
            assertEquals(d.text, text(screen, slots[i][2]));
        }
        // Zero minutes, as the fetch has just finished inside settle().
        assertEquals(String.format(screen.getString(R.string.time_since_last_update),
                String.format(screen.getString(R.string.update_minutes), 0)), text(screen, R.id.fccLastUpdate));
        // %s is the city's clock and %z its offset as +HH:MM, which assertNow fills in.
        assertNow(screen.getString(R.string.local_time, "%s") + " (GMT" + "%z)", p, "h:mm", before, text(screen, R.id.fccLocalTime));

        // the menu's refresh ends with its progress dialog closed and the weather shown
        shadowOf(screen).clickMenuItem(R.id.refreshWeather);
        settle();
        // The refresh's dialog must be the latest one and already dismissed, not left showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(p.text, text(screen, R.id.fccCondition));

        // in Fahrenheit, back on New York, on a device whose date is a day off New York's: the date is New York's
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalrotra.worldclockweather", Context.MODE_PRIVATE)
                .edit().putBoolean("useCelsius", false).commit();
        Places.Place ny = place(0);
        TimeZone device = TimeZone.getDefault();
        int nyOffset = TimeZone.getTimeZone(ny.timeZone).getOffset(System.currentTimeMillis());
        // Puts the device 13 hours off New York, backwards before New York's noon and forwards
        // after it, so the device date always differs. At 9:00 there the device reads 20:00 the
        // day before; at 15:00 it reads 4:00 the day after.
        TimeZone.setDefault(new SimpleTimeZone(nyOffset + (Integer.parseInt(at(ny, "H", System.currentTimeMillis())) < 12 ? -13 : 13) * 3600000, "Device"));
        try {
            screen.findViewById(R.id.imgPrevious).performClick();
            assertEquals(at(ny, "EEEE, MMMM d", System.currentTimeMillis()), text(screen, R.id.fccDate));
        } finally {
            // Restores the device zone so later tests and the asserts below are not shifted.
            TimeZone.setDefault(device);
        }
        // Converted from the rounded Celsius value: 8 gives 46.4, shown as 46.
        assertEquals(fahrenheit((int) Math.round(ny.temp)) + "°F", text(screen, R.id.fccTemperature));
        assertEquals(fahrenheit((int) ny.days.get(1).max) + "°/" + fahrenheit((int) ny.days.get(1).min) + "°",
                text(screen, R.id.fcHiLo0));
    }

    @Test
    public void widgetRowsAndWorldTimesShowEachCity() throws Exception {
        // Fahrenheit here, so every widget and list temperature below is converted.
        open(false);
        settle();
        View widget = placeWidget();
        // Row i of the widget shows city i, the first four seeded cities.
        int[][] rows = {
                {R.id.l1_txtTime, R.id.l1_txtDate, R.id.l1_txtDegrees, R.id.l1_txtWeatherCondition, R.id.l1_imgWeatherIcon},
                {R.id.l2_txtTime, R.id.l2_txtDate, R.id.l2_txtDegrees, R.id.l2_txtWeatherCondition, R.id.l2_imgWeatherIcon},
                {R.id.l3_txtTime, R.id.l3_txtDate, R.id.l3_txtDegrees, R.id.l3_txtWeatherCondition, R.id.l3_imgWeatherIcon},
                {R.id.l4_txtTime, R.id.l4_txtDate, R.id.l4_txtDegrees, R.id.l4_txtWeatherCondition, R.id.l4_imgWeatherIcon}};
        // The widget was drawn inside placeWidget, before this line, so the window for its clock
        // starts a minute back.
        long before = System.currentTimeMillis() - 60000;
        for (int i = 0; i < 4; i++) {
            Places.Place p = place(i);
            assertNow("%s", p, "h:mm", before, text(widget, rows[i][0]));
            assertEquals(at(p, "MMM d", System.currentTimeMillis()).toUpperCase(), text(widget, rows[i][1]));
            assertEquals(fahrenheit((int) Math.round(p.temp)) + "°F", text(widget, rows[i][2]));
            assertEquals(p.text, text(widget, rows[i][3]));
            assertEquals(icon(p), shadowOf(((ImageView) widget.findViewById(rows[i][4])).getDrawable()).getCreatedFromResId());
        }

        before = System.currentTimeMillis();
        LocationsActivity worldTimes = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        ListAdapter list = worldTimes.getListAdapter();
        // The six seeded cities.
        assertEquals(6, list.getCount());
        View row = null;
        for (int i = 0; i < 6; i++) {
            Places.Place p = place(i);
            // each row reuses the one before, as the list recycles its rows
            row = list.getView(i, row, worldTimes.getListView());
            assertNow("%s", p, "h:mm", before, text(row, R.id.l1_txtTime));
            // The zone label uses only %z, so the clock pattern does not matter here.
            assertNow("GMT%z", p, "h:mm", before, text(row, R.id.l1_txtTimezone));
            assertEquals(p.text, text(row, R.id.l1_txtWeatherCondition));
            assertEquals(fahrenheit((int) Math.round(p.temp)) + "°F", text(row, R.id.l1_txtDegrees));
            assertEquals(icon(p), shadowOf(((ImageView) row.findViewById(R.id.l1_imgWeatherIcon)).getDrawable()).getCreatedFromResId());
        }

        // a city at half past noon, in 12-hour time with am/pm on, shows pm
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Minutes to add to UTC now to reach 12:30 (750 minutes): at 09:10 UTC that is 200,
        // written "3:20"; at 20:00 UTC it is -450, written "-7:30".
        int toNoon = 750 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
        // The zone is written straight into city 0 as a signed H:MM offset, and the recycled row
        // is drawn again with the new zone.
        MyLocation.locations.getLocation(0).timezone = (toNoon < 0 ? "-" : "") + Math.abs(toNoon) / 60 + ":" + String.format(Locale.US, "%02d", Math.abs(toNoon) % 60);
        AppGlobals.preferences.putBoolean("displayAmPm", true);
        row = list.getView(0, row, worldTimes.getListView());
        // In 12-hour time, half past noon starts with "12:", and a minute passing keeps it there.
        assertTrue(text(row, R.id.l1_txtTime).startsWith("12:"));
        assertEquals("pm", text(row, R.id.l1_txtAmPm));
    }

    @Test
    public void aCityWithoutWeatherYetLeavesTheOtherRowsDrawn() throws Exception {
        open(true);
        settle();
        // New York's weather has not come (just added, or its fetch failed), and none comes now
        offline();
        MyLocation.locations.getLocation(0).weatherData = null;
        // Draws the widget while city 0 has no weather at all.
        View widget = placeWidget();
        // The row for the city without weather stays blank instead of failing the whole widget.
        assertEquals("", text(widget, R.id.l1_txtDegrees));
        for (int i = 1; i < 4; i++) {
            // Widget rows 2 to 4 hold cities 1 to 3, hence index i-1 into the id array.
            assertEquals(place(i).text, text(widget, new int[]{R.id.l2_txtWeatherCondition, R.id.l3_txtWeatherCondition,
                    R.id.l4_txtWeatherCondition}[i - 1]));
        }

        LocationsActivity worldTimes = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        // A null convertView makes the adapter build a new row for the city without weather.
        View newYork = worldTimes.getListAdapter().getView(0, null, worldTimes.getListView());
        assertNotNull(newYork);
        assertEquals("", text(newYork, R.id.l1_txtDegrees));
        // The clock is still shown even though the weather is missing.
        assertTrue(text(newYork, R.id.l1_txtTime).length() > 0);
        assertEquals(place(1).text, text(worldTimes.getListAdapter().getView(1, null, worldTimes.getListView()),
                R.id.l1_txtWeatherCondition));
    }

    @Test
    public void restartGivesBackTheSavedLocationsWithTheirWeather() throws Exception {
        open(true);
        settle();
        freshInstall();
        // With no network, the weather checked below can only come from what the first run stored.
        offline();
        WeatherForecastActivity screen = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        assertEquals(6, MyLocation.locations.getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(place(i).text, MyLocation.locations.getLocation(i).weatherData.getCurrent().conditionText);
            // Checks that the hourly list came back as well as the current conditions: hour 1
            // carries Places day 1's text.
            assertEquals(place(i).days.get(1).text, MyLocation.locations.getLocation(i).weatherData.getHour(1).symbolName);
        }
        assertEquals("New York, NY", text(screen, R.id.fccLocation));
        assertEquals(place(0).text, text(screen, R.id.fccCondition));
        // Still Celsius, as the first open(true) saved that preference.
        assertEquals((int) Math.round(place(0).temp) + "°C", text(screen, R.id.fccTemperature));
    }

    @Test
    public void offlineReloadEndsWithUnableToUpdateWeather() throws Exception {
        // Offline before the screen opens, so even the first fetch fails.
        offline();
        WeatherForecastActivity screen = open(true);
        settle();
        // Clears toasts from the launch, so only the reload's toast is checked.
        ShadowToast.reset();
        screen.findViewById(R.id.btnReload).performClick();
        settle();
        assertEquals(screen.getString(R.string.msg_unable_to_update_weather), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unusualAnswersAndFailedRequestsGiveNoWrongWeather() throws Exception {
        open(true);
        settle();
        // the share of wet periods, also when they are numbered from 0
        WeatherForecast weather = new WeatherForecast();
        weather.getDaily().add(new DailyForecast());
        for (int i = 0; i < 4; i++) {
            PeriodForecast period = new PeriodForecast();
            period.index = i;
            // Only the period numbered 0 is wet, so one of four gives "25"; this counts periods
            // numbered from 0.
            period.precipitation = i == 0 ? "0.5" : "0";
            weather.getFirstDay().periods.add(period);
        }
        WeatherUtilities.computePrecipitationChance(weather);
        assertEquals("25", weather.getCurrent().precipitationChance);

        // the hourly answer read on its own, into a new forecast
        Places.Place paris = place(1);
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setFeature("http://xml.org/sax/features/namespaces", true);
        // Given null, the handler is left to build its own forecast, which getWeatherData returns.
        HourlyForecastHandler hourly = new HourlyForecastHandler(null);
        xr.setContentHandler(hourly);
        xr.parse(new InputSource(new URL("http://pro.openweathermap.org/data/2.5/forecast?mode=xml&units=metric&lat="
                + paris.lat + "&lon=" + paris.lon).openStream()));
        assertTrue(hourly.getWeatherData().getFirstDay().periods.size() > 0);

        // a download that breaks off part way leaves no cache file to be served later
        File saved = new File(AppHelper.getAppDirectory(), "broken.omf_h");
        // Gives 500 '<' bytes and then throws on every read, like a connection that times out part
        // way.
        InputStream breaking = new InputStream() {
            private int sent = 0;

            @Override
            public int read() throws IOException {
                // Post-increment: calls 0 to 499 return data, and the 501st call throws.
                if (sent++ < 500) {
                    return '<';
                }
                throw new SocketTimeoutException("Read timed out");
            }
        };
        // saveStream must report failure and leave no partial file behind.
        assertFalse(StreamSaver.saveStream(breaking, saved.getPath()));
        assertFalse(saved.exists());

        // a lookup that times out, as another one holds the service, gives no time zone, not the last one
        TimezoneLookup lookup = new TimezoneLookup();
        // A free lookup for city 1 gives a zone, so the empty answer below is not for lack of
        // data.
        assertFalse(lookup.getTimezone(RuntimeEnvironment.getApplication(), MyLocation.locations.getLocation(1), "en", "test").isEmpty());
        // While this thread holds TimezoneTask's private static LOCK, read through Robolectric's
        // ReflectionHelpers, the lookup for city 3 cannot take it. It must then time out and
        // return "", not city 1's zone.
        synchronized (ReflectionHelpers.getStaticField(TimezoneTask.class, "LOCK")) {
            assertEquals("", lookup.getTimezone(RuntimeEnvironment.getApplication(), MyLocation.locations.getLocation(3), "en", "test"));
        }
    }

    /** Chooses OpenWeatherMap and the temperature unit in settings, then opens the app's forecast screen. */
    private static WeatherForecastActivity open(boolean celsius) {
        // commit() writes synchronously, so the activity built next reads both settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalrotra.worldclockweather", Context.MODE_PRIVATE)
                .edit().putString("weatherServer", "1").putBoolean("useCelsius", celsius).commit();
        return Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
    }

    /** Places a 4x2 widget; the system then starts the service its provider asked for. */
    private static View placeWidget() throws Exception {
        Robolectric.buildService(ClockService.class, placeWidget(Widget_4x2.class, 1)).create();
        // Lets the service finish its work before the widget's views are read.
        settle();
        return widgetView(1);
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device looks offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static Places.Place place(int i) throws Exception {
        return Places.load().places.get(i);
    }

    private static int fahrenheit(int celsius) {
        // Truncates after converting: 8 gives 46.4, shown as 46; -18 gives -0.4, shown as 0.
        return (int) (celsius * 1.8f + 32f);
    }

    /** The time at millis in the place's zone, in the given pattern. */
    private static String at(Places.Place p, String pattern, long millis) {
        // Locale.US keeps day and month names in English whatever the device locale.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(p.timeZone));
        return f.format(new Date(millis));
    }

    /**
     * The shown text is the format with %s the place's clock (pattern) and %z its offset (+HH:MM), at
     * some instant from since to now.
     */
    private static void assertNow(String format, Places.Place p, String pattern, long since, String actual) {
        // Offset in minutes at the current instant, so daylight saving is included.
        int offset = TimeZone.getTimeZone(p.timeZone).getOffset(System.currentTimeMillis()) / 60000;
        // -300 gives "-05:00" and 330 gives "+05:30".
        String zone = String.format(Locale.US, "%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        String expected = "";
        // Tries each minute from since to a minute past now, stopping at the first match; Math.min
        // caps the instant at now. Starting at 10:00:30 with now at 10:01:10, it tries 10:00 and
        // then 10:01. If nothing matches, the last try is what assertEquals reports.
        for (long t = since; t <= System.currentTimeMillis() + 60000 && !expected.equals(actual); t += 60000) {
            expected = format.replace("%z", zone).replace("%s", at(p, pattern, Math.min(t, System.currentTimeMillis())));
        }
        assertEquals(expected, actual);
    }

    /** The current conditions the stand-in OpenWeatherMap gives for the place. */
    private static String owmCurrent(Places.Place p) throws Exception {
        URL url = new URL("http://pro.openweathermap.org/data/2.5/weather?mode=xml&units=metric&lat=" + p.lat + "&lon=" + p.lon);
        // The "\A" delimiter makes next() return the whole answer as one token.
        Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
        String xml = in.next();
        in.close();
        return xml;
    }

    /** Sunrise or sunset of the answer, as the place's clock shows it. */
    private static String sun(String xml, String which, Places.Place p) throws Exception {
        // The leading space matches the attribute named rise or set on its own, not inside a
        // longer attribute name.
        Matcher m = Pattern.compile(" " + which + "=\"([^\"]+)\"").matcher(xml);
        m.find();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The answer's times are read as UTC and then shown on the city's 12-hour clock.
        return at(p, "h:mm a", utc.parse(m.group(1)).getTime());
    }

    /** The app's icon for the place's condition, by day or night there now. */
    private static int icon(Places.Place p) throws Exception {
        String xml = owmCurrent(p);
        Matcher m = Pattern.compile("<sun rise=\"([^\"]+)\" set=\"([^\"]+)\"").matcher(xml);
        m.find();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Day means now is at or after sunrise and before sunset, from the same answer the app
        // reads.
        boolean day = now >= utc.parse(m.group(1)).getTime() && now < utc.parse(m.group(2)).getTime();
        // Goes through ConditionMapper and ConditionUtils, so the expected id follows the same
        // code-to-icon mapping as the app.
        return ConditionUtils.getIconCode(ConditionMapper.toCondition(p.code), day);
    }
}
