/*
 * Step-by-step helpers for tests of the location screens, built on AppTestCase's settle,
 * placeWidget and freshInstall. openForecast and placeWidget start the app the way the launcher or
 * the home screen does and then let background work end. search and add drive
 * SelectLocationActivity like a user: type, search, take the first offered choice, press OK. row
 * measures and lays out a list so that its row views exist before a test reads them.
 */
package com.zalrotra.worldclockweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetProvider;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps through the location screens the way a user does (test helper). */
abstract class LocationScreensTestCase extends AppTestCase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The forecast screen as the launcher starts it, once its weather fetch has ended. */
    static ActivityController<WeatherForecastActivity> openForecast() throws Exception {
        ActivityController<WeatherForecastActivity> forecast = Robolectric.buildActivity(WeatherForecastActivity.class).setup();
        settle();
        return forecast;
    }

    /** Process death: the app's static state goes, its files and settings stay. */
    void restart() throws Exception {
        // Forwards to the inherited freshInstall; tests use this name when they mean a restart of
        // the app.
        freshInstall();
    }

    /** Types the name on the add screen and searches; a server that offers a choice gets its first row picked. */
    static void search(SelectLocationActivity add, String name) throws Exception {
        ((EditText) add.findViewById(R.id.editLocation)).setText(name);
        // The toast count before searching; any new toast, such as a failed search, ends the wait
        // below.
        int toasts = ShadowToast.shownToastCount();
        add.findViewById(R.id.btnSearch).performClick();
        TextView selected = (TextView) add.findViewById(R.id.textSelectedLocation);
        // Up to 200 rounds of about 50 ms, roughly 10 s, ending early once a place is shown as
        // selected or a toast appears.
        for (int i = 0; i < 200 && selected.getText().length() == 0 && ShadowToast.shownToastCount() == toasts; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog too but has no items, so only a real choice list is
            // clicked.
            if (choice != null && !(choice instanceof ProgressDialog) && choice.isShowing()) {
                shadowOf(choice).clickOnItem(0);
            }
            Thread.sleep(50);
        }
        // One last drain, so the state after the last pick is in the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the add screen the intent starts, finds the place and presses OK; returns the screen's result. */
    static SelectLocationActivity add(Intent started, String name) throws Exception {
        SelectLocationActivity add = Robolectric.buildActivity(SelectLocationActivity.class, started).setup().get();
        search(add, name);
        add.findViewById(R.id.btnOk).performClick();
        // Lets the work started by OK end before the caller checks anything.
        settle();
        return add;
    }

    /** The row views a list screen shows. */
    static View row(ListActivity screen, int position) {
        ListView list = screen.getListView();
        // The exact 480 by 4000 size makes the list build rows on a tall screen, which otherwise
        // has no size in a test.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // getChildAt counts from the first visible row; for example, position 3 with first visible
        // 0 gives child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Places a widget and runs the service it starts, as the system does. */
    static int placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        // Always uses widget id 43, and runs the ClockService start it asks for with start id 1.
        Robolectric.buildService(ClockService.class, placeWidget(provider, 43)).create().startCommand(0, 1);
        settle();
        return 43;
    }
}
