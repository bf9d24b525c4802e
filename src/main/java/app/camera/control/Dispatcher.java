package app.camera.control;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work later on the main thread.
 */
class Dispatcher {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
