/*
 * Turns the result of an app update check into one message dialog. onNewSwInfo either offers the
 * newer app or says the app is current, and onError reports the failure. The other callbacks do
 * nothing. Every message goes through show, which posts the dialog to the activity's UI thread, so
 * each callback can be called from any thread. When a download is offered, OK opens the app's link
 * with ACTION_VIEW.
 */
package com.zenlavik.fnmulticam.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;
import lib.common.core.callback.DialogCallback;

/**
 * The app update check started from the settings' app page (app_ota): a newer app is offered for
 * download, otherwise the user is told the app is current, or that the server can't be reached.
 */
class OtaCallback implements DialogCallback {
    final SettingDialog dialog;

    OtaCallback(SettingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onNewSwInfo(boolean isNewer, final SoftwareInfo info) {
        if (isNewer && info != null) {
            // The template's placeholders are filled through String.valueOf, so a missing name,
            // version or date shows as "null" instead of throwing.
            String message = dialog.activity.getString(StringRes.fn_msg_app_ota_update_dowload).replace("${APP_NAME}", String.valueOf(info.name))
                    .replace("${VERSION}", String.valueOf(info.version)).replace("${DATE}", String.valueOf(info.date));
            show(message, new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog messageDialog, int which) {
                    // When there is no link, OK just closes the dialog.
                    if (info.url != null)
                        dialog.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                }
            });
        } else {
            // This branch also runs when a newer app is reported without info (null), so the user
            // is told the app is current.
            show(dialog.activity.getString(StringRes.fn_msg_app_ota_latest), null);
        }
    }

    @Override
    public void onNewFwInfo(boolean isNewer, FirmwareInfo info) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onError() {
        show(dialog.activity.getString(StringRes.fn_msg_fw_ota_error), null);
    }

    @Override
    public void onCancel() {
    }

    /**
     * Both messages share the update title and the OK text, and they are centred.
     */
    private void show(final String message, final MessageDialog.ButtonListener okListener) {
        dialog.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.show(dialog.activity, dialog.activity.getString(StringRes.fn_titile_app_ota_upgrade), message, Gravity.CENTER,
                        dialog.activity.getString(StringRes.fn_btn_ok), okListener);
            }
        });
    }
}
