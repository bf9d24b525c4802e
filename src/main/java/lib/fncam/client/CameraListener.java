package lib.fncam.client;

import java.io.File;
import java.util.HashMap;

/**
 * What the app hears from a connected camera through SdkInitializer.
 */
public interface CameraListener {

    /**
     * A camera notification or the heartbeat (50), with its fields.
     */
    void onNotification(int event, HashMap<String, Object> info);

    void onFileTransfer(Object owner, File file, String srcPath, long sizeNow, long sizeAll, HashMap<String, Object> fileInfo, DownloadError status);

    /**
     * checkIdr is set when the camera sent a movie's first frame instead of a picture.
     */
    void onThumbTransfer(Object owner, File file, String srcPath, long sizeNow, long sizeAll, HashMap<String, Object> fileInfo, boolean checkIdr, DownloadError status);

    void onDisconnected();

    /**
     * The link dropped and was opened again.
     */
    void onCameraUnstable();
}
