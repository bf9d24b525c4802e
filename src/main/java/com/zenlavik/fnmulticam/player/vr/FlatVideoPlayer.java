/*
 * Wraps a VideoPlayerView so the app's generic Player interface and Android's MediaController can
 * drive ordinary, non-VR video. initView must run first: it stores the Player.Listener, builds the
 * view and hooks the internal VideoViewListener, which turns view events into listener calls. Most
 * playback, recording and query methods then forward to that view, and while the view is absent
 * they do nothing or return 0, false or null. The VR, layout and projection hooks of Player all
 * answer false, and the size event always reports VR_MODE_DEFAULT.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.MediaController;

import java.io.File;

import lib.core.player.view.video.VideoPlayerView;
import lib.core.player.view.video.VideoViewListener;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.player.Player;

public class FlatVideoPlayer extends Player implements MediaController.MediaPlayerControl {
    private VideoPlayerView videoView;
    private boolean isLive;
    /**
     * Only pauseAllowed is given a value; the two seek flags keep Java's default of false.
     */
    private boolean seekForwardAllowed, seekBackwardAllowed, pauseAllowed = true;
    /**
     * Assigned in initView and called by every forwarding callback below except onBuffering, so
     * those callbacks rely on initView having run.
     */
    private Listener listener;

    /**
     * onError and onPrepared are re-posted through MultiCamApplication.runOnMainThread, while
     * progress, size, completion and start reach the listener on whatever thread the view calls
     * from.
     */
    private VideoViewListener videoListener = new VideoViewListener() {
        @Override
        public void onProgress(VideoPlayerView view, long currentPosition, long duration) {
            listener.onProgress(currentPosition, duration);
        }

        @Override
        public void onVideoSizeChanged(VideoPlayerView mp) {
            // Flat playback does no aspect-ratio VR detection, so every size change carries the
            // default mode.
            listener.onVideoSize(Player.VR_MODE_DEFAULT);
        }

        @Override
        public void onError(VideoPlayerView mp) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onError();
                }
            });
        }

        @Override
        public void onPrepared(VideoPlayerView mp) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onPrepared();
                }
            });
        }

        @Override
        public void onCompletion(VideoPlayerView mp) {
            listener.onCompletion();
        }

        // Buffering state is not passed on, so the listener gets no buffering events from this
        // player.
        @Override
        public void onBuffering(VideoPlayerView view, boolean buffering, float value) {
        }

        @Override
        public void onStart(VideoPlayerView view) {
            listener.onStart();
        }
    };

    /**
     * The context is not kept; isLive is read later by initView to build the view and choose
     * decoding.
     */
    public FlatVideoPlayer(Context context, boolean islive) {
        super();
        this.isLive = islive;
    }

    @Override
    public View initView(Context context, Listener listener) {
        this.listener = listener;
        videoView = new VideoPlayerView(context, isLive);
        videoView.setOnFNVideoViewListener(videoListener);
        // Hardware decoding needs the AppConfig switch, API level 16 (Jelly Bean) or higher and a
        // non-live source; a live stream never gets setHardwareDecoding(true).
        if (AppConfig.HARDWARE_DECODING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isLive) {
            videoView.setHardwareDecoding(true);
        }
        return videoView;
    }

    public void setProtocol(String protocol) {
        if (videoView != null) {
            // "tcp" maps to RTSP mode 1 and any other string to 0; before initView has built the
            // view the call is dropped.
            int mode = protocol.equals("tcp") ? 1 : 0;
            videoView.setRtspMode(mode);
        }
    }

    @Override
    public void play(String url, String protocol) {
        final String strUrl = url;
        final String strProtocol = protocol;
        if (videoView != null) {
            // Posting to the view's message queue runs the mode change and open on the UI thread
            // after already queued work. The RTSP mode is set first so it applies to this open,
            // and a null protocol counts as non-tcp.
            videoView.post(new Runnable() {
                public void run() {
                    videoView.setRtspMode((strProtocol != null && strProtocol.equals("tcp")) ? 1 : 0);
                    videoView.open(strUrl);
                }
            });
        }
    }

    /**
     * Size the live stream is decoded and recorded at.
     */
    public void setVideoParams(int width, int height) {
        if (videoView != null) {
            videoView.setVideoSize(width, height);
        }
    }

    /**
     * Starts recording the stream into path + name + ".mp4", or stops the running recording.
     */
    public void setSource(String name, String path) {
        if (videoView != null) {
            // For example name "cam1" and path "/sdcard/rec" give the file /sdcard/rec/cam1.mp4.
            videoView.toggleRecord(new File(path, name + ".mp4"));
        }
    }

    public void openWithOption(String path, String option) {
        if (videoView != null) {
            videoView.openWithOption(path, option);
        }
    }

    @Override
    public void stop() {
        if (videoView != null) {
            videoView.stop();
        }
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public byte[] captureFrame() {
        // Returns null when there is no view; otherwise whatever bytes the view's capture yields.
        if (videoView != null) {
            return videoView.captureFrame();
        }
        return null;
    }

    @Override
    public void resume() {
        if (videoView != null) {
            videoView.resume();
        }
    }

    public void setStartPoint(int startX, int startY) {
        videoView.setStartPoint(startX, startY);
    }

    @Override
    public void destroy() {
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * seek(long) for Player and seekTo(int) for MediaPlayerControl both end in the view's seekTo.
     */
    @Override
    public void seek(long offset) {
        if (videoView != null) {
            videoView.seekTo(offset);
        }
    }

    @Override
    public boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaying();
        }
        return false;
    }

    @Override
    public boolean isMotionSupported() {
        return false;
    }

    @Override
    public boolean setMirror(boolean mirror) {
        if (videoView != null) {
            videoView.setMirror(mirror);
            return true;
        }
        return false;
    }

    /**
     * The VR-specific Player hooks from here through setRotationMode all return false, telling
     * callers the request was not applied.
     */
    @Override
    public boolean startVrMode(Activity ac) {
        return false;
    }

    @Override
    public boolean stopVrMode(Activity ac) {
        return false;
    }

    @Override
    public boolean setInteractiveMode(Activity ac, int deviceType) {
        return false;
    }

    @Override
    public boolean setOpenMode(Activity ac, int openMode) {
        return false;
    }

    @Override
    public boolean setVrConfig(c.a.a.a_2.e_2 config) {
        return false;
    }

    @Override
    public boolean setFullScreenVrMode(Activity ac) {
        return false;
    }

    @Override
    public boolean setLayoutMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setDisplayMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setProjectionMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setDirectionMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setScreenMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setFixedMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public boolean setRotationMode(Activity ac, int source, int option) {
        return false;
    }

    @Override
    public int getVideoHeight() {
        if (videoView != null) {
            return videoView.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (videoView != null) {
            return videoView.getVideoWidth();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (videoView != null) {
            videoView.seekTo(msec);
        }
    }

    @Override
    public void start() {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * A MediaController reads these three answers to decide which controls to offer; with the
     * field values above it allows pause but neither seek direction.
     */
    @Override
    public boolean canPause() {
        return pauseAllowed;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackwardAllowed;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardAllowed;
    }

    @Override
    public int getBufferPercentage() {
        if (videoView != null) {
            return videoView.getBufferPercentage();
        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (videoView != null) {
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session is exposed; 0 is returned unconditionally.
        return 0;
    }
}
