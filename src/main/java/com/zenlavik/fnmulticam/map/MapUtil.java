package com.zenlavik.fnmulticam.map;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;

/**
 * Map helpers for the settings screens.
 */
public class MapUtil {

    /**
     * Opens the map that works without a network (the app's own MapView) over the whole screen,
     * at the phone's last known position; back closes it.
     */
    public static void showOfflineMap(final boolean animate) {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainActivity.current;
                if (activity == null)
                    return;
                Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                if (!animate)
                    dialog.getWindow().setWindowAnimations(0);
                MapView mapView = new MapView(activity, MapView.MapStyle.STYLE_LIVE);
                mapView.showMyLocation();
                try {
                    LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
                    Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (last != null)
                        mapView.moveTo(last.getLatitude(), last.getLongitude(), false);
                } catch (SecurityException e) {
                    // no permission: the map shows no position
                }
                dialog.setContentView(mapView);
                dialog.show();
            }
        });
    }
}
