package com.zenlavik.fnmulticam.stream;

/**
 * One live broadcast set up by the user: the platform, the account it goes to and the RTMP address
 * the camera pushes to. The camera does the streaming; the tag keeps the broadcast's state and
 * tells the live screen when it changes.
 */
public class LiveStreamTag {

    public enum LiveStreamType {
        YOUTUBE_LIVE, FACEBOOK_LIVE
    }

    public enum State {
        READY, STREAMING, STOPPED
    }

    public interface StateListener {
        void onStateChanged(LiveStreamTag stream);

        void onStatusMessage(LiveStreamTag stream, String message);

        void onWarning(LiveStreamTag stream, String message);

        void onError(LiveStreamTag stream, String message);
    }

    public interface ActionCallback {
        void onStopSuccess(LiveStreamTag stream);

        void onStopMessage(LiveStreamTag stream, String message);

        void onProcessing(LiveStreamTag stream);

        void onBroadcastDeleted(LiveStreamTag stream, String message);

        void onCompleted(LiveStreamTag stream);

        void onStopFailed(LiveStreamTag stream, String error);

        void onUpdate(LiveStreamTag stream, String message);
    }

    /** Where the broadcast goes: its id on the platform and the RTMP address with the key. */
    public static class Info {
        private final String broadcastId;
        private final String rtmpLink;

        public Info(String broadcastId, String rtmpLink) {
            this.broadcastId = broadcastId;
            this.rtmpLink = rtmpLink;
        }

        public String getBroadcastId() {
            return broadcastId;
        }

        public String getRtmpLink() {
            return rtmpLink;
        }
    }

    /** The user's channel on the platform and its stream key. */
    public static class Account {
        private final String channelId;
        private final String streamKey;

        public Account(String channelId, String streamKey) {
            this.channelId = channelId;
            this.streamKey = streamKey;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getStreamKey() {
            return streamKey;
        }
    }

    final String name;
    private final LiveStreamType type;
    private final Account account;
    private Info info;
    private State state = State.READY;
    private StateListener stateListener;

    public LiveStreamTag(String name, LiveStreamType type, Account account, Info info) {
        this.name = name;
        this.type = type;
        this.account = account;
        this.info = info;
    }

    public LiveStreamType getType() {
        return type;
    }

    public Account getAccount() {
        return account;
    }

    public Info getInfo() {
        return info;
    }

    public State getState() {
        return state;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private void setState(State newState) {
        state = newState;
        if (stateListener != null)
            stateListener.onStateChanged(this);
    }

    /** The broadcast goes live with the given address. */
    public void start(Info info) {
        this.info = info;
        setState(State.STREAMING);
    }

    /** Ends the broadcast; the callback hears the progress and the result. */
    public void stopBroadcast(ActionCallback callback) {
        callback.onProcessing(this);
        setState(State.STOPPED);
        callback.onStopSuccess(this);
    }
}
