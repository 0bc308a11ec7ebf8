/*
 * SAX handler that builds one CityData inside a WeatherForecast from current-weather XML, reading
 * only element attributes in startElement. The city element creates the CityData, and every later
 * element writes into it, so city must open before the others. Speed and direction are read only
 * while inside wind. Wind chill and dew point are derived when pressure is reached, from whatever
 * temperature, wind speed and humidity are stored by then.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.forecast.CityData;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.CommonUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the current weather XML.
 */
public final class CurrentWeatherHandler extends DefaultHandler {

    /**
     * Created in startDocument only when null, so a handler reused for a second parse keeps the
     * same WeatherForecast and just replaces its current CityData.
     */
    private WeatherForecast weather = null;
    private boolean inCity = false;
    private boolean inWind = false;

    CityData city = null;

    public CurrentWeatherHandler() {
        weather = null;
    }

    public final WeatherForecast getWeather() {
        return weather;
    }

    @Override
    public final void startDocument() {
        if (weather == null) {
            weather = new WeatherForecast();
        }
    }

    @Override
    public final void endDocument() {
    }

    /**
     * Only a string of exactly 19 chars is parsed, as local date and time in the device's default
     * zone. Null, empty, other lengths or unparseable text leave the Calendar at the current time.
     */
    private Calendar parseDateTime(String dt) {
        Calendar c = Calendar.getInstance();
        try {
            if (!CommonUtils.isEmpty(dt)) {
                if (dt.length() == 19) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date d = df.parse(dt.substring(0, 19));
                    c.setTime(d);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Sets the hour and minute to zero. Seconds and milliseconds keep the values from the moment
     * of the call.
     */
    private Calendar todayMidnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        c.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
        if (localName.equalsIgnoreCase("city")) {
            weather.setCurrent(null);
            weather.setCurrent(new CityData());
            inCity = true;

            // The stored date comes from the device clock in yyMMdd form, not from the document.
            Date date = Calendar.getInstance().getTime();
            city = weather.getCurrent();
            city.date = new SimpleDateFormat("yyMMdd").format(date);

        } else if (localName.equalsIgnoreCase("sun")) {
            city.sunrise = parseDateTime(attrs.getValue("rise"));
            city.sunset = parseDateTime(attrs.getValue("set"));
            // Equal sunrise and sunset instants are treated as unusable, and both are replaced by
            // today's midnight.
            if (city.sunrise.getTimeInMillis() == city.sunset.getTimeInMillis()) {
                city.sunrise = todayMidnight();
                city.sunset = todayMidnight();
            }
            // Moonrise and moonset are set to the current time because the parsed data carries no
            // moon times.
            city.moonrise = Calendar.getInstance();
            city.moonset = Calendar.getInstance();

        } else if (localName.equalsIgnoreCase("temperature")) {
            // Math.round rounds half up. For example, "21.6" gives 22 and "-0.5" gives 0.
            city.temperature = Math.round(Double.parseDouble(attrs.getValue("value")));
            city.temperatureText = "";

        } else if (localName.equalsIgnoreCase("humidity")) {
            city.humidity = attrs.getValue("value");

        } else if (localName.equalsIgnoreCase("pressure")) {
            city.pressure = WeatherUtilities.normalizeDecimal(attrs.getValue("value"));
            city.seaLevelPressure = city.pressure;
            // The wind speed used here is whatever has been stored so far. It is a km/h string
            // only if wind speed was read before pressure.
            city.windChill = WeatherUtilities.computeWindChill(city.temperature, city.windSpeed);
            city.dewPoint = WeatherUtilities.computeDewPoint(city.temperature, city.humidity);
            AppHolder.getAppInterface();
        }

        // This second if-chain is separate from the first, so an element name is tested against
        // both lists.
        if (localName.equalsIgnoreCase("wind")) {
            inWind = true;
        } else if (localName.equalsIgnoreCase("speed")) {
            if (inWind) {
                // m/s to km/h
                DecimalFormat df = new DecimalFormat("#.#");
                // The m/s value times 3.6 is written with at most one decimal, using the default
                // locale's separator. For example, 5 gives "18" and 1.3 (4.68) gives "4.7".
                city.windSpeed = df.format(Double.parseDouble(attrs.getValue("value")) * 3.6);
            }
        } else if (localName.equalsIgnoreCase("direction")) {
            if (inWind) {
                // For example, speed "18" and code "NE" give the text "18 kmph NE".
                city.windText = city.windSpeed + " kmph " + attrs.getValue("code");
                city.windDegree = attrs.getValue("value");
                city.windCode = attrs.getValue("code");
                city.windName = attrs.getValue("name");
            }

        } else if (localName.equalsIgnoreCase("clouds")) {
            city.clouds = attrs.getValue("name");

        } else if (localName.equalsIgnoreCase("precipitation")) {
            // Always "0" here. ForecastHandler later overwrites it with the first rain amount it
            // sees.
            city.precipitation = "0";

        } else if (localName.equalsIgnoreCase("weather")) {
            city.conditionText = attrs.getValue("value");
            // A missing or non-numeric number attribute makes parseInt throw, which ends the
            // parse.
            city.condition = ConditionMapper.toCondition(Integer.parseInt(attrs.getValue("number")));
            city.icon = attrs.getValue("icon");

        } else if (localName.equalsIgnoreCase("lastupdate")) {
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName,
                                   String qName) {

        // Clearing the flags on close makes a later speed or direction outside wind be ignored.
        if (localName.equalsIgnoreCase("city")) {
            inCity = false;
        } else if (localName.equalsIgnoreCase("wind")) {
            inWind = false;
        }

    }

    @Override
    public final void characters(char[] ch, int start, int length) {
    }
}
