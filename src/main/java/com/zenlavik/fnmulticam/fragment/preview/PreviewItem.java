package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.media.MediaFile;

/**
 * One page of the preview: a photo or a video. The file's GPS route is read when the page is made
 * and the file has none yet.
 */
public class PreviewItem {
    public MediaFile file;

    public PreviewItem(MediaFile file) {
        this.file = file;
        if (file.gpsData == null)
            file.loadGpsData();
    }
}
