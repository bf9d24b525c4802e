package com.zenlavik.fnmulticam.camera;

import android.content.Context;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import java.io.File;
import java.util.ArrayList;

import lib.stream.publisher.core.listener.StreamListener;

/**
 * A camera the app shows and drives: the phone's own camera or a camera reached over Wi-Fi. The
 * connected cameras are kept in one list that every screen reads through getAll(). Each command
 * returns a CommandResult; a kind of camera overrides the commands it supports, the others answer
 * with a failure.
 */
public abstract class CameraDevice {

    public enum CameraType {
        CAMERA_PHONE, CAMERA_REMOTE, CAMERA_OTG
    }

    /**
     * The capture mode shown on the live screen. Its ordinal is stored in the "default_mode"
     * preference, so the order of the constants must stay.
     */
    public enum CameraMode {
        MODE_VIDEO, MODE_VIDEO_TIMELAPSE, MODE_PHOTO, MODE_PHOTO_SELFTIMER, MODE_PHOTO_TIMELAPSE, MODE_PHOTO_CAPTURE,
        MODE_PLAYBACK, MODE_UNKNOWN
    }

    private static final ArrayList<CameraDevice> devices = new ArrayList<CameraDevice>();

    public CameraType type;
    public String name;
    /** The Wi-Fi network the camera is reached on, when known. */
    public String ssid;
    public String ip;
    public DeviceInfo deviceInfo = new DeviceInfo();
    public boolean disconnected;
    public String shareUrl;
    /** Shown on the live board. */
    public boolean active = true;
    /** Selected in the connection list, and changed there by the user. */
    public boolean checked;
    public boolean modified;
    public boolean dvrPending;
    public boolean pendingUpdate;

    /**
     * A copy of the connected cameras, in the order they connected.
     */
    public static ArrayList<CameraDevice> getAll() {
        synchronized (devices) {
            return new ArrayList<CameraDevice>(devices);
        }
    }

    /**
     * Adds a connected camera to the list, in place of an equal one, and tells the screens.
     */
    public static void add(CameraDevice device) {
        synchronized (devices) {
            devices.remove(device);
            devices.add(device);
        }
        device.disconnected = false;
        FragmentNavigator.notifyCameraListChanged(getAll());
    }

    /**
     * Removes the camera from the list and tells the screens. Returns false when it was not
     * listed.
     */
    public static boolean disconnect(CameraDevice device, boolean fromUi) {
        boolean removed;
        synchronized (devices) {
            removed = devices.remove(device);
        }
        device.disconnected = true;
        if (removed)
            FragmentNavigator.notifyCameraListChanged(getAll());
        return removed;
    }

    /**
     * The camera was lost: it is disconnected and the screens are told.
     */
    public void onDisconnected(boolean notify, boolean fromUi) {
        disconnectCamera(fromUi);
    }

    public boolean supportsLive() {
        return false;
    }

    public boolean supportsPlayback() {
        return false;
    }

    public boolean isVideoSupported() {
        SettingItem mode = deviceInfo.settings.get("mode");
        return mode == null || mode.options.contains("video");
    }

    public boolean isPhotoSupported() {
        SettingItem mode = deviceInfo.settings.get("mode");
        return mode == null || mode.options.contains("photo");
    }

    /**
     * Recording audio cannot be switched on this camera.
     */
    public boolean isAudioFixed() {
        SettingItem audio = deviceInfo.settings.get("video_audio");
        return audio != null && audio.permission == SettingItem.Permission.PERMISSION_READONLY;
    }

    public boolean hasCaptureMode() {
        return false;
    }

    public boolean hasNormalTimelapse() {
        return false;
    }

    public boolean hasPhotoTimelapse() {
        return false;
    }

    public boolean hasSelftimer() {
        return false;
    }

    public boolean hasVideoTimelapse() {
        return false;
    }

    public boolean isPhotoMode() {
        return false;
    }

    public boolean isPlaybackMode() {
        return false;
    }

    public boolean isVideoMode() {
        return false;
    }

    public boolean isCaptureStatus() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public boolean isVideoTimelapseOn() {
        return false;
    }

    public boolean isVideoTimelapseRecording() {
        return false;
    }

    public boolean isPhotoTimelapseActive() {
        return false;
    }

    public boolean isTimelapseCapturing() {
        return false;
    }

    public boolean isSelftimerActive() {
        return false;
    }

    public boolean isKeepAlive() {
        return false;
    }

    public boolean isP2pEnabled() {
        return false;
    }

    /**
     * A command is running on the camera, or it is recording locally.
     */
    public boolean isLiveStreamReady() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    /**
     * True when the camera can take a command now. A busy camera is reported to the user when
     * fromUi is set.
     */
    public boolean ensureReady(boolean fromUi) {
        if (disconnected || isLiveStreamReady()) {
            if (fromUi)
                ErrorReporter.report(-103, 0);
            return false;
        }
        return true;
    }

    /**
     * As ensureReady(boolean), and the camera can leave its mode for the given one: not while it
     * records or captures (reported as -30).
     */
    public boolean ensureReady(boolean fromUi, CameraMode mode) {
        if (!ensureReady(fromUi))
            return false;
        if (isRecording() || isTimelapseCapturing()) {
            if (fromUi)
                ErrorReporter.report(-30, 0);
            return false;
        }
        return true;
    }

    public String getFisheyeMode() {
        return null;
    }

    public String getVideoFisheyeMode() {
        return null;
    }

    public String getPhotoFisheyeMode() {
        return null;
    }

    public LiveView createLiveView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        return null;
    }

    public LiveView getLiveView() {
        return null;
    }

    public void setLiveStreamActive(boolean active) {
    }

    /**
     * Called when the live screen goes to the background.
     */
    public void pause() {
    }

    public CommandResult connect() {
        return new CommandResult(true);
    }

    public CommandResult loadSettings() {
        return new CommandResult(true);
    }

    public CommandResult refreshSetting(SettingItem setting) {
        return new CommandResult(false);
    }

    public CommandResult setSetting(SettingItem setting, String value, boolean fromUi, boolean prompt) {
        return new CommandResult(false);
    }

    public CommandResult setCaptureMode(CameraMode mode, String value, boolean fromUi) {
        return new CommandResult(false);
    }

    /**
     * Starts recording when the camera is idle, or stops it when it records.
     */
    public CommandResult getSettings(boolean fromUi) {
        return new CommandResult(false);
    }

    public CommandResult startRecording(boolean fromUi) {
        if (isRecording())
            return new CommandResult(true);
        return getSettings(fromUi);
    }

    public CommandResult stopRecording(boolean fromUi) {
        if (!isRecording())
            return new CommandResult(true);
        return getSettings(fromUi);
    }

    public CommandResult takePhoto(boolean fromUi) {
        return new CommandResult(false);
    }

    public CommandResult takeVideoSnapshot(boolean fromUi) {
        return new CommandResult(false);
    }

    /**
     * Saves a picture of the live view into the app's storage.
     */
    public CommandResult finishRecording(boolean fromUi) {
        return new CommandResult(false);
    }

    public CommandResult getParam(String path, String type) {
        return new CommandResult(false);
    }

    public CommandResult getBatteryLevel() {
        return new CommandResult(false);
    }

    public CommandResult startLiveStream(String audioDevice, StreamListener listener, boolean audioEnabled) {
        return new CommandResult(false);
    }

    public CommandResult getDeviceStatusFromSdk(String fn) {
        return new CommandResult(false);
    }

    public CommandResult queryDeviceInfo() {
        return new CommandResult(false);
    }

    public CommandResult queryStorageInfo() {
        return new CommandResult(false);
    }

    public CommandResult queryRecordingInfo() {
        return new CommandResult(false);
    }

    public CommandResult connectionCheck(boolean fromUi) {
        return new CommandResult(!disconnected);
    }

    public CommandResult listFiles(String fileType, boolean fromUi) {
        return new CommandResult(false);
    }

    public CommandResult deleteRemoteFile(MediaFile file) {
        return new CommandResult(false);
    }

    /**
     * True while the file is being downloaded.
     */
    public boolean deleteFileByPath(MediaFile file) {
        return false;
    }

    /**
     * Cancels the thumbnail download of the file, or of every file for null.
     */
    public void removeFile(MediaFile localFile) {
    }

    /**
     * Cancels the download of the file, or of every file for null.
     */
    public void setFileProtected(MediaFile file, boolean locked) {
    }

    /**
     * Downloads the thumbnail of the file.
     */
    public void downloadFile(MediaFile file, boolean overwrite, int downloadType) {
    }

    public void downloadFileQuick(MediaFile file, boolean overwrite, int downloadType, boolean fullScreen) {
    }

    public MediaFile getLastFile() {
        return null;
    }

    public void clearLastFile() {
    }

    /**
     * The camera drops its link for a change it takes (a reset, a new network): it leaves the list
     * and the screens are told, so it can be connected again.
     */
    public void reconnect(boolean fromUi) {
        onDisconnected(true, fromUi);
    }

    /**
     * Forgets the thumbnails and partial downloads kept of camera files, e.g. once a card was
     * formatted.
     */
    public void clearMediaCache() {
        StorageManager.getInstance().clearCache(new File(MultiCamApplication.cachePath + "thumbnail"));
        StorageManager.getInstance().clearCache(new File(MultiCamApplication.cachePath + "download"));
    }

    public CommandResult disconnectCamera(boolean fromUi) {
        disconnect(this, fromUi);
        return new CommandResult(true);
    }

    public void stopAll() {
    }

    /**
     * The lenses of a dual-lens camera and their fisheye modes (fisheye_ball, half_dewarp,
     * full_dewarp); a camera that reports none has no lens enabled.
     */
    public boolean isFrontLensEnabled() {
        return false;
    }

    public boolean isRearLensEnabled() {
        return false;
    }

    public String getFrontLensMode() {
        return null;
    }

    public String getRearLensMode() {
        return null;
    }
}
