/*
 * Finds addresses for a coordinate by trying three sources in turn on the calling thread: the web
 * service without a key through AddressTask, then the platform Geocoder backed by a JSON file
 * cache, then the web service with a key. A source's answer counts only when it is a non-empty
 * list, so findAddresses returns either a non-empty list or null. geocodeAddresses reads the cache
 * through readCachedAddresses and stores fresh Geocoder results through writeCache, which use the
 * same key names.
 */
package com.zalrotra.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;

import com.zalrotra.weather.util.AppHolder;
import com.zalrotra.weather.util.FileCleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverse-geocodes a coordinate. Each AddressTask hands its result to runAddressTask through a
 * holder of its own, so a task that answers after its wait has ended changes nothing.
 */
public final class GeocodeHelper {
    /**
     * Can block for two task waits of about five seconds each plus the Geocoder call when every
     * source comes back empty, so it must run on a thread that may wait.
     */
    public static List findAddresses(Context context, double latitude, double longitude, String language) {
        List addresses = runAddressTask(latitude, longitude, language, false);
        if (!hasAddresses(addresses)) {
            addresses = geocodeAddresses(context, latitude, longitude);
            if (hasAddresses(addresses)) {
                return addresses;
            }
            // The keyed request is the last resort, reached only when both the keyless request and
            // the Geocoder gave nothing.
            addresses = runAddressTask(latitude, longitude, language, true);
            if (hasAddresses(addresses)) {
                return addresses;
            }
            return null;
        }
        return addresses;
    }

    /**
     * Returns the cached list when a fresh cache file parses, otherwise asks Geocoder for at most
     * 2 results; an empty or failed lookup becomes null, so callers only test for null.
     */
    private static List geocodeAddresses(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context);
        AppHolder.getAppInterface().logMessage("[loc] calling geocoder");
        AppHolder.getAppInterface().logMessage("[loc] checking for cached file...");
        List list = readCachedAddresses(latitude, longitude);
        if (list == null) {
            AppHolder.getAppInterface().logMessage("[loc] no cache file found, calling geocoder");
            try {
                list = geocoder.getFromLocation(latitude, longitude, 2);
                // Only non-empty answers are written, so a failed lookup leaves no cache file and
                // the next call asks the Geocoder again.
                if (list != null && list.size() > 0) {
                    writeCache(list, latitude, longitude);
                }
            } catch (IOException e) {
                // Geocoder throws IOException when its backend is unreachable and
                // IllegalArgumentException for coordinates outside the valid ranges; both leave
                // list null.
                AppHolder.getAppInterface().logMessage("[loc] Service not available");
            } catch (IllegalArgumentException e) {
                AppHolder.getAppInterface().logMessage("[loc] Invalid lat/lng");
            }
        }
        if (list == null || list.size() == 0) {
            AppHolder.getAppInterface().logMessage("[loc] no address found");
            list = null;
        }
        return list;
    }

    /**
     * Returns null when no usable cache exists or it records zero entries; on a read or parse
     * failure it returns the addresses built before the failure, which is null if the failure came
     * before the addresses array was reached.
     */
    private static List readCachedAddresses(double latitude, double longitude) {
        List arrayList = null;
        File file = new File(AddressFormatter.gcdCachePath(latitude, longitude));
        // Pruning runs on every lookup, before the age check, on the shared cache directory with
        // the tags geo and gcd.
        FileCleaner.deleteOldFiles(new File(AddressFormatter.getCacheDir()), "geo");
        FileCleaner.deleteOldFiles(new File(AddressFormatter.getCacheDir()), "gcd");
        // The file is used only when it exists and getFileAgeMinutes reports under 1440.
        if ((FileCleaner.getFileAgeMinutes(file) < 1440) && file.exists()) {
            AppHolder.getAppInterface().logMessage("[loc] cache file exists..., checking age");
            // Files of 120 bytes or less are treated the same as a missing file.
            if (file.length() > 120) {
                InputStreamReader inputStreamReader = null;
                try {
                    AppHolder.getAppInterface().logMessage("[loc] loading cache file");
                    inputStreamReader = new InputStreamReader(new FileInputStream(AddressFormatter.gcdCachePath(latitude, longitude)));
                    StringBuilder stringBuilder = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = inputStreamReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }
                    JSONObject json = new JSONObject(stringBuilder.toString());
                    // The loop below trusts records, not the array length; if the array is
                    // shorter, getJSONObject throws and the catch returns the addresses read so
                    // far.
                    int records = json.getInt("records");
                    if (records == 0) {
                        return null;
                    }
                    arrayList = new ArrayList();
                    JSONArray addressArray = json.getJSONArray("addresses");
                    AppHolder.getAppInterface().logMessage("[loc] parsing cache file");
                    for (int i = 0; i < records; i++) {
                        JSONObject addressJson = addressArray.getJSONObject(i);
                        // Cached addresses get the app's language as locale, while AddressTask
                        // results use the device default.
                        Address address = new Address(new Locale(AppHolder.getAppInterface().getLanguage()));
                        // isNull is true both for a missing key and for JSON null, and writeCache
                        // leaves out fields that were null, so each setter runs only for a stored
                        // value.
                        if (!addressJson.isNull("addressline")) {
                            address.setAddressLine(0, addressJson.getString("addressline"));
                        }
                        if (!addressJson.isNull("adminarea")) {
                            address.setAdminArea(addressJson.getString("adminarea"));
                        }
                        if (!addressJson.isNull("countrycode")) {
                            address.setCountryCode(addressJson.getString("countrycode"));
                        }
                        if (!addressJson.isNull("countryname")) {
                            address.setCountryName(addressJson.getString("countryname"));
                        }
                        if (!addressJson.isNull("featurename")) {
                            address.setFeatureName(addressJson.getString("featurename"));
                        }
                        if (!addressJson.isNull("latitude")) {
                            address.setLatitude(addressJson.getDouble("latitude"));
                        }
                        if (!addressJson.isNull("locality")) {
                            address.setLocality(addressJson.getString("locality"));
                        }
                        if (!addressJson.isNull("longitude")) {
                            address.setLongitude(addressJson.getDouble("longitude"));
                        }
                        if (!addressJson.isNull("postalcode")) {
                            address.setPostalCode(addressJson.getString("postalcode"));
                        }
                        if (!addressJson.isNull("premises")) {
                            address.setPremises(addressJson.getString("premises"));
                        }
                        if (!addressJson.isNull("subadminarea")) {
                            address.setSubAdminArea(addressJson.getString("subadminarea"));
                        }
                        if (!addressJson.isNull("sublocality")) {
                            address.setSubLocality(addressJson.getString("sublocality"));
                        }
                        if (!addressJson.isNull("subthoroughfare")) {
                            address.setSubThoroughfare(addressJson.getString("subthoroughfare"));
                        }
                        if (!addressJson.isNull("thoroughfare")) {
                            address.setThoroughfare(addressJson.getString("thoroughfare"));
                        }
                        arrayList.add(address);
                    }
                    return arrayList;
                } catch (IOException e) {
                    e.printStackTrace();
                    return arrayList;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return arrayList;
                } catch (Exception e) {
                    e.printStackTrace();
                    return arrayList;
                } finally {
                    IOUtils.closeQuietly(inputStreamReader);
                }
            }
        }
        return null;
    }

    private static void writeCache(List list, double latitude, double longitude) {
        if (list == null || list.size() == 0) {
            AppHolder.getAppInterface().logMessage("[loc] no data to cache...");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            int i;
            json.put("records", list.size());
            JSONArray addressArray = new JSONArray();
            for (i = 0; i < list.size(); i++) {
                JSONObject addressJson = new JSONObject();
                // In org.json putting a null value removes the key, so fields the Address lacks
                // leave no entry.
                addressJson.put("addressline", ((Address) list.get(i)).getAddressLine(0));
                addressJson.put("adminarea", ((Address) list.get(i)).getAdminArea());
                addressJson.put("countrycode", ((Address) list.get(i)).getCountryCode());
                addressJson.put("countryname", ((Address) list.get(i)).getCountryName());
                addressJson.put("featurename", ((Address) list.get(i)).getFeatureName());
                addressJson.put("latitude", ((Address) list.get(i)).getLatitude());
                addressJson.put("locality", ((Address) list.get(i)).getLocality());
                addressJson.put("longitude", ((Address) list.get(i)).getLongitude());
                addressJson.put("postalcode", ((Address) list.get(i)).getPostalCode());
                addressJson.put("premises", ((Address) list.get(i)).getPremises());
                addressJson.put("subadminarea", ((Address) list.get(i)).getSubAdminArea());
                addressJson.put("sublocality", ((Address) list.get(i)).getSubLocality());
                addressJson.put("subthoroughfare", ((Address) list.get(i)).getSubThoroughfare());
                addressJson.put("thoroughfare", ((Address) list.get(i)).getThoroughfare());
                addressArray.put(addressJson);
            }
            json.put("addresses", addressArray);
            // The file goes to the same gcdCachePath that readCachedAddresses checks, so a later
            // lookup for this coordinate can read it instead of calling the Geocoder.
            FileWriter fileWriter = new FileWriter(AddressFormatter.gcdCachePath(latitude, longitude));
            fileWriter.write(json.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (JSONException e) {
            // Failures are printed and swallowed; geocodeAddresses still returns the Geocoder
            // list.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats null and empty alike, which is why an empty service answer moves findAddresses on to
     * the next source.
     */
    private static boolean hasAddresses(List list) {
        return list != null && list.size() > 0;
    }

    /**
     * Starts an AddressTask, then blocks the caller in 300 ms steps until the task's callback
     * delivers a list or 5000 ms of sleep have passed. Returns the list, or null.
     */
    private static List runAddressTask(double latitude, double longitude, String language, boolean useKey) {
        int waitedMillis = 0;
        // Written by the callback on the task thread and read by this waiting thread;
        // AtomicReference makes that write visible across threads.
        final AtomicReference<List> result = new AtomicReference<List>();
        AddressCallback resultCallback = new AddressCallback() {
            @Override
            public final void onResult(List list) {
                result.set(list);
            }
        };
        AppHolder.getAppInterface().logMessage("[loc] calling locationAddress " + useKey);
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool keeps this task from queuing behind unrelated AsyncTasks; AddressTask's
        // static lock still lets only one query run at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AddressTask(latitude, longitude, language, resultCallback, useKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            new AddressTask(latitude, longitude, language, resultCallback, useKey).execute(new String[0]);
        }
        // wait up to 5 seconds for the task's callback to deliver a result
        while (result.get() == null && waitedMillis < 5000) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Counts sleep steps, not wall time, and an interrupted sleep still counts: after 16
            // steps waitedMillis is 4800, still below 5000, so a 17th sleep runs and the wait ends
            // at 5100. A failed task delivers null, which looks like no answer, so the full wait
            // is spent; an empty list ends it early.
            waitedMillis += 300;
        }
        // Null after a timeout or a failed task, otherwise the list the task delivered.
        return result.get();
    }
}
