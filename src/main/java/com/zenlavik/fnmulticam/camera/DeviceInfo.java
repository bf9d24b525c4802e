package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.HashMap;

/**
 * What a camera reports about itself on connect, and its settings by type.
 */
public class DeviceInfo {
    public String platform;
    public String chip;
    public String appType;
    public String apiVer;
    public String fwVer;
    public String sdkVer;
    public String model;
    public String brand;
    public String rootPath;
    public String secPostfix;
    public String sn;
    public String endId;
    public String family;
    public String code;
    /** The USB (OTG) storage the camera reports, null when none. */
    public String otgInfo;
    public HashMap<String, SettingItem> settings = new HashMap<String, SettingItem>();

    public void clear() {
        platform = null;
        chip = null;
        appType = null;
        apiVer = null;
        fwVer = null;
        sdkVer = null;
        model = null;
        brand = null;
        rootPath = null;
        secPostfix = null;
        sn = null;
        endId = null;
        family = null;
        code = null;
        otgInfo = null;
        settings.clear();
    }
}
