/*
 * Shows a live preview from one device camera in a TextureView, using the legacy
 * android.hardware.Camera API, and records video, takes photos and grabs preview snapshots from
 * it. openCamera picks the camera with the configured facing, chooses picture, preview and video
 * sizes and sets the orientation. It then starts the preview at once, or sets pendingStart so
 * onSurfaceTextureAvailable starts it later. Recording hands the unlocked camera to a
 * MediaRecorder while a background thread counts seconds; stopping or a failed prepare releases
 * the recorder and relocks the camera. takePhoto and takeSnapshot block their caller on the shared
 * lock until a worker thread has written the JPEG, and a screen-saver timer closes the camera and
 * shows a restart overlay whose tap reopens it.
 */
package com.zenlavik.fnmulticam.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraPreview extends CameraPreviewBase implements TextureView.SurfaceTextureListener {
    private OrientationEventListener orientationListener;
    private AppSettings settings;
    private Camera camera;
    private TextureView textureView;

    /**
     * Last size seen by onMeasure, so a preview layout update is posted only when the measured
     * size changes.
     */
    private int lastWidth;
    private int lastHeight;

    private int cameraId;
    private int previewWidth;
    private int previewHeight;
    /**
     * Current screen rotation in degrees (0, 90, 180 or 270), cached so setOrientation(false) can
     * skip rotations that have not changed.
     */
    private int displayRotation;
    /**
     * Degrees passed to Camera.setDisplayOrientation. They also decide whether updatePreviewLayout
     * swaps the preview width and height.
     */
    private int displayOrientation;
    private int layoutWidth;
    private int layoutHeight;
    /**
     * Rotation applied to photo parameters and to the recorder's orientation hint. It differs from
     * displayOrientation only for a front camera turned sideways.
     */
    private int recordingRotation;

    /**
     * Recording size chosen in openCamera, or -1 when no preview size qualified, in which case
     * startRecording leaves the recorder's default size.
     */
    private int videoWidth;
    private int videoHeight;

    private MediaRecorder recorder;
    private File videoFile;

    /**
     * Written by the counting thread and read by getRecordTime; stays 0 while nothing is
     * recording.
     */
    private int elapsedSeconds;
    /**
     * Screen-saver delay in milliseconds; 0 means no timer is scheduled.
     */
    private long screenSaverTimeout;
    private Timer screenSaverTimer;
    /**
     * Identity of the current counting thread. Setting it to null or to another thread makes the
     * running thread leave its loop.
     */
    private Thread recordingThread;
    private LinearLayout restartOverlay;

    /**
     * Shared monitor: takePhoto and takeSnapshot wait on it, their writer threads notify it, and
     * releaseCamera notifies it to wake a waiter.
     */
    private final Object lock = new Object();
    private boolean surfaceReady = false;
    /**
     * Set when openCamera finishes before the surface texture exists, so onSurfaceTextureAvailable
     * starts the preview instead.
     */
    private boolean pendingStart = false;

    public CameraPreview(Context context, AppSettings parent, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        setup(context, parent);
    }

    /**
     * Stops the second counter, drops the file reference without deleting the file and frees the
     * recorder, so isRecording turns false. It does not relock the camera; every caller calls
     * camera.lock() afterwards.
     */
    private void releaseRecorder() {
        stopElapsedTimer();
        videoFile = null;
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        applySettings();
    }

    /**
     * Needs an open camera and an available surface texture. If the texture cannot be attached,
     * the camera is closed again.
     */
    private void startPreview() {
        try {
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            closeCamera();
        }
    }

    /**
     * Only one counting thread runs at a time. It ticks once per second while recordingThread
     * still refers to it.
     */
    private void startElapsedTimer() {
        if (recordingThread == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The count restarts from zero each time a new counting thread begins.
                    elapsedSeconds = 0;
                    while (recordingThread == Thread.currentThread()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Checked again after sleeping, so a thread stopped during its sleep does
                        // not add one more second.
                        if (recordingThread == Thread.currentThread()) {
                            elapsedSeconds++;
                        }
                    }
                    // Reset only when counting was stopped; if a newer thread has taken over, its
                    // count is left alone.
                    if (recordingThread == null) {
                        elapsedSeconds = 0;
                    }
                }
            };
            (recordingThread = new Thread(runnable)).start();
        }
    }

    private void stopElapsedTimer() {
        recordingThread = null;
        elapsedSeconds = 0;
    }

    /**
     * Returns the lowest camera index whose facing matches, or -1 when none does. For example,
     * with camera 0 facing back and camera 1 facing front, asking for the front facing gives 1.
     */
    private int findCameraIdByFacing(int facing) {
        int cameraId = -1;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }

    /**
     * Creates the directory when needed and returns a new empty file, or null when the directory
     * or the file cannot be created.
     */
    private File createOutputFile(String saveDir, String name, String mediaType) {
        File outputFile = new File(saveDir);
        if ((!outputFile.exists() || !outputFile.isDirectory()) && !outputFile.mkdirs()) {
            return null;
        }

        outputFile = new File(saveDir, name + "." + mediaType);
        // Avoids overwriting a file from the same second: if MOV_x.mp4 exists, MOV_x(1).mp4 is
        // tried, then MOV_x(2).mp4, and so on.
        for (int i = 1; outputFile.exists(); i++) {
            outputFile = new File(saveDir, name + "(" + i + ")" + "." + mediaType);
        }

        try {
            // createNewFile returns false if the file appeared in the meantime, and the method
            // then returns null.
            if (outputFile.createNewFile()) {
                return outputFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Converts the screen rotation into camera display and recording rotations. With force false
     * it does nothing when the rotation has not changed; openCamera passes true because a newly
     * opened camera has no orientation set yet.
     */
    private void setOrientation(boolean force) {
        WindowManager windowManager = ((Activity) getContext()).getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (!force && displayRotation == degrees) {
            return;
        }
        displayRotation = degrees;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Example: a front sensor at 270 with the screen at 0 gives (270 + 0) % 360 = 270,
        // mirrored to (360 - 270) % 360 = 90 for display. Because 90 is sideways, recording uses
        // (90 + 180) % 360 = 270.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera preview is mirrored
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;

            recordingRotation = displayOrientation;
            if (recordingRotation % 180 != 0) {
                recordingRotation += 180;
                recordingRotation %= 360;
            }
        } else {
            // Example: a back sensor at 90 gives 90 with the screen at 0 and (90 - 90 + 360) % 360
            // = 0 with the screen at 90.
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
            recordingRotation = displayOrientation;
        }

        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation);
        }

        updatePreviewLayout();
    }

    /**
     * Sizes the texture view to the largest rectangle with the preview's aspect ratio that fits
     * this view. It returns early until openCamera has stored a preview size.
     */
    private void updatePreviewLayout() {
        if (camera == null || previewWidth == 0 || previewHeight == 0) {
            return;
        }

        // A display orientation of 90 or 270 shows the frame sideways, so width and height swap.
        if (displayOrientation % 180 == 0) {
            layoutWidth = previewWidth;
            layoutHeight = previewHeight;
        } else {
            layoutWidth = previewHeight;
            layoutHeight = previewWidth;
        }

        int viewWidth = -1;
        int viewHeight = -1;

        // Fit the preview inside the view while keeping its aspect ratio
        if (layoutHeight * getWidth() < layoutWidth * getHeight()) {
            viewHeight = getWidth() * layoutHeight / layoutWidth;
        } else {
            viewWidth = getHeight() * layoutWidth / layoutHeight;
        }

        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        // Skips setLayoutParams when nothing changed, because it would request another layout
        // pass.
        if (viewWidth == layoutParams.width && viewHeight == layoutParams.height) {
            return;
        }

        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        textureView.setLayoutParams(layoutParams);
    }

    /**
     * Builds the views and the orientation listener once; the camera itself is opened later by
     * openCamera.
     */
    public CameraPreview setup(Context context, AppSettings appSettings) {
        settings = appSettings;
        // Enabled in openCamera and disabled in releaseCamera. Each known device orientation
        // change re-reads the display rotation without forcing.
        orientationListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int i) {
                if (i == ORIENTATION_UNKNOWN) {
                    return;
                }

                setOrientation(false);
            }
        };

        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);

        // A 1x1 centred placeholder until updatePreviewLayout can size the view from the preview
        // size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
        layoutParams.gravity = Gravity.CENTER;
        textureView.setLayoutParams(layoutParams);

        // Index 0 keeps the texture view below the restart overlay added afterwards.
        addView(textureView, 0);

        restartOverlay = new LinearLayout(getContext());
        restartOverlay.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        restartOverlay.setBackgroundResource(ColorRes.black);
        restartOverlay.setGravity(Gravity.CENTER);
        restartOverlay.setVisibility(View.GONE);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getContext().getResources().getColor(ColorRes.black));
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(2, getContext().getResources().getColor(ColorRes.white));

        final TextView restartText = new TextView(getContext());
        restartText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        restartText.setText(getContext().getString(StringRes.fn_item_restart_streaming));
        restartText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        restartText.setTextColor(getContext().getResources().getColor(ColorRes.white));
        restartText.setPadding(50, 50, 50, 50);
        restartText.setBackground(gradientDrawable);
        // Tapping the restart button reopens the camera, hides the overlay and schedules the
        // screen saver again.
        restartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
                restartOverlay.setVisibility(GONE);
                startScreenSaverTimer();
            }
        });
        restartOverlay.addView(restartText);

        addView(restartOverlay);

        // While the overlay is shown, a tap anywhere on the preview acts like the restart button.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (restartOverlay.getVisibility() == VISIBLE)
                    restartText.performClick();
            }
        });

        return this;
    }

    /**
     * Disables orientation tracking, stops any recording and frees the camera. The listener is
     * always called back on the main thread, even when no camera was open.
     */
    public void releaseCamera(final FNPlayerView.OnFinishListener listener) {
        orientationListener.disable();

        // Wakes a thread blocked in takePhoto or takeSnapshot. If its writer has not finished, it
        // sees no success and returns a failed result.
        synchronized (lock) {
            lock.notify();
        }

        if (camera != null) {
            // The recorder uses the camera, so recording must stop before the camera is released.
            if (isRecording()) {
                stopRecording();
            }

            try {
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }

        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
    }

    @Override
    public void setRecordingState(boolean isRecording) {
        liveStreamStatusView.updateRecordingState(settings, isRecording);
    }

    /**
     * Reports the seconds counted by the recording thread; the result is 0 when nothing is
     * recording.
     */
    public CommandResult getRecordTime() {
        CommandResult commandResult = new CommandResult(true);
        commandResult.setElapsedSeconds(elapsedSeconds);

        return commandResult;
    }

    @Override
    public int getVideoHeight() {
        // Returns the texture view's layout height, not the recording size. It is -1
        // (MATCH_PARENT) when the preview fills the view's height, and 1 before the first layout
        // update.
        return textureView.getLayoutParams().height;
    }

    @Override
    public int getVideoWidth() {
        return textureView.getLayoutParams().width;
    }

    /**
     * Drops any pending screen-saver task, then reopens the camera and hides the overlay on the
     * main thread.
     */
    @Override
    public void cancelScreenSaver() {
        if (screenSaverTimer != null) {
            screenSaverTimer.cancel();
            screenSaverTimer.purge();
            screenSaverTimer = null;
        }

        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                openCamera();
                restartOverlay.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean isCameraOpen() {
        return camera != null;
    }

    /**
     * Reloads the delay from settings first. The task runs on the Timer's own thread, closes the
     * camera there and then posts the overlay to the main thread.
     */
    @Override
    public void startScreenSaverTimer() {
        loadScreenSaverTimeout();
        if (screenSaverTimeout > 0) {
            screenSaverTimer = new Timer();
            TimerTask screenTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    closeCamera();
                    MultiCamApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showRestartOverlay();
                        }
                    });

                }
            };
            screenSaverTimer.schedule(screenTimeoutTask, screenSaverTimeout);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeCamera();
        super.onDetachedFromWindow();
    }

    /**
     * The posted check runs after the current layout pass. It updates the preview when at least
     * one measured dimension still equals the size just recorded.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;

            post(new Runnable() {
                @Override
                public void run() {
                    int newWidth = getMeasuredWidth();
                    int newHeight = getMeasuredHeight();
                    if (lastWidth == newWidth || lastHeight == newHeight) {
                        updatePreviewLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceReady = true;
        if (pendingStart) {
            pendingStart = false;
            startPreview();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Marks the surface as gone so a later openCamera defers its preview, and closes the
        // camera while the surface still exists.
        surfaceReady = false;
        closeCamera();
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Opens the camera matching the configured facing and configures it. When no camera has that
     * facing, nothing changes.
     */
    @Override
    public void openCamera() {
        cameraId = findCameraIdByFacing(settings.getCameraFacing());
        if (cameraId == -1) {
            return;
        }

        try {
            camera = Camera.open(cameraId);

            // Sets the orientation before reading the parameters, so previewWidth and
            // previewHeight may still hold the previous camera's values during this first layout
            // update.
            setOrientation(true);
            orientationListener.enable();

            Camera.Parameters cameraParameters = camera.getParameters();

            Camera.Size maxPictureSize = null;
            Camera.Size squareMaxPictureSize = null;
            long maxSize = 0;
            List<Camera.Size> pictureSizes = cameraParameters.getSupportedPictureSizes();
            if (pictureSizes != null) {
                // Keeps the largest non-square picture size. A square size is remembered only as a
                // fallback: with 3000x3000 then 4000x3000, the square is noted first, then
                // replaced by the 12-megapixel size.
                for (Camera.Size pictureSize : pictureSizes) {
                    if (pictureSize.width * pictureSize.height > maxSize) {
                        if (pictureSize.width == pictureSize.height) {
                            squareMaxPictureSize = pictureSize;
                            continue;
                        }

                        maxSize = pictureSize.width * pictureSize.height;
                        maxPictureSize = pictureSize;
                    }
                }
            }
            // The square size is used only when the camera offers no non-square size.
            if (maxPictureSize == null && squareMaxPictureSize != null) {
                maxPictureSize = squareMaxPictureSize;
            }
            if (maxPictureSize != null) {
                cameraParameters.setPictureSize(maxPictureSize.width, maxPictureSize.height);
                cameraParameters.setPictureFormat(ImageFormat.JPEG);
            }

            List<String> focusModes = cameraParameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            Camera.Size maxPreviewSize = null;
            Camera.Size maxVideoSize = null;
            maxSize = 0;
            List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes = cameraParameters.getSupportedVideoSizes();
            // Picks the largest preview size that is also a video size and at most 1080 high, and
            // uses it for both preview and recording. For example, 1920x1080 is kept and 3840x2160
            // is skipped. When the camera gives no video size list, every preview size qualifies.
            if (previewSizes !=null) {
                for (Camera.Size previewSize : previewSizes) {
                    if (videoSizes != null && !videoSizes.contains(previewSize)) {
                        continue;
                    }
                    if (previewSize.height > 1080) {
                        continue;
                    }
                    if (previewSize.width * previewSize.height > maxSize) {
                        maxSize = previewSize.width * previewSize.height;
                        maxPreviewSize = previewSize;
                        maxVideoSize = previewSize;
                    }
                }
            }
            if (maxPreviewSize != null) {
                cameraParameters.setPreviewSize(maxPreviewSize.width, maxPreviewSize.height);

                previewWidth = maxPreviewSize.width;
                previewHeight = maxPreviewSize.height;
            }

            if (maxVideoSize != null) {
                videoWidth = maxVideoSize.width;
                videoHeight = maxVideoSize.height;
            } else {
                videoWidth = videoHeight = -1;
            }

            camera.setParameters(cameraParameters);

            // Starts now if the surface exists; otherwise onSurfaceTextureAvailable starts the
            // preview.
            if (surfaceReady) {
                pendingStart = false;
                startPreview();
            } else {
                pendingStart = true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            closeCamera();
        }
    }

    @Override
    public void closeCamera() {
        releaseCamera(null);
    }

    /**
     * True from recorder creation until releaseRecorder runs.
     */
    public boolean isRecording() {
        return (recorder != null);
    }

    /**
     * Maps the stored setting to milliseconds, for example "2 min" gives 2 * 60 * 1000 = 120000. A
     * missing item or unknown status keeps the previous value.
     */
    public void loadScreenSaverTimeout() {
        SettingItem item = settings.deviceInfo.settings.get("app_screensave");
        if (item != null) {
            switch (item.status) {
                case "off":
                    screenSaverTimeout = 0;
                    break;
                case "30 sec":
                    screenSaverTimeout = 30 * 1000;
                    break;
                case "1 min":
                    screenSaverTimeout = 60 * 1000;
                    break;
                case "2 min":
                    screenSaverTimeout = 2 * 60 * 1000;
                    break;
                case "5 min":
                    screenSaverTimeout = 5 * 60 * 1000;
                    break;
                case "10 min":
                    screenSaverTimeout = 10 * 60 * 1000;
                    break;
                case "30 min":
                    screenSaverTimeout = 30 * 60 * 1000;
                    break;
                default:
                    return;
            }
        }
    }

    public void applySettings() {
        // Beside other cameras the live screen gives the phone no status view.
        if (recordingStatusView != null)
            recordingStatusView.apply(settings);
    }

    public void showRestartOverlay() {
        restartOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Starts recording only when the view is shown, the camera is open and no recording is in
     * progress. Returns success without a path; the path comes from stopRecording.
     */
    public CommandResult startRecording() {
        if (isShown() && camera != null && recorder == null && videoFile == null) {
            String videoSaveDir = MultiCamApplication.filesPath;
            // The name is stamped to the second; a second start within the same second gets a
            // "(1)" suffix from createOutputFile.
            String videoName = "MOV_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String videoType = "mp4";
            File outputFile = createOutputFile(videoSaveDir, videoName, videoType);
            if (outputFile != null) {
                videoFile = outputFile;
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(recordingRotation);
                camera.setParameters(parameters);

                try {
                    // MediaRecorder needs the camera unlocked; each failure path below locks it
                    // again.
                    camera.unlock();

                    // The call order matters to MediaRecorder: sources before the output format,
                    // the format before size, encoders and file, and prepare before start.
                    recorder = new MediaRecorder();
                    recorder.reset();
                    recorder.setCamera(camera);
                    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    if (videoWidth > 0 && videoHeight > 0) {
                        recorder.setVideoSize(videoWidth, videoHeight);
                    }
                    // 5 * 1024 * 1024 = 5242880 bits per second.
                    recorder.setVideoEncodingBitRate(5 * 1024 * 1024);
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setOutputFile(videoFile.getAbsolutePath());
                    recorder.setOrientationHint(recordingRotation);
                    recorder.prepare();

                    recorder.start();

                    startElapsedTimer();
                    applySettings();

                    return new CommandResult(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    videoFile.delete();
                    releaseRecorder();

                    camera.lock();
                }
            }
        }
        return new CommandResult(false);
    }

    /**
     * Stops recording and returns the finished file's path. It fails when nothing is recording.
     */
    public CommandResult stopRecording() {
        if (camera != null && recorder != null && videoFile != null) {
            try {
                recorder.stop();

                // Kept in a local because releaseRecorder clears videoFile.
                File file = videoFile;
                StorageManager.getInstance().scanFile(file);
                releaseRecorder();

                camera.lock();

                CommandResult commandResult = new CommandResult(true);
                commandResult.setPath(file.getAbsolutePath());

                return commandResult;
            } catch (RuntimeException e) {
                e.printStackTrace();
                videoFile.delete();
                releaseRecorder();

                camera.lock();
            }
        }

        return new CommandResult(false);
    }

    /**
     * Takes a full-resolution JPEG and blocks until a worker thread has written it. Returns its
     * path, or a failed result.
     */
    public CommandResult takePhoto() {
        if (isShown() && camera != null) {
            // Index 0 means the file was saved, index 1 means the writer has finished.
            final boolean[] isSucceed = new boolean[2];

            String photoSaveDir = MultiCamApplication.filesPath;
            String photoName = "JPG_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String photoType = "jpg";
            final File outputFile = createOutputFile(photoSaveDir, photoName, photoType);
            if (outputFile != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Sets the JPEG rotation to match the screen, as recording does.
                parameters.setRotation(recordingRotation);
                camera.setParameters(parameters);
                Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        // The camera stops its preview after taking a picture, so it is restarted
                        // here.
                        CameraPreview.this.camera.startPreview();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                                    try {
                                        fileOutputStream.write(data, 0, data.length);
                                    } finally {
                                        fileOutputStream.close();
                                    }

                                    StorageManager.getInstance().scanFile(outputFile);
                                    isSucceed[0] = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    outputFile.delete();
                                    isSucceed[0] = false;
                                }
                                // The finished flag is set under the lock before notify, so a
                                // caller that checks it afterwards does not wait for a signal
                                // already sent.
                                synchronized (lock) {
                                    isSucceed[1] = true;
                                    lock.notify();
                                }
                            }
                        };
                        (new Thread(runnable)).start();
                    }
                };
                try {
                    camera.takePicture(null, null, pictureCallback);

                    // Block until the picture has been written
                    synchronized (lock) {
                        try {
                            // The wait ends after one notify, whether from the writer or from
                            // releaseCamera.
                            if (!isSucceed[1])
                                lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (isSucceed[0]) {
                    CommandResult commandResult = new CommandResult(true);
                    commandResult.setPath(outputFile.getAbsolutePath());

                    return commandResult;
                }
                // Reached on any failure; removes the file createOutputFile made.
                outputFile.delete();
            }
        }
        return new CommandResult(false);
    }

    /**
     * Saves the frame currently shown in the preview as a JPEG in a SNAPSHOT directory, blocking
     * like takePhoto until it is written.
     */
    public CommandResult takeSnapshot() {
        if (isShown() && camera != null) {
            // [0] = saved successfully, [1] = saving finished
            final boolean[] isSucceed = new boolean[2];

            // MultiCamApplication.filesPath is joined to "SNAPSHOT" with no separator added here.
            String photoSaveDir = MultiCamApplication.filesPath + "SNAPSHOT";
            String photoName = "SNAPSHOT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String photoType = "jpg";
            final File outputFile = createOutputFile(photoSaveDir, photoName, photoType);
            if (outputFile != null) {
                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The frame is read on the main thread; a hidden texture view gives no
                        // bitmap, and the snapshot then fails.
                        final Bitmap bitmap = textureView.isShown() ? textureView.getBitmap() : null;

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (bitmap != null) {
                                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile, false);
                                        try {
                                            // Quality 100 keeps the most detail; the bitmap is
                                            // recycled right after compression, before the stream
                                            // is closed.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                                            bitmap.recycle();
                                            fileOutputStream.flush();
                                        } finally {
                                            fileOutputStream.close();
                                        }

                                        StorageManager.getInstance().scanFile(outputFile);
                                        isSucceed[0] = true;
                                    } else {
                                        outputFile.delete();
                                        isSucceed[0] = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    outputFile.delete();
                                    isSucceed[0] = false;
                                }
                                synchronized (lock) {
                                    isSucceed[1] = true;
                                    lock.notify();
                                }
                            }
                        };
                        (new Thread(runnable)).start();
                    }
                });

                // The same handshake as in takePhoto: wait only if the writer has not yet marked
                // itself finished.
                synchronized (lock) {
                    if (!isSucceed[1]) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (isSucceed[0]) {
                    CommandResult commandResult = new CommandResult(true);
                    commandResult.setPath(outputFile.getAbsolutePath());

                    return commandResult;
                }
                // Deletes the file left from a failed snapshot before returning failure.
                outputFile.delete();
            }
        }
        return new CommandResult(false);
    }
}
