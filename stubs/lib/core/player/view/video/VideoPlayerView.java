package lib.core.player.view.video;

import android.content.Context;
import android.widget.FrameLayout;

import lib.core.player.view.StandInPlayback;

import java.io.File;

/**
 * Stands in for the outside flat video renderer (an ffmpeg-based video view). It draws nothing;
 * StandInPlayback opens the source and reports size, prepared, started, progress and completion
 * to the VideoViewListener, and captureFrame returns the frame bytes it holds.
 */
public class VideoPlayerView extends FrameLayout implements StandInPlayback.Events {
    private final StandInPlayback playback;
    private VideoViewListener listener;

    public VideoPlayerView(Context context, boolean live) {
        super(context);
        playback = new StandInPlayback(this, 1280, 720);
    }

    public void setOnFNVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    /** Decoder choices have no effect on a renderer that decodes nothing. */
    public void setHardwareDecoding(boolean enable) {
    }

    public void setRtspMode(int mode) {
    }

    public void open(String path) {
        playback.open(path);
    }

    public void openWithOption(String path, String option) {
        playback.open(path);
    }

    /** Sets the size a stream is decoded and recorded at. */
    public void setVideoSize(int width, int height) {
        playback.setSize(width, height);
    }

    /** Starts recording the stream into file, or stops the running recording. */
    public boolean toggleRecord(File file) {
        return playback.toggleRecord(file);
    }

    public void start() {
        playback.start();
    }

    public void resume() {
        playback.start();
    }

    public void pause() {
        playback.pause();
    }

    public void stop() {
        playback.stop();
    }

    public void release() {
        playback.stop();
    }

    public void seekTo(long millis) {
        playback.seekTo(millis);
    }

    public boolean isPlaying() {
        return playback.isPlaying();
    }

    public byte[] captureFrame() {
        return playback.getFrame();
    }

    public void setStartPoint(int x, int y) {
        scrollTo(x, y);
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    public int getVideoWidth() {
        return playback.getWidth();
    }

    public int getVideoHeight() {
        return playback.getHeight();
    }

    public int getBufferPercentage() {
        return playback.isPrepared() ? 100 : 0;
    }

    public int getCurrentPosition() {
        return (int) playback.getPosition();
    }

    public int getDuration() {
        return (int) playback.getDuration();
    }

    @Override
    public void onSize() {
        if (listener != null) listener.onVideoSizeChanged(this);
    }

    @Override
    public void onPrepared() {
        if (listener != null) listener.onPrepared(this);
    }

    @Override
    public void onStart() {
        if (listener != null) listener.onStart(this);
    }

    @Override
    public void onProgress(long position, long duration) {
        if (listener != null) listener.onProgress(this, position, duration);
    }

    @Override
    public void onCompletion() {
        if (listener != null) listener.onCompletion(this);
    }

    @Override
    public void onError() {
        if (listener != null) listener.onError(this);
    }
}
