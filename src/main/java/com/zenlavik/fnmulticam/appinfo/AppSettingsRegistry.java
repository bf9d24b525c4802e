/*
 * Builds, once per process, a map from setting name to SettingItem describing the app-level
 * settings, and applies new values to some of them. The private constructor reads each item's
 * current value from GpsPrefs, StorageManager, MapPreferences, AppConfig or the string resources
 * of MainActivity.instance, and AppConfig flags decide which items exist at all. getInstance
 * creates that map lazily on first call. applySetting dispatches on the item's type, persists the
 * value, mirrors it into the item's status on success, and can log and report the outcome.
 */
package com.zenlavik.fnmulticam.appinfo;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.map.MapPreferences;
import lib.core.util.Logger;
import common.core.maps.MapProviders;

import java.io.File;
import java.util.HashMap;

/**
 * Registry of the app-level setting items, keyed by setting name.
 */
public class AppSettingsRegistry {
    /**
     * Lazily created singleton, assigned only inside getInstance while holding the class lock.
     */
    private static AppSettingsRegistry instance = null;

    /**
     * Keys equal the type name passed to each SettingItem, so applySetting can match on item.type.
     * The set of entries is fixed when the constructor runs, because AppConfig flags are read only
     * then.
     */
    public HashMap<String, SettingItem> settings;

    /**
     * Dereferences MainActivity.instance for the string-resource items, so that field must be set
     * before the first getInstance call or construction fails with a NullPointerException.
     */
    private AppSettingsRegistry() {
        settings = new HashMap<>();

        // Offered only when neither the hide flag nor the unsupported flag is set. Option lists
        // are semicolon-separated, here "on;off;" with a trailing separator.
        if ((!AppConfig.hideAutoReconnect) && (!AppConfig.autoReconnectUnsupported)) {
            settings.put("auto_reconnect",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "auto_reconnect",
                            "" + GpsPrefs.getStringPref("auto_connect_setting", "off"),
                            "on;off;", SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        }

        // The default mode is the ordinal of MODE_360_VR. Lite models offer two choices, 0 and 1;
        // other models offer six, 0 through 5.
        settings.put("vr_fisheyes", new SettingItem(SettingItem.SettingScope.TYPE_APP, "vr_fisheyes",
                "" + GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal()),
                AppConfig.isLiteModel ? "0;1" : "0;1;2;3;4;5",
                SettingItem.Permission.PERMISSION_SETTABLE, true, true));

        if (!AppConfig.hideCamDirection) {
            settings.put("vr_direction", new SettingItem(SettingItem.SettingScope.TYPE_APP, "vr_direction",
                    "" + GpsPrefs.getInt("vr_direction", 0), "0;1;2",
                    SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        }

        if (!AppConfig.hideGlass) {
            settings.put("vr_glass", new SettingItem(SettingItem.SettingScope.TYPE_APP, "vr_glass",
                    "" + GpsPrefs.getInt("vr_settings", 0), "0;1",
                    SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        }

        settings.put("vr_control", new SettingItem(SettingItem.SettingScope.TYPE_APP, "vr_control",
                "" + GpsPrefs.getInt("vr_control", 0), "0;1;2",
                SettingItem.Permission.PERMISSION_SETTABLE, true, true));

        // The status is the ordinal of the current sort order. applySetting turns it back into an
        // enum with values()[index].
        settings.put("file_sort",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "file_sort",
                        "" + StorageManager.getInstance().getSortOrder().ordinal(), "0;1;",
                        SettingItem.Permission.PERMISSION_SETTABLE, true, true));

        // When cachePath is null, fileDir is null: the item shows "0" as its size, and its apply
        // callback does nothing.
        File fileDir = MultiCamApplication.cachePath != null ? new File(MultiCamApplication.cachePath) : null;
        settings.put("file_cache_clear",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "file_cache_clear",
                        fileDir != null ? "" + StorageManager.getInstance().getCacheSize(fileDir) : "0", null,
                        SettingItem.Permission.PERMISSION_SETTABLE, true, true,
                        new Event() {
                            @Override
                            public void onSettingApply() {
                                // Same null guard as above, because the callback captures fileDir.
                                if (fileDir == null) return;
                                StorageManager.getInstance().clearCache(fileDir);
                            }
                        }));

        if (AppConfig.mapEnabled) {
            MapPreferences prefs = MapPreferences.getInstance(MultiCamApplication.getContext());
            int val = prefs.getInt(MapPreferences.MapPreferenceKey.MAP_TYPE, 0);

            // fall back to the first available map provider
            if (!MapProviders.isAvailable(val)) {
                // Worked example: if the stored type is 1 and provider 1 is unavailable but
                // provider 0 is available, val becomes 0. If neither 0 nor 1 is available, val
                // becomes 2.
                if (MapProviders.isAvailable(0)) val = 0;
                else if (MapProviders.isAvailable(1)) val = 1;
                else val = 2;
            }

            int speed_unit_val = prefs.getInt(MapPreferences.MapPreferenceKey.SPEED_UNIT, 0);

            // Lists only the providers that are available. For example, with both available and
            // offline use permitted, the list is "0;1;".
            String mapOptions = "";
            if (MapProviders.isAvailable(0))
                mapOptions += "0;";

            boolean isOfflineMap = false;
            // Provider 1 is offered only when it is available and at least one holds: event
            // recording is off, the model is lite, or offline maps are allowed. Offering it also
            // adds the read-only offlinemap entry below.
            if ((!AppConfig.eventRecEnabled || AppConfig.isLiteModel || AppConfig.offlineMapAllowed)
                    && MapProviders.isAvailable(1)) {
                mapOptions += "1;";
                isOfflineMap = true;
            }

            // The map_setting item is left out entirely when no provider qualified.
            if (!mapOptions.equals(""))
                settings.put("map_setting",
                        new SettingItem(SettingItem.SettingScope.TYPE_APP, "map_setting",
                                "" + val, mapOptions, SettingItem.Permission.PERMISSION_SETTABLE, true, true));
            // Lite models get no speed_unit choice, although the stored value was still read
            // above.
            if (!AppConfig.isLiteModel)
                settings.put("speed_unit",
                        new SettingItem(SettingItem.SettingScope.TYPE_APP, "speed_unit",
                                "" + speed_unit_val, "0;1",
                                SettingItem.Permission.PERMISSION_SETTABLE, true, true));
            if (isOfflineMap)
                settings.put("offlinemap",
                        new SettingItem(SettingItem.SettingScope.TYPE_APP, "offlinemap",
                                null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
        }

        // The remaining read-only entries have null or empty option lists, and the user cannot set
        // them.
        settings.put("app_version",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_version",
                        AppConfig.appVersion, null, SettingItem.Permission.PERMISSION_READONLY,
                        false, true));

        if (!AppConfig.isLiteModel) {
            settings.put("app_about",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_about",
                            null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));
        }

        settings.put("app_disclaimer",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_disclaimer",
                        null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));

        settings.put("fw_ota",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "fw_ota",
                        null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));

        settings.put("app_ota",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_ota",
                        null, "", SettingItem.Permission.PERMISSION_READONLY, true, false));

        settings.put("app_live_rtmp",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_live_rtmp",
                        "" + GpsPrefs.getStringPref("live_rtmp_enable", "off"),
                        "on;off;", SettingItem.Permission.PERMISSION_SETTABLE, true, true));

        if(AppConfig.supportLiveStreamMirror) {
            settings.put("app_live_mirror",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_live_mirror",
                            "" + GpsPrefs.getStringPref("live_stream_mirror", "on"),
                            "on;off;", SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        }
        // These values are resolved once from MainActivity.instance's resources, so they keep the
        // text that was current at construction.
        settings.put("app_name",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_name",
                        MainActivity.instance.getString(StringRes.app_name),
                        null, SettingItem.Permission.PERMISSION_READONLY, false, true));

        settings.put("app_company",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_company",
                        MainActivity.instance.getString(StringRes.fn_company_name),
                        null, SettingItem.Permission.PERMISSION_READONLY, false, true));

        settings.put("app_copyright",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_copyright",
                        MainActivity.instance.getString(StringRes.fn_lunch_copyright),
                        null, SettingItem.Permission.PERMISSION_READONLY, false, true));

        settings.put("app_website",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_website",
                        MainActivity.instance.getString(StringRes.fn_web_link),
                        null, SettingItem.Permission.PERMISSION_READONLY, true, true));

        settings.put("app_licenses",
                new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_licenses",
                        MainActivity.instance.getString(StringRes.title_app_licenses),
                        null, SettingItem.Permission.PERMISSION_READONLY, true, false));

        // These four items exist only when event recording is enabled. storage_available_limit
        // defaults to the string "3.0GB".
        if (AppConfig.eventRecEnabled) {
            settings.put("event_trigger_recording",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "event_trigger_recording",
                            "" + "", null, SettingItem.Permission.PERMISSION_SETTABLE, true, false));

            settings.put("app_screen",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_screen",
                            "" + "", null, SettingItem.Permission.PERMISSION_SETTABLE, true, false));

            settings.put("storage_available_limit",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "storage_available_limit",
                            "" + GpsPrefs.getStringPref("storage_available_limit", "3.0GB"),
                            null, SettingItem.Permission.PERMISSION_SETTABLE, true, true));

            settings.put("storage_available",
                    new SettingItem(SettingItem.SettingScope.TYPE_APP, "storage_available",
                            "" + GpsPrefs.getStringPref("storage_available", ""),
                            null, SettingItem.Permission.PERMISSION_READONLY, false, true));
        }
    }

    /**
     * Creation happens under the class lock, so concurrent first calls build only one registry.
     */
    public static AppSettingsRegistry getInstance() {
        synchronized (AppSettingsRegistry.class) {
            if (instance == null)
                instance = new AppSettingsRegistry();
        }
        return instance;
    }

    /**
     * Applies a new value to an app setting; when {@code log} is set, the
     * outcome is logged and reported.
     *
     * @return whether the value was applied
     */
    public static boolean applySetting(SettingItem item, String value, boolean log) {
        // Any type not matched below leaves result false, so the call reports failure. Numeric
        // types pass value through Integer.parseInt, which throws NumberFormatException on
        // non-numeric text.
        boolean result = false;
        // For file_sort, an index outside the enum range throws ArrayIndexOutOfBoundsException
        // from values().
        if (item.type.equals("file_sort")) {
            if (value != null && StorageManager.getInstance().setSortOrder(
                    StorageManager.FileSortOrder.values()[Integer.parseInt(value)])) {
                item.setStatus(value);
                result = true;
            }
        } else if (item.type.equals("file_cache_clear")) {
            File f = new File(MultiCamApplication.cachePath);
            if (!f.exists()) {
                result = true;
            } else {
                result = StorageManager.getInstance().clearCache(f);
            }
        } else if (item.type.equals("vr_fisheyes")) {
            if (value != null) {
                // The status changes only when the write succeeds, so the item keeps mirroring the
                // stored preference.
                result = GpsPrefs.putInt2("vr_fisheyes_mode", Integer.parseInt(value));
                if (result) item.setStatus(value);
            }
        } else if (item.type.equals("vr_direction")) {
            if (value != null) {
                // The vr_direction setting is stored under a preference key of the same name.
                result = GpsPrefs.putInt2("vr_direction", Integer.parseInt(value));
                if (result) item.setStatus(value);
            }
        } else if (item.type.equals("vr_glass")) {
            if (value != null) {
                // The vr_glass setting is stored under the "vr_settings" preference key, the same
                // key the constructor reads.
                result = GpsPrefs.putInt2("vr_settings", Integer.parseInt(value));
                if (result) item.setStatus(value);
            }
        } else if (item.type.equals("vr_control")) {
            if (value != null) {
                result = GpsPrefs.putInt2("vr_control", Integer.parseInt(value));
                if (result) item.setStatus(value);
            }
        } else if (item.type.equals("auto_reconnect")) {
            // String-backed settings update the item's status on success, as the integer-backed
            // VR settings do.
            if (value != null && GpsPrefs.putString2("auto_connect_setting", value)) {
                item.setStatus(value);
                result = true;
            }
        } else if (item.type.equals("storage_available_limit")) {
            // The value is stored as free text; no check against an option list happens here.
            if (value != null && GpsPrefs.putString2("storage_available_limit", value)) {
                item.setStatus(value);
                result = true;
            }
        }
        // Logging is optional, but when it happens it is paired with a report: code 1 on success
        // and -100 on failure, both with 0 as the second argument.
        if (log) {
            if (result) {
                Logger.d("AppInfo", "set " + item.type + ": " + value + " ==> success");

                ErrorReporter.report(1, 0);
            } else {
                Logger.d("AppInfo", "set " + item.type + ": " + value + "  ==> fail");

                ErrorReporter.report(-100, 0);
            }
        }

        // Returns true only if the matching branch persisted the value, or for the cache clear.
        return result;
    }

}
