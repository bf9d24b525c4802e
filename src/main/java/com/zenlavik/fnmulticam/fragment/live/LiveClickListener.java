/*
 * Routes every click on the live screen's controls to one handler that branches on the clicked
 * view's id and acts on the LiveFragment2 it was built with. Many branches read the fragment's
 * camera list, check each camera with ensureReady and stop at the first one that refuses, then
 * open a screen or dialog or start a background thread. Setting changes and the record, snapshot
 * and preview work run on new threads so the click returns at once, while dialogs, map mode and
 * brightness change on the calling thread. Flags from AppConfig and stored preferences from
 * GpsPrefs decide which path each button takes.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.AppSettings;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.stream.LiveStreamTag;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.ui.livestream.LiveStreamDialog;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import app.camera.util.ConnectionManager;

/**
 * Keeps no state of its own besides the fragment; it reads and writes the fragment's fields
 * directly, and the runnables it starts receive this listener rather than the fragment.
 */
class LiveClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor; every branch reaches the camera list and the UI pieces through
     * it.
     */
    final LiveFragment2 fragment;

    LiveClickListener(LiveFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by id in one if/else chain; a view whose id is not listed falls
        // through, and the click does nothing.
        int id = view.getId();
        // Adding a camera first requires every current camera to pass ensureReady; one failure
        // ends the click without opening anything.
        if (id == ResourceIds.img_add) {
            for (final CameraDevice camera : fragment.cameraList) {
                if (!camera.ensureReady(true)) {
                    return;
                }
            }
            // The connection screen opens unless three things all hold: station live streaming is
            // on, the stored RTMP flag is exactly "on", and the only camera is remote. In that one
            // case the stop-broadcast dialog is shown instead. For example, two remote cameras
            // with RTMP on still open the connection screen.
            if (!(AppConfig.stationLiveStream && GpsPrefs.getRtmpEnable().equals("on") && fragment.cameraList.size() == 1 && fragment.cameraList.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE)) {
                ConnectionFragment.show(true);
            } else {
                fragment.showStopBroadcastDialog();
            }

        } else if (id == ResourceIds.ll_reconnect) {
            // In hotspot or P2P mode the dialog follows the connection state: connected first,
            // then P2P connected, else the hotspot dialog. The order matters because the first
            // matching check wins.
            if (AppConfig.hotspotMode || AppConfig.p2pMode) {
                if (ConnectionManager.getInstance(fragment.getActivity()).isConnected()) {
                    CameraConnector.showConnectType(fragment.getActivity());
                } else if (ConnectionManager.getInstance(fragment.getActivity()).isP2pConnected()) {
                    CameraConnector.showWifiStation(fragment.getActivity(), null);
                } else {
                    CameraConnector.showHotspot(fragment.getActivity());
                }
            } else {
                // Outside those modes, reconnect behaves exactly like the add button above,
                // including the station-stream exception.
                for (final CameraDevice camera : fragment.cameraList) {
                    if (!camera.ensureReady(true)) {
                        return;
                    }
                }
                if (!(AppConfig.stationLiveStream && GpsPrefs.getRtmpEnable().equals("on") && fragment.cameraList.size() == 1 && fragment.cameraList.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE)) {
                    ConnectionFragment.show(true);
                } else {
                    fragment.showStopBroadcastDialog();
                }

            }

        } else if (id == ResourceIds.ll_hide) {
            fragment.updateControlPanel(false, false);
        } else if (id == ResourceIds.img_wifi) {
            // Opens the platform's system Wi-Fi settings screen through the standard settings
            // action.
            Intent intentOpenBluetoothSettings = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            fragment.startActivity(intentOpenBluetoothSettings);
        } else if (id == ResourceIds.img_teach) {
            TeachFragment.show(true);
        } else if (id == ResourceIds.img_website) {
            String url = fragment.getString(StringRes.fn_web_link);
            // A missing or empty link string leaves the click without effect, so no view intent is
            // started with an empty URI.
            if (url != null && !url.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fragment.startActivity(intent);
            }
        } else if (id == ResourceIds.img_live_stream_off_line) {
            // The offline live stream dialog is opened with no camera attached.
            LiveStreamDialog.show(null, false);
        } else if (id == ResourceIds.img_action) {
            // One pass collects two facts: whether any camera is busy, and whether any camera
            // reports rtmp_enable as "on". The loop breaks at the first busy camera, so
            // livestreaming reflects only the cameras checked before it. With camera A (rtmp on)
            // then B (recording), both flags end true. With B first, the break comes before any
            // rtmp check, and livestreaming stays false.
            boolean anyCameraBusy = false;
            boolean livestreaming = false;
            for (final CameraDevice camera : fragment.cameraList) {
                // A camera failing ensureReady ends the click before any thread is started;
                // cameras after the first busy one are not checked here because of the break.
                if (!camera.ensureReady(true)) {
                    return;
                }
                boolean isThisCameraBusy = camera.isLiveStreamReady() || camera.isRecording() || camera.isTimelapseCapturing();
                if (isThisCameraBusy) {
                    anyCameraBusy = true;
                    break;
                }
                if (!livestreaming && camera.deviceInfo.settings.get("rtmp_enable") != null && camera.deviceInfo.settings.get("rtmp_enable").status.equals("on")) {
                    livestreaming = true;
                }
            }

            // If any camera is busy, recording or capturing a timelapse, every camera is told to
            // stop; otherwise every camera is told to start, so all cameras end up in the same state.
            final boolean shouldStartRecord = !anyCameraBusy;

            // One thread per camera carries the shared start/stop decision and the livestreaming
            // flag, so the cameras are toggled in parallel rather than one after another.
            for (final CameraDevice camera : fragment.cameraList) {
                new Thread(new RecordToggleRunnable(LiveClickListener.this, livestreaming, camera, shouldStartRecord)).start();
            }
        } else if (id == ResourceIds.img_folder) {
            // When station live streaming is configured and the stored RTMP flag is "on", the
            // folder is not opened and the stop-broadcast dialog appears instead.
            if (!AppConfig.stationLiveStream || !GpsPrefs.getRtmpEnable().equals("on")) {
                // phoneOnly is true only when the fragment's list holds exactly one phone camera;
                // it exempts that case from the DVR live-stream check below.
                final boolean phoneOnly = fragment.cameraList.size() == 1 && fragment.cameraList.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;

                // Unlike the other branches, this loop walks CameraDevice.getAll() rather than the
                // fragment's list, and asks each camera to be ready in playback mode.
                for (final CameraDevice camera : CameraDevice.getAll()) {
                    if (!camera.ensureReady(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                        return;
                    }
                    // In DVR mode, a camera with a ready live stream aborts the click with error
                    // code -30, unless the fragment's list is that single phone camera.
                    if (AppConfig.dvrMode && !phoneOnly && camera.isLiveStreamReady()) {
                        ErrorReporter.report(-30, 0);
                        return;
                    }
                    // A camera carrying a dvr_lock setting has it set to an empty string on its
                    // own thread; the folder opens without waiting for that to finish.
                    if (AppConfig.dvrMode && camera.deviceInfo.settings.get("dvr_lock") != null) {
                        // Clear the dvr_lock setting
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                camera.setSetting(camera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                            }
                        }).start();
                    }
                }
                // The refresh and the folder launch happen only after every camera has passed the
                // checks, since any failure returns earlier.
                fragment.refreshUi();

                FolderFragment.launch(fragment.getContext(), false, true);
            } else {
                fragment.showStopBroadcastDialog();
            }
        } else if (id == ResourceIds.img_mode) {
            if (!AppConfig.stationLiveStream || !GpsPrefs.getRtmpEnable().equals("on")) {
                // Handles a non-empty camera list; the outer else further down covers an empty
                // one.
                if (fragment.cameraList.size() > 0) {
                    final boolean phoneOnly = fragment.cameraList.size() == 1 && fragment.cameraList.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;

                    // In hotspot, P2P or photo-camera mode, the full settings screen opens for the
                    // first remote camera, except when the only camera is the phone in
                    // photo-camera mode. Every other case toggles the quick-setting panel.
                    if (AppConfig.hotspotMode || AppConfig.p2pMode || (AppConfig.photoCamera && !phoneOnly)) {
                        for (final CameraDevice camera : fragment.cameraList) {
                            if (!camera.ensureReady(true)) {
                                return;
                            }
                        }
                        // wifiCamera stays null when no remote camera is listed, and
                        // SettingsFragment is then shown with null.
                        CameraDevice wifiCamera = null;
                        for (final CameraDevice camera : fragment.cameraList) {
                            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                                wifiCamera = camera;
                                break;
                            }
                        }
                        // The dvr_lock clear runs in the background, and SettingsFragment.show is
                        // called without waiting for it.
                        if (AppConfig.dvrMode && wifiCamera != null && wifiCamera.deviceInfo.settings.get("dvr_lock") != null) {
                            final CameraDevice dvrCamera = wifiCamera;
                            // Clear the dvr_lock setting
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dvrCamera.setSetting(dvrCamera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                                }
                            }).start();
                        }
                        SettingsFragment.show(wifiCamera, false);
                    } else {
                        // In DVR mode, any camera with a ready live stream blocks the quick panel
                        // and reports -30.
                        if (AppConfig.dvrMode) {
                            for (CameraDevice camera : fragment.cameraList) {
                                if (camera.isLiveStreamReady()) {
                                    ErrorReporter.report(-30, 0);
                                    return;
                                }
                            }
                        }
                        // The same button both opens and closes the quick-setting panel, depending
                        // on whether it is currently shown.
                        if (fragment.quickSettingLayout.isShown()) {
                            fragment.quickSettingLayout.dismiss();
                        } else {
                            // Only the first camera's dvr_lock is cleared before the panel opens,
                            // even when several cameras are listed.
                            if (AppConfig.dvrMode && fragment.cameraList.get(0).deviceInfo.settings.get("dvr_lock") != null) {
                                final CameraDevice camera = fragment.cameraList.get(0);
                                // Clear the dvr_lock setting
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        camera.setSetting(camera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                                    }
                                }).start();
                            }
                            fragment.quickSettingLayout.show(fragment.cameraList, fragment.cameraMode);
                            // Records on the fragment that the quick-setting panel has been
                            // opened.
                            fragment.quickSettingShown = true;
                        }
                    }
                } else {
                    // With an empty camera list, the settings screen opens with no camera.
                    SettingsFragment.show(null, false);
                }
            } else {
                fragment.showStopBroadcastDialog();
            }
        } else if (id == ResourceIds.img_map) {
            // From MAP_HIDE the map returns to the stored mode. The stored int is an ordinal index
            // into MapMode.values() and defaults to MAP_HALF for photo cameras, MAP_MINI
            // otherwise; it must be a valid index or the array lookup throws. The shown/hidden
            // flag is saved under a separate key from the mode.
            if (fragment.groupLayout.getMapViewMode() == LiveGroupLayout.MapMode.MAP_HIDE) {
                int mapMode = GpsPrefs.getInt("live_map_mode", AppConfig.photoCamera ? LiveGroupLayout.MapMode.MAP_HALF.ordinal() : LiveGroupLayout.MapMode.MAP_MINI.ordinal());
                fragment.groupLayout.setMapViewMode(LiveGroupLayout.MapMode.values()[mapMode]);
                GpsPrefs.putBoolean2("live_map_show", true);
            } else {
                fragment.groupLayout.setMapViewMode(LiveGroupLayout.MapMode.MAP_HIDE);
                GpsPrefs.putBoolean2("live_map_show", false);
            }
            // Shortcut buttons are re-evaluated after the map mode changes in either direction.
            fragment.updateShortcutVisibility();
        } else if (id == ResourceIds.img_thumb) {
            // Error code -102 is reported both when no thumbnail camera is set and when its last
            // file has no local copy.
            if (fragment.thumbnailCamera != null) {
                MediaFile thumbFile = fragment.thumbnailCamera.getLastFile();
                if (!thumbFile.getLocalFile().exists()) {
                    ErrorReporter.report(-102, 0);
                } else {
                    // The camera must accept playback mode first; if it does not, neither the
                    // progress dialog nor the preview thread starts. The dialog is shown on the
                    // click thread before the thread is started.
                    if (fragment.thumbnailCamera.ensureReady(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                        ProgressHelper.show(fragment.getActivity(), fragment.getString(StringRes.fn_title_progressdialog), fragment.getString(StringRes.fn_message_progressdialog));
                        new Thread(new OpenPreviewRunnable(LiveClickListener.this, thumbFile)).start();
                    }
                }
            } else {
                ErrorReporter.report(-102, 0);
            }
        } else if (id == ResourceIds.img_live_stream_on_line) {
            // The online live-stream button acts only with exactly one camera; the next check
            // guards a null entry in the list.
            boolean conditionForOpenCamera = fragment.cameraList.size() == 1;

            if (conditionForOpenCamera) {
                CameraDevice wifiCamera = fragment.cameraList.get(0);
                if (wifiCamera != null) {
                    // There are two exclusive paths. If the camera has rtmp_enable and station
                    // streaming is off, the session's link and key are checked. If station
                    // streaming is on and the camera has wifi_mode, streaming starts directly. Any
                    // other combination does nothing.
                    if (!(wifiCamera.deviceInfo.settings.get("rtmp_enable") == null || AppConfig.stationLiveStream)) {

                        if (fragment.liveStreamSession != null) {
                            String url = fragment.liveStreamSession.getInfo().getRtmpLink();
                            String key = fragment.liveStreamSession.getInfo().getBroadcastId();

                            // Both the RTMP link and the broadcast id must be present; a missing
                            // one, or a missing session, shows the same incomplete-setting toast
                            // with a duration argument of 2000.
                            if (url != null && key != null) {
                                if (wifiCamera.deviceInfo.settings.get("rtmp_status") != null) {
                                    // rtmp_status is split on '|' and its second field is the
                                    // connection state. For example, "x|disconnect" gives the
                                    // state "disconnect", while a value without '|' gives an empty
                                    // state and counts as not disconnected. A missing rtmp_status
                                    // means nothing happens.
                                    String[] statusArray = wifiCamera.deviceInfo.settings.get("rtmp_status").status.split("\\|");
                                    String stream = statusArray[0];
                                    String rtmpStatus = statusArray.length > 1 ? statusArray[1] : "";

                                    // Any state other than "disconnect" opens the live stream
                                    // dialog. When disconnected, the stream-id setting that
                                    // matches the session type (YouTube or Facebook) is edited
                                    // instead, and other session types do nothing.
                                    if (!rtmpStatus.equals("disconnect")) {
                                        LiveStreamDialog.show(wifiCamera, false);
                                    } else {
                                        if (fragment.liveStreamSession.getType() == LiveStreamTag.LiveStreamType.YOUTUBE_LIVE) {
                                            // The fragment's context is cast to Activity because
                                            // the dialog is built from one.
                                            new SettingDialog((Activity) fragment.getContext(), wifiCamera.deviceInfo.settings.get("rtmp_stream_id"), wifiCamera).showDialog();
                                        } else if (fragment.liveStreamSession.getType() == LiveStreamTag.LiveStreamType.FACEBOOK_LIVE) {
                                            new SettingDialog((Activity) fragment.getContext(), wifiCamera.deviceInfo.settings.get("rtmp_stream_id_facebook"), wifiCamera).showDialog();
                                        }
                                    }
                                }
                            } else {
                                MultiCamApplication.showToast(fragment.getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                            }
                        } else {
                            MultiCamApplication.showToast(fragment.getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                        }
                    } else if (!(wifiCamera.deviceInfo.settings.get("wifi_mode") == null || !AppConfig.stationLiveStream)) {
                        fragment.startLiveStream(wifiCamera);
                    }
                }
            }
        } else if (id == ResourceIds.img_snapshot) {
            // The flag is reset on the click thread before any snapshot thread starts, so each
            // press begins with it false.
            fragment.shutterSoundPlayed = false;

            // Every camera is checked first, so no snapshot thread starts unless all cameras are
            // ready.
            for (final CameraDevice camera : fragment.cameraList) {
                if (!camera.ensureReady(true)) {
                    return;
                }
            }

            for (final CameraDevice camera : fragment.cameraList) {
                new Thread(new PlayShutterSoundRunnable(LiveClickListener.this, camera)).start();
            }
        } else if (id == ResourceIds.img_backlight) {
            // Toggles between dimmed and default brightness. Dimming also cancels the screen-off
            // timer, purges its queue and drops it, so no task scheduled on it runs afterwards.
            if (fragment.isBrightnessDefault()) {
                fragment.dimScreen();
                if (fragment.screenOffTimer != null) {
                    fragment.screenOffTimer.cancel();
                    fragment.screenOffTimer.purge();
                    fragment.screenOffTimer = null;
                }
            } else {
                // Any brightness that is not the default, not only the dimmed one, is restored on
                // this press.
                fragment.restoreBrightness();
            }
        } else if (id == ResourceIds.img_phone_rotate) {
            // Each phone camera whose camera_type setting has more than one option is flipped
            // between AppSettings.ON and OFF on its own thread. A camera failing ensureReady is
            // skipped, and the loop goes on to the next one.
            for (final CameraDevice camera : fragment.cameraList) {
                if (camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    final SettingItem setting = camera.deviceInfo.settings.get("camera_type");
                    if (setting != null && setting.options.size() > 1) {
                        if (camera.ensureReady(true)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any status other than ON is set to ON.
                                    camera.setSetting(setting, setting.status.equals(AppSettings.ON) ? AppSettings.OFF : AppSettings.ON, true, true);
                                }
                            }).start();
                        }
                    }
                }
            }
        } else if (id == ResourceIds.img_camera_rotate) {
            // This button and the setting buttons after it share a guard: exactly one camera, of
            // remote type, that exposes the named setting. Any miss returns silently.
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            final SettingItem setting = camera.deviceInfo.settings.get("pip_style");
            if (setting == null) {
                return;
            }
            // In DVR mode, a pip_style with exactly two options goes to the rear-lens switch
            // runnable, and any other option count goes to the cycling runnable. Outside DVR mode,
            // a picker dialog is shown.
            if (AppConfig.dvrMode && setting.options.size() == 2) {
                new Thread(new SwitchRearLensRunnable(LiveClickListener.this, setting, camera)).start();
            } else if (AppConfig.dvrMode) {
                new Thread(new CycleLensRunnable(LiveClickListener.this, setting, camera)).start();
            } else {
                SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
                settingDialog.showDialog();
            }
        } else if (id == ResourceIds.img_mic) {
            if (fragment.cameraList.size() != 1) {
                return;
            } //audio

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            final SettingItem setting = camera.deviceInfo.settings.get("video_audio");
            if (setting == null) {
                return;
            }
            if (camera.ensureReady(true)) {
                // A toggle-type audio setting flips between "on" and "off" in the background and
                // calls FragmentNavigator.notifySettingChanged only when the camera reports
                // success. A non-toggle setting opens a dialog instead.
                if (setting.isToggle) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.setSetting(setting, setting.status.equals("on") ? "off" : "on", true, true).success) {
                                FragmentNavigator.notifySettingChanged(setting);
                            }
                        }
                    }).start();
                } else {
                    SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
                    settingDialog.showDialog();
                }
            }
        } else if (id == ResourceIds.img_hdr) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // HDR is always flipped on/off in the background without a dialog, whether or not the
            // setting is marked as a toggle; other screens are notified only on success.
            final SettingItem setting = camera.deviceInfo.settings.get("video_hdr");
            if (setting == null) {
                return;
            }
            if (camera.ensureReady(true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera.setSetting(setting, setting.status.equals("on") ? "off" : "on", true, true).success) {
                            FragmentNavigator.notifySettingChanged(setting);
                        }
                    }
                }).start();
            }
        } else if (id == ResourceIds.img_sos) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // sos uses the same background on/off flip as HDR; any status other than "on" becomes
            // "on".
            final SettingItem setting = camera.deviceInfo.settings.get("sos");
            if (setting == null) {
                return;
            }
            if (camera.ensureReady(true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera.setSetting(setting, setting.status.equals("on") ? "off" : "on", true, true).success) {
                            FragmentNavigator.notifySettingChanged(setting);
                        }
                    }
                }).start();
            }
        } else if (id == ResourceIds.img_video_cycle) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // video_cyclic is chosen in a dialog rather than flipped, and only after the camera
            // passes ensureReady.
            final SettingItem setting = camera.deviceInfo.settings.get("video_cyclic");
            if (setting == null) {
                return;
            }

            if (camera.ensureReady(true)) {
                SettingDialog settingDialog = new SettingDialog((Activity) fragment.getContext(), setting, camera);
                settingDialog.showDialog();
            }
        } else if (id == ResourceIds.img_sensor_sensitivity) {

            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // sensor_sensitivity likewise opens a picker dialog once the camera is ready.
            final SettingItem setting = camera.deviceInfo.settings.get("sensor_sensitivity");
            if (setting == null) {
                return;
            }
            if (camera.ensureReady(true)) {
                SettingDialog settingDialog = new SettingDialog((Activity) fragment.getContext(), setting, camera);
                settingDialog.showDialog();
            }
        } else if (id == ResourceIds.img_file_protect) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            final SettingItem setting = camera.deviceInfo.settings.get("file_protect");
            if (setting == null) {
                return;
            }
            if (camera.ensureReady(true)) {
                // The file_protect setting and the camera are handed to SwitchLensRunnable on a
                // new thread.
                new Thread(new SwitchLensRunnable(LiveClickListener.this, camera, setting)).start();
            }
        } else if (id == ResourceIds.txt_resolution) {
            // Resolution picking requires resolutionSelectable. The setting edited follows the
            // fragment's mode: video_resolution for video and video-timelapse modes, or for any
            // mode on a photo camera; photo_resolution for the three photo modes; nothing for any
            // other mode.
            if (!AppConfig.resolutionSelectable) {
                return;
            }
            if (fragment.cameraMode == CameraDevice.CameraMode.MODE_VIDEO || fragment.cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE || AppConfig.photoCamera) {
                if (fragment.cameraList.size() != 1) {
                    return;
                }
                SettingItem setting = null;
                final CameraDevice camera = fragment.cameraList.get(0);
                if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                    return;
                }
                // DVR mode adds two checks before the dialog: no ready live stream (else -30),
                // then ensureReady. Outside DVR mode neither check is made.
                if (AppConfig.dvrMode && camera.isLiveStreamReady()) {
                    ErrorReporter.report(-30, 0);
                    return;
                }
                if (AppConfig.dvrMode && !camera.ensureReady(true)) {
                    return;
                }
                setting = camera.deviceInfo.settings.get("video_resolution");
                if (setting == null) {
                    return;
                }
                SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
                // Every resolution dialog opened from this button gets dvrUnlockRequested set
                // before it is shown.
                settingDialog.dvrUnlockRequested = true;
                settingDialog.showDialog();
                // Outside DVR mode the click ends here; only DVR mode falls through to the refresh
                // at the end of this branch.
                if (!AppConfig.dvrMode) {
                    return;
                }
            } else if (fragment.cameraMode == CameraDevice.CameraMode.MODE_PHOTO || fragment.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE || fragment.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
                if (fragment.cameraList.size() != 1) {
                    return;
                }
                SettingItem setting = null;
                final CameraDevice camera = fragment.cameraList.get(0);
                if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                    return;
                }
                if (AppConfig.dvrMode && camera.isLiveStreamReady()) {
                    ErrorReporter.report(-30, 0);
                    return;
                }
                if (AppConfig.dvrMode && !camera.ensureReady(true)) {
                    return;
                }
                setting = camera.deviceInfo.settings.get("photo_resolution");
                if (setting == null) {
                    return;
                }
                SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
                settingDialog.dvrUnlockRequested = true;
                settingDialog.showDialog();
                if (!AppConfig.dvrMode) {
                    return;
                }
            } else {
                return;
            }
            // Reached only in DVR mode, after a resolution dialog has been shown.
            fragment.refreshUi();
        } else if (id == ResourceIds.img_vr_mode) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // When VR is enabled, the registry's vr_fisheyes setting is replaced by a new
            // app-scope setting with options "0;1;3". Its status is the stored vr_fisheyes_mode,
            // which defaults to the MODE_360_VR ordinal; a stored 1, for example, yields status
            // "1".
            SettingItem setting = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
            if (AppConfig.vrEnabled) {
                setting = new SettingItem(SettingItem.SettingScope.TYPE_APP, "vr_fisheyes", "" + GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal()), "0;1;3", SettingItem.Permission.PERMISSION_SETTABLE, true, true);
            }
            // This can be null only when VR is disabled and the registry has no vr_fisheyes entry.
            if (setting == null) {
                return;
            }
            SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
            settingDialog.showDialog();
        } else if (id == ResourceIds.img_glass) {
            if (fragment.cameraList.size() == 1) {
                final CameraDevice camera = fragment.cameraList.get(0);
                if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                    // vr_settings flips between the SETTINGS_VR and SETTINGS_NORMAL ordinals. A
                    // stored value equal to VR becomes NORMAL, and any other stored value becomes
                    // VR.
                    int rotation = GpsPrefs.getInt("vr_settings", 0);
                    rotation = rotation == GpsPrefs.SettingsType.SETTINGS_VR.ordinal() ? GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal() : GpsPrefs.SettingsType.SETTINGS_VR.ordinal();
                    GpsPrefs.putInt2("vr_settings", rotation);
                    // The live view is cast to RemoteCameraView, relying on the remote-type check
                    // above. The new value is saved before it is applied, then the VR button
                    // images are refreshed.
                    RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getLiveView();
                    remoteCameraView.applyVrSettings(rotation);
                    fragment.updateVrButtonImages();
                }
            }
        } else if (id == ResourceIds.img_cam_direct) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            // vr_direction, like vr_control below, comes from the app-wide registry rather than
            // from the camera, though the camera is still passed to the dialog.
            SettingItem setting = AppSettingsRegistry.getInstance().settings.get("vr_direction");
            if (setting == null) {
                return;
            }
            SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
            settingDialog.showDialog();
        } else if (id == ResourceIds.img_vr_control) {
            if (fragment.cameraList.size() != 1) {
                return;
            }

            final CameraDevice camera = fragment.cameraList.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) {
                return;
            }
            SettingItem setting = AppSettingsRegistry.getInstance().settings.get("vr_control");
            if (setting == null) {
                return;
            }
            SettingDialog settingDialog = new SettingDialog(fragment.getActivity(), setting, camera);
            settingDialog.showDialog();
        } else if (id == ResourceIds.img_back_light_bg) {
            // Tapping the dimmed background always restores brightness. In DVR mode, every preview
            // that is not full screen is also played, and startPreviewWhenReady is called once for
            // each such view.
            fragment.restoreBrightness();
            if (AppConfig.dvrMode) {
                for (CameraPreviewBase cv : fragment.groupLayout.getCameraViewList()) {
                    if (!cv.isFullScreen()) {
                        cv.play();
                        fragment.startPreviewWhenReady();
                    }
                }
            }
        }
    }
}
