/*
 * Lets the user draw on a photo and save the result. show() makes the screen for one file, and
 * onCreateView builds the drawing state once for that screen, from the file's local picture or
 * from a blank bitmap. The DrawView paints into that state, and save() writes its bitmap as a PNG.
 */
package com.zenlavik.fnmulticam.ui.editing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.fnediting.drawing.DrawView;
import com.alrivel.fnediting.settings.DrawSettings;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.util.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drawing on a photo: lines drawn with a finger on the picture are kept in it, and Save writes the
 * drawn picture as a PNG into the editing folder.
 */
public class DrawFragment extends BaseFragment {
    private MediaFile file;
    private DrawSettings settings;

    public static void show(MediaFile file) {
        DrawFragment fragment = new DrawFragment();
        // The file is set on the instance, not passed in arguments, so it must be set before
        // show(); onCreateView reads file.name and its local copy.
        fragment.file = file;
        FragmentNavigator.show(fragment, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getFNActionBar().setTitle(file.name, null);
        getFNActionBar().setLeftButton(0, null);
        getFNActionBar().hideRightButton();
        // The drawing state is made once per screen, so a rebuilt view keeps the strokes already
        // drawn.
        if (settings == null) {
            // The picture is loaded at most 1080 by 1920; when it can't be loaded, a blank 1080 by
            // 1080 bitmap is drawn on instead.
            BitmapLoader.Thumbnail picture = BitmapLoader.loadThumbnail(file.getLocalFile().getAbsolutePath(), 1080, 1920);
            Bitmap bitmap = picture != null ? picture.bitmap : Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
            settings = new DrawSettings(bitmap, Color.RED, 8);
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the canvas all the height the Save button leaves.
        layout.addView(new DrawView(getActivity(), settings), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView save = new TextView(getActivity());
        save.setText(StringRes.fn_btn_save);
        save.setGravity(Gravity.CENTER);
        save.setPadding(0, 24, 0, 24);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        layout.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Writes the drawn picture to the editing folder (the files folder when there is none). */
    private void save() {
        String dir = MultiCamApplication.editingPath != null ? MultiCamApplication.editingPath : MultiCamApplication.filesPath;
        // The name is the file's name up to its last dot plus "_draw.png", so "IMG_0001.JPG"
        // becomes "IMG_0001_draw.png"; saving again overwrites that file.
        File target = new File(dir, file.name.substring(0, file.name.lastIndexOf('.')) + "_draw.png");
        // Creates the target folder if it does not exist yet.
        target.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                settings.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            MultiCamApplication.showToast(getString(StringRes.fn_msg_saved) + " " + target.getName(), Toast.LENGTH_SHORT);
        } catch (IOException e) {
            MultiCamApplication.showToastResource(StringRes.fn_msg_save_fail, Toast.LENGTH_SHORT);
        }
    }
}
