/*
 * Opens SettingsFragment for a RemoteCameraHandler connected to CameraStandIn and reads its pages
 * back as "title=value" strings, built from each row's title and status views. The expected titles
 * and display values come from the SettingItem objects in camera.deviceInfo.settings, which are
 * the model the screen renders. connect() waits for the first camera and then until
 * isLiveStreamReady is false before any test runs. await is borrowed from SettingDialogTest.
 */
package com.zenlavik.fnmulticam.ui.settings;

import static com.zenlavik.fnmulticam.dialog.SettingDialogTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;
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

import java.util.ArrayList;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The settings screen over a camera connected to the stand-in: its settings by section with their
 * values, the app page, and a value changed through the setting dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CameraStandIn stand;
    private RemoteCameraHandler camera;
    private MainActivity activity;


    @Before
    public void connect() throws Exception {
        stand = new CameraStandIn(tmp.newFolder("camera"), 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        camera = (RemoteCameraHandler) await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
        // The tests start only once the handler reports that its live stream is not ready.
        await(() -> !camera.isLiveStreamReady());
    }

    @After
    public void close() throws Exception {
        CameraWifi.leave(stand);
    }

    /** The rows of the settings page shown now, as "title=value". */
    private ArrayList<String> rows() {
        // The pager keeps neighbouring pages as children, so the page on show is the child whose
        // left edge equals the pager's scroll offset; child 0 is the fallback.
        FNViewPager pager = (FNViewPager) activity.findViewById(ResourceIds.vp);
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
        }
        ListView list = (ListView) page;
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter, so rows that are scrolled off screen
            // are counted too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(ResourceIds.txt_title)).getText() + "=" + ((TextView) row.findViewById(ResourceIds.txt_status)).getText());
        }
        return rows;
    }

    /**
     * Depth-first search for a TextView whose whole text equals text, unlike the suffix match in
     * FileJobsTest; returns null if there is none.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void listsTheCameraSettingsBySectionAndTheAppPage() throws Exception {
        SettingsFragment.show(camera, false);
        // Runs the fragment transaction so the pager and its lists exist.
        shadowOf(Looper.getMainLooper()).idle();
        SettingItem quality = camera.deviceInfo.settings.get("video_quality");
        ArrayList<String> rows = rows();
        // A section header row has an empty status, so it reads as "Title=".
        assertTrue(rows.toString(), rows.contains(activity.getString(com.zenlavik.fnmulticam.StringRes.fn_title_camera_video) + "="));
        assertTrue(rows.toString(), rows.contains(quality.getTitle(activity) + "=" + quality.getDisplayValue(activity)));
        // a camera offering remote access (P2P) has its row after its Wi-Fi one
        SettingItem p2p = camera.deviceInfo.settings.get("p2p_enable");
        // The P2P row's index must be exactly one more than the index of the Wi-Fi header row.
        assertEquals(rows.toString(), rows.indexOf(camera.deviceInfo.settings.get("wifi").getTitle(activity) + "=") + 1, rows.indexOf(p2p.getTitle(activity) + "=" + p2p.getDisplayValue(activity)));

        // read-only rows (the firmware version) can't be tapped
        FNViewPager pager = (FNViewPager) activity.findViewById(ResourceIds.vp);
        // Child 0 is taken as the first page, which is the page on show right after opening.
        ListView list = (ListView) pager.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            com.zenlavik.fnmulticam.sections.SectionItem item = (com.zenlavik.fnmulticam.sections.SectionItem) list.getAdapter().getItem(i);
            // Only header rows, the firmware row and the video-quality row are checked: headers
            // and firmware must be disabled, and video quality must be enabled.
            if (item.isText || item.action.type.equals("fw_ver") || item.action.type.equals("video_quality"))
                assertEquals(!item.isText && item.action.type.equals("video_quality"), list.getAdapter().isEnabled(i));
        }
        // The last page is the app page; its first row is the app-info header with an empty
        // status.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        rows = rows();
        assertEquals(activity.getString(com.zenlavik.fnmulticam.StringRes.fn_title_app_info) + "=", rows.get(0));
    }

    @Test
    public void aValueChosenInTheDialogReachesTheCameraAndTheList() throws Exception {
        SettingsFragment.show(camera, false);
        shadowOf(Looper.getMainLooper()).idle();
        final SettingItem quality = camera.deviceInfo.settings.get("video_quality");
        final String old = quality.status;
        // Picks the first option unless it is the current one, in which case the second. For
        // example, with options super fine, fine and normal and status super fine, index 0 is
        // current, so next is fine.
        final String next = quality.options.get(quality.options.indexOf(old) == 0 ? 1 : 0);
        FNViewPager pager = (FNViewPager) activity.findViewById(ResourceIds.vp);
        ListView list = (ListView) pager.getChildAt(0);
        // Taps the row whose action is this same SettingItem instance; the check uses identity,
        // not equality.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (((com.zenlavik.fnmulticam.sections.SectionItem) item).action == quality)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        // The display labels run parallel to options, so the label sits at next's index.
        String label = quality.getDisplayOptions(activity)[quality.options.indexOf(next)];
        ((RadioButton) withText(dialog.getWindow().getDecorView(), label)).performClick();
        // The negative-slot button is the dialog's OK button, as MessageDialogTest pins down.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // The new value is checked three ways: in the model's status, read back from the camera
        // through refreshSetting, and in the list's row text.
        await(() -> next.equals(quality.status));
        assertEquals(next, camera.refreshSetting(quality).value);
        await(() -> rows().contains(quality.getTitle(activity) + "=" + label));
    }
}
