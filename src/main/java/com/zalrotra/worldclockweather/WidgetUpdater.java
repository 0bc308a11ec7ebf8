/*
 * Renders the home-screen clock and weather widgets: updateAllWidgets finds every placed widget of
 * the three provider classes and redraws each through updateWidget. For one widget, updateWidget
 * picks a layout and row count (two, four or six rows) from the provider class and draws the skin
 * background. It then fills each row's time, date, city and weather from the location at the same
 * index in MyLocation.locations, reading display choices from AppGlobals.preferences and colors
 * from AppGlobals.theme. Row taps are wired to ClockService actions, and the finished RemoteViews
 * go to the provider's static updateWidget. The views and provider are held in static fields while
 * one widget is built, and these are cleared after the push.
 */
package com.zalrotra.worldclockweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zalrotra.location.MyLocation;
import com.zalrotra.dates.DateUtils2;
import com.zalrotra.utilities.ResourceUtils;
import com.zalrotra.utilities.TimeZoneUtils;
import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.conditions.ConditionUtils;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.worldclockweather.helpers.AppUtils;
import com.zalrotra.worldclockweather.skinning.themes.ThemeHelper;

import java.util.Calendar;

public final class WidgetUpdater {
	
	/**
	 * One Intent aimed at ClockService, created on first use and shared by all instances;
	 * setClickAction overwrites its action before each PendingIntent is made.
	 */
	private static Intent clickIntent = null;
	/**
	 * The widget being built; updateWidget sets it for each widget and sets it back to null after
	 * the push, so it holds nothing between widgets.
	 */
	private static RemoteViews remoteViews = null;
	private static String providerClassName = null; 
	private static AppWidgetProviderInfo providerInfo = null; 
	private static AppWidgetManager appWidgetManager = null;
	/**
	 * Layout chosen for the current widget; the row-drawing blocks compare it with the 4x2 and 4x3
	 * layouts to decide whether rows three to six exist.
	 */
	private int layoutRes = 0;
	/**
	 * Non-zero while updateAllWidgets is running on this instance; a second call during that time
	 * returns at once.
	 */
	private int updating = 0;
	/**
	 * Hour of the last chime, shared by every instance; starting at -1 means the first top of an
	 * hour that qualifies always chimes.
	 */
	private static int lastBeepHour = -1;

	/**
	 * Used for the widget manager, resources, intents and the chime player.
	 */
	Context context;	
	public WidgetUpdater(Context c) {
		context = c;
		updating = 0;
	}	
	
	/**
	 * Redraws every widget of the 4x1, 4x2 and 4x3 providers, in that order. The ids come from
	 * AppWidgetManager for each provider ComponentName, so a size with no placed widgets yields an
	 * empty array and is skipped.
	 */
	public final void updateAllWidgets() {
		
		if (updating>0) {
			return;
		}
		
		updating = 1;
		try {		
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);	
			int[] appWidgetIds;
			
			appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x1.class));
		    for (int id: appWidgetIds) {
		    	updateWidget(id);
		    }
			
		    appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x2.class));
		    for (int id: appWidgetIds) {
		    	updateWidget(id);
		    }
			
		    appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_4x3.class));
		    for (int id: appWidgetIds) {
		    	updateWidget(id);
		    }
		    
		    updating = 0;
		   	
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}

	
	
	/**
	 * Updates one widget.
	 * @param appWidgetId
	 */
	private void updateWidget(int appWidgetId) {
		
		// Each drawing section below has its own try, so a failure in one part (time, date, city
		// or weather) still lets the other parts be drawn and pushed.
		try {
			
			appWidgetManager = AppWidgetManager.getInstance(context);			
			providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

			// A null info means no provider is bound to this id, so nothing is drawn for it.
			if (providerInfo == null) {
				return;
			}
			
			providerClassName = providerInfo.provider.getClassName();
			
			// build the layout
			int theme = 3;
			// The theme variable is the row-count code, not the skin: 1 for two rows, 2 for four,
			// 3 for six. Any provider other than Widget_4x2 or Widget_4x3 gets the two-row 4x1
			// layout, and every branch replaces both starting values.
			layoutRes = R.layout.main_4x2;
			if (providerClassName.equals(Widget_4x2.class.getName())) {
				theme = 2;
				layoutRes = R.layout.main_4x2;
			} else if (providerClassName.equals(Widget_4x3.class.getName())) {
				theme = 3;
				layoutRes = R.layout.main_4x3;
				AppUtils.logDebug("Using layout 4x3");
			} else {
				theme = 1;
				layoutRes = R.layout.main_4x1;
			}				
			remoteViews = new RemoteViews(context.getPackageName(), layoutRes);
		
			
			
			// draw the widget background
			try {
				// Skins below version 100 are drawable resources in the theme's package, named by
				// the skin name plus a size suffix: a skin named N on a four-row widget loads
				// N_02. Newer skins are PNG files reached through a URI from AppUtils.getSkinUri.
				if (AppGlobals.theme.version < 100) {
					int imageId;
					switch(theme) {
					case 2:
						// layout 4x2
						imageId = ResourceUtils.getDrawableIdFromPackage(context, AppGlobals.theme.name + "_02", AppGlobals.theme.packageName);
						break;
					case 3:
						// layout 4x3
						imageId = ResourceUtils.getDrawableIdFromPackage(context, AppGlobals.theme.name + "_03", AppGlobals.theme.packageName);
						break;
					default:
						imageId = ResourceUtils.getDrawableIdFromPackage(context, AppGlobals.theme.name + "_01", AppGlobals.theme.packageName);
						break;	
					}				
					remoteViews.setImageViewResource(R.id.imgPanelBackground, imageId);
					
					
					// The landscape image comes in two sizes only: the two-row widget takes the
					// _01 name and both larger widgets take the _02 name, each passed through
					// ThemeHelper.toLandscapeName.
					if (theme == 1) {
						imageId = ResourceUtils.getDrawableIdFromPackage(context, ThemeHelper.toLandscapeName(AppGlobals.theme.name + "_01"), AppGlobals.theme.packageName);
					} else {
						imageId = ResourceUtils.getDrawableIdFromPackage(context, ThemeHelper.toLandscapeName(AppGlobals.theme.name + "_02"), AppGlobals.theme.packageName);
					}				
					remoteViews.setImageViewResource(R.id.imgPanelBackgroundLand, imageId);
				} else {
					// RemoteViews supports the following methods:
					// setImageViewBitmap
					// setImageViewResource
					// setImageViewUri
					remoteViews.setImageViewUri(R.id.imgPanelBackground,
							AppUtils.getSkinUri(AppGlobals.theme.name + "_back.png"));

					remoteViews.setImageViewUri(R.id.imgPanelBackgroundLand,
							AppUtils.getSkinUri(AppGlobals.theme.name + "_back_land.png"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// draw the time
			try {
				// Rows 0 and 1 exist in every layout; rows 2 and 3 exist in 4x2 and 4x3, and rows
				// 4 and 5 only in 4x3. The date, city, weather and click sections below follow the
				// same pattern.
				drawTime(remoteViews, R.id.l1_txtTime, R.id.l1_txtAmPm, 0);
				drawTime(remoteViews, R.id.l2_txtTime, R.id.l2_txtAmPm, 1);
				if (layoutRes == R.layout.main_4x2) {
					drawTime(remoteViews, R.id.l3_txtTime, R.id.l3_txtAmPm, 2);
					drawTime(remoteViews, R.id.l4_txtTime, R.id.l4_txtAmPm, 3);
				}
				if (layoutRes == R.layout.main_4x3) {
					drawTime(remoteViews, R.id.l3_txtTime, R.id.l3_txtAmPm, 2);
					drawTime(remoteViews, R.id.l4_txtTime, R.id.l4_txtAmPm, 3);
					drawTime(remoteViews, R.id.l5_txtTime, R.id.l5_txtAmPm, 4);
					drawTime(remoteViews, R.id.l6_txtTime, R.id.l6_txtAmPm, 5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// draw the date
			try {
				drawDate(remoteViews, R.id.l1_txtDate, 0);
				drawDate(remoteViews, R.id.l2_txtDate, 1);
				if (layoutRes == R.layout.main_4x2) {
					drawDate(remoteViews, R.id.l3_txtDate, 2);
					drawDate(remoteViews, R.id.l4_txtDate, 3);
				}
				if (layoutRes == R.layout.main_4x3) {
					drawDate(remoteViews, R.id.l3_txtDate, 2);
					drawDate(remoteViews, R.id.l4_txtDate, 3);
					drawDate(remoteViews, R.id.l5_txtDate, 4);
					drawDate(remoteViews, R.id.l6_txtDate, 5);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	
	
			// draw the city name
			if (AppGlobals.myLocation != null) {			
	 			try {
	 				drawLocation(remoteViews, R.id.l1_txtLocation, 0);
	 				drawLocation(remoteViews, R.id.l2_txtLocation, 1);
	 				if (layoutRes == R.layout.main_4x2) {
	 					drawLocation(remoteViews, R.id.l3_txtLocation, 2);
	 					drawLocation(remoteViews, R.id.l4_txtLocation, 3);
	 				}
	 				if (layoutRes == R.layout.main_4x3) {
	 					drawLocation(remoteViews, R.id.l3_txtLocation, 2);
	 					drawLocation(remoteViews, R.id.l4_txtLocation, 3);
	 					drawLocation(remoteViews, R.id.l5_txtLocation, 4);
	 					drawLocation(remoteViews, R.id.l6_txtLocation, 5);
	 				}
	 			} catch (Exception e) {
	 				e.printStackTrace();
	 			}
			}
			// draw the weather
				try {
	 				// isDaytime is computed first for each row and selects the day or night icon;
	 				// it returns true for a row with no location or no weather.
	 				drawWeather(remoteViews, R.id.l1_txtDegrees, R.id.l1_txtWeatherCondition, R.id.l1_imgWeatherIcon, 0, isDaytime(0));
	 				drawWeather(remoteViews, R.id.l2_txtDegrees, R.id.l2_txtWeatherCondition, R.id.l2_imgWeatherIcon, 1, isDaytime(1));
	 				if (layoutRes == R.layout.main_4x2) {
	 					drawWeather(remoteViews, R.id.l3_txtDegrees, R.id.l3_txtWeatherCondition, R.id.l3_imgWeatherIcon, 2, isDaytime(2));
	 					drawWeather(remoteViews, R.id.l4_txtDegrees, R.id.l4_txtWeatherCondition, R.id.l4_imgWeatherIcon, 3, isDaytime(3));
	 				}
	 				if (layoutRes == R.layout.main_4x3) {
	 					drawWeather(remoteViews, R.id.l3_txtDegrees, R.id.l3_txtWeatherCondition, R.id.l3_imgWeatherIcon, 2, isDaytime(2));
	 					drawWeather(remoteViews, R.id.l4_txtDegrees, R.id.l4_txtWeatherCondition, R.id.l4_imgWeatherIcon, 3, isDaytime(3));
	 					drawWeather(remoteViews, R.id.l5_txtDegrees, R.id.l5_txtWeatherCondition, R.id.l5_imgWeatherIcon, 4, isDaytime(4));
	 					drawWeather(remoteViews, R.id.l6_txtDegrees, R.id.l6_txtWeatherCondition, R.id.l6_imgWeatherIcon, 5, isDaytime(5));
				   	}
	 			} catch (Exception e) {
	 				e.printStackTrace();
	 			}						

			
			/**
			 * 
			 * Setup click actions
			 * 
			 */
			String action;
			// Each row has three tap targets: the left part sends DISPLAY_WORLD_TIMES, the right
			// part CONFIGURE, and the weather icon WEATHER_FORECAST_n, where n is the row's
			// 1-based number.
			action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
			setClickAction(context, remoteViews, R.id.l1_leftLayout, action);
			action = "com.zalrotra.worldclockweather.CONFIGURE";
			setClickAction(context, remoteViews, R.id.l1_rightLayout, action);	
			action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_1";
			setClickAction(context, remoteViews, R.id.l1_weatherIcon, action);
			
			action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
			setClickAction(context, remoteViews, R.id.l2_leftLayout, action);
			action = "com.zalrotra.worldclockweather.CONFIGURE";
			setClickAction(context, remoteViews, R.id.l2_rightLayout, action);	
			action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_2";
			setClickAction(context, remoteViews, R.id.l2_weatherIcon, action);

			if (layoutRes==R.layout.main_4x2) {
				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l3_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l3_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_3";
				setClickAction(context, remoteViews, R.id.l3_weatherIcon, action);
			
				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l4_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l4_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_4";
				setClickAction(context, remoteViews, R.id.l4_weatherIcon, action);
			}
		
			if (layoutRes==R.layout.main_4x3) {
				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l3_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l3_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_3";
				setClickAction(context, remoteViews, R.id.l3_weatherIcon, action);
			
				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l4_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l4_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_4";
				setClickAction(context, remoteViews, R.id.l4_weatherIcon, action);

				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l5_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l5_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_5";
				setClickAction(context, remoteViews, R.id.l5_weatherIcon, action);
			
				action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
				setClickAction(context, remoteViews, R.id.l6_leftLayout, action);
				action = "com.zalrotra.worldclockweather.CONFIGURE";
				setClickAction(context, remoteViews, R.id.l6_rightLayout, action);	
				action = "com.zalrotra.worldclockweather.WEATHER_FORECAST_6";
				setClickAction(context, remoteViews, R.id.l6_weatherIcon, action);
			}
	
	
			// The whole widget also sends DISPLAY_WORLD_TIMES, while the row targets are set on
			// inner views.
			action = "com.zalrotra.worldclockweather.DISPLAY_WORLD_TIMES";
			setClickAction(context, remoteViews, R.id.mainLayout, action);
			
			// push the changes
			RemoteViews views = remoteViews;
			String widgetClass = providerClassName;
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			if (widgetClass.equals(Widget_4x2.class.getName())) {
				Widget_4x2.updateWidget(context, widgetManager, views);
			} else if (widgetClass.equals(Widget_4x3.class.getName())) {
				Widget_4x3.updateWidget(context, widgetManager, views);
			} else if (widgetClass.equals(Widget_4x1.class.getName())) {
				Widget_4x1.updateWidget(context, widgetManager, views);
			}
			
			
			// Cleared so the static fields hold no views or provider between widgets; the manager
			// field is left set, and the next updateWidget call fills all of them again.
			remoteViews = null;
			providerClassName = null; 
			providerInfo = null;
			
			
			// explicitly call garbage collection
			System.gc();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	
	}

	
	/**
	 * Sets a click action on the widget
	 * @param rv
	 * @param objectId
	 * @param action
	 */
	private static void setClickAction(Context context, RemoteViews rv, int objectId, String action) {
		// PendingIntent.getService with request code 0 and no flags returns the existing
		// PendingIntent when an equal Intent was used before. Intent equality includes the action,
		// so there is one PendingIntent per action string, and views with the same action share
		// it.
		if (clickIntent==null) {
			clickIntent = new Intent(context, ClockService.class);
		}
		clickIntent.setAction(action);		
		PendingIntent clickPI = PendingIntent.getService(context, 0, clickIntent, 0);
		rv.setOnClickPendingIntent(objectId, clickPI);
	}
	
	/**
	 * The default is opaque white, Color.WHITE. When default colors are on, the theme text
	 * color wins over the preference.
	 */
	private int getTextColor(String preferenceName) {
		int color = Color.WHITE;

		if (AppGlobals.preferences.getBoolean("useDefaultTextColors", true)) {
			color = AppGlobals.theme.defaultTextColor;
		} else {
			// With default colors off and no stored value for preferenceName, the result falls
			// back to Color.WHITE.
			color = AppGlobals.preferences.getInt(preferenceName, color);
		}
		return color;
	}
	
	/**
	 * Same rule as the one-argument form, except that the default-colors case returns the theme's
	 * time color; defaultColor is only the fallback when the preference has no stored value.
	 */
	private int getTextColor(String preferenceName, int defaultColor) {
		int color = defaultColor;

		if (AppGlobals.preferences.getBoolean("useDefaultTextColors", true)) {
			color = AppGlobals.theme.defaultTimeColor;
		} else {
			color = AppGlobals.preferences.getInt(preferenceName, color);
		}
		return color;
	}
	
	public final String getCityName(int index) {
		// Assumes index names an existing location; drawLocation checks the count before calling.
		return MyLocation.locations.getLocation(index).displayName;
	}

	public final int getWeatherIconResource(int index, boolean isDaytime) {

		WeatherForecast forecast = MyLocation.locations.getLocation(index).weatherData;

		// Returns 0, meaning no icon resource, while the location has no forecast yet.
		if (forecast == null) { return 0; }

		return ConditionUtils.getIconCode(forecast.getCurrent().condition, isDaytime);
	}
	
	public final int getMinute(int currentLocationIndex) {
		// Starts from the device's current time in its own zone, so if the location lookup or
		// zoned calendar throws, the device clock is used instead; getHour, getAmPm and
		// getDateText fall back the same way.
		Calendar calendar = Calendar.getInstance();
		try {
			calendar = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(currentLocationIndex).timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendar.get(Calendar.MINUTE);
	}

	public final int getHour(int currentLocationIndex, boolean display24HourTime) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(currentLocationIndex).timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calendar.HOUR runs from 0 to 11. In 24-hour mode PM adds 12, so 3 PM gives 15 and noon
		// gives 12, while just after midnight stays 0. In 12-hour mode 0 becomes 12, so noon and
		// midnight both read 12.
		int hour = calendar.get(Calendar.HOUR);
		
		if (display24HourTime) {
			if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
				hour = hour + 12;
				if (hour == 24) {
					hour = 12;
				}
			}

		} else {
			if (hour == 0) {
				return 12;
			} else {
				return hour;
			}
		}
		return hour;
	}
	
	private String getAmPm(int currentLocationIndex) {
		// Returns lower-case am unless the location's calendar reports PM.
		String amPm = "am";
		Calendar calendar = Calendar.getInstance();
		try {
			calendar = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(currentLocationIndex).timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
			amPm = "pm";
		}
		return amPm;
	}

	public final String getDateText(int currentLocationIndex) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(currentLocationIndex).timezone);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
	
		String date = "";
		try {					
			// The format choice is stored as a string and parsed here; a value that is not a
			// number throws, the exception is caught, and the method returns the empty string.
			int dateFormat = Integer.parseInt(AppGlobals.preferences.getString("widget_date_format", "0"));
			switch (dateFormat) {
			// Format 1 is day.month.year with a 1-based month: day 5 of month index 2 gives 5.3.
			// followed by the year.
			case 1:
				date = day + ".";
				if (month < 10) { date += toMonthNumber(month) + "."; } 
				else { date += toMonthNumber(month) + "."; }
				date += year;
				break;
			// Format 2 puts the month first: the same day gives 3.5. followed by the year.
			case 2:
				if (month < 10) { date += toMonthNumber(month) + "."; } 
				else { date += toMonthNumber(month) + "."; }
				date += day + ".";
				date += year;
				break;
			// Any other number, including the default 0, gives the short month name for the device
			// locale in upper case, a space and the day, such as MAR 5 in English.
			default :
				date = (DateUtils.getMonthString(month, DateUtils.LENGTH_SHORT)).toUpperCase();
         		date += " " + day;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return date;
	}

	public final String formatTime(int minute, int hour, boolean addZero) {
		// The minute always goes through AppUtils.formatTwoDigits; the hour does so only when
		// addZero is set, and otherwise it is the plain number.
		String hh = String.valueOf(hour);
		String mm;
		if (addZero) {
			hh = AppUtils.formatTwoDigits(hour);
		} 
		
		mm = AppUtils.formatTwoDigits(minute);
		
		return hh + ":" + mm;
	}

	
	private void drawLocation(RemoteViews views, int textViewId, int position) {
		
		String cityName;
	
		
		try {
			// Rows past the last saved location are blanked, so a widget with more rows than
			// locations shows empty rows.
			if (position >= MyLocation.locations.getCount()) {
				// no location info available. Clear the view.
				views.setTextViewText(textViewId, "");
				
			} else {
				
				cityName = getCityName(position);
								
				views.setViewVisibility(textViewId, View.VISIBLE);
				// Same color rule as getTextColor: the theme text color while default colors are
				// on, otherwise the stored locationColor with white as the fallback.
				views.setTextColor(textViewId, ((AppGlobals.preferences.getBoolean("useDefaultTextColors", true)) ? AppGlobals.theme.defaultTextColor : AppGlobals.preferences.getInt("locationColor", Color.WHITE)));
				views.setTextViewText(textViewId, cityName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawWeather(RemoteViews views, int degreesTextViewId, int conditionTextViewId, int conditionImageViewId, int position, boolean isDaytime) {
		
		String temperatureText, conditionText; 

		
		try {

			if (position >= MyLocation.locations.getCount()) {

				// no location info available. Clear the view.
				views.setTextViewText(degreesTextViewId, "");
				views.setTextViewText(conditionTextViewId, "");
				views.setImageViewResource(conditionImageViewId, R.drawable.trans);
				
			} else {
				views.setTextColor(degreesTextViewId, getTextColor("temperatureColor"));
				views.setTextColor(conditionTextViewId, getTextColor("weatherConditionColor"));
				
				// The texts are blanked before the forecast is read. If the location has no
				// weatherData, the next line throws and the catch swallows it, so the row shows an
				// empty temperature and condition, and its icon is left as the layout had it.
				views.setTextViewText(degreesTextViewId, "");
				views.setTextViewText(conditionTextViewId, "");

				conditionText = MyLocation.locations.getLocation(position).weatherData.getCurrent().conditionText;
				
				
				// The temperature is formatted in Celsius only when useCelsius is set, which is
				// false by default.
				temperatureText = WeatherUtilities.formatTemperature(MyLocation.locations.getLocation(position).weatherData.getCurrent().temperature, AppGlobals.preferences.getBoolean("useCelsius", false));

				views.setTextViewText(conditionTextViewId, conditionText);
				views.setTextViewText(degreesTextViewId, temperatureText);
				

				// INVISIBLE keeps the icon's space in the row, so turning icons off does not shift
				// the texts.
				if (AppGlobals.preferences.getBoolean("displayWeatherIconOnWidget", true)) {
					views.setImageViewResource(conditionImageViewId, getWeatherIconResource(position, isDaytime));
					views.setViewVisibility(conditionImageViewId, View.VISIBLE);

				} else {
					views.setViewVisibility(conditionImageViewId, View.INVISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isDaytime(int locationIndex) {
		
		// A row past the last location, or a location with no weather yet, has no sun times;
		// drawWeather clears or skips that row.
		if (locationIndex >= MyLocation.locations.getCount() || MyLocation.locations.getLocation(locationIndex).weatherData == null) {
			return true;
		}
		// The location's own clock against its sunrise and sunset, which are in its time too.
		Calendar localCal = TimeZoneUtils.getZonedCalendar(MyLocation.locations.getLocation(locationIndex).timezone);
		
		Calendar sunrise = MyLocation.locations.getLocation(locationIndex).weatherData.getCurrent().sunrise;
		Calendar sunset = MyLocation.locations.getLocation(locationIndex).weatherData.getCurrent().sunset;
		return DateUtils2.isDateInRange(localCal, sunrise, sunset);
	}
	
	/**
	 * Maps Calendar's 0-based month to the 1-based month number: 0 gives 1 and 10 gives 11, while
	 * every other value, 11 and negatives included, gives 12.
	 */
	private int toMonthNumber(int monthIndex) {
		int monthNumber = 0;
		switch (monthIndex) {
		case 0:
			monthNumber = 1;
			break;
		case 1:
			monthNumber = 2;
			break;
		case 2:
			monthNumber = 3;
			break;
		case 3:
			monthNumber = 4;
			break;
		case 4:
			monthNumber = 5;
			break;
		case 5:
			monthNumber = 6;
			break;
		case 6:
			monthNumber = 7;
			break;
		case 7:
			monthNumber = 8;
			break;
		case 8:
			monthNumber = 9;
			break;
		case 9:
			monthNumber = 10;
			break;
		case 10:
			monthNumber = 11;
			break;
		default:
			monthNumber = 12;
			break;
		}
		return monthNumber;
	}

	/**
	 * Draws one row's clock in that location's zone; a row past the last location gets blank time
	 * and am/pm text.
	 */
	private void drawTime(RemoteViews views,  int minuteTextViewId, int amPmTextViewId, int position) {
		
		int minute, hour, textColor;
		String amPm, timeText;
		boolean displayAmPm, playHourSound;

		AppUtils.logDebug("drawTimeItem, locationIndex = " + position);
		
		try {

			if (position >= MyLocation.locations.getCount()) {

				// no location info available. Clear the view.
				views.setTextViewText(minuteTextViewId, "");
				views.setTextViewText(amPmTextViewId, "");

			} else {

				// 24 hour time mode
				boolean display24HourTime = AppGlobals.preferences.getBoolean("display24HourTime", false);

				minute = getMinute(position);
				hour = getHour(position, display24HourTime);

				displayAmPm = AppGlobals.preferences.getBoolean("displayAmPm", true);
				
				// The chime plays only at minute 0 of the first row's clock, with the preference on
				// and the device not silent. The hour must also differ from lastBeepHour, which is
				// static and shared by every widget and instance. So repeated redraws within the
				// same hour beep once.
				if (minute == 0 && position == 0) {
					playHourSound = AppGlobals.preferences.getBoolean("playHourSound", false);
					if (playHourSound) {
						if (!AppUtils.isSilentMode(context)) {
							if (hour!=lastBeepHour) {
								// Playback runs on a new thread, and the player releases itself
								// when it completes; lastBeepHour is set at once on this thread,
								// before the sound plays.
								new Thread() {
									@Override
									public void run() {
										MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.time_beep);
										mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer mp) {
												mp.release();
											}
										});
										mediaPlayer.start();
									}
								}.start();
								lastBeepHour = hour;
							}
						}
					}
				}
				
				if (AppGlobals.preferences.getBoolean("useDefaultTextColors", true)) {
					views.setTextColor(amPmTextViewId, AppGlobals.theme.defaultTimeColor);
				} else {
					textColor = getTextColor("timeColor", AppGlobals.theme.defaultTimeColor);
					views.setTextColor(amPmTextViewId, textColor);
				}
				
				
				amPm = getAmPm(position);
				
				views.setTextViewText(amPmTextViewId, amPm);
				
				// The am/pm label shows only in 12-hour mode with displayAmPm on; GONE also frees
				// its space in the row.
				if (displayAmPm && !display24HourTime) {
					views.setViewVisibility(amPmTextViewId, View.VISIBLE);
				} else {
					views.setViewVisibility(amPmTextViewId, View.GONE);
				}

				
				// draw the time
				boolean displayZeroPaddedTime = AppGlobals.preferences.getBoolean("zeroPadHour", false);

				// The time and the am/pm label end up in the same color: the theme time color
				// while default colors are on, otherwise the stored timeColor.
				textColor = getTextColor("timeColor", AppGlobals.theme.defaultTimeColor);
				timeText = formatTime(minute, hour, displayZeroPaddedTime);
				
				views.setTextColor(minuteTextViewId, textColor);
				views.setTextViewText(minuteTextViewId, timeText);
				views.setTextColor(amPmTextViewId, textColor);
				views.setTextViewText(amPmTextViewId, amPm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawDate(RemoteViews views, int textViewId, int position) {
		int dateTextColor;
		String dateText;
		
		try {
			if (position >= MyLocation.locations.getCount()) {
				// no location info available. Clear the text area.
				views.setTextViewText(textViewId, "");

			} else {
				
				// The date is hidden first and shown again only when displayDateInfo is on, so
				// turning that preference off removes dates from every filled row.
				views.setViewVisibility(textViewId, View.GONE);
				
				// draw the date
				boolean displayDateInfo = AppGlobals.preferences.getBoolean("displayDateInfo", true);
				if (displayDateInfo) {
					dateTextColor = AppGlobals.theme.defaultDateColor;

					if (AppGlobals.preferences.getBoolean("useDefaultTextColors", true)) {
						dateTextColor = AppGlobals.theme.defaultDateColor;
					} else {
						dateTextColor = AppGlobals.preferences.getInt("dateColor", dateTextColor);
					}

					dateText = getDateText(position);

					views.setTextColor(textViewId, dateTextColor);
					views.setTextViewText(textViewId, dateText);
					views.setViewVisibility(textViewId, View.VISIBLE);
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}			
	

}
