package com.zenlavik.fnmulticam.player.local;

import com.zenlavik.fnmulticam.player.vr.FlatVideoPlayer;

/**
 * Player for a file on the phone: a flat, non-live player that opens the file by its path.
 */
public class LocalPlayer extends FlatVideoPlayer {
    public LocalPlayer() {
        super(null, false);
    }
}
