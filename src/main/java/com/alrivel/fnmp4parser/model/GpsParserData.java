package com.alrivel.fnmp4parser.model;

/**
 * One GPS point read from a video: position in degrees, speed in m/s, time in milliseconds since
 * 1970 (UTC). The third value is the altitude where the recorder stores one (DOD), the heading in
 * the NOVATEK readers, and -1 where there is none.
 */
public class GpsParserData {
    private double longitude;
    private double latitude;
    private float altitude;
    private float speed;
    private long time;
    private String videoPath;
    private String nmeaPath;

    public GpsParserData(double longitude, double latitude, float altitude, float speed, long time, String videoPath) {
        this(longitude, latitude, altitude, speed, time, videoPath, null);
    }

    public GpsParserData(double longitude, double latitude, float altitude, float speed, long time, String videoPath, String nmeaPath) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.time = time;
        this.videoPath = videoPath;
        this.nmeaPath = nmeaPath;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }
}
