/*
 * Maps any requested length onto one of the platform's two toast durations. When the length is a
 * millisecond count, it also schedules a cancel on the main thread once that time has passed.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast whose length is Toast.LENGTH_SHORT, Toast.LENGTH_LONG or a time in milliseconds, after
 * which it is taken away.
 */
public class Toast2 {
    private final Toast toast;
    private final int length;

    private Toast2(Toast toast, int length) {
        this.toast = toast;
        this.length = length;
    }

    public static Toast2 makeText(Context context, String text, int length) {
        // Toast.LENGTH_LONG (1) and lengths above 2000 ms choose the long toast; other values
        // choose the short one. For example, 3000 gives a long toast that show() cancels after
        // 3000 ms.
        int duration = length == Toast.LENGTH_LONG || length > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        return new Toast2(Toast.makeText(context, text, duration), length);
    }

    public void show() {
        toast.show();
        // LENGTH_SHORT is 0 and LENGTH_LONG is 1, so only lengths above 1 are taken as
        // milliseconds and get a timed cancel.
        if (length > Toast.LENGTH_LONG) {
            // Posted to the main looper, so the cancel runs on the UI thread even when show() is
            // called from another thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, length);
        }
    }
}
