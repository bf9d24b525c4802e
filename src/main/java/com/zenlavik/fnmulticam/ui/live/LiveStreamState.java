package com.zenlavik.fnmulticam.ui.live;

/**
 * Live-stream set-up state shared by the settings steps.
 */
public class LiveStreamState {
    /** A set-up step asked the user to connect the phone for the stream. */
    public static boolean connectionPending;
}
