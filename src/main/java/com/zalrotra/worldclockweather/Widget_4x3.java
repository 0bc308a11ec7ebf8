/*
 * Widget provider that creates the shared preferences store and updater when they are missing. It
 * starts a ClockService for each installed widget id on update and stops the service for each
 * deleted id. onUpdate also schedules the clock alarm, records ids with WidgetManager and redraws
 * all widgets, while onDeleted removes the ids. updateWidget pushes RemoteViews to every instance
 * of this provider through one cached ComponentName.
 */
package com.zalrotra.worldclockweather;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.helpers.WidgetManager;

public class Widget_4x3 extends AppWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        // Each callback creates the globals if they are still null, since a widget broadcast can
        // be the first code to run in the process.
        if (AppGlobals.preferences == null) AppGlobals.preferences = new PrefsStore(context, "com.zalrotra.worldclockweather");
        if (AppGlobals.updater == null) AppGlobals.updater = new WidgetUpdater(context);
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // The alarm is scheduled on every update, before the globals are checked.
        ClockAlarmScheduler.scheduleClockAlarm(context);

        if (AppGlobals.preferences == null) AppGlobals.preferences = new PrefsStore(context, "com.zalrotra.worldclockweather");
        if (AppGlobals.updater == null) AppGlobals.updater = new WidgetUpdater(context);

        Intent intent;
        for (int x=0; x<appWidgetIds.length; x++) {
            // Ids that WidgetManager does not report as installed get no service and are not
            // recorded.
            if (WidgetManager.isWidgetInstalled(context, appWidgetIds[x])) {
                intent = new Intent(context, ClockService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[x]);
                context.startService(intent);
                WidgetManager.addWidgetId(appWidgetIds[x]);
            }
        }
        // Runs once after the loop, whether or not any id passed the check.
        AppGlobals.updater.updateAllWidgets();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
         // stop the services
        Intent intent;
        for (int i=0; i<appWidgetIds.length; i++) {
            intent = new Intent(context, ClockService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            AppUtils.logDebug("Stopping service for id " + appWidgetIds[i]);
            // Extras play no part in matching a service, so each call targets ClockService as a
            // whole. Here the id is used only in the log line.
            context.stopService(intent);
        }
        // remove ids from stored widget ids
        WidgetManager.removeWidgetIds(appWidgetIds);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Created on first use and reused, since it names the same provider on every call.
     */
    private static ComponentName componentName = null;

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, RemoteViews remoteViews) {
        if (componentName == null) {
            componentName = new ComponentName(context, Widget_4x3.class);
        }
        // Given a ComponentName, updateAppWidget applies the views to every instance of this
        // provider at once.
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }
}
