package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

/**
 * The live picture of one camera on the live board. The phone's camera and a Wi-Fi camera each
 * have their own kind; what a kind does not do is left empty here. The status views are shared by
 * the board and may be null.
 */
public abstract class CameraPreviewBase extends FrameLayout implements LiveView {
    protected RecordingStatusView recordingStatusView;
    protected LiveStreamStatusView liveStreamStatusView;

    public CameraPreviewBase(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context);
        this.recordingStatusView = recordingStatusView;
        this.liveStreamStatusView = liveStreamStatusView;
    }

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    /**
     * Starts showing the picture.
     */
    public void start() {
        openCamera();
    }

    /**
     * Stops showing the picture and frees what it holds.
     */
    public void stop() {
        closeCamera();
    }

    public boolean isReady() {
        return isCameraOpen();
    }

    public void openCamera() {
    }

    public void closeCamera() {
    }

    public boolean isCameraOpen() {
        return true;
    }

    public void play() {
        start();
    }

    /**
     * Whether the picture is showing (a Wi-Fi camera's stream is playing).
     */
    public boolean isFullScreen() {
        return isCameraOpen();
    }

    public void restartStream() {
        stop();
        start();
    }

    public void setLiveStreaming(boolean streaming) {
    }

    public void setRecordingState(boolean isRecording) {
    }

    public void stopRecordingUi() {
    }

    public void stopTimers() {
    }

    public void resetScreenSaver() {
    }

    public void cancelScreenSaver() {
    }

    public void startScreenSaverTimer() {
    }

    /**
     * The user tapped play or pause on the picture.
     */
    public void onTogglePlay() {
    }

    /**
     * The picture's mirror setting changed.
     */
    public void onMirrorChanged(boolean isMirror) {
    }
}
