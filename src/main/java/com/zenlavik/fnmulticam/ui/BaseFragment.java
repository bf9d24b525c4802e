package com.zenlavik.fnmulticam.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

import lib.fncam.client.DownloadError;

/**
 * Base of every screen. FragmentNavigator hands on the app's broadcasts to the hooks below.
 */
public class BaseFragment extends Fragment {

    /** The hosting activity; throws once detached. */
    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    /** The hosting activity as a context; throws once detached. */
    public final Context requireContext() {
        return requireActivity();
    }

    /** Runs r on the main thread (at once when called there); nothing once detached. */
    public void runOnUiThread(Runnable r) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(r);
    }

    /** The title bar of the hosting activity. */
    public FNActionBar getFNActionBar() {
        return (FNActionBar) getActivity().findViewById(ResourceIds.ui_actionbar);
    }

    /** Back was pressed while this screen shows: by default it goes back one screen. */
    public void onBackPressed() {
        FragmentNavigator.popBackStack();
    }

    /** A camera event (notifyEvent) with its data. */
    public void onCameraEvent(int event, Object data) {
    }

    /** Settings changed (notifySettingChanged/notifySettingsChanged); none given: all reloaded. */
    public void onSettingsChanged(SettingItem... items) {
    }

    /** The connected cameras changed (notifyCameraListChanged). */
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
    }

    /** A new file's thumbnail is ready (notifyThumbnailReady). */
    public void onMediaAdded(MediaFile file) {
    }

    /** A file was saved to the gallery (notifyFileSaved). */
    public void onFileUpdated(MediaFile file) {
    }

    /** Progress or end of a file download (notifyTransfer). */
    public void onDownloadProgress(MediaFile file, long downloadedSize, long totalSize, DownloadError error) {
    }

    /** The screen has no files left to show: by default it goes back one screen. */
    public void onNoFiles() {
        FragmentNavigator.popBackStack();
    }

    /** Files were deleted (notifyFilesDeleted): those deleted and those that could not be. */
    public void onFilesDeleted(ArrayList<MediaFile> successList, ArrayList<MediaFile> failList) {
    }

    /** A file's info or GPS route was read again (notifyFileRefreshed). */
    public void onFileRefreshed(MediaFile file) {
    }
}
