/*
 * Checks that an AppSettings for the phone's own camera opens a live preview, takes a photo, adds
 * it to StorageManager and tells the fragment on screen. Screen is a BaseFragment that keeps only
 * the last MediaFile it was told about, so the test can compare it with the command result.
 */
package com.zenlavik.fnmulticam.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import camera.CameraWifi;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    public static class Screen extends BaseFragment {
        /**
         * Null until onMediaAdded runs.
         */
        MediaFile added;

        @Override
        public void onMediaAdded(MediaFile file) {
            added = file;
        }
    }

    /** The app registered the phone's camera, which the next test's app must not find. */
    @After
    public void close() throws Exception {
        CameraWifi.leave(null);
    }

    // The phone's camera opens on its back lens, takes a photo into the app's store and the
    // showing screen is told; while it records nothing of it may change.
    @Test
    public void phoneCameraTakesAPhotoIntoTheStore() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Robolectric reports no camera unless one is added; this adds camera 0, facing back.
        ShadowCamera.addCameraInfo(0, info);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen screen = new Screen();
        FragmentNavigator.show(screen, false);

        AppSettings phone = new AppSettings("Phone");
        CameraPreviewBase preview = (CameraPreviewBase) phone.createLiveView(activity, null, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(preview);
        // The preview is added to the activity's content view before start, so it is attached when
        // it opens.
        preview.start();
        assertTrue(preview.isReady());

        CommandResult result = phone.takePhoto(true);
        assertTrue(result.success);
        // Runs the main looper's queued work, after which the screen is expected to hold the new
        // file.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(result.file, screen.added.file);
        // Adding a new MediaFile for the same path must return false, showing the photo is already
        // in the store.
        assertFalse(StorageManager.getInstance().addFile(new MediaFile(new File(result.file))));
        // The phone's last file must equal the MediaFile the screen was given.
        assertEquals(phone.getLastFile(), screen.added);
    }
}
