package core.shared.media.gps;

/**
 * One GPS point: position in degrees and speed in m/s. A point read from a recording also keeps
 * the address of that recording's NMEA file (null when it has none).
 */
public class GpsData {
    private final double latitude;
    private final double longitude;
    private final float speed;
    private final String url;

    public GpsData(double latitude, double longitude, float speed, String url) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.url = url;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public String getUrl() {
        return url;
    }
}
