/*
 * Geocodes a free-text place name into a LocationList by sending it to the geocode JSON service
 * and turning each returned result into a LocationData. The whole reply is read into a buffer and
 * the connection is closed before any parsing starts. A URL or network failure returns the empty
 * list at once. Each result's address components supply a city, state and country, from which the
 * display name, full name and search id are built, with US and non-US formats and fallbacks for
 * missing parts. A JSON error stops parsing but keeps the locations already added.
 */
package com.zalrotra.weather.geo;

import com.zalrotra.location.LocationData;
import com.zalrotra.location.LocationList;
import com.zalrotra.weather.util.AppHolder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationSearch {
    /**
     * Returns a list, never null; it is empty on any request failure. The location argument must
     * be non-null because it is trimmed first, and strCalledFrom is used only in the log line.
     */
    public static LocationList findMatchingLocations(String location, String strCalledFrom) {
        LocationList results = new LocationList();

        AppHolder.getAppInterface().logMessage("[wea] GoogleLocationsParser.findMatchingLocations called from " + strCalledFrom);

        // Trimming before encoding keeps surrounding spaces out of the query, so " Paris " and
        // "Paris" send the same request.
        location = location.trim();

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // Form encoding turns "New York" into "New+York". An unsupported charset name raises
            // UnsupportedEncodingException, which is an IOException and so lands in the
            // IOException branch below.
            String address = URLEncoder.encode(location, "utf8");
            String languageParam = "&language=" + AppHolder.getAppInterface().getLanguage();

            URL url = new URL("http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address=" + address + languageParam);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            int read;
            char[] buff = new char[1024];
            // Only the count of chars actually read is appended, so a short last chunk adds no
            // stale buffer contents.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            AppHolder.getAppInterface().logMessage("[wea] Error processing autocomplete request");
            return results;
        } catch (IOException e) {
            AppHolder.getAppInterface().logMessage("[wea] Error connecting to autocomplete request");
            return results;
        } finally {
            // The finally block disconnects on the success path and on both error paths, so no
            // connection is left open once parsing begins.
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // A reply without a "results" array throws JSONException here, and the handler below
            // then returns the empty list.
            JSONArray locations = jsonObj.getJSONArray("results");

            for (int i = 0; i < locations.length(); i++) {

                JSONObject jsonLoc = locations.getJSONObject(i);

                // initialize variables

                String city = "";
                String state = "";
                String stateCode = "";
                String country = "";
                String countryCode = "";

                // Only the first entry of each component's "types" array is checked. A component
                // whose first type is none of those tested is ignored, and a later component of
                // the same type overwrites an earlier one.
                for (int j = 0; j < jsonLoc.getJSONArray("address_components").length(); j++) {
                    JSONObject o = jsonLoc.getJSONArray("address_components").getJSONObject(j);

                    String loctype = o.getJSONArray("types").getString(0);

                    if (loctype.equals("locality")) {
                        city = o.getString("long_name");
                    } else if (loctype.equals("administrative_area_level_1")) {
                        state = o.getString("long_name");
                        stateCode = o.getString("short_name");
                    } else if (loctype.equals("administrative_area_level_2") || loctype.equals("administrative_area_level_3")) {
                        // skip
                    } else if (loctype.equals("country")) {
                        country = o.getString("long_name");
                        countryCode = o.getString("short_name");
                    } else if (loctype.equals("postal_code")) {
                        // skip
                    }
                }

                // check whether the address if in US, so we
                // use its format
                boolean isUsAddress = false;

                // The case-insensitive test means "us" and "US" both select the US name format.
                if (countryCode.equalsIgnoreCase("US")) {
                    isUsAddress = true;
                }

                LocationData locationData = new LocationData();

                // initialize fields
                locationData.locationSearchId = "";
                locationData.zipcode = "";
                locationData.timezone = "";

                // main fields
                if (city.equals("")) {
                    if (!state.equals("")) {
                        city = state;
                    } else {
                        city = country;
                    }
                }

                locationData.address = "";
                locationData.city = city;
                locationData.locationName = city;
                locationData.countryCode = countryCode;
                locationData.countryName = country;

                // US results keep the state and use the state code in the display name. For
                // example, city "Austin" with state "Texas" and code "TX" gives "Austin, TX" and
                // "Austin, Texas".
                if (isUsAddress) {
                    locationData.state = state;
                    locationData.displayName = locationData.city + ", " + stateCode;
                    locationData.fullLocationName = locationData.city + ", " + locationData.state;
                } else {
                    // Outside the US the state is never stored on the LocationData, though it may
                    // still appear inside the built names.
                    locationData.state = "";

                    if (!country.equals("")) {
                        // A city that fell back to the country is named by the country alone.
                        if (!locationData.city.equals("") && !locationData.city.equals(country)) {
                            // When the city came from the state fallback, or there is no state,
                            // no state is added, giving "City, Country" instead of "State, State,
                            // Country" or "City, , Country".
                            if (state.equals("") || locationData.city.equals(state)) {
                                locationData.fullLocationName = locationData.city + ", " + locationData.countryName;
                                locationData.displayName = locationData.city + ", " + locationData.countryCode;
                            } else {
                                // For example, city "Lyon" with state "Auvergne-Rhône-Alpes" and
                                // country "France"/"FR" gives the full name "Lyon,
                                // Auvergne-Rhône-Alpes, France" and the display name "Lyon,
                                // Auvergne-Rhône-Alpes, FR".
                                locationData.fullLocationName = locationData.city + ", " + state + ", " + locationData.countryName;
                                locationData.displayName = locationData.city + ", " + state + ", " + locationData.countryCode;
                            }
                        } else {
                            locationData.locationName = locationData.countryName;
                            locationData.fullLocationName = locationData.countryName;
                            locationData.displayName = locationData.countryName;
                        }
                    } else {
                        // With no country, both names are the bare city, which can be the empty
                        // string when every component was missing.
                        locationData.displayName = locationData.city;
                        locationData.fullLocationName = locationData.city;
                    }

                    // For country code IL, the names are reset to "City, Country" and "City,
                    // Code", replacing whichever form the branches above chose.
                    if (locationData.countryCode.equalsIgnoreCase("IL")) {
                        locationData.fullLocationName = locationData.city + ", " + locationData.countryName;
                        locationData.displayName = locationData.city + ", " + locationData.countryCode;
                    }
                }
                // The search id copies the final full name, so for US results it is "City, State".
                locationData.locationSearchId = locationData.fullLocationName;

                JSONObject geometry = jsonLoc.getJSONObject("geometry");
                locationData.latitude = Double.parseDouble(geometry.getJSONObject("location").getString("lat"));
                locationData.longitude = Double.parseDouble(geometry.getJSONObject("location").getString("lng"));

                results.addLocation(locationData);
            }

        } catch (JSONException e) {
            AppHolder.getAppInterface().logMessage("[wea] Cannot process JSON results");
        }

        return results;
    }
}
