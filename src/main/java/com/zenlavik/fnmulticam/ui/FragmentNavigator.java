package com.zenlavik.fnmulticam.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;

import lib.fncam.client.DownloadError;

/**
 * Moves between screens inside MainActivity's container and hands the app's broadcasts to the
 * screen that shows. Screens call it from any thread; the work is done on the main thread.
 *
 * The screens form a stack: show puts a screen on top, and going back removes the top one. A
 * screen of a class already in the stack replaces that one and the screens above it, so a return
 * to the connection or live screen never stacks a second one.
 */
public class FragmentNavigator {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ArrayList<Fragment> stack = new ArrayList<Fragment>();
    private static MainActivity host;

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            mainHandler.post(r);
    }

    /** Shows fragment on top of the current screen, with the opening animation when animate. */
    public static void show(final Fragment fragment, final boolean animate) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.instance;
                if (activity == null || activity.isFinishing())
                    return;
                FragmentManager fm = activity.getFragmentManager();
                synchronized (stack) {
                    if (host != activity) {
                        // a new activity starts with no screens
                        stack.clear();
                        host = activity;
                    }
                    int index = -1;
                    for (int i = 0; i < stack.size() && index < 0; i++) {
                        if (stack.get(i).getClass() == fragment.getClass())
                            index = i;
                    }
                    // A screen of the same class and those above it go; the first screen stays
                    // until the new one takes its place.
                    while (index >= 0 && stack.size() > Math.max(index, 1)) {
                        fm.popBackStackImmediate();
                        stack.remove(stack.size() - 1);
                    }
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(animate ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_NONE);
                    transaction.replace(ResourceIds.fl_main, fragment);
                    if (index == 0)
                        stack.clear();
                    else if (!stack.isEmpty())
                        transaction.addToBackStack(null);
                    stack.add(fragment);
                    transaction.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }
            }
        });
    }

    /** Goes back one screen; from the first screen it leaves the app. */
    public static void popBackStack() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = MainActivity.instance;
                if (activity == null)
                    return;
                synchronized (stack) {
                    if (host == activity && stack.size() > 1) {
                        activity.getFragmentManager().popBackStackImmediate();
                        stack.remove(stack.size() - 1);
                        return;
                    }
                    stack.clear();
                }
                activity.finish();
            }
        });
    }

    /** Whether the screen that shows is of the given class. */
    public static boolean isShowing(Class<?> cls) {
        BaseFragment fragment = getCurrent();
        return fragment != null && cls.isInstance(fragment);
    }

    /** The screen that shows, or null. */
    public static BaseFragment getCurrent() {
        synchronized (stack) {
            if (stack.isEmpty() || host != MainActivity.instance)
                return null;
            Fragment top = stack.get(stack.size() - 1);
            return top instanceof BaseFragment ? (BaseFragment) top : null;
        }
    }

    /** A camera event: the screen that shows gets onCameraEvent. */
    public static void notifyEvent(final int event, final Object data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onCameraEvent(event, data);
            }
        });
    }

    /** A setting changed: the screen that shows gets onSettingsChanged. */
    public static void notifySettingChanged(SettingItem item) {
        notifySettingsChanged(item);
    }

    /** Settings changed: the screen that shows gets onSettingsChanged with them. */
    public static void notifySettingsChanged(final SettingItem... items) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onSettingsChanged(items);
            }
        });
    }

    /** All settings were read again: onSettingsChanged with no items. */
    public static void notifySettingsReloaded() {
        notifySettingsChanged();
    }

    /** The connected cameras changed: the screen that shows gets onCameraListChanged. */
    public static void notifyCameraListChanged(final ArrayList<CameraDevice> cameras) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onCameraListChanged(cameras);
            }
        });
    }

    /** A new file's thumbnail is ready: onMediaAdded. */
    public static void notifyThumbnailReady(final MediaFile file) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onMediaAdded(file);
            }
        });
    }

    /** A file was saved to the gallery: onFileUpdated. */
    public static void notifyFileSaved(final MediaFile file) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onFileUpdated(file);
            }
        });
    }

    /** Download progress or end: onDownloadProgress. */
    public static void notifyTransfer(final MediaFile file, final long downloadedSize, final long totalSize, final DownloadError error) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onDownloadProgress(file, downloadedSize, totalSize, error);
            }
        });
    }

    /** Files were deleted: the screen that shows gets onFilesDeleted. */
    public static void notifyFilesDeleted(final ArrayList<MediaFile> successList, final ArrayList<MediaFile> failList) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onFilesDeleted(successList, failList);
            }
        });
    }

    /** A file was read again: onFileRefreshed. */
    public static void notifyFileRefreshed(final MediaFile file) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BaseFragment fragment = getCurrent();
                if (fragment != null && fragment.isAdded())
                    fragment.onFileRefreshed(file);
            }
        });
    }
}
