/*
 * Lists weather providers, each tagged with a fixed numeric id from 1 to 7 in declaration order.
 */
package com.zalrotra.weather;

public final class WeatherProviders {

    public enum WeatherProvider {

        MSN(1),

        OWM(2),

        WWO_NOT_USED(3),

        CustomWeather(4),

        WUN(5),

        YR(6),

        FORECA(7);

        public final int id;

        WeatherProvider(int id) {
            this.id = id;
        }
    }
}
