package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a text (such as a download link) to the apps that can share it.
 */
public class ShareUtils {
    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
