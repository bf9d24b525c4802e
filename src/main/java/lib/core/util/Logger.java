/*
 * Sends every debug message to android.util.Log.d, whichever of d, debug or log is called, and
 * logs nothing while the shared static enabled flag is false.
 */
package lib.core.util;

import android.util.Log;

/**
 * The app's log: one switch for every tag.
 */
public class Logger {
    public static boolean enabled = true;

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }
}
