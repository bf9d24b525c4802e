package com.zenlavik.fnmulticam.util;

import java.util.Locale;

/**
 * Formats a duration in seconds as H:MM:SS, or MM:SS under an hour.
 */
public class TimeFormatter {
    public static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
