package com.zenlavik.fnmulticam.stream;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the broadcasts set up in this run of the app by name, so a broadcast outlives the screen
 * that started it.
 */
public class LiveStreamManager {
    private static LiveStreamManager instance;
    private final HashMap<String, LiveStreamTag> tags = new HashMap<String, LiveStreamTag>();

    public static synchronized LiveStreamManager getInstance(Context context) {
        if (instance == null)
            instance = new LiveStreamManager();
        return instance;
    }

    public synchronized LiveStreamTag getTag(String name) {
        return tags.get(name);
    }

    public synchronized void putTag(LiveStreamTag tag) {
        tags.put(tag.name, tag);
    }

    public synchronized void removeTag(LiveStreamTag tag) {
        tags.remove(tag.name);
    }
}
