/*
 * Serves a one-entry JSON catalogue from a temporary file through a local UpdateServer, points
 * AppOtaUpdater's server preference at it and turns on AppConfig.appOta. Each test writes the
 * catalogue with hold() before starting the activity, then polls the main looper for a dialog
 * whose joined texts begin with "App update|". tearDown puts back the static AppConfig flags the
 * tests change, stops the server and deletes the file.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static com.zenlavik.fnmulticam.dialog.OtaRowsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import core.lib.ota.app.AppOtaUpdater;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import update.UpdateServer;

/**
 * The live screen's check for a newer app against the update stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateOfferTest {
    private MainActivity activity;
    private File catalogue;
    private UpdateServer server;
    private boolean appOta;

    @Before
    public void setUp() throws Exception {
        catalogue = File.createTempFile("ota", ".json");
        server = new UpdateServer(catalogue);
        // start(0) asks for any free port, and the port it returns forms the stored server
        // address. commit writes synchronously, so the address is in place when setUp returns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppOtaUpdater.PREF_SERVER, "http://127.0.0.1:" + server.start(0)).commit();
        appOta = AppConfig.appOta;
        AppConfig.appOta = true;
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.appOta = appOta;
        AppConfig.showConnectionFirst = true;
        server.stop();
        catalogue.delete();
    }

    @Test
    public void newerAppIsOfferedAndOkHandsTheLinkOn() throws Exception {
        hold("1.2.0");
        MessageDialog dialog = (MessageDialog) openLive();
        // The expected text is the title, then the message built from the entry's name, version
        // and date, then the Cancel and OK labels, each ended by |.
        assertEquals("App update|MultiCam 1.2.0 (2025-03-04) is available. Download it now?|Cancel|OK|", texts(dialog));

        // Clicking the negative button is what hands the link on. The idle runs the resulting work
        // before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser whose EXTRA_INTENT holds the share intent, which carries
        // the catalogue entry's url as EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://x/m.apk", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        hold("1.0");
        // No dialog with the update title appears within openLive's 60 rounds, so it returns null.
        assertNull(openLive());
    }

    @Test
    public void theFirstStartOffersItOnceThoughTheTutorialIsClosedOverTheLiveScreen() throws Exception {
        hold("1.2.0");
        ShadowDialog.reset();
        AppConfig.showConnectionFirst = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(ResourceIds.iv_close).performClick();
        int offers = 0;
        // 60 rounds of idling with 50 ms sleeps give the check about three seconds. Every shown
        // dialog is counted, not just the latest, so a second offer would fail the count of 1.
        for (int i = 0; i < 60; i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (texts(dialog).startsWith("App update|"))
                offers++;
        assertEquals(1, offers);
    }

    private void hold(String version) throws Exception {
        Files.write(catalogue.toPath(), ("{\"software\":[{\"package\":\"com.zenlavik.fnmulticam\",\"name\":\"MultiCam\",\"version\":\""
                + version + "\",\"date\":\"2025-03-04\",\"url\":\"http://x/m.apk\"}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the live screen and returns the update dialog it brings within a few seconds, or null. */
    private Dialog openLive() throws InterruptedException {
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveFragment2.open(false);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && texts(dialog).startsWith("App update|"))
                return dialog;
            Thread.sleep(50);
        }
        return null;
    }
}
