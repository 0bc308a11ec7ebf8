/*
 * Asks the Weather Underground autocomplete service for places matching the trimmed query, reads
 * the whole JSON reply, and turns each city result into a LocationData with name parts, country,
 * zmw and coordinates. Reading and parsing are separate stages: a read failure returns an empty
 * list, while a JSON failure keeps the cities added before it.
 */
package com.zalrotra.weather.wun;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.LocationList;
import com.zalrotra.weather.util.AppHolder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Weather Underground AutoComplete results into LocationData entries, one per city.
 */
public final class WunLocationSearch {
    /**
     * The query must be non-null. A URL or network error returns an empty list, and a JSON error
     * returns the entries built before it.
     */
    public static LocationList findMatchingLocations(String query, String strCalledFrom) {
        // Returned on every path, so callers always get a list, possibly empty.
        LocationList results = new LocationList();

        AppHolder.getAppInterface().logMessage("[wea] WunLocationSearch.findMatchingLocations called from " + strCalledFrom);

        // A null query throws NullPointerException here. Outer spaces are removed before encoding,
        // so " Austin " searches for "Austin".
        query = query.trim();

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // URL-encodes the query so spaces and non-ASCII text survive.
            URL url = new URL("http://autocomplete.wunderground.com/aq?query=" + URLEncoder.encode(query, "utf8"));
            conn = (HttpURLConnection) url.openConnection();
            // The reply is decoded as UTF-8 and buffered in full before any parsing.
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (IOException e) {
            AppHolder.getAppInterface().logMessage("[wea] Error connecting to autocomplete request");
            // The finally block still disconnects before this empty list is returned.
            return results;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // The reply must be an object holding a "RESULTS" array; otherwise the JSONException
            // leaves the list empty.
            JSONArray locations = new JSONObject(jsonResults.toString()).getJSONArray("RESULTS");

            for (int i = 0; i < locations.length(); i++) {
                JSONObject jsonLoc = locations.getJSONObject(i);

                // Results also list hurricanes and other non-city entries.
                if (!jsonLoc.optString("type").equals("city")) {
                    continue;
                }

                // "Austin, Texas" for US cities, "London, United Kingdom" elsewhere
                String name = jsonLoc.getString("name");
                String countryCode = jsonLoc.optString("c");
                String city = name;
                String region = "";
                // Splits at the first comma only. "Austin, Texas" gives "Austin" and "Texas"; "A,
                // B, C" gives "A" and "B, C". With no comma, or a comma at index 0, the whole name
                // is the city and the region is empty.
                int comma = name.indexOf(",");
                if (comma > 0) {
                    city = name.substring(0, comma).trim();
                    region = name.substring(comma + 1).trim();
                }

                // The time zone is left empty; it is looked up when the weather is fetched.
                LocationData locationData = new LocationData();
                locationData.city = city;
                locationData.locationName = city;
                locationData.countryCode = countryCode;
                // Copied as given, and empty when missing.
                locationData.zmw = jsonLoc.optString("zmw");

                // US results name the state, the others the country.
                if (countryCode.equalsIgnoreCase("US")) {
                    locationData.state = region;
                    locationData.countryName = "United States";
                } else {
                    locationData.countryName = region;
                }
                locationData.fullLocationName = name;
                // Example: "Austin, US".
                locationData.displayName = locationData.city + ", " + countryCode;

                // TimezoneTask uses this value as the cache id, the providers as the cache file name.
                locationData.locationSearchId = locationData.fullLocationName;

                // Coordinates arrive as text. Non-numeric text throws NumberFormatException, which
                // the JSONException handler below does not catch.
                locationData.latitude = Double.parseDouble(jsonLoc.getString("lat"));
                locationData.longitude = Double.parseDouble(jsonLoc.getString("lon"));

                results.addLocation(locationData);
            }

        } catch (JSONException e) {
            AppHolder.getAppInterface().logMessage("[wea] Cannot process JSON results");
        }

        return results;
    }
}
