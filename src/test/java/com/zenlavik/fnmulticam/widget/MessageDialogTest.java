package com.zenlavik.fnmulticam.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDialogTest {

    // The settings dialogs gate their OK button through getButton(BUTTON_NEGATIVE), before and
    // after setPositiveButton adds it.
    @Test
    public void okButtonIsGatedAsNegativeAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity);
        Button gated = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        gated.setEnabled(false);
        final int[] clicked = {0};
        dialog.setPositiveButton("OK", new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog d, int which) {
                clicked[0]++;
            }
        }, true);
        dialog.setNegativeButton("Cancel", null, true);
        dialog.show();

        assertSame(gated, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("OK", gated.getText().toString());
        assertFalse(gated.isEnabled());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        gated.setEnabled(true);
        gated.performClick();
        assertEquals(1, clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
