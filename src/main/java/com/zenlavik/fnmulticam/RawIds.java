package com.zenlavik.fnmulticam;

/**
 * Raw resources (sounds), by the names the code uses.
 */
public final class RawIds {
    public static final int mc_rec_start = R.raw.mc_rec_start;
    public static final int mc_rec_stop = R.raw.mc_rec_stop;
    public static final int mc_shutter = R.raw.mc_shutter;
}
