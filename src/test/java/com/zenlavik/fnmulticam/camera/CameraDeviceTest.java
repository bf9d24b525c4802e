/*
 * Checks the static CameraDevice registry and the base class's recording and readiness rules
 * through ToggleCamera. ToggleCamera's getSettings flips a recording flag and counts its calls, so
 * the tests can tell when startRecording or stopRecording actually sent the command and when they
 * skipped it.
 */
package com.zenlavik.fnmulticam.camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    /** A camera whose record command flips its state, as a camera's toggle does. */
    static class ToggleCamera extends CameraDevice {
        boolean recording;
        int toggles;

        @Override
        public boolean isRecording() {
            return recording;
        }

        @Override
        public CommandResult getSettings(boolean fromUi) {
            // Counting calls is what lets the recording test tell a command that was sent from one
            // that was skipped.
            toggles++;
            recording = !recording;
            return new CommandResult(true);
        }
    }

    @Test
    public void registryKeepsOneEntryPerCameraAndDropsDisconnected() {
        ToggleCamera a = new ToggleCamera();
        ToggleCamera b = new ToggleCamera();
        CameraDevice.add(a);
        CameraDevice.add(b);
        // Adding a again must not add a duplicate entry. The test expects the size to stay 2 and a
        // to be moved after b, to index 1.
        CameraDevice.add(a);
        assertEquals(2, CameraDevice.getAll().size());
        assertEquals(a, CameraDevice.getAll().get(1));

        assertTrue(a.disconnectCamera(false).success);
        assertTrue(a.disconnected);
        // a is already out of the registry, so the static disconnect is expected to report false,
        // and only b remains.
        assertFalse(CameraDevice.disconnect(a, false));
        assertEquals(1, CameraDevice.getAll().size());
        // The registry is static and outlives this test, so b is removed to leave it empty for the
        // next test.
        CameraDevice.disconnect(b, false);
    }

    @Test
    public void recordingStartsAndStopsOnlyFromTheOtherState() {
        ToggleCamera camera = new ToggleCamera();
        // The camera is not recording yet, so stopRecording succeeds without calling getSettings,
        // and toggles stays 0.
        assertTrue(camera.stopRecording(false).success);
        assertEquals(0, camera.toggles);
        assertTrue(camera.startRecording(false).success);
        // The camera is already recording, so the second start sends nothing and toggles stays at
        // 1.
        assertTrue(camera.startRecording(false).success);
        assertEquals(1, camera.toggles);

        // A recording camera may not leave its mode, and a lost one takes no command.
        assertFalse(camera.ensureReady(false, CameraDevice.CameraMode.MODE_PLAYBACK));
        assertTrue(camera.stopRecording(false).success);
        assertTrue(camera.ensureReady(false, CameraDevice.CameraMode.MODE_PLAYBACK));
        camera.disconnected = true;
        assertFalse(camera.ensureReady(false));
    }
}
