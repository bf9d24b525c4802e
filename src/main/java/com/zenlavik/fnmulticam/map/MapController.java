/*
 * Registers with the location manager for GPS fixes and turns each fix into a position and a
 * GpsData for the single LiveEventListener set. setListener stops updates when the listener is
 * cleared and restarts them when a new one arrives after such a stop. The first start must come
 * from start().
 */
package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import core.lib.gps.LiveEventListener;
import core.shared.media.gps.GpsData;
import lib.core.util.Logger;

/**
 * Follows the phone's position through the system's location service and hands each fix to the
 * live screen that listens.
 */
public class MapController implements LocationListener {
    private final Context context;
    private LiveEventListener listener;
    /**
     * Set only after the request succeeds, so a failed start can be tried again.
     */
    private boolean started;
    /**
     * Set when clearing the listener stopped updates; the next non-null listener then restarts
     * them.
     */
    private boolean paused;

    MapController(Context context) {
        this.context = context;
    }

    /** Asks for position updates, once; without the location permission nothing arrives. */
    public synchronized void start() {
        if (started)
            return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Asks for at most one fix per 1000 ms with no distance limit, delivered on the main
            // thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.d("MapController", "no location updates: " + e);
        }
    }

    /** The screen that gets the positions; null for none. */
    public synchronized void setListener(LiveEventListener listener) {
        this.listener = listener;
        if (listener == null && started) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            started = false;
            paused = true;
        } else if (listener != null && paused) {
            paused = false;
            start();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Read once, so the null check and the call use the same listener even if setListener runs
        // meanwhile.
        LiveEventListener l = listener;
        if (l != null)
            l.onLocationChanged(location.getLatitude(), location.getLongitude(),
                    new GpsData(location.getLatitude(), location.getLongitude(), location.getSpeed(), null));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
