/*
 * Turns a weather condition into its display text by indexing the string array resource
 * weatherCondition with the condition's code, first swapping three sunny conditions for cloud ones
 * at night.
 */
package com.zalrotra.weather;

import android.content.Context;

public final class WeatherStrings {

    public static String getConditionText(Context c, WeatherCondition condition, boolean isNight) {
        if (isNight) {
            // Only these three change at night; every other condition, UNAVAILABLE included, keeps
            // its code. A null condition throws here.
            switch (condition) {
                case CLOUDS_SUNNY:
                    condition = WeatherCondition.CLOUDS_CLEAR;
                    break;
                case CLOUDS_PARTLY_SUNNY:
                    // For example, CLOUDS_PARTLY_SUNNY (2) at night becomes CLOUDS_MOSTLY_CLOUDY,
                    // so entry 5 of the array is read.
                    condition = WeatherCondition.CLOUDS_MOSTLY_CLOUDY;
                    break;
                case CLOUDS_MOSTLY_SUNNY:
                    condition = WeatherCondition.CLOUDS_PARTLY_CLOUDY;
                    break;
            }
        }
        // The array needs an entry for every code from 0 to 56, in code order; a shorter array
        // throws ArrayIndexOutOfBoundsException.
        return (c.getResources().getStringArray(R.array.weatherCondition)[condition.code]);
    }

    public enum WeatherCondition {

        UNAVAILABLE(0),

        CLOUDS_CLEAR(1),
        CLOUDS_PARTLY_SUNNY(2),
        CLOUDS_SUNNY(3),
        CLOUDS_PARTLY_CLOUDY(4),
        CLOUDS_MOSTLY_CLOUDY(5),
        CLOUDS_MOSTLY_SUNNY(6),
        CLOUDS_OVERCAST(7),
        CLOUDS_CLOUDY(8),
        CLOUDS_VERY_CLOUDY(9),

        RAIN_CHANCE_OF_RAIN(10),
        RAIN_LIGHT_RAIN(11),
        RAIN_RAIN(12),
        RAIN_SCATTERED_SHOWERS(13),
        RAIN_SHOWERS(14),
        RAIN_HEAVY_SHOWERS(15),

        STORM_CHANCE_OF_STORM(16),
        STORM_WEAK_STORMS(17),
        STORM_STORM(18),
        STORM_HEAVY_STORMS(19),

        THUNDERSTORM_CHANCE_OF_THUNDERSTORM(20),
        THUNDERSTORM_SCATTERED_THUNDERSTORMS(21),
        THUNDERSTORM_THUNDERSTORM(22),

        SNOW_CHANCE_OF_SNOW(23),
        SNOW_LIGHT_SNOW(24),
        SNOW_SNOW(25),
        SNOW_HEAVY_SNOW(26),
        SNOW_SNOW_SHOWERS(27),
        SNOW_RAIN_AND_SNOW(28),
        SNOW_FREEZING_DRIZZLE(29),

        ICE_HAIL(30),
        ICE_HAIL_STORMS(31),
        ICE_SLEET(32),
        ICE_ICY(33),

        OTHER_MIST(34),
        OTHER_DUST(35),
        OTHER_FOG(36),
        OTHER_SMOKE(37),
        OTHER_HAZE(38),
        OTHER_FLURRIES(39),
        OTHER_SANDSTORM(40),

        CLOUDS_FAIR(41),

        RAIN_SHOWERS_CLEAR(42),

        EXTREME_TORNADO(43),
        EXTREME_TROPICAL_STORM(44),
        EXTREME_HURRICANE(45),
        EXTREME_COLD(46),
        EXTREME_HOT(47),

        OTHER_WINDY(48),
        OTHER_COOL(49),
        OTHER_MILD(50),
        OTHER_WARM(51),
        OTHER_BEAUTIFUL(52),
        OTHER_BREEZY(53),
        OTHER_HUMID(54),
        OTHER_DRY(55),

        RAIN_DRIZZLE(56);

        /**
         * Codes run from 0 to 56 with no gaps in declaration order, so each equals ordinal(); new
         * values need the array extended to match.
         */
        public final int code;

        WeatherCondition(int code) {
            this.code = code;
        }
    }
}
