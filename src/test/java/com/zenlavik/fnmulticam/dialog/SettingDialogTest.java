/*
 * Opens SettingDialog on settings of a RemoteCameraHandler connected to a CameraStandIn, and
 * checks what the camera holds afterwards through refreshSetting. connect adds the driverid, wifi
 * and wifi_mode settings to the camera before starting it. It then waits until the handler is
 * registered and its live stream reports not ready. The static helpers are shared with the other
 * dialog tests. await polls while idling the main looper, withText and ofClass search a view tree
 * depth-first, and next waits for the dialog that followed a given one. Every dialog here confirms
 * with its negative button.
 */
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
    private java.io.File folder;
    private RemoteCameraHandler camera;
    private MainActivity activity;

    /**
     * Returns the first value that is neither null nor Boolean.FALSE. A Callable may therefore
     * return either an object to wait for or a boolean condition. Between calls it idles the main
     * looper and sleeps 20 ms, and it throws once 10000 ms have passed.
     */
    public static <T> T await(Callable<T> value) throws Exception {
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
        stand = new CameraStandIn(folder = tmp.newFolder("camera"), 300);
        // Each setting is given a value, its options and a permission. wifi holds the network name
        // and password as one bar-separated value, so its name starts as cam.
        stand.setting("driverid", "", "", "settable");
        stand.setting("wifi", "cam|12345678", "", "settable");
        // wifi_mode starts in ap with the options ap and station, which the mode test switches
        // between.
        stand.setting("wifi_mode", "ap", "ap;station;", "settable");
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        await(() -> !camera.isLiveStreamReady());
    }

    @After
    public void close() throws Exception {
        CameraWifi.leave(stand);
    }

    static View withText(View view, String text) {
        // contentEquals compares the shown CharSequence directly. The first match in depth-first
        // order wins, and null means no view has that text.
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
        // The view itself is checked before its children, so a matching group is returned rather
        // than anything inside it.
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
        // Only a showing dialog other than previous is passed on. Returning null otherwise keeps
        // await polling, which is how a follow-up dialog is told apart from the one just closed.
        return (MessageDialog) await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
    }

    /** Picks the option (by its label) and presses OK. */
    private MessageDialog choose(MessageDialog dialog, SettingItem item, String option) {
        // The label sits at the option's index in getDisplayOptions. An option missing from
        // options gives index -1 and an ArrayIndexOutOfBoundsException.
        String label = item.getDisplayOptions(activity)[item.options.indexOf(option)];
        ((RadioButton) withText(dialog.getWindow().getDecorView(), label)).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return dialog;
    }

    @Test
    public void aRefusedChangeShowsTheErrorAndKeepsTheValue() throws Exception {
        final SettingItem resolution = camera.deviceInfo.settings.get("video_resolution");
        String old = resolution.status;
        // Any option other than the current one will do: index 1 if the current value is first in
        // the list, otherwise index 0.
        String other = resolution.options.get(resolution.options.indexOf(old) == 0 ? 1 : 0);
        // Recording makes the camera refuse resolution changes. The dialog then shows the
        // camera-recording toast, and both the status and the camera's value stay at old.
        assertTrue(camera.startRecording(false).success);
        new SettingDialog(activity, resolution, camera).showDialog();
        choose(next(null), resolution, other);
        await(() -> activity.getString(com.zenlavik.fnmulticam.R.string.fn_msg_camera_recording).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(old, resolution.status);
        assertEquals(old, camera.refreshSetting(resolution).value);
    }

    @Test
    public void theClockIsSetAutomaticallyAndByHand() throws Exception {
        final SettingItem clock = camera.deviceInfo.settings.get("camera_clock");
        // The camera clock is set to a fixed past value, so a successful automatic sync is visible
        // as today's date.
        stand.setting("camera_clock", "2020-01-01 00:00:00", "", "settable");
        new SettingDialog(activity, clock, camera).showDialog();
        MessageDialog first = choose(next(null), clock, "AUTOMATIC_SYNC");
        // the progress shown over the OK closes once the dialog's commands are done
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        // Only the date part of the camera's value is compared, not the time.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertTrue(String.valueOf(camera.refreshSetting(clock).value).startsWith(today));

        new SettingDialog(activity, clock, camera).showDialog();
        // next(first) waits past the first round's dialog. Choosing MANUAL_SYNC then leads to a
        // date dialog followed by a time dialog.
        MessageDialog pick = choose(next(first), clock, "MANUAL_SYNC");
        MessageDialog date = next(pick);
        // DatePicker months are zero-based, so month 2 shows as 03 in the value the camera finally
        // holds.
        ofClass(date.getWindow().getDecorView(), DatePicker.class).updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MessageDialog time = next(date);
        TimePicker picker = ofClass(time.getWindow().getDecorView(), TimePicker.class);
        picker.setHour(7);
        picker.setMinute(30);
        time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The date and time dialogs are combined into one value with seconds at 00, and the status
        // then reads MANUAL_SYNC.
        await(() -> "2024-03-05 07:30:00".equals(camera.refreshSetting(clock).value));
        assertEquals("MANUAL_SYNC", clock.status);
    }
    @Test
    public void theCardIsFormattedAndTheCameraResetAfterTheirConfirmation() throws Exception {
        java.io.File clip = new java.io.File(folder, "DCIM/CLIP.MP4");
        // An empty clip placed in DCIM shows that the format ran once the file is gone.
        assertTrue(clip.createNewFile());
        new SettingDialog(activity, camera.deviceInfo.settings.get("format"), camera).showDialog();
        MessageDialog format = next(null);
        assertNotNull(withText(format.getWindow().getDecorView(), activity.getString(com.zenlavik.fnmulticam.R.string.fn_msg_camera_format_sd)));
        format.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !clip.exists());

        SettingItem quality = camera.deviceInfo.settings.get("video_quality");
        String first = quality.status;
        // Quality is moved off its connection-time value, so the reset can be seen restoring it
        // after reconnecting.
        assertTrue(camera.setSetting(quality, quality.options.get(quality.options.indexOf(first) == 0 ? 1 : 0), false, false).success);
        // As in connect, the test waits for the live stream to report not ready before opening the
        // next dialog.
        await(() -> !camera.isLiveStreamReady());
        new SettingDialog(activity, camera.deviceInfo.settings.get("camera_reset"), camera).showDialog();
        // The format dialog may still be the latest one, so next waits past it.
        MessageDialog reset = next(format);
        assertNotNull(withText(reset.getWindow().getDecorView(), activity.getString(com.zenlavik.fnmulticam.R.string.fn_msg_camera_reset)));
        reset.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The reset drops the connection. The handler is marked disconnected and must be connected
        // again before its settings can be read.
        await(() -> camera.disconnected);
        CameraConnector.connect(activity);
        CameraDevice again = await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        assertEquals(first, again.deviceInfo.settings.get("video_quality").status);
        camera = (RemoteCameraHandler) again;
    }

    @Test
    public void theDriverIdIsSet() throws Exception {
        final SettingItem driver = camera.deviceInfo.settings.get("driverid");
        new SettingDialog(activity, driver, camera).showDialog();
        MessageDialog dialog = next(null);
        ((android.widget.EditText) dialog.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed)).setText("DRV42");
        // OK sends the typed text, and refreshSetting is polled until the camera reports it back.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> "DRV42".equals(camera.refreshSetting(driver).value));
    }

    @Test
    public void theWifiNameAndPasswordChangeAndAnEmptyOrLongNameIsRefused() throws Exception {
        SettingItem wifi = camera.deviceInfo.settings.get("wifi");
        wifi.group = "1-32|8-63"; // the lengths a camera reports for its name and password
        new SettingDialog(activity, wifi, camera).showDialog();
        MessageDialog dialog = next(null);
        android.widget.EditText ssid = (android.widget.EditText) dialog.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_ssid);
        android.widget.EditText password = (android.widget.EditText) dialog.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_password);
        assertEquals("cam", ssid.getText().toString());
        // With group 1-32|8-63, an empty name disables OK, a 40-character name is cut to 32, and a
        // 7-character password disables OK until one of 8 characters is typed.
        ssid.setText("");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // The field itself truncates the name to 32 characters instead of refusing it.
        ssid.setText("0123456789012345678901234567890123456789");
        assertEquals(32, ssid.getText().length());
        ssid.setText("newcam");
        password.setText("1234567");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        password.setText("abcdefgh");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The changed network is expected to be added to the phone's configured networks, where
        // WifiConfiguration keeps the SSID in double quotes.
        final android.net.wifi.WifiManager phone = (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        await(() -> {
            for (android.net.wifi.WifiConfiguration network : phone.getConfiguredNetworks())
                if (network.SSID.equals("\"newcam\"")) return true;
            return false;
        });
        // The camera stores the new name and password together, separated by a bar.
        assertEquals("newcam|abcdefgh", camera.refreshSetting(wifi).value);
    }
    @Test
    public void theWifiModeGoesToStationWithTheNetworkToJoinAndBackToAp() throws Exception {
        final SettingItem mode = camera.deviceInfo.settings.get("wifi_mode");
        SettingItem station = camera.deviceInfo.settings.get("wifi_station");
        new SettingDialog(activity, mode, camera).showDialog();
        // choose returns the mode dialog, and next waits past it for the follow-up asking how to
        // pick the network to join.
        MessageDialog how = next(choose(next(null), mode, "station"));
        ((RadioButton) withText(how.getWindow().getDecorView(), activity.getString(com.zenlavik.fnmulticam.R.string.fn_item_specify_wifi))).performClick();
        how.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MessageDialog network = next(how);
        ((android.widget.EditText) network.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_ssid)).setText("home");
        ((android.widget.EditText) network.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_password)).setText("homepass1");
        network.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the network dialog is confirmed, the mode becomes station and wifi_station holds
        // name|password, both locally and on the camera.
        await(() -> "station".equals(mode.status));
        assertEquals("home|homepass1", station.status);
        assertEquals("station", camera.refreshSetting(mode).value);
        assertEquals("home|homepass1", camera.refreshSetting(station).value);

        // The latest dialog is noted after idling, so next below skips it and waits for the
        // freshly opened mode dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Object shown = ShadowDialog.getLatestDialog();
        await(() -> !camera.isLiveStreamReady());
        new SettingDialog(activity, mode, camera).showDialog();
        // Going back to ap needs no further dialogs, so choosing it and waiting for the status is
        // enough.
        choose(next(shown), mode, "ap");
        await(() -> "ap".equals(mode.status));
    }
    @Test
    public void p2pIsTurnedOnWithTheNetworkToJoinAndItsPassword() throws Exception {
        final SettingItem p2p = camera.deviceInfo.settings.get("p2p_enable");
        new SettingDialog(activity, p2p, camera).showDialog();
        // Turning p2p on asks how to choose the network, then for its name and password, and
        // finally for the p2p password, each in its own dialog.
        MessageDialog how = next(choose(next(null), p2p, "on"));
        ((RadioButton) withText(how.getWindow().getDecorView(), activity.getString(com.zenlavik.fnmulticam.R.string.fn_item_specify_wifi))).performClick();
        how.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MessageDialog network = next(how);
        ((android.widget.EditText) network.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_ssid)).setText("home");
        ((android.widget.EditText) network.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_password)).setText("homepass1");
        network.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The p2p password dialog comes only after the network dialog is confirmed, so next waits
        // past that dialog.
        MessageDialog password = next(network);
        ((android.widget.EditText) password.findViewById(com.zenlavik.fnmulticam.ResourceIds.ed_p2p_password)).setText("p2ppass1");
        password.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The status becomes on only after the whole chain. The network lands in wifi_station and
        // the p2p password in p2p_password.
        await(() -> "on".equals(p2p.status));
        assertEquals("home|homepass1", camera.deviceInfo.settings.get("wifi_station").status);
        assertEquals("p2ppass1", camera.deviceInfo.settings.get("p2p_password").status);
    }
}
