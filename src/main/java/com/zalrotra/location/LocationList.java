/*
 * Keeps an ordered list of LocationData entries and offers adding, lookup by index or by name, and
 * removal. Name lookups scan from the front and stop at the first entry whose short or full name
 * matches. hasLocation and removeLocation both build on indexOfLocation. This Serializable object
 * is what ManualLocationStore loads and saves.
 */
package com.zalrotra.location;

import java.io.Serializable;
import java.util.ArrayList;

import com.zalrotra.weather.util.AppHolder;

public final class LocationList implements Serializable {

    /**
     * A raw ArrayList holding LocationData entries. getLocation and indexOfLocation cast each
     * element back to that type.
     */
    private ArrayList locations = null;

    public LocationList() {
        locations = new ArrayList();
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it show up in this
     * object.
     */
    public final ArrayList getLocations() {
        return locations;
    }

    public final int getCount() {
        int lCount = 0;
        try {
            lCount = locations.size();
        } catch (Exception e) {
            e.printStackTrace();
            lCount = 0;
        }
        return lCount;
    }

    /**
     * Neither null nor a duplicate entry is rejected; the entry is simply appended at the end.
     */
    public final void addLocation(LocationData locationData) {
        try {
            locations.add(locationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void addNewLocation(String weatherCode, String owmCityId, String cwCityId, String twCityId, String locationId,
                                     String locationName, String displayName, String fullLocationName, Double latitude, Double longitude,
                                     String timezone, String address, String city, String state, String stateName,
                                     String countryCode, String countryName, String zipcode, Double elevation,
                                     String timezoneShort, String timezoneOffset) {

        try {
            AppHolder.getAppInterface().logMessage("[loc] Adding location " + locationName + ", " + weatherCode + "/" +
                    owmCityId + ", " + latitude + ":" + longitude + ", " + timezone);
            LocationData l = new LocationData(weatherCode, owmCityId, cwCityId, twCityId, locationId,
                    locationName, displayName, fullLocationName, latitude, longitude,
                    timezone, address, city, state, stateName,
                    countryCode, countryName, zipcode, elevation, timezoneShort, timezoneOffset);
            locations.add(l);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An out-of-range position prints the stack trace and returns null instead of throwing, so
     * callers must check for null. For example, position 3 on a two-entry list gives null.
     */
    public final LocationData getLocation(int position) {
        LocationData ld = null;
        try {
            ld = (LocationData) locations.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            ld = null;
        }
        return ld;
    }

    /**
     * Despite the parameter name, a match on either locationName or fullLocationName counts. With
     * entries named "Paris" and "London", passing "London" returns 1, and a name not in the list
     * returns -1. Every entry checked before a match must have non-null names, because equals is
     * called on them.
     */
    public final int indexOfLocation(String fullLocationName) {
        for (int i = 0; i < locations.size(); i++) {
            if (((LocationData) locations.get(i)).locationName.equals(fullLocationName)
                    || ((LocationData) locations.get(i)).fullLocationName.equals(fullLocationName)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean hasLocation(String fullLocationName) {
        int position = indexOfLocation(fullLocationName);
        return position != -1;
    }

    /**
     * Removes only the first matching entry; later entries with the same name remain.
     */
    public final void removeLocation(String fullLocationName) {
        int position = indexOfLocation(fullLocationName);
        if (position != -1) {
            locations.remove(position);
        }
    }

    public final void removeFirstLocation() {
        try {
            if (locations.size() > 0) {
                locations.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
