/*
 * Shows the main connection screen: the state of the first remote camera, an action button that
 * opens live view or starts connecting, and shortcuts to Wi-Fi settings, folder, teach and
 * settings screens. refreshConnection picks the camera and restyles the screen; it runs when the
 * view is created and on each camera list change, which also opens a dialog for the wifi setting
 * when its second field equals a fixed value. On resume, a connection attempt starts when no
 * camera is known, and then startCapture runs. Camera calls run on new threads, with the folder,
 * settings and action controls dimmed and disabled until the call returns.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
import com.zenlavik.fnmulticam.teach.TeachFragment;

import lib.view.scale.BitmapCache;

import java.util.ArrayList;

public class ConnectionMainFragment extends BaseFragment {
    /**
     * Set by refreshConnection; null means no remote camera and gates startCapture, onResume and
     * the action button, and it is read from worker threads.
     */
    private CameraDevice connectedCamera;

    private TextView wifiText;
    private TextView statusText;
    private TextView actionText;
    private TextView disconnectText;
    private ImageView statusImage;
    private ImageView folderImage;
    private ImageView teachImage;
    private ImageView settingsImage;

    /**
     * Built in onCreate, which runs before onCreateView uses it.
     */
    private BitmapCache scaler;

    public static void show(boolean animate) {
        FragmentNavigator.show(new ConnectionMainFragment(), animate);
    }

    /**
     * Posted to the main thread because worker threads call it; isAdded stops any view update once
     * the fragment is detached.
     */
    private void disableActions() {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    folderImage.setEnabled(false);
                    folderImage.setAlpha(0.5f);
                    settingsImage.setEnabled(false);
                    settingsImage.setAlpha(0.5f);
                    actionText.setEnabled(false);
                    actionText.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Reverses disableActions under the same main-thread and isAdded rules.
     */
    private void enableActions() {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    folderImage.setEnabled(true);
                    folderImage.setAlpha(1f);
                    settingsImage.setEnabled(true);
                    settingsImage.setAlpha(1f);
                    actionText.setEnabled(true);
                    actionText.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Takes the first camera of type CAMERA_REMOTE from CameraDevice.getAll; with only other types
     * the screen shows not connected.
     */
    private void refreshConnection() {
        CameraDevice camera = null;
        for (CameraDevice device : CameraDevice.getAll()) {
            if (device.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                camera = device;
                break;
            }
        }

        if (camera != null) {
            connectedCamera = camera;
            statusText.setText(StringRes.title_connected);
            statusImage.setImageResource(DrawableRes.mc_kenwood_main_status_connect);
            // Connected styling: white action text, active background, and the disconnect message
            // hidden while still holding its space.
            actionText.setTextColor(Color.WHITE);
            actionText.setBackgroundResource(DrawableRes.mc_kenwood_main_action);
            disconnectText.setVisibility(View.INVISIBLE);
        } else {
            connectedCamera = null;
            statusText.setText(StringRes.title_not_connected);
            statusImage.setImageResource(DrawableRes.mc_kenwood_main_status_disconnect);
            // Grey text and the disabled background, but the action button stays clickable and
            // then starts a connection.
            actionText.setTextColor(0xFFB3B3B3);
            actionText.setBackgroundResource(DrawableRes.mc_kenwood_main_action_disable);
            disconnectText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a camera with a mode setting. When the camera is neither stream-ready nor streaming,
     * its current mode is written back; e.g. a camera in video mode gets "video". Otherwise a
     * stream-ready camera that isn't recording just starts recording; in any other case nothing
     * happens.
     */
    private void startCapture() {
        if (connectedCamera == null) return;

        final CameraDevice device = connectedCamera;
        final SettingItem modeSetting = device.deviceInfo.settings.get("mode");
        if (modeSetting == null) return;

        String mode = null;
        if (device.isVideoMode() && !device.isLiveStreamReady() && !device.isStreaming()) {
            mode = "video";
        } else if (device.isPhotoMode() && !device.isLiveStreamReady() && !device.isStreaming()) {
            mode = "photo";
        }

        if (mode != null) {
            // Final copy so the anonymous Runnable can capture it.
            final String preMode = mode;
            disableActions();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking write on a background thread. The camera is marked recording if it
                    // is busy afterwards. Actions are re-enabled whatever the result; the change
                    // is announced to the showing screen only on success.
                    CommandResult result = device.setSetting(modeSetting, preMode, false, true);
                    if (device.isLiveStreamReady() && !device.isRecording()) {
                        device.startRecording(true);
                    }
                    enableActions();
                    if (result.success) {
                        FragmentNavigator.notifySettingChanged(modeSetting);
                    }
                }
            }).start();
        } else if (device.isLiveStreamReady() && !device.isRecording()) {
            disableActions();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // No mode write is needed here, so recording starts directly.
                    device.startRecording(true);
                    enableActions();
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks this screen to portrait and clears the action bar title and both buttons before
        // building the view.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();

        View view = inflater.inflate(LayoutRes.mc_fragment_kenwood_main, container, false);
        scaler.scaleView(view);
        wifiText = view.findViewById(ResourceIds.txt_wifi);
        statusText = view.findViewById(ResourceIds.txt_status);
        actionText = view.findViewById(ResourceIds.txt_action);
        disconnectText = view.findViewById(ResourceIds.txt_disconnect_msg);
        statusImage = view.findViewById(ResourceIds.img_status);
        folderImage = view.findViewById(ResourceIds.img_folder);
        teachImage = view.findViewById(ResourceIds.img_teach);
        settingsImage = view.findViewById(ResourceIds.img_settings);

        // All five controls share clickListener, which branches on view id.
        wifiText.setOnClickListener(clickListener);
        actionText.setOnClickListener(clickListener);
        folderImage.setOnClickListener(clickListener);
        teachImage.setOnClickListener(clickListener);
        settingsImage.setOnClickListener(clickListener);

        // Sets the first state before the view is returned; later changes come through
        // onCameraListChanged.
        refreshConnection();
        return view;
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameraList) {
        // The list argument is unused; refreshConnection reads CameraDevice.getAll itself.
        refreshConnection();
        if (connectedCamera != null) {
            SettingItem wifiSetting = connectedCamera.deviceInfo.settings.get("wifi");
            if (wifiSetting != null) {
                // The status is split on "|"; the dialog opens only for exactly two fields whose
                // second equals the fixed string, and it opens again on each later change while
                // that still holds.
                String[] strings = wifiSetting.status.split("\\|");
                if (strings.length == 2 && strings[1].equals("12345678")) {
                    new SettingDialog(getActivity(), wifiSetting, connectedCamera).showDialog();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new BitmapCache(getContext(), 1080, 1920, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // startCapture still runs after the connection attempt and returns at once unless a camera
        // has been set by then.
        if (connectedCamera == null) CameraConnector.connect(getActivity());
        startCapture();
    }

    /**
     * A field initializer, so it exists before onCreateView attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ResourceIds.txt_wifi) {
                // Opens the system Wi-Fi settings screen.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (id == ResourceIds.txt_action) {
                // live / connect button
                if (connectedCamera == null) {
                    // no camera connected
                    CameraConnector.connect(getActivity());
                } else {
                    // has camera connected
                    LiveFragment.open(connectedCamera);
                }
            } else if (id == ResourceIds.img_folder) {
                // folder button
                disableActions();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The shared field is read once on the worker thread; a recording camera
                        // must stop successfully before the folder opens.
                        final CameraDevice camera = connectedCamera;
                        if (camera != null && camera.isRecording()) {
                            // stopRecording(true) blocks this thread; actions are re-enabled
                            // before the result is checked, so a failed stop leaves the user here
                            // with working controls.
                            CommandResult result = camera.stopRecording(true);
                            enableActions();
                            if (!result.success) return;
                        } else enableActions();
                        FolderFragment.launch(getActivity(), false, true);
                    }
                })).start();
            } else if (id == ResourceIds.img_teach) {
                // teach button
                TeachFragment.show(true);
            } else if (id == ResourceIds.img_settings) {
                // settings button
                disableActions();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same sync gate as the folder button. SettingsFragment receives
                        // the camera even when it is null.
                        final CameraDevice camera = connectedCamera;
                        // A failed stop ends the thread without opening settings, just as the
                        // folder path does.
                        if (camera != null && camera.isRecording()) {
                            CommandResult result = camera.stopRecording(true);
                            enableActions();
                            if (!result.success) return;
                        } else enableActions();
                        SettingsFragment.show(camera, false);
                    }
                })).start();
            }
        }
    };
}
