/*
 * Tests renaming, removing and reordering locations on the manage screen, and recovering the list
 * after locations.xml is deleted. Each test changes the list through the UI and checks that
 * MyLocation.locations, the screens' rows and a placed widget agree. It checks again after
 * restart() and ClockService creation. The helpers open the manage screen, add Springfield as a
 * seventh entry and read the stored list back as one string.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditLocationsTest extends LocationScreensTestCase {

    @Test
    public void renameFromTheManageScreenShowsInListsAndWidgetsAndStays() throws Exception {
        useServer("1");
        LocationsEditActivity manage = manage(openForecast().get()).get();
        addSpringfield(manage);
        // Moves Springfield from index 6 to index 5, the row that is renamed below.
        row(manage, 6).findViewById(R.id.btnMoveUp).performClick();
        String fullName = MyLocation.locations.getLocation(5).fullLocationName;

        row(manage, 5).findViewById(R.id.rowLayout).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent started = shadowOf(manage).getNextStartedActivity();
        EditLocationNameActivity rename = Robolectric.buildActivity(EditLocationNameActivity.class, started).setup().get();
        EditText name = (EditText) rename.findViewById(R.id.editLocation);
        // The rename screen opens on the location's full name.
        assertEquals(fullName, name.getText().toString());
        // A single space counts as empty: the toast appears and the screen stays open.
        name.setText(" ");
        rename.findViewById(R.id.btnOk).performClick();
        assertEquals(rename.getString(R.string.msg_location_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        name.setText("Home");
        rename.findViewById(R.id.btnOk).performClick();
        assertTrue(rename.isFinishing());

        // Row l6 of the 4x3 widget is index 5, the renamed location.
        int widget = placeWidget(Widget_4x3.class);
        assertEquals("Home", text(widgetView(widget), R.id.l6_txtLocation));
        assertEquals("Home", text(row(worldTimes(), 5), R.id.l1_txtLocation));

        restart();
        // After the restart, creating ClockService is expected to redraw the widgets, and settle
        // waits for that work to end.
        Robolectric.buildService(ClockService.class).create();
        settle();
        assertEquals("Home", text(widgetView(widget), R.id.l6_txtLocation));
        assertEquals("Home", text(row(worldTimes(), 5), R.id.l1_txtLocation));
    }

    @Test
    public void removeAndMoveKeepTheStoredListTheScreensAndTheWidgetsInStep() throws Exception {
        useServer("1");
        // The widget is placed first, so every later change must reach a widget that already
        // exists.
        int widget = placeWidget(Widget_4x3.class);
        ActivityController<WeatherForecastActivity> forecastScreen = openForecast();
        WeatherForecastActivity forecast = forecastScreen.get();
        // Previous from the first location wraps around to the last one, Madrid.
        forecast.findViewById(R.id.imgPrevious).performClick();
        assertEquals("Madrid, Spain", text(forecast.getWindow().getDecorView(), R.id.fccLocation));
        ActivityController<LocationsEditActivity> manageScreen = manage(forecast);
        LocationsEditActivity manage = manageScreen.get();
        addSpringfield(manage);

        row(manage, 6).findViewById(R.id.btnRemoveLocation).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The removal runs only after the confirm dialog's positive button; the idle runs what the
        // click posted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Copies keyed by full name let the loop below check that each location's ids and offset
        // moved together with its name.
        Map<String, LocationData> before = new HashMap<String, LocationData>();
        for (int i = 0; i < MyLocation.locations.getCount(); i++) {
            before.put(MyLocation.locations.getLocation(i).fullLocationName, new LocationData(MyLocation.locations.getLocation(i)));
        }
        row(manage, 1).findViewById(R.id.btnMoveDown).performClick();
        row(manage, 5).findViewById(R.id.btnMoveUp).performClick();
        manageScreen.pause();
        // Starting from New York, Paris, London, Tokyo, Berlin, Madrid: moving row 1 down swaps
        // Paris and London, and moving row 5 up swaps Madrid and Berlin.
        String[] order = {"New York, NY", "London, England, UK", "Paris, France", "Tokyo, Japan", "Madrid, Spain", "Berlin, Germany"};
        assertShown(order, manage, widget);
        for (int i = 0; i < order.length; i++) {
            LocationData now = MyLocation.locations.getLocation(i);
            LocationData was = before.get(now.fullLocationName);
            assertEquals(was.locationSearchId + was.owmCityId + was.timezoneOffset, now.locationSearchId + now.owmCityId + now.timezoneOffset);
        }

        forecastScreen.resume();
        manageScreen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The forecast screen showed Madrid before; on resume it is expected to show New York,
        // index 0 of the new order.
        assertEquals("New York, NY", text(forecast.getWindow().getDecorView(), R.id.fccLocation));

        restart();
        Robolectric.buildService(ClockService.class).create();
        settle();
        // The reordered list must come back into the stored list, a new manage screen and the
        // widget.
        assertShown(order, manage(openForecast().get()).get(), widget);
    }

    @Test
    public void withLocationsXmlGoneARestartBringsTheUsersListBackFromTheBackup() throws Exception {
        useServer("1");
        // Moves Paris below London, the order the backup check later looks for.
        row(manage(openForecast().get()).get(), 1).findViewById(R.id.btnMoveDown).performClick();
        restart();
        openForecast();
        String before = stored();
        // London before Paris, with no "null", means the order held and every location had
        // weather.
        assertTrue(before.indexOf("London") < before.indexOf("Paris") && !before.contains("null"));
        // The file is in the app's "xml" directory; the delete must succeed for the test to mean
        // anything.
        assertTrue(new File(app().getDir("xml", 0), "locations.xml").delete());

        restart();
        // With no network the list cannot be fetched again, so the names, order and conditions
        // must come from the backup.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openForecast();
        assertEquals(before, stored());
    }

    /** Each stored location's name and current weather, in order. */
    private static String stored() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < MyLocation.locations.getCount(); i++) {
            LocationData l = MyLocation.locations.getLocation(i);
            s.append(l.fullLocationName).append(": ").append(l.weatherData == null ? null : l.weatherData.getCurrent().conditionText).append("|");
        }
        return s.toString();
    }

    private static void assertShown(String[] order, LocationsEditActivity manage, int widget) {
        assertEquals(order.length, MyLocation.locations.getCount());
        assertEquals(order.length, manage.getListAdapter().getCount());
        View widgetView = widgetView(widget);
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], MyLocation.locations.getLocation(i).fullLocationName);
            assertEquals(order[i], text(row(manage, i), R.id.txtLocation));
            // Widget rows are looked up by name, e.g. i = 0 gives l1_txtLocation, and each must
            // show the full location name.
            int id = app().getResources().getIdentifier("l" + (i + 1) + "_txtLocation", "id", app().getPackageName());
            assertEquals(order[i], text(widgetView, id));
        }
    }

    /**
     * Taps manage locations in the forecast menu and builds the screen that tap started, brought
     * up to resumed.
     */
    private static ActivityController<LocationsEditActivity> manage(WeatherForecastActivity forecast) {
        shadowOf(forecast).clickMenuItem(R.id.manageLocations);
        return Robolectric.buildActivity(LocationsEditActivity.class, shadowOf(forecast).getNextStartedActivity()).setup();
    }

    /**
     * Adds through the add button and hands the result back as RESULT_OK; after the six seeded
     * locations, Springfield lands at index 6.
     */
    private static void addSpringfield(LocationsEditActivity manage) throws Exception {
        manage.findViewById(R.id.btnAddLocation).performClick();
        Intent started = shadowOf(manage).getNextStartedActivityForResult().intent;
        SelectLocationActivity add = add(started, "Springfield");
        shadowOf(manage).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Springfield", MyLocation.locations.getLocation(6).locationName);
    }

    /**
     * Builds a new world times screen each time, so its rows show the list as it is now.
     */
    private static LocationsActivity worldTimes() {
        return Robolectric.buildActivity(LocationsActivity.class).setup().get();
    }
}
