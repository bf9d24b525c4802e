package lib.core.player.view.vr;

/**
 * Stands in for the callback interface of the outside 360 video renderer (Vr360PlayerView).
 */
public interface Vr360PlayerListener {
    void onStart();

    void onCompletion();

    void onError();

    void onVideoSizeChanged();

    void onPrepared();

    void onBuffering(boolean buffering, float percent);

    void onProgress(long currentPosition, long duration);
}
