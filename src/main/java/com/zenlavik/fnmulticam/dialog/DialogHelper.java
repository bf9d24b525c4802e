package com.zenlavik.fnmulticam.dialog;

import android.content.Context;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Shows a message dialog with an OK button and, when its text is given, a cancel button. Both
 * close the dialog after their listener runs.
 */
public class DialogHelper {
    public static void show(Context context, String title, String message, int gravity, String ok, MessageDialog.ButtonListener okListener) {
        show(context, title, message, gravity, ok, okListener, null, null);
    }

    public static void show(Context context, String title, String message, int gravity, String ok, MessageDialog.ButtonListener okListener,
                            String cancel, MessageDialog.ButtonListener cancelListener) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message, gravity);
        dialog.setPositiveButton(ok, okListener, true);
        if (cancel != null)
            dialog.setNegativeButton(cancel, cancelListener, true);
        dialog.show();
    }
}
