/*
 * Wraps two SharedPreferences stores behind static methods: the app's default preferences, which
 * hold P2P domain, UID and login entries, RTMP settings and generic values, and a private
 * "GPS_DATABASE" file for GPS strings. init must run before any other method, because both fields
 * stay null until then. On each init the GPS file is wiped unless it carries the expected version
 * marker. Multi-value records are pipe-joined strings kept in string sets, with one entry per
 * device prefix.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class GpsPrefs {
	public enum SettingsType {
		SETTINGS_NORMAL,
		SETTINGS_VR
	}
	
	public enum SettingsPosition {
		SETTINGS_UPPER,
		SETTINGS_BOTTOM,
		SETTINGS_FRONT
	}
	
	public enum CameraMode {
		MODE_NORMAL,
		MODE_360_VR,
		MODE_SEGMENTATION_4IN1,
		MODE_SEGMENTATION_2IN1,
		MODE_BALL,
		MODE_ASTEROID,
		MODE_PANORAMA
	} 
	
	public enum LensMode {
		MODE_NORMAL,
		MODE_SINGLE_FISHEYES,
		MODE_HALF_DEWARP,
		MODE_BALL,
		MODE_FULL_DEWARP,
		MODE_DUAL_FISHEYES
	}
	
	public enum ControlMode {
		CONTROL_TOUCH, 
		CONTROL_MOTION_WITH_TOUCH, 
		CONTROL_MOTION		
	}
	
	/**
	 * Both stay null until init, so any accessor called earlier throws NullPointerException.
	 */
	private static SharedPreferences defaultPrefs = null;
	private static SharedPreferences gpsPrefs = null;

	public static void init(Context context) {
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		gpsPrefs = context.getSharedPreferences("GPS_DATABASE", Context.MODE_PRIVATE);

		// The marker lives inside the GPS file itself. A missing marker reads as "" and so also
		// triggers the wipe. Clearing runs before the marker is written so the marker survives.
		String gpsVersion = getStringValue("gps_version", "");
		if (!gpsVersion.equals("gps_rule_1.0")) {
			clearGps();
			putGpsString("gps_version", "gps_rule_1.0");
		}
	}

	public static String getDomainOtus() {
		return defaultPrefs.getString("p2p_domain_otus", null);
	}

	/**
	 * A null otus is ignored. The list update and the current-value update share one editor and
	 * are applied asynchronously together.
	 */
	public static void saveDomainOtus(String otus, boolean force) {
		if (otus == null) return;

		SharedPreferences.Editor editor = defaultPrefs.edit();

		HashSet<String> domainOtusList = getDomainOtusList();

		if (!domainOtusList.contains(otus)) {
			domainOtusList.add(otus);
			editor.putStringSet("p2p_domain_otus_list", domainOtusList);
		}

		// Example: with "a" stored, saveDomainOtus("b", false) adds "b" to the list but keeps "a"
		// current, and with force true "b" becomes current.
		if (force || getDomainOtus() == null) {
			editor.putString("p2p_domain_otus", otus);
		}

		editor.apply();
	}

	/**
	 * The copy lets callers modify the result freely. A missing key gives an empty set.
	 */
	public static HashSet<String> getDomainOtusList() {
		Set<String> set = defaultPrefs.getStringSet("p2p_domain_otus_list", new HashSet<String>());
		return new HashSet(set);
	}

	public static HashSet<String> getUidSet() {
		Set<String> set = defaultPrefs.getStringSet("p2p_uid", new HashSet<String>());
		return new HashSet(set);
	}

	/**
	 * Each stored entry is mac|uid|otus|loginAddress|loginPort, and any earlier entry starting
	 * with mac is replaced. Null otus or login parts are joined as the text "null".
	 */
	public static void saveUid(String mac, String uid, String otus, String loginAddress, String loginPort) {
		if (mac == null || uid == null) return;

		String encoded = mac + "|" + uid + "|" + otus + "|" + loginAddress + "|" + loginPort;
		HashSet<String> set = getUidSet();
		// Removal loops over a copy because removing from the set being iterated would throw
		// ConcurrentModificationException.
		HashSet<String> temp = new HashSet(set);

		for (String item : temp) {
			if (item.startsWith(mac)) {
				set.remove(item);
			}
		}

		set.add(encoded);
		defaultPrefs.edit().putStringSet("p2p_uid", set).apply();
	}

	/**
	 * Keeps a camera's P2P login as deviceId|uid|password|ssid|domains in the p2p_info set, one
	 * entry a device (a newer one replaces it).
	 */
	public static void saveP2pInfo(String deviceId, String uid, String password, String ssid, String domains) {
		// The set returned by getStringSet must not be modified, so it is copied before editing.
		HashSet<String> set = new HashSet<String>(defaultPrefs.getStringSet("p2p_info", new HashSet<String>()));
		for (String item : new HashSet<String>(set)) {
			if (item.startsWith(deviceId + "|"))
				set.remove(item);
		}
		set.add(deviceId + "|" + uid + "|" + password + "|" + ssid + "|" + domains);
		defaultPrefs.edit().putStringSet("p2p_info", set).apply();
	}

	/**
	 * Same prefix removal as saveUid but without adding a replacement entry.
	 */
	public static void removeUidsWithPrefix(String mac) {
		HashSet<String> set = getUidSet();
		HashSet<String> temp = new HashSet(set);

		for (String item : temp) {
			if (item.startsWith(mac)) {
				set.remove(item);
			}
		}

		defaultPrefs.edit().putStringSet("p2p_uid", set).apply();
	}

	public static String getStringPref(String name, String defVal) {
		return defaultPrefs.getString(name, defVal);
	}

	/**
	 * The methods ending in 2 use commit, which writes synchronously and returns whether the write
	 * succeeded.
	 */
	public static boolean putBoolean2(String name, boolean val) {
		return defaultPrefs.edit().putBoolean(name, val).commit();
	}
	
	public static boolean getBoolean(String name, boolean def) {
		return defaultPrefs.getBoolean(name, def);
	}
	
	
	public static boolean putInt2(String name, int val) {
		return defaultPrefs.edit().putInt(name, val).commit();
	}
	
	public static int getInt(String name, int def) {
		return defaultPrefs.getInt(name, def);
	}
	
	public static boolean putLong2(String name, long val) {
		return defaultPrefs.edit().putLong(name, val).commit();
	}
	
	/**
	 * The int default is widened to long.
	 */
	public static long getLong(String name, int def) {
		return defaultPrefs.getLong(name, def);
	}
	
	public static boolean putString2(String name, String val) {
		return defaultPrefs.edit().putString(name, val).commit();
	}
	
	//RTMP
	public static String getRtmpEnable() {
		return defaultPrefs.getString("live_rtmp_enable", "");
	}

	public static boolean setRtmpEnable(String enable) {
		// A null value returns false and leaves the stored value untouched.
		if (enable == null) return false;
		return defaultPrefs.edit().putString("live_rtmp_enable", enable).commit();
	}
	
	
	public static String getRtmpLink() {
		return defaultPrefs.getString("live_rtmp_link", "");
	}
	
	public static boolean setRtmpLink(String link) {
		if (link == null) return false;
		return defaultPrefs.edit().putString("live_rtmp_link", link).commit();
	}
	
	
	//GPS
	
	public static String getStringValue(String name, String def) {
		// GPS accessors read the separate private file, so clearGps never touches keys in the
		// default preferences.
		return gpsPrefs.getString(name, def);
	}
	
	public static boolean putGpsString(String name, String val) {
		return gpsPrefs.edit().putString(name, val).commit();
	}
	
	public static boolean removeGps(String name) {
		return gpsPrefs.edit().remove(name).commit();
	}
	
	/**
	 * This also removes the "gps_version" marker, so the next init finds no marker and clears
	 * again.
	 */
	public static boolean clearGps() {
		return gpsPrefs.edit().clear().commit();
	}
}
