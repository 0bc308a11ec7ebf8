/*
 * Turns Android geocoder results into place labels and search ids, and builds coordinate-keyed
 * cache file paths. The text methods read only the first Address. getSearchId prefers a US zip
 * code, else takes getLocationName and appends the country. getLocationName adds a state, region
 * or country to getPlaceName's label. getPlaceName walks a chain of address fields, ending in raw
 * address lines that formatAddressLine cleans. Both path methods share formatCoordinates, so a
 * location's .gcd and .geo files share one base name.
 */
package com.zalrotra.location;

import android.location.Address;

import com.zalrotra.weather.util.AppHolder;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Utility class to format address objects
 */
public final class AddressFormatter {

    public static String getCacheDir() {
        return AppHolder.getAppInterface().getAppFolder() + "/cache/";
    }

    /**
     * Rounds to three decimals using the default locale's separator and joins with '-', so a
     * negative longitude gives a double dash: 40.7128, -74.0060 gives "40.713--74.006".
     */
    public static String formatCoordinates(final double latitude, final double longitude) {
        final String latStr = new DecimalFormat("0.000").format(latitude);
        final String lonStr = new DecimalFormat("0.000").format(longitude);
        return latStr + '-' + lonStr;
    }

    /**
     * Builds a path such as <app folder>/cache/40.713--74.006.gcd. The folder is created if
     * missing; if that check throws, the file goes directly in the app folder.
     */
    public static String gcdCachePath(final double latitude, final double longitude) {
        final String formattedString = formatCoordinates(latitude, longitude) + ".gcd";
        String cacheFile = getCacheDir();
        try {
            final File f = new File(cacheFile);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (final Exception e) {
            cacheFile = AppHolder.getAppInterface().getAppFolder() + File.separator;
        }
        cacheFile += formattedString;
        return cacheFile;
    }

    /**
     * Same as gcdCachePath, with the .geo extension.
     */
    public static String geoCachePath(final double latitude, final double longitude) {
        final String formattedString = formatCoordinates(latitude, longitude) + ".geo";
        String cacheFile = getCacheDir();
        try {
            final File f = new File(cacheFile);
            if (!f.exists()) {
                f.mkdirs();
            }
        } catch (final Exception e) {
            cacheFile = AppHolder.getAppInterface().getAppFolder() + File.separator;
        }
        cacheFile += formattedString;
        return cacheFile;
    }

    /**
     * An empty list throws IndexOutOfBoundsException from this get(0), which no try covers.
     */
    public static String getSearchId(final List<Address> addresses) {
        String searchId = "";
        if (!isBlank(addresses.get(0).getPostalCode()) &&
                !isBlank(addresses.get(0).getCountryName())) {
            // US addresses with a numeric postal code are searched by zip code
            try {
                // Only the country name is checked, case-insensitively, against "united states"
                // and "usa". Integer.parseInt decides what is numeric, so "02134" is returned with
                // its leading zero while "10001-1234" falls through to the name search.
                if (addresses.get(0).getCountryName().equalsIgnoreCase("united states") ||
                        addresses.get(0).getCountryName().equalsIgnoreCase("usa")) {
                    if (isNumeric(addresses.get(0).getPostalCode())) {
                        AppHolder.getAppInterface().logMessage("[loc] > Returning location searchId as zipcode, " + addresses.get(0).getPostalCode());
                        return addresses.get(0).getPostalCode();
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        searchId = getLocationName(addresses, false);

        if (!isBlank(addresses.get(0).getCountryName())) {
            // Plain suffix test, which avoids a repeat when getLocationName already appended the
            // country; Munich with admin area Bavaria in Germany gives "Munich, Bavaria, Germany".
            if (!searchId.endsWith(addresses.get(0).getCountryName())) {
                searchId += ", " + addresses.get(0).getCountryName();
            }
        }

        AppHolder.getAppInterface().logMessage("[loc] > Returning location searchId, " + searchId);
        return searchId;
    }

    /**
     * The sub-locality wins unless it is blank or the country code is IL; otherwise the fallbacks
     * below apply. Any exception, such as one from a null address line, yields "".
     */
    public static String getPlaceName(final List<Address> addresses, final boolean abbreviateState) {
        String placeName = "";
        try {
            final boolean isUsa = isUsa(addresses.get(0).getCountryCode(), addresses.get(0).getCountryName());
            // For country code "IL" the sub-locality is skipped.
            if (isBlank(addresses.get(0).getSubLocality()) || "IL".equalsIgnoreCase(addresses.get(0).getCountryCode())) {
                // Outside the US, a missing locality returns the sub-admin area, else the admin
                // area, as is. When both are blank, or in the US, the chain below continues.
                if (!isUsa && isBlank(addresses.get(0).getLocality())) {
                    if (!isBlank(addresses.get(0).getSubAdminArea())) {
                        return addresses.get(0).getSubAdminArea();
                    }
                    if (!isBlank(addresses.get(0).getAdminArea())) {
                        return addresses.get(0).getAdminArea();
                    }
                }
                if (!isBlank(addresses.get(0).getLocality())) {
                    placeName = addresses.get(0).getLocality();
                } else if (!isBlank(addresses.get(0).getThoroughfare())) {
                    placeName = addresses.get(0).getThoroughfare();
                } else if (!isBlank(addresses.get(0).getFeatureName())) {
                    placeName = addresses.get(0).getFeatureName();
                } else {
                    if (addresses.get(0).getMaxAddressLineIndex() > 2) {
                        placeName = getLocalityFromAddressLines(addresses, abbreviateState);
                    } else if (addresses.get(0).getMaxAddressLineIndex() >= 0) {
                        placeName = addresses.get(0).getAddressLine(0);
                        placeName = placeName.replaceAll("[0-9]", "").trim();
                        placeName = placeName.replaceAll(" , ", " ").trim();
                        placeName = formatAddressLine(placeName, abbreviateState);
                    }
                    if (isBlank(placeName)) {
                        if (!isBlank(addresses.get(0).getCountryName())) {
                            placeName = addresses.get(0).getCountryName();
                        }
                    }
                }
            } else {
                placeName = addresses.get(0).getSubLocality();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            placeName = "";
        }
        return placeName;
    }

    /**
     * US places get the admin area, abbreviated through StateNames on request. Elsewhere they get
     * the admin area, else the country, whichever differs from the place name ignoring case. On
     * exception, the text built so far is returned.
     */
    public static String getLocationName(final List<Address> addresses, final boolean abbreviateState) {
        String locationName = "";
        try {
            final boolean isUsa = isUsa(addresses.get(0).getCountryCode(), addresses.get(0).getCountryName());
            locationName = getPlaceName(addresses, abbreviateState);
            if (isUsa) {
                String state = addresses.get(0).getAdminArea();
                if (abbreviateState && isUsa) {
                    state = StateNames.getStateAbbreviation(state);
                }
                // A null admin area throws here; the catch then returns the place name alone.
                if (!state.equals("")) {
                    locationName += ", " + state;
                }
            } else {
                String state = null;
                if (!isBlank(addresses.get(0).getAdminArea())) {
                    // Place "Bavaria" with admin area "Bavaria" and country Germany gives
                    // "Bavaria, Germany".
                    if (!locationName.equalsIgnoreCase(addresses.get(0).getAdminArea())) {
                        state = addresses.get(0).getAdminArea();
                    }
                }

                if (state == null) {
                    if (!isBlank(addresses.get(0).getCountryName())) {
                        if (!locationName.equalsIgnoreCase(addresses.get(0).getCountryName())) {
                            state = addresses.get(0).getCountryName();
                        }
                    }
                }

                if (state != null) {
                    locationName += ", " + state;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return locationName;
    }

    /**
     * Dots are stripped, so "U.S." matches as "US"; the name "United States" is checked only when
     * the code fails.
     */
    private static boolean isUsa(String countryCode, String countryName) {
        if (countryCode == null) countryCode = "";
        countryCode = countryCode.replace(".", "");
        boolean isUsa = false;
        if (!isBlank(countryCode)) {
            isUsa = countryCode.equalsIgnoreCase("USA") || countryCode.equalsIgnoreCase("US");
        }
        if (!isUsa && !isBlank(countryName)) {
            isUsa = countryName.equalsIgnoreCase("United States");
        }
        return isUsa;
    }

    /**
     * Null, empty and non-digit strings give false, as do values outside int range such as
     * "9999999999".
     */
    private static boolean isNumeric(final String str) {
        boolean result = false;
        try {
            Integer.parseInt(str);
            result = true;
        } catch (final Exception e) {
            // the string is not numeric
        }
        return result;
    }

    private static String getLocalityFromAddressLines(final List<Address> addresses, final boolean abbreviateState) {
        String place = null;
        try {
            int line = addresses.get(0).getMaxAddressLineIndex() - 1;
            place = addresses.get(0).getAddressLine(line - 1);
            place = place.replaceAll("[0-9]", "").replaceAll(" , ", " ").trim();
            place += ", " + addresses.get(0).getAddressLine(line).replaceAll("[0-9]", "")
                    .replaceAll(" , ", " ").trim();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // If the first line could not be read, place is null and this call throws; getPlaceName
        // catches it.
        place = formatAddressLine(place, abbreviateState);
        return place;
    }

    /**
     * Text containing "USA" or "United States" (case-sensitive) loses those words and is split on
     * '/', with the last part taken as the state. Other text keeps every comma-separated part but
     * the last.
     */
    private static String formatAddressLine(String address, final boolean abbreviateState) {
        boolean isUnitedStates = address.contains("USA") || address.contains("United States");
        if (isUnitedStates) {
            address = address.replace("USA", "").trim();
            address = address.replace("United States", "").trim();
            // US form: the country text is removed and the rest is split on "/". The last part is
            // treated as the state and converted through StateNames according to abbreviateState.
            final String[] addRef = address.split("/");
            if (addRef.length > 1) {
                String state = addRef[addRef.length - 1].trim();
                String stateName;
                // Two-letter parts are treated as codes and looked up through StateNames.
                // Abbreviation is applied only to two-letter parts, while a false abbreviateState
                // converts any last part through getStateName.
                if (state.length() == 2) {
                    stateName = StateNames.getStateName(state);
                } else {
                    stateName = state;
                }
                if (abbreviateState && state.length() == 2) {
                    if (!isBlank(stateName)) {
                        state = StateNames.getStateAbbreviation(stateName);
                        addRef[addRef.length - 1] = state;
                    }
                }
                if (!abbreviateState) {
                    state = StateNames.getStateName(state);
                    addRef[addRef.length - 1] = state;
                }
            }

            // Three or more parts keep the last two: "Main St/Springfield/IL" becomes
            // "Springfield, " plus the converted state.
            if (addRef.length > 2) {
                address = addRef[addRef.length - 2].trim() + ", "
                        + addRef[addRef.length - 1].trim();
            } else {
                String tmpAddr = "";
                for (int x = 0; x < addRef.length; x++) {
                    tmpAddr += addRef[x].trim();
                    if (x < addRef.length - 1) {
                        tmpAddr += ", ";
                    }
                }
                address = tmpAddr.trim();
            }

        } else {
            final String[] addRef = address.split(",");

            // All parts but the last are joined with ", ".
            for (int x = 0; x < addRef.length - 1; x++) {
                // address is the accumulator: x = 0 replaces it with the first part and later
                // steps append, so "Main St, Springfield, France" gives "Main St, Springfield".
                // Text without a comma stays unchanged.
                String tmpAddr = "";
                if (x > 0) {
                    tmpAddr = address + ", ";
                }
                tmpAddr += addRef[x].trim();
                address = tmpAddr;
            }
        }

        if (address.endsWith(",")) {
            address = address.substring(0, address.length() - 1).trim();
        }

        return address;
    }

    /**
     * Whitespace-only strings do not count as blank.
     */
    private static boolean isBlank(final String str) {
        return str == null || str.length() == 0;
    }

}
