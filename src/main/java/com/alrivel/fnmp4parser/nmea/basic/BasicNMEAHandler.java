package com.alrivel.fnmp4parser.nmea.basic;

import java.util.Set;

/**
 * Receives what BasicNMEAParser reads from each sentence. Times and dates are milliseconds (UTC):
 * time is the time of day, date the start of the day, so time + date is the moment of the fix.
 */
public interface BasicNMEAHandler {

    enum FixQuality {
        Invalid,
        GPS,
        DGPS,
        PPS,
        RTK,
        FloatRTK,
        Estimated,
        Manual,
        Simulation
    }

    enum FixType {
        Invalid,
        None,
        Fix2D,
        Fix3D
    }

    void onStart();

    void onFinished();

    void onException(Exception e);

    void onBadChecksum(int expected, int actual);

    void onGGA(long time, double lat, double lng, float altitude, FixQuality fix, int satellites, float hDop);

    /** lat and lng are signed degrees (south and west negative), kph the ground speed in km/h. */
    void onRMC(long time, long date, double lat, double lng, float kph, float trueCourse);

    void onGSA(FixType type, Set<Integer> PRNs, float pdop, float hDop, float vDop);

    void onGSV(int sentenceIndex, int totalSentences, int satellitesInView, float elevation, float azimuth, int signalNoise);

    void onUnrecognized(String sentence);
}
