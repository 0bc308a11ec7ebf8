/*
 * Searches for places matching a free-text query by requesting an XML find result over HTTP and
 * parsing it with LocationsHandler. The query is trimmed and capitalized once for the URL and
 * again as the handler's fallback city name. Any failure, from building the URL through parsing,
 * is printed and leaves the result null.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.location.LocationList;
import com.zalrotra.weather.util.AppHolder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class OwmLocationsFinder {

    /**
     * Returns null rather than an empty list whenever an exception occurs; caller is used only in
     * the log line.
     */
    public static LocationList findMatchingLocations(String query, String caller) {
        LocationList locations = null;

        AppHolder.getAppInterface().logMessage("[wea] OwmWeatherLocationsParser.findMatchingLocations called from " + caller);
        try {
            // find appropriate "city" and "coord" tags and parse them
            String searchTerm = URLEncoder.encode(capitalizeWords(query.trim()));

            String url = "http://pro.openweathermap.org/data/2.5/find?q=" + searchTerm;
            url += "&type=like";
            url += "&mode=xml";
            url += "&units=metric";
            url += "&type=like";
            url += "&APPID=YOUR_OWM_APP_ID";

            URL findUrl = new URL(url);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // External entities are switched off where the parser supports these features;
                // otherwise parsing goes ahead with its defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the parser does not support these features
            }
            // The handler receives the term as typed, capitalized, and uses it as the fallback city
            // name.
            LocationsHandler handler = new LocationsHandler(capitalizeWords(query.trim()));
            xr.setContentHandler(handler);
            // The response is read straight from the URL connection, with no local file involved.
            InputStream stream = findUrl.openStream();
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");
            try {
                xr.parse(is);
            } finally {
                // Closing the reader in finally also closes the underlying stream when parsing
                // throws.
                reader.close();
            }
            locations = handler.getLocations();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return locations;
    }

    /**
     * Runs of spaces between words become one space. An empty input makes charAt(0) throw.
     */
    private static String capitalizeWords(String in) {
        String words[] = in.toLowerCase().split(" +");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            sb.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));

            if (i < words.length - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
