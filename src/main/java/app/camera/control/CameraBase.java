/*
 * Declares the camera operations as abstract methods that return result maps, plus one helper,
 * buildResult, that builds those maps. The helper puts errorCode under its own key and then copies
 * the alternating key/value arguments into the same map. Each operation takes the timeout
 * convention described on the class. Download operations return nothing, so their results reach
 * the caller through the listener that setListener installs.
 */
package app.camera.control;

import java.io.File;
import java.util.HashMap;

import app.camera.api.CameraListener;

/**
 * What every camera implementation offers. Each call returns a map with an Integer errorCode (0 on
 * success) and its other fields; a timeout of -1 means the implementation's default.
 */
public abstract class CameraBase {

    /**
     * {errorCode: code} followed by alternating keys and values.
     */
    protected HashMap<String, Object> buildResult(int code, Object... keyValues) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", code);
        // Stepping by two and stopping while i + 1 < length drops an unpaired last key. For
        // example, buildResult(0, "a", 1, "b") gives {errorCode=0, a=1}. A key that is not a
        // String fails the cast with ClassCastException.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // A later pair with the same key overwrites an earlier one. A key named errorCode
            // would replace the code put above.
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /**
     * Only openSession and closeSession are public. Outside this package, the other operations are
     * reachable only from subclasses.
     */
    public abstract HashMap<String, Object> openSession(String address, byte[] initPayload, boolean legacyProtocol, boolean reserved, int timeout);

    public abstract HashMap<String, Object> closeSession(int timeout);

    protected abstract void setListener(CameraListener cameraListener);

    protected abstract HashMap<String, Object> queryValue(String type, int timeout);

    protected abstract HashMap<String, Object> setSetting(String type, String value, int timeout);

    protected abstract HashMap<String, Object> getSettingInfo(String type, int timeout);

    protected abstract HashMap<String, Object> getCurrentState(int timeout);

    protected abstract HashMap<String, Object> listFiles(String path, int timeout);

    protected abstract HashMap<String, Object> deleteFile(String path, int timeout);

    protected abstract HashMap<String, Object> checkFile(String path, int timeout);

    /**
     * The download methods report through the listener's onProgress callbacks rather than through
     * a return value. The tag is presumably handed back there to tell calls apart.
     */
    protected abstract void downloadThumbnail(Object tag, File file, String path, boolean md5, int retry, int timeout);

    protected abstract void downloadFile(Object tag, File file, String path, boolean md5, int retry, boolean allowPartial, int timeout);

    protected abstract void startFileDownload(String path, boolean md5, int timeout);

    protected abstract boolean cancelDownload(String path);

    protected abstract boolean startThumbnailDownload(String path);

    protected abstract void prepareThumbnail(String path, int timeout);

    protected abstract HashMap<String, Object> getStreamUrls(int timeout);

    protected abstract HashMap<String, Object> getStreamUrl(String path, int timeout);

    protected abstract HashMap<String, Object> getModelInfo(int timeout);

    protected abstract HashMap<String, Object> getStoragePath(int timeout);

    protected abstract HashMap<String, Object> getStorageInfo(int timeout);

    protected abstract HashMap<String, Object> getRecordPath(int timeout);

    protected abstract HashMap<String, Object> getPhotoPath(int timeout);

    protected abstract HashMap<String, Object> flushPendingNotifications(int timeout);

    protected abstract HashMap<String, Object> handleBytesCommand(byte[] data, int timeout);

    protected abstract HashMap<String, Object> confirmSetup(int timeout);

    protected abstract HashMap<String, Object> confirmStart(int timeout);

    protected abstract HashMap<String, Object> confirmStop(int timeout);

    protected abstract void onStreamEnd(int event);
}
