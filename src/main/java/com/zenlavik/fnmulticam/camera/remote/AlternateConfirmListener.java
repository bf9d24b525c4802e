/*
 * Dialog button handler that, whichever button is pressed, clears the handler's open dialog
 * reference and starts AlternateConfirmTask on a new thread to apply a fixed value to the setting.
 */
package com.zenlavik.fnmulticam.camera.remote;

import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class AlternateConfirmListener implements MessageDialog.ButtonListener {
    final RemoteCameraHandler camera;
    final SettingItem setting;

    AlternateConfirmListener(RemoteCameraHandler handler, SettingItem item) {
        this.camera = handler;
        this.setting = item;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        this.camera.alertDialog = null;
        (new Thread(new AlternateConfirmTask(this))).start();
    }
}
