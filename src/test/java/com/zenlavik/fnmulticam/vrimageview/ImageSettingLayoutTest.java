/*
 * Shows MediaPreviewFragment for a local A.JPG, with B.JPG as the second file, from a filled
 * temporary DCIM and no camera. It then drives the ImageSettingLayout grid that the settings
 * button opens. Choosing a mode row stores its LensMode ordinal in GpsPrefs under
 * "vr_display_mode", sets the FNVRImageView's scale type and hides the layout. Tapping the title
 * row leaves the layout open.
 */
package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.fragment.preview.MediaPreviewFragment;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import camera.CameraFiles;

@RunWith(RobolectricTestRunner.class)
public class ImageSettingLayoutTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void displayModeChoicesSwitchThePreviewedPhoto() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dcim = tmp.newFolder("DCIM");
        CameraFiles.fill(dcim);
        MediaFile photo = new MediaFile(new File(dcim, "A.JPG"));
        MediaPreviewFragment.show(photo, new ArrayList<MediaFile>(Arrays.asList(photo, new MediaFile(new File(dcim, "B.JPG")))), null, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        View preview = activity.findViewById(ResourceIds.fl_main);
        View settings = preview.findViewById(ResourceIds.img_settings);
        ImageSettingLayout layout = preview.findViewById(ResourceIds.vr_image_setting);
        // The pager's first child is taken to be the photo's FNVRImageView.
        FNVRImageView image = (FNVRImageView) ((ViewGroup) preview.findViewById(ResourceIds.vp)).getChildAt(0);
        GridView grid = (GridView) layout.getChildAt(0);

        // Rows: the title, normal, 720 (full dewarp).
        settings.performClick();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Item clicks pass a null view, with the id equal to the position; position 0 is the title
        // row and changes nothing.
        grid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Position 2, full dewarp, crops the image to fill the view.
        grid.performItemClick(null, 2, 2);
        assertEquals(GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertEquals(View.GONE, layout.getVisibility());

        // The layout is opened again because choosing a mode closed it.
        settings.performClick();
        // Position 1, normal, fits the whole image inside the view.
        grid.performItemClick(null, 1, 1);
        assertEquals(GpsPrefs.LensMode.MODE_NORMAL.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
