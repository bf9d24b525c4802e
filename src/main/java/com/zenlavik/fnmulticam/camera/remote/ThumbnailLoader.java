/*
 * Fetches thumbnails for camera files one at a time across every loader instance. enqueue adds a
 * task to a static shared queue, and processNext claims at most one idle task through nextPending.
 * It runs that task on a new thread, which resolves the file URL through the SDK client, builds
 * the thumbnail with BitmapLoader and reports through notifyResult. When a task finishes it is
 * removed, the active count drops and processNext runs again, so the queue drains as a chain.
 * Every queue and counter change locks on ThumbnailLoader.class.
 */
package com.zenlavik.fnmulticam.camera.remote;

import android.graphics.Bitmap;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.util.BitmapLoader;
import com.zenlavik.fnmulticam.util.BitmapLoader.Thumbnail;
import com.zenlavik.fnmulticam.media.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.fncam.client.SdkInitializer;

public class ThumbnailLoader {
    /**
     * Shared by all instances; each task records its owner, so enqueue and cancel act only on
     * their own loader's tasks.
     */
    private static final ArrayList<ThumbnailLoader.ThumbnailTask> pendingQueue = new ArrayList();
    /**
     * Number of tasks currently running; nextPending keeps it at most 1.
     */
    private static int activeCount = 0;
    private ThumbnailLoader.ThumbnailCallback callback;
    private SdkInitializer client;

    public ThumbnailLoader(SdkInitializer sdkClient) {
        this.client = sdkClient;
    }

    /**
     * Hands the outcome to MultiCamApplication.runOnMainThread; if no callback is set when it
     * runs, the result is dropped.
     */
    private void notifyResult(final ThumbnailLoader.ThumbnailTask task, final Thumbnail thumbnail) {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(ThumbnailLoader.this.callback != null) {
                    HashMap info;
                    ThumbnailLoader.ThumbnailCallback target;
                    boolean success;
                    Object key;
                    File file;
                    String tag;
                    long size;
                    long fileLength;
                    // On success, info holds a duration for video tags and the thumbnail's width
                    // and height, while size and fileLength both come from the local file's
                    // length.
                    if(thumbnail != null) {
                        info = new HashMap();
                        if(MediaFile.getMediaType(task.tag) == MediaFile.MediaType.TYPE_VIDEO) {
                            info.put("duration", String.valueOf(thumbnail.duration));
                        }

                        info.put("resolution", thumbnail.width + "" + thumbnail.height);
                        target = ThumbnailLoader.this.callback;
                        success = true;
                        ThumbnailLoader.ThumbnailTask current = task;
                        key = current.key;
                        file = current.file;
                        tag = current.tag;
                        size = file.length();
                        fileLength = task.file.length();
                    } else {
                        // On failure the callback gets size 0, fileLength -1 and an empty info
                        // map.
                        target = ThumbnailLoader.this.callback;
                        success = false;
                        ThumbnailLoader.ThumbnailTask current = task;
                        key = current.key;
                        file = current.file;
                        tag = current.tag;
                        size = 0L;
                        fileLength = -1L;
                        info = new HashMap();
                    }

                    target.onThumbnail(success, key, file, tag, size, fileLength, info);
                }

            }
        });
    }

    /**
     * Hands out the first task not already busy, and only while nothing is running; marking it
     * busy and counting it under the class lock stops a second thread from claiming it.
     */
    private static synchronized ThumbnailLoader.ThumbnailTask nextPending() {
        if(activeCount < 1 && pendingQueue.size() > 0) {
            for(int index = 0; index < pendingQueue.size(); ++index) {
                ThumbnailLoader.ThumbnailTask task = pendingQueue.get(index);
                if(!task.busy) {
                    ++activeCount;
                    task.busy = true;
                    return task;
                }
            }
        }

        return null;
    }

    private void processNext() {
        final ThumbnailLoader.ThumbnailTask task = nextPending();
        if(task != null) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Looks up the file's URL by tag; a non-zero errorCode reports a null
                    // thumbnail.
                    HashMap response = ThumbnailLoader.this.client.getFileUrl(task.tag, (String)null);
                    if(response.get("errorCode").equals(Integer.valueOf(0))) {
                        Thumbnail thumbnail = BitmapLoader.createThumbnail(task.file, response.get("param").toString(), task.timeMs, task.width, task.height, task.format, task.quality);
                        ThumbnailLoader.this.notifyResult(task, thumbnail);
                    } else {
                        ThumbnailLoader.this.notifyResult(task, (Thumbnail)null);
                    }

                    // Cleanup runs after notifyResult has posted and must come before processNext,
                    // so the active count is back below 1 for the next claim.
                    synchronized(ThumbnailLoader.class) {
                        task.busy = false;
                        ThumbnailLoader.pendingQueue.remove(task);
                        --ThumbnailLoader.activeCount;
                    }
                    ThumbnailLoader.this.processNext();
                }
            })).start();
        }

    }

    /**
     * True while a fetch is running.
     */
    public static boolean isBusy() {
        return activeCount > 0;
    }

    public void setCallback(ThumbnailLoader.ThumbnailCallback listener) {
        this.callback = listener;
    }

    /**
     * Ignores the request when this loader already has a queued or running task with the same tag;
     * otherwise it queues the task and tries to start it at once.
     */
    public void enqueue(Object key, File file, String tag, long timeMs, int width, int height, Bitmap.CompressFormat format, int quality) {
        synchronized(ThumbnailLoader.class) {
            int index = 0;

            while(true) {
                if(index < pendingQueue.size()) {
                    ThumbnailLoader.ThumbnailTask existing = pendingQueue.get(index);
                    if(existing.owner != this || !existing.tag.equals(tag)) {
                        ++index;
                        continue;
                    }
                } else {
                    ThumbnailLoader.ThumbnailTask task = new ThumbnailLoader.ThumbnailTask(this, key, file, tag, timeMs, width, height, format, quality);
                    pendingQueue.add(task);
                    // Does nothing if another task is running; that task's final processNext will
                    // pick this one up.
                    this.processNext();
                }

                return;
            }
        }
    }

    /**
     * Removes this loader's tasks that are not running: a null tag drops all of them, otherwise
     * only the first with that tag. Running tasks are left to finish and still report.
     */
    public void cancel(String tag) {
        synchronized(ThumbnailLoader.class) {
            int index = 0;

            while(true) {
                while(index < pendingQueue.size()) {
                    ThumbnailLoader.ThumbnailTask task = pendingQueue.get(index);
                    if(task.owner == this && !task.busy) {
                        if(tag == null) {
                            pendingQueue.remove(index);
                            // Stepping back cancels the increment below, so the element that
                            // shifted into this index is checked next.
                            --index;
                        } else if(tag.equals(task.tag)) {
                            pendingQueue.remove(index);
                            break;
                        }
                    }

                    ++index;
                }

                return;
            }
        }
    }

    /**
     * One queued request; busy is set while a thread works on it, so it is neither claimed twice
     * nor removed by cancel.
     */
    private class ThumbnailTask {
        public Bitmap.CompressFormat format;
        public File file;
        public int height;
        public Object key;
        public ThumbnailLoader owner;
        public int quality;
        public String tag;
        public long timeMs;
        public int width;
        public boolean busy;

        public ThumbnailTask(ThumbnailLoader owner, Object key, File file, String tag, long timeMs, int width, int height, Bitmap.CompressFormat format, int quality) {
            this.busy = false;
            this.owner = owner;
            this.key = key;
            this.file = file;
            this.tag = tag;
            this.timeMs = timeMs;
            this.width = width;
            this.height = height;
            this.format = format;
            this.quality = quality;
        }
    }

    /**
     * Receives each result through runOnMainThread; key, file and tag are the ones passed to
     * enqueue.
     */
    public interface ThumbnailCallback {
        void onThumbnail(boolean success, Object key, File file, String tag, long size, long fileLength, HashMap info);
    }
}
