/*
 * Exercises LiveFragment2 against a CameraStandIn whose storage is a temporary folder, so captures
 * are checked by counting files in its DCIM directory. A test may first configure camera settings
 * with stand.setting; open() then builds MainActivity, shows the live screen offline and connects
 * the camera through CameraConnector, waiting until it is listed, shown and ready. Taps go to the
 * live screen's views, and results are polled with await, which other tests in the package reuse.
 * stop() clears the static AppConfig flags some tests set and calls CameraWifi.leave.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.folder.FileListFragment;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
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

import java.io.File;
import java.util.concurrent.Callable;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The main live screen's jobs, tapped as a person does, with a camera stand-in connected through
 * CameraConnector while the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFragment2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folder;
    private CameraStandIn stand;
    private LiveFragment2 live;

    /** Idles the main thread until the value is there (15 s at most). */
    static <T> T await(Callable<T> value) throws Exception {
        // Each round calls the value. Only if it is not ready does the round check the 15 s
        // deadline, idle the main looper so posted UI work runs, and sleep 20 ms so background
        // threads can advance.
        long end = System.currentTimeMillis() + 15000;
        T got;
        // Null and Boolean.FALSE mean not yet, and anything else is returned. A boolean condition
        // therefore returns TRUE, and a lookup returns the found object; for example, await(() ->
        // list.size() == 1) yields TRUE.
        while ((got = value.call()) == null || Boolean.FALSE.equals(got)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got;
    }

    private View view(int id) {
        return live.getView().findViewById(id);
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource the ImageView's drawable was created from, which
        // the tests compare with DrawableRes ids.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int files(final String extension) {
        int n = 0;
        // Counts the names in the DCIM directory that end with the extension. The match is
        // case-sensitive, so callers pass the extension in the case the files carry.
        for (File f : new File(folder, "DCIM").listFiles())
            if (f.getName().endsWith(extension)) n++;
        return n;
    }

    /** The screen shows before the camera joins; the camera reaches it through the camera list. */
    private void open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveFragment2.open(false);
        live = (LiveFragment2) await(() -> FragmentNavigator.getCurrent());
        assertEquals(View.VISIBLE, view(ResourceIds.rl_offline).getVisibility());
        CameraConnector.connect(activity);
        // One listed camera and one view show the connection has reached the screen.
        await(() -> live.cameraList.size() == 1 && live.groupLayout.getCameraViewList().size() == 1);
        // Taps wait, as a person does, until the camera has started its live view.
        await(() -> live.cameraList.get(0).ensureReady(false));
    }

    @Before
    public void start() throws Exception {
        folder = tmp.newFolder("camera");
        stand = new CameraStandIn(folder, 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() throws Exception {
        AppConfig.gx1Camera = false;
        AppConfig.mapEnabled = false;
        AppConfig.hotspotMode = false;
        CameraWifi.leave(stand);
    }

    @Test
    public void showsTheCameraPreviewAndItsStatus() throws Exception {
        open();
        // The connected camera shows as a RemoteCameraView, the online panel replaces the offline
        // one, and the screen starts in video mode with a full battery.
        assertTrue(live.groupLayout.getCameraViewList().get(0) instanceof RemoteCameraView);
        assertEquals(View.VISIBLE, view(ResourceIds.rl_online).getVisibility());
        assertEquals(View.GONE, view(ResourceIds.rl_offline).getVisibility());
        assertEquals(CameraDevice.CameraMode.MODE_VIDEO, live.cameraMode);
        assertEquals(DrawableRes.mc_live_btn_video_record, icon(ResourceIds.img_action));
        assertEquals(View.VISIBLE, view(ResourceIds.img_battery).getVisibility());
        assertEquals(DrawableRes.mc_status_battery_full, icon(ResourceIds.img_battery));
    }

    @Test
    public void recordStartsAndStopsAndTheButtonFollowsTheCamera() throws Exception {
        open();
        view(ResourceIds.img_action).performClick();
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_video_recording);
        assertEquals(View.VISIBLE, view(ResourceIds.ui_record_status).getVisibility());
        // the stop is tapped once the recording camera is ready again, as a person would
        await(() -> view(ResourceIds.img_action).isEnabled() && live.cameraList.get(0).ensureReady(false));
        view(ResourceIds.img_action).performClick();
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_video_record);
        // Stopping leaves exactly one .MP4 file in DCIM. The status bar may hide a little later,
        // so that check is awaited.
        assertEquals(1, files(".MP4"));
        await(() -> view(ResourceIds.ui_record_status).getVisibility() == View.GONE);
    }

    @Test
    public void photoModeTakesAPhoto() throws Exception {
        // The default mode preference is written before open, so the screen starts in photo mode.
        // The preference stores the enum's ordinal.
        GpsPrefs.putInt2("default_mode", CameraDevice.CameraMode.MODE_PHOTO.ordinal());
        open();
        assertEquals(DrawableRes.mc_live_btn_photo_capture, icon(ResourceIds.img_action));
        // The count taken before the tap lets the wait check for exactly one new photo.
        int before = files(".JPG");
        view(ResourceIds.img_action).performClick();
        await(() -> files(".JPG") == before + 1);
    }

    @Test
    public void micIsSwitchedOnTheCamera() throws Exception {
        open();
        final SettingItem audio = CameraDevice.getAll().get(0).deviceInfo.settings.get("video_audio");
        assertEquals(DrawableRes.mc_live_btn_mic_on, icon(ResourceIds.img_mic));
        view(ResourceIds.img_mic).performClick();
        await(() -> icon(ResourceIds.img_mic) == DrawableRes.mc_live_btn_mic_off);
        // The tap changes the camera's video_audio setting object, whose status is then read as
        // off.
        assertEquals("off", audio.status);
    }

    /** Taps the quick-setting item of the mode (and sub-setting value) given. */
    private void pick(CameraDevice.CameraMode mode, String value) {
        view(ResourceIds.img_mode).performClick();
        // The mode button opens the quick settings. Their grid is the first child and must be
        // shown before items are clicked.
        QuickSettingLayout quick = (QuickSettingLayout) view(ResourceIds.quick_setting);
        assertTrue(quick.isShown());
        GridView grid = (GridView) quick.getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            CameraItem item = (CameraItem) grid.getItemAtPosition(i);
            // A null value matches every item of the mode; otherwise only the item with that value
            // is clicked.
            if (item.mode == mode && (value == null || value.equals(item.value)))
                grid.performItemClick(null, i, i);
        }
    }

    @Test
    public void quickSettingsChangeTheModeOnTheCamera() throws Exception {
        // The mode setting is given a current value, its options and a settable permission before
        // the screen opens, so the quick settings offer both modes.
        stand.setting("mode", "video", "video;photo;", "settable");
        open();
        pick(CameraDevice.CameraMode.MODE_PHOTO, null);
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_photo_capture);
        // Picking an item closes the quick settings, and the value returned by refreshSetting must
        // now be photo.
        assertTrue(!view(ResourceIds.quick_setting).isShown());
        CameraDevice camera = CameraDevice.getAll().get(0);
        assertEquals("photo", camera.refreshSetting(camera.deviceInfo.settings.get("mode")).value);
    }

    @Test
    public void selfTimerModeFromQuickSettingsShootsWithTheTimer() throws Exception {
        stand.setting("mode", "video", "video;photo;", "settable");
        stand.setting("photo_selftimer", "off", "off;3 sec;10 sec;", "settable");
        open();
        pick(CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER, "3 sec");
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_photo_timer);
        CameraDevice camera = CameraDevice.getAll().get(0);
        assertEquals("3 sec", camera.refreshSetting(camera.deviceInfo.settings.get("photo_selftimer")).value);
        view(ResourceIds.img_action).performClick();
        // Await's 15 s limit covers the 3 s timer before the one photo lands in DCIM.
        await(() -> files(".JPG") == 1);
    }

    @Test
    public void photoTimelapseModeShootsUntilTappedAgain() throws Exception {
        stand.setting("mode", "video", "video;photo;", "settable");
        stand.setting("photo_timelapse", "off", "off;1 sec;5 sec;", "settable");
        open();
        pick(CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE, "1 sec");
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_photo_timelapse);
        view(ResourceIds.img_action).performClick();
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_photo_timelapsing);
        // At least two photos show repeated shooting. The stop tap waits until the button is
        // enabled again.
        await(() -> files(".JPG") >= 2 && view(ResourceIds.img_action).isEnabled());
        view(ResourceIds.img_action).performClick();
        await(() -> icon(ResourceIds.img_action) == DrawableRes.mc_live_btn_photo_timelapse);
        int taken = files(".JPG");
        Thread.sleep(1500);
        // A 1.5 s pause, longer than the 1 sec interval picked, passes without a new file, which
        // shows the shooting stopped.
        assertEquals(taken, files(".JPG"));
    }

    @Test
    public void settingsScreenOpensFromTheModeButtonInHotspotMode() throws Exception {
        open();
        // The flag is set after open, so only the mode button's tap sees it, and in hotspot mode
        // that tap opens SettingsFragment.
        AppConfig.hotspotMode = true;
        view(ResourceIds.img_mode).performClick();
        await(() -> FragmentNavigator.isShowing(SettingsFragment.class));
    }

    @Test
    public void lensIsChangedOnTheCamera() throws Exception {
        stand.setting("pip_style", "1T1B2S", "1T1B2S;1T1F;2T2F;", "settable");
        open();
        view(ResourceIds.img_camera_rotate).performClick();
        MessageDialog dialog = await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing() ? (MessageDialog) ShadowDialog.getLatestDialog() : null);
        CameraDevice camera = CameraDevice.getAll().get(0);
        SettingItem pip = camera.deviceInfo.settings.get("pip_style");
        // Index 1 of the display options is the second listed value, 1T1F. Its radio button is
        // found by its text and clicked, and the negative button then confirms.
        radio(dialog.getWindow().getDecorView(), pip.getDisplayOptions(live.getActivity())[1]).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> "1T1F".equals(camera.refreshSetting(pip).value));
    }

    private static RadioButton radio(View v, String text) {
        // Searches depth-first in child order and returns the first RadioButton whose text
        // matches, or null when none in the tree does.
        if (v instanceof RadioButton && text.equals(((RadioButton) v).getText().toString()))
            return (RadioButton) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            RadioButton found = radio(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theRecordedFileIsLocked() throws Exception {
        // gx1Camera and a settable file_protect setting are both set before open. The lock button
        // appears once recording starts and is tapped only after the camera is ready again.
        AppConfig.gx1Camera = true;
        stand.setting("file_protect", "off", "", "settable");
        open();
        view(ResourceIds.img_action).performClick();
        await(() -> view(ResourceIds.img_file_protect).getVisibility() == View.VISIBLE);
        await(() -> live.cameraList.get(0).ensureReady(false));
        view(ResourceIds.img_file_protect).performClick();
        // Success is seen only through the file-locked toast.
        await(() -> ShadowToast.showedToast(live.getString(StringRes.fn_msg_file_locked)));
    }

    @Test
    public void cameraFolderAndConnectionScreensOpenFromTheirButtons() throws Exception {
        open();
        view(ResourceIds.img_folder).performClick();
        await(() -> FragmentNavigator.isShowing(FileListFragment.class));
        // After the folder screen is popped, the live screen must be resumed before the add button
        // is tapped.
        FragmentNavigator.popBackStack();
        await(() -> FragmentNavigator.getCurrent() == live && live.isResumed());
        // The button waits for the camera to finish listing its folder.
        await(() -> CameraDevice.getAll().get(0).ensureReady(false));
        view(ResourceIds.img_add).performClick();
        await(() -> FragmentNavigator.isShowing(ConnectionFragment.class));
    }

    @Test
    public void cameraGoingAwayShowsOfflineAndReconnectLeadsToTheConnectionScreen() throws Exception {
        open();
        stand.stop();
        // Stopping the camera's server empties the camera list and the view list and brings back
        // the offline panel with its reconnect button.
        await(() -> live.cameraList.isEmpty() && view(ResourceIds.rl_offline).getVisibility() == View.VISIBLE);
        assertTrue(live.groupLayout.getCameraViewList().isEmpty());
        view(ResourceIds.ll_reconnect).performClick();
        await(() -> FragmentNavigator.isShowing(ConnectionFragment.class));
    }

    @Test
    public void mapShowsFromItsButtonAndATapOnItCyclesItsSize() throws Exception {
        AppConfig.mapEnabled = true;
        open();
        // With the map enabled it starts hidden, and img_map shows it mini.
        assertEquals(LiveGroupLayout.MapMode.MAP_HIDE, live.groupLayout.getMapViewMode());
        view(ResourceIds.img_map).performClick();
        assertEquals(LiveGroupLayout.MapMode.MAP_MINI, live.groupLayout.getMapViewMode());
        // The map view is the last child of the group layout. Taps on it step through half, full
        // and back to mini.
        View map = live.groupLayout.getChildAt(live.groupLayout.getChildCount() - 1);
        LiveGroupLayout.MapMode[] cycle = {LiveGroupLayout.MapMode.MAP_HALF, LiveGroupLayout.MapMode.MAP_FULL, LiveGroupLayout.MapMode.MAP_MINI};
        for (LiveGroupLayout.MapMode mode : cycle) {
            map.performClick();
            assertEquals(mode, live.groupLayout.getMapViewMode());
        }
        // The final mode is stored as its ordinal under live_map_mode; the default of -1 would
        // mean nothing was saved.
        assertEquals(LiveGroupLayout.MapMode.MAP_MINI.ordinal(), GpsPrefs.getInt("live_map_mode", -1));
    }

    @Test
    public void batteryIconFollowsTheLevelRanges() throws Exception {
        open();
        SettingItem battery = CameraDevice.getAll().get(0).deviceInfo.settings.get("battery_level");
        // Levels pair with icons by index: -1 charging, 25 empty, 26 level1 (so 25 is the top of
        // empty), 75 level2, and the non-numeric x gives full.
        String[] levels = {"-1", "25", "26", "75", "x"};
        int[] icons = {DrawableRes.mc_status_battery_charge, DrawableRes.mc_status_battery_empty,
                DrawableRes.mc_status_battery_level1, DrawableRes.mc_status_battery_level2, DrawableRes.mc_status_battery_full};
        for (int i = 0; i < levels.length; i++) {
            battery.status = levels[i];
            live.onSettingsChanged(battery);
            // onSettingsChanged is called directly with no wait, so the icon is updated
            // synchronously. The level serves as the assertion's message.
            assertEquals(levels[i], icons[i], icon(ResourceIds.img_battery));
        }
        battery.status = "101";
        live.onSettingsChanged(battery);
        // 101, above the listed levels, hides the icon rather than choosing one.
        assertEquals(View.GONE, view(ResourceIds.img_battery).getVisibility());
    }
}
