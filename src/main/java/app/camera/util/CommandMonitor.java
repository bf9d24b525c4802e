/*
 * Declares the callbacks for watching sent commands, failed sends and received data, with one
 * ready listener, LOG, that writes each to the log under the tag "CommandMonitor".
 */
package app.camera.util;

import lib.core.util.Logger;

/**
 * Watches the command traffic of a camera link.
 */
public class CommandMonitor {

    public interface EventListener {
        void onSend(String data);

        void onSendFailed();

        void onReceive(String data, boolean complete);
    }

    /**
     * Writes the traffic to the log.
     */
    public static final EventListener LOG = new EventListener() {
        @Override
        public void onSend(String data) {
            Logger.log("CommandMonitor", "send: " + data);
        }

        @Override
        public void onSendFailed() {
            Logger.log("CommandMonitor", "send failed");
        }

        @Override
        public void onReceive(String data, boolean complete) {
            // The complete flag is not written, so partial and whole received pieces log the same
            // way.
            Logger.log("CommandMonitor", "receive: " + data);
        }
    };
}
