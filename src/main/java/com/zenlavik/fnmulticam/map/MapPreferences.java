/*
 * Holds one shared store of int map settings, keyed by the enum constant names, in a private
 * preferences file.
 */
package com.zenlavik.fnmulticam.map;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The map and speed display choices, kept in their own preferences file.
 */
public class MapPreferences {
    public enum MapPreferenceKey {
        MAP_TYPE, SPEED_UNIT
    }

    private static MapPreferences instance;
    private final SharedPreferences prefs;

    private MapPreferences(Context context) {
        prefs = context.getSharedPreferences("map_preferences", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Made once on the first call with the application context; later contexts are ignored and the
     * same instance is returned.
     */
    public static synchronized MapPreferences getInstance(Context context) {
        if (instance == null)
            instance = new MapPreferences(context.getApplicationContext());
        return instance;
    }

    public int getInt(MapPreferenceKey key, int defaultValue) {
        return prefs.getInt(key.name(), defaultValue);
    }

    public void putInt(MapPreferenceKey key, int value) {
        // apply saves in the background, and getInt sees the new value at once.
        prefs.edit().putInt(key.name(), value).apply();
    }
}
