package app.camera.api;

import java.io.File;
import java.util.HashMap;

import lib.fncam.client.DownloadError;

/**
 * What CameraControl reports: camera events, transfer progress and the state of the link.
 */
public interface CameraListener {

    void onEvent(int event, HashMap<String, Object> data);

    /**
     * File download progress; offset and length are in bytes, length -1 when unknown.
     */
    void onProgress(Object tag, File file, String path, long offset, long length, HashMap<String, Object> info, DownloadError error);

    /**
     * Thumbnail download progress. isMovie marks a thumbnail taken from a movie's first frame.
     */
    void onProgress(Object tag, File file, String path, long offset, long length, HashMap<String, Object> info, boolean isMovie, DownloadError error);

    void onDisconnected();

    /**
     * The link was lost and opened again.
     */
    void onConnected();
}
