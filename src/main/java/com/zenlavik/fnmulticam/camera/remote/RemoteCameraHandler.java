/*
 * Adapts one network camera, reached through the SDK client, to the app's CameraDevice model.
 * connect() opens the session, copies device identity into deviceInfo and stores the raw setting
 * descriptions. loadSettings() then turns those into SettingItems in deviceInfo.settings and
 * caches the frequently used ones in fields that the query methods read. Commands go through the
 * client (mostly via ParamMapper), then refresh dependent settings and tell FragmentNavigator.
 * Camera-pushed events arrive in onNotification, and download progress in onFileTransfer and
 * onThumbTransfer. Both handlers move slow camera queries onto new threads, and disconnectCamera
 * detaches the listener and clears the cached state.
 */
package com.zenlavik.fnmulticam.camera.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;

import lib.fncam.client.CameraListener;
import lib.fncam.client.DownloadError;
import lib.fncam.client.SdkInitializer;
import lib.core.util.Logger;
import lib.fncam.media.video.decoder.IdrDecoder;
import lib.stream.publisher.core.listener.StreamListener;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.DeviceInfo;
import com.zenlavik.fnmulticam.camera.LiveView;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.TransferDialog;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the device and as the SDK client's listener, but it is registered as the listener
 * only at the end of a successful connect(), so events start flowing after identity checks pass.
 */
public class RemoteCameraHandler extends CameraDevice implements CameraListener {
    /**
     * Upper-cased in the constructor; equals() compares it ignoring case, and the preferences
     * cache uses it to find this camera's entry.
     */
    public String mac;

    /**
     * Set only by createLiveView; many commands and events use it only when it is non-null and
     * shown, and some skip stream restarts while it is full screen.
     */
    private RemoteCameraView liveView;
    private StorageManager fileCache;
    private SdkInitializer cameraClient;
    /**
     * True only while a blocking client call is in flight; isLiveStreamReady reads it. It is a
     * plain field, so concurrent calls from different threads can clear it early.
     */
    private boolean busy = false;
    private ThumbnailLoader thumbnailLoader;

    /**
     * Raw per-setting maps (type, param, permission, options, limits) received in connect();
     * loadSettings builds SettingItems from it only when deviceInfo.settings is empty.
     */
    private ArrayList<HashMap<String, Object>> settingInfos;
    /**
     * This and the following SettingItem fields point into deviceInfo.settings. loadSettings
     * assigns them by type, and each stays null when the camera does not report that type; most
     * query methods read null as "feature absent" or fall back to a default.
     */
    private SettingItem modeSetting;
    private SettingItem statusSetting;
    private SettingItem videoTimelapseSetting;
    private SettingItem photoTimelapseSetting;
    private SettingItem captureModeSetting;
    private SettingItem photoBurstSetting;
    private SettingItem photoSelftimerSetting;
    private SettingItem cameraClockSetting;
    private SettingItem videoFisheyeModeSetting;
    private SettingItem photoFisheyeModeSetting;
    private SettingItem fisheyeMode;
    /**
     * Set when the automatic clock write in loadSettings fails; getSettings retries the write once
     * after its next successful call and clears the flag.
     */
    private boolean cameraClockPending = false;
    private SettingItem timeSyncWay;
    private SettingItem cardStatus;
    private SettingItem rtspTransport;
    private SettingItem pipStyle;
    private SettingItem batteryLevel;
    private SettingItem rtmpStatus;
    /**
     * Derived from rtmp_status, whose status has the form "<state>|<connection>". While it is
     * true, most commands stop early with error -104.
     */
    private boolean rtmpActive = false;
    private boolean keepAlive = false;
    /**
     * Starts true. loadSettings only sets it to false, when either p2p playback or p2p download
     * reports "off".
     */
    private boolean p2pEnabled = true;
    private MediaFile lastFile;
    private TransferDialog transferDialog;
    /**
     * Throttles the low-space toast in hasFreeSpace to one per two seconds.
     */
    private boolean noSpaceWarningShown = false;

    /**
     * Shared by all instances. If it is set and check() returns true for the freshly read
     * deviceInfo, connect() rejects the camera with error -2.
     */
    private static ConnectionChecker connectionChecker;
    /**
     * Holds the auto-record dialog so that events 19 and 46 can dismiss it when the camera changes
     * state on its own.
     */
    MessageDialog alertDialog;
    private Timer recordTimer;
    /**
     * Event-recording length in milliseconds, taken from se_recsec by updateRecordDuration. It
     * stays 0 until a recognised value is read.
     */
    private long recordDurationMs;

    /**
     * Consulted only by promptAutoRecord: when it reports available, auto record may be turned off
     * without asking.
     */
    private Availability statusListener;

    /**
     * Optional veto applied in connect() after device identity has been read.
     */
    public static interface ConnectionChecker {
        public boolean check(DeviceInfo deviceInfo);
    }

    @Override
    public boolean supportsLive() {
        return true;
    }

    @Override
    public boolean supportsPlayback() {
        return true;
    }

    /**
     * The capability checks below read only the cached setting fields, so they are meaningful only
     * after loadSettings and return the defaults after disconnectCamera clears those fields.
     */
    @Override
    public boolean hasCaptureMode() {
        return captureModeSetting != null;
    }

    @Override
    public boolean hasNormalTimelapse() {
        // A plain timelapse needs a capture mode other than "normal", and it is suppressed while
        // photo timelapse is on.
        return captureModeSetting != null && !isPhotoTimelapseActive()
                && !captureModeSetting.status.equals("normal");
    }

    @Override
    public boolean hasPhotoTimelapse() {
        return photoTimelapseSetting != null;
    }

    @Override
    public boolean isPhotoSupported() {
        // With no mode setting, the camera is treated as supporting photo; isPhotoMode,
        // isVideoMode and isPlaybackMode likewise all return true in that case.
        return modeSetting == null || modeSetting.options.contains("photo");
    }

    @Override
    public boolean hasSelftimer() {
        return photoSelftimerSetting != null;
    }

    @Override
    public boolean hasVideoTimelapse() {
        return videoTimelapseSetting != null;
    }

    @Override
    public boolean isPhotoMode() {
        return modeSetting == null || modeSetting.status.equals("photo");
    }

    @Override
    public boolean isPlaybackMode() {
        // Also true when "playback" is not among the mode options, so listFiles then skips the
        // mode switch for cameras without a separate playback mode.
        return modeSetting == null || !modeSetting.options.contains("playback")
                || modeSetting.status.equals("playback");
    }

    @Override
    public boolean isVideoMode() {
        return modeSetting == null || modeSetting.status.equals("video");
    }

    @Override
    public boolean isCaptureStatus() {
        return statusSetting != null && statusSetting.status.equals("capture");
    }

    @Override
    public boolean isRecording() {
        return statusSetting != null && statusSetting.status.equals("record");
    }

    @Override
    public boolean isVideoTimelapseOn() {
        return videoTimelapseSetting != null && !videoTimelapseSetting.status.equals("off");
    }

    @Override
    public boolean isVideoTimelapseRecording() {
        return isVideoTimelapseOn() && isRecording();
    }

    @Override
    public boolean isPhotoTimelapseActive() {
        return photoTimelapseSetting != null && !photoTimelapseSetting.status.equals("off");
    }

    @Override
    public boolean isTimelapseCapturing() {
        // Timelapse capture requires both an active photo timelapse and the status setting reading
        // "capture".
        return isPhotoTimelapseActive() && isCaptureStatus();
    }

    @Override
    public boolean isSelftimerActive() {
        // Photo timelapse takes precedence: while it is active, the self-timer counts as inactive
        // regardless of its own status.
        return photoSelftimerSetting != null && !isPhotoTimelapseActive()
                && !photoSelftimerSetting.status.equals("off");
    }

    // implements CameraListener
    @Override
    public void onDisconnected() {
        Logger.d("RemoteCameraHandler", "onDisconnected");
        // The disconnect handling runs on a new thread so that the listener's calling thread is
        // not held while the session is torn down.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onDisconnected(true, true);
            }
        }).start();
    }

    @Override
    public void onCameraUnstable() {
        Logger.d("RemoteCameraHandler", "onCameraUnstableAndReconnectSuccess");
    }

    /**
     * Dispatches camera events by number. State-only updates run inline. Anything that queries the
     * camera (refreshSetting, setSetting, loadSettings, socket checks) runs on a new thread, and
     * most paths end by notifying FragmentNavigator so the UI redraws.
     */
    @Override
    public void onNotification(final int cameraNotificationEvent, final HashMap otherInfo) {
        Logger.d("RemoteCameraHandler", "onNotification: id: " + cameraNotificationEvent + ", otherInfo: " + otherInfo);
        switch (cameraNotificationEvent) {
            case 0: {
                // event capture finished on the camera, download its thumbnail
                String eventFile = null;
                // Two payload forms are accepted: JSON containing the capture marker, whose
                // "param" field is the path, or multi-line text with a shortFn= line. For example
                // "shortFn=SD:\DCIM\A.MP4\r" becomes "/SD/DCIM/A.MP4".
                Object param = otherInfo.get("param");
                if (param != null && param.toString().contains("asd_event_capture")) {
                    try {
                        eventFile = new JSONObject(param.toString()).optString("param");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (param != null && param.toString().contains("shortFn=")) {
                    String[] lines = param.toString().split("\n");
                    for (String line : lines) {
                        if (line.startsWith("shortFn=")) {
                            eventFile = line.replace("shortFn=", "").replace("SD:", "/SD").replace("\\", "/").replace("\r", "");
                            break;
                        }
                    }
                }
                if (eventFile != null) {
                    // The file gets the current phone time and size 0 because the event carries
                    // neither. The "event_download" owner makes onThumbTransfer also fetch the
                    // full file once the thumbnail result arrives.
                    MediaFile file = new MediaFile(eventFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
                    if (hasFreeSpace(file.getStorageDir()))
                        cameraClient.downloadThumbnail("event_download", file.getStorageDir(), file.file, false, 0);
                }
                break;
            }
            // Event 2 is received but deliberately ignored.
            case 2:
                break;
            case 19:
                // Event 19 marks the camera as recording. Any auto-record dialog is closed first,
                // since its question no longer applies.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                if (statusSetting != null) {
                    statusSetting.setStatus("record");
                    if (liveView != null && liveView.isShown()) {
                        if (!liveView.isFullScreen())
                            liveView.restartStream();
                        liveView.startSensors();
                    }
                    FragmentNavigator.notifySettingChanged(statusSetting);
                }
                break;
            // Event 60 shows its toast and then falls through to the same idle-status update as
            // event 20.
            case 60:
                showErrorMessage(cameraNotificationEvent, 0);
                // fall through
            case 20:
                if (statusSetting != null) {
                    statusSetting.setStatus("idle");
                    if (liveView != null && liveView.isShown()) {
                        if (!liveView.isFullScreen())
                            liveView.restartStream();
                        liveView.startSensors();
                    }
                    FragmentNavigator.notifySettingChanged(statusSetting);
                }
                break;
            case 9:
            case 53:
            case 54:
                // Card status and the free-space counters are re-read together, because a card
                // change alters both.
                if (cardStatus != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSetting(cardStatus);
                            refreshFreeSettings();
                            FragmentNavigator.notifySettingChanged(cardStatus);
                        }
                    }).start();
                }
                break;
            case 26:
                if (batteryLevel != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSetting(batteryLevel);
                            FragmentNavigator.notifySettingChanged(batteryLevel);
                        }
                    }).start();
                }
                break;
            // Events 4 and 63 show a toast and then refresh the status and free-space items on a
            // thread. Only the items that exist are refreshed, and they are reported in a single
            // batch so the UI redraws once.
            case 4:
            case 63:
                showErrorMessage(cameraNotificationEvent, 0);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<SettingItem> settings = new ArrayList<>();
                        if (statusSetting != null) {
                            refreshSetting(statusSetting);
                            settings.add(statusSetting);
                        }
                        SettingItem freeItem = deviceInfo.settings.get("camera_free");
                        if (freeItem != null) {
                            refreshSetting(freeItem);
                            settings.add(freeItem);
                        }

                        if (isVideoMode()) {
                            SettingItem videoFree = deviceInfo.settings.get("video_free");
                            if (videoFree != null) {
                                refreshSetting(videoFree);
                                settings.add(videoFree);
                            }
                        }

                        if (isPhotoMode()) {
                            SettingItem photoFree = deviceInfo.settings.get("photo_free");
                            if (photoFree != null) {
                                refreshSetting(photoFree);
                                settings.add(photoFree);
                            }
                        }

                        if (liveView != null && liveView.isShown())
                            liveView.startSensors();

                        if (settings.size() > 0)
                            FragmentNavigator.notifySettingsChanged(settings.toArray(new SettingItem[settings.size()]));
                    }
                }).start();
                break;
            case 21: {
                // The "param" value is the new file's path on the camera; "count" is passed on
                // unchanged to listeners.
                String json = (String) otherInfo.get("param");
                Object count = otherInfo.get("count");
                if (json != null) {
                    MediaFile file = new MediaFile(json, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
                    if (hasFreeSpace(file.getStorageDir()))
                        cameraClient.downloadThumbnail("snapshot", file.getStorageDir(), file.file, false, 0);
                }

                // Free-space counters are refreshed only when burst is off or absent, not after
                // each shot of a burst.
                if (photoBurstSetting == null || photoBurstSetting.status.equals("off")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (isPhotoMode()) {
                                SettingItem freeItem = deviceInfo.settings.get("photo_free");
                                if (freeItem != null)
                                    refreshSetting(freeItem);
                            }

                            if (isPhotoMode()) {
                                SettingItem freeItem = deviceInfo.settings.get("camera_free");
                                if (freeItem != null)
                                    refreshSetting(freeItem);
                            }
                        }
                    }).start();
                }
                FragmentNavigator.notifyEvent(cameraNotificationEvent, count);
                break;
            }
            case 33:
                // The stream is restarted only when the view is shown, windowed, and not itself
                // recording, so a local recording is not interrupted.
                if (liveView != null && liveView.isShown() && !liveView.isFullScreen() && !liveView.isRecordingActive())
                    liveView.restartStream();
                break;
            case 34:
                if (liveView != null && liveView.isShown())
                    liveView.switchToTempSettings();
                break;
            case 35: {
                final SettingItem videoFree = deviceInfo.settings.get("video_free");
                if (videoFree != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSetting(videoFree);
                            FragmentNavigator.notifySettingChanged(videoFree);
                        }
                    }).start();
                }
                break;
            }
            // Event 50 re-arms the keep-alive watchdog: each arrival pushes the handler's
            // disconnect/reconnect 14000 ms further out. It then falls through to the same socket
            // check as event 37.
            case 50:
                if (AppConfig.keepAliveCheck) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 14000L);
                }
                // fall through
            case 37:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cameraClient.checkSocketState();
                    }
                }).start();
                break;
            case 38: {
                SettingItem audio = deviceInfo.settings.get("video_audio");
                if (audio != null) {
                    audio.setStatus("on");
                    FragmentNavigator.notifySettingChanged(audio);
                }
                break;
            }
            case 39: {
                SettingItem audio = deviceInfo.settings.get("video_audio");
                if (audio != null) {
                    audio.setStatus("off");
                    FragmentNavigator.notifySettingChanged(audio);
                }
                break;
            }
            // Events 40 and 51 are handled exactly like a disconnect callback.
            case 40:
            case 51:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onDisconnected(true, true);
                    }
                }).start();
                break;
            case 41:
                break;
            case 42: {
                SettingItem protect = deviceInfo.settings.get("file_protect");
                if (protect != null) {
                    protect.setStatus("off");
                    FragmentNavigator.notifySettingChanged(protect);
                }
                break;
            }
            case 43: {
                showErrorMessage(cameraNotificationEvent, 0);
                SettingItem protect = deviceInfo.settings.get("file_protect");
                if (protect != null) {
                    protect.setStatus("on");
                    FragmentNavigator.notifySettingChanged(protect);
                }
                break;
            }
            case 44:
                if (liveView != null && liveView.isShown())
                    liveView.restoreSettings();
                break;
            case 45:
                // Events 45, 46 and 47 force the cached mode to photo, video or playback when it
                // differs. Event 46 also re-reads status on a thread and closes the auto-record
                // dialog.
                if (modeSetting != null && !modeSetting.status.equals("photo")) {
                    modeSetting.setStatus("photo");
                    FragmentNavigator.notifySettingChanged(modeSetting);
                }
                break;
            case 46:
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                if (modeSetting != null && !modeSetting.status.equals("video")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            modeSetting.setStatus("video");
                            refreshSetting(statusSetting);
                            FragmentNavigator.notifySettingsChanged(new SettingItem[]{modeSetting, statusSetting});
                        }
                    }).start();
                }
                break;
            case 47:
                if (modeSetting != null && !modeSetting.status.equals("playback")) {
                    modeSetting.setStatus("playback");
                    FragmentNavigator.notifySettingChanged(modeSetting);
                }
                break;
            case 52:
                if (liveView != null && liveView.isShown())
                    liveView.restartStream();
                break;
            case 55:
                // Event 55 stops the 30 s battery polling thread but still reads the battery once
                // more.
                stopPolling();
                if (batteryLevel != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSetting(batteryLevel);
                            FragmentNavigator.notifySettingChanged(batteryLevel);
                        }
                    }).start();
                }
                break;
            case 56:
            case 74:
                FragmentNavigator.notifyEvent(cameraNotificationEvent, otherInfo.get("count"));
                break;
            case 57:
                // Events 57 and 58 set pip_style to a fixed value with fromUi and prompt both
                // false, so failures are not shown.
                if (pipStyle != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setSetting(pipStyle, "1T1F", false, false);
                            FragmentNavigator.notifySettingChanged(pipStyle);
                        }
                    }).start();
                }
                break;
            case 58:
                if (pipStyle != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setSetting(pipStyle, "2T2F", false, false);
                            FragmentNavigator.notifySettingChanged(pipStyle);
                        }
                    }).start();
                }
                break;
            case 59:
                // Event 59 is acknowledged exactly once: after the player finishes when the live
                // view is shown, otherwise at once.
                if (liveView != null && liveView.isShown()) {
                    liveView.startPlayer(new FNPlayerView.OnFinishListener() {
                        @Override
                        public void onDone() {
                            if (cameraClient != null)
                                cameraClient.sendEventAck(cameraNotificationEvent);
                        }
                    });
                    break;
                }
                if (cameraClient != null)
                    cameraClient.sendEventAck(cameraNotificationEvent);
                break;
            case 61:
                promptAutoRecord();
                break;
            case 62:
                // A null path is passed, the same argument hasFreeSpace uses when space runs out.
                cameraClient.cancelDownload(null, false);
                break;
            case 75:
                // Event 75 notifies its count and then falls through to the full settings reload
                // of event 66.
                FragmentNavigator.notifyEvent(cameraNotificationEvent, otherInfo.get("count"));
                // fall through
            case 66:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadSettings();
                        FragmentNavigator.notifySettingsReloaded();
                    }
                }).start();
                break;
            case 67: {
                // Event 67 carries a batch of setting updates. Types unknown to deviceInfo are
                // skipped, and listeners are notified even when the resulting array is empty.
                ArrayList<SettingItem> changedSettings = new ArrayList<>();
                for (HashMap settingInfo : (ArrayList<HashMap>) otherInfo.get("settinginfos")) {
                    String type = (String) settingInfo.get("type");
                    String param = (String) settingInfo.get("param");
                    String options = (String) settingInfo.get("options");
                    SettingItem item = deviceInfo.settings.get(type);
                    if (item != null) {
                        item.setStatus(param);
                        item.setOptions(options);
                        changedSettings.add(item);
                    }
                }
                FragmentNavigator.notifySettingsChanged(changedSettings.toArray(new SettingItem[0]));
                break;
            }
            case 68:
            case 69:
            case 70:
                showErrorMessage(cameraNotificationEvent, 0);
                break;
            case 71:
                // Events 71, 72 and 73 start a phone-side event recording; the prefix letter
                // becomes the first character of the file name, and "R" also switches pip style.
                startEventRecording("G", cameraNotificationEvent, otherInfo);
                break;
            case 72:
                startEventRecording("S", cameraNotificationEvent, otherInfo);
                break;
            case 73:
                startEventRecording("R", cameraNotificationEvent, otherInfo);
                break;
            case 76:
                if (pipStyle != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSetting(pipStyle);
                            FragmentNavigator.notifySettingChanged(pipStyle);
                        }
                    }).start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks whether to keep the camera's auto record, or turns it off without asking.
     */
    private void promptAutoRecord() {
        final SettingItem recordSetting = deviceInfo.settings.get("check_auto_record");
        if (recordSetting == null)
            return;

        Availability extAudioManager = this.statusListener;
        // The dialog is skipped and auto record turned off silently when the silent-stop option is
        // set and either the status listener reports available or the client has an active task.
        if (AppConfig.stopAutoRecordSilently
                && (extAudioManager != null && extAudioManager.isAvailable() || cameraClient.hasActiveTask(null))) {
            // silently stop auto record
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setSetting(recordSetting, "off", false, false);
                }
            }).start();
            return;
        }

        MessageDialog dialog = new MessageDialog(MainActivity.instance);
        dialog.setTitle(MainActivity.instance.getString(R.string.fn_title_camera_auto_record));
        dialog.setMessage(MainActivity.instance.getString(R.string.fn_msg_check_auto_record));
        dialog.setCancelable(false);
        dialog.setPositiveButton(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_start_now),
                new AlternateConfirmListener(this, recordSetting), true);
        dialog.setNegativeButton(MainActivity.instance.getString(R.string.fn_btn_check_auto_record_cancel),
                new OffConfirmListener(this, recordSetting), true);
        // Stored in alertDialog so that events 19 and 46 can close it if the camera changes state
        // before the user answers.
        alertDialog = dialog;
        alertDialog.show();
    }

    /**
     * Maps an event number to a toast string. Events not listed return without showing anything,
     * so callers may pass any event code.
     */
    private void showErrorMessage(int rc, int duration) {
        int message;
        switch (rc) {
            case 4:
                // For event 4, the card-removed message replaces the out-of-space one when the
                // cached card status reads "removed".
                if (cardStatus != null && cardStatus.status.equals("removed"))
                    message = R.string.fn_msg_card_removed;
                else
                    message = R.string.fn_msg_no_more_space_stop;
                break;
            case 43:
                message = R.string.fn_msg_file_locked;
                break;
            case 60:
                message = R.string.fn_msg_unknown_error;
                break;
            case 63:
                message = R.string.fn_msg_camera_event_folder_full;
                break;
            case 68:
                message = R.string.msg_emergency_video_started;
                break;
            case 69:
                message = R.string.msg_emergency_video_ended;
                break;
            case 70:
                message = R.string.msg_emergency_video_recording;
                break;
            default:
                return;
        }
        MultiCamApplication.showToastResource(message, duration);
    }

    public void setStatusListener(Availability statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Gates every download. The check runs on the nearest existing ancestor because the target
     * folder may not exist yet. Below 100 MiB (104857600 = 100 × 1024 × 1024 bytes) free, it
     * cancels downloads and thumbnail downloads by passing null and returns false. It is
     * synchronized with the download methods so a check and the download that follows it do not
     * interleave.
     */
    private synchronized boolean hasFreeSpace(File file) {
        File nearestFile = nearestExistingDir(file);
        if (nearestFile.getFreeSpace() < 104857600L) {     // 100 MB
            setFileProtected((MediaFile) null, false);
            removeFile(null);
            if (!noSpaceWarningShown) {
                noSpaceWarningShown = true;
                MultiCamApplication.showToastResource(R.string.fn_msg_local_no_more_space, 0);
                // Clearing the flag after 2000 ms lets the next low-space event show the toast
                // again, while bursts of progress callbacks show it only once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        noSpaceWarningShown = false;
                    }
                }, 2000L);
            }
            return false;
        }
        return true;
    }

    private boolean reconnectOnError(HashMap result) {
        // Only cameras whose chip was reported at connect get this treatment. Every result map
        // passed in must carry an "errorCode" entry, and it must be the Integer -3 for equals() to
        // match.
        if (deviceInfo.chip != null && result.get("errorCode").equals(-3)) {
            // camera disconnected from network, but the client is not aware of it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onDisconnected(true, true);
                }
            }).start();
            return true;
        }
        return false;
    }

    /**
     * Reads the battery every 30 s on a background thread. A new thread is created only when none
     * is running.
     */
    private void startKeepAlive() {
        if (pollThread == null || !pollRunning) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            // woken up by stopPolling
                        }

                        // A thread that has been replaced by a newer pollThread exits without
                        // touching the field, so only the current thread clears it.
                        if (pollThread != this)
                            return;
                        if (!pollRunning) {
                            pollThread = null;
                            return;
                        }

                        refreshSetting(batteryLevel);
                        FragmentNavigator.notifySettingChanged(batteryLevel);
                    }
                }
            };

            pollRunning = true;
            pollThread.start();
        }
    }

    /**
     * Walks up parents until a path exists; e.g. for /a/b/c where only /a exists, it returns /a.
     * If nothing on the path exists, the topmost path element is returned.
     */
    private static File nearestExistingDir(File file) {
        if (file.exists())
            return file;

        File parent = file.getParentFile();
        if (parent != null)
            return nearestExistingDir(parent);

        return file;
    }

    /**
     * The cache string has the form "ssid,mac,name;ssid,mac,name;" as written by saveToCache.
     * Entries without exactly three comma-separated fields are skipped, including the empty string
     * that splitting an empty preference produces, and names containing commas.
     */
    public static ArrayList<RemoteCameraHandler> loadCachedCameras() {
        ArrayList<RemoteCameraHandler> cachedCameras = new ArrayList<RemoteCameraHandler>();

        String[] cameraInfos = GpsPrefs.getStringPref("cameraInfoCache", "").split(";");
        for (String cameraInfo : cameraInfos) {
            String[] pair = cameraInfo.split(",");
            if (pair.length == 3) {
                RemoteCameraHandler cachedCamera;
                // saveToCache writes a null ssid as the text "null". Such entries are rebuilt
                // without an ssid, and the name is restored from the third field because the
                // constructor would otherwise name the camera after its mac.
                if (pair[0].equals("null")) {
                    cachedCamera = new RemoteCameraHandler(null, pair[1], null);
                    cachedCamera.name = pair[2];
                } else {
                    cachedCamera = new RemoteCameraHandler(pair[0], pair[1], null);
                }
                cachedCameras.add(cachedCamera);
            }
        }

        return cachedCameras;
    }

    private Thread pollThread = null;
    private boolean pollRunning = false;
    /**
     * Lets the anonymous threads in startEventRecording call setSetting through the CameraDevice
     * type.
     */
    final CameraDevice self = this;

    /**
     * Message 0 is the keep-alive watchdog armed in connect() and by event 50. When it fires, the
     * camera is disconnected off the main thread, and then CameraConnector.reconnect runs back on
     * the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectCamera(true);
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                CameraConnector.reconnect(MainActivity.instance, RemoteCameraHandler.this);
                            }
                        });
                    }
                }).start();
            }
        }
    };

    /**
     * At least one of ssid, mac or ip must be given. The display name prefers ssid, then ip, then
     * mac.
     */
    public RemoteCameraHandler(String ssid, String mac, String ip) {
        if (ssid == null && mac == null && ip == null)
            throw new IllegalArgumentException("ssid == null && mac == null && ip == null");

        type = CameraType.CAMERA_REMOTE;
        deviceInfo = new DeviceInfo();
        name = ssid != null ? ssid : (ip != null ? ip : mac);
        this.ssid = ssid;
        this.mac = mac != null ? mac.toUpperCase() : null;
        this.ip = ip;

        fileCache = StorageManager.getInstance();
        cameraClient = new SdkInitializer();

        thumbnailLoader = new ThumbnailLoader(cameraClient);
        // Thumbnails generated locally by ThumbnailLoader re-enter onThumbTransfer. Success
        // becomes DOWNLOADED and failure DOWNLOAD_SOURCE_NOT_FOUND, with checkIdr false, so no IDR
        // check runs on them.
        thumbnailLoader.setCallback(new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnail(boolean success, Object owner, File file, String filePath, long size, long totalSize, HashMap extra) {
                onThumbTransfer(owner, file, filePath, size, totalSize, extra, false, success ? DownloadError.DOWNLOADED : DownloadError.DOWNLOAD_SOURCE_NOT_FOUND);
            }
        });
    }

    /**
     * Identity rules. When neither side has mac or ssid, ip decides. When both have a mac, the
     * macs must match ignoring case, and the ssids only matter if both are set. Otherwise both
     * ssids must be present and equal. For example (mac "AA", ssid null) equals (mac "aa", ssid
     * "Cam").
     */
    @Override
    public boolean equals(Object object) {
        if (object == null || !(object instanceof RemoteCameraHandler))
            return false;

        RemoteCameraHandler another = (RemoteCameraHandler) object;
        if (another.mac == null && this.mac == null && another.ssid == null && this.ssid == null) {
            if (another.ip == null || this.ip == null)
                return false;
            return another.ip.equals(this.ip);
        }
        if (another.mac != null && this.mac != null) {
            if (!another.mac.equalsIgnoreCase(this.mac))
                return false;

            if (another.ssid != null && this.ssid != null && !another.ssid.equals(this.ssid))
                return false;
            return true;
        }
        if (another.ssid == null || this.ssid == null)
            return false;
        return another.ssid.equals(this.ssid);
    }

    @Override
    public String toString() {
        return "type: " + type + ", name: " + name + ", ssid: " + ssid + ", mac: " + mac + ", ip: " + ip;
    }

    @Override
    public String getFisheyeMode() {
        return fisheyeMode != null ? fisheyeMode.status : null;
    }

    @Override
    public String getVideoFisheyeMode() {
        return videoFisheyeModeSetting != null ? videoFisheyeModeSetting.status : null;
    }

    @Override
    public String getPhotoFisheyeMode() {
        return photoFisheyeModeSetting != null ? photoFisheyeModeSetting.status : null;
    }

    @Override
    public LiveView createLiveView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        // The returned view is also kept, because events and commands in this class drive it.
        return (liveView = new RemoteCameraView(context, this, recordingStatusView, liveStreamStatusView));
    }

    @Override
    public LiveView getLiveView() {
        return liveView;
    }

    /**
     * Opens the session and validates the camera. busy is set only around the blocking connect
     * call. A non-zero errorCode returns a result built from the client's map.
     */
    @Override
    public CommandResult connect() {
        busy = true;
        LiveFragment2.showConnectOnResume = false;
        HashMap ret = cameraClient.connect(this.ip, null, true, AppConfig.connectOption);
        busy = false;
        if (!ret.get("errorCode").equals(0))
            return new CommandResult(ret);

        // With VR enabled, cameras failing isSupportedDevice are refused before any device info is
        // copied.
        if (AppConfig.vrEnabled && !isSupportedDevice(ret))
            return new CommandResult(false);

        // Each identity field is copied only when present, so values missing from this reply keep
        // whatever deviceInfo already held.
        Object val;
        if ((val = ret.get("platform")) != null)
            deviceInfo.platform = val.toString();

        if ((val = ret.get("chip")) != null)
            deviceInfo.chip = val.toString();

        if ((val = ret.get("app_type")) != null)
            deviceInfo.appType = val.toString();

        if ((val = ret.get("api_ver")) != null)
            deviceInfo.apiVer = val.toString();

        if ((val = ret.get("fw_ver")) != null) {
            deviceInfo.fwVer = val.toString();
        }

        if ((val = ret.get("sdk_ver")) != null)
            deviceInfo.sdkVer = val.toString();

        if ((val = ret.get("model")) != null)
            deviceInfo.model = val.toString();
        if ((val = ret.get("brand")) != null)
            deviceInfo.brand = val.toString();

        if ((val = ret.get("root_path")) != null)
            deviceInfo.rootPath = val.toString();

        if ((val = ret.get("sec_postfix")) != null)
            deviceInfo.secPostfix = val.toString();

        if ((val = ret.get("sn")) != null)
            deviceInfo.sn = val.toString();
        if ((val = ret.get("endID")) != null)
            deviceInfo.endId = val.toString();

        if (connectionChecker != null && connectionChecker.check(deviceInfo))
            return new CommandResult(false, Integer.valueOf(-2));

        val = ret.get("settinginfos");
        // A new settings list clears deviceInfo.settings, so the next loadSettings takes the
        // first-load path and rebuilds every item from this list.
        if (val instanceof ArrayList) {
            //noinspection unchecked
            settingInfos = (ArrayList<HashMap<String, Object>>) val;
            deviceInfo.settings.clear();
        }

        // This object becomes the listener only after every check has passed. The watchdog is then
        // armed for 14000 ms and is pushed back by each event 50.
        cameraClient.setListener(this);
        if (AppConfig.keepAliveCheck) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 14000L);
        }

        return new CommandResult(true);
    }

    /**
     * Reads one value through ParamMapper. On errorCode 0 with a non-null param, it stores the
     * value in the item and returns it in the result. Every other case returns a result built from
     * the raw map.
     */
    @Override
    public CommandResult refreshSetting(final SettingItem setting) {
        busy = true;
        HashMap ret = ParamMapper.getParam(deviceInfo, cameraClient, setting);
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (ret.get("errorCode").equals(0)) {
            final String param = (String) ret.get("param");
            if (param != null) {
                setting.setStatus(param);
                CommandResult result = new CommandResult(true);
                result.setValue(param);
                return result;
            }
        }

        return new CommandResult(ret);
    }

    public HashMap getCameraStatus() {
        // With keep-alive checking on, the connection is probed first so that a dead link is
        // detected before the status read.
        if (AppConfig.keepAliveCheck)
            cameraClient.checkConnection();
        return cameraClient.getStatus();
    }

    /**
     * The camera's live stream URLs, as the live view plays them.
     */
    public HashMap fetchAllSettings() {
        return cameraClient.getStreamUrls();
    }

    public String getTransport() {
        // Defaults to "udp" when the camera reports no rtsp_transport setting.
        return rtspTransport != null ? rtspTransport.status : "udp";
    }

    public boolean isEventRecordingOn() {
        return eventRecordingActive;
    }

    public void setEventRecordingActive(boolean eventRecordingActive) {
        this.eventRecordingActive = eventRecordingActive;
    }

    public void setSaving(boolean eventRecording) {
        this.eventRecording = eventRecording;
    }

    /**
     * Converts the se_recsec label to milliseconds; e.g. "20 sec" gives 20000. An unknown label or
     * a missing setting leaves recordDurationMs unchanged.
     */
    public void updateRecordDuration() {
        SettingItem recordDurationItem = deviceInfo.settings.get("se_recsec");
        if (recordDurationItem != null) {
            long eventRecordDuration;
            switch (recordDurationItem.status) {
                case "10 sec":
                    eventRecordDuration = 10000L;
                    break;
                case "20 sec":
                    eventRecordDuration = 20000L;
                    break;
                case "30 sec":
                    eventRecordDuration = 30000L;
                    break;
                case "60 sec":
                    eventRecordDuration = 60000L;
                    break;
                default:
                    return;
            }
            this.recordDurationMs = eventRecordDuration;
        }
    }

    public Timer getRecordTimer() {
        return recordTimer;
    }

    public boolean isSaving() {
        return this.eventRecording;
    }

    /**
     * Guards against overlapping event recordings. It is set at the start of startEventRecording
     * and cleared by its early exits or by the end-of-recording timer.
     */
    private boolean eventRecording = false;
    /**
     * True from the moment the live view starts recording until the duration timer fires.
     */
    private boolean eventRecordingActive = false;
    /**
     * The pip style in effect before an event recording, restored by restorePipStyle after an "R"
     * recording.
     */
    private String lastEventRecordingState = "";

    // Deletes the oldest recordings until enough space is free.
    // Returns 0 if not enough space can be freed, 1 if there is enough space,
    // 2 if files were removed to stay within the storage limit.
    public int ensureStorage(String path, Long durationMs) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        // Worst-case need is 4000 bytes per millisecond; a 30000 ms recording asks for 120,000,000
        // bytes.
        long sizeNeeded = durationMs * 4000L;
        SettingItem maxCap = AppSettingsRegistry.getInstance().settings.get("storage_available_limit");
        // The user's storage limit applies only when saving to the phone, the limit setting
        // exists, and the model differs from the single excluded literal.
        if (maxCap != null && deviceInfo.settings.get("se_saveplace") != null
                && deviceInfo.settings.get("se_saveplace").status.equals("phone") && !deviceInfo.model.equals("DR77Y")) {
            String maxCapString = maxCap.getDisplayValue(MainActivity.instance);
            // The display value loses its last two characters (the unit) and is scaled by 10^9;
            // e.g. "8.0GB" gives 8,000,000,000 bytes.
            long maxCapByte = (long) (Float.parseFloat(maxCapString.substring(0, maxCapString.length() - 2)) * 1000.0F * 1000.0F * 1000.0F);
            long freeSpace = dir.getFreeSpace();
            File[] files = dir.listFiles();
            // When free space is already at or above the limit, the method returns 1 without
            // deleting anything.
            if (dir.getFreeSpace() < maxCapByte) {
                if (files != null && files.length != 0) {
                    // Oldest files are deleted until free space has grown by 70 bytes per
                    // millisecond over the starting amount; 30000 ms needs 2,100,000 extra bytes.
                    // The method then returns 2.
                    while (dir.getFreeSpace() < durationMs * 70L + freeSpace) {
                        File[] currentFiles = dir.listFiles();
                        if (currentFiles != null && currentFiles.length != 0) {
                            File oldest = null;
                            for (int i = 0; i < currentFiles.length; i++) {
                                if (i == 0) {
                                    oldest = currentFiles[i];
                                } else if (currentFiles[i].lastModified() < oldest.lastModified()) {
                                    oldest = currentFiles[i];
                                }
                            }
                            oldest.delete();
                            continue;
                        }
                        // With the folder emptied, 0 is returned only if free space is below the
                        // full 4000 bytes/ms need; otherwise the loop stops and 2 is returned.
                        if (dir.getFreeSpace() < durationMs * 4000L)
                            return 0;
                        break;
                    }
                    return 2;
                }
                return 0;
            }
        } else {
            // Without the limit, the oldest files are deleted one by one until free space covers
            // sizeNeeded. If the folder runs empty first, 0 is returned.
            while (dir.getFreeSpace() < sizeNeeded) {
                File[] files = dir.listFiles();
                if (files == null || files.length == 0)
                    return 0;
                File oldest = null;
                for (int i = 0; i < files.length; i++) {
                    if (i == 0) {
                        oldest = files[i];
                    } else if (files[i].lastModified() < oldest.lastModified()) {
                        oldest = files[i];
                    }
                }
                oldest.delete();
            }
        }
        return 1;
    }

    /**
     * Records the live view to a phone file for recordDurationMs. It returns early when the view
     * is detached or a recording is already running. The call blocks its thread until the view is
     * full screen, so it runs on event threads rather than the one that makes the view full
     * screen.
     */
    public void startEventRecording(final String prefix, final int eventResult, final HashMap listener) {
        if (liveView == null || liveView.getParent() == null) {
            return;
        }
        if (eventRecording) {
            return;
        }

        eventRecording = true;
        final int count;

        // The file counter runs 1..9999. A stored 0 becomes 1, and 9999 wraps to 0; the value
        // stored afterwards is count + 1.
        if (GpsPrefs.getInt("file_number", 0) == 0) {
            count = 1;
        } else if (GpsPrefs.getInt("file_number", 0) == 9999) {
            count = 0;
        } else {
            count = GpsPrefs.getInt("file_number", 0);
        }
        lastEventRecordingState = this.pipStyle != null ? this.pipStyle.status : "";
        final String count_sec = String.format("%04d", Integer.valueOf(count));
        // The name is the prefix, the phone's date and time with underscores, and the counter
        // padded to four digits; e.g. count 7 gives a name ending in "_0007".
        final String fileName = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_").format(new Date()) + count_sec;
        final String mFilePath;
        final SettingItem savePlace = this.deviceInfo.settings.get("se_saveplace");

        // Only an explicit "phone" save place uses the app files folder. A missing setting and
        // every other value use the event recording path.
        if (savePlace != null) {
            if (savePlace.status.equals("phone")) {
                mFilePath = MultiCamApplication.filesPath + "EventRec/";
            } else {
                mFilePath = MultiCamApplication.eventRecPath + "EventRec/";
            }
        } else {
            mFilePath = MultiCamApplication.eventRecPath + "EventRec/";
        }

        liveView.stopTimers();
        updateRecordDuration();
        // A 60 s recording uses a smaller 480×272 live view position; every other duration uses
        // 640×360.
        if (recordDurationMs == 60000L) {
            liveView.setPosition(480, 272);
        } else {
            liveView.setPosition(640, 360);
        }
        final SettingItem overwrite = this.deviceInfo.settings.get("se_overwrite");

        // Storage is checked only when the camera reports se_overwrite. "on" lets ensureStorage
        // delete old recordings, and any other value only verifies free space.
        if (overwrite != null) {
            if (overwrite.status.equals("on")) {
                int resultCode = ensureStorage(mFilePath, recordDurationMs);
                // Code 0 aborts. The event count is still forwarded, the fixed message dialog is
                // shown, the camera's card-full item is written when dashcam features are on, the
                // screen saver is reset, and the guard flag is cleared.
                if (resultCode == 0) {
                    FragmentNavigator.notifyEvent(eventResult, listener.get("count"));
                    MultiCamApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = MainActivity.instance;
                            DialogHelper.show(activity, "", "スマートフォンの容量が不足している為、イベント記録できません", Gravity.CENTER, activity.getString(R.string.fn_btn_ok), null);
                        }
                    });
                    if (AppConfig.dashcamFeatures && deviceInfo.settings.get("se_card_full") != null) {
                        Thread updateCardFullWarning = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                self.setSetting(deviceInfo.settings.get("se_card_full"), "", false, false);
                            }
                        });
                        updateCardFullWarning.start();
                    }
                    liveView.resetScreenSaver();
                    eventRecording = false;
                    return;
                }
                FragmentNavigator.notifyEvent(eventResult, listener.get("count"));
                // Code 2 (files were deleted to stay within the limit) shows the same dialog and
                // card-full write but then continues to record.
                if (resultCode != 1) {
                    MultiCamApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = MainActivity.instance;
                            DialogHelper.show(activity, "", "スマートフォンの容量が不足している為、イベント記録できません", Gravity.CENTER, activity.getString(R.string.fn_btn_ok), null);
                        }
                    });
                    if (AppConfig.dashcamFeatures && deviceInfo.settings.get("se_card_full") != null) {
                        Thread updateCardFullWarning = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                self.setSetting(deviceInfo.settings.get("se_card_full"), "", false, false);
                            }
                        });
                        updateCardFullWarning.start();
                    }
                }

            } else {
                final File fileDir = new File(mFilePath);
                FragmentNavigator.notifyEvent(eventResult, listener.get("count"));
                // Without overwrite, the need is 4000 bytes per millisecond, or the whole user
                // limit in bytes when the phone-limit conditions hold. Below that, the recording
                // aborts like code 0.
                long sizeNeeded = recordDurationMs * 4000L;
                SettingItem maxCap = AppSettingsRegistry.getInstance().settings.get("storage_available_limit");
                if (maxCap != null && deviceInfo.settings.get("se_saveplace") != null && deviceInfo.settings.get("se_saveplace").status.equals("phone") && !deviceInfo.model.equals("DR77Y")) {
                    String maxCapString = maxCap.getDisplayValue(MainActivity.instance);
                    float maxCapFloat = Float.parseFloat(maxCapString.substring(0, maxCapString.length() - 2));
                    long maxCapByte = (long) (maxCapFloat * 1000.0F * 1000.0F * 1000.0F);
                    sizeNeeded = maxCapByte;
                }
                if (fileDir.getFreeSpace() < sizeNeeded) {
                    MultiCamApplication.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = MainActivity.instance;
                            DialogHelper.show(activity, "", "スマートフォンの容量が不足している為、イベント記録できません", Gravity.CENTER, activity.getString(R.string.fn_btn_ok), null);
                        }
                    });
                    if (AppConfig.dashcamFeatures && deviceInfo.settings.get("se_card_full") != null) {
                        Thread updateCardFullWarning = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                self.setSetting(deviceInfo.settings.get("se_card_full"), "", false, false);
                            }
                        });
                        updateCardFullWarning.start();
                    }
                    liveView.resetScreenSaver();
                    eventRecording = false;
                    return;
                }
            }
        }

        // Waits without a timeout, polling once a second, until the live view is full screen.
        while (!liveView.isFullScreen()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The "R" prefix needs pip style "2T2F". If the camera does not offer it, or the switch
        // fails, the guard flag is cleared and nothing is recorded.
        if (prefix == "R") {
            if (pipStyle.options.contains("2T2F")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The switch runs with fromUi true so its outcome is reported. The
                        // full-screen wait is repeated because changing pip style restarts the
                        // stream layout.
                        final CommandResult setPip = self.setSetting(pipStyle, "2T2F", true, false);

                        if (setPip != null && setPip.success) {
                            while (!liveView.isFullScreen()) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            liveView.toggleRecording(fileName, mFilePath);
                            eventRecordingActive = true;

                            MultiCamApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The counter is persisted on the main thread only after
                                    // recording has started, so aborted attempts do not use up a
                                    // number.
                                    GpsPrefs.putInt2("file_number", count + 1);
                                }
                            });

                            // end the event recording after the configured duration
                            recordTimer = new Timer();
                            // The timer task ends the window: it cancels its own timer, puts back
                            // the earlier pip style and clears both recording flags.
                            TimerTask recordTimerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    recordTimer.cancel();
                                    restorePipStyle();
                                    eventRecordingActive = false;
                                    eventRecording = false;
                                }
                            };
                            recordTimer.schedule(recordTimerTask, recordDurationMs);
                        } else {
                            eventRecording = false;
                        }
                    }
                }).start();
            } else {
                eventRecording = false;
            }
        } else {
            // Other prefixes record at once without changing pip style; their timer only clears
            // the flags after recordDurationMs.
            liveView.toggleRecording(fileName, mFilePath);
            eventRecordingActive = true;
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    GpsPrefs.putInt2("file_number", count + 1);
                }
            });
            this.recordTimer = new Timer();
            TimerTask recordTimerTask = new TimerTask() {
                @Override
                public void run() {
                    recordTimer.cancel();
                    eventRecordingActive = false;
                    eventRecording = false;
                }
            };
            recordTimer.schedule(recordTimerTask, recordDurationMs);
        }
    }

    /**
     * Nothing is sent when the saved style was already "2T2F", because the recording did not
     * change it.
     */
    public void restorePipStyle() {
        if (!lastEventRecordingState.equals("2T2F"))
            setSetting(pipStyle, lastEventRecordingState, false, false);
    }

    public void setP2pShareInfo(String macAddress, String uid, String password, String deviceName, String domain) {
        // Builds the share link: a fixed scheme followed by the Base64 (no line wrap) of a query
        // string holding domain, uid, password, name and mac in that order.
        shareUrl = "OTCam360://p2pshare?" + Base64.encodeToString(("SELECT_KEY_P2P_DOMAIN=" + domain + "&SELECT_KEY_P2P_UID=" + uid
                + "&SELECT_KEY_P2P_PASSWORD=" + password + "&SELECT_KEY_NAME=" + deviceName + "&SELECT_KEY_MAC_ADDR=" + macAddress).getBytes(),
                Base64.NO_WRAP);
    }

    /**
     * Wakes the sleeping poll thread so it sees pollRunning false and nulls pollThread itself.
     */
    public void stopPolling() {
        if (pollThread != null) {
            pollRunning = false;
            pollThread.interrupt();
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    @Override
    public boolean isStreaming() {
        return rtmpActive;
    }

    @Override
    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Accepts only when systemID is absent or equals the expected literal, and endID is absent or
     * an integer in 0..9999; e.g. "12345" and "abc" are both rejected.
     */
    private boolean isSupportedDevice(HashMap result) {
        Object systemID = result.get("systemID");
        if (systemID != null && !systemID.toString().equals("OTUS")) {
            return false;
        }
        Object endID = result.get("endID");
        if (endID != null) {
            try {
                int id = Integer.parseInt(endID.toString());
                if (id < 0 || id > 9999) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Re-reads the general free counter and the counter for the current mode. With no mode
     * setting, both video and photo counters are read.
     */
    private void refreshFreeSettings() {
        SettingItem setting = deviceInfo.settings.get("camera_free");
        if (setting != null)
            refreshSetting(setting);

        if (isVideoMode()) {
            setting = deviceInfo.settings.get("video_free");
            if (setting != null)
                refreshSetting(setting);
        }

        if (isPhotoMode()) {
            setting = deviceInfo.settings.get("photo_free");
            if (setting != null)
                refreshSetting(setting);
        }
    }

    /**
     * These helpers send "off" only when the setting exists and is not already off. fromUi is
     * passed as both fromUi and prompt.
     */
    private void disableTimelapsePhoto(boolean fromUi) {
        if (photoTimelapseSetting != null && !photoTimelapseSetting.status.equals("off"))
            setSetting(photoTimelapseSetting, "off", fromUi, fromUi);
    }

    private void disableSelftimer(boolean fromUi) {
        if (photoSelftimerSetting != null && !photoSelftimerSetting.status.equals("off"))
            setSetting(photoSelftimerSetting, "off", fromUi, fromUi);
    }

    private void disableVideoTimelapse(boolean fromUi) {
        if (videoTimelapseSetting != null && !videoTimelapseSetting.status.equals("off"))
            setSetting(videoTimelapseSetting, "off", fromUi, fromUi);
    }

    /**
     * Switches mode and sub-mode. Only the result of the primary change is checked; the
     * preparatory mode switch in the timelapse and self-timer branches is ignored. With no mode
     * setting, or MODE_VIDEO_TIMELAPSE with a null value, nothing is sent and success is returned.
     */
    @Override
    public CommandResult setCaptureMode(CameraMode mode, String value, boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        CommandResult commandResult = null;

        if (modeSetting != null) {
            if (mode == CameraMode.MODE_VIDEO) {
                if (!modeSetting.status.equals("video"))
                    commandResult = setSetting(modeSetting, "video", false, fromUi);

                disableVideoTimelapse(fromUi);
            } else if (mode == CameraMode.MODE_VIDEO_TIMELAPSE && value != null) {
                SettingItem timelapseSetting = deviceInfo.settings.get("video_timelapse");

                if (!modeSetting.status.equals("video"))
                    setSetting(modeSetting, "video", false, fromUi);

                commandResult = setSetting(timelapseSetting, value, false, fromUi);
            } else if (mode == CameraMode.MODE_PHOTO) {
                if (!modeSetting.status.equals("photo"))
                    commandResult = setSetting(modeSetting, "photo", false, fromUi);
                disableSelftimer(fromUi);
                disableTimelapsePhoto(fromUi);
            } else if (mode == CameraMode.MODE_PHOTO_SELFTIMER) {
                SettingItem timelapseSetting = deviceInfo.settings.get("photo_selftimer");
                if (!modeSetting.status.equals("photo"))
                    setSetting(modeSetting, "photo", false, fromUi);

                commandResult = setSetting(timelapseSetting, value, false, fromUi);
                disableTimelapsePhoto(fromUi);
            } else if (mode == CameraMode.MODE_PHOTO_TIMELAPSE) {
                SettingItem timelapseSetting = deviceInfo.settings.get("photo_timelapse");

                if (!modeSetting.status.equals("photo"))
                    setSetting(modeSetting, "photo", false, fromUi);

                commandResult = setSetting(timelapseSetting, value, false, fromUi);
                disableSelftimer(fromUi);
            }

            // A failure is shown only for UI calls, and the returned result keeps only the error
            // code.
            if (commandResult != null && !commandResult.success) {
                if (fromUi)
                    ErrorReporter.report(commandResult, 0);

                return new CommandResult(false, commandResult.error);
            }

        }

        return new CommandResult(true);
    }

    @Override
    public CommandResult getSettings(boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        busy = true;
        // The command actually sent is the client's toggleRecord. What follows refreshes the
        // stream, status, pending clock and free counters around it.
        HashMap ret = cameraClient.toggleRecord();
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (fromUi)
            ErrorReporter.report(ret, 0);

        // The loading indicator is shown on the main thread, while the stream restart happens on
        // the calling thread.
        if (liveView != null && liveView.isShown() && !liveView.isFullScreen()) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    liveView.showStreamLoading();
                }
            });
            liveView.restartStream();
        }

        if (statusSetting != null) {
            refreshSetting(statusSetting);
            FragmentNavigator.notifySettingChanged(statusSetting);
            if (liveView != null && liveView.isShown())
                liveView.startSensors();
        }

        if (ret.get("errorCode").equals(0)) {
            // This retries the clock write that failed in loadSettings. It happens once, because
            // the flag is cleared first.
            if (cameraClockPending && cameraClockSetting != null) {
                // clock sync failed while loading settings, retry now
                cameraClockPending = false;
                setSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false);
            }

            CommandResult result = new CommandResult(true);

            // When the camera returns a file path, its thumbnail is downloaded under the
            // "snapshot" owner and the path is returned as the value.
            final String snapshotFile = (String) ret.get("param");
            if (snapshotFile != null) {
                MediaFile file = new MediaFile(snapshotFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
                if (hasFreeSpace(file.getStorageDir()))
                    cameraClient.downloadThumbnail("snapshot", file.getStorageDir(), file.file, false, 0);
                result.setValue(snapshotFile);
            }

            SettingItem freeItem = deviceInfo.settings.get("video_free");
            if (freeItem != null) {
                refreshSetting(freeItem);
                FragmentNavigator.notifySettingChanged(freeItem);
            }

            freeItem = deviceInfo.settings.get("camera_free");
            if (freeItem != null) {
                refreshSetting(freeItem);
                FragmentNavigator.notifySettingChanged(freeItem);
            }

            return result;
        }

        return new CommandResult(ret);
    }

    /**
     * Counterpart of refreshSetting for the option list; on success the options string is stored
     * in the item and returned as the value.
     */
    public CommandResult refreshSettingOptions(SettingItem setting) {
        busy = true;
        HashMap ret = ParamMapper.getParamOptions(deviceInfo, cameraClient, setting);
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (ret.get("errorCode").equals(0)) {
            final String options = (String) ret.get("param");
            if (options != null) {
                setting.setOptions(options);
                CommandResult result = new CommandResult(true);
                result.setValue(options);
                return result;
            }
        }

        return new CommandResult(ret);
    }

    @Override
    public CommandResult getParam(String path, String type) {
        // The answer is returned as the result's options, not its value, and the client's map is
        // not checked for the -3 reconnect case.
        HashMap ret = cameraClient.getParam(path, type);
        if (ret.get("errorCode").equals(0)) {
            Object val = ret.get("param");
            if (val != null) {
                CommandResult result = new CommandResult(true);
                result.setOptions(val.toString());
                return result;
            }
        }

        return new CommandResult(ret);
    }

    @Override
    public CommandResult getBatteryLevel() {
        final HashMap ret = cameraClient.getBatteryLevel();
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (ret.get("errorCode").equals(0)) {
            String param = (String) ret.get("param");
            if (param != null) {
                try {
                    CommandResult result = new CommandResult(true);
                    // An unparsable level falls through to a result built from the raw map, even
                    // though errorCode was 0.
                    result.setValue(Integer.parseInt(param));
                    return result;
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return new CommandResult(ret);
    }

    @Override
    public CommandResult takePhoto(boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        busy = true;
        HashMap ret = cameraClient.takePhoto();
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (fromUi)
            ErrorReporter.report(ret, 0);

        // The windowed stream is restarted after the shot. Status is re-read only during photo
        // timelapse, when a shot changes the capture state.
        if (liveView != null && liveView.isShown() && !liveView.isFullScreen())
            liveView.restartStream();

        if (isPhotoTimelapseActive()) {
            if (statusSetting != null) {
                refreshSetting(statusSetting);
                FragmentNavigator.notifySettingChanged(statusSetting);
                if (liveView != null && liveView.isShown())
                    liveView.startSensors();
            }
        }

        if (ret.get("errorCode").equals(0)) {
            CommandResult result = new CommandResult(true);

            final String snapshotFile = (String) ret.get("param");
            if (snapshotFile != null) {
                MediaFile file = new MediaFile(snapshotFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
                if (hasFreeSpace(file.getStorageDir()))
                    cameraClient.downloadThumbnail("snapshot", file.getStorageDir(), file.file, false, 0);
                result.setValue(snapshotFile);
            }

            SettingItem freeItem = deviceInfo.settings.get("photo_free");
            if (freeItem != null) {
                refreshSetting(freeItem);
                FragmentNavigator.notifySettingChanged(freeItem);
            }

            return result;
        }

        return new CommandResult(ret);
    }

    @Override
    public void clearLastFile() {
        lastFile = null;
    }

    @Override
    public CommandResult takeVideoSnapshot(boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        // Mirrors takePhoto but uses the client's video snapshot command; success likewise
        // refreshes the photo free counter.
        busy = true;
        HashMap ret = cameraClient.takeVideoSnapshot();
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (fromUi)
            ErrorReporter.report(ret, 0);

        if (liveView != null && liveView.isShown() && !liveView.isFullScreen())
            liveView.restartStream();

        if (isPhotoTimelapseActive()) {
            if (statusSetting != null) {
                refreshSetting(statusSetting);
                FragmentNavigator.notifySettingChanged(statusSetting);
                if (liveView != null && liveView.isShown())
                    liveView.startSensors();
            }
        }

        if (ret.get("errorCode").equals(0)) {
            CommandResult result = new CommandResult(true);

            final String snapshotFile = (String) ret.get("param");
            if (snapshotFile != null) {
                MediaFile file = new MediaFile(snapshotFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 0L, false);
                if (hasFreeSpace(file.getStorageDir()))
                    cameraClient.downloadThumbnail("snapshot", file.getStorageDir(), file.file, false, 0);
                result.setValue(snapshotFile);
            }

            SettingItem freeItem = deviceInfo.settings.get("photo_free");
            if (freeItem != null) {
                refreshSetting(freeItem);
                FragmentNavigator.notifySettingChanged(freeItem);
            }

            return result;
        }

        return new CommandResult(ret);
    }

    /**
     * Saves a frame from the local live view rather than commanding the camera. It reports message
     * 6 on success and -101 on failure.
     */
    @Override
    public CommandResult finishRecording(boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        if (liveView == null) {
            if (fromUi)
                ErrorReporter.report(-101, 0);

            return new CommandResult(false);
        }

        busy = true;
        CommandResult result = liveView.takeSnapshot();
        busy = false;

        if (fromUi)
            ErrorReporter.report(result.success ? 6 : -101, 0);

        if (result.file != null) {
            MediaFile file = new MediaFile(new File(result.file));

            // lastFile changes only when the cache accepts the new file. The gallery copy is
            // attempted either way when enabled.
            if (fileCache.addFile(file)) {
                lastFile = file;
                FragmentNavigator.notifyThumbnailReady(file);
            }

            if (AppConfig.saveToGallery && fileCache.copyToGallery(file))
                FragmentNavigator.notifyFileSaved(file);
        }

        return result;
    }

    @Override
    public CommandResult startLiveStream(String audioDevice, StreamListener listener, boolean audioEnabled) {
        // Live streaming is not available for this camera type.
        return new CommandResult(false);
    }

    @Override
    public CommandResult getDeviceStatusFromSdk(String fn) {
        HashMap ret = cameraClient.sendCommand(fn);
        if (ret.get("errorCode").equals(0))
            return new CommandResult(true);

        return new CommandResult(ret);
    }

    @Override
    public CommandResult setSetting(final SettingItem setting, String value, boolean fromUi, boolean prompt) {
        // While RTMP is active, only rtmp_enable itself may be changed, so that streaming can
        // still be switched off.
        if (rtmpActive && !setting.type.equals("rtmp_enable")) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        // In VR builds, "fisheye_ball" and "single_fisheye" are both sent as "single_fisheye", and
        // the chosen display is kept in the vr_display_mode preference.
        if (AppConfig.vrEnabled && value != null) {
            GpsPrefs.LensMode fishEyeModeChanged;
            if (value.equals("fisheye_ball")) {
                fishEyeModeChanged = GpsPrefs.LensMode.MODE_BALL;
                GpsPrefs.putInt2("vr_display_mode", fishEyeModeChanged.ordinal());
                value = "single_fisheye";
            } else if (value.equals("single_fisheye")) {
                fishEyeModeChanged = GpsPrefs.LensMode.MODE_SINGLE_FISHEYES;
                GpsPrefs.putInt2("vr_display_mode", fishEyeModeChanged.ordinal());
                value = "single_fisheye";
            }

            // Moving between those two display modes needs no camera command. For example, status
            // "single_fisheye" with value "fisheye_ball" stores the ball display mode, keeps the
            // status, and returns success.
            if (value.equals("single_fisheye")
                    && (setting.status.equals("fisheye_ball") || setting.status.equals("single_fisheye"))) {
                // switching between the fisheye display modes is handled locally
                setting.setStatus(value);
                ErrorReporter.report(1, 0);
                return new CommandResult(true);
            }
        }

        busy = true;
        HashMap ret = ParamMapper.setParam(deviceInfo, cameraClient, setting, value);
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        // Any camera command restarts a windowed, shown stream, since setting changes can alter
        // the stream.
        if (liveView != null && liveView.isShown() && !liveView.isFullScreen())
            liveView.restartStream();

        if (ret.get("errorCode").equals(0)) {
            final String reset = (String) ret.get("param");

            // Success messages depend on the returned param: camera restart reports 2, Wi-Fi
            // restart 3, disconnect 4, and anything else 1.
            if (fromUi) {
                if (reset != null && reset.equals("reset_after_camera_restart"))
                    ErrorReporter.report(2, 0);
                else if (reset != null && reset.equals("reset_after_camera_wifi_restart"))
                    ErrorReporter.report(3, 0);
                else if (reset == null || !reset.equals("reset_after_disconnect"))
                    ErrorReporter.report(1, 0);
                else
                    ErrorReporter.report(4, 0);
            }

            // With "reset_immediate" the cached status is not overwritten with the requested
            // value.
            if (reset == null || !reset.equals("reset_immediate"))
                setting.setStatus(value);

            CommandResult result;
            SettingItem freeItem;
            // Settings that affect others trigger re-reads: mode refreshes status and free
            // counters, fisheye modes refresh resolution value and options, resolutions refresh
            // free counters, and burst and self-timer refresh each other. Sensitivity refreshes
            // the G-sensor axes (only for "on") and parking monitoring, which refreshes
            // sensitivity.
            if (setting.type.equals("mode")) {
                if (value != null && !value.equals("playback")) {
                    if (statusSetting != null) {
                        refreshSetting(statusSetting);
                        if (liveView != null && liveView.isShown())
                            liveView.startSensors();
                    }

                    refreshFreeSettings();
                }
            } else if (setting.type.equals("video_fisheye_mode")) {
                SettingItem resSetting = this.deviceInfo.settings.get("video_resolution");
                if (resSetting != null) {
                    refreshSetting(resSetting);
                    refreshSettingOptions(resSetting);
                }

            } else if (setting.type.equals("photo_fisheye_mode")) {
                SettingItem resSetting = this.deviceInfo.settings.get("photo_resolution");
                if (resSetting != null) {
                    refreshSetting(resSetting);
                    refreshSettingOptions(resSetting);
                }
            } else if (setting.type.equals("photo_resolution")) {
                freeItem = this.deviceInfo.settings.get("photo_free");
                if (freeItem != null)
                    refreshSetting(freeItem);
            } else if (setting.type.equals("video_resolution")) {
                freeItem = this.deviceInfo.settings.get("video_free");
                if (freeItem != null)
                    refreshSetting(freeItem);
            } else if (setting.type.equals("photo_burst")) {
                freeItem = this.deviceInfo.settings.get("photo_selftimer");
                if (freeItem != null)
                    refreshSetting(freeItem);
            } else if (setting.type.equals("photo_selftimer")) {
                freeItem = this.deviceInfo.settings.get("photo_burst");
                if (freeItem != null)
                    refreshSetting(freeItem);
            } else if (setting.type.equals("sensor_sensitivity")) {
                if (value != null && value.equals("on")) {
                    freeItem = deviceInfo.settings.get("gsensor_x");
                    if (freeItem != null)
                        refreshSetting(freeItem);
                    freeItem = deviceInfo.settings.get("gsensor_y");
                    if (freeItem != null)
                        refreshSetting(freeItem);
                    freeItem = deviceInfo.settings.get("gsensor_z");
                    if (freeItem != null)
                        refreshSetting(freeItem);
                }
                freeItem = deviceInfo.settings.get("parking_monitor_emr");
                if (freeItem != null)
                    refreshSetting(freeItem);
            } else if (setting.type.equals("parking_monitor_emr")) {
                freeItem = deviceInfo.settings.get("sensor_sensitivity");
                if (freeItem != null)
                    refreshSetting(freeItem);
            }

            result = new CommandResult(true);
            result.setValue(reset);
            return result;
        }

        // Failures are shown only when prompt is true, independently of fromUi.
        if (prompt)
            ErrorReporter.report(ret, 0);

        return new CommandResult(ret);
    }

    @Override
    public CommandResult queryDeviceInfo() {
        // These three queries return only success or failure; any data the client reads is not
        // copied into this object.
        HashMap ret = cameraClient.queryDeviceInfo();
        if (ret.get("errorCode").equals(0))
            return new CommandResult(true);

        return new CommandResult(ret);
    }

    @Override
    public CommandResult queryStorageInfo() {
        HashMap ret = cameraClient.queryStorageInfo();
        if (ret.get("errorCode").equals(0))
            return new CommandResult(true);

        return new CommandResult(ret);
    }

    @Override
    public CommandResult queryRecordingInfo() {
        HashMap ret = cameraClient.queryRecordingInfo();
        if (ret.get("errorCode").equals(0))
            return new CommandResult(true);

        return new CommandResult(ret);
    }

    @Override
    public CommandResult connectionCheck(boolean fromUi) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        busy = true;
        // Same pattern as getSettings, around the client's checkConnection: the stream is
        // restarted and status re-read, but free counters are not.
        HashMap<String, Object> ret = cameraClient.checkConnection();
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (fromUi)
            ErrorReporter.report(ret, 0);

        if (liveView != null && liveView.isShown() && !liveView.isFullScreen()) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    liveView.showStreamLoading();
                }
            });
            liveView.restartStream();
        }

        if (statusSetting != null) {
            refreshSetting(statusSetting);
            FragmentNavigator.notifySettingChanged(statusSetting);
            if (liveView != null && liveView.isShown())
                liveView.startSensors();
        }

        return new CommandResult(ret);
    }

    @Override
    public CommandResult listFiles(String fileType, boolean fromUi) {
        // Cameras with a playback mode must be switched to it first; if the switch fails, its
        // result is returned and no listing is attempted.
        if (!isPlaybackMode()) {
            CommandResult result = setSetting(modeSetting, "playback", false, fromUi);
            if (!result.success) {
                return result;
            }
        }

        busy = true;
        Log.d("RemoteCameraHandler", "startGetFileList timetest");
        HashMap ret = cameraClient.listFiles(fileType);
        Log.d("RemoteCameraHandler", "endGetFileList timetest");
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        if (fromUi)
            ErrorReporter.report(ret, 0);
        Log.d("RemoteCameraHandler", "startloop timetest");
        if (ret.get("errorCode").equals(0)) {
            final ArrayList<HashMap> files = (ArrayList<HashMap>) ret.get("param");
            if (files != null) {
                ArrayList<MediaFile> secFiles = new ArrayList<MediaFile>();
                ArrayList<MediaFile> rFiles = new ArrayList<MediaFile>();
                ArrayList<MediaFile> files2 = new ArrayList<MediaFile>();
                for (HashMap file : files) {
                    Object permission = file.get("permission");
                    Object fileName = file.get("path");
                    Object date = file.get("date");
                    Object fileSize = file.get("size");
                    long size;

                    // Entries missing path or date, or with a size that is absent or unparsable,
                    // are logged and skipped. Size 0 is kept.
                    if (fileSize != null) {
                        size = -1;
                        try {
                            size = Long.parseLong(fileSize.toString());
                        } catch (NumberFormatException e) {
                            // size stays invalid
                        }
                    } else
                        size = -1;

                    if (fileName == null || date == null || size <= -1) {
                        Logger.d("RemoteCameraHandler", "fileObject error: " + file);
                        continue;
                    }

                    MediaFile f = new MediaFile(fileName.toString(), date.toString(), size, permission != null && permission.equals("readonly"));

                    boolean infoNeeded = false;
                    Object object;
                    if ((object = file.get("resolution")) != null) {
                        f.resolution = object.toString();
                        infoNeeded = true;
                    }
                    if ((object = file.get("framerate")) != null) {
                        // Frame rates may be fractional and are truncated; e.g. "29.97" becomes
                        // 29.
                        f.framerate = (int) Float.parseFloat(object.toString());
                        infoNeeded = true;
                    }
                    if ((object = file.get("duration")) != null) {
                        f.duration = Integer.parseInt(object.toString());
                        infoNeeded = true;
                    }

                    if (infoNeeded && !f.readOnly)
                        f.updateInfo();

                    // Secure companion files are collected separately and are not listed on their
                    // own; any left unpaired are dropped from the result.
                    if (f.name.toLowerCase().contains(deviceInfo.secPostfix + ".")) {
                        secFiles.add(f);
                        continue;
                    }
                    // Rear-camera files stay in the main list and are also kept for pairing.
                    if (AppConfig.dashcamFeatures && f.name.toUpperCase().contains("R."))
                        rFiles.add(f);
                    files2.add(f);
                }

                for (MediaFile file : files2) {
                    for (int i = 0; i < secFiles.size(); i++) {
                        MediaFile secFile = secFiles.get(i);
                        // Every dot in the main name gets the secure postfix before it; with
                        // postfix "_s", "A.MP4" matches "A_s.MP4" ignoring case. A matched
                        // companion is removed so it pairs only once.
                        String secFileName = file.name.replace(".", deviceInfo.secPostfix + ".");
                        if (secFileName.equalsIgnoreCase(secFile.name)) {
                            file.secureFile = secFile;
                            secFiles.remove(i);
                            break;
                        }
                    }
                    if (AppConfig.dashcamFeatures) {
                        for (int i = 0; i < rFiles.size(); i++) {
                            MediaFile rFile = rFiles.get(i);
                            // A rear file matches the main file whose name equals its own with
                            // "R." replaced by "."; e.g. "0001R.MP4" pairs with "0001.MP4". The
                            // link is set in both directions.
                            String rFileString = rFile.name.toUpperCase().replace("R.", ".");
                            if (rFileString.equalsIgnoreCase(file.name)) {
                                file.rFile = rFile;
                                rFile.mainFile = file;
                                rFiles.remove(i);
                                break;
                            }
                        }
                    }
                }
                Log.d("RemoteCameraHandler", "endloop timetest");

                CommandResult result = new CommandResult(true);
                result.setFiles(files2);
                return result;
            }
        }

        return new CommandResult(ret);
    }

    /**
     * Two paths. On the first load (empty settings), items are built from settingInfos, which
     * connect() must have stored, and the camera is then asked for further types. Later loads only
     * refresh values and options of the existing items. Both paths then apply clock sync and start
     * battery polling.
     */
    @Override
    public CommandResult loadSettings() {
        if (deviceInfo.settings.size() == 0) {
            for (HashMap<String, Object> info : settingInfos) {
                String type = (String) info.get("type");
                String param = (String) info.get("param");
                String permission = (String) info.get("permission");
                String limitLength = (String) info.get("limit_length");
                String limitCharacter = (String) info.get("limit_character");
                Boolean allowEmptyPassword = (Boolean) info.get("allow_empty_password");
                String options = (String) info.get("options");
                boolean displayable;
                SettingItem.SettingListener actionListener;
                // Items of these types are kept but marked not displayable.
                if (!type.equals("camera_reset") && !type.equals("format") && !type.equals("wifi")
                        && !type.equals("rtmp_stream_id") && !type.equals("adas_value") && !type.equals("rear_adas_value")) {
                    // The free counter, and card status when that option is enabled, reload from
                    // the camera when tapped. The outcome is reported as message 5 or the error
                    // code.
                    if (type.equals("camera_free") || AppConfig.refreshableCardStatus && type.equals("card_status")) {
                        // tapping the item reloads its value from the camera
                        actionListener = new SettingItem.SettingListener() {
                            @Override
                            public void onSettingChanged(final SettingItem setting) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommandResult result = refreshSetting(setting);
                                        if (result.success) {
                                            FragmentNavigator.notifySettingChanged(setting);
                                        }
                                        ErrorReporter.report(result.success ? 5 : result.error.intValue(), 0);
                                    }
                                }).start();
                            }
                        };
                        displayable = true;
                    } else {
                        if (type.equals("stamp") && permission != null) {
                            // A stamp that can take several values is hidden from the settings
                            // list.
                            displayable = !permission.equals("multiple_settable");
                        } else {
                            displayable = true;
                        }
                        actionListener = null;
                    }
                } else {
                    displayable = false;
                    actionListener = null;
                }

                SettingItem setting;
                // The permission text selects the item's permission. An unrecognised value yields
                // no item, so that type is skipped entirely.
                if (permission == null) {
                    setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, type, param, options,
                            SettingItem.Permission.PERMISSION_UNKNOWN, limitLength, limitCharacter, allowEmptyPassword, true, displayable, actionListener);
                } else if (permission.equals("settable")) {
                    setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, type, param, options,
                            SettingItem.Permission.PERMISSION_SETTABLE, limitLength, limitCharacter, allowEmptyPassword, true, displayable, actionListener);
                } else if (permission.equals("multiple_settable")) {
                    setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, type, param, options,
                            SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE, limitLength, limitCharacter, allowEmptyPassword, true, displayable,
                            actionListener);
                } else if (permission.equals("setonly")) {
                    setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, type, param, options,
                            SettingItem.Permission.PERMISSION_WRITEONLY, limitLength, limitCharacter, allowEmptyPassword, true, displayable, actionListener);
                } else if (permission.equals("readonly")) {
                    // Read-only items pass a true flag only when they come with a non-empty option
                    // list.
                    setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, type, param, options,
                            SettingItem.Permission.PERMISSION_READONLY, limitLength, limitCharacter, allowEmptyPassword,
                            options != null && !options.equals(""), displayable, actionListener);
                } else {
                    setting = null;
                }

                if (setting != null) {
                    // With dashcam features, timelapse and parking monitoring items also receive
                    // the model, so their handling can depend on it.
                    if (AppConfig.dashcamFeatures
                            && (type.equals("video_timelapse") || type.equals("parking_monitor_emr"))) {
                        setting.setModel(deviceInfo.model);
                    }
                    deviceInfo.settings.put(type, setting);
                    if (type.equals("mode")) {
                        modeSetting = setting;
                    } else if (type.equals("status")) {
                        statusSetting = setting;
                    } else if (type.equals("video_timelapse")) {
                        videoTimelapseSetting = setting;
                    } else if (type.equals("photo_timelapse")) {
                        photoTimelapseSetting = setting;
                    } else if (type.equals("capture_mode")) {
                        captureModeSetting = setting;
                    } else if (type.equals("photo_selftimer")) {
                        photoSelftimerSetting = setting;
                    } else if (type.equals("camera_clock")) {
                        cameraClockSetting = setting;
                    } else if (type.equals("video_fisheye_mode")) {
                        videoFisheyeModeSetting = setting;
                    } else if (type.equals("photo_fisheye_mode")) {
                        photoFisheyeModeSetting = setting;
                    } else if (type.equals("fisheye_mode")) {
                        fisheyeMode = setting;
                    } else if (type.equals("time_sync_way")) {
                        timeSyncWay = setting;
                    } else if (type.equals("pip_style")) {
                        pipStyle = setting;
                    } else if (type.equals("photo_burst")) {
                        photoBurstSetting = setting;
                    } else if (type.equals("battery_level")) {
                        batteryLevel = setting;
                    } else if (type.equals("rtmp_status")) {
                        rtmpStatus = setting;
                        // status is "<state>|<connection>"
                        String[] parts = rtmpStatus.status.split("\\|");
                        // For example "on|connect" makes rtmpActive true, while "off|…",
                        // "…|disconnect" or a value without exactly one '|' makes it false.
                        if (parts.length == 2) {
                            rtmpActive = !parts[0].equals("off") && !parts[1].equals("disconnect");
                        } else {
                            rtmpActive = false;
                        }
                    } else if (type.equals("rtsp_transport")) {
                        rtspTransport = setting;
                    } else if (type.equals("card_status")) {
                        cardStatus = setting;
                    } else if (type.equals("p2p_online_playback_enable") && setting.status.equals("off")
                            || type.equals("p2p_download_file_enable") && setting.status.equals("off")) {
                        p2pEnabled = false;
                    }
                }
            }

            // Types reported only by this list query start out settable with empty value and
            // options, and are filled by reading each one. The first failure returns at once,
            // leaving the map partly filled, so the next call takes the refresh path.
            HashMap ret = ParamMapper.listParams(deviceInfo, cameraClient);
            if (reconnectOnError(ret))
                return new CommandResult(ret);

            if (!ret.get("errorCode").equals(0))
                return new CommandResult(ret);

            for (String type : (ArrayList<String>) ret.get("param")) {
                SettingItem setting = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA,
                        type, "", "", SettingItem.Permission.PERMISSION_SETTABLE, true, true);
                deviceInfo.settings.put(type, setting);
                CommandResult result = refreshSetting(setting);
                if (!result.success)
                    return result;

                CommandResult optionsResult = refreshSettingOptions(setting);
                if (!optionsResult.success)
                    return optionsResult;
            }
        } else {
            HashMap<String, Object> ret = cameraClient.getAllSettings();
            if (reconnectOnError(ret))
                return new CommandResult(ret);

            // Keys from getAllSettings are matched to items by type; keys with no item are
            // ignored. rtmpActive is recomputed whenever the rtmp_status item changes, and an
            // options read failure stops the loop.
            for (Map.Entry<String, Object> entry : ret.entrySet()) {
                for (SettingItem setting : deviceInfo.settings.values()) {
                    if (setting.type.equals(entry.getKey())) {
                        setting.setStatus(String.valueOf(entry.getValue()));
                        if (setting == rtmpStatus) {
                            String[] parts = rtmpStatus.status.split("\\|");
                            rtmpActive = parts.length == 2 && !parts[0].equals("off") && !parts[1].equals("disconnect");
                        }
                        CommandResult result = refreshSettingOptions(setting);
                        if (!result.success)
                            return result;
                        break;
                    }
                }
            }
        }

        // The sync method replaces the camera's clock value: MANUAL_SYNC only when manual sync is
        // enabled and the camera's way is not "auto", otherwise AUTOMATIC_SYNC. It is also stored
        // in preferences.
        if (timeSyncWay != null) {
            String syncMode;
            if (AppConfig.manualTimeSync && !timeSyncWay.status.equals("auto")) {
                syncMode = "MANUAL_SYNC";
            } else {
                syncMode = "AUTOMATIC_SYNC";
            }
            GpsPrefs.putString2("camera_clock", syncMode);
            if (cameraClockSetting != null)
                cameraClockSetting.setStatus(syncMode);
        }

        // With automatic sync, the phone's current time is written as "yyyy-MM-dd HH:mm:ss". If
        // the write fails, getSettings retries it later.
        if (cameraClockSetting != null && cameraClockSetting.status.equals("AUTOMATIC_SYNC")) {
            cameraClockPending = !setSetting(cameraClockSetting, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), false, false).success;
        }

        // Battery polling starts only for cameras that report a battery level.
        if (batteryLevel != null)
            startKeepAlive();

        return new CommandResult(true);
    }

    @Override
    public CommandResult deleteRemoteFile(MediaFile file) {
        if (rtmpActive) {
            ErrorReporter.report(-104, 0);
            return new CommandResult(false);
        }

        // Deletion on the camera is refused while RTMP is active. The result carries only success,
        // true when errorCode equals 0.
        busy = true;
        HashMap ret = cameraClient.deleteFile(file.file);
        busy = false;
        if (reconnectOnError(ret))
            return new CommandResult(ret);

        return new CommandResult(ret.get("errorCode").equals(Integer.valueOf(0)));
    }

    @Override
    public boolean deleteFileByPath(MediaFile file) {
        // Deletes nothing: it returns the client's isDownloading answer for this file's camera
        // path, or for null when no file is given.
        return cameraClient.isDownloading(file == null ? null : file.file);
    }

    @Override
    public synchronized void removeFile(MediaFile localFile) {
        // Both the client's thumbnail download and the local thumbnail generation for the path are
        // cancelled; hasFreeSpace passes null here.
        cameraClient.cancelThumbnailDownload(localFile == null ? null : localFile.file);
        thumbnailLoader.cancel(localFile != null ? localFile.file : null);
    }

    @Override
    public synchronized void setFileProtected(MediaFile file, boolean locked) {
        // Passes the path and flag to the client's cancelDownload; hasFreeSpace calls this with
        // null and false.
        cameraClient.cancelDownload(file == null ? null : file.file, locked);
    }

    @Override
    public synchronized void downloadFile(MediaFile file, boolean overwrite, int downloadType) {
        // Downloads the thumbnail into the file's storage folder. When space is short,
        // hasFreeSpace shows the toast but no transfer notification is sent.
        if (hasFreeSpace(file.getStorageDir())) {
            cameraClient.downloadThumbnail(file, file.getStorageDir(), file.file, overwrite, downloadType);
        }
    }

    @Override
    public synchronized void downloadFileQuick(MediaFile file, boolean overwrite, int downloadType, boolean fullScreen) {
        // Downloads the full file into its save folder. When space is short, a DOWNLOAD_FAIL
        // transfer with total -1 is reported instead, so waiting UI can close.
        if (hasFreeSpace(file.getSaveDir())) {
            cameraClient.downloadFile(file, file.getSaveDir(), file.file, overwrite, downloadType, fullScreen);
        } else {
            FragmentNavigator.notifyTransfer(file, 0L, -1L, DownloadError.DOWNLOAD_FAIL);
        }
    }

    /**
     * Handles progress and completion of full downloads. Only MediaFile owners update metadata,
     * the local file and the UI, while the low-space check runs on every progress callback.
     */
    @Override
    public void onFileTransfer(Object owner, File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo, DownloadError status) {
        Logger.d("RemoteCameraHandler",
                "onFileTransfer: status: " + status + ", srcPath: " + srcPath + ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll
                + ", fileInfo: " + fileInfo);
        if (owner instanceof MediaFile) {
            final MediaFile mediaFile = (MediaFile) owner;
            if (!mediaFile.readOnly) {
                // Metadata is refreshed from the transfer's info unless the file is read-only. An
                // empty info map marks the information as missing, and unparsable numbers keep
                // their earlier values.
                if (fileInfo != null && fileInfo.size() > 0) {
                    Object resolution = fileInfo.get("resolution");
                    mediaFile.resolution = resolution != null ? resolution.toString() : null;
                    Object duration = fileInfo.get("duration");
                    try {
                        mediaFile.duration = duration != null ? Integer.parseInt(duration.toString()) : -1;
                    } catch (NumberFormatException e) {
                        // keep previous duration
                    }
                    Object framerate = fileInfo.get("framerate");
                    try {
                        mediaFile.framerate = framerate != null ? Integer.parseInt(framerate.toString()) : -1;
                    } catch (NumberFormatException e) {
                        // keep previous framerate
                    }
                    Object downloadPlay = fileInfo.get("download_play");
                    mediaFile.downloadPlay = downloadPlay != null ? downloadPlay.toString() : null;
                    mediaFile.updateInfo();
                } else {
                    mediaFile.infoMissing = true;
                }
            }
            // On completion the progress sizes are reset to -1 and the temporary file is moved to
            // its local path; it is deleted if the folder cannot be created. The file is then
            // media-scanned and given the camera's date as its modification time.
            if (status == DownloadError.DOWNLOADED) {
                mediaFile.downloadedSize = -1L;
                mediaFile.totalSize = -1L;
                File parentFile = mediaFile.getLocalFile().getParentFile();
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    file.delete();
                } else {
                    file.renameTo(mediaFile.getLocalFile());
                    fileCache.scanFile(mediaFile.getLocalFile());
                    // If the date cannot be applied to the file, the metadata is carried over to a
                    // MediaFile built from the local file instead.
                    if (!mediaFile.getLocalFile().setLastModified(mediaFile.dateMillis) || mediaFile.getLocalFile().lastModified() != mediaFile.dateMillis) {
                        new MediaFile(mediaFile.getLocalFile()).copyInfo(mediaFile);
                    }
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The gallery copy runs off the callback thread, for photos only unless
                        // saving all files is enabled.
                        if (AppConfig.saveToGallery && (AppConfig.saveAllToGallery || mediaFile.isPhoto())
                                && fileCache.copyToGallery(mediaFile)) {
                            FragmentNavigator.notifyFileSaved(mediaFile);
                        }
                    }
                }).start();
            } else {
                mediaFile.downloadedSize = sizeNow;
                mediaFile.totalSize = sizeAll;
            }
            FragmentNavigator.notifyTransfer(mediaFile, sizeNow, sizeAll, status);
            TransferDialog dialog = transferDialog;
            // The event download's dialog receives every update and is released after the first
            // non-DOWNLOADING status.
            if (dialog != null) {
                dialog.update(this, mediaFile, status, sizeNow, sizeAll);
                if (status != DownloadError.DOWNLOADING) {
                    transferDialog = null;
                }
            }
        }
        if (status == DownloadError.DOWNLOADING) {
            // The download is cancelled if local space drops below 100 MiB while it runs.
            hasFreeSpace(file);
        }
    }

    /**
     * Handles thumbnail results only; progress updates are ignored. Owners may be a MediaFile,
     * "snapshot" or "event_download", and any other owner is dropped.
     */
    @Override
    public void onThumbTransfer(final Object owner, final File file, String srcPath, long sizeNow, long sizeAll, HashMap fileInfo, final boolean checkIdr, DownloadError status) {
        Logger.d("RemoteCameraHandler",
                "onThumbTransfer: status: " + status + ", srcPath: " + srcPath + ", sizeNow: " + sizeNow + ", sizeAll: " + sizeAll
                + ", fileInfo: " + fileInfo);
        if (status == DownloadError.DOWNLOADING) {
            return;
        }
        MediaFile mediaFile;
        if (owner instanceof MediaFile) {
            mediaFile = (MediaFile) owner;
        } else {
            Object date;
            // A snapshot needs a date in the info map; without one, no MediaFile is made and the
            // result is ignored.
            if (owner instanceof String && owner.equals("snapshot") && (date = fileInfo.get("date")) != null) {
                mediaFile = new MediaFile(srcPath, date.toString(), sizeAll, false);
            } else if (owner instanceof String && owner.equals("event_download")) {
                Object eventDate = fileInfo.get("date");
                // An event file falls back to the phone's time when no date comes with it. Its
                // full download starts at once with a transfer dialog, overwriting any earlier
                // copy.
                mediaFile = eventDate != null ? new MediaFile(srcPath, eventDate.toString(), sizeAll, false)
                        : new MediaFile(srcPath, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), sizeAll, false);
                if (status != DownloadError.DOWNLOADING) {
                    // event thumbnails also download the full file
                    transferDialog = new TransferDialog(MainActivity.instance);
                    downloadFileQuick(mediaFile, true, 0, true);
                }
            } else {
                mediaFile = null;
            }
        }
        if (mediaFile != null) {
            final MediaFile thumbFile = mediaFile;
            if (!thumbFile.readOnly) {
                if (fileInfo != null && fileInfo.size() > 0) {
                    Object resolution = fileInfo.get("resolution");
                    thumbFile.resolution = resolution != null ? resolution.toString() : null;
                    Object duration = fileInfo.get("duration");
                    try {
                        thumbFile.duration = duration != null ? Integer.parseInt(duration.toString()) : -1;
                    } catch (NumberFormatException e) {
                        // keep previous duration
                    }
                    Object framerate = fileInfo.get("framerate");
                    try {
                        thumbFile.framerate = framerate != null ? Integer.parseInt(framerate.toString()) : -1;
                    } catch (NumberFormatException e) {
                        // keep previous framerate
                    }
                    Object downloadPlay = fileInfo.get("download_play");
                    thumbFile.downloadPlay = downloadPlay != null ? downloadPlay.toString() : null;
                    Object permission = fileInfo.get("permission");
                    // Unlike onFileTransfer, this also copies the camera's read-only permission
                    // into writeProtected.
                    thumbFile.writeProtected = permission != null && permission.equals("readonly");
                    thumbFile.updateInfo();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.saveToGallery && thumbFile.isPhoto() && fileCache.copyToGallery(thumbFile)) {
                                FragmentNavigator.notifyFileSaved(thumbFile);
                            }
                        }
                    }).start();
                } else {
                    thumbFile.infoMissing = true;
                }
            }
            if (status == DownloadError.DOWNLOADED) {
                if (!thumbFile.readOnly) {
                    thumbFile.updateInfo();
                }
                // Completion handling runs off the callback thread. thumbnailLoading is true until
                // the thumbnail file is placed or discarded, so the UI can show a spinner.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        thumbFile.thumbnailLoading = true;
                        // Only thumbnails from the client with checkIdr true are decoded for a
                        // valid IDR frame; failures are deleted and never announced.
                        if (checkIdr && !IdrDecoder.decodeIdr(file)) {
                            thumbFile.thumbnailLoading = false;
                            file.delete();
                            Logger.d("RemoteCameraHandler", file.getAbsolutePath() + ", decodeIdr error");
                        } else {
                            File parentFile = thumbFile.getThumbnailFile().getParentFile();
                            if (!parentFile.exists() && !parentFile.mkdirs()) {
                                thumbFile.thumbnailLoading = false;
                                file.delete();
                            } else {
                                // Snapshot and event thumbnails also become lastFile, and their
                                // download folder is rescanned after the move.
                                if (!owner.equals("snapshot") && !owner.equals("event_download")) {
                                    file.renameTo(thumbFile.getThumbnailFile());
                                } else {
                                    lastFile = thumbFile;
                                    File downloadDir = file.getParentFile();
                                    file.renameTo(thumbFile.getThumbnailFile());
                                    fileCache.refreshDirectory(downloadDir);
                                }
                                thumbFile.thumbnailLoading = false;
                                FragmentNavigator.notifyThumbnailReady(thumbFile);
                            }
                        }
                    }
                }).start();
            } else if (status == DownloadError.DOWNLOAD_NOT_SUPPORT) {
                // When the camera cannot supply a thumbnail, one is made locally at up to 440×440
                // as JPEG quality 50; its result re-enters this method through the constructor's
                // callback.
                thumbnailLoader.enqueue(owner, file, srcPath, thumbFile.thumbnailSource, 440, 440, Bitmap.CompressFormat.JPEG, 50);
            }
        }
    }

    /**
     * The watchdog is cancelled and the listener detached first, so no event can act on state
     * while it is being cleared. The base class, client, polling and disconnected flag are handled
     * afterwards.
     */
    @Override
    public CommandResult disconnectCamera(boolean fromUi) {
        if (AppConfig.keepAliveCheck)
            handler.removeMessages(0);
        cameraClient.setListener((CameraListener) null);

        modeSetting = null;
        statusSetting = null;
        videoTimelapseSetting = null;
        photoTimelapseSetting = null;
        captureModeSetting = null;
        photoBurstSetting = null;
        photoSelftimerSetting = null;
        cameraClockSetting = null;
        cameraClockPending = false;
        deviceInfo.clear();

        CameraDevice.disconnect(this, fromUi);
        HashMap ret = cameraClient.disconnect();
        stopPolling();
        disconnected = true;
        return new CommandResult(ret.get("errorCode").equals(Integer.valueOf(0)));
    }

    @Override
    public void setLiveStreamActive(boolean active) {
        // Requires createLiveView to have been called; there is no null check.
        liveView.setLiveStreaming(active);
    }

    /**
     * Removes every cached entry that contains this mac anywhere in its text, and the UIDs saved
     * under the mac prefix. It returns false without changes when mac is unknown.
     */
    public boolean removeFromCache() {
        if (mac == null)
            return false;

        String[] cameraInfos = GpsPrefs.getStringPref("cameraInfoCache", "").split(";");
        String value = "";
        for (String cameraInfo : cameraInfos) {
            if (!cameraInfo.equals("") && !cameraInfo.contains(mac))
                value += cameraInfo + ";";
        }

        GpsPrefs.putString2("cameraInfoCache", value);
        GpsPrefs.removeUidsWithPrefix(mac);

        return true;
    }

    public boolean saveToCache() {
        if (mac == null)
            return false;

        String[] cameraInfos = GpsPrefs.getStringPref("cameraInfoCache", "").split(";");

        // A null ssid is written as the text "null", which loadCachedCameras recognises.
        String value = ssid + "," + mac + "," + name;

        boolean isNew = true;
        String entrys = "";
        for (String cameraInfo : cameraInfos) {
            if (cameraInfo.equals(""))
                continue;

            // Existing entries for this mac are dropped and replaced by the new one. The exception
            // is when this camera has no ssid and an entry with a real ssid exists: that entry is
            // kept and the new one is not added.
            if (cameraInfo.toUpperCase().contains("," + mac + ",")) {
                // an entry of this camera with a known ssid is kept when this one has none
                if (this.ssid == null && !cameraInfo.startsWith("null,")) {
                    entrys += cameraInfo + ";";
                    isNew = false;
                }
            } else
                entrys += cameraInfo + ";";
        }

        if (isNew) {
            GpsPrefs.putString2("cameraInfoCache", entrys + value + ";");
        } else
            GpsPrefs.putString2("cameraInfoCache", entrys);

        return true;
    }

    @Override
    public void stopAll() {
        // Only a connection probe runs, and only with keep-alive checking enabled.
        if (AppConfig.keepAliveCheck)
            cameraClient.checkConnection();
    }

    @Override
    public boolean isLiveStreamReady() {
        // True while any client call is in flight or the live view is recording.
        return busy || liveView != null && liveView.isRecordingActive();
    }

    @Override
    public MediaFile getLastFile() {
        return lastFile;
    }
}
