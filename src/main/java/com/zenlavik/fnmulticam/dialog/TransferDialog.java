package com.zenlavik.fnmulticam.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;

import lib.fncam.client.DownloadError;

/**
 * Shows the download of one file from a camera: it opens with the first progress report, shows
 * the percentage while DOWNLOADING and closes on any other status. Reports may come from any
 * thread.
 */
public class TransferDialog {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    public TransferDialog(Context context) {
        this.context = context;
    }

    public void update(final CameraDevice camera, final MediaFile file, final DownloadError status, final long sizeNow, final long sizeAll) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status != DownloadError.DOWNLOADING) {
                    if (dialog != null)
                        dialog.dismiss();
                    dialog = null;
                    return;
                }
                if (dialog == null) {
                    dialog = new ProgressDialog(context);
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setMax(100);
                    dialog.setCancelable(false);
                    dialog.setTitle(camera.name);
                    dialog.setMessage(file.name);
                    dialog.show();
                }
                dialog.setProgress(sizeAll > 0 ? (int) (sizeNow * 100 / sizeAll) : 0);
            }
        });
    }
}
