/*
 * Builds the disclaimer as a dialog owned by the fragment. onCreateDialog fills a MessageDialog
 * with the title, the message aligned to the start and an OK button, then returns it for the
 * fragment to show.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * The app's disclaimer (app_disclaimer on the settings' app page), closed with OK.
 */
public class DisclaimerDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setTitle(getString(StringRes.fn_title_disclaimer));
        dialog.setMessage(getString(StringRes.fn_msg_disclaimer), Gravity.START);
        // With no listener, OK does nothing of its own besides closing the dialog.
        dialog.setPositiveButton(getString(StringRes.fn_btn_ok), null, true);
        return dialog;
    }
}
