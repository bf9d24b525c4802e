package com.zenlavik.fnmulticam.ui.editing;

import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.preview.MediaPreviewFragment;
import com.zenlavik.fnmulticam.ui.folder.FolderOpener;

/**
 * Opens the editing entrance: the files of the folder, where a tapped photo opens for drawing
 * (DrawFragment) instead of the preview.
 */
public class FileLauncher {
    public static void open(Context context, FolderOpener.ItemType type, String path, String otgInfo, CameraDevice camera,
                            String fileType, MediaPreviewFragment.OnFilesDeletedListener listener, boolean noRefresh) {
        FolderOpener.open(context, type, path, otgInfo, camera, fileType, listener, noRefresh, true);
    }
}
