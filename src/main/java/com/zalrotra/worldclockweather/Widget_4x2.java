/*
 * App widget provider for the 4x2 layout, with the same flow as the other widget size. It lazily
 * creates the shared AppGlobals preferences and updater, then starts a ClockService per installed
 * id and registers that id with WidgetManager. Removal stops the services and unregisters the ids.
 * updateWidget sends one RemoteViews to all 4x2 instances.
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

public class Widget_4x2 extends AppWidgetProvider {

	private static ComponentName componentName = null;

	@Override
	public void onEnabled(Context context) {
		// onUpdate also performs this creation, since the process may start without onEnabled
		// having run in it.
		if (AppGlobals.preferences == null) {
			AppGlobals.preferences = new PrefsStore(context, "com.zalrotra.worldclockweather");
		}
		if (AppGlobals.updater == null) {
			AppGlobals.updater = new WidgetUpdater(context);
		}
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)  {
		// Each update broadcast schedules the clock alarm again before anything else.
		ClockAlarmScheduler.scheduleClockAlarm(context);
		if (AppGlobals.preferences == null) {
			AppGlobals.preferences = new PrefsStore(context, "com.zalrotra.worldclockweather");
		}
		if (AppGlobals.updater == null) {
			AppGlobals.updater = new WidgetUpdater(context);
		}
		
		for (int appWidgetId : appWidgetIds) {
			// Ids not reported as installed by WidgetManager are skipped, so they get no service
			// and are not recorded.
			if (WidgetManager.isWidgetInstalled(context, appWidgetId)) {
				Intent intent = new Intent(context, ClockService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				context.startService(intent);
				WidgetManager.addWidgetId(appWidgetId);
			}
		}

		// update all widgets
		AppGlobals.updater.updateAllWidgets();
	} 

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, ClockService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

			AppUtils.logDebug("Stopping service for id " + appWidgetId);
			// The stop intent carries the widget id; after the loop every deleted id is removed
			// from WidgetManager in one call.
			context.stopService(intent);
		}
		WidgetManager.removeWidgetIds(appWidgetIds);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	public static void updateWidget(Context c, AppWidgetManager am, RemoteViews views) {
		// The ComponentName is cached after the first call, and updating by component applies the
		// views to every placed 4x2 widget.
		if (componentName == null) componentName = new ComponentName(c, Widget_4x2.class);
		am.updateAppWidget(Widget_4x2.componentName, views);
	}  
}
