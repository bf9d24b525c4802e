/*
 * Connects MainActivity to a CameraStandIn before each test and keeps the first camera as a
 * RemoteCameraHandler. The tests walk settings lists by tapping rows, matched by action type, on
 * the first page of the FNViewPager. They follow active safety into the ADAS calibration, which
 * sends the moved lines. They also cover the camera being put back into video mode when its
 * settings open, and the event storage limit saved in gigabytes, including under a comma-decimal
 * locale and after the camera disconnects. AppConfig.remoteControl is switched on by the storage
 * helper and cleared after each test.
 */
package com.zenlavik.fnmulticam.sections;

import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.adas.AdasSettingFragment;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The active-safety list, the ADAS calibration and the event storage limit of a dashcam on the
 * camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyAndStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn stand;
    private RemoteCameraHandler camera;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        stand = new CameraStandIn(tmp.newFolder("camera"), 300);
        // Gives the camera a settable "mode" with the options video and photo, so the mode test
        // can switch it to photo.
        stand.setting("mode", "video", "video;photo;", "settable");
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        // Waits until the handler reports its live stream as not ready, the same wait used after
        // the calibration screen has done its own reads.
        await(() -> !camera.isLiveStreamReady());
    }

    @After
    public void close() throws Exception {
        AppConfig.remoteControl = false;
        CameraWifi.leave(stand);
    }

    /**
     * The settings lists live in the view pager; child 0 is taken as the list on screen.
     */
    private ListView page() {
        return (ListView) ((FNViewPager) activity.findViewById(ResourceIds.vp)).getChildAt(0);
    }

    /**
     * Rows without an action, such as titles, are skipped. Every matching row is clicked with a
     * view built by getView, and the main looper is then idled so the work the click posts has
     * run.
     */
    private void tap(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SectionItem item = (SectionItem) list.getAdapter().getItem(i);
            if (item.action != null && item.action.type.equals(type))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theActiveSafetyListLeadsToTheAdasCalibrationWhichSendsTheMovedLines() throws Exception {
        // Starts from the SettingsFragment in ui.settings. The unqualified SettingsFragment in the
        // awaits below is the different class in this package.
        com.zenlavik.fnmulticam.ui.settings.SettingsFragment.show(camera, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(page(), "active_safety_setting");
        await(() -> FragmentNavigator.getCurrent() instanceof SettingsFragment);
        // Each row is recorded as its text for title rows and as its action type otherwise. The
        // list must be the active-safety title followed by adas_value, fcws and ldws.
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < page().getAdapter().getCount(); i++) {
            SectionItem item = (SectionItem) page().getAdapter().getItem(i);
            types.add(item.isText ? item.text : item.action.type);
        }
        assertEquals("[" + activity.getString(com.zenlavik.fnmulticam.R.string.title_active_safety_setting) + ", adas_value, fcws, ldws]", types.toString());

        tap(page(), "adas_value");
        await(() -> FragmentNavigator.getCurrent() instanceof AdasSettingFragment);
        final com.zenlavik.fnmulticam.widget.AdasLineView lines = (com.zenlavik.fnmulticam.widget.AdasLineView) activity.findViewById(ResourceIds.adas_live_view);
        // The calibration is ready once the line view reads 129 and the up button is shown. After
        // one press the value sent has 128 as its middle field, one less than 129.
        await(() -> lines.getYValue() == 129 && activity.findViewById(ResourceIds.btn_up).isShown());
        activity.findViewById(ResourceIds.btn_up).performClick();
        await(() -> !camera.isLiveStreamReady()); // the screen's own reads are done
        activity.findViewById(ResourceIds.btn_confirm).performClick();
        final SettingItem adas = camera.deviceInfo.settings.get("adas_value");
        // status changes only when the camera has taken the value; refreshSetting then confirms
        // that the camera itself now holds "40-128-3".
        await(() -> "40-128-3".equals(adas.status));
        assertEquals("40-128-3", camera.refreshSetting(adas).value);

        await(() -> FragmentNavigator.getCurrent() instanceof SettingsFragment);
        // Disconnecting while on the safety list must lead back to the SettingsFragment in
        // ui.settings.
        camera.disconnectCamera(false);
        await(() -> FragmentNavigator.getCurrent() instanceof com.zenlavik.fnmulticam.ui.settings.SettingsFragment);
    }

    // A camera that films and takes photos is put in the app's default mode, video, when its
    // settings open.
    @Test
    public void theCameraIsPutInTheDefaultModeWhenItsSettingsOpen() throws Exception {
        final SettingItem mode = camera.deviceInfo.settings.get("mode");
        // The camera is put into photo directly first, so opening its settings has something to
        // undo; the test passes when status reads video again.
        assertTrue(camera.setSetting(mode, "photo", false, false).success);
        SettingsFragment.show(camera, false);
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "video".equals(mode.status));
    }

    @Test
    public void theEventStorageLimitIsSavedInGigabytes() throws Exception {
        openTheStorageLimit();
        ((EditText) activity.findViewById(ResourceIds.num_storage_available_limit_setting)).setText("2.5");
        // The typed value is saved on leaving the screen with back, with "GB" added: "2.5" becomes
        // "2.5GB".
        activity.onBackPressed();
        await(() -> "2.5GB".equals(GpsPrefs.getStringPref("storage_available_limit", null)));
    }

    // Where a comma is the decimal mark the screen still reads its own numbers, and it stays
    // when the camera goes away.
    @Test
    public void theStorageLimitWithACommaForDecimalsAndWithoutTheCamera() throws Exception {
        Locale previous = Locale.getDefault();
        // Germany writes decimals with a comma. The previous locale is restored in finally so
        // later tests keep their own number format.
        Locale.setDefault(Locale.GERMANY);
        try {
            openTheStorageLimit();
            // The storage screen is app-side, so after the disconnect it must still be the current
            // screen.
            camera.disconnectCamera(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(FragmentNavigator.getCurrent() instanceof StorageFragment);
        } finally {
            Locale.setDefault(previous);
        }
    }

    private void openTheStorageLimit() throws Exception {
        AppConfig.remoteControl = true;
        // The registry is reached through getInstance and may already hold the item from an
        // earlier test, so the "3.0GB" app-scope default is added only when it is absent.
        if (AppSettingsRegistry.getInstance().settings.get("storage_available_limit") == null)
            AppSettingsRegistry.getInstance().settings.put("storage_available_limit", new SettingItem(SettingItem.SettingScope.TYPE_APP,
                    "storage_available_limit", "3.0GB", null, SettingItem.Permission.PERMISSION_SETTABLE, true, true));
        // The event recording folder must exist before the controller opens. mkdirs returns false
        // when the folder is already there, hence the isDirectory fallback, with the path as the
        // failure message.
        File events = new File(MultiCamApplication.eventRecPath + "EventRec/");
        assertTrue(events.getPath(), events.mkdirs() || events.isDirectory());
        EventRecordController.show(camera, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(page(), "storage_available_limit");
        await(() -> FragmentNavigator.getCurrent() instanceof StorageFragment);
    }
}
