/*
 * Holds one app or camera setting as raw strings (key, current value, option list) and turns them
 * into localized text for display. Each constructor stores the key first, then runs setStatus and
 * then setOptions; both read the key, and they may swap in values from GpsPrefs or add an option
 * when AppConfig.fisheyeEnabled is set. getDisplayValue and getDisplayOptions pass each raw string
 * through getDisplayText. That method tries key-specific rules first, then formatTimeValue, then a
 * shared word table, and returns the raw string when nothing matches. getTitle maps the key to a
 * title resource, and for two keys the choice depends on a model string that must be set through
 * setModel beforehand. A listener fixed at construction is called back through notifyListener.
 */
package com.zenlavik.fnmulticam.prefs;

import android.content.Context;
import android.os.Environment;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.StringRes;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One setting entry; the public fields are read and written directly by callers, and only model
 * and listener are hidden behind methods.
 */
public class SettingItem {
    /**
     * Device model string, set only through setModel and read only by getTitle to choose between
     * two title variants; it stays null until setModel is called.
     */
    private String model;

    /**
     * Whether the setting belongs to the app itself or to a connected camera; this class only
     * stores it and prints it in toString.
     */
    public enum SettingScope {
        TYPE_APP,
        TYPE_CAMERA
    }

    /**
     * Access level of the setting; this class stores it and prints it in toString but does not
     * change its behaviour based on it.
     */
    public enum Permission {
        PERMISSION_SETTABLE,
        PERMISSION_MULTIPLE_SETTABLE,
        PERMISSION_READONLY,
        PERMISSION_WRITEONLY,
        PERMISSION_UNKNOWN
    }


    /**
     * Callback fired by notifyListener, synchronously on the caller's thread, with the item whose
     * value changed.
     */
    public static interface SettingListener
    {
        /**
         * Receives the same SettingItem instance, so the implementation can read the updated
         * status straight from it.
         */
        public abstract void onSettingChanged(SettingItem item);
    };

    /**
     * Scope of this entry; set by every constructor and never changed inside the class.
     */
    public SettingScope settingType;

    /**
     * Set only by setOptions: true when the option list is exactly an on/off pair and the status
     * is "on" or "off" at that moment. It is not recomputed when status changes later.
     */
    public boolean isToggle;
    /**
     * Setting key that drives every branch in getDisplayText, getTitle, setOptions and setStatus;
     * setOptions and setStatus call type.equals directly, so it must be non-null before they run.
     */
    public String type;
    /**
     * Raw current value as reported or stored (for example "off", "5 min" or "+1.0");
     * getDisplayValue localizes it without changing it.
     */
    public String status;
    /**
     * Raw option values split from a ';'-separated string, in their original order; null when no
     * options were given, which getDisplayOptions passes on as null.
     */
    public ArrayList<String> options;
    /**
     * Access level given at construction.
     */
    public Permission permission;
    /**
     * Grouping label; only the long constructor sets it, so it is null for items made by the other
     * two constructors.
     */
    public String group;
    /**
     * Section label; like group, it is set only by the long constructor.
     */
    public String section;
    /**
     * Boxed on purpose so it can be null: the long constructor sets it, and the other constructors
     * leave it null rather than false.
     */
    public Boolean enabled;
    /**
     * Visibility flag passed in by every constructor.
     */
    public boolean visible;
    /**
     * Flag marking an advanced setting, passed in by every constructor.
     */
    public boolean advanced;
    /**
     * Listener fixed at construction; no setter exists, so hasListener stays consistent with it.
     */
    private SettingListener listener;
    /**
     * Mirrors listener != null as computed once in the constructor, which lets callers check for a
     * listener without calling notifyListener.
     */
    public boolean hasListener;

    /**
     * Short form without group, section or enabled; those three stay null.
     */
    public SettingItem(SettingScope settingType, String type, String status, String options,
                       Permission permission, boolean visible, boolean advanced,
                       SettingListener listener)
    {
        // type must be assigned before setStatus and setOptions, because both branch on it
        // immediately.
        this.settingType = settingType;
        this.type = type;
        // setStatus must run before setOptions: setOptions reads status to decide isToggle, so
        // reversing the two calls would compute the flag from a null status.
        setStatus(status);
        // Parses the ';'-separated option string and sets isToggle as a side effect.
        setOptions(options);
        this.permission = permission;
        this.visible = visible;
        this.advanced = advanced;
        this.listener = listener;
        // Computed once here; the listener cannot be replaced afterwards.
        this.hasListener = (listener != null);
    }

    /**
     * Full form that also sets group, section and the nullable enabled flag.
     */
    public SettingItem(SettingScope settingType, String type, String status, String options,
                       Permission permission, String group, String section, Boolean enabled,
                       boolean visible, boolean advanced, SettingListener listener)
    {
        // As in the short constructor, type comes first because setStatus and setOptions both read
        // it.
        this.settingType = settingType;
        this.type = type;
        // Order matters for the same reason as in the short constructor: isToggle in setOptions
        // depends on the status assigned here.
        setStatus(status);
        setOptions(options);
        this.permission = permission;
        this.group = group;
        this.section = section;
        // May be null; callers that unbox it need to handle that case.
        this.enabled = enabled;
        this.visible = visible;
        this.advanced = advanced;
        this.listener = listener;
        this.hasListener = (listener != null);
    }

    /**
     * Convenience form with no listener, so hasListener ends up false and notifyListener returns
     * false.
     */
    public SettingItem(SettingScope settingType, String type, String status, String options, Permission permission, boolean visible, boolean advanced) {
        // Delegates with a null listener; group, section and enabled remain null.
        this(settingType, type, status, options, permission, visible, advanced, null);
    }

    /**
     * Call this before getTitle; it only affects the titles for "video_timelapse" and
     * "parking_monitor_emr".
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns true only when a listener was present and has already been called; the callback runs
     * inline before this method returns.
     */
    public boolean notifyListener()
    {
        // With no listener this is a no-op that reports false, so callers can use the return value
        // to fall back to their own handling.
        if(this.listener == null)
            return false;
        this.listener.onSettingChanged(this);
        return true;
    }

    /**
     * Builds an array parallel to options, so index i of the result is the display text for
     * options.get(i); a caller can map a chosen index back to the raw value.
     */
    public String[] getDisplayOptions(Context context)
    {
        // No options gives null, not an empty array, so callers must check for null.
        if(options == null)
            return null;
        String[] strs = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            // Each entry goes through the same rules as the current value, so the option list and
            // the selected value are shown consistently.
            String str = getDisplayText(context, options.get(i));
            strs[i] = str;
        }
        return strs;
    }

    /**
     * Localized text for the current status; returns null when status is null, because
     * getDisplayText does.
     */
    public String getDisplayValue(Context context)
    {
        return getDisplayText(context, status);
    }

    /**
     * Resolves a raw value to display text in three stages: a branch chosen by type that returns
     * on a match, then formatTimeValue, then a shared table of common words. A type branch that
     * finds no match falls through to the later stages instead of returning. Anything still
     * unmatched comes back as the raw string.
     */
    private String getDisplayText(Context context, String str)
    {
        // A null value short-circuits to null before any type check.
        if(str == null)
            return null;

        // A null type skips every key-specific branch and goes straight to the shared fallbacks
        // below.
        if(type != null) {
            // Sort order is stored as "0" or "1"; other values fall through to the generic
            // handling.
            if(type.equals("file_sort")) {
                if(str.equals("0"))
                    return context.getString(StringRes.fn_item_new_old);
                else if(str.equals("1"))
                    return context.getString(StringRes.fn_item_old_new);
            }
            else if(type.equals("file_cache_clear") || type.equals("camera_free") || type.equals("camera_total")) {
                // The value is read as a byte count and scaled by 1024 at each step, so a
                // sub-kilobyte amount still shows in KB, for example "512" becomes "0.5 KB".
                try {
                    // Any text Double.parseDouble accepts passes this step, decimals included.
                    double size = Double.parseDouble(str);
                    // Worked example: "1536" gives 1.5, which is under 1024, so the result is "1.5
                    // KB".
                    size = size / 1024;
                    // String.format uses the default locale, so the decimal separator follows the
                    // device setting.
                    if(size < 1024)
                        return String.format("%.1f KB", size);
                    // Worked example: "5242880" gives 5120 KB, which is not under 1024, so it
                    // becomes 5.0 and shows as "5.0 MB".
                    size = size / 1024;
                    if(size < 1024)
                        return String.format("%.1f MB", size);
                    // GB is the largest unit, so even very large sizes stay in GB; "3221225472"
                    // shows as "3.0 GB".
                    size = size / 1024;
                    return String.format("%.1f GB", size);
                }
                catch(NumberFormatException e)
                {
                    // A non-numeric size is logged and then falls out of this branch into
                    // formatTimeValue and the shared table below.
                    e.printStackTrace();
                }
            }
            else if(type.equals("language")) {
                // Language codes are compared case-insensitively, so "EN" and "en" both match; an
                // unlisted code falls through to the generic handling and is shown raw.
                if(str.equalsIgnoreCase("en"))
                    return context.getString(StringRes.fn_item_en);
                else if(str.equalsIgnoreCase("fr"))
                    return context.getString(StringRes.fn_item_fr);
                else if(str.equalsIgnoreCase("es"))
                    return context.getString(StringRes.fn_item_es);
                else if(str.equalsIgnoreCase("de"))
                    return context.getString(StringRes.fn_item_de);
                else if(str.equalsIgnoreCase("it"))
                    return context.getString(StringRes.fn_item_it);
                else if(str.equalsIgnoreCase("sc"))
                    return context.getString(StringRes.fn_item_sc);
                else if(str.equalsIgnoreCase("tc"))
                    return context.getString(StringRes.fn_item_tc);
                else if(str.equalsIgnoreCase("ru"))
                    return context.getString(StringRes.fn_item_ru);
                else if(str.equalsIgnoreCase("ar"))
                    return context.getString(StringRes.fn_item_ar);
                else if(str.equalsIgnoreCase("bg"))
                    return context.getString(StringRes.fn_item_bg);
                else if(str.equalsIgnoreCase("ca"))
                    return context.getString(StringRes.fn_item_ca);
                else if(str.equalsIgnoreCase("cs"))
                    return context.getString(StringRes.fn_item_cs);
                else if(str.equalsIgnoreCase("da"))
                    return context.getString(StringRes.fn_item_da);
                else if(str.equalsIgnoreCase("fi"))
                    return context.getString(StringRes.fn_item_fi);
                else if(str.equalsIgnoreCase("he"))
                    return context.getString(StringRes.fn_item_he);
                else if(str.equalsIgnoreCase("hu"))
                    return context.getString(StringRes.fn_item_hu);
                else if(str.equalsIgnoreCase("id"))
                    return context.getString(StringRes.fn_item_id);
                else if(str.equalsIgnoreCase("ka"))
                    return context.getString(StringRes.fn_item_ka);
                else if(str.equalsIgnoreCase("ko"))
                    return context.getString(StringRes.fn_item_ko);
                else if(str.equalsIgnoreCase("mn"))
                    return context.getString(StringRes.fn_item_mn);
                else if(str.equalsIgnoreCase("nl"))
                    return context.getString(StringRes.fn_item_nl);
                else if(str.equalsIgnoreCase("pl"))
                    return context.getString(StringRes.fn_item_pl);
                else if(str.equalsIgnoreCase("pt"))
                    return context.getString(StringRes.fn_item_pt);
                else if(str.equalsIgnoreCase("br"))
                    return context.getString(StringRes.fn_item_br);
                else if(str.equalsIgnoreCase("ro"))
                    return context.getString(StringRes.fn_item_ro);
                else if(str.equalsIgnoreCase("sk"))
                    return context.getString(StringRes.fn_item_sk);
                else if(str.equalsIgnoreCase("sl"))
                    return context.getString(StringRes.fn_item_sl);
                else if(str.equalsIgnoreCase("sq"))
                    return context.getString(StringRes.fn_item_sq);
                else if(str.equalsIgnoreCase("sv"))
                    return context.getString(StringRes.fn_item_sv);
                else if(str.equalsIgnoreCase("te"))
                    return context.getString(StringRes.fn_item_te);
                else if(str.equalsIgnoreCase("th"))
                    return context.getString(StringRes.fn_item_th);
                else if(str.equalsIgnoreCase("tr"))
                    return context.getString(StringRes.fn_item_tr);
                else if(str.equalsIgnoreCase("vi"))
                    return context.getString(StringRes.fn_item_vi);
                else if(str.equalsIgnoreCase("ja"))
                    return context.getString(StringRes.fn_item_ja);
                else if(str.equalsIgnoreCase("ms"))
                    return context.getString(StringRes.fn_item_ms);
            }
            else if(type.equals("pip_style")) {
                // Layout codes are lower-cased before an exact match, so "1T1F" matches too; the
                // codes themselves are not interpreted here.
                if(str.toLowerCase().equals("1t1f"))
                    return context.getString(StringRes.fn_item_1t1f);
                else if(str.toLowerCase().equals("1t1b2s"))
                    return context.getString(StringRes.fn_item_1t1b2s);
                else if(str.toLowerCase().equals("1t1s2b"))
                    return context.getString(StringRes.fn_item_1t1s2b);
                else if(str.toLowerCase().equals("2t2f"))
                    return context.getString(StringRes.fn_item_2t2f);
                else if(str.toLowerCase().equals("2t1b2s"))
                    return context.getString(StringRes.fn_item_2t1b2s);
                else if(str.toLowerCase().equals("2t1s2b"))
                    return context.getString(StringRes.fn_item_2t1s2b);
            }
            else if(type.equals("button_sound")) {
                // "off" is checked first, because Integer.parseInt would reject it anyway; that
                // would make it fall through to the shared table's generic off label instead of
                // this volume-specific one.
                if(str.toLowerCase().equals("off"))
                    return context.getString(StringRes.fn_item_volume_off);
                // A parse failure is swallowed silently and the value continues to the generic
                // fallbacks.
                try {
                    // Integer.parseInt also accepts a leading sign or leading zeros.
                    int volume = Integer.parseInt(str);
                    return "" + volume + "%";
                }
                catch(NumberFormatException e)
                {
                }
            }
            else if(type.equals("sensor_sensitivity")) {
                // Only level1, level2, level3 and level7 have dedicated strings; other "levelN"
                // values are formatted by the two rules below.
                if(str.toLowerCase().equals("low"))
                    return context.getString(StringRes.fn_item_sensor_sensitivity_low);
                else if(str.toLowerCase().equals("medium"))
                    return context.getString(StringRes.fn_item_sensor_sensitivity_medium);
                else if(str.toLowerCase().equals("high"))
                    return context.getString(StringRes.fn_item_sensor_sensitivity_high);
                else if(str.toLowerCase().equals("level1"))
                    return context.getString(StringRes.fn_item_level1);
                else if(str.toLowerCase().equals("level2"))
                    return context.getString(StringRes.fn_item_level2);
                else if(str.toLowerCase().equals("level3"))
                    return context.getString(StringRes.fn_item_level3);
                else if(str.toLowerCase().equals("level7"))
                    return context.getString(StringRes.fn_item_level7);
                else if(str.toLowerCase().startsWith("level ")) {
                    // The whole value is lower-cased first and every "level " is replaced, so
                    // "LEVEL 4" becomes "Level 4".
                    return str.toLowerCase().replaceAll("level ", "Level ");
                }
                else if(str.toLowerCase().startsWith("level")) {
                    // The unspaced form gains a space: "level5" becomes "Level 5". It is tested
                    // after the spaced form, so "level 5" never reaches this line and cannot end
                    // up with a double space.
                    return str.toLowerCase().replaceAll("level", "Level ");
                }
            }
            else if(type.equals("wb") || type.equals("video_wb") || type.equals("photo_wb")) {
                // White-balance names are matched lower-cased, and the parenthesized fluorescent
                // variants must match exactly, with no spaces inside the parentheses.
                if(str.toLowerCase().equals("daylight"))
                    return context.getString(StringRes.fn_item_daylight);
                else if(str.toLowerCase().equals("cloudy"))
                    return context.getString(StringRes.item_cloudy);
                else if(str.toLowerCase().equals("tungsten"))
                    return context.getString(StringRes.item_tungsten);
                else if(str.toLowerCase().equals("fluorescent"))
                    return context.getString(StringRes.item_fluorescent);
                else if(str.toLowerCase().equals("fluorescent(daylight)"))
                    return context.getString(StringRes.fn_item_fluorescent_daylight);
                else if(str.toLowerCase().equals("fluorescent(natural)"))
                    return context.getString(StringRes.fn_item_fluorescent_natural);
                else if(str.toLowerCase().equals("fluorescent(white)"))
                    return context.getString(StringRes.fn_item_fluorescent_white);
                else if(str.toLowerCase().equals("incandescent"))
                    return context.getString(StringRes.fn_item_incandescent);
            }
            else if(type.equals("ev") || type.equals( "video_ev") || type.equals("photo_ev") || type.equals("back_ev")) {
                // EV values need the exact one-decimal form with an explicit sign for positive
                // steps: "+1.0" matches but "1.0" or "+1" falls through and is shown raw.
                if(str.toLowerCase().equals("+3.0"))
                    return context.getString(StringRes.fn_item_ev_p3);
                else if(str.toLowerCase().equals("+2.0"))
                    return context.getString(StringRes.fn_item_ev_p2);
                else if(str.toLowerCase().equals("+1.0"))
                    return context.getString(StringRes.fn_item_ev_p1);
                else if(str.toLowerCase().equals("0.0"))
                    return context.getString(StringRes.fn_item_ev_0);
                else if(str.toLowerCase().equals("-1.0"))
                    return context.getString(StringRes.fn_item_ev_n1);
                else if(str.toLowerCase().equals("-2.0"))
                    return context.getString(StringRes.fn_item_ev_n2);
                else if(str.toLowerCase().equals("-3.0"))
                    return context.getString(StringRes.fn_item_ev_n3);
            }
            else if(type.equals("stitching_mode")) {
                // Only "normal" and "short" are mapped; "short" uses the stitch_near resource.
                if(str.toLowerCase().equals("normal"))
                    return context.getString(StringRes.fn_item_stitch_normal);
                else if(str.toLowerCase().equals("short"))
                    return context.getString(StringRes.fn_item_stitch_near);
            }
            else if(type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode")) {
                // Unlike most branches, these comparisons are case-sensitive. Both
                // "single_fisheye" and "dual_fisheye" share one label.
                if(str.equals("single_fisheye") || str.equals("dual_fisheye"))
                    return context.getString(StringRes.fn_title_display_mode_fisheyes);
                else if(str.equals("360_all"))
                    return context.getString(StringRes.fn_item_p360_all);
                else if(str.equals("half_dewarp"))
                    return context.getString(StringRes.fn_title_display_mode_vr);
                else if(str.equals("full_dewarp"))
                    return context.getString(StringRes.fn_title_display_mode_720);
                else if(str.equals("2in1"))
                    return context.getString(StringRes.fn_item_p360_separated);
                else if(str.equals("normal"))
                    return context.getString(StringRes.fn_item_p180_two);
                else if(str.equals("3in1"))
                    return context.getString(StringRes.fn_item_3in1);
                else if(str.equals("4in1"))
                    return context.getString(StringRes.fn_item_4in1);
                else if(str.equals("fisheye_ball"))
                    return context.getString(StringRes.fn_title_display_mode_ball);
                else if(str.equals("180_front"))
                    return context.getString(StringRes.fn_title_display_mode_180_front);
                else if(str.equals("180_back"))
                    return context.getString(StringRes.fn_title_display_mode_180_back);
                else if(str.equals("car_mode"))
                    return context.getString(StringRes.fn_title_display_mode_car);
            }
            else if(type.equals("parking_monitor")) {
                // Fixed parking modes are matched lower-cased, and the "timelapse-<rate>fps"
                // family is handled by the last rule.
                if(str.toLowerCase().equals("off"))
                    return context.getString(StringRes.fn_item_off);
                else if(str.toLowerCase().equals("low_bit_rate"))
                    return context.getString(StringRes.fn_item_low_bit_rate);
                else if(str.toLowerCase().equals("time_lapse"))
                    return context.getString(StringRes.fn_item_time_lapse);
                else if(str.toLowerCase().equals("detect_mode"))
                    return context.getString(StringRes.fn_item_detect_mode);
                else if(str.toLowerCase().equals("motion"))
                    return context.getString(StringRes.item_parking_motion);
                else if(str.toLowerCase().startsWith("timelapse-")) {
                    // A rate that does not parse falls through silently to the generic handling.
                    try {
                        // Lower-cases the value and removes the prefix and unit, so
                        // "TimeLapse-0.5FPS" leaves "0.5".
                        String num = str.toLowerCase().replace("timelapse-", "").replace("fps", "");
                        // only validates that the rate is numeric
                        Float.parseFloat(num);
                        // The extracted rate replaces the ${NUM} placeholder in the localized
                        // template, so translations control where the number goes.
                        return context.getString(StringRes.item_parking_timelapse).replace("${NUM}", num);
                    }
                    catch(NumberFormatException e)
                    {
                    }
                }
            }
            else if(type.equals("parking_timelapse")) {
                // The contains check is done lower-cased, but the replace works on the original
                // text; for example "2fps" becomes "2 " followed by the localized fps word.
                if(str.toLowerCase().contains("fps"))
                    return str.replace("fps", " " + context.getString(StringRes.fn_item_fps));
            }
            else if(type.equals("vr_fisheyes")) {
                // The status holds an enum ordinal written as decimal text, so reordering the
                // GpsPrefs.CameraMode constants changes which stored values match each label.
                if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_NORMAL.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_normal);
                else if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_360_VR.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_vr);
                else if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_BALL.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_ball);
                else if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_4in1);
                else if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_ASTEROID.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_asteroid);
                else if(str.equals(Integer.toString(GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal())))
                    return context.getString(StringRes.fn_title_display_mode_2in1);
            }
            else if(type.equals("vr_direction")) {
                // Same ordinal-as-text encoding, here for GpsPrefs.SettingsPosition; any other
                // number falls through and is shown raw.
                if(str.equals(Integer.toString(GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal())))
                    return context.getString(StringRes.fn_title_cam_direction_bottom);
                else if(str.equals(Integer.toString(GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal())))
                    return context.getString(StringRes.fn_title_cam_direction_up);
                else if(str.equals(Integer.toString(GpsPrefs.SettingsPosition.SETTINGS_FRONT.ordinal())))
                    return context.getString(StringRes.fn_title_cam_direction_front);
            }
            else if(type.equals("vr_glass")) {
                // Ordinal-as-text encoding for GpsPrefs.SettingsType; only the two listed
                // constants get labels.
                if(str.equals(Integer.toString(GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal())))
                    return context.getString(StringRes.fn_title_vr_mode_normal);
                else if(str.equals(Integer.toString(GpsPrefs.SettingsType.SETTINGS_VR.ordinal())))
                    return context.getString(StringRes.fn_title_vr_mode_glass);
            }
            else if(type.equals("vr_control")) {
                // Ordinal-as-text encoding for GpsPrefs.ControlMode; the comparison is exact
                // string equality, so "01" would not match.
                if(str.equals(Integer.toString(GpsPrefs.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal())))
                    return context.getString(StringRes.fn_title_vr_control_motion_with_touch);
                else if(str.equals(Integer.toString(GpsPrefs.ControlMode.CONTROL_MOTION.ordinal())))
                    return context.getString(StringRes.fn_title_vr_control_motion);
                else if(str.equals(Integer.toString(GpsPrefs.ControlMode.CONTROL_TOUCH.ordinal())))
                    return context.getString(StringRes.fn_title_vr_control_touch);
            }
            else if(type.equals("map_setting")) {
                // Map provider stored as "0" or "1".
                if(str.equals("0"))
                    return context.getString(StringRes.fn_item_google_map);
                else if(str.equals("1"))
                    return context.getString(StringRes.fn_item_gaode_map);
            }
            else if(type.equals("speed_unit")) {
                // Unit stored as "0" or "1"; anything else is shown as the raw string.
                if(str.equals("0"))
                    return context.getString(StringRes.fn_item_km);
                else if(str.equals("1"))
                    return context.getString(StringRes.fn_item_mile);
            }
            else if(type.equals("auto_screen_poweroff") || type.equals("auto_poweroff") || type.equals("tired_tip")) {
                // Only values whose unit is glued to the number are rewritten here: "30sec"
                // becomes "30 " plus the localized seconds word. "30 sec" fails the no-space test
                // and is formatted by formatTimeValue instead, with the same kind of result.
                if(str.toLowerCase().endsWith("sec")
                        && !str.toLowerCase().endsWith(" sec"))
                        return str.replace("sec", " " + context.getString(StringRes.fn_item_sec));
                else if(str.toLowerCase().endsWith("min")
                        && !str.toLowerCase().endsWith(" min"))
                    return str.replace("min", " " + context.getString(StringRes.fn_item_min));
                else if(str.toLowerCase().endsWith("h")
                        && !str.toLowerCase().endsWith(" h"))
                    return str.replace("h", " " + context.getString(StringRes.fn_item_hour));
            }
            else if(type.equals("app_p2p_domain_otus")) {
                // Both arms return, so a non-null value of this type never reaches the fallbacks;
                // any value without "com.cn" gets the global label.
                if(str.toLowerCase().contains("com.cn"))
                    return context.getString(StringRes.fn_item_p2p_domain_otus_china);
                else
                    return context.getString(StringRes.fn_item_p2p_domain_otus_global);
            }
            else if(type.equals("file_cover")) {
                // File-cover modes are compared case-insensitively.
                if(str.equalsIgnoreCase("off"))
                    return context.getString(StringRes.fn_item_file_cover_off);
                else if(str.equalsIgnoreCase("cover_recording"))
                    return context.getString(StringRes.fn_item_file_cover_cover_recording);
                else if(str.equalsIgnoreCase("cover_all"))
                    return context.getString(StringRes.fn_item_file_cover_cover_all);
            } else if(type.equals("se_recsec")) {
                // These four fixed durations are joined with no space between number and unit;
                // other values such as "90 sec" fall through to formatTimeValue, which inserts a
                // space.
                if(str.equals("10 sec")) {
                    return "10" + context.getString(StringRes.fn_item_sec);
                }
                else if(str.equals("20 sec")) {
                    return "20" + context.getString(StringRes.fn_item_sec);
                }
                else if(str.equals("30 sec")) {
                    return "30" + context.getString(StringRes.fn_item_sec);
                }
                else if(str.equals("60 sec")) {
                    return "60" + context.getString(StringRes.fn_item_sec);
                }
            } else if(type.equals("se_saveplace")) {
                // Storage location is "phone" or "card", compared case-sensitively.
                if(str.equals("phone")) {
                    return context.getString(StringRes.fn_item_internal);
                } else if(str.equals("card")) {
                    return context.getString(StringRes.fn_item_external);
                }
            } else if(type.equals("storage_available")) {
                // The stored value is ignored here; the free space of the device data directory is
                // read at call time and divided by 10^9, so 12345678901 free bytes show as
                // "12.3GB".
                float f = Environment.getDataDirectory().getFreeSpace() / 1000000000.0f;
                // No space before the unit here, unlike the KB/MB/GB branch above.
                return String.format("%.1fGB", f);
            } else if(type.equals("app_screensave") || type.equals("app_powersave")) {
                // Fixed durations are rendered without a space, and "off" is shown with the
                // continuous label rather than the generic off text.
                if (str.equals("30 sec")) {
                    return "30" + context.getString(StringRes.fn_item_sec);
                } else if (str.equals("1 min")) {
                    return "1" + context.getString(StringRes.fn_item_min);
                } else if (str.equals("2 min")) {
                    return "2" + context.getString(StringRes.fn_item_min);
                } else if (str.equals("5 min")) {
                    return "5" + context.getString(StringRes.fn_item_min);
                } else if (str.equals("10 min")) {
                    return "10" + context.getString(StringRes.fn_item_min);
                } else if (str.equals("30 min")) {
                    return "30" + context.getString(StringRes.fn_item_min);
                } else if (str.equals("off")) {
                    return context.getString(StringRes.fn_item_continuous);
                }
            }
        }

        // Shared fallback for every type that had no branch or whose branch found no match:
        // unit-bearing numeric values are localized first, before the fixed word table is
        // consulted.
        String value = formatTimeValue(context, str);
        // A non-null result means the value was a number plus a recognized unit; otherwise the
        // exact-word table follows, and after it the raw value.
        if(value != null)
            return value;
        else if(str.equals("AUTOMATIC_SYNC"))
            return context.getString(StringRes.fn_item_sync_auto);
        else if(str.equals("MANUAL_SYNC"))
            return context.getString(StringRes.fn_item_sync_manual);
        else if(str.toLowerCase().equals("super fine"))
            return context.getString(StringRes.fn_item_superfine);
        else if(str.toLowerCase().equals("fine"))
            return context.getString(StringRes.fn_item_fine);
        else if(str.toLowerCase().equals("normal"))
            return context.getString(StringRes.fn_item_normal);
        else if(str.toLowerCase().equals("auto"))
            return context.getString(StringRes.fn_item_auto);
        else if(str.toLowerCase().equals("off"))
            return context.getString(StringRes.fn_item_off);
        else if(str.toLowerCase().equals("on"))
            return context.getString(StringRes.fn_item_on);
        else if(str.toLowerCase().equals("date"))
            return context.getString(StringRes.fn_item_date);
        else if(str.toLowerCase().equals("time"))
            return context.getString(StringRes.fn_item_time);
        else if(str.toLowerCase().equals("date/time"))
            return context.getString(StringRes.fn_item_date_time);
        else if(str.toLowerCase().equals("date/time/driverid"))
            return context.getString(StringRes.fn_item_date_time_driverid);
        else if(str.toLowerCase().equals("normal"))
            return context.getString(StringRes.fn_item_precise_quality);
        else if(str.toLowerCase().equals("continue"))
            return context.getString(StringRes.fn_item_precise_quality_cont);
        else if(str.toLowerCase().equals("burst1"))
            return context.getString(StringRes.fn_item_burst_quality_cont);
        else if(str.toLowerCase().equals("burst2"))
            return context.getString(StringRes.fn_item_burst_mode);
        else if(str.toLowerCase().equals("low"))
            return context.getString(StringRes.fn_item_low);
        else if(str.toLowerCase().equals("medium"))
            return context.getString(StringRes.fn_item_mid);
        else if(str.toLowerCase().equals("high"))
            return context.getString(StringRes.fn_item_high);
        else if(str.toLowerCase().equals("ap"))
            return context.getString(StringRes.fn_item_ap);
        else if(str.toLowerCase().equals("station"))
            return context.getString(StringRes.fn_item_station);
        else if(str.toLowerCase().equals("driver_id"))
            return context.getString(StringRes.fn_title_camera_driverid);
        else if(str.toLowerCase().equals("yyyy/mm/dd"))
            return context.getString(StringRes.fn_item_date_format_yyyy_mm_dd);
        else if(str.toLowerCase().equals("mm/dd/yyyy"))
            return context.getString(StringRes.fn_item_date_format_mm_dd_yyyy);
        else if(str.toLowerCase().equals("dd/mm/yyyy"))
            return context.getString(StringRes.fn_item_date_format_dd_mm_yyyy);
        else if(type.equals("video_output_format") || type.equals("photo_output_format") || type.equals("gps"))
            return str.toUpperCase();
        // Reached only when no rule matched; the raw value is shown unchanged, so unknown device
        // values remain visible.
        return str;
    }

    /**
     * Recognizes "<number> <unit>" values with a minutes, seconds or hours unit, returning the
     * number with the localized unit word, or null when the value does not fit that shape.
     */
    private String formatTimeValue(Context context, String str) {
        // Null input yields null, which getDisplayText reads as "not a time value".
        if(str == null)
            return null;
        // Working on a lower-cased copy makes unit matching case-insensitive, so "5 MIN" is
        // recognized.
        String lstr = str.toLowerCase();
        // A value that cannot be reduced to a number triggers NumberFormatException and leads to
        // the null return at the end.
        try {
            // Plural forms are removed before singular ones so no leftover "s" remains: "10 secs"
            // becomes "10secs", then "10". Spaces are removed first, so the returned number has
            // none.
            String num = lstr.replace(" ", "").replace("mins", "").replace("min", "").
                    replace("secs", "").replace("sec", "").replace("hours", "").replace("hour", "");
            // only validates that the remainder is numeric
            Float.parseFloat(num);
            // Minutes are tested before seconds and hours, and the result uses the stripped
            // number: "1.5 Min" becomes "1.5 " plus the localized minutes word.
            if(lstr.contains("min")) {
                return "" + num + " " + context.getString(StringRes.fn_item_min);
            }
            else if(lstr.contains("sec")) {
                return "" + num + " " + context.getString(StringRes.fn_item_sec);
            }
            else if(lstr.contains("hour")) {
                return "" + num + " " + context.getString(StringRes.fn_item_hour);
            }
        }
        catch(NumberFormatException e)
        {
        }
        // Reached when the number does not parse ("off") or when it parses but no unit was present
        // ("30"); both cases let the caller keep looking.
        return null;
    }

    /**
     * Fills options from a ';'-separated string and recomputes isToggle. type must be non-null,
     * and status should already be set, because the toggle test reads it.
     */
    public void setOptions(String opts) {
        // The clock setting ignores opts and always offers the same two sync choices.
        if(type.equals("camera_clock")) {
            // These two values match the AUTOMATIC_SYNC and MANUAL_SYNC entries in
            // getDisplayText's shared table.
            options = new ArrayList<String>(Arrays.asList("AUTOMATIC_SYNC", "MANUAL_SYNC"));
        }
        else if(AppConfig.fisheyeEnabled && (type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode"))) {
            // When fisheye support is on and single fisheye is offered, a ball option is added so
            // that setStatus's "fisheye_ball" value has a matching entry. The new entry splits off
            // as its own option only if opts already ends with ';'.
            if(opts != null && opts.contains("single_fisheye"))
                opts += "fisheye_ball;";
            // An empty string is treated like null, so options becomes null rather than a list
            // holding one empty entry.
            if(opts != null && !opts.equals(""))
                options = new ArrayList<String>(Arrays.asList(opts.split(";")));
            else
                options = null;
        }
        else {
            // String.split drops trailing empty strings, so "off;on;" gives exactly ["off", "on"].
            if(opts != null && !opts.equals(""))
                options = new ArrayList<String>(Arrays.asList(opts.split(";")));
            else
                options = null;
        }
        // The raw opts text must be exactly one of these two forms, including the trailing ';';
        // any other list, even a two-item one, clears isToggle.
        if(opts != null && (opts.equals("off;on;") || opts.equals("on;off;"))) {
            // Status is compared case-sensitively, so a status of "On" leaves isToggle false even
            // with an on/off option list.
            if(status != null && (status.equals("on") || status.equals("off")))
                isToggle = true;
            else
                isToggle = false;
        }
        else
            isToggle = false;
    }

    /**
     * Maps the setting key to a localized title. An unknown key is returned as-is and a null key
     * gives null, so a title is always available for display when type is non-null.
     */
    public String getTitle(Context context) {
        // Null type returns early because every comparison below calls type.equals.
        if(type == null)
            return null;
        // Each mapped branch assigns id, and the final else returns early, so id is always set
        // when the lookup at the end runs.
        int id;
        // Several keys share a title: for example "video_motion_det" and "motion_detect", and the
        // rtmp stream keys with "app_live_rtmp".
        if(type.equals("file_sort"))
            id = StringRes.fn_title_file_sort;
        else if(type.equals("file_cache_clear"))
            id = StringRes.fn_title_clear_cache;
        else if(type.equals("app_version"))
            id = StringRes.fn_title_app_version;
        else if(type.equals("app_about"))
            id = StringRes.fn_title_about;
        else if(type.equals("app_name"))
            id = StringRes.fn_title_app_name;
        else if(type.equals("app_company"))
            id = StringRes.fn_title_company;
        else if(type.equals("app_copyright"))
            id = StringRes.fn_title_copyright;
        else if(type.equals("app_website"))
            id = StringRes.fn_title_website;
        else if(type.equals("app_licenses"))
            id = StringRes.title_app_licenses;
        else if(type.equals("app_disclaimer"))
            id = StringRes.fn_title_disclaimer;
        else if(type.equals("app_ota"))
            id = StringRes.fn_titile_app_ota_upgrade;
        else if(type.equals("fw_ota"))
            id = StringRes.fn_titile_fw_ota_upgrade;
        else if(type.equals("app_live_rtmp"))
            id = StringRes.title_live_cam_live_setting;
        else if(type.equals("app_live_mirror"))
            id = StringRes.fn_title_camera_mirror;
        else if(type.equals("pip_style"))
            id = StringRes.fn_title_camera_pip_style;
        else if(type.equals("live_resolution"))
            id = StringRes.fn_title_camera_streaming_resolution;
        else if(type.equals("video_resolution"))
            id = StringRes.fn_title_camera_video_resolution;
        else if(type.equals("video_quality"))
            id = StringRes.fn_title_camera_video_quality;
        else if(type.equals("video_timelapse")) {
            // With no model set the default title is used; a known model outside the two listed
            // names (compared case-insensitively) gets the substitute title.
            if(model != null && !model.equalsIgnoreCase("DR99Y") && !model.equalsIgnoreCase("DR99Y1"))
                id = StringRes.fn_title_camera_video_timelapse_substitute;
            else
                id = StringRes.fn_title_camera_video_timelapse;
        }
        else if(type.equals("video_stamp"))
            id = StringRes.fn_title_camera_video_stamp;
        else if(type.equals("video_stamp_date"))
            id = StringRes.fn_title_camera_video_stamp_date;
        else if(type.equals("video_stamp_time"))
            id = StringRes.fn_title_camera_video_stamp_time;
        else if(type.equals("video_stamp_driverid"))
            id = StringRes.fn_title_camera_video_stamp_driverid;
        else if(type.equals("video_hdr"))
            id = StringRes.fn_title_camera_video_hdr;
        else if(type.equals("video_cyclic"))
            id = StringRes.fn_title_camera_video_cyclic;
        else if(type.equals("photo_resolution"))
            id = StringRes.fn_title_camera_photo_resolution;
        else if(type.equals("photo_quality"))
            id = StringRes.fn_title_camera_photo_quality;
        else if(type.equals("photo_timelapse"))
            id = StringRes.fn_title_camera_photo_timelapse;
        else if(type.equals("photo_stamp"))
            id = StringRes.fn_title_camera_photo_stamp;
        else if(type.equals("photo_stamp_date"))
            id = StringRes.fn_title_camera_photo_stamp_date;
        else if(type.equals("photo_stamp_time"))
            id = StringRes.fn_title_camera_photo_stamp_time;
        else if(type.equals("photo_stamp_driverid"))
            id = StringRes.fn_title_camera_photo_stamp_driverid;
        else if(type.equals("photo_selftimer"))
            id = StringRes.fn_title_camera_photo_selftimer;
        else if(type.equals("capture_mode"))
            id = StringRes.fn_title_camera_capture_mode;
        else if(type.equals("video_audio"))
            id = StringRes.fn_title_camera_video_audio;
        else if(type.equals("video_motion_det") || type.equals("motion_detect"))
            id = StringRes.fn_title_camera_video_motion_det;
        else if(type.equals("power_voice"))
            id = StringRes.fn_title_camera_power_voice;
        else if(type.equals("sos"))
            id = StringRes.fn_title_camera_sos;
        else if(type.equals("sensor_sensitivity"))
            id = StringRes.fn_title_camera_sensor_sensitivity;
        else if(type.equals("auto_record"))
            id = StringRes.fn_title_camera_auto_record;
        else if(type.equals("gps"))
            id = StringRes.fn_title_camera_gps;
        else if(type.equals("gps_voice"))
            id = StringRes.fn_title_camera_gps_voice;
        else if(type.equals("fcws"))
            id = StringRes.fn_title_camera_fcws;
        else if(type.equals("ldws"))
            id = StringRes.fn_title_camera_ldws;
        else if(type.equals("ev"))
            id =  StringRes.fn_title_camera_ev;
        else if(type.equals("wifi_mode"))
            id = StringRes.fn_title_camera_wifi_mode;
        else if(type.equals("auto_poweroff"))
            id = StringRes.fn_title_camera_auto_poweroff;
        else if(type.equals("tv_mode"))
            id = StringRes.fn_title_camera_tv_mode;
        else if(type.equals("language"))
            id = StringRes.fn_title_camera_language;
        else if(type.equals("wifi"))
            id = StringRes.fn_title_camera_wifi;
        else if(type.equals("driverid"))
            id =  StringRes.fn_title_camera_driverid;
        else if(type.equals("camera_clock"))
            id = StringRes.fn_title_camera_clock;
        else if(type.equals("camera_reset"))
            id = StringRes.fn_title_camera_reset;
        else if(type.equals("format"))
            id = StringRes.fn_title_camera_format_sd;
        else if(type.equals("camera_free"))
            id = StringRes.fn_title_camera_free;
        else if(type.equals("fw_ver"))
            id = StringRes.fn_title_camera_firmware;
        else if(type.equals("volume"))
            id = StringRes.fn_title_camera_volume;
        else if(type.equals("parking_monitor"))
            id = StringRes.fn_title_camera_parking_monitor;
        else if(type.equals("auto_screen_poweroff"))
            id = StringRes.fn_title_camera_auto_screen_poweroff;
        else if(type.equals("button_sound"))
            id = StringRes.fn_title_camera_button_sound;
        else if(type.equals("video_fisheye_mode"))
            id = StringRes.fn_title_camera_video_fisheye_mode;
        else if(type.equals("video_wdr"))
            id = StringRes.fn_title_camera_video_wdr;
        else if(type.equals("video_ev"))
            id = StringRes.fn_title_camera_video_ev;
        else if(type.equals("video_slowmotion"))
            id = StringRes.fn_title_camera_video_slowmotion;
        else if(type.equals("photo_fisheye_mode"))
            id = StringRes.fn_title_camera_photo_fisheye_mode;
        else if(type.equals("photo_wdr"))
            id = StringRes.fn_title_camera_photo_wdr;
        else if(type.equals("photo_ev"))
            id = StringRes.fn_title_camera_photo_ev;
        else if(type.equals("photo_burst"))
            id = StringRes.fn_title_burst_mode;
        else if(type.equals("sensor_rotate"))
            id = StringRes.fn_title_camera_sensor_rotate;
        else if(type.equals("light_frequency"))
            id =  StringRes.fn_title_camera_light_frequency;
        else if(type.equals("secure_connection"))
            id =  StringRes.title_camera_secure_connection;
        else if(type.equals("stamp"))
            id =  StringRes.title_camera_stamp;
        else if(type.equals("open_light_onoff"))
            id =  StringRes.title_camera_open_light_remind;
        else if(type.equals("tired_tip"))
            id =  StringRes.title_camera_fatigue_driving_remind;
        else if(type.equals("wb"))
            id = StringRes.fn_title_camera_wb;
        else if(type.equals("rtmp_stream_id") || type.equals("rtmp_stream_id_facebook"))
            id = StringRes.title_live_cam_live_setting;
        else if(type.equals("sn"))
            id = StringRes.fn_title_camera_sn;
        else if(type.equals("back_sensor_rotate"))
            id = StringRes.fn_title_camera_back_sensor_rotate;
        else if(type.equals("gps_timezone"))
            id = StringRes.fn_title_camera_gps_timezone;
        else if(type.equals("speed_warning"))
            id = StringRes.fn_title_camera_speed_warning;
        else if(type.equals("back_ev"))
            id = StringRes.fn_title_camera_back_ev;
        else if(type.equals("stamp_iso"))
            id = StringRes.fn_title_camera_stamp_iso;
        else if(type.equals("stamp_gps"))
            id = StringRes.fn_title_camera_stamp_gps;
        else if(type.equals("p2p_enable"))
            id = StringRes.fn_title_camera_p2p;
        else if(type.equals("stitching_mode"))
            id = StringRes.fn_title_camera_vr_stitch;
        else if(type.equals("vr_fisheyes"))
            id = StringRes.fn_title_display_mode;
        else if(type.equals("vr_direction"))
            id = StringRes.fn_title_cam_direction;
        else if(type.equals("vr_glass"))
            id = StringRes.fn_title_vr_mode;
        else if(type.equals("vr_control"))
            id = StringRes.fn_title_vr_control;
        else if (type.equals("vr_youtube_format"))
            id = StringRes.fn_title_vr_youtube_format;
        else if(type.equals("auto_reconnect"))
            id = StringRes.fn_title_connect_to_device;
        else if(type.equals("map_setting"))
            id = StringRes.fn_title_map_setting;
        else if(type.equals("speed_unit"))
            id = StringRes.fn_title_speed_unit;
        else if(type.equals("offlinemap"))
            id = StringRes.fn_title_off_line_map;
        else if(type.equals("app_p2p_domain_otus"))
            id = StringRes.fn_title_p2p_domain_otus;
        else if(type.equals("parking_monitor_emr")) {
            // Same model rule as for "video_timelapse": null or one of the two listed models keeps
            // the default title.
            if(model != null && !model.equalsIgnoreCase("DR99Y") && !model.equalsIgnoreCase("DR99Y1"))
                id = StringRes.fn_title_camera_parking_monitor_substitute;
            else
                id = StringRes.fn_title_camera_parking_monitor_emr;
        }
        else if(type.equals("gsensor_x"))
            id = StringRes.fn_title_camera_sensor_sensitivity_x;
        else if(type.equals("gsensor_y"))
            id = StringRes.fn_title_camera_sensor_sensitivity_y;
        else if(type.equals("gsensor_z"))
            id = StringRes.fn_title_camera_sensor_sensitivity_z;
        else if(type.equals("file_cover"))
            id = StringRes.fn_title_camera_file_cover;
        else if(type.equals("card_status"))
            id = StringRes.fn_title_card_status;
        else if(type.equals("night_mode"))
            id = StringRes.fn_title_camera_night_mode;
        else if(type.equals("parking_timelapse"))
            id = StringRes.fn_title_camera_parking_timelapse;
        else if(type.equals("back_mirror"))
            id = StringRes.fn_title_real_camera_mirror;
        else if(type.equals("date_format"))
            id = StringRes.fn_title_camera_date_format;
        else if(type.equals("iso"))
            id = StringRes.fn_title_camera_iso;
        else if(type.equals("photo_dis"))
            id = StringRes.fn_title_camera_photo_dis;
        else if(type.equals("photo_exp_time"))
            id = StringRes.fn_title_camera_photo_exp_time;
        else if(type.equals("photo_iso"))
            id = StringRes.fn_title_camera_photo_iso;
        else if(type.equals("photo_output_format"))
            id = StringRes.fn_title_camera_photo_output_format;
        else if(type.equals("photo_scene"))
            id = StringRes.fn_title_camera_photo_scene;
        else if(type.equals("photo_sharpness"))
            id = StringRes.fn_title_camera_photo_sharpness;
        else if(type.equals("photo_spot_metering"))
            id = StringRes.fn_title_camera_photo_spot_metering;
        else if(type.equals("photo_wb"))
            id = StringRes.fn_title_camera_photo_wb;
        else if(type.equals("poweron_action"))
            id = StringRes.fn_title_camera_poweron_action;
        else if(type.equals("spot_metering"))
            id = StringRes.fn_title_camera_spot_metering;
        else if(type.equals("timelapse_duration"))
            id = StringRes.fn_title_camera_timelapse_duration;
        else if(type.equals("video_codec"))
            id = StringRes.fn_title_camera_video_codec;
        else if(type.equals("video_dis"))
            id = StringRes.fn_title_camera_video_dis;
        else if(type.equals("video_iso"))
            id = StringRes.fn_title_camera_video_iso;
        else if(type.equals("video_ldc"))
            id = StringRes.fn_title_camera_video_ldc;
        else if(type.equals("video_photo"))
            id = StringRes.fn_title_camera_video_photo;
        else if(type.equals("video_spot_metering"))
            id = StringRes.fn_title_camera_video_spot_metering;
        else if(type.equals("video_wb"))
            id = StringRes.fn_title_camera_video_wb;
        else if(type.equals("video_output_format"))
            id = StringRes.fn_title_camera_video_output_format;
        else if(type.equals("adas"))
            id = StringRes.fn_title_camera_adas;
        else if(type.equals("video_fps"))
            id = StringRes.fn_title_camera_video_fps;
        else if(type.equals("back_video_resolution"))
            id = StringRes.fn_title_camera_video_back_resolution;
        else if(type.equals("collision_sensitivity"))
            id = StringRes.title_camera_collision_sensitivity;
        else if(type.equals("fatigue"))
            id = StringRes.title_camera_fatigue;
        else if(type.equals("headlight"))
            id = StringRes.title_camera_headlight;
        else if(type.equals("speed_limit"))
            id = StringRes.title_camera_speed_limit;
        else if(type.equals("adas_value"))
            id = StringRes.title_camera_adas_value;
        else if(type.equals("rear_adas_value"))
            id = StringRes.title_camera_rear_adas_value;
        else if(type.equals("sng"))
            id = StringRes.title_camera_sng;
        else if(type.equals("rcw1"))
            id = StringRes.title_camera_rcws1;
        else if(type.equals("rcw2"))
            id = StringRes.title_camera_rcws2;
        else if(type.equals("rcw_rec"))
            id = StringRes.title_camera_rcw_rec;
        else if(type.equals("event_trigger_recording"))
            id = StringRes.title_event_trigger_recording;
        else if(type.equals("se_gsensor"))
            id = StringRes.title_gsensor;
        else if(type.equals("se_onetouch"))
            id = StringRes.title_evsw;
        else if(type.equals("se_rcw"))
            id = StringRes.title_rcw;
        else if(type.equals("se_recsec"))
            id = StringRes.title_event_trigger_recording_time;
        else if(type.equals("se_overwrite"))
            id = StringRes.title_event_trigger_recording_cyclic;
        else if(type.equals("se_saveplace"))
            id = StringRes.title_event_trigger_recording_space;
        else if(type.equals("storage_available_limit"))
            id = StringRes.title_storage_available_limit;
        else if(type.equals("storage_available"))
            id = StringRes.title_storage_available;
        else if(type.equals("app_screen"))
            id = StringRes.title_app_screen;
        else if(type.equals("active_safety_setting"))
            id = StringRes.title_active_safety_setting;
        else if(type.equals("app_screensave"))
            id = StringRes.title_camera_video_display_time;
        else if(type.equals("app_powersave"))
            id = StringRes.title_power_saving_screen_transition_time;
        else
            return type;
        // Only mapped keys reach this lookup; unmapped keys already returned the raw key above.
        return context.getString(id);
    }

    /**
     * Stores the current value, except that the clock setting and, with fisheye support on, the
     * fisheye modes may replace it with a value from GpsPrefs. type must be non-null.
     */
    public void setStatus(String sts) {
        // The clock setting ignores sts entirely and reads the persisted choice instead.
        if(type.equals("camera_clock")) {
            // The stored preference is used, with AUTOMATIC_SYNC as the default, which matches the
            // first option setOptions supplies for this key.
            status = GpsPrefs.getStringPref("camera_clock", "AUTOMATIC_SYNC");
        }
        else if(AppConfig.fisheyeEnabled && (type.equals("video_fisheye_mode") || type.equals("photo_fisheye_mode"))) {
            // sts is dereferenced here without a null check, so a fisheye-mode item with fisheye
            // support enabled needs a non-null status.
            if(sts.equals("single_fisheye")) {
                // The app keeps its own display mode under "vr_display_mode", defaulting to 0, and
                // that value decides how a reported single fisheye is shown.
                final int mode = GpsPrefs.getInt("vr_display_mode", 0);
                // The stored int is compared with GpsPrefs.LensMode ordinals; any mode other than
                // ball or single fisheye keeps the reported value.
                if(mode == GpsPrefs.LensMode.MODE_BALL.ordinal())
                    status = "fisheye_ball";
                else if(mode == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal())
                    status = "single_fisheye";
                else
                    status = sts;
            }
            else
                status = sts;
        }
        else
            status = sts;
    }

    /**
     * Debug string covering scope, key, value, options and permission only; model, flags, group,
     * section and listener are left out.
     */
    @Override
    public String toString() {
        // options is printed through ArrayList.toString, or as "null" when absent.
        return "settingType: " + settingType + ", type: " + type + ", status: " + status + ", options: " + options +
                ", permission: " + permission;
    }
}
