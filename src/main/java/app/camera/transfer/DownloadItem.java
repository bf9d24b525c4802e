package app.camera.transfer;

import java.io.File;
import java.util.HashMap;

/**
 * One file or thumbnail to fetch into a local file. info collects what the camera said about the
 * file; fileSize is its full size once known.
 */
public class DownloadItem {

    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public final MediaType mediaType;
    public final Object tag;
    public final File file;
    public final String remotePath;
    public final HashMap<String, Object> info = new HashMap<>();
    public boolean isMovie;
    public long fileSize = -1;
    public long transferredSize;

    public DownloadItem(MediaType mediaType, Object tag, File file, String remotePath) {
        this.mediaType = mediaType;
        this.tag = tag;
        this.file = file;
        this.remotePath = remotePath;
    }
}
