package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zenlavik.fnmulticam.prefs.GpsPrefs;

/**
 * One player under FNPlayerView. Subclasses drive a renderer view (initView, play, the VR mode
 * codes); this class joins them to what FNPlayerView calls: it turns the renderer's Listener
 * events into PlayerCallback calls, watches the renderer's play state for pauses, and hands each
 * VR setting to a subclass method with the VR mode detected from the video size as its option.
 */
public abstract class Player {
    /** No display mode recorded by initPlayer. */
    public static final int DEFAULT_MODE = -1;
    /** vr_settings values: normal view or VR glasses. */
    public static final int DEFAULT_DISPLAY_MODE = GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal();
    public static final int OPEN_MODE_MOTION = GpsPrefs.SettingsType.SETTINGS_VR.ordinal();
    public static final int DEFAULT_ROTATION = DEFAULT_DISPLAY_MODE;
    /** What the video size says about the source: see Vr360Player.detectVrMode. */
    public static final int VR_MODE_DEFAULT = 0;
    public static final int VR_MODE_SQUARE = 1;
    public static final int VR_MODE_PANORAMA = 2;
    public static final int VR_MODE_PANORAMA_LARGE = 3;
    /** vr_direction values the display, direction and projection modes are set for. */
    public static final int DISPLAY_ALTERNATE = GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal();
    public static final int DISPLAY_NORMAL = GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal();
    /** vr_fisheyes_mode values the layout, rotation and fixed modes are set for. */
    public static final int LAYOUT_DUAL = GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal();
    public static final int LAYOUT_SINGLE = GpsPrefs.CameraMode.MODE_360_VR.ordinal();
    public static final int LAYOUT_WIDE = GpsPrefs.CameraMode.MODE_PANORAMA.ordinal();
    /** vr_display_mode values (LensMode ordinals) a camera's fisheye setting selects. */
    public static final int MODE_NORMAL = GpsPrefs.LensMode.MODE_NORMAL.ordinal();
    public static final int MODE_SINGLE_FISHEYE = GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal();
    public static final int MODE_DUAL_FISHEYE = GpsPrefs.LensMode.MODE_DUAL_FISHEYES.ordinal();
    public static final int MODE_HALF_DEWARP = GpsPrefs.LensMode.MODE_HALF_DEWARP.ordinal();
    public static final int MODE_FULL_DEWARP = GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal();
    /** The layout and display mode a single fisheye (ball) lens is shown with. */
    public static final int fisheyeMode = LAYOUT_SINGLE;
    public static final int vrSettings = DEFAULT_DISPLAY_MODE;

    public enum PlayerStatus {
        STATUS_STOP,
        STATUS_PREPARE,
        STATUS_PLAYING,
        STATUS_PAUSE
    }

    /** What FNPlayerView hears from its player, always on the main thread. */
    public interface PlayerCallback {
        void onProgress(long playerTime, long totalTime);
        void onReset();
        void onClosed();
        void onDisplayEnded();
        void onPlaying(int displayMode);
        void onPaused();
    }

    /** What a subclass hears from its renderer view. */
    public interface Listener {
        void onStart();
        void onCompletion();
        void onError();
        void onVideoSize(int vrMode);
        void onPrepared();
        void onProgress(long position, long duration);
    }

    private static final long WATCH_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerCallback callback;
    private volatile PlayerStatus status = PlayerStatus.STATUS_STOP;
    private int vrMode = VR_MODE_DEFAULT;

    public abstract View initView(Context context, Listener listener);
    public abstract void play(String url, String protocol);
    public abstract void stop();
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
    public abstract void seek(long offset);
    public abstract byte[] captureFrame();
    public abstract boolean isPlaying();
    public abstract boolean isMotionSupported();
    public abstract int getVideoWidth();
    public abstract int getVideoHeight();
    public abstract boolean setMirror(boolean mirror);
    public abstract boolean startVrMode(Activity ac);
    public abstract boolean stopVrMode(Activity ac);
    public abstract boolean setFullScreenVrMode(Activity ac);
    public abstract boolean setInteractiveMode(Activity ac, int deviceType);
    public abstract boolean setOpenMode(Activity ac, int openMode);
    public abstract boolean setVrConfig(c.a.a.a_2.e_2 config);
    public abstract boolean setLayoutMode(Activity ac, int source, int option);
    public abstract boolean setDisplayMode(Activity ac, int source, int option);
    public abstract boolean setProjectionMode(Activity ac, int source, int option);
    public abstract boolean setDirectionMode(Activity ac, int source, int option);
    public abstract boolean setScreenMode(Activity ac, int source, int option);
    public abstract boolean setFixedMode(Activity ac, int source, int option);
    public abstract boolean setRotationMode(Activity ac, int source, int option);

    public View createView(Context context, PlayerCallback callback) {
        this.callback = callback;
        return initView(context, new Listener() {
            @Override
            public void onStart() {
                playing();
            }

            @Override
            public void onPrepared() {
                playing();
            }

            @Override
            public void onVideoSize(int mode) {
                vrMode = mode;
            }

            @Override
            public void onProgress(final long position, final long duration) {
                onMain(new Runnable() {
                    public void run() {
                        if (status == PlayerStatus.STATUS_PLAYING) {
                            Player.this.callback.onProgress(position, duration);
                        }
                    }
                });
            }

            @Override
            public void onCompletion() {
                ended(PlayerStatus.STATUS_PLAYING);
            }

            @Override
            public void onError() {
                ended(PlayerStatus.STATUS_PREPARE);
            }
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void playing() {
        onMain(new Runnable() {
            public void run() {
                if (status == PlayerStatus.STATUS_PREPARE) {
                    status = PlayerStatus.STATUS_PLAYING;
                    callback.onPlaying(displayModeOf(vrMode));
                    handler.postDelayed(watcher, WATCH_MS);
                }
            }
        });
    }

    /**
     * how tells why playback ended: the stream failed (PREPARE: onReset, which a live view retries
     * on), it played to its end (PLAYING: onDisplayEnded) or it was stopped (STOP: onClosed).
     */
    private void ended(final PlayerStatus how) {
        onMain(new Runnable() {
            public void run() {
                if (status != PlayerStatus.STATUS_STOP) {
                    status = PlayerStatus.STATUS_STOP;
                    handler.removeCallbacks(watcher);
                    if (how == PlayerStatus.STATUS_PREPARE) {
                        callback.onReset();
                    } else if (how == PlayerStatus.STATUS_PLAYING) {
                        callback.onDisplayEnded();
                    } else {
                        callback.onClosed();
                    }
                }
            }
        });
    }

    /** A square source is one fisheye; a 2:1 source is the whole sphere (full dewarp). */
    private static int displayModeOf(int vrMode) {
        if (vrMode == VR_MODE_SQUARE) {
            return MODE_SINGLE_FISHEYE;
        } else if (vrMode == VR_MODE_PANORAMA || vrMode == VR_MODE_PANORAMA_LARGE) {
            return MODE_FULL_DEWARP;
        }
        return MODE_NORMAL;
    }

    /**
     * Reports a pause once the renderer stops playing with its video still open (one stopped
     * directly has no video size left and is closed); progress after a pause reports the resume.
     */
    private final Runnable watcher = new Runnable() {
        public void run() {
            boolean rendering = isPlaying();
            if (!rendering && getVideoWidth() == 0) {
                ended(PlayerStatus.STATUS_STOP);
            } else if (status == PlayerStatus.STATUS_PLAYING && !rendering) {
                status = PlayerStatus.STATUS_PAUSE;
                callback.onPaused();
            } else if (status == PlayerStatus.STATUS_PAUSE && rendering) {
                status = PlayerStatus.STATUS_PLAYING;
            }
            if (status != PlayerStatus.STATUS_STOP) {
                handler.postDelayed(this, WATCH_MS);
            }
        }
    };

    public void openSource(String path, String link) {
        status = PlayerStatus.STATUS_PREPARE;
        play(path, link);
    }

    /** Stops the renderer; a playback that had started is closed on the main thread. */
    public void stopAndWait() {
        stop();
        if (status == PlayerStatus.STATUS_PREPARE) {
            // FNPlayerView closes a stopped preparation itself.
            status = PlayerStatus.STATUS_STOP;
        } else {
            ended(PlayerStatus.STATUS_STOP);
        }
    }

    public byte[] getFrameBytes() {
        byte[] frame = captureFrame();
        return frame != null ? frame : new byte[0];
    }

    public boolean setViewMode(Activity ac, int direction, int lensMode) {
        return setDisplayMode(ac, direction, vrMode);
    }

    public boolean setDirection(Activity ac, int direction, int lensMode) {
        return setDirectionMode(ac, direction, vrMode);
    }

    public boolean setBallMode(Activity ac, int direction, int lensMode) {
        return setProjectionMode(ac, direction, vrMode);
    }
}
