/*
 * Checks the app-update and firmware-update rows of the app settings against an UpdateServer that
 * serves whatever JSON is written to a temporary catalogue file. setUp starts the server and
 * stores its address under AppOtaUpdater.PREF_SERVER. tearDown stops the server and deletes the
 * file. Each test writes a catalogue with hold, taps a row with tapRow, and compares the resulting
 * dialog's visible texts, each followed by a bar, with the expected title, message and button.
 */
package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenlavik.fnmulticam.widget.MessageDialog;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import core.lib.ota.app.AppOtaUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import update.UpdateServer;

/**
 * The settings' app-update and firmware-update rows against the update stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaRowsTest {
    private Activity activity;
    private File catalogue;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        catalogue = File.createTempFile("ota", ".json");
        server = new UpdateServer(catalogue);
        // start(0) returns the port the server listens on, which completes the address. commit
        // writes synchronously, so the check already sees the new address.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AppOtaUpdater.PREF_SERVER, "http://127.0.0.1:" + server.start(0)).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        catalogue.delete();
    }

    @Test
    public void appRowOffersANewerAppAndOkOpensItsLink() throws Exception {
        // The entry for another package is ignored. Only the entry with the app's own package
        // counts, and its newer version is offered. OK is expected to open that entry's url.
        hold("{\"software\":[{\"package\":\"other.app\",\"name\":\"Other\",\"version\":\"9.0\",\"date\":\"2025-02-01\",\"url\":\"http://x/o.apk\"},"
                + "{\"package\":\"com.zenlavik.fnmulticam\",\"name\":\"MultiCam\",\"version\":\"1.2.0\",\"date\":\"2025-03-04\",\"url\":\"http://x/m.apk\"}]}");
        Dialog dialog = tapRow("app_ota");
        assertEquals("App update|MultiCam 1.2.0 (2025-03-04) is available. Download it now?|OK|", texts(dialog));
        clickOk(dialog);
        // OK is expected to start an ACTION_VIEW intent whose data is the offered entry's url.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://x/m.apk", intent.getDataString());
    }

    @Test
    public void appRowWithTheSameOrNoVersionOffersNothing() throws Exception {
        // Neither an entry at version 1.0 nor an empty software list counts as an update, and both
        // give the latest-version message.
        hold("{\"software\":[{\"package\":\"com.zenlavik.fnmulticam\",\"name\":\"MultiCam\",\"version\":\"1.0\",\"date\":\"2024-01-01\"}]}");
        assertEquals("App update|You have the latest version of the app.|OK|", texts(tapRow("app_ota")));

        hold("{\"software\":[]}");
        assertEquals("App update|You have the latest version of the app.|OK|", texts(tapRow("app_ota")));
    }

    @Test
    public void firmwareRowShowsWhatTheServerHolds() throws Exception {
        hold("{\"firmware\":[{\"model\":\"X1\",\"name\":\"X1 firmware\",\"version\":\"1.5\",\"date\":\"2025-01-02\"},"
                + "{\"model\":\"Z9\",\"name\":\"Z9 firmware\",\"version\":\"3.1\",\"date\":\"2025-01-03\"}]}");
        // With no camera connected, each firmware entry is reported as the latest, one per line in
        // catalogue order.
        assertEquals("Firmware update|X1 firmware 1.5 (2025-01-02) is the latest firmware.\nZ9 firmware 3.1 (2025-01-03) is the latest firmware.|OK|",
                texts(tapRow("fw_ota")));

        // with a connected X1 on older firmware only its model is asked for, and offered
        CameraDevice camera = new CameraDevice() {
        };
        // Only deviceInfo is filled in. Model X1 on firmware 1.2, below the catalogue's 1.5, makes
        // the row offer just the X1 entry.
        camera.deviceInfo.model = "X1";
        camera.deviceInfo.fwVer = "1.2";
        CameraDevice.add(camera);
        try {
            assertEquals("Firmware update|X1 firmware 1.5 (2025-01-02) is available for your camera.|OK|", texts(tapRow("fw_ota")));
        } finally {
            // The registry is static, so the camera is removed even when the check fails.
            CameraDevice.disconnect(camera, false);
        }
    }

    @Test
    public void unreachableUnreadableOrUnsetServerIsReported() throws Exception {
        // An unreadable catalogue, a stopped server and a missing server preference each give the
        // same can't-be-reached message.
        hold("not json");
        assertEquals("Firmware update|The update server can't be reached.|OK|", texts(tapRow("fw_ota")));

        server.stop();
        assertEquals("App update|The update server can't be reached.|OK|", texts(tapRow("app_ota")));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(AppOtaUpdater.PREF_SERVER).commit();
        assertEquals("Firmware update|The update server can't be reached.|OK|", texts(tapRow("fw_ota")));
    }

    private void hold(String json) throws Exception {
        Files.write(catalogue.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** What a tap on the app page's row does (SectionPagerAdapter), up to the dialog the check brings. */
    private Dialog tapRow(String type) throws InterruptedException {
        // Resetting first keeps getLatestDialog null until the check shows its own dialog, so an
        // earlier dialog cannot be mistaken for it.
        ShadowDialog.reset();
        new SettingDialog(activity, AppSettingsRegistry.getInstance().settings.get(type), null).showDialog();
        // The check answers from a background request, so this waits up to 200 rounds of 50 ms,
        // idling the main looper each round.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    public static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Only visible TextViews count, so hidden labels and buttons are left out. Each text is
        // followed by a bar, which is why every expected string ends in '|'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The negative button is the dialog's OK. Idling afterwards runs the click's posted work
     * before the test looks for the started intent.
     */
    private static void clickOk(Dialog dialog) {
        ((Button) ((MessageDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
