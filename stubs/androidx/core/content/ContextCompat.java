/*
 * Stand-in for androidx.core.content.ContextCompat, which no registry here serves: the one
 * member the app calls, reading a colour from the context's resources.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
