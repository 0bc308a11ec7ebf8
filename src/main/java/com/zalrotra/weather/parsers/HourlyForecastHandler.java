/*
 * Fills a WeatherForecast with hourly periods from an XML forecast document read through SAX
 * callbacks. A forecast element picks the day that periods attach to: the forecast's last day, or,
 * when it has none, a new day seeded from its first hour. Each time element appends a new
 * PeriodForecast to that day, and the child elements after it write into that period through
 * currentTime. Time elements must come after a forecast element. Temperature reads the wind speed
 * stored earlier, and humidity recomputes wind chill and dew point from values already stored.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.forecast.DailyForecast;
import com.zalrotra.weather.forecast.ForecastDay;
import com.zalrotra.weather.forecast.PeriodForecast;
import com.zalrotra.weather.forecast.WeatherForecast;
import com.zalrotra.weather.util.NumberParser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class HourlyForecastHandler extends DefaultHandler {
    /**
     * A forecast passed in is extended in place; null makes startDocument create a fresh one,
     * which getWeatherData then returns.
     */
    private WeatherForecast weatherData = null;
    private boolean inForecast = false;
    /**
     * currentDay receives every new period; currentTime is the period that the symbol, wind,
     * temperature and other child elements write into until the next time element replaces it.
     */
    DailyForecast currentDay = null;
    ForecastDay dayInfo = null;
    PeriodForecast currentTime = null;

    public HourlyForecastHandler(WeatherForecast weatherData) {
        this.weatherData = weatherData;
    }

    public final WeatherForecast getWeatherData() {
        return weatherData;
    }

    @Override
    public final void startDocument() {
        if (weatherData == null) {
            weatherData = new WeatherForecast();
        }
    }

    @Override
    public final void endDocument() {

    }

    /**
     * Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*
     */
    @Override
    public final void startElement(String namespaceURI, String localName,
                                   String qName, Attributes attrs) {

        if (localName.equalsIgnoreCase("forecast")) {
            inForecast = true;
            // Periods go onto the last day already in the forecast. Only when there is none is a
            // day created, seeded from weatherData.getFirstHour() when the forecast has one.
            currentDay = weatherData.getLastDay();
            if (currentDay == null) {
                weatherData.getDaily().add(new DailyForecast());
                currentDay = weatherData.getLastDay();

                dayInfo = weatherData.getFirstHour();
                if (dayInfo != null) {
                    currentDay.minTemp = dayInfo.temperature;
                    currentDay.maxTemp = dayInfo.temperature;
                    currentDay.date = dayInfo.date;
                    currentDay.summary = dayInfo.condition;
                    currentDay.icon = dayInfo.condition;
                }
            }
        }

        if (localName.equalsIgnoreCase("time")) {
            currentTime = new PeriodForecast();
            currentDay.periods.add(currentTime);
            // Indexes are 1-based: the first period added makes the list size 1, so it gets index
            // 1.
            currentTime.index = currentDay.periods.size();

            currentTime.startHour = NumberParser.parseHourOfDay(attrs.getValue("from"));
            // Only the from attribute is read, so each period starts and ends on the same hour.
            currentTime.endHour = currentTime.startHour;
        } else if (localName.equalsIgnoreCase("symbol")) {
            currentTime.conditionName = (attrs.getValue("name"));
            // The number attribute is parsed outside any catch, so a non-numeric value throws out
            // of startElement and stops the parse.
            currentTime.conditionId = ConditionMapper.toCondition(Integer.parseInt(attrs.getValue("number")));
        } else if (localName.equalsIgnoreCase("windDirection")) {
            try {
                // The degree value is truncated to a whole number, e.g. "247.8" becomes "247"; a
                // value that does not parse as a number stores "0".
                currentTime.windDirection = "" + (int) Float.parseFloat(attrs.getValue("deg"));
            } catch (NumberFormatException e) {
                currentTime.windDirection = "0";
            }
            currentTime.windDirectionCode = (attrs.getValue("code"));
        } else if (localName.equalsIgnoreCase("windSpeed")) {
            try {
                // Metres per second times 3.6 gives km/h, stored as the text of a double: "10"
                // becomes "36.0"; a non-numeric value stores "0".
                currentTime.windSpeed = "" + (Float.parseFloat(attrs.getValue("mps")) * 3.6);
            } catch (NumberFormatException nfe) {
                currentTime.windSpeed = "0";
            }
        } else if (localName.equalsIgnoreCase("temperature")) {
            try {
                currentTime.temperature = attrs.getValue("value");
                // Wind chill uses the windSpeed string already on this period, so it reflects a
                // windSpeed element only when one came earlier in the same time element.
                currentTime.windChill = WeatherUtilities.computeWindChill(Float.parseFloat(attrs.getValue("value")), currentTime.windSpeed);
            } catch (NumberFormatException nfe) {
                // On a non-numeric value both fields become "0", replacing the raw text stored
                // just above.
                currentTime.temperature = "0";
                currentTime.windChill = "0";
            }
        } else if (localName.equalsIgnoreCase("precipitation")) {
            try {
                // A missing value attribute is stored as "0" rather than null.
                if (attrs.getValue("value") == null) {
                    currentTime.precipitation = "0";
                } else {
                    currentTime.precipitation = attrs.getValue("value");
                }
            } catch (Exception e) {
                currentTime.precipitation = "0";
            }
        } else if (localName.equalsIgnoreCase("pressure")) {
            currentTime.pressure = attrs.getValue("value");
        } else if (localName.equalsIgnoreCase("humidity")) {
            currentTime.humidity = attrs.getValue("value");
            // This replaces the wind chill set for the temperature element, and dew point is
            // derived from temperature and humidity; both need temperature to have been read
            // earlier in the same time element.
            currentTime.windChill = WeatherUtilities.formatWindChill(currentTime.temperature, currentTime.windSpeed);
            currentTime.dewPoint = WeatherUtilities.formatDewPoint(currentTime.temperature, currentTime.humidity);
        } else if (localName.equalsIgnoreCase("clouds")) {
            // clouds are not used
        }
    }

    /**
     * Gets be called on closing tags like:
     * </tag>
     */
    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        if (localName.equalsIgnoreCase("forecast")) {
            inForecast = false;
        }
    }

    /**
     * Gets be called on the following structure:
     * <tag>characters</tag>
     */
    @Override
    public final void characters(char ch[], int start, int length) {

    }
}
