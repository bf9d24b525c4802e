package app.camera.control;

import android.content.Context;

/**
 * Sessions may open only once the SDK has been initialised with the application context.
 */
public class SessionGuard {
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAllowed() {
        return context != null;
    }
}
