/*
 * Drives the forecast screen through every way of changing city: the next and previous arrows,
 * sideways drags on the window, and the pick list opened from the location area. After each step
 * it checks the heading against the shared MyLocation.locations list. Each check starts from the
 * index the step before left, so the order of the steps matters.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zalrotra.location.MyLocation;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SwitchLocationTest extends LocationScreensTestCase {

    @Test
    public void previousNextASidewaysSwipeAndTheListMoveBetweenLocations() throws Exception {
        WeatherForecastActivity forecast = openForecast().get();
        View screen = forecast.getWindow().getDecorView();
        forecast.findViewById(R.id.imgNext).performClick();
        assertEquals(name(1), text(screen, R.id.fccLocation));
        forecast.findViewById(R.id.imgPrevious).performClick();
        forecast.findViewById(R.id.imgPrevious).performClick();
        // From index 1, two steps back pass 0 and wrap to the last of the six cities, index 5.
        assertEquals(name(5), text(screen, R.id.fccLocation));

        // A right-to-left drag moves forward and wraps from 5 to 0, and the left-to-right drag
        // below steps back to 5.
        swipe(forecast, 400, 100);
        assertEquals(name(0), text(screen, R.id.fccLocation));
        swipe(forecast, 100, 400);
        assertEquals(name(5), text(screen, R.id.fccLocation));

        forecast.findViewById(R.id.locationLayout).performClick();
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Seven rows for six cities, with list position 3 holding city 2, so a row's position is
        // one past its location index.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(name(2), list.getAdapter().getItem(3));
        list.performItemClick(null, 3, 3);
        assertEquals(name(2), text(screen, R.id.fccLocation));
    }

    private static String name(int index) {
        return MyLocation.locations.getLocation(index).locationName;
    }

    /**
     * Sends down, move and up at height 300 over 100 ms, with the move at the midpoint; a drag
     * from 400 to 100 passes through 250.
     */
    private static void swipe(WeatherForecastActivity forecast, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        forecast.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        forecast.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        forecast.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }
}
