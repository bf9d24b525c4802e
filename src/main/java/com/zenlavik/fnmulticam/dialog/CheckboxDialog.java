package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * A message dialog with one check box under the message (such as "do not show again") and an
 * OK button that closes it.
 */
public class CheckboxDialog {
    public static void show(Activity activity, String title, String message, String checkText, String ok,
                            MessageDialog.ButtonListener okListener, CompoundButton.OnCheckedChangeListener checkListener) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        CheckBox box = new CheckBox(activity);
        box.setText(checkText);
        box.setTextColor(Color.BLACK);
        box.setOnCheckedChangeListener(checkListener);
        dialog.setView(box);
        dialog.setPositiveButton(ok, okListener, true);
        dialog.show();
    }
}
