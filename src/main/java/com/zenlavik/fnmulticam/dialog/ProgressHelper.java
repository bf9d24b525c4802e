package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One app-wide progress dialog. show and dismiss may be called from any thread; the dialog is
 * handled on the main thread, and a new show replaces the one showing.
 */
public class ProgressHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ProgressDialog dialog;

    public static void show(final Activity activity, final String title, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
                if (activity == null || activity.isFinishing())
                    return;
                dialog = new ProgressDialog(activity);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    public static void dismiss() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    private static void close() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }
}
