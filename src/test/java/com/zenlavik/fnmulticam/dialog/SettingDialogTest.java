package com.zenlavik.fnmulticam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The setting dialog on a camera connected to the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn stand;
    private RemoteCameraHandler camera;
    private MainActivity activity;

    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        T got;
        while ((got = value.call()) == null || Boolean.FALSE.equals(got)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got;
    }

    @Before
    public void connect() throws Exception {
        stand = new CameraStandIn(tmp.newFolder("camera"), 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
    }

    @After
    public void close() {
        if (camera != null && !camera.disconnected) camera.disconnectCamera(false);
        stand.stop();
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T ofClass(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = ofClass(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog now showing, after the one given. */
    static MessageDialog next(final Object previous) throws Exception {
        return (MessageDialog) await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
    }

    /** Picks the option (by its label) and presses OK. */
    private MessageDialog choose(MessageDialog dialog, SettingItem item, String option) {
        String label = item.getDisplayOptions(activity)[item.options.indexOf(option)];
        ((RadioButton) withText(dialog.getWindow().getDecorView(), label)).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return dialog;
    }

    @Test
    public void aRefusedChangeShowsTheErrorAndKeepsTheValue() throws Exception {
        final SettingItem resolution = camera.deviceInfo.settings.get("video_resolution");
        String old = resolution.status;
        String other = resolution.options.get(resolution.options.indexOf(old) == 0 ? 1 : 0);
        assertTrue(camera.startRecording(false).success);
        new SettingDialog(activity, resolution, camera).showDialog();
        choose(next(null), resolution, other);
        await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(activity.getString(com.zenlavik.fnmulticam.R.string.fn_msg_unknown_error)));
        assertEquals(old, resolution.status);
        assertEquals(old, camera.refreshSetting(resolution).value);
    }

    @Test
    public void theClockIsSetAutomaticallyAndByHand() throws Exception {
        final SettingItem clock = camera.deviceInfo.settings.get("camera_clock");
        new SettingDialog(activity, clock, camera).showDialog();
        MessageDialog first = choose(next(null), clock, "AUTOMATIC_SYNC");
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        await(() -> String.valueOf(camera.refreshSetting(clock).value).startsWith(today));

        new SettingDialog(activity, clock, camera).showDialog();
        MessageDialog pick = choose(next(first), clock, "MANUAL_SYNC");
        MessageDialog date = next(pick);
        ofClass(date.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MessageDialog time = next(date);
        TimePicker picker = ofClass(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(30);
        time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> "2024-03-05 07:30:00".equals(camera.refreshSetting(clock).value));
        assertEquals("MANUAL_SYNC", clock.status);
    }
}
