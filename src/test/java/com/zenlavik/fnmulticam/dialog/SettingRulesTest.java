/*
 * Builds a settable camera text setting with "1-8" and "ABC123" as its rules, opens its
 * SettingDialog on a fresh MainActivity, and types into the dialog's EditText to check what the
 * field keeps, which toast shows and when the negative button is enabled.
 */
package com.zenlavik.fnmulticam.dialog;

import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The input rules a camera gives a text setting: its length range and allowed characters.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {
    @Test
    public void aTextSettingKeepsItsLengthAndCharacters() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingItem driver = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "driverid", "", null,
                SettingItem.Permission.PERMISSION_SETTABLE, "1-8", "ABC123", null, true, true, null);
        new SettingDialog(activity, driver, null).showDialog();
        MessageDialog dialog = next(null);
        EditText text = (EditText) dialog.findViewById(ResourceIds.ed);
        // The field starts empty, below the minimum length of 1, and the negative button is
        // disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        text.setText("AB9C");
        shadowOf(Looper.getMainLooper()).idle();
        // 9 is not among the allowed characters, so it is dropped and "AB9C" becomes "ABC". The
        // main looper is idled first so the toast and the button state have been updated.
        assertEquals("ABC", text.getText().toString());
        assertEquals(activity.getString(R.string.fn_msg_input_not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());

        text.setText("ABCABCABC1");
        // This is checked without idling: the ten typed characters are already cut to the maximum
        // of 8 when setText returns.
        assertEquals(8, text.getText().length());
    }
}
