/*
 * Static helpers that fetch, store and format weather data. requestWeatherData keeps the caller's
 * listener in the shared static callback and starts one WeatherFetchTask per location; each task
 * reports to weatherListener, which copies the result into MyLocation.locations, saves the list,
 * and then notifies that callback or broadcasts an intent. getWeatherData sends a load to the
 * provider class that matches the selected enum value. The other methods turn provider strings
 * into display text, such as wind speed, compass points, temperature, wind chill and dew point,
 * using localized unit strings read through AppHolder.
 */
package com.zalrotra.weather;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.ManualLocationStore;
import com.zalrotra.location.MyLocation;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.UnitTypes;
import com.zalrotra.weather.forecast.PeriodForecast;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.geo.TimezoneLookup;
import com.zalrotra.weather.parsers.OwmWeatherProvider;
import com.zalrotra.weather.wunderground.WunWeatherProvider;
import com.zalrotra.weather.yr.YrWeatherProvider;
import com.zalrotra.weather.mapping.ForecaWeatherProvider;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class WeatherUtilities {

    /**
     * Shared listener set by requestWeatherData and read by weatherListener. Each request replaces
     * it, so tasks still running from an earlier request report to the newest listener. When it is
     * null, results are broadcast instead.
     */
    static WeatherUpdateCallback callback = null;

    /**
     * Replaces each N, S, E or W letter with its localized word and appends the words in order, so
     * "nw" becomes the north word followed by the west word. Any other character is dropped, and
     * an input with none of these letters gives an empty string.
     */
    private static String expandCompassDirection(String value) {
        String expanded = "";
        String source = value.toUpperCase().trim();
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == "N".charAt(0)) {
                expanded += AppHolder.getAppInterface().getContext().getResources().getString(R.string.compass_north);
            } else if (source.charAt(i) == "S".charAt(0)) {
                expanded += AppHolder.getAppInterface().getContext().getResources().getString(R.string.compass_south);
            } else if (source.charAt(i) == "E".charAt(0)) {
                expanded += AppHolder.getAppInterface().getContext().getResources().getString(R.string.compass_east);
            } else if (source.charAt(i) == "W".charAt(0)) {
                expanded += AppHolder.getAppInterface().getContext().getResources().getString(R.string.compass_west);
            }
        }
        return expanded;
    }

    /**
     * Maps a bearing to one of 16 compass points in sectors of about 22.5 degrees. A comma decimal
     * separator is accepted and the value is truncated, so "22,5" becomes 22 and gives "NNE". Text
     * that cannot be parsed leaves num at 0. Values below 11, above 349, negative or 360 and over
     * all give "N".
     */
    public static String degreesToCompass(String degrees) {
        String direction;
        degrees = degrees.replace(",", ".");
        int num = 0;
        try {
            double d = Double.parseDouble(degrees);
            num = (int) d;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        direction = "N";
        if (num >= 11 && num <= 349) {
            if (num < 34) {
                direction = "NNE";
            } else if (num < 56) {
                direction = "NE";
            } else if (num < 79) {
                direction = "ENE";
            } else if (num < 101) {
                direction = "E";
            } else if (num < 124) {
                direction = "ESE";
            } else if (num < 146) {
                direction = "SE";
            } else if (num < 169) {
                direction = "SSE";
            } else if (num < 191) {
                direction = "S";
            } else if (num < 214) {
                direction = "SSW";
            } else if (num < 236) {
                direction = "SW";
            } else if (num < 259) {
                direction = "WSW";
            } else if (num < 281) {
                direction = "W";
            } else if (num < 304) {
                direction = "WNW";
            } else if (num < 326) {
                direction = "NW";
            } else if (num <= 349) {
                direction = "NNW";
            }
        }
        return direction;
    }

    /**
     * Values of -1000 or below are treated as "no reading" and give an empty string. Otherwise the
     * value is truncated toward zero rather than rounded. For example, 21.7 in Fahrenheit is
     * 21.7*1.8+32 = 71.06 and gives "71°F", while -3.7 in Celsius gives "-3°C".
     */
    public static String formatTemperature(float temp, boolean celsius) {
        if (temp <= -1000) return "";
        return "" + (celsius ? (int) temp : (int) celsiusToFahrenheit(temp)) + "°" + (celsius ? "C" : "F");
    }

    public static float celsiusToFahrenheit(float temp) {
        return (temp * 1.8f) + 32f;
    }

    /**
     * Returns the location's stored full name field as it is.
     */
    public static String getLocationName(LocationData data) {
        return data.fullLocationName;
    }

    /**
     * Delegates to TimezoneLookup with the language fixed to "en" and logs the call source and the
     * result. It returns whatever string the lookup produces.
     */
    public static String getTimezone(Context ctx, LocationData location, String callSource) {
        TimezoneLookup tm = new TimezoneLookup();

        AppHolder.getAppInterface().logMessage("[wea] >>> ---------------------------------------------------------------");
        AppHolder.getAppInterface().logMessage("[wea] >>> getTimezone [" + location.weatherCode + "], called from " + callSource);

        AppHolder.getAppInterface().logMessage("[wea] Calling GoogleTimezone.getTimezone");

        String tz = tm.getTimezone(ctx, location, "en", callSource);

        AppHolder.getAppInterface().logMessage("[wea] Returning timezone = " + tz);

        return tz;
    }

    /**
     * Dispatches on the provider enum and passes forceRetrieveFromWeb through. A provider not
     * matched here gives null.
     */
    public static WeatherForecast getWeatherData(Context ctx, WeatherProviders.WeatherProvider provider,
                                                 LocationData location, boolean forceRetrieveFromWeb) {
        WeatherForecast data = null;

        if (provider == WeatherProviders.WeatherProvider.FORECA) {
            AppHolder.getAppInterface();
            data = ForecaWeatherProvider.getWeatherData(location, forceRetrieveFromWeb);
        } else if (provider == WeatherProviders.WeatherProvider.OWM) {
            // With OWM, when "my location" is enabled and this location is the first in the list,
            // loadWeatherData is tried first. If it yields nothing, the general getWeatherData
            // call below is used.
            int locIndex = MyLocation.locations.getLocations().indexOf(location);
            if (MyLocation.useMyLocation && locIndex == 0) {
                // current location
                AppHolder.getAppInterface();
                data = OwmWeatherProvider.loadWeatherData(ctx, location, forceRetrieveFromWeb, "getOwmWeatherData");
            }
            if (data == null) {
                AppHolder.getAppInterface();
                data = OwmWeatherProvider.getWeatherData(ctx, location, forceRetrieveFromWeb, "getOwmWeatherData");
            }
        } else if (provider == WeatherProviders.WeatherProvider.WUN) {
            AppHolder.getAppInterface();
            data = WunWeatherProvider.getWeatherData(location, forceRetrieveFromWeb);
        } else if (provider == WeatherProviders.WeatherProvider.YR) {
            int locIndex = MyLocation.locations.getLocations().indexOf(location);
            data = YrWeatherProvider.getWeatherData(ctx, location, forceRetrieveFromWeb, "getYrNoWeatherData");
        }

        return data;
    }

    /*
     * Get formatted strings
     */

    public static String formatWindSpeed(String speed, UnitTypes.WindSpeedUnit unit) {

        String windSpeedString = "";

        try {
            // Localized unit labels are first rewritten to the tokens "kmph" and "mph", and commas
            // become dots, so the loop below can recognize them. For example, "16,1 <km/h label>
            // (NW)" becomes the chunks ["16.1", "kmph", "(NW)"].
            speed = speed.replace(",", ".");
            speed = speed.replace(AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_kmph), "kmph");
            speed = speed.replace(AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_mph), "mph");
            double wkmph = 0;
            double wmph = 0;

            // The split is on single spaces, so the number must be the chunk just before the unit
            // token.
            String[] chunks = speed.split(" ");
            // The "#.#" pattern prints at most one decimal and drops a trailing zero.
            DecimalFormat df = new DecimalFormat("#.#");

            // use the first value that is followed by a "mph" or "kmph" unit
            for (int i = 0; i < chunks.length; i++) {
                if (chunks[i].toLowerCase().equals("mph")) {
                    wmph = Double.parseDouble(chunks[i - 1]);
                    wkmph = wmph * 1.609344;
                    break;
                } else if (chunks[i].toLowerCase().equals("kmph")) {
                    wkmph = Double.parseDouble(chunks[i - 1]);
                    wmph = wkmph / 1.609344;
                    break;
                }
            }

            // Every branch starts from km/h. Continuing the 16.1 km/h example, mph gives
            // 16.1/1.609344 = "10", m/s gives 16.1*0.277778 = "4.5", and knots gives 16.1*0.539957
            // = "8.7".
            switch (unit) {
                case mph:
                    windSpeedString = df.format(wmph) + " " +
                            AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_mph);
                    break;
                default:
                    windSpeedString = df.format(wkmph) + " " +
                            AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_kmph);
                    break;
                case mps:
                    double mps = wkmph * 0.277778;
                    windSpeedString = df.format(mps) + " " +
                            AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_mps);
                    break;
                case knots:
                    double kn = wkmph * 0.539957;
                    windSpeedString = df.format(kn) + " " +
                            AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_knots);
                    break;
                case beaufort:
                    // The Beaufort number comes from upper km/h bounds, each exclusive. For
                    // example, 16.1 is below 21 and so gives force 3, and anything from 120 up
                    // gives 12.
                    int beaufort = 0;
                    if (wkmph < 2) {
                        beaufort = 0;
                    } else if (wkmph < 6) {
                        beaufort = 1;
                    } else if (wkmph < 13) {
                        beaufort = 2;
                    } else if (wkmph < 21) {
                        beaufort = 3;
                    } else if (wkmph < 31) {
                        beaufort = 4;
                    } else if (wkmph < 41) {
                        beaufort = 5;
                    } else if (wkmph < 51) {
                        beaufort = 6;
                    } else if (wkmph < 62) {
                        beaufort = 7;
                    } else if (wkmph < 75) {
                        beaufort = 8;
                    } else if (wkmph < 90) {
                        beaufort = 9;
                    } else if (wkmph < 104) {
                        beaufort = 10;
                    } else if (wkmph < 120) {
                        beaufort = 11;
                    } else {
                        beaufort = 12;
                    }
                    windSpeedString = beaufort + " " +
                            AppHolder.getAppInterface().getContext().getResources().getString(R.string.unit_beaufort);
                    break;

            }

            try {
                // add direction, if there is another chunk
                if (wkmph != 0 && chunks.length > 2) {
                    // The parentheses are stripped and the letters expanded, so "(NW)" becomes the
                    // localized north and west words.
                    String windDirStr = chunks[2].replace("(", "");
                    windDirStr = windDirStr.replace(")", "");
                    windDirStr = expandCompassDirection(windDirStr);
                    windSpeedString += " " + windDirStr;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return windSpeedString;
        } catch (NumberFormatException e) {
            // When the number cannot be parsed, the string is returned after the unit and comma
            // replacements above, not the original input.
            windSpeedString = speed;
            e.printStackTrace();
        }

        return windSpeedString;
    }

    /**
     * A locationIndex of -1 requests every stored location, limited to the first 10. Any other
     * value requests just that one index.
     */
    public static void requestWeatherData(WeatherUpdateCallback listener, int locationIndex,
                                          String callSource) {

        AppHolder.getAppInterface().logMessage("[wea] requestWeatherData, called from " + callSource +
                ", locationIndex=" + locationIndex +
                ", language=" + AppHolder.getAppInterface().getLanguage());

        callback = listener;

        if (locationIndex == -1) {
            for (int i = 0; i < MyLocation.locations.getCount() && i < 10; i++) {
                AppHolder.getAppInterface().logMessage("[wea] Requesting weather for location " + i);
                // From Honeycomb on, a plain execute() runs AsyncTasks one at a time. The
                // thread-pool executor lets the per-location fetches run in parallel, while older
                // releases use execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new WeatherFetchTask(
                            AppHolder.getAppInterface().getContext(),
                            AppHolder.getAppInterface().getProvider(),
                            weatherListener,
                            i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    new WeatherFetchTask(
                            AppHolder.getAppInterface().getContext(),
                            AppHolder.getAppInterface().getProvider(),
                            weatherListener,
                            i).execute(new String[0]);
                }
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new WeatherFetchTask(
                        AppHolder.getAppInterface().getContext(),
                        AppHolder.getAppInterface().getProvider(),
                        weatherListener,
                        locationIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                new WeatherFetchTask(
                        AppHolder.getAppInterface().getContext(),
                        AppHolder.getAppInterface().getProvider(),
                        weatherListener,
                        locationIndex).execute(new String[0]);
            }
        }
    }

    /**
     * Shared completion handler for all fetch tasks. It stores the result into the location at
     * locationIndex, then reports to the current callback or broadcasts if there is none.
     */
    static WeatherDataCallback weatherListener = new WeatherDataCallback() {
        @Override
        public void onWeatherData(Context context, WeatherForecast weatherData, int locationIndex) {
            boolean dataStored = false;
            if (weatherData != null) {
                try {
                    // Data is stored only when a current condition is present. dataStored reports
                    // whether that happened.
                    if (weatherData.getCurrent() != null &&
                            weatherData.getCurrent().condition != null) {
                        // The flag is set before the copy and save, so if either of them throws,
                        // the exception is caught below and the flag still reports true.
                        dataStored = true;
                        // The stored forecast object is reused and filled with copyFrom; a new one
                        // is created only the first time.
                        if (MyLocation.locations.getLocation(locationIndex).weatherData == null) {
                            MyLocation.locations.getLocation(locationIndex).weatherData = new WeatherForecast();
                        }
                        AppHolder.getAppInterface().logMessage("[wea] Copying weather data");
                        MyLocation.locations.getLocation(locationIndex).weatherData.copyFrom(weatherData);
                        AppHolder.getAppInterface().logMessage("[wea] Saving locations");
                        // Saving after each copy keeps the stored location list current for every
                        // location that reports.
                        ManualLocationStore.saveLocations(MyLocation.locations);
                    } else {
                        AppHolder.getAppInterface().logMessage(
                                "[wea]  !!!!! WeatherUtilities.gotWeather, weatherData.CurrentCondition = " +
                                        weatherData.getCurrent());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (callback != null) {
                AppHolder.getAppInterface().logMessage("[wea] calling gotWeather");
                callback.onWeatherUpdate(context, dataStored, locationIndex);
            } else {
                AppHolder.getAppInterface().logMessage("[wea] Broadcasting weather update intent");
                // The broadcast carries the location index under LocationKeys.locationIndex, so
                // receivers can tell which location changed.
                Intent i = new Intent(AppHolder.getAppInterface().getWeatherUpdatedAction());
                i.putExtra(LocationKeys.locationIndex, locationIndex);
                context.sendBroadcast(i);
            }

        }
    };

    /**
     * Accepts a comma decimal separator and returns Double's string form. For example, "3,5" gives
     * "3.5", "7" gives "7.0", and unparseable text gives "0.0".
     */
    public static String normalizeDecimal(String decimal) {
        decimal = decimal.replace(",", ".");
        Double value = 0.0;
        try {
            value = Double.parseDouble(decimal);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "" + String.valueOf(value);
    }

    /**
     * Returns Calendar's weekday number, where Sunday is 1 and Saturday is 7, using the default
     * time zone.
     */
    public static int getDayOfWeek(Date date) {
        int day = 1; // sunday
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        day = (calendar.get(Calendar.DAY_OF_WEEK));
        return day;
    }

    /**
     * Parses a six-digit year, month and day string with the default lenient SimpleDateFormat. The
     * returned weekday number uses the same 1 to 7 scale as getDayOfWeek.
     */
    public static int getDayOfWeekFromDate(String date) {
        int day = 1;
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
        // falls back to the current date if the string cannot be parsed
        Date d = c.getTime();
        try {
            d = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.setTime(d);
        day = c.get(Calendar.DAY_OF_WEEK); // mon = 2,...
        return day;
    }

    /**
     * Shifts today back by today's weekday number and forward by day, giving the date with that
     * weekday number in the current week. It returns the English abbreviation in upper case, so 2
     * gives "MON". Values outside 1 to 7 roll into an adjacent week, so 9 also gives "MON".
     */
    public static String getWeekdayName(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -calendar.get(Calendar.DAY_OF_WEEK) + day);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
        return dateFormat.format(calendar.getTime()).toUpperCase().length() == 1
                ? dateFormat.format(calendar.getTime()).toUpperCase()
                : dateFormat.format(calendar.getTime()).toUpperCase();
    }

    /**
     * A temperature that cannot be parsed is replaced by 0 before the wind chill is computed.
     */
    public static String formatWindChill(String temperature, String windSpeedMph) {
        String windChill;
        try {
            float temp = Float.parseFloat(temperature);
            windChill = computeWindChill(temp, windSpeedMph);
        } catch (NumberFormatException e) {
            windChill = computeWindChill(0, windSpeedMph);
        }
        return windChill;
    }

    /**
     * The temperature is in Celsius. The wind value is divided by 1.6093 before it enters the
     * Fahrenheit-and-mph formula, and the 4.8 threshold is compared against the raw value, so the
     * value is handled as km/h.
     */
    public static String computeWindChill(float temperature, String windSpeedMph) {
        float powE = 0.16f;
        float tCelsius = temperature;
        String windChillC = "";

        try {
            float windSpeed = Float.parseFloat(windSpeedMph);

            // Windchill only for temperatures from -50C to 10C and windspeeds
            // of at least 4.8 km/h
            if (((int) tCelsius < -50) || ((int) tCelsius > 10) || (windSpeed < 4.8)) {
                windChillC = tCelsius + "";
                return windChillC;
            }

            // Calculate 3 first fractions of the wind-chill equation
            double fraction1 = Math.pow(windSpeed / 1.6093f, powE);
            double tFahrenheit = tCelsius * 9.0f / 5 + 32;
            double fraction2 = 0.4275;
            double fraction3 = 35.74 + (0.6215 * tFahrenheit) - (35.75 * fraction1);

            // Calculate wind chill
            double windChillF = fraction2 * tFahrenheit * fraction1 + fraction3;
            // Convert wind chill to degrees Celcius
            int wci = (int) ((windChillF - 32) / 1.8);

            windChillC = "" + wci;
        } catch (NumberFormatException e) {
            // When the wind value cannot be parsed, the Celsius temperature is returned truncated
            // to an integer, with no wind chill applied.
            tCelsius = temperature;
            windChillC = "" + (int) tCelsius;
        }

        return windChillC;
    }

    /**
     * A temperature that cannot be parsed is replaced by 0. The humidity string must still parse
     * as a number.
     */
    public static String formatDewPoint(String temperature, String relativeHumidity) {
        String dewPoint;
        try {
            float temp = Float.parseFloat(temperature);
            dewPoint = computeDewPoint(temp, relativeHumidity);
        } catch (NumberFormatException e) {
            dewPoint = computeDewPoint(0, relativeHumidity);
        }
        return dewPoint;
    }

    /**
     * Uses the simple approximation in which the dew point drops 1 degree for every 5 percent of
     * humidity below 100. For example, 20 degrees at 60% gives 20 - 8 = "12". The result is
     * truncated.
     */
    public static String computeDewPoint(float temperature, String relativeHumidity) {
        float dp;
        float t = temperature;
        float rh = Float.parseFloat(relativeHumidity);
        float a = ((100 - rh) / 5);
        dp = t - a;
        return "" + (int) dp;
    }

    public static void computePrecipitationChance(WeatherForecast data) {
        ArrayList<PeriodForecast> periodForecasts = data.getFirstDay().getPeriods();
        int numEvalPeriods = 0;
        int numPeriodsWithPrecip = 0;
        // Counts the first day's entries whose precipitation parses to a value above zero.
        while (numEvalPeriods < periodForecasts.size()) {
            numPeriodsWithPrecip += isPositiveValue(periodForecasts.get(numEvalPeriods).precipitation);
            numEvalPeriods++;
        }

        // The percentage is the share of the first day's periods that have precipitation, computed
        // in integer arithmetic before the float conversion. For example, 3 of 8 periods gives
        // 300/8 = 37, which is stored as "37" on the current conditions.
        float percent = (numPeriodsWithPrecip * 100 / numEvalPeriods);
        data.getCurrent().precipitationChance = "" + (int) percent;
    }

    /**
     * Returns a count of 1 or 0 rather than a boolean so the loop can sum it. Text that cannot be
     * parsed, zero and negative values all count as 0.
     */
    private static int isPositiveValue(String s) {
        try {
            float value = Float.parseFloat(s);
            if (value > 0) {
                return 1;
            }
        } catch (NumberFormatException nfe) {
        }
        return 0;
    }



}
