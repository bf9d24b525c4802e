package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;

import java.util.ArrayList;

/**
 * Opens the preview of a file among the files of its folder. May be called from any thread.
 */
public class PreviewHelper {
    public static void open(MediaFile selectedFile, ArrayList<MediaFile> fileList, CameraDevice device,
                            MediaPreviewFragment.OnFilesDeletedListener listener, boolean noRefresh) {
        MediaPreviewFragment.show(selectedFile, fileList, device, listener, noRefresh);
    }
}
