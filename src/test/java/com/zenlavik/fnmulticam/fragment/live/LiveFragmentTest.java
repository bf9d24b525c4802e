/*
 * Drives the single-camera live screen end to end under Robolectric. Each test starts a
 * CameraStandIn, joins CameraWifi, builds MainActivity and connects. It then waits for the first
 * CameraDevice and opens LiveFragment on it. The tests check the preview and map views, the hidden
 * map controls when the map flag is off, recording on resume, the emergency button reaching the
 * camera's setting, and the return to the connection screen when the camera goes.
 * AppConfig.mapEnabled is static, so stop clears it after every test along with leaving the camera
 * network.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static com.zenlavik.fnmulticam.fragment.live.LiveFragment2Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.map.MapView;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The single-camera live screen against the camera stand-in, with the map on.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {
    /**
     * Set by each test before open, so that stop can pass it to CameraWifi.leave.
     */
    private CameraStandIn stand;
    /**
     * The screen under test, assigned by open only once FragmentNavigator reports a LiveFragment
     * as current.
     */
    private LiveFragment live;

    /**
     * Runs after each test even when an assertion fails, so a map turned on by one test does not
     * carry into the next.
     */
    @After
    public void stop() throws Exception {
        AppConfig.mapEnabled = false;
        CameraWifi.leave(stand);
    }

    /**
     * The order matters: the network is joined before the activity exists, and connect runs on
     * that activity. The camera list is then waited on before LiveFragment.open. The fragment is
     * read back from FragmentNavigator rather than created here.
     */
    private CameraDevice open() throws Exception {
        CameraWifi.join(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        // getAll is read twice, and the null returned while the list is empty lets await keep
        // waiting instead of failing on get(0).
        CameraDevice camera = await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        LiveFragment.open(camera);
        live = await(() -> (LiveFragment) FragmentNavigator.getCurrent());
        return camera;
    }

    @Test
    public void showsPreviewWithMapRecordsOnResumeAndLeavesWhenTheCameraGoes() throws Exception {
        stand = new CameraStandIn(Files.createTempDirectory("camera").toFile(), 300);
        stand.start();
        // Turned on before open, because the map frame is checked as soon as the screen is up.
        AppConfig.mapEnabled = true;
        final CameraDevice camera = open();
        assertTrue(((ViewGroup) live.getView().findViewById(ResourceIds.fl_player)).getChildAt(0) instanceof RemoteCameraView);
        assertTrue(((ViewGroup) live.getView().findViewById(ResourceIds.fl_map)).getChildAt(0) instanceof MapView);
        // Nothing is tapped, so recording has to start by itself once the live screen is showing.
        await(() -> camera.isRecording());

        // Stopping the camera server is the only trigger; the screen must leave by itself and land
        // on ConnectionMainFragment.
        stand.stop();
        await(() -> FragmentNavigator.isShowing(ConnectionMainFragment.class));
    }

    @Test
    public void eventRecordingIsSentToTheCamera() throws Exception {
        stand = new CameraStandIn(Files.createTempDirectory("camera").toFile(), 300);
        // Registers an "emergency" setting on the camera as "off" and settable, so the device info
        // carries a SettingItem the test can read back later.
        stand.setting("emergency", "off", "", "settable");
        stand.start();
        final CameraDevice camera = open();
        final SettingItem emergency = camera.deviceInfo.settings.get("emergency");
        // Waits for both recording and an enabled button, so the click lands only while the camera
        // is recording.
        await(() -> camera.isRecording() && live.getView().findViewById(ResourceIds.img_emr_record).isEnabled());
        live.getView().findViewById(ResourceIds.img_emr_record).performClick();
        // refreshSetting asks the camera again rather than trusting the cached item; the test
        // passes once the value read back is an empty string.
        await(() -> "".equals(camera.refreshSetting(emergency).value));
    }

    @Test
    public void aBuildWithoutAMapShowsNone() throws Exception {
        // mapEnabled is still false here because stop reset it, so this is the build without a
        // map.
        stand = new CameraStandIn(Files.createTempDirectory("camera").toFile(), 300);
        stand.start();
        open();
        // The map frame, the map toggle and the speed board must each be GONE, not just invisible.
        for (int id : new int[] {ResourceIds.fl_map, ResourceIds.img_map_show, ResourceIds.view_speed_board})
            assertEquals(View.GONE, live.getView().findViewById(id).getVisibility());
    }
}
