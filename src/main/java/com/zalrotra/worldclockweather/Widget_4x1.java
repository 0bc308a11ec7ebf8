/*
 * App widget provider for the 4x1 layout. It makes sure the shared AppGlobals preferences and
 * WidgetUpdater exist, then starts a ClockService for each installed widget id and records that id
 * with WidgetManager. When widgets are removed it stops their services and drops their ids.
 * updateWidget pushes prepared RemoteViews to every 4x1 instance.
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

public class Widget_4x1 extends AppWidgetProvider {

	private static ComponentName componentName = null;
	
	@Override
	public void onEnabled(Context context) {
		// onUpdate repeats this creation because it can run in a process where onEnabled never
		// ran.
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
		// The clock alarm is rescheduled on every update broadcast.
		ClockAlarmScheduler.scheduleClockAlarm(context);
		if (AppGlobals.preferences == null) {
			AppGlobals.preferences = new PrefsStore(context, "com.zalrotra.worldclockweather");
		}
		if (AppGlobals.updater == null) {
			AppGlobals.updater = new WidgetUpdater(context);
		}
		
		for (int appWidgetId : appWidgetIds) {
			// Only ids that WidgetManager reports as installed get a service and are registered.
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
			// Each service is stopped with an intent naming its widget id, and then all the ids
			// are removed together.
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
		// The ComponentName is built once and reused; updateAppWidget with it replaces the views
		// of all 4x1 instances at once.
		if (componentName == null) componentName = new ComponentName(c, Widget_4x1.class);
		am.updateAppWidget(Widget_4x1.componentName, views);
	}  
	
}
