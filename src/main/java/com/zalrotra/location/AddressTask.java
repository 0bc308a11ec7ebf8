/*
 * Reverse-geocodes one coordinate through the Google geocoding web service on an AsyncTask
 * background thread and hands the result to an AddressCallback instead of returning it.
 * doInBackground calls runQuery, which holds a lock shared by every instance while fetchAddresses
 * builds the request, readResponse reads the body and parseAddresses turns the JSON into Address
 * objects. The callback runs on the background thread inside that lock and receives null when any
 * step fails. The task's own result value is always null.
 */
package com.zalrotra.location;

import android.location.Address;
import android.os.AsyncTask;

import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.CommonUtils;
import com.zalrotra.weather.util.WeatherHttpClient;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddressTask extends AsyncTask {
    /**
     * Static, so all instances share it: one task at a time runs its query and callback, and later
     * tasks wait on this monitor even when started on a parallel executor.
     */
    protected static Object lock = new Object();
    double latitude;
    String language;
    double longitude;
    boolean useKey = false;
    AddressCallback callback = null;
    /**
     * Set by runQuery to the fetched list; null before that and also when the fetch failed.
     */
    List addresses = null;

    @Override
    protected final Object doInBackground(Object... objArr) {
        // The varargs are ignored; coordinates, language and key flag all come from the
        // constructor.
        return runQuery();
    }

    public AddressTask(double latitude, double longitude, String language, AddressCallback addressCallback, boolean useKey) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            this.language = language;
            this.callback = addressCallback;
            this.useKey = useKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on every path, so the task result carries nothing; the addresses reach the
     * caller only through the callback, which is invoked whenever one was supplied, even with a
     * null or empty list.
     */
    private Void runQuery() {
        synchronized (lock) {
            this.addresses = fetchAddresses(this.latitude, this.longitude, this.language, this.useKey);
            if (this.callback != null) {
                // Runs while still holding the lock, so a slow callback delays every other
                // AddressTask waiting on it.
                this.callback.onResult(this.addresses);
            }
        }
        return null;
    }

    private static List fetchAddresses(double latitude, double longitude, String language, boolean useKey) {
        // With useKey false no key parameter is sent; GeocodeHelper asks without it first and
        // retries with it only after the platform Geocoder has also found nothing.
        String keyParam = "";
        if (useKey) {
            keyParam = "&key=YOUR_API_KEY";
        }

        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and %f
        // prints six decimals, so 48.8566, 2.3522 becomes latlng=48.856600,2.352200; the language
        // is concatenated into the format string before formatting.
        String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true" + keyParam + "&language=" + language, latitude, longitude);
        StringBuilder response = null;
        try {
            response = readResponse(new URL(url), latitude, longitude);
            // A null body from readResponse yields null rather than an empty list, and any JSON or
            // runtime failure while reading or parsing lands in the catch below and also yields
            // null.
            return response != null ? parseAddresses(new JSONObject(response.toString()), latitude, longitude) : null;
        } catch (Exception ex) {
            return null;
        }
    }

    private static StringBuilder readResponse(URL url, double latitude, double longitude) {
        StringBuilder stringBuilder = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        try {
            // The stream comes from WeatherHttpClient.fetchWithCache with a key from
            // AddressFormatter.formatCoordinates and a file path from
            // AddressFormatter.geoCachePath for the same coordinate; the remaining arguments are
            // passed through unchanged.
            inputStreamReader = new InputStreamReader(WeatherHttpClient.fetchWithCache(url, AddressFormatter.formatCoordinates(latitude, longitude), AddressFormatter.geoCachePath(latitude, longitude), 1440, 500, false));
            char[] buffer = new char[4096];
            while (true) {
                // Reads in 4096-char chunks until read returns -1 and then returns the whole body;
                // an empty stream gives an empty builder, not null.
                int read = inputStreamReader.read(buffer);
                if (read != -1) {
                    stringBuilder.append(buffer, 0, read);
                } else {
                    return stringBuilder;
                }
            }
        } catch (MalformedURLException e) {
            AppHolder.getAppInterface().logMessage("[wea] Error processing request");
            return null;
        } catch (IOException e) {
            AppHolder.getAppInterface().logMessage("[wea] Error connecting to server");
            return null;
        } finally {
            // Closes the reader on every path, including the early null returns; closeQuietly
            // accepts a null reader and ignores close failures.
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Builds one Address per entry of results in response order, and returns an empty list when
     * status is not OK (compared ignoring case). A missing status, results or formatted_address
     * key throws JSONException up to fetchAddresses, which then returns null.
     */
    private static List parseAddresses(JSONObject jsonObject, double latitude, double longitude) throws JSONException {
        String addressLine = "";
        List addresses = new ArrayList();
        if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
            JSONArray results = jsonObject.getJSONArray("results");
            for (int idx = 0; idx < results.length(); idx++) {
                JSONObject res = results.getJSONObject(idx);
                addressLine = res.getString("formatted_address");
                // Every Address carries the queried latitude and longitude rather than any
                // position from the result, and the default locale rather than the requested
                // language.
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, addressLine);
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                if (res.has("address_components")) {
                    JSONArray addressComponents = res.getJSONArray("address_components");
                    if (res.has("address_component")) {
                        try {
                            address.setAddressLine(0, res.getString("address_component"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    for (int j = 0; j < addressComponents.length(); j++) {
                        JSONObject addrComponent = addressComponents.getJSONObject(j);
                        if (res.has("types")) {
                            JSONArray compTypes = addrComponent.getJSONArray("types");
                            for (int ii = 0; ii < compTypes.length(); ii++) {
                                // locality overwrites anything set earlier, so it wins over
                                // postal_town in either order.
                                if ("locality".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setLocality(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setLocality(addrComponent.getString("short_name"));
                                    }
                                }
                                // postal_town fills the locality only while none is set; if it
                                // comes first and a locality component follows, that locality
                                // replaces it.
                                if ("postal_town".equals(compTypes.getString(ii)) && address.getLocality() == null) {
                                    if (addrComponent.has("long_name")) {
                                        address.setLocality(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setLocality(addrComponent.getString("short_name"));
                                    }
                                }
                                if ("sublocality".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setSubLocality(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setSubLocality(addrComponent.getString("short_name"));
                                    }
                                }
                                if ("administrative_area_level_1".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setAdminArea(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setAdminArea(addrComponent.getString("short_name"));
                                    }
                                }
                                // Level 4 always overwrites the sub-admin area, while levels 3 and
                                // 2 fill it only when still empty: with components ordered level 2
                                // then level 3 the level 2 name stays, and a later level 4
                                // replaces either.
                                if ("administrative_area_level_4".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setSubAdminArea(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setSubAdminArea(addrComponent.getString("short_name"));
                                    }
                                }
                                if ("administrative_area_level_3".equals(compTypes.getString(ii)) && address.getSubAdminArea() == null) {
                                    if (addrComponent.has("long_name")) {
                                        address.setSubAdminArea(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setSubAdminArea(addrComponent.getString("short_name"));
                                    }
                                }
                                if ("administrative_area_level_2".equals(compTypes.getString(ii)) && address.getSubAdminArea() == null) {
                                    if (addrComponent.has("long_name")) {
                                        address.setSubAdminArea(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setSubAdminArea(addrComponent.getString("short_name"));
                                    }
                                }
                                // long_name becomes the country name and short_name the country
                                // code; short_name also fills the name when long_name was absent
                                // or empty.
                                if ("country".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setCountryName(addrComponent.getString("long_name"));
                                    }
                                    if (addrComponent.has("short_name")) {
                                        if (CommonUtils.isEmpty(address.getCountryName())) {
                                            address.setCountryName(addrComponent.getString("short_name"));
                                        }
                                        address.setCountryCode(addrComponent.getString("short_name"));
                                    }
                                }
                                if ("postal_code".equals(compTypes.getString(ii))) {
                                    if (addrComponent.has("long_name")) {
                                        address.setPostalCode(addrComponent.getString("long_name"));
                                    } else if (addrComponent.has("short_name")) {
                                        address.setPostalCode(addrComponent.getString("short_name"));
                                    }
                                }
                            }
                        }
                    }
                }
                // The entry is added before the check, so the list ends with the first entry that
                // has a locality: if the second of three results has one, two addresses come back
                // and the third is never parsed.
                addresses.add(address);
                if (!CommonUtils.isEmpty(address.getLocality())) {
                    return addresses;
                }
            }
        }
        return addresses;
    }
}
