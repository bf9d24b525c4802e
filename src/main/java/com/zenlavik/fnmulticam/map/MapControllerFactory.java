package com.zenlavik.fnmulticam.map;

import android.app.Application;

/**
 * Gives the app's one MapController, so the live screens share one position source.
 */
public class MapControllerFactory {
    private static MapController controller;

    public static synchronized MapController create(Application application) {
        if (controller == null)
            controller = new MapController(application);
        return controller;
    }
}
