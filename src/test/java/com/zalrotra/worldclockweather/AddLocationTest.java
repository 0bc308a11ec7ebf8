/*
 * Tests adding locations. A place is chosen in SelectLocationActivity, started for a result from
 * the forecast screen's location dialog or from the world times row menu, and the result is handed
 * back by hand. MyLocation.locations must then hold the place with its weather, and still hold it
 * after restart(). The last test feeds LocationSearch a one-line places file.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.MyLocation;
import com.zalrotra.weather.geo.LocationSearch;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddLocationTest extends LocationScreensTestCase {

    @Test
    public void addNewLocationFromTheForecastListIsSavedFetchedAndShown() throws Exception {
        WeatherForecastActivity forecast = openForecast().get();
        forecast.findViewById(R.id.locationLayout).performClick();
        // Tapping the location opens a dialog list whose first item adds a new location; clicking
        // that item starts SelectLocationActivity for a result.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(forecast.getString(R.string.addNewLocation), list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult started = shadowOf(forecast).getNextStartedActivityForResult();
        SelectLocationActivity add = add(started.intent, "Springfield");
        // Robolectric does not pass results between separately built activities, so the add
        // screen's result is given to the forecast screen here.
        shadowOf(forecast).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Lets the new location's weather fetch finish, so getCurrent below is not read too early.
        settle();

        // The six seeded locations plus Springfield make seven, with the new one last at index 6.
        assertEquals(7, MyLocation.locations.getCount());
        LocationData springfield = MyLocation.locations.getLocation(6);
        assertEquals("Springfield", springfield.city);
        assertNotNull(springfield.weatherData.getCurrent());
        assertEquals(springfield.locationName, text(forecast.getWindow().getDecorView(), R.id.fccLocation));

        restart();
        openForecast();
        assertEquals(7, MyLocation.locations.getCount());
        assertEquals(springfield.fullLocationName, MyLocation.locations.getLocation(6).fullLocationName);

        // opened without the add extra, the pick takes the first entry's place and keeps it over a restart,
        // also with the connection gone by the time OK is pressed
        SelectLocationActivity pick = Robolectric.buildActivity(SelectLocationActivity.class,
                new Intent(app(), SelectLocationActivity.class)).setup().get();
        search(pick, "Sydney");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick.findViewById(R.id.btnOk).performClick();
        // Still seven: without the add extra, the pick replaced index 0 rather than being
        // appended.
        assertEquals(7, MyLocation.locations.getCount());
        assertEquals("Sydney", MyLocation.locations.getLocation(0).city);
        restart();
        openForecast();
        assertEquals(7, MyLocation.locations.getCount());
        assertEquals("Sydney", MyLocation.locations.getLocation(0).city);
    }

    @Test
    public void addFromTheWorldTimesMenuAnswersDuplicateNoMatchAndNoConnection() throws Exception {
        // Chooses weather server 1 before the app first starts.
        useServer("1");
        openForecast();
        LocationsActivity times = Robolectric.buildActivity(LocationsActivity.class).setup().get();

        Intent started = addFromMenu(times);
        SelectLocationActivity add = add(started, "Springfield");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(times).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(7, times.getListAdapter().getCount());
        assertEquals("Springfield", text(row(times, 6), R.id.l1_txtLocation));
        assertNotNull(MyLocation.locations.getLocation(6).weatherData.getCurrent());

        add = add(addFromMenu(times), "Springfield");
        // Springfield is already at index 6, so the second add is refused with a toast and a
        // cancelled result, and the list does not change.
        assertEquals(times.getString(R.string.msg_location_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertEquals(7, MyLocation.locations.getCount());

        // Built directly so that each search outcome can be checked one at a time.
        add = Robolectric.buildActivity(SelectLocationActivity.class, addFromMenu(times)).setup().get();
        search(add, "Atlantis");
        assertEquals(times.getString(R.string.msg_no_matching_locations_found), ShadowToast.getTextOfLatestToast());

        // With no active network, the search shows the no-connection toast and adds nothing.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search(add, "Sydney");
        assertEquals(times.getString(R.string.msg_no_internet_connecton_for_location), ShadowToast.getTextOfLatestToast());
        assertEquals(7, MyLocation.locations.getCount());
    }

    @Test
    public void aPlaceWithoutAStateIsNamedByItsCityAndCountry() throws Exception {
        openForecast();
        // The file's only line leaves the two fields after the country code empty.
        File places = new File("target/places-without-state.txt");
        FileOutputStream out = new FileOutputStream(places);
        out.write("Reykjavik|Iceland|IS|||64.1466|-21.9426|Atlantic/Reykjavik|800|clear sky|2|70|1010|5|90|800/clear sky/-1/3/0\n"
                .getBytes("UTF-8"));
        out.close();
        // The previous standin.places value, defaulting to stubs/places.txt, is restored in
        // finally so later tests search the usual file.
        String before = System.getProperty("standin.places", "stubs/places.txt");
        System.setProperty("standin.places", places.getPath());
        try {
            LocationData found = LocationSearch.findMatchingLocations("Reykjavik", "test").getLocation(0);
            // Without a state, the full name is city and country, and the display name is city and
            // country code.
            assertEquals("Reykjavik, Iceland", found.fullLocationName);
            assertEquals("Reykjavik, IS", found.displayName);
        } finally {
            System.setProperty("standin.places", before);
        }
    }

    /**
     * Long-clicks the first world times row, picks the first menu item and returns the intent the
     * screen then started for a result.
     */
    private static Intent addFromMenu(LocationsActivity times) {
        row(times, 0).findViewById(R.id.l1_Layout).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(times).getNextStartedActivityForResult().intent;
    }
}
