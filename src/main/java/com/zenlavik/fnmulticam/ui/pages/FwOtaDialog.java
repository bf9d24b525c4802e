package com.zenlavik.fnmulticam.ui.pages;

import android.app.Activity;
import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import core.lib.ota.app.AppOtaUpdater;
import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;
import lib.common.core.callback.DialogCallback;

/**
 * Camera firmware check of the settings' app page. It asks the update server for the newest
 * firmware of the connected cameras and shows each with its name, version and date, saying which
 * is newer than the camera's own. When the user did not ask (manual false), a dialog comes up only
 * for newer firmware.
 */
public class FwOtaDialog {

    public static void check(final Activity activity, final boolean manual) {
        new AppOtaUpdater(activity, new DialogCallback() {
            private final StringBuilder message = new StringBuilder();
            private boolean available;

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onNewSwInfo(boolean isNewer, SoftwareInfo info) {
            }

            @Override
            public void onNewFwInfo(boolean isNewer, FirmwareInfo info) {
                available |= isNewer;
                if (message.length() > 0)
                    message.append('\n');
                message.append(activity.getString(isNewer ? StringRes.fn_msg_fw_ota_available : StringRes.fn_msg_fw_ota_latest)
                        .replace("${NAME}", String.valueOf(info.name)).replace("${VERSION}", String.valueOf(info.version))
                        .replace("${DATE}", String.valueOf(info.date)));
            }

            @Override
            public void onFinish() {
                if (manual || available)
                    show(activity, message.length() > 0 ? message.toString() : activity.getString(StringRes.fn_msg_fw_ota_none));
            }

            @Override
            public void onError() {
                if (manual)
                    show(activity, activity.getString(StringRes.fn_msg_fw_ota_error));
            }

            @Override
            public void onCancel() {
            }
        }).start();
    }

    private static void show(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.show(activity, activity.getString(StringRes.fn_titile_fw_ota_upgrade), message, Gravity.CENTER,
                        activity.getString(StringRes.fn_btn_ok), null);
            }
        });
    }
}
