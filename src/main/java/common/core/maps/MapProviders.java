package common.core.maps;

/**
 * The map providers a map setting can choose: 0 Google Maps, 1 AMap (Gaode), as the setting's
 * option labels name them. A provider is available when its map library ships with the app.
 */
public class MapProviders {
    private static final String[] MAP_VIEW_CLASSES = {
            "com.google.android.gms.maps.MapView",
            "com.amap.api.maps.MapView"
    };

    public static boolean isAvailable(int provider) {
        if (provider < 0 || provider >= MAP_VIEW_CLASSES.length)
            return false;
        try {
            Class.forName(MAP_VIEW_CLASSES[provider]);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
