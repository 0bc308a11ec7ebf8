/*
 * Keeps a process-wide list of widget ids and saves it through AppGlobals under
 * "widget_manager_data" after every add or remove. isWidgetInstalled asks the platform
 * AppWidgetManager instead of the list.
 */
package com.zalrotra.worldclockweather.helpers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.zalrotra.worldclockweather.AppGlobals;

import java.io.Serializable;
import java.util.ArrayList;

public final class WidgetManager implements Serializable {
    // list of all widgets
    public static ArrayList widgetIds = new ArrayList();

    public static boolean isWidgetInstalled(Context context, int aWidgetId) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A null provider info means the widget host has no widget with this id.
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(aWidgetId);

        if (info == null) {
            return false;
        }
        return true;
    }

    public static void addWidgetId(int aWidgetId) {
        // Duplicates are skipped, so each id appears at most once. The list is saved even when
        // nothing was added.
        if (widgetIds.indexOf(Integer.valueOf(aWidgetId)) < 0)
            widgetIds.add(Integer.valueOf(aWidgetId));

        AppGlobals.saveWidgetList(widgetIds, "widget_manager_data");
    }

    public static void removeWidgetIds(int array[]) {

        for (int aWidgetId : array) {
            // indexOf compares Integer values, and its result is passed to remove(int) as a
            // position. The while loop clears every copy of the id.
            while (widgetIds.indexOf(Integer.valueOf(aWidgetId)) >= 0)
                widgetIds.remove(widgetIds.indexOf(Integer.valueOf(aWidgetId)));
        }

        AppGlobals.saveWidgetList(widgetIds, "widget_manager_data");
    }
}
