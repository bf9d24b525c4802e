package com.zenlavik.fnmulticam.sections;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * The screen settings page of a camera (screen saver and power-saving times).
 */
public class AppScreenController {
    public static void show(CameraDevice camera, boolean animate) {
        EventRecordController.show(camera, animate, StringRes.title_app_screen, "app_screensave", "app_powersave");
    }
}
