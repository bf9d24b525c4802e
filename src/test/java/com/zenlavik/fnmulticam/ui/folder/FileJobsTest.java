package com.zenlavik.fnmulticam.ui.folder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.fragment.preview.MediaPreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewItem;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import camera.CameraFiles;
import camera.CameraStandIn;
import camera.CameraWifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file jobs from the folder screen against the camera stand-in holding two videos (one with its
 * NMEA file) and two photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileJobsTest {
    /**
     * Gives each test its own camera root, which is removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dcim;
    private CameraStandIn stand;
    private MainActivity activity;
    private CameraDevice camera;

    /**
     * Polls value until it yields something other than null or Boolean.FALSE, and returns that
     * value. Between polls it advances the main looper by 20 ms and also sleeps 20 ms of real
     * time, so both posted UI work and background threads make progress. It fails with "timed out"
     * after about 15 s.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        T got;
        // Any other value ends the wait: a found View, Boolean.TRUE, or even an Integer 0 counts
        // as done.
        while ((got = value.call()) == null || Boolean.FALSE.equals(got)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return got;
    }

    @Before
    public void connect() throws Exception {
        dcim = new File(tmp.newFolder("camera"), "DCIM");
        CameraFiles.fill(dcim);
        // The parent of DCIM, not DCIM itself, is served as the camera's root.
        stand = new CameraStandIn(dcim.getParentFile(), 300);
        stand.start();
        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CameraConnector.connect(activity);
        // Keeps the first camera once the connector has registered one.
        camera = await(() -> CameraDevice.getAll().isEmpty() ? null : CameraDevice.getAll().get(0));
    }

    @After
    public void close() throws Exception {
        // These fields are static and outlive the activity, so without this reset a later test
        // would start with this test's values.
        AppConfig.editingEnabled = false;
        AppConfig.mapEnabled = AppConfig.nmeaSupported = AppConfig.autoDownloadNmea = false;
        CameraWifi.leave(stand);
    }

    /**
     * Depth-first search for the first TextView whose text ends with text. A suffix match lets a
     * row shown as "[x] A.JPG" still be found by its file name. Returns null when nothing matches.
     */
    private View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().endsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fails through await if no such text appears under fl_main within the time limit.
     */
    private View shown(String text) throws Exception {
        return await(() -> find(activity.findViewById(ResourceIds.fl_main), text));
    }

    /** Taps a row as a finger does: the list hears the click of the row holding the text. */
    private void tap(String text) throws Exception {
        // Climbs from the text to the row: it stops at a direct child of an AdapterView or at the
        // first ancestor that has its own click listener.
        View v = shown(text);
        while (!(v.getParent() instanceof AdapterView) && !v.hasOnClickListeners()) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // An item click goes through the list's OnItemClickListener with the row's real
            // position, which is the path a touch on a list row takes; the id is passed as 0.
            list.performItemClick(v, list.getPositionForView(v), 0);
        } else {
            v.performClick();
        }
        // Runs the fragment changes and callbacks that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the camera's folder from the folder screen. */
    private void openCameraFolder() throws Exception {
        // Set before launch, so the folder screen is built with editing on.
        AppConfig.editingEnabled = true;
        FolderFragment.launch(activity, false, true);
        tap(camera.name);
        // Done only when the navigator reports the file list as showing.
        await(() -> FragmentNavigator.isShowing(FileListFragment.class));
    }

    private MediaPreviewFragment preview(String name) throws Exception {
        openCameraFolder();
        tap(name);
        // Waits until the preview fragment is the navigator's current one and returns it.
        return (MediaPreviewFragment) await(() -> FragmentNavigator.isShowing(MediaPreviewFragment.class) ? FragmentNavigator.getCurrent() : null);
    }

    @Test
    public void folderScreenListsTheCameraAndPhoneFolders() throws Exception {
        AppConfig.editingEnabled = true;
        FolderFragment.launch(activity, false, true);
        shown(camera.name);
        shown(activity.getString(R.string.fn_title_phone_app_folder));
    }

    @Test
    public void cameraFolderListsItsFilesWithThumbnails() throws Exception {
        openCameraFolder();
        shown("B.JPG");
        shown("MOV2.MP4");
        final ImageView thumb = (ImageView) ((ViewGroup) shown("A.JPG").getParent()).findViewById(ResourceIds.img_thumb);
        // The row is looked up again on every poll because the list may rebind its rows; the check
        // passes once a decoded bitmap is in the thumbnail.
        await(() -> ((ImageView) ((ViewGroup) shown("A.JPG").getParent()).findViewById(ResourceIds.img_thumb)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(thumb != null);
    }

    @Test
    public void aFileIsDownloadedIntoTheAppsStorageWithProgressShown() throws Exception {
        openCameraFolder();
        // The select button is tapped first, and the download button then acts on the file tapped
        // after it.
        tap(activity.getString(R.string.fn_btn_select));
        tap("CLIP.MP4");
        tap(activity.getString(R.string.fn_btn_download));
        // A ProgressDialog must show while the transfer runs.
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) return true;
            return false;
        });
        // filesPath is concatenated with no separator added between it and DCIM.
        File local = new File(com.zenlavik.fnmulticam.MultiCamApplication.filesPath + "DCIM/CLIP.MP4");
        // The download counts as finished once the local copy is as long as the source file on the
        // camera.
        await(() -> local.length() == new File(dcim, "CLIP.MP4").length());
    }

    @Test
    public void aFileIsDeletedOnTheCameraAfterConfirmation() throws Exception {
        preview("B.JPG");
        ViewGroup bar = activity.findViewById(ResourceIds.ui_actionbar);
        // The delete button is the first child of the action bar's third child, so this lookup
        // depends on the bar's layout.
        View delete = ((ViewGroup) bar.getChildAt(2)).getChildAt(0);
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The file is still on the camera while the confirmation dialog is open.
        assertTrue(new File(dcim, "B.JPG").exists());
        ((MessageDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // MessageDialog's negative-slot button carries the confirming label (see
        // MessageDialogTest), and pressing it removes the file from the camera.
        await(() -> !new File(dcim, "B.JPG").exists());
        await(() -> activity.getString(R.string.msg_error_delete_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPlayingVideoIsNotDeleted() throws Exception {
        preview("MOV2.MP4");
        FNViewPager pager = activity.findViewById(ResourceIds.vp);
        // The pager keeps neighbouring pages as children, so the player is found by the file name
        // in each child's PreviewItem tag rather than by its index.
        FNPlayerView player = await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++)
                if (((PreviewItem) pager.getChildAt(i).getTag()).file.name.equals("MOV2.MP4")) return (FNPlayerView) pager.getChildAt(i);
            return null;
        });
        player.findViewById(ResourceIds.img_play).performClick();
        // isPlaying returns false until playback starts, and await keeps polling while it does.
        await(player::isPlaying);
        ViewGroup bar = activity.findViewById(ResourceIds.ui_actionbar);
        ((ViewGroup) bar.getChildAt(2)).getChildAt(0).performClick();
        // Runs the delete click's posted work before reading the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.fn_msg_can_not_delete_while_play), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dcim, "MOV2.MP4").exists());
    }

    /**
     * Depth-first search for the first instance of type that isShown, which also needs every
     * ancestor to be visible, so pages hidden in the pager are skipped.
     */
    @SuppressWarnings("unchecked")
    private static <T> T find(Class<T> type, View v) {
        if (type.isInstance(v) && v.isShown()) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aPhotoAndAVideoArePreviewedAndTheSlideshowPagesOn() throws Exception {
        preview("A.JPG");
        FNViewPager pager = activity.findViewById(ResourceIds.vp);
        // Waits until the pager's second child is an ImageView with a drawable loaded.
        await(() -> pager.getChildAt(1) instanceof ImageView && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // Starting the slideshow must move the current item past the one first shown.
        activity.findViewById(ResourceIds.img_vp_slide).performClick();
        int first = pager.getCurrentItem();
        await(() -> pager.getCurrentItem() > first);
        // Passes once a visible player appears, meaning the slideshow has paged on to a video.
        await(() -> find(FNPlayerView.class, pager) != null);
    }

    @Test
    public void theVideoWithGpsShowsItsRouteAndSpeed() throws Exception {
        // Turns on the map and NMEA options for this test only; close() switches all three off
        // again.
        AppConfig.mapEnabled = AppConfig.nmeaSupported = AppConfig.autoDownloadNmea = true;
        preview("CLIP.MP4");
        TextView speed = activity.findViewById(ResourceIds.view_speed_board);
        // The speed comes from the NMEA data that CameraFiles writes next to CLIP.MP4.
        await(() -> speed.isShown() && "35 km/h".equals(speed.getText().toString()));
        assertTrue(activity.findViewById(ResourceIds.fl_map).isShown());
    }

    @Test
    public void vrDisplayModesSwitch() throws Exception {
        preview("A.JPG");
        View twoInOne = activity.findViewById(ResourceIds.img_vr_display_2in1);
        twoInOne.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click stores the mode's ordinal under "vr_fisheyes_mode"; the -1 fallback would show
        // that nothing was stored.
        assertEquals(GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal(), GpsPrefs.getInt("vr_fisheyes_mode", -1));
        // Only the chosen mode's button is selected, and the normal one is cleared.
        assertTrue(twoInOne.isSelected());
        assertFalse(activity.findViewById(ResourceIds.img_vr_display_normal).isSelected());
    }
}
