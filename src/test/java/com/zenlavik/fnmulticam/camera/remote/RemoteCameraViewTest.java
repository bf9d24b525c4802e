package com.zenlavik.fnmulticam.camera.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The live preview of a camera connected to the camera stand-in, as the live board makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCameraViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void liveViewStartsAndGivesASnapshot() throws Exception {
        CameraStandIn stand = new CameraStandIn(tmp.newFolder("camera"), 300);
        stand.start();
        try {
            CameraWifi.join(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CameraConnector.connect(activity);
            await(() -> !CameraDevice.getAll().isEmpty());
            RemoteCameraHandler camera = (RemoteCameraHandler) CameraDevice.getAll().get(0);

            RemoteCameraView view = (RemoteCameraView) camera.createLiveView(activity, new RecordingStatusView(activity), null);
            activity.setContentView(view, new FrameLayout.LayoutParams(640, 360));
            View loading = view.getChildAt(2);
            view.start();
            await(() -> loading.getVisibility() == View.VISIBLE);
            await(() -> loading.getVisibility() == View.GONE);
            assertEquals(1280, view.getVideoWidth());
            assertTrue(view.isFullScreen());

            CommandResult snapshot = camera.finishRecording(false);
            assertTrue(snapshot.success);
            assertTrue(new File(snapshot.file).length() > 0);
            camera.disconnectCamera(false);
        } finally {
            stand.stop();
        }
    }
}
