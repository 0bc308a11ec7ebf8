/*
 * Holds one saved place: its provider identifiers, names, coordinates, address parts and time-zone
 * strings, plus an optional cached WeatherForecast. Instances are created in three ways: built
 * empty for the XML loader to fill field by field, built from every value at once when a location
 * is added, or copied from another instance. Every field is public, and callers change fields
 * directly. The class is Serializable, so Java serialization carries the forecast along with the
 * plain values.
 */
package com.zalrotra.location;

import java.io.Serializable;

import com.zalrotra.weather.forecast.WeatherForecast;

public final class LocationData implements Serializable {

    /**
     * Defaults are empty strings and 0.0, so a new instance has no null text or coordinates.
     * Elements missing from a loaded file leave these defaults in place.
     */
    public String weatherCode = "";
    public String owmCityId = "";
    public String cwCityId = "";
    public String zmw = "";
    public String locationName = "";
    public String displayName = "";
    public String fullLocationName = "";
    public String locationSearchId = "";
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public String timezone = "";
    public String address = "";
    public String city = "";
    public String state = "";
    public String stateName = "";
    public String countryCode = "";
    public String countryName = "";
    public String zipcode = "";
    public Double elevation = 0.0;
    public String timezoneShort = "";
    public String timezoneOffset = "";

    /**
     * Null means no cached forecast. ManualLocationStore writes it as a serialized string, and
     * LocationXmlHandler rebuilds it from that string.
     */
    public WeatherForecast weatherData = null;

    public LocationData() {

    }

    /**
     * Copies every value field by reference, which does no harm because String and Double are
     * immutable. weatherData is not copied, so the new instance starts with no forecast. A null
     * timezone in obj stays null here.
     */
    public LocationData(LocationData obj) {
        this.weatherCode = obj.weatherCode;
        this.owmCityId = obj.owmCityId;
        this.cwCityId = obj.cwCityId;
        this.zmw = obj.zmw;
        this.locationName = obj.locationName;
        this.displayName = obj.displayName;
        this.fullLocationName = obj.fullLocationName;
        this.locationSearchId = obj.locationSearchId;
        this.latitude = obj.latitude;
        this.longitude = obj.longitude;
        this.timezone = obj.timezone;
        this.address = obj.address;
        this.city = obj.city;
        this.state = obj.state;
        this.stateName = obj.stateName;
        this.countryCode = obj.countryCode;
        this.countryName = obj.countryName;
        this.zipcode = obj.zipcode;
        this.elevation = obj.elevation;
        this.timezoneShort = obj.timezoneShort;
        this.timezoneOffset = obj.timezoneOffset;
    }

    /**
     * The twCityId argument is stored in zmw and locationId in locationSearchId. Every other
     * argument goes to the field of the same name. Null arguments are kept as null, except
     * timezone, which becomes "".
     */
    public LocationData(String weatherCode, String owmCityId, String cwCityId, String twCityId, String locationId,
                        String locationName, String displayName, String fullLocationName, Double latitude, Double longitude,
                        String timezone, String address, String city, String state, String stateName,
                        String countryCode, String countryName, String zipcode, Double elevation,
                        String timezoneShort, String timezoneOffset) {

        this.weatherCode = weatherCode;
        this.owmCityId = owmCityId;
        this.cwCityId = cwCityId;
        this.zmw = twCityId;
        this.locationName = locationName;
        this.displayName = displayName;
        this.fullLocationName = fullLocationName;
        this.locationSearchId = locationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;

        if (this.timezone == null) {
            this.timezone = "";
        }

        this.address = address;
        this.city = city;
        this.state = state;
        this.stateName = stateName;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.zipcode = zipcode;
        this.elevation = elevation;
        this.timezoneShort = timezoneShort;
        this.timezoneOffset = timezoneOffset;
    }

    /**
     * Overwrites every value field of this instance in place from locationData, turning a null
     * timezone into "" as the many-argument constructor does. This instance's own weatherData is
     * left untouched, so a cached forecast survives the copy.
     */
    public final void copyFrom(LocationData locationData) {
        this.weatherCode = locationData.weatherCode;
        this.owmCityId = locationData.owmCityId;
        this.cwCityId = locationData.cwCityId;
        this.zmw = locationData.zmw;
        this.locationName = locationData.locationName;
        this.displayName = locationData.displayName;
        this.fullLocationName = locationData.fullLocationName;
        this.locationSearchId = locationData.locationSearchId;
        this.latitude = locationData.latitude;
        this.longitude = locationData.longitude;
        this.timezone = locationData.timezone;

        if (this.timezone == null) {
            this.timezone = "";
        }

        this.address = locationData.address;
        this.city = locationData.city;
        this.state = locationData.state;
        this.stateName = locationData.stateName;
        this.countryCode = locationData.countryCode;
        this.countryName = locationData.countryName;
        this.zipcode = locationData.zipcode;
        this.elevation = locationData.elevation;
        this.timezoneShort = locationData.timezoneShort;
        this.timezoneOffset = locationData.timezoneOffset;
    }

}
