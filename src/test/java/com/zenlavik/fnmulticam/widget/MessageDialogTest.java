/*
 * Pins two behaviours of MessageDialog. First, the button returned for BUTTON_NEGATIVE is the one
 * setPositiveButton labels and wires, and clicking it runs the listener and dismisses the dialog,
 * while BUTTON_POSITIVE gets the negative label. Second, a single-choice list leaves only the last
 * tapped radio checked. Both tests build the dialog on a plain Activity under a plain Application.
 */
package com.zenlavik.fnmulticam.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MessageDialogTest {

    // The settings dialogs gate their OK button through getButton(BUTTON_NEGATIVE), before and
    // after setPositiveButton adds it.
    @Test
    public void okButtonIsGatedAsNegativeAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity);
        // The button is fetched before any button is set; the later assertSame proves that
        // setPositiveButton reuses this same instance.
        Button gated = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        gated.setEnabled(false);
        // A one-element array, so the anonymous listener can count the clicks.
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
        // The slots are swapped: the positive slot shows the negative label.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        gated.setEnabled(true);
        // Clicked once it is enabled again: the listener runs exactly once and the dialog closes.
        gated.performClick();
        assertEquals(1, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    // A list that stays open, as the camera's setting lists do: a tap on another item leaves only
    // that one chosen.
    @Test
    public void singleChoiceKeepsOneItemChosen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setSingleChoiceItems(new CharSequence[] {"Fine", "Normal"}, 0, null, false);
        dialog.show();
        RadioButton fine = button(dialog, "Fine"), normal = button(dialog, "Normal");
        normal.performClick();
        assertFalse(fine.isChecked());
        assertTrue(normal.isChecked());
    }

    /**
     * findViewsWithText matches text as a case-insensitive substring and fills found in tree
     * order; the first match is returned, and an empty result throws.
     */
    private static RadioButton button(MessageDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (RadioButton) found.get(0);
    }
}
