package com.zenlavik.fnmulticam.ui.folder;

import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.preview.MediaPreviewFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

/**
 * Opens the file list of one folder: a folder of the phone, of a camera, or of a camera's USB
 * (OTG) storage.
 */
public class FolderOpener {
    public enum ItemType {
        TYPE_LOCAL, TYPE_CAMERA, TYPE_OTG, TYPE_TRACKING
    }

    /**
     * Shows the files under path (of camera, or of the phone when camera is null). fileType
     * narrows the camera's listing (null: all files); listener hears files deleted from the
     * preview; with noRefresh the preview does not list the camera again when its files are gone.
     * May be called from any thread.
     */
    public static void open(Context context, ItemType type, String path, String otgInfo, CameraDevice camera,
                            String fileType, MediaPreviewFragment.OnFilesDeletedListener listener, boolean noRefresh) {
        open(context, type, path, otgInfo, camera, fileType, listener, noRefresh, false);
    }

    /** As above; with editing a tapped photo opens for drawing instead of the preview. */
    public static void open(Context context, ItemType type, String path, String otgInfo, CameraDevice camera,
                            String fileType, MediaPreviewFragment.OnFilesDeletedListener listener, boolean noRefresh, boolean editing) {
        FileListFragment fragment = new FileListFragment();
        fragment.type = type;
        fragment.path = path;
        fragment.otgInfo = otgInfo;
        fragment.camera = camera;
        fragment.fileType = fileType;
        fragment.listener = listener;
        fragment.noRefresh = noRefresh;
        fragment.editing = editing;
        FragmentNavigator.show(fragment, true);
    }
}
