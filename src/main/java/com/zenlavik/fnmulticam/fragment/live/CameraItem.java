package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * One cell of the quick-setting grid: a group title, or a capture mode the cameras can take
 * (with the value of its sub-setting, such as a timelapse interval).
 */
public class CameraItem {
    public boolean isTitle;
    public String title;
    public int iconRes;
    public String text;
    public boolean enabled = true;
    public boolean active;
    public CameraDevice.CameraMode mode;
    public String value;

    public CameraItem(String title) {
        this.isTitle = true;
        this.title = title;
    }

    public CameraItem(int iconRes, String text, CameraDevice.CameraMode mode, String value, boolean active) {
        this.iconRes = iconRes;
        this.text = text;
        this.mode = mode;
        this.value = value;
        this.active = active;
    }
}
