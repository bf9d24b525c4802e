package com.zenlavik.fnmulticam.ui.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class FwOtaDialogTest {
    private Activity activity;
    private File catalogue;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        catalogue = File.createTempFile("ota", ".json");
        server = new UpdateServer(catalogue);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AppOtaUpdater.PREF_SERVER, "http://127.0.0.1:" + server.start(0)).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        catalogue.delete();
    }

    @Test
    public void firmwareRowShowsWhatTheServerHolds() throws Exception {
        Files.write(catalogue.toPath(), ("{\"firmware\":[{\"model\":\"X1\",\"name\":\"X1 firmware\",\"version\":\"1.5\",\"date\":\"2025-01-02\"},"
                + "{\"model\":\"Z9\",\"name\":\"Z9 firmware\",\"version\":\"3.1\",\"date\":\"2025-01-03\"}]}").getBytes(StandardCharsets.UTF_8));
        FwOtaDialog.check(activity, true);
        assertEquals("Firmware update|X1 firmware 1.5 (2025-01-02) is the latest firmware.\nZ9 firmware 3.1 (2025-01-03) is the latest firmware.|OK|",
                texts(awaitDialog()));

        // with a connected X1 on older firmware only its model is asked for, and offered
        CameraDevice camera = new CameraDevice() {
        };
        camera.deviceInfo.model = "X1";
        camera.deviceInfo.fwVer = "1.2";
        CameraDevice.add(camera);
        try {
            ShadowDialog.reset();
            FwOtaDialog.check(activity, true);
            assertEquals("Firmware update|X1 firmware 1.5 (2025-01-02) is available for your camera.|OK|", texts(awaitDialog()));
        } finally {
            CameraDevice.disconnect(camera, false);
        }
    }

    @Test
    public void unreachableServerIsReported() throws Exception {
        server.stop();
        FwOtaDialog.check(activity, true);
        assertEquals("Firmware update|The update server can't be reached.|OK|", texts(awaitDialog()));
    }

    private Dialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
