package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.prefs.GpsPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageSettingLayoutTest {
    @Test
    public void displayModeChoicesSwitchTheImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FNVRImageView image = new FNVRImageView(activity);
        ImageSettingLayout layout = new ImageSettingLayout(activity);
        GridView grid = (GridView) layout.getChildAt(0);

        // Rows: the title, normal, 720 (full dewarp).
        layout.show(image);
        assertEquals(View.VISIBLE, layout.getVisibility());
        grid.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, layout.getVisibility());
        grid.performItemClick(null, 2, 2);
        assertEquals(GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());
        assertEquals(View.GONE, layout.getVisibility());

        layout.show(image);
        grid.performItemClick(null, 1, 1);
        assertEquals(GpsPrefs.LensMode.MODE_NORMAL.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
