/*
 * Exercises SettingDialog on the app's own settings, with no camera passed in. open shows a dialog
 * and takes it with SettingDialogTest.next. choose clicks an option by its displayed label and
 * presses the negative button, which acts as OK. Changes are applied on a worker that sets the
 * status and then shows toasts. Each test therefore waits for the status, checks where the value
 * was stored, and then waits for the expected toast total. texts flattens a view tree into lines
 * of text for content checks.
 */
package com.zenlavik.fnmulticam.dialog;

import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.await;
import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.next;
import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.map.MapPreferences;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's own settings (no camera): they change, persist, and the information pages show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingDialogTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MessageDialog open(SettingItem item) throws Exception {
        // next(null) accepts whatever dialog is showing first, which is the one just opened.
        new SettingDialog(activity, item, null).showDialog();
        return next(null);
    }

    private void choose(SettingItem item, String option) throws Exception {
        // The label is taken from getDisplayOptions at the same index the option has in options,
        // so the two lists must line up.
        MessageDialog dialog = open(item);
        ((RadioButton) withText(dialog.getWindow().getDecorView(), item.getDisplayOptions(activity)[item.options.indexOf(option)])).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    // The worker reports its result after it sets the status; waiting for its toasts keeps them
    // from landing in the next test's start.
    private static void reported(int toasts) throws Exception {
        // toasts is the total shown so far in the test, not the number still to come.
        await(() -> ShadowToast.shownToastCount() == toasts);
    }

    /**
     * A TextView gives its text, and a group gives each child's text followed by a newline,
     * recursively. Any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
        }
        return all.toString();
    }

    @Test
    public void fileSortAndSpeedUnitChangeAndPersist() throws Exception {
        final SettingItem sort = AppSettingsRegistry.getInstance().settings.get("file_sort");
        choose(sort, "1");
        await(() -> "1".equals(sort.status));
        // Option "1" of file_sort is expected to become SORT_OLDEST_FIRST in StorageManager.
        assertEquals(StorageManager.FileSortOrder.SORT_OLDEST_FIRST, StorageManager.getInstance().getSortOrder());

        // speed_unit is built here rather than taken from the registry, with options "0;1". Its
        // result is read back from MapPreferences under SPEED_UNIT.
        final SettingItem unit = new SettingItem(SettingItem.SettingScope.TYPE_APP, "speed_unit", "0", "0;1",
                SettingItem.Permission.PERMISSION_SETTABLE, true, true);
        choose(unit, "1");
        await(() -> "1".equals(unit.status));
        assertEquals(1, MapPreferences.getInstance(activity).getInt(MapPreferences.MapPreferenceKey.SPEED_UNIT, 0));
        // Two settings were changed, so two toasts are awaited.
        reported(2);
    }

    @Test
    public void autoReconnectIsStoredAndKept() throws Exception {
        final SettingItem reconnect = AppSettingsRegistry.getInstance().settings.get("auto_reconnect");
        choose(reconnect, "on");
        await(() -> "on".equals(reconnect.status));
        // The value is stored in GpsPrefs under auto_connect_setting. "off" is only the fallback
        // when nothing is stored.
        assertEquals("on", GpsPrefs.getStringPref("auto_connect_setting", "off"));
        reported(1);
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        final File cached = new File(MultiCamApplication.cachePath, "thumb.jpg");
        // The parent folders are created so the 100-byte file can be written in a fresh test
        // environment.
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[100]);
        }
        MessageDialog dialog = open(AppSettingsRegistry.getInstance().settings.get("file_cache_clear"));
        assertNotNull(withText(dialog.getWindow().getDecorView(), activity.getString(R.string.fn_msg_clear_cache)));
        // Confirming clears the cache in the background, so the test waits until the file is gone
        // before counting the toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !cached.exists());
        reported(1);
    }

    @Test
    public void aboutLicencesAndDisclaimerShow() throws Exception {
        SettingItem about = new SettingItem(SettingItem.SettingScope.TYPE_APP, "app_about", null, "",
                SettingItem.Permission.PERMISSION_READONLY, true, false);
        MessageDialog dialog = open(about);
        assertNotNull(withText(dialog.getWindow().getDecorView(), activity.getString(R.string.fn_msg_about)));
        // The about dialog has no visible confirm button, so the test dismisses it directly.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.dismiss();

        dialog = open(AppSettingsRegistry.getInstance().settings.get("app_licenses"));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("This software uses code of FFmpeg"));
        dialog.dismiss();

        new SettingDialog(activity, AppSettingsRegistry.getInstance().settings.get("app_disclaimer"), null).showDialog();
        // The disclaimer is shown as a fragment, not a MessageDialog. The looper is idled so the
        // fragment transaction runs before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("DisclaimerDialog"));
    }
}
