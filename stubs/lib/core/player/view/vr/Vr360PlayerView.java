package lib.core.player.view.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.FrameLayout;

import c.a.a.a_2.e_2;
import lib.core.player.view.StandInPlayback;

/**
 * Stands in for the outside 360 video renderer (a GL sphere view with its VR library). It draws
 * nothing; StandInPlayback opens the source and reports size, prepared, started, progress and
 * completion to the Vr360PlayerListener. getVRLibrary() keeps the display, interactive and
 * projection codes and the config it is handed, as the library would before rendering them.
 */
public class Vr360PlayerView extends FrameLayout implements StandInPlayback.Events {
    private final StandInPlayback playback;
    private Vr360PlayerListener listener;
    private final VRLibrary library = new VRLibrary();

    public Vr360PlayerView(Context context, int transport) {
        this(context, transport, null);
    }

    public Vr360PlayerView(Context context, int transport, String pushUrl) {
        super(context);
        playback = new StandInPlayback(this, 1920, 960);
    }

    /** The codes the player hands to the VR library; the last of each kind is the one in force. */
    public static class VRLibrary {
        public int displayMode, interactiveMode, projectionMode;
        public e_2 config;

        public void a(Activity activity, int mode) {
            displayMode = mode;
        }

        public void b(Activity activity, int mode) {
            interactiveMode = mode;
        }

        public void c(Activity activity, int mode) {
            projectionMode = mode;
        }

        public void a(e_2 config) {
            this.config = config;
        }
    }

    public VRLibrary getVRLibrary() {
        return library;
    }

    public void setOnFN360PlayerListener(Vr360PlayerListener listener) {
        this.listener = listener;
    }

    /** Decoder choices (and the push url of the constructor) mean nothing to a renderer that
     * decodes nothing. */
    public void setLiveDecoding(boolean live) {
    }

    public void setHardwareDecoding(boolean enable) {
    }

    public void play(Uri uri) {
        playback.open(uri.toString());
    }

    public void start() {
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

    public int getVideoWidth() {
        return playback.getWidth();
    }

    public int getVideoHeight() {
        return playback.getHeight();
    }

    /** Fills bitmap with the frame held (a plain frame); false before a source is prepared. */
    public boolean getFrame(Bitmap bitmap) {
        if (!playback.isPrepared()) {
            return false;
        }
        bitmap.eraseColor(Color.BLACK);
        return true;
    }

    /** Motion control needs a gyroscope on the phone. */
    public boolean getMotionSupport() {
        SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /** Layout of a GL surface that is not drawn: nothing to change. */
    public void setPortraitFullScreen(boolean full) {
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    @Override
    public void onSize() {
        if (listener != null) listener.onVideoSizeChanged();
    }

    @Override
    public void onPrepared() {
        if (listener != null) listener.onPrepared();
    }

    @Override
    public void onStart() {
        if (listener != null) listener.onStart();
    }

    @Override
    public void onProgress(long position, long duration) {
        if (listener != null) listener.onProgress(position, duration);
    }

    @Override
    public void onCompletion() {
        if (listener != null) listener.onCompletion();
    }

    @Override
    public void onError() {
        if (listener != null) listener.onError();
    }
}
