/*
 * Checks that placing a 4x1 widget before the app is ever opened seeds six locations, in the same
 * order as the first six places loaded from the data file. It then checks that the widget's first
 * two rows show their display names. After restart(), opening the forecast screen must leave the
 * count at six and show the first location's name.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalrotra.location.MyLocation;
import com.zalrotra.stubs.Places;

import org.junit.Test;

public class DefaultCitiesTest extends LocationScreensTestCase {

    @Test
    public void aWidgetPlacedBeforeTheAppIsOpenedSeedsTheSixDefaultCities() throws Exception {
        View widget = widgetView(placeWidget(Widget_4x1.class));
        Places places = Places.load();
        assertEquals(6, MyLocation.locations.getCount());
        // The check is by index, so each seeded city must match the place at the same position,
        // not merely appear somewhere in the list.
        for (int i = 0; i < 6; i++) {
            assertTrue(MyLocation.locations.getLocation(i).fullLocationName.startsWith(places.places.get(i).name));
        }
        assertEquals(MyLocation.locations.getLocation(0).displayName, text(widget, R.id.l1_txtLocation));
        assertEquals(MyLocation.locations.getLocation(1).displayName, text(widget, R.id.l2_txtLocation));

        restart();
        WeatherForecastActivity forecast = openForecast().get();
        assertEquals(6, MyLocation.locations.getCount());
        assertEquals(MyLocation.locations.getLocation(0).locationName, text(forecast.getWindow().getDecorView(), R.id.fccLocation));
    }
}
