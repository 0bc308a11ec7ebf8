/*
 * Groups the unit choices for wind speed, distance, precipitation and pressure as enums.
 */
package com.zalrotra.weather.util;

public final class UnitTypes {
    public enum WindSpeedUnit {
        mps(0),
        kmph(1),
        mph(2),
        beaufort(3),
        knots(4);
        /**
         * Each constant's int code is its declaration position counting from 0, so beaufort is 3;
         * the constructor is the only place that sets the field.
         */
        private int value;

        WindSpeedUnit(int value) {
            this.value = value;
        }
    }

    public enum DistanceUnit {
        m(0),
        km(1),
        mi(2);
        private int value;

        DistanceUnit(int value) {
            this.value = value;
        }
    }

    public enum PrecipitationUnit {
        mm(0),
        in(1);
        private int value;

        PrecipitationUnit(int value) {
            this.value = value;
        }
    }

    public enum PressureUnit {
        atm(0),
        bar(1),
        mbar(2),
        mmhg(3),
        inhg(4),
        pa(5),
        hpa(6),
        kpa(7),
        psi(8);
        private int value;

        PressureUnit(int value) {
            this.value = value;
        }
    }
}
