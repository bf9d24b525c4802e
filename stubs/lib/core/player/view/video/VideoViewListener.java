package lib.core.player.view.video;

/**
 * Stands in for the callback interface of the outside flat video renderer (VideoPlayerView).
 */
public interface VideoViewListener {
    void onProgress(VideoPlayerView view, long currentPosition, long duration);

    void onVideoSizeChanged(VideoPlayerView view);

    void onError(VideoPlayerView view);

    void onPrepared(VideoPlayerView view);

    void onCompletion(VideoPlayerView view);

    void onBuffering(VideoPlayerView view, boolean buffering, float percent);

    void onStart(VideoPlayerView view);
}
