/*
 * Collects the city results of a location search response into a LocationList through SAX
 * callbacks. A city element resets the per-city fields and reads id and name, nested coord and
 * country elements fill in coordinates and country text, and the city's end tag adds one location
 * built from them. The list is created in startDocument, so getLocations is meaningful only after
 * a parse.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.location.LocationList;
import com.zalrotra.weather.util.AppHolder;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class LocationsHandler extends DefaultHandler {

    private LocationList locations = null;
    /**
     * Used as the city name when a result has an empty name but both coordinates.
     */
    private String query = "";

    public LocationsHandler(String query) {
        this.query = query;
    }

    /**
     * Must follow a parse: before startDocument runs, locations is null and the count lookup
     * throws.
     */
    public final LocationList getLocations() {
        AppHolder.getAppInterface().logMessage("[wea] Returning locations, location count = " + locations.getCount());
        return locations;
    }

    // ===========================================================
    // Fields
    // ===========================================================

    private Double latitude = null;
    /**
     * These fields are reset at each city element, so a city without coord or country has none.
     */
    private Double longitude = null;
    private String cityId = null;
    private String cityName = null;
    private String displayName = null;
    private Boolean inCountry = false;
    private String countryName = null;
    String text = "";

    @Override
    public final void startDocument() {
        locations = new LocationList();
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
        if (localName.equalsIgnoreCase("city")) {
            cityId = attrs.getValue("id");
            cityName = attrs.getValue("name");
            latitude = null;
            longitude = null;
            countryName = null;
            // The display name starts as the bare city name and gains the country once country
            // text arrives.
            displayName = cityName;
        } else if (localName.equalsIgnoreCase("coord")) {
            try {
                // Longitude is stored before latitude is parsed, so a bad lat leaves longitude set
                // and latitude null; the error is printed and parsing goes on.
                longitude = Double.parseDouble(attrs.getValue("lon"));
                latitude = Double.parseDouble(attrs.getValue("lat"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("country")) {
            inCountry = true;
        }
    }

    /**
     * Gets be called on closing tags like:
     * </tag>
     */
    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        if (localName.equalsIgnoreCase("country")) {
            inCountry = false;
        } else if (localName.equalsIgnoreCase("city")) {
            // determine the name to be used
            if (cityName.equals("") && latitude != null && longitude != null) cityName = query;

            // The city name fills several argument positions and the country name two; the rest
            // are empty strings and 0d.
            locations.addNewLocation("", cityId, "", "", cityName, cityName, cityName, displayName, latitude, longitude,
                    "", "", cityName, "", "", countryName, countryName,
                    "", 0d, "", "");
        }
    }

    /**
     * Gets be called on the following structure:
     * <tag>characters</tag>
     */
    @Override
    public final void characters(char ch[], int start, int length) {
        if (inCountry) {
            countryName = new String(ch, start, length);
            // For example, city "Paris" and country text "FR" give "Paris, FR"; empty country text
            // leaves just "Paris".
            displayName = cityName + ("".equals(countryName) ? "" : ", " + countryName);
        }
    }
}
