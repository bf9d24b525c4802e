package com.zenlavik.fnmulticam.camera;

/**
 * The view that shows a camera's live picture; CameraDevice.createLiveView makes it.
 */
public interface LiveView {
    int getVideoWidth();

    int getVideoHeight();
}
