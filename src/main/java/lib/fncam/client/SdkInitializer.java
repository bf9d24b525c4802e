package lib.fncam.client;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import app.camera.control.CameraControl;
import app.camera.control.SessionGuard;
import app.camera.control.SessionState;
import app.camera.util.CommandMonitor;
import app.camera.util.ConnectionManager;
import app.camera.util.SocketClient;

/**
 * The app's camera client, one per camera: CameraControl on a socket link, with its events turned
 * into the app's CameraListener calls. Every result carries an Integer errorCode (0 on success).
 * init() must run first; until then connect() is refused (-7).
 */
public class SdkInitializer extends CameraControl {
    private static Context context;
    private CameraListener cameraListener;

    private final app.camera.api.CameraListener events = new app.camera.api.CameraListener() {
        @Override
        public void onEvent(int event, HashMap<String, Object> data) {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onNotification(event, data);
            }
            // The view finder stop (34) waits for the app's go-ahead; the app has let go of the
            // stream once the notification returns.
            if (event == 34) {
                onStreamEnd(event);
            }
        }

        @Override
        public void onProgress(Object tag, File file, String path, long offset, long length, HashMap<String, Object> info, DownloadError error) {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onFileTransfer(tag, file, path, offset, length, info, error);
            }
        }

        @Override
        public void onProgress(Object tag, File file, String path, long offset, long length, HashMap<String, Object> info, boolean isMovie, DownloadError error) {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onThumbTransfer(tag, file, path, offset, length, info, isMovie, error);
            }
        }

        @Override
        public void onDisconnected() {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onDisconnected();
            }
        }

        @Override
        public void onConnected() {
            CameraListener l = cameraListener;
            if (l != null) {
                l.onCameraUnstable();
            }
        }
    };

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        SessionGuard.init(context);
    }

    public SdkInitializer() {
        super(context, new SessionState(new SocketClient(), null), CommandMonitor.LOG);
    }

    /**
     * Opens the session. Without an ip the camera is the gateway of the Wi-Fi network the phone
     * joined (a camera runs its own access point).
     */
    public HashMap<String, Object> connect(String ip, byte[] initPayload, boolean legacyProtocol, boolean option) {
        String address = ip != null ? ip : ConnectionManager.getInstance(context).getGatewayAddress();
        if (address == null) {
            return buildResult(-2);
        }
        setListener(events);
        return openSession(address, initPayload, legacyProtocol, option, -1);
    }

    public HashMap<String, Object> disconnect() {
        return closeSession(-1);
    }

    public void setListener(CameraListener listener) {
        cameraListener = listener;
    }

    /**
     * Every known setting's current value, keyed by type.
     */
    public HashMap<String, Object> getAllSettings() {
        return getCurrentState(-1);
    }

    public HashMap<String, Object> getSetting(String type) {
        return queryValue(type, -1);
    }

    /**
     * param is the options list ending in ';', plus permission and limits.
     */
    public HashMap<String, Object> getSettingOptions(String type) {
        return getSettingInfo(type, -1);
    }

    public HashMap<String, Object> setSetting(String type, String value) {
        return setSetting(type, value, -1);
    }

    public HashMap<String, Object> setSettingWithTimeout(String type, String value, int timeout) {
        return setSetting(type, value, timeout);
    }

    public HashMap<String, Object> getBatteryLevel() {
        return getBatteryLevel(-1);
    }

    /**
     * Stops recording when the camera records (param: the recorded file), else starts it.
     */
    public HashMap<String, Object> toggleRecord() {
        HashMap<String, Object> status = queryValue("status", -1);
        if (!status.get("errorCode").equals(0)) {
            return status;
        }
        return "record".equals(status.get("param")) ? getStoragePath(-1) : getModelInfo(-1);
    }

    /**
     * param: the photo's path.
     */
    public HashMap<String, Object> takePhoto() {
        return getRecordPath(-1);
    }

    /**
     * A photo taken while recording; the camera takes it like any photo.
     */
    public HashMap<String, Object> takeVideoSnapshot() {
        return getRecordPath(-1);
    }

    public HashMap<String, Object> queryDeviceInfo() {
        return queryDeviceInfo(-1);
    }

    /**
     * param: free space in bytes.
     */
    public HashMap<String, Object> queryStorageInfo() {
        return getFreeSpace(-1);
    }

    /**
     * param: seconds recorded so far.
     */
    public HashMap<String, Object> queryRecordingInfo() {
        return getStorageInfo(-1);
    }

    /**
     * Asks the camera for its status; -3 when it no longer answers.
     */
    public HashMap<String, Object> checkConnection() {
        return queryValue("status", -1);
    }

    public HashMap<String, Object> getStatus() {
        return getCurrentState(-1);
    }

    /**
     * Answers the heartbeat or pending notification the camera is waiting on.
     */
    public void checkSocketState() {
        flushPendingNotifications(-1);
    }

    public void sendEventAck(int event) {
        onStreamEnd(event);
    }

    /**
     * Whether a file or thumbnail download is queued or running (for path, or any when null).
     */
    public boolean hasActiveTask(String path) {
        return cancelDownload(path) || startThumbnailDownload(path);
    }

    public HashMap<String, Object> listFiles(String path) {
        return listFiles(path, -1);
    }

    public HashMap<String, Object> deleteFile(String path) {
        return deleteFile(path, -1);
    }

    public boolean isDownloading(String path) {
        return cancelDownload(path);
    }

    /**
     * Stops the file downloads of path (all when null); deletePartial drops what was fetched.
     */
    public void cancelDownload(String path, boolean deletePartial) {
        startFileDownload(path, deletePartial, -1);
    }

    public void cancelThumbnailDownload(String path) {
        prepareThumbnail(path, -1);
    }

    /**
     * Fetches the camera's thumbnail of path into dir, always whole; onThumbTransfer reports the
     * file.
     */
    public void downloadThumbnail(Object owner, File dir, String path, boolean overwrite, int retry) {
        downloadThumbnail(owner, partFile(dir, path, ".thumb"), path, true, retry, -1);
    }

    /**
     * Fetches path into dir; onFileTransfer reports the file. Without overwrite a partly fetched
     * file is continued. The camera sends the same bytes for full-screen play.
     */
    public void downloadFile(Object owner, File dir, String path, boolean overwrite, int retry, boolean fullScreen) {
        downloadFile(owner, partFile(dir, path, ".part"), path, true, retry, !overwrite, -1);
    }

    /**
     * Where path is fetched to in dir before the app moves it into place.
     */
    private static File partFile(File dir, String path, String suffix) {
        if (dir == null || path == null) {
            return null;
        }
        return new File(dir, path.substring(path.lastIndexOf('/') + 1) + suffix);
    }

    /**
     * One field (type) of what the camera says about a file.
     */
    public HashMap<String, Object> getParam(String path, String type) {
        HashMap<String, Object> result = fetchFileInfo(path, -1);
        if (result.get("errorCode").equals(0)) {
            result.put("param", result.get(type));
        }
        return result;
    }

    /**
     * param: the URL that plays path.
     */
    public HashMap<String, Object> getFileUrl(String path, String type) {
        return getStreamUrl(path, -1);
    }

    /**
     * param: the live streams, each with description and param (the URL).
     */
    public HashMap<String, Object> getStreamUrls() {
        return getStreamUrls(-1);
    }

    /**
     * Sends a JSON command as it is; the reply keeps rval.
     */
    public HashMap<String, Object> sendCommand(String json) {
        return handleJsonResponse(json, -1);
    }

    public HashMap<String, Object> sendRawCommand(byte[] data) {
        return handleBytesCommand(data, -1);
    }
}
