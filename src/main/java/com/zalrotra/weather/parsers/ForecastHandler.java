/*
 * SAX handler that appends one ForecastDay to the forecast's hourly list for each time element.
 * The elements that follow, up to the next time element, write into that entry. Dates come from
 * the time element's day attribute, falling back to today when the text will not parse. The first
 * rain amount seen is also copied onto the forecast's current entry, so the WeatherForecast passed
 * in is expected to hold current data already.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.weather.WeatherUtilities;
import com.zalrotra.weather.forecast.ForecastDay;
import com.zalrotra.weather.forecast.WeatherForecast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the forecast XML.
 */
public final class ForecastHandler extends DefaultHandler {

    private WeatherForecast weather = null;
    private boolean inForecast = false;

    private String  pendingText  = "";
    private int    index        = 0;

    ForecastDay forecast = null;
    /**
     * Set once per handler and never reset, so only the first rain amount across all parses with
     * this handler reaches the current entry.
     */
    boolean rainRecorded = false;

    public ForecastHandler(WeatherForecast weather) {
        this.weather = weather;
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

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {

        if (localName.equalsIgnoreCase("forecast")) {
            inForecast = true;
        }

        if (localName.equalsIgnoreCase("time")) {
            // The entry is added first and then fetched back through getLastHour, so every later
            // element writes into the entry for the latest time element.
            weather.getHourly().add(new ForecastDay());
            forecast = weather.getLastHour();

            Date date = Calendar.getInstance().getTime();
            try {
                // Only the yyyy-MM-dd part is read, and trailing text is ignored by parse. On a
                // ParseException, the date stays as today and is formatted the same way.
                date = new SimpleDateFormat("yyyy-MM-dd").parse(attrs.getValue("day"));
                forecast.date = new SimpleDateFormat("yyMMdd").format(date);
            } catch (ParseException e) {
                forecast.date = new SimpleDateFormat("yyMMdd").format(date);
            }

            // The weekday name is stored both as compass and as dayLabel.
            forecast.dayOfWeek = WeatherUtilities.getDayOfWeek(date);
            forecast.compass = WeatherUtilities.getWeekdayName(forecast.dayOfWeek);
            forecast.dayLabel = forecast.compass;

        } else if (localName.equalsIgnoreCase("sun")) {

        } else if (localName.equalsIgnoreCase("symbol")) {
            forecast.symbolName = attrs.getValue("name");
            forecast.condition = ConditionMapper.toCondition(Integer.parseInt(attrs.getValue("number")));
            forecast.iconName = "";

        } else if (localName.equalsIgnoreCase("temperature")) {
            // The values are rounded to the nearest int. For example, "12.5" gives 13 and "-3.5"
            // gives -3.
            forecast.maxTemp = (int) Math.round(Double.parseDouble(attrs.getValue("max")));
            forecast.minTemp = (int) Math.round(Double.parseDouble(attrs.getValue("min")));

        } else if (localName.equalsIgnoreCase("precipitation")) {
            // Only type "rain" keeps the reported value. Any other type, or no type attribute,
            // stores "0".
            if(attrs.getValue("type")!=null) {
                if(attrs.getValue("type").equals("rain")) {
                    forecast.precipitation = attrs.getValue("value");
                    if(!rainRecorded) {
                        rainRecorded = true;
                        // Needs weather.getCurrent() to be non-null, which holds when the forecast
                        // passed in was filled by CurrentWeatherHandler.
                        weather.getCurrent().precipitation = forecast.precipitation;
                    }
                } else {
                    forecast.precipitation = "0";
                }
            } else {
                forecast.precipitation = "0";
            }

        } else if (localName.equalsIgnoreCase("temperature")) {
            try {
                forecast.minTemp = Float.parseFloat(attrs.getValue("max"));
            } catch (NumberFormatException e) {
                forecast.maxTemp = 0;
            }
            try {
                forecast.maxTemp = Float.parseFloat(attrs.getValue("min"));
            } catch (NumberFormatException e) {
                forecast.maxTemp = 0;
            }

        } else if (localName.equalsIgnoreCase("windSpeed")) {
            try {
                // The m/s value is multiplied by 3.6 as a double and stored in Double's text form.
                // For example, "5" becomes "18.0".
                forecast.windSpeed = "" + Float.parseFloat(attrs.getValue("mps")) * 3.6;
            } catch (NumberFormatException e) {
                forecast.windSpeed = "0";
            }

        } else if (localName.equalsIgnoreCase("windDirection")) {
            // The direction attributes are stored as received, and any that are missing are null.
            forecast.windDegree = attrs.getValue("deg");
            forecast.windCode = attrs.getValue("code");
            forecast.windName = attrs.getValue("name");

        } else if (localName.equalsIgnoreCase("pressure")) {
            forecast.pressure = attrs.getValue("value");

        } else if (localName.equalsIgnoreCase("humidity")) {
            forecast.humidity = attrs.getValue("value");

        } else if (localName.equalsIgnoreCase("clouds")) {
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        if (localName.equalsIgnoreCase("forecast")) {
            inForecast = false;
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {

    }
}
