/*
 * Converts speeds to m/s: km/h divided by 3.6, cm/s by 100, knots times 1852 / 3600, so 10 knots
 * give about 5.14 m/s.
 */
package com.alrivel.fnmp4parser.utils;

public class SpeedUtils {

    public static float conversionSpeedkmhToms(float kmh) {
        return kmh / 3.6f;
    }

    public static float conversionSpeedcmsToms(int cms) {
        return cms / 100f;
    }

    /** One knot is 1852 m per hour. */
    public static float conversionSpeedknotToms(float knot) {
        return knot * 1852f / 3600f;
    }
}
