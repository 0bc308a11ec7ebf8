/*
 * Maps a numeric weather code to the app's WeatherCondition with a single switch. The codes fall
 * into families by hundreds: 2xx are thunderstorms, 3xx and most 5xx are rain, 6xx are snow or
 * ice, 7xx are atmospheric conditions, 800 to 804 are cloud cover, and 9xx are extreme or wind
 * conditions. Many codes share one result. Any unlisted code, including zero and negative values,
 * returns UNAVAILABLE, so the result is never null.
 */
package com.zalrotra.weather.parsers;

import com.zalrotra.weather.WeatherStrings;

/**
 * Maps a numeric weather condition code to a {@link com.zalrotra.weather.WeatherStrings.WeatherCondition}.
 */
public final class ConditionMapper {
    /**
     * Returns the condition for this numeric code.
     *
     * @param code     numeric condition code
     * @return {@link WeatherStrings.WeatherCondition}
     */
    public static WeatherStrings.WeatherCondition toCondition(int code) {
        switch (code) {
            // Codes 200–202, 211, 212, 221 and 230–232 all return the plain thunderstorm value.
            // Each case returns directly, so the order of cases does not affect the result.
            case 200:
            case 201:
            case 202:
                return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;
            // This is the only code that maps to the chance-of-thunderstorm value.
            case 210:
                return WeatherStrings.WeatherCondition.THUNDERSTORM_CHANCE_OF_THUNDERSTORM;
            case 211:
                return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;
            case 212:
            case 221:
                return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;

            case 230:
            case 231:
            case 232:
                return WeatherStrings.WeatherCondition.THUNDERSTORM_THUNDERSTORM;

            // In the 3xx family, 300, 301, 310 and 311 give light rain, while 302, 312, 313, 314
            // and 321 give rain.
            case 300:
            case 301:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            case 302:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;
            case 310:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            case 311:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            case 312:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;
            case 313:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;
            case 314:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;

            case 321:
                return WeatherStrings.WeatherCondition.RAIN_RAIN;
            // Although it is a 5xx code, 511 maps to the snow family's freezing drizzle.
            case 511:
                return WeatherStrings.WeatherCondition.SNOW_FREEZING_DRIZZLE;
            // Among the 52x and 53x codes, 520 is light rain, 521 and 531 are showers, and 522 is
            // heavy showers.
            case 520:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;
            case 521:
                return WeatherStrings.WeatherCondition.RAIN_SHOWERS;
            case 522:
                return WeatherStrings.WeatherCondition.RAIN_HEAVY_SHOWERS;
            case 531:
                return WeatherStrings.WeatherCondition.RAIN_SHOWERS;
            // This case and the ones below it complete the 50x range out of numeric order: 500 and
            // 501 give light rain, 502 gives showers, and 503 and 504 give heavy showers.
            case 502:
                return WeatherStrings.WeatherCondition.RAIN_SHOWERS;

            case 503:
                return WeatherStrings.WeatherCondition.RAIN_HEAVY_SHOWERS;
            case 504:
                return WeatherStrings.WeatherCondition.RAIN_HEAVY_SHOWERS;

            case 500:
            case 501:
                return WeatherStrings.WeatherCondition.RAIN_LIGHT_RAIN;

            // In the snow range, 600 is light snow, 601 is snow, and both 602 and 622 are heavy
            // snow.
            case 600:
                return WeatherStrings.WeatherCondition.SNOW_LIGHT_SNOW;
            case 601:
                return WeatherStrings.WeatherCondition.SNOW_SNOW;
            case 602:
                return WeatherStrings.WeatherCondition.SNOW_HEAVY_SNOW;
            // 611 is the only 6xx code mapped to the ice family.
            case 611:
                return WeatherStrings.WeatherCondition.ICE_SLEET;

            // Codes 612, 615, 620 and 621 all give snow showers, while 616 alone gives rain and
            // snow.
            case 612:
                return WeatherStrings.WeatherCondition.SNOW_SNOW_SHOWERS;
            case 615:
            case 620:
            case 621:
                return WeatherStrings.WeatherCondition.SNOW_SNOW_SHOWERS;

            case 616:
                return WeatherStrings.WeatherCondition.SNOW_RAIN_AND_SNOW;

            case 622:
                return WeatherStrings.WeatherCondition.SNOW_HEAVY_SNOW;

            // Each 7xx code gets its own value except dust, which is shared by 731, 761 and 762.
            case 701:
                return WeatherStrings.WeatherCondition.OTHER_MIST;
            case 711:
                return WeatherStrings.WeatherCondition.OTHER_SMOKE;
            case 721:
                return WeatherStrings.WeatherCondition.OTHER_HAZE;
            case 731:
                return WeatherStrings.WeatherCondition.OTHER_DUST;
            case 741:
                return WeatherStrings.WeatherCondition.OTHER_FOG;
            case 751:
                return WeatherStrings.WeatherCondition.OTHER_SANDSTORM;
            case 761:
                return WeatherStrings.WeatherCondition.OTHER_DUST;
            case 762:
                return WeatherStrings.WeatherCondition.OTHER_DUST;
            case 771:
                return WeatherStrings.WeatherCondition.OTHER_WINDY;
            // Both 781 and 900 map to tornado.
            case 781:
                return WeatherStrings.WeatherCondition.EXTREME_TORNADO;
            // 800 is clear, 801–803 are partly cloudy, and 804 is overcast.
            case 800:
                return WeatherStrings.WeatherCondition.CLOUDS_CLEAR;
            case 801:
                return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
            case 802:
                return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
            case 803:
                return WeatherStrings.WeatherCondition.CLOUDS_PARTLY_CLOUDY;
            case 804:
                return WeatherStrings.WeatherCondition.CLOUDS_OVERCAST;
            case 900:
                return WeatherStrings.WeatherCondition.EXTREME_TORNADO;
            case 901:
                return WeatherStrings.WeatherCondition.EXTREME_TROPICAL_STORM;
            case 902:
                return WeatherStrings.WeatherCondition.EXTREME_HURRICANE;
            case 903:
                return WeatherStrings.WeatherCondition.EXTREME_COLD;
            case 904:
                return WeatherStrings.WeatherCondition.EXTREME_HOT;
            case 905:
                // 905 shares the windy value with 771 and 956.
                return WeatherStrings.WeatherCondition.OTHER_WINDY;
            case 906:
                return WeatherStrings.WeatherCondition.ICE_HAIL;

            // 951 alone gives "beautiful", and 952–955 all give breezy.
            case 951:
                return WeatherStrings.WeatherCondition.OTHER_BEAUTIFUL;
            case 952:
                return WeatherStrings.WeatherCondition.OTHER_BREEZY;
            case 953:
                return WeatherStrings.WeatherCondition.OTHER_BREEZY;
            case 954:
                return WeatherStrings.WeatherCondition.OTHER_BREEZY;
            case 955:
                return WeatherStrings.WeatherCondition.OTHER_BREEZY;
            case 956:
                return WeatherStrings.WeatherCondition.OTHER_WINDY;
            // 957, 958 and 961 map to tropical storm, 959 and 962 map to hurricane, and 960 is the
            // only code for STORM_STORM.
            case 957:
                return WeatherStrings.WeatherCondition.EXTREME_TROPICAL_STORM;
            case 958:
                return WeatherStrings.WeatherCondition.EXTREME_TROPICAL_STORM;
            case 959:
                return WeatherStrings.WeatherCondition.EXTREME_HURRICANE;
            case 960:
                return WeatherStrings.WeatherCondition.STORM_STORM;
            case 961:
                return WeatherStrings.WeatherCondition.EXTREME_TROPICAL_STORM;
            case 962:
                return WeatherStrings.WeatherCondition.EXTREME_HURRICANE;

            // Catches every other int, including gaps within a family such as 303 or 523.
            default:
                return WeatherStrings.WeatherCondition.UNAVAILABLE;

        }
    }
}
