package com.alrivel.fnmp4parser.utils;

public class CoordinatesUtils {

    /**
     * Degrees, minutes and seconds to decimal degrees.
     */
    public static double SexagesimalConversionToLonlat(double degree, double minute, double second) {
        return degree + minute / 60 + second / 3600;
    }
}
