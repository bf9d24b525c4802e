/*
 * Drives the connection list reached from the live screen's add button, with a CameraStandIn
 * joined over CameraWifi and connected through CameraConnector before each test. After setup,
 * CameraDevice.getAll() holds the phone's own camera (AppSettings) at index 0 and the connected
 * camera at index 1, and the live screen shows only the camera. Tests tap rows found by device
 * name and go back with onBackPressed. They poll through LiveFragment2Test.await, which idles the
 * main looper until a condition holds or 15 s pass.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static com.zenlavik.fnmulticam.fragment.live.LiveFragment2Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.AppSettings;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraPreview;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.folder.FileListFragment;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The connection list (ConnectionFragment), opened from the live screen with the camera stand-in
 * connected, and the phone's own camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn stand;
    private MainActivity activity;
    private LiveFragment2 live;
    private CameraDevice camera;
    private AppSettings phone;

    @Before
    public void start() throws Exception {
        stand = new CameraStandIn(tmp.newFolder("camera"), 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        CameraWifi.lenses();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveFragment2.open(false);
        live = (LiveFragment2) await(() -> FragmentNavigator.getCurrent());
        CameraConnector.connect(activity);
        // The camera is the second device. The lambda yields null until two devices are listed, so
        // await keeps polling.
        camera = await(() -> CameraDevice.getAll().size() == 2 ? CameraDevice.getAll().get(1) : null);
        phone = (AppSettings) CameraDevice.getAll().get(0);
        // One view means only the camera is on screen so far; ensureReady(false) must also be true
        // before any test taps.
        await(() -> live.groupLayout.getCameraViewList().size() == 1 && camera.ensureReady(false));
    }

    @After
    public void stop() throws Exception {
        CameraWifi.leave(stand);
    }

    /** The live screen's add button opens the list. */
    private ConnectionFragment openList() throws Exception {
        live.getView().findViewById(ResourceIds.img_add).performClick();
        return shownList();
    }

    private static ConnectionFragment shownList() throws Exception {
        // Returns the list once the navigator's current fragment is a ConnectionFragment; null
        // keeps await polling.
        return (ConnectionFragment) await(() -> FragmentNavigator.getCurrent() instanceof ConnectionFragment ? FragmentNavigator.getCurrent() : null);
    }

    /** The button of the row that shows the device's name. */
    private static View button(ConnectionFragment list, String name, int id) throws Exception {
        return await(() -> {
            // Rows are the direct children of the fragment's root view. A row counts only while
            // its ll_item is shown and its txt_name matches. Null is returned until one does, so
            // await fails after 15 s if the device never appears.
            ViewGroup rows = (ViewGroup) list.getView();
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                TextView text = row.findViewById(ResourceIds.txt_name);
                if (row.findViewById(ResourceIds.ll_item).isShown() && name.equals(text.getText().toString()))
                    return row.findViewById(id);
            }
            return null;
        });
    }

    /**
     * The phone switched on in the list, and back on the live screen, once the camera's picture
     * plays again there: while its stream starts, the camera refuses a mode or a shutter tap.
     */
    private void switchPhoneOn() throws Exception {
        button(openList(), phone.name, ResourceIds.sw).performClick();
        activity.onBackPressed();
        // Two views on the live screen, plus the camera's preview in full screen and ready, mark
        // the phone as added and the camera's stream restarted.
        await(() -> FragmentNavigator.getCurrent() == live && live.isResumed() && live.groupLayout.getCameraViewList().size() == 2
                && ((CameraPreviewBase) camera.getLiveView()).isFullScreen() && camera.ensureReady(false));
    }

    @Test
    public void addButtonListsTheCameraAndThePhone() throws Exception {
        ConnectionFragment list = openList();
        assertTrue(((Switch) button(list, camera.name, ResourceIds.sw)).isChecked());
        assertEquals(View.VISIBLE, button(list, camera.name, ResourceIds.img_connection).getVisibility());
        // The phone is listed but not switched on, so its connect button is hidden, unlike the
        // camera's.
        assertFalse(((Switch) button(list, phone.name, ResourceIds.sw)).isChecked());
        assertEquals(View.GONE, button(list, phone.name, ResourceIds.img_connection).getVisibility());
    }

    @Test
    public void phoneSwitchedOnShowsBesideTheCameraAndTakesAPhoto() throws Exception {
        switchPhoneOn();
        // The phone's CameraPreview takes the first place in the view list.
        assertTrue(live.groupLayout.getCameraViewList().get(0) instanceof CameraPreview);
        assertTrue(camera.active);
        // photo mode for both, from the quick settings
        live.getView().findViewById(ResourceIds.img_mode).performClick();
        GridView grid = (GridView) ((ViewGroup) live.getView().findViewById(ResourceIds.quick_setting)).getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++)
            if (((CameraItem) grid.getItemAtPosition(i)).mode == CameraDevice.CameraMode.MODE_PHOTO) grid.performItemClick(null, i, i);
        await(() -> phone.isPhotoMode() && live.cameraMode == CameraDevice.CameraMode.MODE_PHOTO && camera.ensureReady(false));
        live.getView().findViewById(ResourceIds.img_action).performClick();
        String photo = await(() -> phone.getLastFile() != null ? phone.getLastFile().file : null);
        // Comparing File objects rather than strings lets the folder path match the photo's parent
        // regardless of a trailing separator.
        assertEquals(new File(MultiCamApplication.filesPath), new File(photo).getParentFile());
        assertTrue(photo.endsWith(".jpg"));
    }

    @Test
    public void phoneRecordsBesideTheCamera() throws Exception {
        switchPhoneOn();
        View action = live.getView().findViewById(ResourceIds.img_action);
        action.performClick();
        // The stop tap waits until both devices record and the shared action button is enabled
        // again.
        await(() -> phone.isRecording() && camera.isRecording() && action.isEnabled());
        action.performClick();
        // The test ends once the phone has a last file and the camera no longer records.
        await(() -> phone.getLastFile() != null && !camera.isRecording());
    }

    @Test
    public void phoneLensFlipsWithItsButton() throws Exception {
        switchPhoneOn();
        View rotate = live.getView().findViewById(ResourceIds.img_phone_rotate);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        rotate.performClick();
        await(() -> phone.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The shadow's last opened id is compared with the facing constant, so the front lens must
        // have been reopened under that id, not only recorded in the settings.
        await(() -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @Test
    public void disconnectRemovesTheCameraAndItsConnectButtonConnectsItAgain() throws Exception {
        ConnectionFragment list = openList();
        button(list, camera.name, ResourceIds.img_connection).performClick();
        // After the disconnect the row remains but its switch is gone, and the camera leaves
        // CameraDevice.getAll().
        await(() -> !CameraDevice.getAll().contains(camera) && button(list, camera.name, ResourceIds.sw).getVisibility() == View.GONE);
        activity.onBackPressed();
        await(() -> FragmentNavigator.getCurrent() == live && live.isResumed());
        assertTrue(live.cameraList.isEmpty() && live.groupLayout.getCameraViewList().isEmpty());
        ConnectionFragment again = openList();
        button(again, camera.name, ResourceIds.img_connection).performClick();
        // The same row's connect button brings the device count back to two and shows the switch
        // again.
        await(() -> CameraDevice.getAll().size() == 2 && button(again, camera.name, ResourceIds.sw).isShown());
    }

    @Test
    public void aChangedPhoneWifiConnectsTheCameraAgain() throws Exception {
        camera.disconnectCamera(false);
        // The camera is dropped first, then a reconnect is requested. The wait passes once two
        // devices are back and the list is showing.
        ConnectionFragment.requestReconnect(true);
        await(() -> CameraDevice.getAll().size() == 2 && FragmentNavigator.isShowing(ConnectionFragment.class));
    }

    @Test
    public void settingsAndFolderOfTheCameraOpenFromItsRow() throws Exception {
        button(openList(), camera.name, ResourceIds.img_setting).performClick();
        await(() -> FragmentNavigator.isShowing(SettingsFragment.class));
        activity.onBackPressed();
        // Going back from the settings returns to the list, which is fetched again before the
        // folder button is tapped.
        ConnectionFragment list = shownList();
        button(list, camera.name, ResourceIds.img_folder).performClick();
        await(() -> FragmentNavigator.isShowing(FileListFragment.class));
    }
}
