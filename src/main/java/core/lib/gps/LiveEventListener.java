package core.lib.gps;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;

import core.shared.media.gps.GpsData;

/**
 * What a live screen hears: the phone's position from MapController, the mode picked in the quick
 * settings, and the camera broadcasts FragmentNavigator hands to the screen that shows.
 */
public interface LiveEventListener {
    void onLocationChanged(double latitude, double longitude, GpsData data);

    void onCameraEvent(int event, Object data);

    void onModeSelected(CameraDevice.CameraMode mode, String action);

    void onCameraListChanged(ArrayList<CameraDevice> cameras);

    void onSettingsChanged(SettingItem... items);

    void onMediaAdded(MediaFile file);
}
