/*
 * Shows a remote camera's live stream in a frame of stacked views: a player at child index 0, with
 * a "no live streaming" text, a loading overlay and a restart overlay above it. A connect attempt
 * runs on a worker thread that fetches the camera's settings to get the stream link. A main-thread
 * Handler then drives retries and the give-up state from player callbacks and a 10-second
 * watchdog. A screen-saver Timer stops playback after an idle delay read from the camera's
 * settings and shows the restart overlay; restarting rebuilds the player and reconnects. Event
 * recording flips a flag, covers the screen with a countdown overlay and ends itself after the
 * camera's record length through two worker threads.
 */
package com.zenlavik.fnmulticam.camera.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.storage.StorageManager;

import lib.core.util.Logger;
import common.media.player.option.PlaybackOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the player's listener, so onPlaying, onReset and onEnded steer the retry
 * Handler; the other player callbacks here are left empty apart from onMirrorChanged.
 */
@SuppressWarnings("ALL")
public class RemoteCameraView extends CameraPreviewBase implements FNPlayerView.PlayerListener {

    /**
     * Player at child index 0; rebuildPlayer replaces it and detach sets it to null, which is what
     * every playerView null check below guards against.
     */
    private FNPlayerView playerView;
    private LinearLayout recordingLayout;
    private LinearLayout loadingLayout;
    private LinearLayout restartLayout;
    private TextView noLiveStreamingText;
    /**
     * Retries since the last connect from restartStream or the last successful start; onReset
     * gives up once it reaches 2 unless AppConfig.alwaysRetryLive is set.
     */
    private int retryCount;
    /**
     * Pending idle timeout; each resetScreenSaver call replaces it and stopTimers clears it.
     */
    private Timer screenSaveTimer;
    /**
     * Idle delay in ms from the app_screensave setting; 0 means off, and then no timer is
     * scheduled.
     */
    private long screenSaveDelay;
    /**
     * Record length in ms from the se_recsec setting; it starts at 0 and keeps its last value when
     * the setting is missing or unrecognised. RecordWaiter and CountdownTimer read it on their own
     * threads.
     */
    long recordDuration;
    /**
     * While true, countdown ticks hide the recording label instead of updating it.
     */
    public boolean recordingBlinkOff;
    /**
     * Set by the live screen while the camera prepares its DVR recording.
     */
    public boolean dvrWaiting;
    /**
     * Name and path of the last toggleRecording call; detach reuses them to stop an active
     * recording.
     */
    private String strFileName = "";
    private String strPath = "";
    private RemoteCameraHandler camera;
    /**
     * Flipped by toggleRecording; RecordWaiter reads it off the main thread to decide whether a
     * stop is still needed.
     */
    boolean recording    = false;
    private Timer recordTimer;
    /**
     * Runs on the main looper. what 0 is a retry, sent by the 10 s watchdog, onReset and onEnded.
     * what 1 is the give-up state, which shows the no-live text and hides the loading overlay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // Retries only while the player is on screen; otherwise the message is dropped
                    // and the retry chain ends there.
                    if (playerView != null && playerView.isShown()) {
                        retryCount++;
                        Logger.d("RemoteCameraView", "Retry " + retryCount + "times");
                        reconnect(false);
                    }
                    break;
                }
                case 1:
                    retryCount = 0;
                    noLiveStreamingText.setVisibility(VISIBLE);
                    // Fades the overlay out only when the player is visible; otherwise it clears
                    // any running animation so the overlay disappears at once.
                    if (loadingLayout.getVisibility() != GONE) {
                        if (playerView != null && playerView.isShown()) {
                            loadingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mc_loading_alpha_out));
                        } else {
                            loadingLayout.setAnimation(null);
                        }
                        loadingLayout.setVisibility(GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Builds the player and overlays at once through setCamera; nothing connects until start or
     * restartStream.
     */
    public RemoteCameraView(Context context, RemoteCameraHandler camera, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        setCamera(camera);
    }

    /**
     * Picks the camera's fisheye string, with the fisheye_mode setting taking precedence over
     * video_fisheye_mode, and maps it to a Player mode constant. Returns -1 when settings are
     * null, neither key exists, the string is null or its value is unknown. single_fisheye and
     * fisheye_ball both map to single fisheye.
     */
    private int resolveFisheyeMode(HashMap<String, SettingItem> settings) {
        int fisheyeMode = -1;
        String fisheye = "";
        if (settings != null) {
            if (settings.get("fisheye_mode") != null) {
                fisheye = camera.getFisheyeMode();
            } else if (settings.get("video_fisheye_mode") != null) {
                fisheye = camera.getVideoFisheyeMode();
            } else {
                return fisheyeMode;
            }
            if (fisheye != null) {
                if (fisheye.equals("single_fisheye") || fisheye.equals("fisheye_ball")) {
                    fisheyeMode = Player.MODE_SINGLE_FISHEYE;
                } else if (fisheye.equals("dual_fisheye")) {
                    fisheyeMode = Player.MODE_DUAL_FISHEYE;
                } else if (fisheye.equals("half_dewarp")) {
                    fisheyeMode = Player.MODE_HALF_DEWARP;
                } else if (fisheye.equals("full_dewarp")) {
                    fisheyeMode = Player.MODE_FULL_DEWARP;
                } else if (fisheye.equals("normal")) {
                    fisheyeMode = Player.MODE_NORMAL;
                }
            }
        }
        return fisheyeMode;
    }

    /**
     * Makes the directory if needed, then creates an empty file under a name not yet taken by
     * adding (1), (2) and so on before the suffix. For example, with x.jpg and x(1).jpg present it
     * creates x(2).jpg. Returns null when the directory can't be made or file creation fails or
     * throws.
     */
    private File createFile(String sPath, String sName, String sSubfix) {
        File dir = new File(sPath);

        // create dir
        if (!((dir.exists() && dir.isDirectory()) || dir.mkdirs())) {
            return null;
        }
        // create file
        File file = new File(sPath, sName + "." + sSubfix);
        if (file.exists()) {
            int count = 1;
            while (file.exists()) {
                file = new File(sPath, sName + "(" + (count++) + ")" + "." + sSubfix);
            }
        }
        try {
            if (file.createNewFile())
                return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts one connect attempt: cancels any pending retry, shows the loading overlay on the main
     * thread, then fetches the camera's settings on a new worker thread. Passing true resets the
     * retry count; Handler retries pass false, so the count keeps rising across them.
     */
    private void reconnect(boolean initial) {
        if (initial) {
            retryCount = 0;
        }
        handler.removeMessages(0);
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                noLiveStreamingText.setVisibility(GONE);
                if (playerView != null && loadingLayout.getVisibility() != VISIBLE) {
                    if (playerView.isShown()) {
                        loadingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mc_loading_alpha_in));
                    } else {
                        loadingLayout.setAnimation(null);
                    }
                    loadingLayout.setVisibility(VISIBLE);
                }
            }
        });
        // The first entry of param holds the stream link and its RTSP transport. A non-zero
        // errorCode or an empty list sends the give-up message instead.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap result = camera.fetchAllSettings();
                if (result.get("errorCode").equals(0)) {
                    ArrayList<HashMap<String, String>> arr = (ArrayList<HashMap<String, String>>) result.get("param");
                    if (arr != null && arr.size() > 0) {
                        HashMap<String, String> streamInfo = arr.get(0);
                        String param = streamInfo.get("param");
                        String rtsp_transport = streamInfo.get("rtsp_transport");
                        if (playerView != null) {
                            // Watchdog: if onPlaying doesn't remove it within 10 s, the Handler
                            // retries. It is posted before playWithLink so that an early onPlaying
                            // can still remove it.
                            handler.sendEmptyMessageDelayed(0, 10000);
                            playerView.playWithLink(param, rtsp_transport);
                        }
                        // Returning here skips the give-up message even when the player is already
                        // gone.
                        return;
                    }
                }
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Splits the 360 view in two through the player; returns false without a player or when the
     * player refuses.
     */
    public boolean setSegmentation2in1() {
        return playerView != null && playerView.setSplitTwo();
    }

    /**
     * Same as setSegmentation2in1, but splits the view into four.
     */
    public boolean setSegmentation4in1() {
        return playerView != null && playerView.setSplitFour();
    }

    /**
     * A remote preview has no local play path, so it reports none and never reports it ready.
     */
    @Override
    public String getPlayPath() {
        return null;
    }

    @Override
    public boolean isPlayPathReady() {
        return false;
    }

    /**
     * Reports whether the player is playing; no window state is checked.
     */
    @Override
    public boolean isFullScreen() {
        return (playerView != null && playerView.isPlaying());
    }

    /**
     * Saves the player's current frame bytes as a JPEG under the app's SNAPSHOT folder, named by
     * the time to the second, registers it with StorageManager and returns a successful result
     * carrying the path. Returns a failed result when the player is missing or hidden, the frame
     * is empty or the file can't be made. Two snapshots in the same second get a (1) suffix from
     * createFile.
     */
    public CommandResult takeSnapshot() {
        CommandResult result = new CommandResult(false);
        if (playerView != null && playerView.isShown()) {
            byte[] frameBytes = playerView.getFrameBytes();
            if (frameBytes.length > 0) {
                File file = createFile(MultiCamApplication.filesPath + "SNAPSHOT", "SNAPSHOT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "jpg");
                if (file != null) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(frameBytes, 0, frameBytes.length);
                        fos.close();
                        StorageManager.getInstance().addFile(new MediaFile(file));
                        result = new CommandResult(true);
                        result.setPath(file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the view tree for this camera: the player at index 0, then the no-live text, loading
     * and restart overlays added on top in that order, so each later one covers the earlier ones.
     * The 360 player takes its fisheye mode from the camera settings; otherwise a plain live
     * player is opened. No connection starts here.
     */
    public RemoteCameraView setCamera(RemoteCameraHandler camera) {
        this.camera = camera;
        String transport = getRtspTransport();
        playerView = new FNPlayerView(getContext());
        playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (AppConfig.use360Player) {
            int fisheyeMode = resolveFisheyeMode(this.camera.deviceInfo.settings);
            playerView.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LIVE, fisheyeMode, transport);
        } else {
            playerView.openPlayer(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, transport);
        }
        playerView.setOnPlayerListener(this);
        addView(playerView, 0);

        noLiveStreamingText = new TextView(getContext());
        noLiveStreamingText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        noLiveStreamingText.setText(StringRes.fn_msg_no_live_streaming);
        noLiveStreamingText.setTextColor(getResources().getColor(R.color.mc_live_no_live_streaming));
        noLiveStreamingText.setTypeface(Typeface.DEFAULT_BOLD);
        noLiveStreamingText.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        noLiveStreamingText.setGravity(Gravity.CENTER);
        noLiveStreamingText.setVisibility(GONE);
        addView(noLiveStreamingText);

        loadingLayout = new LinearLayout(getContext());
        loadingLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingLayout.setBackgroundResource(R.color.black);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setVisibility(GONE);
        ProgressBar bar = new ProgressBar(getContext());
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingLayout.addView(bar);
        addView(loadingLayout);

        restartLayout = new LinearLayout(getContext());
        restartLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        restartLayout.setBackgroundResource(R.color.black);
        restartLayout.setGravity(Gravity.CENTER);
        restartLayout.setVisibility(GONE);

        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(getContext().getResources().getColor(R.color.black));
        gradientDrawable.setCornerRadius(10);
        gradientDrawable.setStroke(2, getContext().getResources().getColor(R.color.white));

        final TextView restartButton = new TextView(getContext());
        restartButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        restartButton.setText(getContext().getString(StringRes.fn_item_restart_streaming));
        restartButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        restartButton.setTextColor(getContext().getResources().getColor(R.color.white));
        restartButton.setPadding(50, 50, 50, 50);
        restartButton.setBackground(gradientDrawable);
        // Restart rebuilds the player before reconnecting, then hides the overlay and restarts the
        // idle timeout.
        restartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rebuildPlayer();
                restartStream();
                restartLayout.setVisibility(GONE);
                resetScreenSaver();
            }
        });
        restartLayout.addView(restartButton);
        addView(restartLayout);

        // While the restart overlay shows, a tap anywhere on this view acts as the restart button;
        // at other times taps do nothing here.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (restartLayout.getVisibility() == VISIBLE)
                    restartButton.performClick();
            }
        });

        startSensors();
        return this;
    }

    /**
     * This callback and the other empty ones below are left without action for this live view.
     */
    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onUserInteraction() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onReady() {

    }

    /**
     * Cancels any pending retry, stops the player with the given callback (stopRecordingUi passes
     * null) and shows the loading overlay on the main thread. Nothing here reconnects;
     * restartStream has to follow.
     */
    public void startPlayer(FNPlayerView.OnFinishListener listener) {
        if (playerView == null) {
            return;
        }
        handler.removeMessages(0);
        playerView.stopWithCallback(listener);
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (playerView != null && loadingLayout.getVisibility() != VISIBLE) {
                    if (playerView.isShown()) {
                        loadingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mc_loading_alpha_in));
                    } else {
                        loadingLayout.setAnimation(null);
                    }
                    loadingLayout.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Starts or stops event recording. The flag flips only when a player exists, but the overlay
     * steps run either way. Starting reads the record length, starts RecordWaiter to stop on its
     * own and CountdownTimer to update the label, and adds a full-screen overlay. Stopping removes
     * that overlay.
     */
    public void toggleRecording(String aFileName, String aPath) {
        strFileName = aFileName;
        strPath = aPath;

        if (playerView != null) {
            recording = !recording;
            playerView.setSource(aFileName, aPath);
        }
        readRecordDuration();
        if (recording) {
            Date now = new Date(System.currentTimeMillis());
            new Thread(new RecordWaiter(this, now.getTime(), aFileName, aPath)).start();
        }
        // The ancestor four levels up must exist and be a FrameLayout, or this line throws.
        final FrameLayout parentLayout = ((FrameLayout) getParent().getParent().getParent().getParent());
        if (recording) {
            Context context = parentLayout.getContext();

            recordingLayout = new LinearLayout(context);
            recordingLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            recordingLayout.setGravity(Gravity.CENTER);
            recordingLayout.setVisibility(VISIBLE);

            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadius(10);
            gradientDrawable.setStroke(2, ContextCompat.getColor(context, R.color.white));

            final TextView recordingText = new TextView(context);
            recordingText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            recordingText.setText(getContext().getString(StringRes.msg_event_recording));
            recordingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            recordingText.setTextColor(ContextCompat.getColor(context, R.color.white));
            recordingText.setPadding(50, 50, 50, 50);
            recordingText.setBackground(gradientDrawable);
            recordingLayout.addView(recordingText);
            recordingLayout.bringToFront();
            recordingLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consumes clicks so the views underneath stay untouched
                }
            });

            // The overlay is added on the main thread, the same way its removal is posted below.
            MultiCamApplication.runOnMainThread(new Runnable() {
                public void run() {
                    parentLayout.addView(recordingLayout);
                }
            });
            new Thread(new CountdownTimer(this, recordingText)).start();
        } else {
            if (recordingLayout != null) {
                MultiCamApplication.runOnMainThread(new Runnable() {
                    public void run() {
                        parentLayout.removeView(recordingLayout);
                    }
                });
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer.purge();
                    recordTimer = null;
                    resetScreenSaver();
                }
            }
        }
    }

    /**
     * Reports the player's preparing state rather than the recording flag; isRecording returns the
     * flag.
     */
    public boolean isRecordingActive() {
        return playerView != null && playerView.isPreparing();
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public void onTogglePlay() {

    }

    @Override
    public void onBeforePlay() {

    }

    /**
     * Sets the 360 view from the camera's current fisheye mode. Video mode uses the video fisheye
     * string and photo mode the photo one; with neither, the stored vr_display_mode preference
     * decides. Finally it sets the control mode: the vr_control preference when the player
     * supports motion, touch otherwise.
     */
    public void applyDisplayMode() {
        if (playerView == null) {
            return;
        }
        int displayMode = GpsPrefs.getInt("vr_display_mode", 0);
        int angles = GpsPrefs.getInt("vr_settings", 0);
        int direction = GpsPrefs.getInt("vr_direction", 0);
        int vrControl = GpsPrefs.getInt("vr_control", 0);
        String videoFisheyeMode = camera.getVideoFisheyeMode();
        String photoFisheyeMode = camera.getPhotoFisheyeMode();
        GpsPrefs.LensMode selMode;

        if (camera.isVideoMode() && videoFisheyeMode != null) {
            if (videoFisheyeMode.equals("half_dewarp")) {
                selMode = GpsPrefs.LensMode.MODE_HALF_DEWARP;
                applyViewMode(selMode.ordinal());
            } else if (videoFisheyeMode.equals("full_dewarp")) {
                selMode = GpsPrefs.LensMode.MODE_FULL_DEWARP;
                applyViewMode(selMode.ordinal());
            } else if (videoFisheyeMode.equals("single_fisheye")) {
                // When AppConfig.skipSingleFisheyeReset is set, the single-fisheye view is left as
                // it is.
                if (!AppConfig.skipSingleFisheyeReset)
                    playerView.applyVrSettings(1);
            } else if (videoFisheyeMode.equals("fisheye_ball")) {
                playerView.setDirection(direction, GpsPrefs.LensMode.MODE_BALL.ordinal());
                playerView.setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
            } else {
                playerView.applyVrSettings(0);
            }
        } else if (camera.isPhotoMode() && photoFisheyeMode != null) {
            // Photo half dewarp sets the view directly with the stored angles, so the
            // vr_fisheyes_mode preference that applyViewMode reads has no effect here.
            if (photoFisheyeMode.equals("half_dewarp")) {
                playerView.setViewMode(direction, GpsPrefs.LensMode.MODE_HALF_DEWARP.ordinal());
                playerView.setDisplayMode(angles);
            } else if (photoFisheyeMode.equals("full_dewarp")) {
                selMode = GpsPrefs.LensMode.MODE_FULL_DEWARP;
                applyViewMode(selMode.ordinal());
            } else if (photoFisheyeMode.equals("single_fisheye")) {
                playerView.applyVrSettings(1);
            } else if (photoFisheyeMode.equals("fisheye_ball")) {
                playerView.setDirection(direction, GpsPrefs.LensMode.MODE_BALL.ordinal());
                playerView.setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
            } else {
                playerView.applyVrSettings(0);
            }
        } else {
            // Only these three lens-mode ordinals go through applyViewMode; any other stored value
            // falls back to the player's applyVrSettings(1).
            if (displayMode == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal() ||
                    displayMode == GpsPrefs.LensMode.MODE_HALF_DEWARP.ordinal() ||
                    displayMode == GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal()) {
                applyViewMode(displayMode);
            } else {
                playerView.applyVrSettings(1);
            }
        }

        // Both casts need the view's context to be an Activity.
        if (playerView.getMotionSupport()) {
            playerView.setControlMode((Activity)getContext(), vrControl);
        } else {
            playerView.setControlMode((Activity)getContext(), GpsPrefs.ControlMode.CONTROL_TOUCH.ordinal());
        }
    }

    /**
     * Applies displayMode, a LensMode ordinal, through the view style stored in vr_fisheyes_mode
     * (default 360 VR), with vr_direction as the position. Only the 360 VR branch uses the
     * vr_settings angles. The split branches set the view and then split it in two or four; the
     * ball, asteroid and panorama branches reset the display mode to the default. A value matching
     * no CameraMode branch changes nothing.
     */
    public void applyViewMode(int displayMode) {
        if (playerView == null) {
            return;
        }
        SettingItem settingItem = camera.deviceInfo.settings.get("pip_style");
        int vrFisheyesMode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        int angles = GpsPrefs.getInt("vr_settings", 0);
        int ePos = GpsPrefs.getInt("vr_direction", 0);

        if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
            playerView.applyVrSettings(1);
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
            playerView.setViewMode(ePos, displayMode);
            playerView.setDisplayMode(angles);
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            playerView.setViewMode(ePos, displayMode);
            playerView.setSplitFour();
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
            playerView.setDirection(ePos, displayMode);
            playerView.setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
            playerView.setFisheyeMode(ePos, displayMode);
            playerView.setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
            playerView.setViewMode(ePos, displayMode);
            playerView.setSplitTwo();
        } else if (vrFisheyesMode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal()) {
            playerView.setBallMode(ePos, displayMode);
            playerView.setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
        }
    }

    /**
     * Passes the coordinates to the player's IJK video parameters.
     */
    public void setPosition(int x, int y) {
        playerView.setIjkVideoParams(x, y);
    }

    @Override
    public void onHideControllerTimeout() {

    }

    @Override
    public void onPauseRequested() {

    }

    /**
     * Pushes the new mirror state, together with this camera, to the live-stream status view.
     */
    @Override
    public void onMirrorChanged(boolean isMirror) {
        liveStreamStatusView.update(camera, isMirror);
    }

    /**
     * Forwards a front-control action and distance to the player; returns false without a player.
     */
    public boolean applyFrontSettings(Activity activity, int action, int dist) {
        return playerView != null && playerView.applyControl(activity, action, dist);
    }

    public boolean handleEvent(PlaybackOption data) {
        return playerView != null && playerView.applyRenderConfig(data);
    }

    /**
     * The player reset the stream. After two counted retries this gives up, unless
     * AppConfig.alwaysRetryLive is set; otherwise it retries in 500 ms. For example, after
     * reconnect(true): a reset at count 0 retries and the retry makes the count 1; a reset at 1
     * retries and the count becomes 2; the next reset sends the give-up message.
     */
    @Override
    public void onReset() {
        if (!AppConfig.alwaysRetryLive && retryCount >= 2) {
            handler.sendEmptyMessage(1);
        } else {
            // Removing first replaces the 10 s watchdog, so only one retry stays queued.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    public boolean setVrControl(int mode) {
        return playerView != null && playerView.setControlMode((Activity)getContext(), mode);
    }

    public boolean setAsteroidView(int fov, int duration) {
        return playerView != null && playerView.setFisheyeMode(fov, duration);
    }

    /**
     * Forwards a bottom-control key and distance to the player's dewarp call; returns false
     * without a player.
     */
    public boolean applyBottomSettings(Activity activity, int keyCode, int dist) {
        return playerView != null && playerView.setDewarpMode(activity, keyCode, dist);
    }

    /**
     * The mirror state goes to the player's setMuted, the same call onPlaying makes from the
     * live_stream_mirror preference.
     */
    public boolean setMirror(boolean value) {
        return playerView != null && playerView.setMuted(value);
    }

    @Override
    public void onClosed() {

    }

    /**
     * Forwards the mode to the player's setDisplayMode; returns false without a player.
     */
    public boolean applyVrSettings(int mode) {
        return playerView != null && playerView.setDisplayMode(mode);
    }

    public boolean setBallView(int direction, int mode) {
        return playerView != null && playerView.setDirection(direction, mode);
    }

    /**
     * Forwards the drag offsets to the player's projection call; returns false without a player.
     */
    public boolean applyUpperSettings(Activity activity, int dx, int dy) {
        return playerView != null && playerView.setProjection(activity, dx, dy);
    }

    /**
     * The live stream ended: retry in 1 s. This path never gives up on its own, though the retry
     * still raises the retryCount that onReset checks.
     */
    @Override
    public void onEnded() {
        Logger.d("RemoteCameraView", "Complete");
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public boolean setNormalView(int mode) {
        return playerView != null && playerView.applyVrSettings(mode);
    }

    public boolean setPanoramaView(int value, int duration) {
        return playerView != null && playerView.setBallMode(value, duration);
    }

    /**
     * Playback started: cancels the watchdog and clears the retry count. Display mode and mirror
     * are applied only when the loading overlay was still showing, that is, on the first playing
     * call after a connect and not on repeats.
     */
    @Override
    public void onPlaying() {
        handler.removeMessages(0);
        retryCount = 0;
        if (loadingLayout.getVisibility() != GONE) {
            if (playerView != null && playerView.isShown()) {
                loadingLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.mc_loading_alpha_out));
            } else {
                loadingLayout.setAnimation(null);
            }
            loadingLayout.setVisibility(GONE);
            if (AppConfig.use360Player) {
                applyDisplayMode();
            }
            if (AppConfig.supportLiveStreamMirror) {
                // The mirror counts as on when the preference is unset.
                boolean action = GpsPrefs.getStringPref("live_stream_mirror", "on").equals("on");
                playerView.setMuted(action);
            }
        }
    }

    public boolean setVrView(int angles, int duration) {
        return playerView != null && playerView.setViewMode(angles, duration);
    }

    public boolean getMotionSupport() {
        return playerView != null && playerView.getMotionSupport();
    }

    public FNPlayerView.PlayerType getPlayerType() {
        return playerView != null ? playerView.getPlayerType() : null;
    }

    /**
     * Transport comes from the camera; it is null only when no camera is set.
     */
    public String getRtspTransport() {
        return camera != null ? camera.getTransport() : null;
    }

    @Override
    public int getVideoWidth() {
        // Width and height read 0 without a player.
        return playerView != null ? playerView.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return playerView != null ? playerView.getVideoHeight() : 0;
    }

    public String getStrFileName() {
        return strFileName;
    }

    public String getStrPath() {
        return strPath;
    }

    /**
     * Ends a recording after its length. It polls the clock each second until recordDuration plus
     * 150 ms has passed since startTime, then stops the recording on the main thread if it is
     * still on. With 10000 ms the check at 10 s is still below 10150, so the stop comes at about
     * 11 s; with recordDuration 0 it comes after about 1 s.
     */
    class RecordWaiter implements Runnable {

        final RemoteCameraView owner;
        final long             startTime;
        /**
         * The same name and path that started the recording are passed back to stop it.
         */
        final String           name;
        final String           path;

        RecordWaiter(RemoteCameraView owner, long startTime, String name, String path) {
            this.owner = owner;
            this.startTime = startTime;
            this.name = name;
            this.path = path;
        }

        @Override
        public void run() {
            Date now = new Date(System.currentTimeMillis());
            while (now.getTime() < startTime + owner.recordDuration + 150) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                now = new Date(System.currentTimeMillis());
            }
            // Skips the stop when the recording was already ended another way, because
            // toggleRecording would otherwise start a new one.
            if (owner.recording) {
                // Runs on the main thread because toggleRecording changes views; it stops the
                // recording and restarts the idle timeout.
                class StopTask implements Runnable {

                    final RecordWaiter waiter;

                    StopTask(RecordWaiter waiter) {
                        this.waiter = waiter;
                    }

                    @Override
                    public void run() {
                        RecordWaiter access = waiter;
                        access.owner.toggleRecording(access.name, access.path);
                        waiter.owner.resetScreenSaver();
                    }
                }

                MultiCamApplication.runOnMainThread(new StopTask(this));
            }
        }
    }

    /**
     * Posts one label update per second to the main thread while d counts down from recordDuration
     * in ms. The loop runs recordDuration/1000 + 2 times: for 10000 ms, count goes from 10 to -1,
     * which is twelve ticks, with d going from 10000 to -1000. Ticks with d of 0 or more show the
     * label plus d/1000, from 10 down to 0; the last tick, at -1000, leaves the text as it is.
     */
    class CountdownTimer implements Runnable {

        final RemoteCameraView owner;
        final TextView         recordingText;

        CountdownTimer(RemoteCameraView owner, TextView recordingText) {
            this.owner = owner;
            this.recordingText = recordingText;
        }

        @Override
        public void run() {
            Long d = owner.recordDuration;
            int count = ((int) owner.recordDuration) / 1000;
            while (count >= -1) {
                // Each tick carries its own d value, so later decrements on the worker thread
                // don't change it. While recordingBlinkOff is set the tick hides the label;
                // otherwise it shows the label again and updates the number.
                class CountdownTick implements Runnable {

                    final CountdownTimer timer;
                    final Long           countdown;

                    CountdownTick(CountdownTimer timer, Long countdown) {
                        this.timer = timer;
                        this.countdown = countdown;
                    }

                    public void run() {
                        boolean recording = owner.recordingBlinkOff;
                        int vis = recordingText.getVisibility();
                        if (!recording) {
                            if (vis == GONE) {
                                recordingText.setVisibility(VISIBLE);
                            }
                            if (countdown >= 0) {
                                recordingText.setText(getContext().getString(StringRes.msg_event_recording) + " " + (countdown / 1000));
                            }
                        } else if (vis == VISIBLE) {
                            recordingText.setVisibility(GONE);
                        }
                    }
                }
                MultiCamApplication.runOnMainThread(new CountdownTick(this, d));
                d = d - 1000;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count--;
            }
        }
    }

    /**
     * Full reconnect with the retry count reset; start and restoreSettings go through it.
     */
    @Override
    public void restartStream() {
        reconnect(true);
    }

    @Override
    public void start() {
        restartStream();
    }

    @Override
    public void stop() {
        stopRecordingUi();
    }

    /**
     * Stops playback and shows the loading overlay; nothing reconnects until restartStream is
     * called.
     */
    @Override
    public void stopRecordingUi() {
        startPlayer(null);
    }

    /**
     * Maps the camera's se_recsec status to ms, so "30 sec" gives 30000. A missing setting or any
     * other status leaves recordDuration unchanged, with -1 marking no match.
     */
    public void readRecordDuration() {
        SettingItem settingItem = camera.deviceInfo.settings.get("se_recsec");
        if (settingItem != null) {
            long duration = -1;
            switch (settingItem.status) {
                case "10 sec":
                    duration = 10000;
                    break;
                case "20 sec":
                    duration = 20000;
                    break;
                case "30 sec":
                    duration = 30000;
                    break;
                case "60 sec":
                    duration = 60000;
                    break;
            }
            if (duration >= 0) {
                recordDuration = duration;
            }
        }
    }

    /**
     * Maps the app_screensave status to ms: "2 min" gives 120000, and "off" gives 0, which
     * resetScreenSaver treats as disabled. A missing setting or an unknown status keeps the
     * previous delay.
     */
    public void readScreenSaveDelay() {
        SettingItem settingItem = camera.deviceInfo.settings.get("app_screensave");
        if (settingItem != null) {
            long delay = -1;
            switch (settingItem.status) {
                case "off":
                    delay = 0;
                    break;
                case "30 sec":
                    delay = 30000;
                    break;
                case "1 min":
                    delay = 60000;
                    break;
                case "2 min":
                    delay = 120000;
                    break;
                case "5 min":
                    delay = 300000;
                    break;
                case "10 min":
                    delay = 600000;
                    break;
                case "30 min":
                    delay = 1800000;
                    break;
            }
            if (delay >= 0) {
                screenSaveDelay = delay;
            }
        }
    }

    public void startSensors() {
        // A preview made without status views (the ADAS calibration's) has nothing to start.
        if (AppConfig.skipStatusMonitor || recordingStatusView == null) {
            return;
        }
        recordingStatusView.apply(camera);
    }

    /**
     * Replaces the player. It removes child 0, which setCamera and this method always fill with
     * the player, and builds a new player the same way, re-adding it at index 0 beneath the
     * overlays. It does not connect; callers follow it with restartStream.
     */
    public void rebuildPlayer() {
        removeViewAt(0);
        String transport = getRtspTransport();
        playerView = new FNPlayerView(getContext());
        playerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,  FrameLayout.LayoutParams.MATCH_PARENT));
        if (AppConfig.use360Player) {
            int fisheyeMode = resolveFisheyeMode(camera.deviceInfo.settings);
            playerView.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LIVE, fisheyeMode, transport);
        } else {
            playerView.openPlayer(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, transport);
        }
        playerView.setOnPlayerListener(this);
        addView(playerView, 0);
    }

    /**
     * Cancels the idle timeout, then on the main thread rebuilds the player, reconnects and hides
     * the restart overlay.
     */
    @Override
    public void stopTimers() {
        if (screenSaveTimer != null) {
            screenSaveTimer.cancel();
            screenSaveTimer.purge();
            screenSaveTimer = null;
        }

        class RestartTask implements Runnable {

            @Override
            public void run() {
                rebuildPlayer();
                restartStream();
                restartLayout.setVisibility(GONE);
            }
        }

        MultiCamApplication.runOnMainThread(new RestartTask());
    }

    /**
     * Shows the tap-to-restart overlay; the idle timeout calls this on the main thread.
     */
    public void showRestartButton() {
        restartLayout.setVisibility(VISIBLE);
    }

    /**
     * Shows the loading overlay in place of the "no live streaming" text.
     */
    public void showStreamLoading() {
        noLiveStreamingText.setVisibility(GONE);
        loadingLayout.setVisibility(VISIBLE);
    }

    /**
     * The camera stops its picture while it switches its settings (to record): playback stops and
     * the loading overlay shows until restoreSettings or vf_start restarts the stream.
     */
    public void switchToTempSettings() {
        startPlayer(null);
    }

    /**
     * The camera is back on its own settings: the stream starts again.
     */
    public void restoreSettings() {
        restartStream();
    }

    public void stopSensors() {
        if (recordingStatusView != null)
            recordingStatusView.stop();
    }

    /**
     * Restarts the idle timeout from its full length: re-reads the delay, cancels any pending
     * timer and, when the delay is above 0, schedules a new one. With "1 min", the stream stops
     * 60000 ms after the last reset unless another reset comes first.
     */
    @Override
    public void resetScreenSaver() {
        readScreenSaveDelay();
        if (screenSaveTimer != null) {
            screenSaveTimer.cancel();
            screenSaveTimer.purge();
            screenSaveTimer = null;
        }
        if (screenSaveDelay > 0) {

            // Runs on the Timer's own thread: it stops playback from there, then posts the restart
            // overlay to the main thread, where it covers the loading overlay.
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    stopRecordingUi();

                    class ShowRestartTask implements Runnable {
                        public void run() {
                            showRestartButton();
                        }
                    }

                    MultiCamApplication.runOnMainThread(new ShowRestartTask());
                }
            };

            // A new Timer is made for each schedule, since a cancelled Timer accepts no more
            // tasks.
            screenSaveTimer = new Timer();
            screenSaveTimer.schedule(timerTask, screenSaveDelay);
        }
    }

    /**
     * Ends an active recording first, so RecordWaiter later finds it stopped and does nothing. It
     * then stops the player asynchronously and drops it, so later forwarders return false and the
     * Handler skips retries.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (recording) {
            toggleRecording(strFileName, strPath);
        }
        if (playerView != null) {
            playerView.stopAsync();
            playerView = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Scales the no-live text to a tenth of the view width, in pixels, on each layout change: a
     * view 720 px wide gives 72 px text.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            noLiveStreamingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getWidth() / 10);
        }
    }
}
