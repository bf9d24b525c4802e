/*
 * Drives RemoteCameraHandler against a CameraStandIn that serves a temporary folder, connected the
 * way the app connects: CameraWifi joins it and CameraConnector finds it. Before each test,
 * connect() waits until the handler appears in the static CameraDevice registry. After each test,
 * close() makes CameraWifi leave the camera again. Screen is shown through FragmentNavigator and
 * records every camera list and download error it is told about, so tests can wait for those
 * callbacks. A file written into the folder's DCIM directory appears on the camera, which is how
 * cameraFile gets a MediaFile from the handler's listing.
 */
package com.zenlavik.fnmulticam.camera.remote;

import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import camera.CameraStandIn;
import camera.CameraWifi;
import lib.fncam.client.DownloadError;

/**
 * The camera jobs through RemoteCameraHandler as the app makes it: connected by CameraConnector
 * over the phone's Wi-Fi to the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCameraHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * heard holds camera-list snapshots and DownloadError values in the order they arrive. Tests
     * only check membership with contains, so the order and any extra entries do not matter.
     */
    public static class Screen extends BaseFragment {
        final ArrayList<Object> heard = new ArrayList<Object>();

        @Override
        public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
            heard.add(cameras);
        }

        @Override
        public void onDownloadProgress(MediaFile file, long downloadedSize, long totalSize, DownloadError error) {
            heard.add(error);
        }
    }

    private File folder;
    private CameraStandIn stand;
    private Screen screen;
    private RemoteCameraHandler camera;


    @Before
    public void connect() throws Exception {
        folder = tmp.newFolder("camera");
        stand = new CameraStandIn(folder, 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNavigator.show(screen = new Screen(), false);
        CameraConnector.connect(activity);
        // await returns the first non-null value, so this polls until the connection has
        // registered a camera and then returns that camera.
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
    }

    @After
    public void close() throws Exception {
        CameraWifi.leave(stand);
    }

    private MediaFile cameraFile(String name, int size) throws Exception {
        // The file is written straight into the camera's DCIM folder and then found again by name
        // in the handler's listing. The returned MediaFile therefore carries the size the camera
        // reports. The method throws if the file is never listed.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "DCIM/" + name))) {
            out.write(new byte[size]);
        }
        for (MediaFile file : camera.listFiles(null, false).files) {
            if (file.name.equals(name)) return file;
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void connectRegistersTheCameraWithItsInfoAndSettings() throws Exception {
        assertEquals(1, CameraDevice.getAll().size());
        assertEquals("Camera stand-in", camera.deviceInfo.model);
        assertEquals("85", camera.deviceInfo.settings.get("battery_level").status);
        // The list change reaches the screen through the main looper, so await idles it until the
        // current registry list is among what Screen heard.
        await(() -> screen.heard.contains(CameraDevice.getAll()));
    }

    @Test
    public void settingChangeReachesTheCameraAndARefusedOneKeepsTheValue() {
        SettingItem quality = camera.deviceInfo.settings.get("video_quality");
        assertTrue(camera.setSetting(quality, "fine", false, false).success);
        assertEquals("fine", quality.status);
        // The local status is changed first, which shows that refreshSetting reads the value back
        // from the camera and not from the SettingItem.
        quality.setStatus("normal");
        assertEquals("fine", camera.refreshSetting(quality).value);

        // A value the camera refuses fails the call and leaves the status at the last accepted
        // value, fine.
        assertFalse(camera.setSetting(quality, "grainy", false, false).success);
        assertEquals("fine", quality.status);
    }

    @Test
    public void recordsAndTakesAPhoto() {
        // On this camera getSettings acts as the record toggle, so the first call starts recording
        // and the second stops it.
        assertTrue(camera.getSettings(false).success);
        assertTrue(camera.isRecording());
        assertTrue(camera.getSettings(false).success);
        assertFalse(camera.isRecording());
        assertTrue(camera.takePhoto(false).success);
        // The test expects the recording and the photo to leave two entries in DCIM.
        assertEquals(2, new File(folder, "DCIM").list().length);
    }

    @Test
    public void listsDownloadsAndDeletesFiles() throws Exception {
        MediaFile file = cameraFile("A.MP4", 5000);
        assertEquals(5000, file.size);
        // The download runs in the background. Completion is seen when DownloadError.DOWNLOADED
        // reaches Screen, and after that the local copy must hold all 5000 bytes.
        camera.downloadFileQuick(file, true, 0, false);
        await(() -> screen.heard.contains(DownloadError.DOWNLOADED));
        assertEquals(5000, file.getLocalFile().length());

        assertTrue(camera.deleteRemoteFile(file).success);
        // Deleting on the camera must remove the file from the served folder itself, not just from
        // the listing.
        assertFalse(new File(folder, "DCIM/A.MP4").exists());
    }

    @Test
    public void readsBatteryAndStatus() {
        assertEquals(85, camera.getBatteryLevel().value);
        assertEquals(0, camera.getCameraStatus().get("errorCode"));
    }

    @Test
    public void disconnectRemovesTheCameraAndTellsTheScreens() throws Exception {
        assertTrue(camera.disconnectCamera(true).success);
        assertTrue(CameraDevice.getAll().isEmpty());
        // After a disconnect the screens are told an empty list. ArrayList equality compares
        // contents, so any empty list matches.
        await(() -> screen.heard.contains(new ArrayList<CameraDevice>()));
    }

    // The camera going away (its link closes) drops it from the list; a camera that does not
    // answer is not listed and the failure is shown.
    @Test
    public void lostOrSilentCameraIsNotListed() throws Exception {
        // Stopping the camera closes its link. The handler then drops out of the registry and is
        // marked disconnected without any further call from the test.
        stand.stop();
        await(() -> CameraDevice.getAll().isEmpty() && camera.disconnected);
        CameraConnector.connect(MainActivity.instance);
        // connect returns before its attempt fails, so no toast has been shown yet. The failure
        // toast appears only once await idles the main looper.
        assertEquals(0, ShadowToast.shownToastCount());
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(CameraDevice.getAll().isEmpty());
    }

    // The camera starts streaming between two reads of its settings: the app knows it from the
    // second read.
    @Test
    public void streamingFollowsTheSettingsReadAgain() throws Exception {
        // The camera is disconnected and its rtmp_status changed before reconnecting, so the first
        // settings read sees streaming off.
        camera.disconnectCamera(false);
        stand.setting("rtmp_status", "off|disconnect", "", "readonly");
        CameraConnector.connect(MainActivity.instance);
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        assertFalse(camera.isStreaming());
        stand.setting("rtmp_status", "on|connect", "", "readonly");
        // isStreaming changes only after loadSettings reads the camera's settings again.
        camera.loadSettings();
        assertTrue(camera.isStreaming());
    }

    // A camera is one camera by its mac (ssid only rejects when both have one), else by its ssid,
    // else by its address; the cache of connected cameras keeps a known ssid over a missing one.
    @Test
    public void cameraIdentityAndCache() {
        RemoteCameraHandler known = new RemoteCameraHandler("CAM", "aa:bb", null);
        // Macs are matched regardless of letter case, so aa:bb and AA:BB are the same camera.
        assertTrue(known.equals(new RemoteCameraHandler(null, "AA:BB", null)));
        // A differing first argument rejects the match even though both have mac aa:bb.
        assertFalse(known.equals(new RemoteCameraHandler("OTHER", "aa:bb", null)));
        // An address alone does not match a camera known by its mac. The connected camera,
        // however, does match a handler built only from its own ip.
        assertFalse(known.equals(new RemoteCameraHandler(null, null, "127.0.0.1")));
        assertTrue(camera.equals(new RemoteCameraHandler(null, null, camera.ip)));

        assertTrue(known.saveToCache());
        RemoteCameraHandler unnamed = new RemoteCameraHandler(null, "aa:bb", null);
        // The unnamed copy has the same mac as known. The test expects the cache to keep one entry
        // and to keep the name CAM.
        unnamed.saveToCache();
        ArrayList<RemoteCameraHandler> cached = RemoteCameraHandler.loadCachedCameras();
        assertEquals(1, cached.size());
        assertEquals("CAM", cached.get(0).name);
    }

    // Back from the Wi-Fi settings opened for a camera, that camera is connected again.
    @Test
    public void pendingCameraConnectsAgainBackFromSettings() throws Exception {
        // The camera is disconnected first so the reconnect can be seen. The activity's result for
        // request code 2 is expected to connect pendingDevice again and then clear it.
        camera.disconnectCamera(false);
        MainActivity activity = MainActivity.instance;
        activity.pendingDevice = camera;
        activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 2);
        // Robolectric does not run the Wi-Fi settings screen. receiveResult hands the activity a
        // cancelled result for the intent it started, as pressing back would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        await(() -> CameraDevice.getAll().contains(camera) && !camera.disconnected);
        assertEquals("Camera stand-in", camera.deviceInfo.model);
        assertEquals(null, activity.pendingDevice);
    }
}
