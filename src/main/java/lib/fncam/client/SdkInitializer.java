package lib.fncam.client;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

/**
 * The app's camera client: one per camera. Every result carries an Integer errorCode (0 on
 * success). The bodies are filled in with the camera-control library.
 */
public class SdkInitializer {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public SdkInitializer() {
    }

    private static HashMap<String, Object> notReady() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", -1);
        return result;
    }

    public HashMap<String, Object> connect(String ip, byte[] initPayload, boolean legacyProtocol, boolean option) { return notReady(); }

    public HashMap<String, Object> disconnect() { return notReady(); }

    public void setListener(CameraListener listener) { }

    public HashMap<String, Object> getAllSettings() { return notReady(); }

    public HashMap<String, Object> getSetting(String type) { return notReady(); }

    public HashMap<String, Object> getSettingOptions(String type) { return notReady(); }

    public HashMap<String, Object> setSetting(String type, String value) { return notReady(); }

    public HashMap<String, Object> setSettingWithTimeout(String type, String value, int timeout) { return notReady(); }

    public HashMap<String, Object> getBatteryLevel() { return notReady(); }

    public HashMap<String, Object> toggleRecord() { return notReady(); }

    public HashMap<String, Object> takePhoto() { return notReady(); }

    public HashMap<String, Object> takeVideoSnapshot() { return notReady(); }

    public HashMap<String, Object> queryDeviceInfo() { return notReady(); }

    public HashMap<String, Object> queryStorageInfo() { return notReady(); }

    public HashMap<String, Object> queryRecordingInfo() { return notReady(); }

    public HashMap<String, Object> checkConnection() { return notReady(); }

    public HashMap<String, Object> getStatus() { return notReady(); }

    public void checkSocketState() { }

    public void sendEventAck(int event) { }

    public boolean hasActiveTask(String path) { return false; }

    public HashMap<String, Object> listFiles(String path) { return notReady(); }

    public HashMap<String, Object> deleteFile(String path) { return notReady(); }

    public boolean isDownloading(String path) { return false; }

    public void cancelDownload(String path, boolean deletePartial) { }

    public void cancelThumbnailDownload(String path) { }

    public void downloadThumbnail(Object owner, File dir, String path, boolean overwrite, int retry) { }

    public void downloadFile(Object owner, File dir, String path, boolean overwrite, int retry, boolean allowPartial) { }

    public HashMap<String, Object> getParam(String path, String type) { return notReady(); }

    public HashMap<String, Object> getFileUrl(String path, String type) { return notReady(); }

    public HashMap<String, Object> getStreamUrls() { return notReady(); }

    public HashMap<String, Object> sendCommand(String json) { return notReady(); }

    public HashMap<String, Object> sendRawCommand(byte[] data) { return notReady(); }
}
