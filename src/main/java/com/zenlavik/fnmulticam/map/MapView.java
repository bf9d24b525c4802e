/*
 * Draws a file's route in blue, the tracked path in red, the start, end, point and marker dots,
 * the phone's position and a pinned photo over a light or dark background, all placed relative to
 * a centre. moveTo and moveMarker each set that centre, so whichever ran last decides what sits in
 * the middle. Only the background is drawn before either has run. The view becomes ready at its
 * first non-zero size and tells the ready listener on a later main-thread turn.
 */
package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

import core.shared.media.gps.GpsData;

/**
 * The app's map: it draws positions, the driven track, a file's route and its markers on a plain
 * background, north up, around the last position it was moved to. It needs no map data, so it is
 * ready as soon as it has a size.
 */
public class MapView extends View {

    public enum MapStyle {
        STYLE_LIVE, STYLE_PREVIEW
    }

    public interface OnMapReadyListener {
        void onMapReady(MapView mapView);
    }

    /** Pixels per degree of latitude: about 1 km across a 1000 px view. */
    private static final double SCALE = 100000.0;
    /**
     * Indexed by mapType: 0 is light, 1 is dark.
     */
    private static final int[] MAP_TYPE_COLORS = {Color.rgb(232, 236, 222), Color.rgb(58, 74, 52)};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ready;
    private OnMapReadyListener readyListener;
    private int mapType;
    private int myLocationType;
    private double[] center;
    private double[] myLocation;
    private boolean tracking;
    private final ArrayList<double[]> track = new ArrayList<double[]>();
    private final ArrayList<double[]> route = new ArrayList<double[]>();
    private double[] startPoint, endPoint, point, marker;
    private Bitmap thumbnail;
    private double[] thumbnailAt;

    public MapView(Context context, MapStyle style) {
        super(context);
    }

    public boolean isMapReady() {
        return ready;
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        readyListener = listener;
        // A listener set after the map became ready is called at once.
        if (ready && listener != null)
            listener.onMapReady(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ready is set once, on the first layout with a real size; later size changes don't
        // announce it again.
        if (!ready && w > 0 && h > 0) {
            ready = true;
            // Posting lets the view finish its layout pass before the listener uses it.
            post(new Runnable() {
                @Override
                public void run() {
                    if (readyListener != null)
                        readyListener.onMapReady(MapView.this);
                }
            });
        }
    }

    /** Shows the phone's position (0: hidden). */
    public void setMyLocationType(int type) {
        myLocationType = type;
        invalidate();
    }

    public void showMyLocation() {
        setMyLocationType(1);
    }

    /** The phone is at lat/lng: the map centres there and, while tracking, the track grows. */
    public void moveTo(double lat, double lng, boolean animate) {
        myLocation = new double[]{lat, lng};
        // The centre shares the array with myLocation; a fresh array on each call leaves earlier
        // track points unchanged.
        center = myLocation;
        // Only positions that arrive while tracking is on join the track; clearTrack empties it.
        if (tracking)
            track.add(myLocation);
        invalidate();
    }

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }

    public void clearTrack() {
        track.clear();
        invalidate();
    }

    /** A photo just taken, pinned where the phone is. */
    public void setThumbnail(Bitmap bitmap) {
        thumbnail = bitmap;
        // Pinned at the position known at this moment; if there is none yet, the photo isn't
        // drawn.
        thumbnailAt = myLocation;
        invalidate();
    }

    /** Switches between the light and the dark background. */
    public void switchMapType() {
        // With two colours the type goes 0, 1, 0.
        mapType = (mapType + 1) % MAP_TYPE_COLORS.length;
        invalidate();
    }

    /** Drops the route and markers of the file shown before. */
    public void clear() {
        route.clear();
        startPoint = endPoint = point = marker = null;
        invalidate();
    }

    public void setRoute(ArrayList<GpsData> gpsList) {
        route.clear();
        for (GpsData data : gpsList)
            route.add(new double[]{data.getLatitude(), data.getLongitude()});
        invalidate();
    }

    public void setStartPoint(double lat, double lng) {
        startPoint = new double[]{lat, lng};
        invalidate();
    }

    public void setEndPoint(double lat, double lng) {
        endPoint = new double[]{lat, lng};
        invalidate();
    }

    public void setPoint(double lat, double lng) {
        point = new double[]{lat, lng};
        invalidate();
    }

    public void moveMarker(double lat, double lng, boolean animate) {
        marker = new double[]{lat, lng};
        center = marker;
        invalidate();
    }

    private float x(double[] p) {
        // A degree of longitude shrinks by the cosine of the centre's latitude. Example: with the
        // centre at latitude 60, a point 0.001° east lies 0.001 × 100000 × 0.5 = 50 px right of
        // the middle.
        return (float) (getWidth() / 2.0 + (p[1] - center[1]) * SCALE * Math.cos(Math.toRadians(center[0])));
    }

    private float y(double[] p) {
        // Screen y grows downward, hence the minus: a point 0.001° north of the centre is 100 px
        // above the middle.
        return (float) (getHeight() / 2.0 - (p[0] - center[0]) * SCALE);
    }

    private void drawLine(Canvas canvas, ArrayList<double[]> points, int color) {
        // A single point draws no line.
        if (points.size() < 2)
            return;
        Path path = new Path();
        path.moveTo(x(points.get(0)), y(points.get(0)));
        for (int i = 1; i < points.size(); i++)
            path.lineTo(x(points.get(i)), y(points.get(i)));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    private void drawDot(Canvas canvas, double[] p, int color, float radius) {
        // Unset markers are skipped.
        if (p == null)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x(p), y(p), radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(MAP_TYPE_COLORS[mapType]);
        // x and y need a centre, so without one only the background shows.
        if (center == null)
            return;
        // Drawing order sets the stacking: lines first, then dots, with the phone's position and
        // the photo on top.
        drawLine(canvas, route, Color.BLUE);
        drawLine(canvas, track, Color.RED);
        drawDot(canvas, startPoint, Color.GREEN, 12f);
        drawDot(canvas, endPoint, Color.RED, 12f);
        drawDot(canvas, point, Color.MAGENTA, 12f);
        drawDot(canvas, marker, Color.BLACK, 9f);
        if (myLocationType != 0)
            drawDot(canvas, myLocation, Color.rgb(25, 118, 210), 14f);
        if (thumbnail != null && thumbnailAt != null)
            canvas.drawBitmap(thumbnail, x(thumbnailAt), y(thumbnailAt) - thumbnail.getHeight(), null);
    }
}
