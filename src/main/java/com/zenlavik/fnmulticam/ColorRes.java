package com.zenlavik.fnmulticam;

/**
 * Colour resources, by the names the code uses.
 */
public final class ColorRes {
    public static final int black = R.color.black;
    public static final int mc_dialog_wifi_hint = R.color.mc_dialog_wifi_hint;
    public static final int transparent = R.color.transparent;
    public static final int white = R.color.white;
}
