package com.zenlavik.fnmulticam.dialog;

import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNSwitch;

/**
 * The camera Wi-Fi dialog's "Wi-Fi at power-on" switch: a change is sent to the camera's
 * poweron_wifi setting as "on" or "off", off the UI thread. A camera without that setting gets
 * nothing.
 */
class PoweronSwitchListener implements FNSwitch.OnCheckedChangeListener {
    final SettingDialog dialog;
    final SettingItem item;

    PoweronSwitchListener(SettingDialog dialog, SettingItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onCheckedChanged(FNSwitch switchView, final boolean isChecked) {
        if (item == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                dialog.camera.setSetting(item, isChecked ? "on" : "off", true, true);
            }
        }).start();
    }
}
