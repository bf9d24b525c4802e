package lib.stream.publisher.core.listener;

/**
 * Stand-in for the RTMP publisher library's stream listener, which no registry serves. The app
 * never starts an RTMP publisher from a camera device (RemoteCameraHandler.startLiveStream answers
 * false), so nothing is called on it.
 */
public interface StreamListener {
}
