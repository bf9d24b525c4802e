package com.zenlavik.fnmulticam.vrimageview;

import com.zenlavik.fnmulticam.prefs.GpsPrefs;

/**
 * One cell of a 360 display settings grid: a title row, or a choice with its icon that sets a
 * lens mode, a VR type or a view position on the image.
 */
public class SettingItem {
    public final boolean applicable;
    public final String settingInfo;
    public final int iconRes;
    public final boolean selected;
    public FNVRImageView imageView;
    public GpsPrefs.LensMode lensMode;
    public GpsPrefs.SettingsType settingsType;
    public GpsPrefs.SettingsPosition settingsPosition;

    public SettingItem(String title) {
        this.applicable = false;
        this.settingInfo = title;
        this.iconRes = 0;
        this.selected = false;
    }

    public SettingItem(int iconRes, String title, FNVRImageView imageView, GpsPrefs.LensMode lensMode, boolean selected) {
        this.applicable = true;
        this.settingInfo = title;
        this.iconRes = iconRes;
        this.imageView = imageView;
        this.lensMode = lensMode;
        this.selected = selected;
    }
}
