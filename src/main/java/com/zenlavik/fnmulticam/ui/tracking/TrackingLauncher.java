package com.zenlavik.fnmulticam.ui.tracking;

import android.app.Application;
import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.ui.folder.FolderOpener;

/**
 * Opens the recordings of the phone's files folder for their GPS tracks: their list, where a
 * recording's preview shows its route and speed.
 */
public class TrackingLauncher {
    public static void open(Context context, Application application, String filesPath, CameraDevice camera, boolean noRefresh) {
        FolderOpener.open(context, FolderOpener.ItemType.TYPE_TRACKING, filesPath, null, null, null, null, noRefresh);
    }
}
