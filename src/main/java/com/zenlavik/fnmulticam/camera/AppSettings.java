/*
 * Runs the phone's own camera as a device: its "mode" and "camera_type" settings are SettingItems
 * held in deviceInfo.settings, and each capture command goes to the CameraPreview made by
 * createLiveView. createLiveView must run first; until then isRecording is false and the capture
 * commands fail with a plain CommandResult(false). Every saved photo, video or snapshot passes
 * through keep, which registers it with StorageManager and marks it as the last file.
 */
package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.hardware.Camera;

import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import java.io.File;

/**
 * The phone's own camera as a camera device. Its picture, recording and photos come from the
 * CameraPreview it owns; its settings (mode, lens) are kept here and changed at once. Photos and
 * videos go to the app's files path. It is off the live screen until it is switched on in the
 * connection list.
 */
public class AppSettings extends CameraDevice {
    public static final String ON = "on";
    public static final String OFF = "off";

    private CameraPreview preview;
    private MediaFile lastFile;

    public AppSettings(String name) {
        type = CameraType.CAMERA_PHONE;
        this.name = name;
        active = false;
        // Options "video;photo;" hold both words, so the base isVideoSupported and
        // isPhotoSupported are both true; the mode starts as "video".
        deviceInfo.settings.put("mode", new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "mode", "video", "video;photo;",
                SettingItem.Permission.PERMISSION_SETTABLE, true, false));
        // camera_type: OFF the back lens, ON the front one.
        deviceInfo.settings.put("camera_type", new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "camera_type", OFF, OFF + ";" + ON + ";",
                SettingItem.Permission.PERMISSION_SETTABLE, true, false));
    }

    /**
     * Camera.CameraInfo's facing for the "camera_type" setting.
     */
    public int getCameraFacing() {
        // Any status other than ON, including an unexpected one, selects the back lens.
        return deviceInfo.settings.get("camera_type").status.equals(ON)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public boolean supportsLive() {
        return true;
    }

    @Override
    public boolean isVideoMode() {
        return deviceInfo.settings.get("mode").status.equals("video");
    }

    @Override
    public boolean isPhotoMode() {
        return deviceInfo.settings.get("mode").status.equals("photo");
    }

    @Override
    public boolean isRecording() {
        return preview != null && preview.isRecording();
    }

    @Override
    public LiveView createLiveView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        // Each call replaces the held preview, so pause, disconnectCamera and the lens reopen
        // reach only the newest one.
        return (preview = new CameraPreview(context, this, recordingStatusView, liveStreamStatusView));
    }

    @Override
    public LiveView getLiveView() {
        return preview;
    }

    @Override
    public void pause() {
        if (preview != null)
            preview.closeCamera();
    }

    @Override
    public CommandResult refreshSetting(SettingItem setting) {
        // Nothing is asked of the hardware; the value last stored by setSetting is returned as it
        // is.
        CommandResult result = new CommandResult(true);
        result.setValue(setting.status);
        return result;
    }

    @Override
    public CommandResult setSetting(SettingItem setting, String value, boolean fromUi, boolean prompt) {
        // While recording, no setting changes; -30 is the same code ensureReady reports for a busy
        // camera.
        if (isRecording())
            return new CommandResult(false, -30);
        setting.setStatus(value);
        // A new lens takes effect by opening the other camera.
        if (setting.type.equals("camera_type") && preview != null && preview.isCameraOpen()) {
            preview.closeCamera();
            preview.openCamera();
        }
        return new CommandResult(true);
    }

    @Override
    public CommandResult setCaptureMode(CameraMode mode, String value, boolean fromUi) {
        // Only the two video modes map to "video"; MODE_PHOTO_SELFTIMER, MODE_PLAYBACK or
        // MODE_UNKNOWN all give "photo". value is not used, and fromUi also serves as prompt.
        String target = mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE ? "video" : "photo";
        return setSetting(deviceInfo.settings.get("mode"), target, fromUi, fromUi);
    }

    /**
     * Starts recording, or stops it and keeps the video.
     */
    @Override
    public CommandResult getSettings(boolean fromUi) {
        if (preview == null)
            return new CommandResult(false);
        if (!preview.isRecording())
            return preview.startRecording();
        // Only stopping yields a file to keep; the result of starting is returned as it is.
        CommandResult result = preview.stopRecording();
        keep(result);
        return result;
    }

    @Override
    public CommandResult takePhoto(boolean fromUi) {
        if (preview == null)
            return new CommandResult(false);
        CommandResult result = preview.takePhoto();
        keep(result);
        return result;
    }

    @Override
    public CommandResult finishRecording(boolean fromUi) {
        if (preview == null)
            return new CommandResult(false);
        // A snapshot of the preview is stored like a photo.
        CommandResult result = preview.takeSnapshot();
        keep(result);
        return result;
    }

    private void keep(CommandResult result) {
        // A failed result, or one without a path, stores nothing. lastFile changes only when
        // addFile returns true, so a rejected file leaves the previous one.
        if (result.success && result.file != null) {
            MediaFile file = new MediaFile(new File(result.file));
            if (StorageManager.getInstance().addFile(file)) {
                lastFile = file;
                FragmentNavigator.notifyThumbnailReady(file);
            }
        }
    }

    @Override
    public MediaFile getLastFile() {
        return lastFile;
    }

    @Override
    public void clearLastFile() {
        lastFile = null;
    }

    @Override
    public CommandResult disconnectCamera(boolean fromUi) {
        // The camera is closed before super removes the device from the list.
        if (preview != null)
            preview.closeCamera();
        return super.disconnectCamera(fromUi);
    }
}
