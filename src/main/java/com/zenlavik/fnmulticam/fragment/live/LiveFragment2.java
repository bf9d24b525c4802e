/*
 * Live camera screen: it builds the preview grid, control panel, status icons, map and speed
 * boards, and keeps them in step with the connected cameras. reloadCameras rebuilds cameraList and
 * the preview views from CameraDevice.getAll(). It then calls refreshUi, which derives the capture
 * mode and redraws every button and icon from each camera's settings map; camera, settings, media
 * and location callbacks lead back into these two methods. In DVR builds, onStart and
 * onCameraListChanged start worker threads that wait on the shared stopRequested flag until a
 * camera is ready; they then start previews, arm the screen-dim timer, check phone storage for
 * event clips and run the DVR overlay sequence with its 30-second reset timer. Live-stream state
 * comes from the tag held by LiveStreamManager, and stop requests go through a confirmation dialog
 * and streamActionCallback. Static AppConfig flags decide much of the layout, and GpsPrefs keeps
 * the mode, map mode and speed-board mode between sessions.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import core.lib.gps.LiveEventListener;
import core.shared.media.gps.GpsData;
import core.lib.ota.app.AppOtaUpdater;
import lib.common.core.callback.DialogCallback;
import core.lib.ota.app.OtaCheckCallback;
import core.lib.ota.app.VersionChecker;
import lib.view.scale.BitmapCache;
import app.camera.util.ConnectionManager;
import lib.core.util.Logger;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.RawIds;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.dialog.CheckboxDialog;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.map.MapController;
import com.zenlavik.fnmulticam.map.MapControllerFactory;
import com.zenlavik.fnmulticam.map.MapPreferences;
import com.zenlavik.fnmulticam.map.MapView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.LiveStreamTag;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.stream.LiveStreamFragment;
import com.zenlavik.fnmulticam.util.BitmapLoader;
import com.zenlavik.fnmulticam.util.DragDetector;
import com.zenlavik.fnmulticam.util.TimeFormatter;
import com.zenlavik.fnmulticam.util.Version;
import com.zenlavik.fnmulticam.widget.FNCaptureAni;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.map.widget.LocationInfoView;
import com.zenlavik.map.widget.SimpleSpeedDashboard;
import com.zenlavik.map.widget.SpeedDashboard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveFragment2 extends BaseFragment implements LiveGroupLayout.OnCameraViewClickListener, LiveGroupLayout.OnMapModeClickListener, LiveEventListener {

    /**
     * Public and static, and read in onResume: when it is true there, it is cleared at once and
     * exactly one connection screen is opened, so one request gives one prompt.
     */
    public static boolean showConnectOnResume;
    /**
     * Static, so the reloadCameras path offers the format-card reminder at most once per process,
     * however often the view is rebuilt or cameras reconnect. The firmware dialog's OK button
     * calls the reminder without checking this flag.
     */
    private static boolean formatRemindShown;
    // The activity whose start has asked for an app update: the screen is built again under it.
    private static Activity otaCheckedFor;

    private ImageView snapshotButton;
    /**
     * Idle time before dimming, set by updatePowerSaveDelay from a remote camera's app_powersave
     * value. A value of 0 ("off") makes scheduleScreenDim schedule nothing.
     */
    private long screenOffDelayMs;
    private ImageView backlightButton;
    /**
     * One-shot dim timer. scheduleScreenDim cancels the previous timer before it creates a new
     * one, and resetScreenDim cancels it and sets it to null.
     */
    Timer screenOffTimer;
    private ImageView phoneRotateButton;
    private ImageView cameraRotateButton;
    /**
     * Event clip length in milliseconds, taken from se_recsec by updateEventRecordDuration. It
     * starts at 0, so until a known value arrives, any space check based on it expects 0 bytes and
     * passes.
     */
    private long eventRecordingDurationMs;
    private ImageView micButton;
    private LinearLayout dvrOverlayLayout;
    /**
     * Pending 30-second reset from scheduleDvrReset. Event 75 takes a different path depending on
     * whether it is null, and onPause cancels it and sets it to null.
     */
    private Timer dvrTimer;
    private ImageView hdrButton;
    private ImageView sosButton;
    private ImageView videoCycleButton;
    private ImageView sensorSensitivityButton;
    private ImageView lockButton;
    private ImageView thumbView;
    private ImageView fileProtectButton;
    private ImageView vrModeButton;
    private ImageView camDirectButton;
    private ImageView glassButton;
    private ImageView vrControlButton;
    private ImageView sdcardIcon;
    private ImageView gpsIcon;
    private ImageView batteryIcon;
    private ImageView remainingModeIcon;
    private ImageView burstIcon;
    private TextView remainingCountText;
    private TextView burstText;
    private TextView resolutionText;
    private TextView liveStreamOfflineText;
    private TextView dvrMessageView;
    private FNCaptureAni captureAnimation;
    private RecordingStatusView recordingStatusView;
    StorageManager storageManager;
    private LiveStreamStatusView liveStreamStatusView;
    private BitmapCache bitmapCache;
    /**
     * Set by updateControlPanel. While it is false, the control touch listener returns false at
     * once, so the panel can't be dragged and touches reach the normal click handling.
     */
    private boolean controlsEnabled;
    /**
     * Maps "rec_start", "rec_stop" and "shutter" to the sample ids that onCreate gets back from
     * soundPool.load.
     */
    HashMap<String, Integer> soundIds;
    /**
     * Finger position minus the panel's translation, taken at ACTION_DOWN. A move sets the
     * translation to finger minus this offset, so the panel keeps the same distance from the
     * finger instead of jumping.
     */
    private float touchOffsetX;
    SoundPool soundPool;
    private float touchOffsetY;
    /**
     * Holds the preview views and the map view. reloadCameras empties and refills its camera
     * views, and refreshUi and onMapModeClick set its map mode.
     */
    LiveGroupLayout groupLayout;
    private DragDetector dragDetector;
    QuickSettingLayout quickSettingLayout;
    private RelativeLayout onlineLayout;
    /**
     * Mode derived in refreshUi. MODE_UNKNOWN greys out the action button in updateControlPanel,
     * and switchCameraMode reads this field on worker threads to choose the mode it sends.
     */
    CameraDevice.CameraMode cameraMode;
    private RelativeLayout offlineLayout;
    /**
     * Camera whose last file is shown in thumbView; refreshUi and onMediaAdded set it.
     */
    CameraDevice thumbnailCamera;
    private RelativeLayout controlLayout;
    private MapView mapView;
    private RelativeLayout controlBgLayout;
    private LocationInfoView locationInfoView;
    private LinearLayout reconnectLayout;
    private MapController mapController;
    private LinearLayout shortcutLayout;
    private LinearLayout hideLayout;
    private SpeedDashboard speedDashboard;
    private ImageView backlightBg;
    private SimpleSpeedDashboard simpleSpeedDashboard;
    private ImageView wifiButton;
    /**
     * Finger position minus the board's left/top margin, taken at ACTION_DOWN; a move sets the
     * margin to finger minus this value, so the board follows the finger with a fixed offset.
     */
    private int dragStartX;
    private ImageView teachButton;
    private int dragStartY;
    private ImageView websiteButton;
    /**
     * Board's on-screen y minus its top margin, taken at ACTION_DOWN: the screen y that a top
     * margin of 0 maps to. The clamp and isOutsideScreen use it to keep the board inside the
     * screen height.
     */
    private int dragTopOffset;
    private ImageView liveStreamOfflineIcon;
    private MapPreferences mapPreferences;
    private ImageView actionButton;
    /**
     * Speed unit from MapPreferences SPEED_UNIT (default 0), passed with every speed value to the
     * simple board.
     */
    private int speedUnit;
    private ImageView folderButton;
    private LiveStreamManager liveStreamService;
    private ImageView modeButton;
    /**
     * The "liveStreamTag" tag from LiveStreamManager, or null when there is none. The icon code
     * also needs a broadcast id and an RTMP link before it treats the tag as an existing
     * broadcast.
     */
    LiveStreamTag liveStreamSession;
    private ImageView addButton;
    private ImageView mapButton;
    private ImageView liveStreamOnlineIcon;
    /**
     * Together with wasLandscape, it records which orientation has been laid out since the last
     * reset. This way a dragged speed board is put back once per orientation change and not on
     * every layout pass.
     */
    private boolean wasPortrait = true;
    private boolean wasLandscape = true;
    /**
     * Set on every drag release of the speed board. Until the first drag, orientation changes
     * leave the board where the layout puts it.
     */
    private boolean speedBoardMoved = false;
    /**
     * Cameras shown in the grid, at most four. It is copy-on-write because worker threads loop
     * over it while the main thread clears and refills it in reloadCameras. Each loop walks a
     * snapshot, so it never throws ConcurrentModificationException and doesn't see later changes.
     */
    CopyOnWriteArrayList<CameraDevice> cameraList = new CopyOnWriteArrayList<>();
    boolean liveStarted = false;
    /**
     * Guards the stop dialog: once a stop request has been sent, more OK taps do nothing.
     * onStopFailed clears it.
     */
    boolean stopBroadcastPending = false;
    boolean shutterSoundPlayed = false;
    boolean quickSettingShown = false;
    /**
     * Checkbox state in the format-card reminder. OK stores the current time only when the box is
     * ticked, which puts the next reminder 30 days away.
     */
    private boolean remindAfterThirtyDays = false;
    /**
     * Shared by every "wait until a camera is ready" loop: the first loop that sees a ready camera
     * sets it, which also ends every other loop. It goes back to false only in onPause() and on camera
     * event 200, so until then later loops skip the wait.
     */
    boolean stopRequested = false;
    /**
     * Cleared in onPause() so restoreBrightness stops re-arming the dim timer, and set again in onStart().
     */
    private boolean screenOffArmed = true;
    /**
     * One-shot flag for the overwrite-on branch of checkEventRecordSpace: while set, the next
     * low-space camera skips the card-full command and clears it. It is reset on connect and in
     * onStart().
     */
    boolean cardFullSkipped = false;

    /**
     * One click handler shared by every button and layout that gets a click listener in
     * onCreateView.
     */
    private View.OnClickListener liveClickListener = new LiveClickListener(this);

    /**
     * Drag handler attached to the control panel and to its hide, action, folder and mode buttons,
     * so the panel can be dragged from any of them.
     */
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event to the view's own click handling.
            if (!controlsEnabled) {
                return false;
            }
            float x = event.getRawX();
            float y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    // A new detector for each gesture, so motion from an earlier touch never
                    // counts toward this drag.
                    dragDetector = new DragDetector(v.getContext());
                    dragDetector.addEvent(event);
                    touchOffsetX = x - controlLayout.getTranslationX();
                    touchOffsetY = y - controlLayout.getTranslationY();
                    break;
                case MotionEvent.ACTION_MOVE :
                    dragDetector.addEvent(event);
                    // Below the detector's drag threshold the panel stays put, so a small wobble
                    // during a tap doesn't move it.
                    if (dragDetector.isDragging()) {
                        controlLayout.setTranslationX(x - touchOffsetX);
                        controlLayout.setTranslationY(y - touchOffsetY);
                        // When a drag starts on one of the buttons, its pressed state is cleared
                        // so it no longer looks held down while the panel moves.
                        if (v != controlLayout) {
                            if(v.isPressed()){
                                v.setPressed(false);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP :
                    if (dragDetector.isDragging()) {
                        View rootView = v.getRootView();
                        // The edge band is 1/15 of the root view's shorter side: on a 1080×1920
                        // root it is 72 px. A drag released within 72 px of any edge hides the
                        // panel through updateControlPanel(false, false), which also lets a tap on
                        // a camera view bring it back.
                        int rootLength = (rootView.getHeight() > rootView.getWidth()) ? rootView.getWidth() : rootView.getHeight();
                        int edgeGap = rootLength / 15;
                        if (x < edgeGap || x > rootView.getWidth() - edgeGap || y < edgeGap || y > rootView.getHeight() - edgeGap) {
                            updateControlPanel(false, false);
                        }
                    }
                    break;
            }
            // Consuming the events once dragging keeps the button's click from firing on release.
            // The panel itself always consumes, so its touches don't fall through to the views
            // below. A button that was only tapped returns false and clicks normally.
            return dragDetector.isDragging() || v == controlLayout;
        }
    };

    // App OTA check callbacks
    final OtaCheckCallback otaCheckCallback = new OtaCheckCallback() {
        @Override
        public void onChecked(boolean result, VersionChecker.OtaInfo info) {
            new AppOtaUpdater(getActivity(), firmwareUpdateCallback).start();
        }
    };

    final DialogCallback firmwareUpdateCallback = new FirmwareUpdateListener(this);

    /**
     * Attached to the session in initLiveStream. Only onStateChanged does anything; the other
     * three callbacks are empty.
     */
    private LiveStreamTag.StateListener streamStateListener = new LiveStreamTag.StateListener() {
        @Override
        public void onStateChanged(LiveStreamTag stream) {
            // The camera's live-stream flag is updated only when exactly one camera is shown; with
            // two or more cameras, state changes are ignored here.
            if (cameraList.size() == 1) {
                CameraDevice camera = cameraList.get(0);
                if (camera != null) {
                    // Station builds follow the stored RTMP switch: anything but "on" clears the
                    // flag, whatever the stream state.
                    if (AppConfig.stationLiveStream) {
                        if (!GpsPrefs.getRtmpEnable().equals("on")) {
                            camera.setLiveStreamActive(false);
                            return;
                        }
                    } else {
                        // Other builds count only STREAMING as active; every other state clears
                        // the flag.
                        switch (stream.getState()) {
                            case STREAMING:
                                break;
                            default:
                                camera.setLiveStreamActive(false);
                                return;
                        }
                    }
                    camera.setLiveStreamActive(true);
                }
            }
        }

        @Override
        public void onStatusMessage(LiveStreamTag stream, String message) {
        }

        @Override
        public void onWarning(LiveStreamTag stream, String message) {
        }

        @Override
        public void onError(LiveStreamTag stream, String message) {
        }
    };

    /**
     * Passed to stopBroadcast by showStopBroadcastDialog. A successful stop and a deleted
     * broadcast end the stream the same way and differ only in the final message; a failed stop
     * only reports the error.
     */
    LiveStreamTag.ActionCallback streamActionCallback = new LiveStreamTag.ActionCallback() {
        @Override
        public void onStopSuccess(final LiveStreamTag stream) {
            // The rtmp_enable writes run on a new worker thread, and only the preference, tag and
            // dialog work goes back to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice camera : cameraList) {
                        // Only cameras whose rtmp_enable currently reads "on" get the "off"
                        // command; cameras already off, or without the setting, are left alone.
                        if (camera != null && camera.deviceInfo.settings.get("rtmp_enable") != null && camera.deviceInfo.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setSetting(camera.deviceInfo.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                    MultiCamApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the stored broadcast id, RTMP link and three stream flags,
                            // then drops the tag from LiveStreamManager. The liveStreamSession
                            // field itself is not reset here.
                            GpsPrefs.putString2("broadcast_id", null);
                            GpsPrefs.putString2("rtmp_link", null);
                            GpsPrefs.putBoolean2("live_stream_type_youtube", false);
                            GpsPrefs.putBoolean2("live_stream_type_facebook", false);
                            GpsPrefs.putBoolean2("live_stream_degrees", false);
                            liveStreamService.removeTag(stream);
                            // Dismisses the progress dialog that onProcessing opened.
                            ProgressHelper.dismiss();
                            MessageDialog dialog = new MessageDialog(LiveFragment2.this.getActivity());
                            dialog.setTitle(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_title));
                            dialog.setMessage(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_message_stop_broadcast_success));
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                            dialog.show();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onStopMessage(LiveStreamTag stream, String message) {
        }

        @Override
        public void onProcessing(LiveStreamTag stream) {
            // Shows a progress dialog while the stop is in progress. The success, deletion and
            // failure handlers each dismiss it.
            ProgressHelper.show(LiveFragment2.this.getActivity(), LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_title),
                    LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_message_process));
        }

        @Override
        public void onBroadcastDeleted(final LiveStreamTag stream, String message) {
            // Same teardown as onStopSuccess: cameras switched off on a worker thread, then prefs
            // cleared and tag removed on the main thread; only the closing message differs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (CameraDevice camera : cameraList) {
                        if (camera != null && camera.deviceInfo.settings.get("rtmp_enable") != null && camera.deviceInfo.settings.get("rtmp_enable").status.equals("on")) {
                            camera.setSetting(camera.deviceInfo.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                    MultiCamApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            GpsPrefs.putString2("broadcast_id", null);
                            GpsPrefs.putString2("rtmp_link", null);
                            GpsPrefs.putBoolean2("live_stream_type_youtube", false);
                            GpsPrefs.putBoolean2("live_stream_type_facebook", false);
                            GpsPrefs.putBoolean2("live_stream_degrees", false);
                            liveStreamService.removeTag(stream);
                            ProgressHelper.dismiss();
                            MessageDialog dialog = new MessageDialog(LiveFragment2.this.getActivity());
                            dialog.setTitle(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_title));
                            dialog.setMessage(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_message_deleted_live_broadcast));
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
                            dialog.show();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onCompleted(LiveStreamTag stream) {
        }

        @Override
        public void onStopFailed(LiveStreamTag stream, String error) {
            // Clearing the flag lets the user send a new stop request from the stop dialog.
            stopBroadcastPending = false;
            ProgressHelper.dismiss();
            MessageDialog dialog = new MessageDialog(LiveFragment2.this.getActivity());
            dialog.setTitle(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_title));
            // The error text from the stream layer is shown as the message body without changes.
            dialog.setMessage(error);
            dialog.setCancelable(false);
            dialog.setPositiveButton(LiveFragment2.this.getString(StringRes.fn_live_stream_dialog_ok), null, true);
            dialog.show();
        }

        @Override
        public void onUpdate(LiveStreamTag stream, String message) {
        }
    };

    /**
     * Does nothing when the map is disabled or not built. Otherwise the tracking call goes through
     * MultiCamApplication.runOnMainThread, so worker threads can call this method.
     */
    final void startMapTracking() {
        if (AppConfig.mapEnabled && mapView != null) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.startTracking();
                }
            });
        }
    }

    /**
     * Counterpart of startMapTracking, with the same guards and main-thread hand-off.
     */
    final void stopMapTracking() {
        if (AppConfig.mapEnabled && mapView != null) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.stopTracking();
                }
            });
        }
    }

    /**
     * Checks, per camera, whether the event-recording folder has room for one event clip and warns
     * when it doesn't. It first waits in the shared stopRequested loop. Then, for each camera, it
     * picks the folder from se_saveplace and computes the expected size. When se_overwrite exists
     * and space is short, it posts a warning dialog and, in DVR builds, sends se_card_full to the
     * camera on its own thread. Cameras without se_overwrite never get a warning.
     */
    private void checkEventRecordSpace() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each camera's ensureReady(false) is asked once a second; one ready camera is
                // enough to end the wait. With an empty camera list the loop keeps sleeping.
                while (!stopRequested) {
                    for (CameraDevice camera : cameraList) {
                        if (camera.ensureReady(false)) {
                            stopRequested = true;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (final CameraDevice camera : cameraList) {
                    SettingItem savePlaceItem = camera.deviceInfo.settings.get("se_saveplace");
                    String rootPath;
                    if (savePlaceItem != null) {
                        // "phone" puts clips under the app's files path; any other value, or no
                        // setting at all, uses the event-recording path.
                        if (savePlaceItem.status.equals("phone")) {
                            rootPath = MultiCamApplication.filesPath;
                        } else {
                            rootPath = MultiCamApplication.eventRecPath;
                        }
                    } else {
                        rootPath = MultiCamApplication.eventRecPath;
                    }
                    // rootPath is joined by plain string concatenation, so it must end with a
                    // separator for EventRec/ to land inside it.
                    String dirPath = rootPath + "EventRec/";
                    // Refreshed for each camera so the size estimate uses the current se_recsec.
                    updateEventRecordDuration();
                    SettingItem overWrite = camera.deviceInfo.settings.get("se_overwrite");
                    SettingItem storageAvailableLimit = AppSettingsRegistry.getInstance().settings.get("storage_available_limit");
                    File file = new File(dirPath);
                    // The folder is created first because File.getFreeSpace returns 0 for a path
                    // that doesn't exist, which would make every check fail.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Default estimate is 4000 bytes per millisecond of clip: a 30000 ms clip
                    // expects 120,000,000 bytes.
                    long expectStorage = eventRecordingDurationMs * 4000L;
                    if (storageAvailableLimit != null) {
                        // When the app-wide storage_available_limit exists, it replaces the
                        // estimate. Its display text loses its last two characters, the rest is
                        // parsed as a float and multiplied by 10^9. So "2.5" followed by a
                        // two-character suffix gives 2,500,000,000 bytes.
                        String value = storageAvailableLimit.getDisplayValue(MainActivity.current);
                        expectStorage = (long) (Float.parseFloat(value.substring(0, value.length() - 2)) * 1000.0F * 1000.0F * 1000.0F);
                    }
                    // Both branches warn only when free space is below the estimate. In the
                    // overwrite-on branch, cardFullSkipped is consumed after the warning.
                    if (overWrite != null) {
                        Thread cardFullThread;
                        if (overWrite.status.equals("on")) {
                            if (file.getFreeSpace() >= expectStorage) {
                                continue;
                            }
                            file.listFiles();
                            // Posted to the main thread because this loop runs on a worker thread.
                            // The warning appears even when the camera command below is skipped.
                            MultiCamApplication.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = MainActivity.current;
                                    DialogHelper.show(activity, "",
                                            "\u30b9\u30de\u30fc\u30c8\u30d5\u30a9\u30f3\u306e\u5bb9\u91cf\u304c\u4e0d\u8db3\u3057\u3066\u3044\u308b\u70ba\u3001\u30a4\u30d9\u30f3\u30c8\u8a18\u9332\u3067\u304d\u307e\u305b\u3093",
                                            Gravity.CENTER, activity.getString(StringRes.fn_btn_ok), null);
                                }
                            });
                            if (cardFullSkipped) {
                                cardFullSkipped = false;
                                continue;
                            }
                            // se_card_full is sent only in DVR builds and only when the camera
                            // reports that setting; the value it sends is an empty string.
                            if (!AppConfig.dvrMode || camera.deviceInfo.settings.get("se_card_full") == null) {
                                continue;
                            }
                            cardFullThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    camera.setSetting(camera.deviceInfo.settings.get("se_card_full"), "", false, false);
                                }
                            });
                        } else {
                            if (file.getFreeSpace() >= expectStorage) {
                                continue;
                            }
                            MultiCamApplication.postToMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Activity activity = MainActivity.current;
                                    DialogHelper.show(activity, "",
                                            "\u30b9\u30de\u30fc\u30c8\u30d5\u30a9\u30f3\u306e\u5bb9\u91cf\u304c\u4e0d\u8db3\u3057\u3066\u3044\u308b\u70ba\u3001\u30a4\u30d9\u30f3\u30c8\u8a18\u9332\u3067\u304d\u307e\u305b\u3093",
                                            Gravity.CENTER, activity.getString(StringRes.fn_btn_ok), null);
                                }
                            });
                            // Same guard as the overwrite-on branch, but without the one-shot skip
                            // flag, so every low-space check sends the command.
                            if (!AppConfig.dvrMode || camera.deviceInfo.settings.get("se_card_full") == null) {
                                continue;
                            }
                            cardFullThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    camera.setSetting(camera.deviceInfo.settings.get("se_card_full"), "", false, false);
                                }
                            });
                        }
                        // One command thread per camera lets the loop move on to the next camera
                        // without waiting for the reply.
                        cardFullThread.start();
                    }
                }
            }
        }).start();
    }

    /**
     * Greys out and disables the action button at half alpha. The change goes through
     * runOnMainThread, so worker threads may call it. isAdded() skips it once the fragment is
     * detached, when the button may no longer be on screen.
     */
    final void disableActionButton() {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    actionButton.setEnabled(false);
                    actionButton.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * Counterpart of disableActionButton: enables the button and restores full alpha, with the
     * same main-thread hand-off and isAdded() guard.
     */
    final void enableActionButton() {
        MultiCamApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    actionButton.setEnabled(true);
                    actionButton.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Looks up "liveStreamTag" in LiveStreamManager and, when it is found, attaches
     * streamStateListener so state changes reach the camera flag. Without a tag, station builds
     * reset a leftover "on" RTMP switch and clear the link, so the screen doesn't behave as if a
     * stream were running.
     */
    private void initLiveStream() {
        liveStreamService = LiveStreamManager.getInstance(getContext());
        liveStreamSession = liveStreamService.getTag("liveStreamTag");
        if (liveStreamSession != null) {
            liveStreamSession.setStateListener(streamStateListener);
        } else if (AppConfig.stationLiveStream && GpsPrefs.getRtmpEnable().equals("on")) {
            GpsPrefs.setRtmpEnable("off");
            GpsPrefs.setRtmpLink("");
        }
    }

    /**
     * Builds a new MapView on every call (from onCreateView and on any map_setting change) and
     * hands it to groupLayout in the stored mode, or in MAP_HIDE when the map is switched off.
     * live_map_mode defaults to MAP_HALF in photo-camera builds and MAP_MINI otherwise. Builds
     * without the map hide the boards, the location view and the map button.
     */
    private void setupMap() {
        boolean showBoards;
        if (AppConfig.mapEnabled) {
            showBoards = true;
            boolean mapShow = GpsPrefs.getBoolean("live_map_show", true);
            int mapMode = GpsPrefs.getInt("live_map_mode",
                    (AppConfig.photoCamera ? LiveGroupLayout.MapMode.MAP_HALF : LiveGroupLayout.MapMode.MAP_MINI).ordinal());
            mapView = new MapView(getContext(), MapView.MapStyle.STYLE_LIVE);
            // showMyLocation needs a ready map, so it runs now or later from the ready callback.
            if (mapView.isMapReady()) {
                mapView.showMyLocation();
            } else {
                mapView.setOnMapReadyListener(new MapView.OnMapReadyListener() {
                    @Override
                    public void onMapReady(MapView readyMap) {
                        readyMap.showMyLocation();
                    }
                });
            }
            if (mapShow) {
                // The stored int is an ordinal, so reordering MapMode would change what saved
                // values mean.
                groupLayout.setMapView(mapView, LiveGroupLayout.MapMode.values()[mapMode]);
            } else {
                groupLayout.setMapView(mapView, LiveGroupLayout.MapMode.MAP_HIDE);
            }
            // Puts a dragged speed board back once per orientation change. Example: board dragged
            // in portrait, phone turned to landscape. wasPortrait and speedBoardMoved are true, so
            // the board is reset and wasPortrait becomes false, and later landscape layouts leave
            // it alone. Turning back to portrait sets wasPortrait, finds wasLandscape true, resets
            // again and clears wasLandscape.
            speedDashboard.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        wasLandscape = true;
                        if (wasPortrait && speedBoardMoved) {
                            resetSpeedDashboardPosition();
                            wasPortrait = false;
                        }
                    } else {
                        wasPortrait = true;
                        if (wasLandscape && speedBoardMoved) {
                            resetSpeedDashboardPosition();
                            wasLandscape = false;
                        }
                    }
                }
            });
            // Touch and click handling is attached only to the boards found in onCreateView;
            // setupSpeedBoards does nothing if either is null.
            setupSpeedBoards(speedDashboard, simpleSpeedDashboard);
        } else {
            showBoards = false;
        }
        // updateBoardVisibility reads the stored board mode, so the full and simple boards come
        // back as they were left.
        updateBoardVisibility(showBoards);
    }

    /**
     * Creates the map controller from the application object and starts it. In builds without the
     * map, mapController stays null, which onDestroyView checks before detaching the listener.
     */
    private void setupGps() {
        if (AppConfig.mapEnabled) {
            mapController = MapControllerFactory.create(getActivity().getApplication());
            mapController.start();
            Intent stopIntent = new Intent("com.zenlavik.gps.stop");
            PendingIntent.getBroadcast(getActivity(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            PendingIntent notificationPending = PendingIntent.getActivity(getActivity().getApplicationContext(), 1, getActivity().getIntent(),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            new Notification.Builder(getActivity().getApplicationContext())
                    .setContentIntent(notificationPending)
                    .setSmallIcon(DrawableRes.ic_launcher)
                    .setLargeIcon(BitmapLoader.load(getContext(), DrawableRes.ic_launcher))
                    .setContentTitle(getString(StringRes.app_name))
                    .setContentText(getString(StringRes.default_notification_content));
            // Location updates arrive through onLocationChanged. onDestroyView() detaches this listener again.
            mapController.setListener(this);
        }
    }

    /**
     * True only when the window has no brightness override. The dim timer checks it when it fires,
     * so it doesn't dim a window whose brightness is already overridden. It returns false once the
     * fragment has no activity.
     */
    final boolean isBrightnessDefault() {
        return getActivity() != null && getActivity().getWindow().getAttributes().screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    /**
     * Keeps the display awake while this window is visible; refreshUi clears the same flag when no
     * camera is connected.
     */
    private void keepScreenOn() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Reached only from refreshUi's single-camera branch, so cameraList has an element at index 0.
     * The icon shows only in batteryStatus builds when battery_level exists.
     */
    private void updateBatteryIcon() {
        CameraDevice device = cameraList.get(0);
        if (device == null) {
            return;
        }

        SettingItem batteryLevelItem = device.deviceInfo.settings.get("battery_level");
        if (!AppConfig.batteryStatus || batteryLevelItem == null || batteryLevelItem == null) {
            batteryIcon.setVisibility(View.GONE);
        } else {
            batteryIcon.setVisibility(View.VISIBLE);
            updateBatteryLevel(batteryLevelItem.status);
        }
    }

    /**
     * Hidden in photoCamera and gx1Camera builds, and when card_status is missing or reads
     * "removed"; any other status shows the same icon.
     */
    private void updateSdcardIcon() {
        CameraDevice device = cameraList.get(0);
        if (device == null) {
            return;
        }

        SettingItem status = device.deviceInfo.settings.get("card_status");

        if (AppConfig.photoCamera
                || AppConfig.gx1Camera
                || status == null
                || status.status.equals("removed")
                ) {
            sdcardIcon.setVisibility(View.GONE);
        } else {
            sdcardIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown only when gps_status exists and reads exactly "on".
     */
    private void updateGpsIcon() {
        CameraDevice device = cameraList.get(0);
        if (device == null) {
            return;
        }
        SettingItem status = device.deviceInfo.settings.get("gps_status");
        gpsIcon.setVisibility(status != null && status.status.equals("on") ? View.VISIBLE : View.GONE);
    }

    /**
     * Shortcuts are hidden only in MAP_FULL. The add button is also hidden in landscape with
     * MAP_HALF, and always in wifi-setup builds. Example: landscape with the half map shows
     * shortcuts but no add button; MAP_FULL hides both.
     */
    final void updateShortcutVisibility() {
        boolean addAllowed = groupLayout.getMapViewMode() != LiveGroupLayout.MapMode.MAP_FULL &&
                (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                        groupLayout.getMapViewMode() != LiveGroupLayout.MapMode.MAP_HALF);
        boolean showShortcuts = groupLayout.getMapViewMode() != LiveGroupLayout.MapMode.MAP_FULL;
        addButton.setVisibility(addAllowed && !AppConfig.wifiSetup && !AppConfig.wifiSetupLite ? View.VISIBLE : View.GONE);
        shortcutLayout.setVisibility(showShortcuts ? View.VISIBLE : View.GONE);
    }

    /**
     * Burst count shows only for a single camera in one of the four photo modes, outside
     * photo-camera builds, and only when photo_burst exists and isn't "off". The text is the raw
     * setting value.
     */
    private void updateBurstInfo() {
        int visibility = View.GONE;
        if (cameraList.size() == 1 && !AppConfig.photoCamera && (cameraMode == CameraDevice.CameraMode.MODE_PHOTO
                || cameraMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                || cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                || cameraMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
            SettingItem photoBurst = this.cameraList.get(0).deviceInfo.settings.get("photo_burst");
            if (photoBurst != null && photoBurst.status != null && !photoBurst.status.equals("off")) {
                this.burstText.setText(photoBurst.status);
                visibility = View.VISIBLE;
            }
        }
        this.burstText.setVisibility(visibility);
        this.burstIcon.setVisibility(visibility);
    }

    /**
     * Chooses which remaining-capacity figure to show. Video modes use video_free, and photo modes
     * use photo_free. If that setting is missing, camera_free is shown as a byte count instead.
     * Photo-camera builds and other modes hide the line. Only the hidden case is applied here; the
     * visible cases are set inside showRemaining and showFreeSpace.
     */
    private void updateRemainingInfo() {
        int visibility;
        CameraDevice device = cameraList.get(0);
        if (device == null) {
            return;
        }
        if (!AppConfig.photoCamera && (cameraMode.equals(CameraDevice.CameraMode.MODE_VIDEO) || cameraMode.equals(CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE))) {
            SettingItem videoFree = device.deviceInfo.settings.get("video_free");
            if (videoFree == null) {
                SettingItem cameraFree = device.deviceInfo.settings.get("camera_free");
                if (cameraFree != null) {
                    showFreeSpace(cameraFree.status);
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            } else {
                showRemaining(device, videoFree.status);
                visibility = View.VISIBLE;
            }
        } else if (AppConfig.photoCamera || (!cameraMode.equals(CameraDevice.CameraMode.MODE_PHOTO) && !cameraMode.equals(CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) && !cameraMode.equals(CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) && !cameraMode.equals(CameraDevice.CameraMode.MODE_PHOTO_CAPTURE))) {
            visibility = View.GONE;
        } else {
            SettingItem photoFree = device.deviceInfo.settings.get("photo_free");
            if (photoFree == null) {
                SettingItem cameraFree = device.deviceInfo.settings.get("camera_free");
                if (cameraFree != null) {
                    showFreeSpace(cameraFree.status);
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            } else {
                showRemaining(device, photoFree.status);
                visibility = View.VISIBLE;
            }
        }
        if (visibility == View.GONE) {
            this.remainingCountText.setVisibility(View.GONE);
            this.remainingModeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * MODE_PHOTO_CAPTURE counts as a photo mode here; switchCameraMode's photo checks list only
     * the other three.
     */
    private static boolean isPhotoMode(CameraDevice.CameraMode mode) {
        return mode == CameraDevice.CameraMode.MODE_PHOTO
                || mode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE
                || mode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                || mode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE;
    }

    /**
     * Redraws the whole screen from cameraList and stores the derived mode. With cameras, it
     * unlocks orientation, derives cameraMode, and sets the action-button image and thumbnail. For
     * a single camera it also sets every status icon and shortcut button. With none, it locks
     * portrait, shows the offline layout and lets the screen sleep. Both paths end by laying out
     * the control panel again with its current visibility and a reset position.
     */
    void refreshUi() {
        if (cameraList.size() > 0) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Starts from the stored default_mode. The values()[ordinal] lookup expects the stored
            // int to be a valid CameraMode ordinal.
            this.cameraMode = CameraDevice.CameraMode.values()[GpsPrefs.getInt("default_mode",
                    (AppConfig.photoCamera ? CameraDevice.CameraMode.MODE_PHOTO : CameraDevice.CameraMode.MODE_VIDEO).ordinal())];
            boolean isSingleCam = cameraList.size() == 1;
            SettingItem cameraTypeItem = null;
            boolean unknownMode = true;
            CameraDevice theOneDevice = null;
            // Mode derivation, for example: camera A is video-only and idle, camera B has both
            // modes and is capturing. A gives MODE_VIDEO, is not busy, and the loop goes on. B
            // skips the video branch because it is capturing, takes the photo branch and, with two
            // cameras, gets plain MODE_PHOTO. It is busy, so the loop stops with B as
            // theOneDevice.
            for (CameraDevice device : cameraList) {
                boolean hasVideo = device.isVideoMode();
                boolean hasPhoto = device.isPhotoMode();
                boolean isRecording = device.isRecording();
                boolean isCapturing = device.isCaptureStatus();
                // Cameras in neither mode take no part; if none qualify, the mode becomes
                // MODE_UNKNOWN.
                if (!hasVideo && !hasPhoto) {
                    continue;
                }
                // Stop scanning once a camera is busy recording or capturing
                boolean busy = isRecording;
                if (isRecording) {
                    // The timelapse variants are chosen only when exactly one camera is shown;
                    // several cameras always get plain video or photo.
                    this.cameraMode = isSingleCam && device.isVideoTimelapseOn() ? CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE
                            : CameraDevice.CameraMode.MODE_VIDEO;
                } else {
                    boolean videoSet = false;
                    // Video is chosen when the camera is idle and either has no photo mode or the
                    // current mode is already a video kind.
                    if (!isCapturing && hasVideo && (!hasPhoto || cameraMode == CameraDevice.CameraMode.MODE_VIDEO
                            || cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)) {
                        this.cameraMode = isSingleCam && device.isVideoTimelapseOn() ? CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE
                                : CameraDevice.CameraMode.MODE_VIDEO;
                        videoSet = true;
                    }
                    if (!videoSet) {
                        // Photo variants are chosen in this order: photo timelapse, then normal
                        // timelapse (MODE_PHOTO_CAPTURE), then self-timer, then plain photo. If
                        // neither branch matches, cameraMode keeps its previous value.
                        if (isCapturing || (hasPhoto && (!hasVideo || isPhotoMode(cameraMode)))) {
                            this.cameraMode = isSingleCam && device.isPhotoTimelapseActive() ? CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                                    : isSingleCam && device.hasNormalTimelapse() ? CameraDevice.CameraMode.MODE_PHOTO_CAPTURE
                                    : isSingleCam && device.isSelftimerActive() ? CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER
                                    : CameraDevice.CameraMode.MODE_PHOTO;
                        }
                        busy = isCapturing;
                    }
                }
                // The last qualifying camera sets the mode unless an earlier one was busy.
                // theOneDevice is therefore non-null whenever cameraMode is not MODE_UNKNOWN,
                // which the action-button branches below rely on.
                unknownMode = false;
                theOneDevice = device;
                if (busy) {
                    break;
                }
            }
            if (unknownMode) {
                this.cameraMode = CameraDevice.CameraMode.MODE_UNKNOWN;
            } else {
                // Stored so the next refresh, and switchCameraMode right after reloadCameras,
                // start from the derived mode.
                GpsPrefs.putInt2("default_mode", this.cameraMode.ordinal());
            }
            boolean isFirst = true;
            MediaFile mediaFile = null;
            String rtmpStatus = null;
            // One pass also picks the thumbnail from the first camera with a last file, and
            // camera_type from the first phone camera.
            for (CameraDevice device : this.cameraList) {
                if (mediaFile == null) {
                    mediaFile = device.getLastFile();
                    if (mediaFile != null) {
                        this.thumbnailCamera = device;
                    }
                }
                if (cameraTypeItem == null && device.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    cameraTypeItem = device.deviceInfo.settings.get("camera_type");
                }
                if (device.deviceInfo.settings.get("rtmp_status") != null) {
                    // rtmp_status reads "origin|new"; only the part after the bar is used. A
                    // value without a bar has no new status.
                    String[] rawStatus = device.deviceInfo.settings.get("rtmp_status").status.split("\\|");
                    String originStatus = rawStatus[0];
                    String newStatus = rawStatus.length > 1 ? rawStatus[1] : null;
                    // Statuses without a part after the bar, or reading "disconnect", are skipped;
                    // the first camera left seeds rtmpStatus.
                    if (newStatus != null && !newStatus.equals("disconnect")) {
                        if (isFirst) {
                            rtmpStatus = newStatus;
                            isFirst = false;
                        }
                        // Priority is connected > connecting > reconnecting. For example,
                        // "x|reconnecting" then "y|connecting": the first seeds reconnecting, and
                        // the second replaces it because the current value isn't "connected". A
                        // later "connected" replaces anything.
                        if (newStatus.equals("connected")
                                || rtmpStatus != null && !rtmpStatus.equals("connected") && newStatus.equals("connecting")
                                || rtmpStatus != null && !rtmpStatus.equals("connected") && !rtmpStatus.equals("connecting")
                                && newStatus.equals("reconnecting")) {
                            rtmpStatus = newStatus;
                        }
                    }
                }
            }
            // The rotate button shows when the phone camera's camera_type offers more than one
            // option.
            this.phoneRotateButton.setVisibility((cameraTypeItem != null && cameraTypeItem.options.size() > 1) ? View.VISIBLE : View.GONE);
            // Without a stream status, the action-button image follows cameraMode.
            // MODE_PHOTO_CAPTURE and MODE_UNKNOWN have no branch and keep the previous image.
            if (rtmpStatus == null) {
                if (this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO) {
                    // In photo-camera builds the video icons still apply when the only camera is
                    // the phone.
                    boolean phoneVideoMode = isSingleCam && cameraList.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                    if (!AppConfig.photoCamera || phoneVideoMode) {
                        if (theOneDevice.isRecording()) {
                            this.actionButton.setImageResource(DrawableRes.mc_live_btn_video_recording);
                            // The recording drawable must be an animation-list for this cast to
                            // hold. The animation starts only if it isn't running, so a refresh
                            // doesn't restart it.
                            AnimationDrawable animation = (AnimationDrawable) this.actionButton.getDrawable();
                            if (!animation.isRunning()) {
                                animation.start();
                            }
                        } else {
                            this.actionButton.setImageResource(DrawableRes.mc_live_btn_video_record);
                            // When the device isn't recording, each remote view that still reports
                            // local recording gets toggleRecording with its own file name and
                            // path, and is then started again.
                            for (CameraPreviewBase preview : groupLayout.getCameraViewList()) {
                                if (preview instanceof RemoteCameraView) {
                                    RemoteCameraView rcv = (RemoteCameraView) preview;
                                    if (rcv.isRecording()) {
                                        rcv.toggleRecording(rcv.getStrFileName(), rcv.getStrPath());
                                        rcv.start();
                                    }
                                }
                            }
                            // Each remote handler's record timer is cancelled and purged, and its
                            // event-recording and saving flags are cleared to match the stopped
                            // state.
                            for (CameraDevice device : cameraList) {
                                if (device instanceof RemoteCameraHandler) {
                                    RemoteCameraHandler handler = (RemoteCameraHandler) device;
                                    Timer timer = handler.getRecordTimer();
                                    if (timer != null) {
                                        timer.cancel();
                                        timer.purge();
                                    }
                                    if (handler.isEventRecordingOn()) {
                                        handler.setEventRecordingActive(false);
                                    }
                                    if (handler.isSaving()) {
                                        handler.setSaving(false);
                                    }
                                }
                            }
                        }
                    } else {
                        this.actionButton.setImageResource(DrawableRes.mc_live_btn_photo_capture);
                    }
                } else if (this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE) {
                    if (theOneDevice.isVideoTimelapseRecording()) {
                        this.actionButton.setImageResource(DrawableRes.mc_live_btn_video_timelapsing);
                        AnimationDrawable animation = (AnimationDrawable) this.actionButton.getDrawable();
                        if (!animation.isRunning()) {
                            animation.start();
                        }
                    } else {
                        this.actionButton.setImageResource(DrawableRes.mc_live_btn_video_timelapse);
                    }
                } else if (this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO) {
                    this.actionButton.setImageResource(DrawableRes.mc_live_btn_photo_capture);
                } else if (this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) {
                    if (theOneDevice.isTimelapseCapturing()) {
                        this.actionButton.setImageResource(DrawableRes.mc_live_btn_photo_timelapsing);
                        AnimationDrawable animation = (AnimationDrawable) this.actionButton.getDrawable();
                        if (!animation.isRunning()) {
                            animation.start();
                        }
                    } else {
                        this.actionButton.setImageResource(DrawableRes.mc_live_btn_photo_timelapse);
                    }
                } else if (this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
                    this.actionButton.setImageResource(DrawableRes.mc_live_btn_photo_timer);
                }
            } else if (rtmpStatus.equals("connected")) {
                this.actionButton.setImageResource(DrawableRes.mc_live_btn_live_streaming);
                AnimationDrawable animation = (AnimationDrawable) this.actionButton.getDrawable();
                if (!animation.isRunning()) {
                    animation.start();
                }
            } else if (rtmpStatus.equals("connecting") || rtmpStatus.equals("reconnecting")) {
                this.actionButton.setImageResource(DrawableRes.mc_live_btn_live_stream);
            }
            // The thumbnail is decoded on this thread from the local copy; if the file isn't on
            // disk, the view is hidden.
            if (mediaFile != null && mediaFile.getLocalFile().exists()) {
                this.thumbView.setImageBitmap(BitmapLoader.decodeFile(mediaFile.getLocalFile().getAbsolutePath()));
                this.thumbView.setVisibility(View.VISIBLE);
            } else {
                this.thumbView.setVisibility(View.GONE);
            }
            if (!AppConfig.backlightButton) {
                this.backlightButton.setVisibility(View.GONE);
            }
            // Per-camera indicators are drawn only for exactly one camera; the else branch hides
            // them all.
            if (isSingleCam) {
                CameraDevice camera = this.cameraList.get(0);
                this.snapshotButton.setVisibility(AppConfig.snapshotButton ? View.VISIBLE : View.GONE);
                // The "_exist" image marks a session that has both a broadcast id and an RTMP
                // link; a session without either, or no session, shows the plain image.
                if (AppConfig.liveStream && camera.deviceInfo.settings.get("rtmp_enable") != null) {
                    if (this.liveStreamSession == null) {
                        this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                    } else {
                        String id = this.liveStreamSession.getInfo().getBroadcastId();
                        String url = this.liveStreamSession.getInfo().getRtmpLink();
                        if (id == null || url == null) {
                            this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                        } else {
                            this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line_exist);
                        }
                    }
                    this.liveStreamOnlineIcon.setVisibility(View.VISIBLE);
                } else if (AppConfig.stationLiveStream) {
                    if (this.liveStreamSession == null) {
                        this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                    } else {
                        String id = this.liveStreamSession.getInfo().getBroadcastId();
                        String url = this.liveStreamSession.getInfo().getRtmpLink();
                        if (id == null || url == null) {
                            this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line);
                        } else {
                            this.liveStreamOnlineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_on_line_exist);
                        }
                    }
                    this.liveStreamOnlineIcon.setVisibility(View.VISIBLE);
                } else {
                    this.liveStreamOnlineIcon.setVisibility(View.GONE);
                }
                SettingItem videoAudioItem = camera.deviceInfo.settings.get("video_audio");
                // The mic button is hidden without video_audio, outside video mode, and for a
                // gx1Camera that is recording. "off" shows the muted icon; any other value shows
                // the live one.
                if (videoAudioItem == null || !camera.isVideoMode() || (AppConfig.gx1Camera && camera.isRecording())) {
                    this.micButton.setVisibility(View.GONE);
                } else {
                    this.micButton.setImageResource(videoAudioItem.status.equals("off") ? DrawableRes.mc_live_btn_mic_off : DrawableRes.mc_live_btn_mic_on);
                    this.micButton.setVisibility(View.VISIBLE);
                }
                SettingItem videoHdrItem = camera.deviceInfo.settings.get("video_hdr");
                // The HDR, SOS, loop and sensitivity buttons need dashcamButtons, the matching
                // setting and video mode.
                if (!AppConfig.dashcamButtons || videoHdrItem == null || !camera.isVideoMode()) {
                    this.hdrButton.setVisibility(View.GONE);
                } else {
                    this.hdrButton.setImageResource(videoHdrItem.status.equals("on") ? DrawableRes.mc_live_hdr_pressed : DrawableRes.mc_live_hdr);
                    this.hdrButton.setVisibility(View.VISIBLE);
                }
                SettingItem sosItem = camera.deviceInfo.settings.get("sos");
                if (!AppConfig.dashcamButtons || sosItem == null || !camera.isVideoMode()) {
                    this.sosButton.setVisibility(View.GONE);
                } else {
                    this.sosButton.setImageResource(sosItem.status.equals("on") ? DrawableRes.mc_live_sos_pressed : DrawableRes.mc_live_sos);
                    this.sosButton.setVisibility(View.VISIBLE);
                }
                SettingItem videoCycleItem = camera.deviceInfo.settings.get("video_cyclic");
                if (!AppConfig.dashcamButtons || videoCycleItem == null || !camera.isVideoMode()) {
                    this.videoCycleButton.setVisibility(View.GONE);
                } else {
                    // Only the five listed values change the image; any other value keeps the
                    // previous image but still shows the button.
                    switch (videoCycleItem.status) {
                        case "off":
                            this.videoCycleButton.setImageResource(DrawableRes.mc_live_video_cycle_off);
                            break;
                        case "1 min":
                            this.videoCycleButton.setImageResource(DrawableRes.mc_live_video_cycle_one_minute);
                            break;
                        case "3 min":
                            this.videoCycleButton.setImageResource(DrawableRes.mc_live_video_cycle_three_minute);
                            break;
                        case "5 min":
                            this.videoCycleButton.setImageResource(DrawableRes.mc_live_video_cycle_five_minute);
                            break;
                        case "10 min":
                            this.videoCycleButton.setImageResource(DrawableRes.mc_live_video_cycle_ten_minute);
                            break;
                        default:
                            break;
                    }
                    this.videoCycleButton.setVisibility(View.VISIBLE);
                }
                SettingItem sensorSensitivityItem = camera.deviceInfo.settings.get("sensor_sensitivity");
                if (!AppConfig.dashcamButtons || sensorSensitivityItem == null || !camera.isVideoMode()) {
                    this.sensorSensitivityButton.setVisibility(View.GONE);
                } else {
                    // This check is the reverse of the others: "off" shows the plain icon and any
                    // other value shows the pressed one.
                    this.sensorSensitivityButton.setImageResource(sensorSensitivityItem.status.equals("off") ? DrawableRes.mc_live_sensor_sensitivity : DrawableRes.mc_live_sensor_sensitivity_pressed);
                    this.sensorSensitivityButton.setVisibility(View.VISIBLE);
                }
                SettingItem fileProtectItem = camera.deviceInfo.settings.get("file_protect");
                if (fileProtectItem == null) {
                    this.fileProtectButton.setVisibility(View.GONE);
                    this.lockButton.setVisibility(View.GONE);
                } else {
                    // gx1Camera builds show the protect button only while recording and never the
                    // lock; others show the lock icon as on or off.
                    if (AppConfig.gx1Camera) {
                        this.lockButton.setVisibility(View.GONE);
                        this.fileProtectButton.setVisibility(camera.isRecording() ? View.VISIBLE : View.GONE);
                    } else {
                        this.fileProtectButton.setVisibility(View.GONE);
                        this.lockButton.setImageResource(fileProtectItem.status.equals("on") ? DrawableRes.mc_status_lock_on : DrawableRes.mc_status_lock_off);
                        this.lockButton.setVisibility(View.VISIBLE);
                    }
                }

                SettingItem pipStyleItem = camera.deviceInfo.settings.get("pip_style");
                this.cameraRotateButton.setVisibility(pipStyleItem != null ? View.VISIBLE : View.GONE);

                SettingItem resolutionSettingItem;
                // The label shows video_resolution in video modes, and always in photo-camera
                // builds. It shows photo_resolution in the four photo modes. Otherwise, or without
                // resolutionLabel, it is hidden.
                if (AppConfig.resolutionLabel && (this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO || this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE || AppConfig.photoCamera)) {
                    resolutionSettingItem = camera.deviceInfo.settings.get("video_resolution");
                    if (resolutionSettingItem != null) {
                        this.resolutionText.setText(resolutionSettingItem.status);
                        this.resolutionText.setVisibility(View.VISIBLE);
                    } else {
                        this.resolutionText.setVisibility(View.GONE);
                    }
                } else if (!AppConfig.resolutionLabel || (this.cameraMode != CameraDevice.CameraMode.MODE_PHOTO && this.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER && this.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE && this.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
                    this.resolutionText.setVisibility(View.GONE);
                } else {
                    resolutionSettingItem = camera.deviceInfo.settings.get("photo_resolution");
                    if (resolutionSettingItem != null) {
                        this.resolutionText.setText(resolutionSettingItem.status);
                        this.resolutionText.setVisibility(View.VISIBLE);
                    } else {
                        this.resolutionText.setVisibility(View.GONE);
                    }
                }

                // These helpers read cameraList.get(0) and cameraMode, so they run after both are
                // settled above.
                updateSdcardIcon();
                updateGpsIcon();
                updateRemainingInfo();
                updateBatteryIcon();
                updateBurstInfo();
                updateVrButtons(camera);

            } else {
                this.liveStreamOnlineIcon.setVisibility(View.GONE);
                this.micButton.setVisibility(View.GONE);
                this.hdrButton.setVisibility(View.GONE);
                this.sosButton.setVisibility(View.GONE);
                this.videoCycleButton.setVisibility(View.GONE);
                this.sensorSensitivityButton.setVisibility(View.GONE);
                this.lockButton.setVisibility(View.GONE);
                this.fileProtectButton.setVisibility(View.GONE);
                this.resolutionText.setVisibility(View.GONE);
                this.sdcardIcon.setVisibility(View.GONE);
                this.gpsIcon.setVisibility(View.GONE);
                this.remainingCountText.setVisibility(View.GONE);
                this.remainingModeIcon.setVisibility(View.GONE);
                this.burstText.setVisibility(View.GONE);
                this.burstIcon.setVisibility(View.GONE);
                this.cameraRotateButton.setVisibility(View.GONE);
            }
            // Switching to the online layout hides the offline shortcuts (website, offline stream
            // icon) together.
            this.offlineLayout.setVisibility(View.GONE);
            this.onlineLayout.setVisibility(View.VISIBLE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // With no camera, portrait is locked and the mode resets to the build's default,
            // without being written to default_mode.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.cameraMode = AppConfig.photoCamera ? CameraDevice.CameraMode.MODE_PHOTO : CameraDevice.CameraMode.MODE_VIDEO;
            this.actionButton.setImageResource(AppConfig.photoCamera ? DrawableRes.mc_live_btn_photo_capture : DrawableRes.mc_live_btn_video_record);
            // The map is hidden while offline; reconnecting doesn't restore it here, only
            // onMapModeClick and setupMap set the mode.
            groupLayout.setMapViewMode(LiveGroupLayout.MapMode.MAP_HIDE);
            this.onlineLayout.setVisibility(View.GONE);
            this.offlineLayout.setVisibility(View.VISIBLE);
            if (AppConfig.liveStream || AppConfig.stationLiveStream) {
                if (this.liveStreamSession == null) {
                    this.liveStreamOfflineIcon.setVisibility(View.VISIBLE);
                    this.liveStreamOfflineText.setVisibility(View.GONE);
                } else {
                    // The "!" marker appears only when the session has both a broadcast id and an
                    // RTMP link.
                    String id = this.liveStreamSession.getInfo().getBroadcastId();
                    String url = this.liveStreamSession.getInfo().getRtmpLink();
                    boolean hasLivestreamTag = id != null && url != null;
                    if (hasLivestreamTag) {
                        this.liveStreamOfflineText.setText("!");
                    }
                    this.liveStreamOfflineIcon.setImageResource(DrawableRes.mc_live_btn_live_stream_off_line);
                    this.liveStreamOfflineIcon.setVisibility(View.VISIBLE);
                    this.liveStreamOfflineText.setVisibility(hasLivestreamTag ? View.VISIBLE : View.GONE);
                }
            } else {
                this.liveStreamOfflineIcon.setVisibility(View.GONE);
                this.liveStreamOfflineText.setVisibility(View.GONE);
            }
            if (AppConfig.websiteButton) {
                this.websiteButton.setImageResource(DrawableRes.mc_live_btn_website);
                this.websiteButton.setVisibility(View.VISIBLE);
            } else {
                this.websiteButton.setVisibility(View.GONE);
            }
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Keeps the panel's current visibility but passes movebar true, so every refresh also
        // resets the panel's drag offset.
        updateControlPanel(this.controlLayout.getVisibility() == View.VISIBLE, true);
        updateShortcutVisibility();
    }

    /**
     * Sets the four VR button images from stored ordinals: vr_direction, vr_settings,
     * vr_fisheyes_mode (default MODE_360_VR) and vr_control. A stored value that matches none of
     * the listed constants leaves that image unchanged. Visibility is decided in updateVrButtons
     * and updateFisheyeDisplay, except for the single-fisheye hide at the end.
     */
    final void updateVrButtonImages() {
        int direction = GpsPrefs.getInt("vr_direction", 0);
        int type = GpsPrefs.getInt("vr_settings", 0);
        int mode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        int controlMode = GpsPrefs.getInt("vr_control", 0);
        if (direction == GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            this.camDirectButton.setImageResource(DrawableRes.mc_live_btn_cam_bottom);
        } else if (direction == GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            this.camDirectButton.setImageResource(DrawableRes.mc_live_btn_cam_upper);
        } else if (direction == GpsPrefs.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            this.camDirectButton.setImageResource(DrawableRes.mc_live_btn_cam_front);
        }
        if (type == GpsPrefs.SettingsType.SETTINGS_VR.ordinal()) {
            this.glassButton.setImageResource(DrawableRes.mc_live_btn_glass_on);
        } else if (type == GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal()) {
            this.glassButton.setImageResource(DrawableRes.mc_live_btn_glass_off);
        }
        if (mode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_normal);
        } else if (mode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_vr);
        } else if (mode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_ball);
        } else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_segmentation);
        } else if (mode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_asteroid);
        } else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
            // Both segmentation modes share one image.
            this.vrModeButton.setImageResource(DrawableRes.mc_live_btn_segmentation);
        }
        if (controlMode == GpsPrefs.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            this.vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_motion_with_touch);
        } else if (controlMode == GpsPrefs.ControlMode.CONTROL_MOTION.ordinal()) {
            this.vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_motion);
        } else if (controlMode == GpsPrefs.ControlMode.CONTROL_TOUCH.ordinal()) {
            this.vrControlButton.setImageResource(DrawableRes.mc_live_btn_vr_touch);
        }
        if (AppConfig.singleFisheye) {
            this.vrControlButton.setVisibility(View.GONE);
            this.glassButton.setVisibility(View.GONE);
            this.camDirectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts every preview view in the grid once a camera is ready: after the shared wait, one
     * thread per view polls isReady each second and then calls start, so a slow view doesn't hold
     * up the others.
     */
    final void startPreviewWhenReady() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    for (CameraDevice camera : cameraList) {
                        if (camera.ensureReady(false)) {
                            stopRequested = true;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The view list is read from this worker thread when the wait ends, so views added
                // later aren't started here.
                for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
                    Thread previewThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!view.isReady()) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            view.start();
                        }
                    });
                    previewThread.start();
                }
            }
        });
        thread.start();
    }

    /**
     * Arms the idle dim after the shared ready-wait. Each call replaces the previous timer, so the
     * delay counts from the latest call; onCameraListChanged, onStart, event 200 and
     * restoreBrightness all call it.
     */
    private void scheduleScreenDim() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    for (CameraDevice camera : cameraList) {
                        if (camera.ensureReady(false)) {
                            stopRequested = true;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                updatePowerSaveDelay();
                // An app_powersave value of "off" leaves 0 and no timer is set. An unknown value
                // keeps the previous delay, and if none was ever set the delay stays 0.
                if (screenOffDelayMs > 0L) {
                    if (screenOffTimer != null) {
                        screenOffTimer.cancel();
                        screenOffTimer.purge();
                        screenOffTimer = null;
                    }
                    screenOffTimer = new Timer();
                    TimerTask screenOffTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Brightness is checked when the timer fires, so a window brightened
                            // or dimmed in the meantime is left as it is.
                            if (isBrightnessDefault()) {
                                MultiCamApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dimScreen();
                                    }
                                });
                            }
                        }
                    };
                    screenOffTimer.schedule(screenOffTask, screenOffDelayMs);
                }
            }
        });
        thread.start();
    }

    /**
     * Sets the lowest non-zero window brightness, 1/255 ≈ 0.0039, and shows backlightBg. It needs
     * an attached activity; the dim timer reaches it through runOnMainThread.
     */
    final void dimScreen() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = 1 / 255.0f;
        backlightBg.setVisibility(View.VISIBLE);
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * Clears the brightness override so the system level applies again and hides backlightBg, then
     * may re-arm dimming.
     */
    final void restoreBrightness() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        backlightBg.setVisibility(View.GONE);
        getActivity().getWindow().setAttributes(lp);
        // Re-arms dimming once per remote camera in DVR builds, unless onPause() disarmed it. Each call
        // replaces the previous timer.
        if (AppConfig.dvrMode && screenOffArmed) {
            // CameraDevice.getAll() is used here instead of cameraList, so remote cameras not
            // shown in the grid also count.
            for (CameraDevice camera : CameraDevice.getAll()) {
                if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                    scheduleScreenDim();
                }
            }
        }
    }

    /**
     * Puts the full speed board back at a fixed 6 px left and 168 px top margin and draws it above
     * its siblings.
     */
    private void resetSpeedDashboardPosition() {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) speedDashboard.getLayoutParams();
        marginParams.leftMargin = 6;
        marginParams.topMargin = 168;
        speedDashboard.setLayoutParams(marginParams);
        speedDashboard.bringToFront();
    }

    /**
     * Shown for outdated gx1Camera firmware unless "firmware_update_remind" was turned off.
     * Ticking the box stores false, and unticking stores true again. OK always goes on to the
     * format-card reminder.
     */
    private void showFirmwareUpdateDialog() {
        if (!GpsPrefs.getBoolean("firmware_update_remind", true)) {
            return;
        }

        CheckboxDialog.show(getActivity(), getString(StringRes.fn_title_camera_firmware_update), getString(StringRes.fn_msg_camera_firmware_update), getString(StringRes.fn_msg_do_not_show_dialog), getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                showFormatSdReminder();
            }
        }, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                GpsPrefs.putBoolean2("firmware_update_remind", !isChecked);
            }
        });
    }

    /**
     * Asks the user to format the card once shouldRemindFormat says 30 days have passed. Closing
     * with OK and the box unticked leaves the stored date unchanged, so the reminder is due again
     * the next time it is offered.
     */
    private void showFormatSdReminder() {
        if (shouldRemindFormat(GpsPrefs.getLong("format_sd_date", -1))) {
            CheckboxDialog.show(getActivity(), getString(StringRes.fn_title_camera_remind_format_sd), getString(StringRes.fn_msg_camera_remind_format_sd), getString(StringRes.fn_msg_remind_me_after_thirty_days), getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog dialog, int which) {
                    if (remindAfterThirtyDays) {
                        GpsPrefs.putLong2("format_sd_date", System.currentTimeMillis());
                    }
                }
            }, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    remindAfterThirtyDays = isChecked;
                }
            });
        }
    }

    /**
     * Confirms a stream stop. The OK handler runs at most one request per pending cycle. It
     * switches the stored RTMP setting off and clears the link before calling stopBroadcast, so
     * onBackPressed and startLiveStream no longer see "on" even while the stop is still running.
     */
    final void showStopBroadcastDialog() {
        final String message = getString(StringRes.fn_live_stream_preview_stop_broadcast);
        MultiCamApplication.postToMainThread(new Runnable() {
            @Override
            public void run() {
                DialogHelper.show(LiveFragment2.this.getActivity(), LiveFragment2.this.getString(StringRes.fn_live_stream_preview_stop_broadcast), message, Gravity.CENTER, LiveFragment2.this.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        if (!stopBroadcastPending) {
                            stopBroadcastPending = true;
                            if (liveStreamSession != null) {
                                MultiCamApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GpsPrefs.setRtmpEnable("off");
                                        GpsPrefs.setRtmpLink("");
                                        liveStreamSession.stopBroadcast(streamActionCallback);
                                    }
                                });
                            }
                        }
                    }
                }, LiveFragment2.this.getString(StringRes.fn_btn_cancel), null);
            }
        });
    }

    /**
     * Does nothing without the map; otherwise it passes the bitmap to mapView on the main thread.
     */
    private void showMapThumbnail(final Bitmap bitmap) {
        if (AppConfig.mapEnabled && mapView != null) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mapView.setThumbnail(bitmap);
                }
            });
        }
    }

    /**
     * A null fix is ignored. Both boards get the speed, the map moves only once it is ready, and
     * the location view gets the coordinates.
     */
    private void updateLocation(GpsData data) {
        if (data != null) {
            if (speedDashboard != null) {
                speedDashboard.setSpeed(data.getSpeed());
            }
            if (simpleSpeedDashboard != null) {
                simpleSpeedDashboard.setSpeed(data.getSpeed(), speedUnit);
            }
            if (mapView != null && mapView.isMapReady()) {
                mapView.moveTo(data.getLatitude(), data.getLongitude(), true);
            }
            if (locationInfoView != null) {
                locationInfoView.setLocation(data.getLatitude(), data.getLongitude());
            }
        }
    }

    /**
     * With a session, a camera whose wifi_mode reads "station" stores the session's RTMP link and
     * turns the stored switch on. Other modes, or no session, leave the prefs alone.
     */
    private void enableStationLiveStream(CameraDevice camera) {
        if (liveStreamSession != null && camera != null) {
            SettingItem wifiMode = camera.deviceInfo.settings.get("wifi_mode");
            if (wifiMode != null && wifiMode.status != null && wifiMode.status.equals("station")) {
                GpsPrefs.setRtmpLink(liveStreamSession.getInfo().getRtmpLink());
                GpsPrefs.setRtmpEnable("on");
            }
        }
    }

    /**
     * Video modes pass the value to TimeFormatter.formatDuration as a long. In DVR builds a
     * recording camera shows the recording string instead. Photo modes show the raw text.
     * Photo-camera builds and other modes change nothing here.
     */
    private void showRemaining(CameraDevice device, String str) {
        if (!AppConfig.photoCamera && (this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO || this.cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)) {
            if (str != null) {
                try {
                    if (AppConfig.dvrMode && device.isRecording()) {
                        this.remainingCountText.setText(StringRes.fn_title_camera_recording);
                    } else {
                        // A value that isn't a whole number falls through to the catch and hides
                        // the text and icon.
                        this.remainingCountText.setText(TimeFormatter.formatDuration(Long.valueOf(Long.parseLong(str)).longValue()));
                    }
                    this.remainingCountText.setVisibility(View.VISIBLE);
                    this.remainingModeIcon.setImageResource(DrawableRes.mc_status_video);
                    this.remainingModeIcon.setVisibility(View.VISIBLE);
                    return;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            this.remainingCountText.setVisibility(View.GONE);
            this.remainingModeIcon.setVisibility(View.GONE);
        } else if (!AppConfig.photoCamera && (this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO || this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER || this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE || this.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_CAPTURE)) {
            if (str != null) {
                this.remainingCountText.setText(str);
                this.remainingCountText.setVisibility(View.VISIBLE);
                this.remainingModeIcon.setImageResource(DrawableRes.mc_status_photo);
                this.remainingModeIcon.setVisibility(View.VISIBLE);
                return;
            }
            this.remainingCountText.setVisibility(View.GONE);
            this.remainingModeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the full speed board draggable within the screen. Releasing it against an edge swaps
     * it for the simple board, and tapping the simple board swaps back. Each swap stores the board
     * mode for updateSpeedBoard.
     */
    private void setupSpeedBoards(final SpeedDashboard speedBoard, final SimpleSpeedDashboard simpleBoard) {
        if (speedBoard != null && simpleBoard != null) {
            speedBoard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getAction();
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN :
                            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams();
                            dragStartX = x - marginParams.leftMargin;
                            dragStartY = y - marginParams.topMargin;
                            // Captures dragTopOffset once per gesture; it is the offset
                            // isOutsideScreen uses on release.
                            dragTopOffset = getScreenLocation(speedBoard)[1] - marginParams.topMargin;
                            // The board turns translucent while held; release or cancel sets full
                            // opacity again.
                            speedBoard.setAlpha(0.4f);
                            return true;
                        case MotionEvent.ACTION_MOVE :
                            // Only ACTION_MOVE leaves the switch and reaches the clamping code
                            // below; every other action returns inside it.
                            break;
                        case MotionEvent.ACTION_UP :
                            speedBoard.setAlpha(1.0f);
                            speedBoardMoved = true;
                            // Because moves are clamped, a board released within 1 px of any edge
                            // counts as outside. It is then hidden (INVISIBLE, so the layout keeps
                            // its space) and the simple board shown, and the choice is stored as a
                            // SpeedBoardMode ordinal.
                            if (isOutsideScreen(getScreenSize(getActivity().getWindowManager()), (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams())) {
                                simpleBoard.setVisibility(View.VISIBLE);
                                speedBoard.setVisibility(View.INVISIBLE);
                                GpsPrefs.putInt2("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal());
                            }
                            return true;
                        default :
                            speedBoard.setAlpha(1.0f);
                            return false;
                    }
                    int[] screenSize = getScreenSize(getActivity().getWindowManager());
                    final int screenWidth = screenSize[0];
                    final int screenHeight = screenSize[1];
                    ViewGroup.MarginLayoutParams marginParams2 = (ViewGroup.MarginLayoutParams) speedBoard.getLayoutParams();
                    // Example: a 1080 px wide screen and a 300 px board allow left margins from 0
                    // to 780. A finger at 1000 with dragStartX 100 asks for 900, which is clamped
                    // to 780. On release, 780 > 1080 − 300 − 1 = 779, so the board switches to
                    // simple mode.
                    int leftMargin = x - dragStartX;
                    int topMargin = y - dragStartY;
                    if (leftMargin < 0) {
                        leftMargin = 0;
                    } else if (leftMargin > screenWidth - marginParams2.width) {
                        leftMargin = screenWidth - marginParams2.width;
                    }
                    marginParams2.leftMargin = leftMargin;
                    // The top margin is kept between −dragTopOffset and screenHeight − height −
                    // dragTopOffset, which keeps the board's top and bottom on screen.
                    if (topMargin <= (-dragTopOffset)) {
                        topMargin = -dragTopOffset;
                    } else if (topMargin > (screenHeight - marginParams2.height) - dragTopOffset) {
                        topMargin = (screenHeight - marginParams2.height) - dragTopOffset;
                    }
                    marginParams2.topMargin = topMargin;
                    speedBoard.setLayoutParams(marginParams2);
                    speedBoard.bringToFront();
                    return true;
                }
            });
            // Tapping the simple board restores the full board and stores SPEED_BOARD_NORMAL.
            simpleBoard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speedBoard != null) {
                        speedBoard.setVisibility(View.VISIBLE);
                    }
                    simpleBoard.setVisibility(View.INVISIBLE);
                    GpsPrefs.putInt2("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
                }
            });
        }
    }

    /**
     * After the shared ready-wait, runs the DVR start-up for each camera whose poweron_wifi reads
     * "on" and whose dvrPending is set. A camera whose dvr_lock_status is "1" gets the operation
     * overlay, its previews torn down and a reset scheduled. Any other such camera shows the
     * preparation overlay and marks remote views as waiting before its reset. Every other camera
     * goes to startLiveStream from this worker thread.
     */
    private void startDvrWatcher(final Boolean isAutoExit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    for (CameraDevice camera : cameraList) {
                        if (camera.ensureReady(false)) {
                            stopRequested = true;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (final CameraDevice camera : cameraList) {
                    if (camera.deviceInfo.settings.get("poweron_wifi") != null && camera.deviceInfo.settings.get("poweron_wifi").status.equals("on") && camera.dvrPending) {
                        Thread thread;
                        if (camera.deviceInfo.settings.get("dvr_lock_status") != null && camera.deviceInfo.settings.get("dvr_lock_status").status.equals("1")) {
                            MultiCamApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_operation));
                                    dvrOverlayLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // onCameraListChanged passes true and onStart passes false;
                                    // true waits 3 s before the previews are stopped.
                                    if (isAutoExit) {
                                        try {
                                            Thread.sleep(3000L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Each view is stopped on this thread and removed from the
                                    // layout on the main thread.
                                    for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
                                        view.stop();
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                groupLayout.removeCameraView(view);
                                            }
                                        });
                                    }
                                    // The reset timer is armed after teardown, so its 30 s count
                                    // starts once the views are gone.
                                    scheduleDvrReset(camera);
                                }
                            });
                        } else {
                            MultiCamApplication.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_preparation));
                                    dvrOverlayLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            // dvrWaiting is set on every remote view from this worker thread; the
                            // reset task clears it when it hides the overlay.
                            for (CameraPreviewBase view : groupLayout.getCameraViewList()) {
                                if (view instanceof RemoteCameraView) {
                                    ((RemoteCameraView) view).dvrWaiting = true;
                                }
                            }
                            thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleDvrReset(camera);
                                }
                            });
                        }
                        // scheduleDvrReset replaces dvrTimer, so with several pending cameras only
                        // the last one scheduled gets its reset and has dvrPending cleared.
                        thread.start();
                        continue;
                    }
                    startLiveStream(camera);
                }
            }
        }).start();
    }

    /**
     * Lays out the control panel. dashboard chooses shown or hidden, and movebar resets its drag
     * offset. With cameras, dragging is enabled, the action button follows cameraMode, and the
     * mode button shows either the mode icon or the settings icon. Without cameras, dragging and
     * the action button are disabled. hl360Layout builds show only the settings and folder buttons
     * and return without changing visibility.
     */
    void updateControlPanel(boolean dashboard, boolean movebar) {
        if (cameraList.size() > 0) {
            controlsEnabled = true;
            hideLayout.setEnabled(true);
            if (AppConfig.hl360Layout) {
                controlLayout.setEnabled(true);
                controlBgLayout.setBackgroundResource(DrawableRes.mc_ctrl_group);
                hideLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                modeButton.setVisibility(View.VISIBLE);
                folderButton.setVisibility(View.VISIBLE);
                folderButton.setImageResource(DrawableRes.mc_live_btn_folder);
            }
            // MODE_UNKNOWN means no camera is in video or photo mode, so there is nothing for the
            // action button to start.
            if (cameraMode != CameraDevice.CameraMode.MODE_UNKNOWN) {
                actionButton.setEnabled(true);
                actionButton.setAlpha(1f);
            } else {
                actionButton.setEnabled(false);
                actionButton.setAlpha(0.5f);
            }
            boolean phoneOnly = cameraList.size() == 1 && cameraList.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
            // The mode icon appears only outside the setup, settings-only and single-fisheye
            // builds, and in photo-camera builds only when the one camera is the phone; otherwise
            // the button shows settings.
            if (!AppConfig.wifiSetup && !AppConfig.wifiSetupLite && !AppConfig.settingButtonOnly
                    && !AppConfig.singleFisheye && (!AppConfig.photoCamera || phoneOnly)) {
                modeButton.setImageResource(DrawableRes.mc_live_btn_mode);
            } else {
                modeButton.setImageResource(DrawableRes.mc_live_btn_setting);
            }
            // The reset sets X to 0 and, outside hl360Layout, Y to a fifth of the panel's layout
            // width: a 400 px wide panel sits 80 px lower.
            if (movebar) {
                controlLayout.setTranslationX(0);
                if (!AppConfig.hl360Layout) {
                    controlLayout.setTranslationX(0);
                    controlLayout.setTranslationY(controlLayout.getLayoutParams().width / 5);
                } else {
                    controlLayout.setTranslationY(0);
                }
            }
            // While the panel is hidden, this fragment listens for camera-view taps so
            // onCameraViewClick can show the panel again.
            if (!dashboard) {
                controlLayout.setVisibility(View.GONE);
                groupLayout.setOnCameraViewClickListener(this);
                return;
            }
        } else {
            // hl360Layout builds without cameras return here, so the panel's visibility and the
            // camera-view listener stay as they were.
            if (AppConfig.hl360Layout) {
                controlLayout.setEnabled(false);
                controlBgLayout.setBackgroundResource(0);
                hideLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                modeButton.setVisibility(View.VISIBLE);
                modeButton.setImageResource(DrawableRes.mc_live_btn_setting);
                folderButton.setVisibility(View.VISIBLE);
                folderButton.setImageResource(DrawableRes.mc_live_btn_hl360folder);
                return;
            }
            controlsEnabled = false;
            hideLayout.setEnabled(false);
            actionButton.setEnabled(false);
            actionButton.setAlpha(0.5f);
            modeButton.setImageResource(DrawableRes.mc_live_btn_setting);
            if (movebar) {
                controlLayout.setTranslationX(0);
                controlLayout.setTranslationY(0);
            }
        }
        // A shown panel takes over, so camera-view taps are no longer handled.
        controlLayout.setVisibility(View.VISIBLE);
        groupLayout.setOnCameraViewClickListener(null);
    }

    /**
     * True when the stored time is at least 2,592,000,000 ms (30 × 24 × 3600 × 1000, i.e. 30 days)
     * in the past. With no stored time (-1), the first call stores now and returns false, so the
     * first reminder comes 30 days after first use. Example: stored day 0, checked on day 31 →
     * true.
     */
    private boolean shouldRemindFormat(long timestamp) {
        if (timestamp == -1L) {
            timestamp = System.currentTimeMillis();
            GpsPrefs.putLong2("format_sd_date", timestamp);
        }
        return System.currentTimeMillis() - timestamp >= 2592000000L;
    }

    /**
     * Checks all four sides with a 1 px tolerance, using the dragTopOffset captured at the last
     * ACTION_DOWN; a board clamped to an edge counts as outside.
     */
    private boolean isOutsideScreen(int[] screenSize, ViewGroup.MarginLayoutParams layoutParams) {
        return layoutParams.leftMargin < 1 || layoutParams.leftMargin > screenSize[0] - layoutParams.width - 1 || layoutParams.topMargin > screenSize[1] - layoutParams.height - dragTopOffset - 1 || layoutParams.topMargin <= (-dragTopOffset) + 1;
    }

    /**
     * Returns {width, height} of the default display in pixels, as given by getMetrics.
     */
    private int[] getScreenSize(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return new int[]{displayMetrics.widthPixels, displayMetrics.heightPixels};
    }

    /**
     * Sends a "video" or "photo" mode command to each camera whose current mode doesn't match the
     * stored default, one thread per camera. The target comes from cameraMode as read when each
     * thread runs. A successful change is reported through FragmentNavigator.notifySettingChanged.
     */
    private void switchCameraMode() {
        final CameraDevice.CameraMode defaultMode = CameraDevice.CameraMode.values()[GpsPrefs.getInt("default_mode", (AppConfig.photoCamera ? CameraDevice.CameraMode.MODE_PHOTO : CameraDevice.CameraMode.MODE_VIDEO).ordinal())];
        for (final CameraDevice device : this.cameraList) {
            // A camera is skipped when it already matches: video-kind defaults skip cameras in
            // video mode, and the three listed photo defaults skip cameras in photo mode. A
            // default of MODE_PHOTO_CAPTURE or MODE_UNKNOWN matches both tests, so every camera is
            // skipped.
            if ((defaultMode != CameraDevice.CameraMode.MODE_VIDEO && defaultMode != CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE || device.isVideoMode())
                    && (defaultMode != CameraDevice.CameraMode.MODE_PHOTO && defaultMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                    && defaultMode != CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER || device.isPhotoMode())) {
                continue;
            }
            final SettingItem modeSetting = device.deviceInfo.settings.get("mode");
            if (modeSetting != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean defaultIsVideo = defaultMode == CameraDevice.CameraMode.MODE_VIDEO || defaultMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE;
                        boolean defaultIsPhoto = defaultMode == CameraDevice.CameraMode.MODE_PHOTO || defaultMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                                || defaultMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER;
                        String targetMode;
                        // Example: default MODE_VIDEO, a camera in photo mode and cameraMode
                        // MODE_VIDEO give "video". With cameraMode MODE_UNKNOWN, a photo-capable
                        // camera gets "photo" only if it can't do video or the default is a photo
                        // kind. A video-only camera gets "video". MODE_PHOTO_CAPTURE gives no
                        // target.
                        if (cameraMode == CameraDevice.CameraMode.MODE_VIDEO || cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE) {
                            targetMode = "video";
                        } else if (cameraMode == CameraDevice.CameraMode.MODE_UNKNOWN && device.isVideoSupported()
                                && (!device.isPhotoSupported() || defaultIsVideo)) {
                            targetMode = "video";
                        } else if (cameraMode == CameraDevice.CameraMode.MODE_PHOTO || cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE
                                || cameraMode == CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER) {
                            targetMode = "photo";
                        } else if (cameraMode != CameraDevice.CameraMode.MODE_UNKNOWN || !device.isPhotoSupported()) {
                            targetMode = null;
                        } else if (device.isVideoSupported() && !defaultIsPhoto) {
                            targetMode = null;
                        } else {
                            targetMode = "photo";
                        }
                        CommandResult result = null;
                        // The command is sent only when the mode setting differs from the target,
                        // so a camera already in that mode gets nothing.
                        if (targetMode != null && !modeSetting.status.equals(targetMode)) {
                            result = device.setSetting(modeSetting, targetMode, false, true);
                        }
                        if (result != null && result.success) {
                            FragmentNavigator.notifySettingChanged(modeSetting);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * A camera without wifi_mode counts as not in station mode. With a session: stop it if RTMP is on, or open the RTMP
     * settings outside station mode. Without one: outside station mode a toast explains the setup
     * is incomplete. Station mode opens the stream screen.
     */
    void startLiveStream(CameraDevice camera) {
        SettingItem wifiMode = camera.deviceInfo.settings.get("wifi_mode");
        // Both the cached field and a new lookup must be non-null; streamActionCallback removes
        // the tag from the manager without clearing the field.
        LiveStreamTag liveTag = LiveStreamManager.getInstance(getContext()).getTag("liveStreamTag");
        if (liveStreamSession != null && liveTag != null) {
            // With the stored RTMP switch on, the stop dialog takes over.
            if (GpsPrefs.getRtmpEnable().equals("on")) {
                showStopBroadcastDialog();
                return;
            }
            String mode = wifiMode != null ? wifiMode.status : null;
            if (mode == null || !mode.equals("station")) {
                // The context is cast to Activity for the RTMP setting dialog.
                new SettingDialog((Activity) getContext(), AppSettingsRegistry.getInstance().settings.get("app_live_rtmp"), camera).showDialog();
                return;
            }
        } else {
            String mode = wifiMode != null ? wifiMode.status : null;
            if (mode == null || !mode.equals("station")) {
                // 2000 is passed as the toast's duration.
                MultiCamApplication.showToast(getString(StringRes.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                return;
            }
        }
        LiveStreamFragment.show(camera, false);
    }

    /**
     * Like the locked branch of startDvrWatcher, but it checks only dvr_lock_status and schedules
     * no reset. Each locked camera shows the operation overlay, and its thread waits 3 s when
     * isAutoExit is true, then stops and removes every preview.
     */
    private void startDvrLockWatcher(final Boolean isAutoExit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    for (CameraDevice camera : cameraList) {
                        if (camera.ensureReady(false)) {
                            stopRequested = true;
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                for (CameraDevice camera : cameraList) {
                    if (camera.deviceInfo.settings.get("dvr_lock_status") != null &&
                            camera.deviceInfo.settings.get("dvr_lock_status").status.equals("1")) {
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_operation));
                                dvrOverlayLayout.setVisibility(View.VISIBLE);
                            }
                        });

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (isAutoExit) {
                                    try {
                                        Thread.sleep(3000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                                for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
                                    view.stop();
                                    MultiCamApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            groupLayout.removeCameraView(view);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
            }
        }).start();
    }

    /**
     * Only strings containing "GX1_V" or "GX1_PX_V" are checked. The text from index 5 or 8, the
     * length of that prefix, is compared with 1.9.3; so "GX1_V1.9.2" reads as 1.9.2 and is
     * outdated. A parse failure is caught and counts as up to date, as does any other prefix.
     */
    private boolean isFirmwareOutdated(String version) {
        final Version version193 = new Version("1.9.3");
        boolean notUpdated = false;

        if (version.contains("GX1_V") || version.contains("GX1_PX_V")) {
            try {
                int index = version.contains("GX1_V") ? 5 : 8;
                if (new Version(version.substring(index)).compareTo(version193) < 0) {
                    notUpdated = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return notUpdated;
    }

    /**
     * Returns {x, y} on screen, or {0, 0} for a null view.
     */
    private int[] getScreenLocation(View view) {
        int[] screenLocation = new int[2];
        if (view != null) {
            view.getLocationOnScreen(screenLocation);
        }
        return screenLocation;
    }

    /**
     * Replaces any pending DVR timer with one that fires 30000 ms (30 s) later on the timer's
     * thread. Then, if the camera reports dvr_lock_status "1", it switches to the operation
     * message and tears down every preview. Otherwise it hides the overlay and clears dvrWaiting.
     * Either way it then clears dvrTimer and the camera's dvrPending.
     */
    private void scheduleDvrReset(final CameraDevice camera) {
        if (dvrTimer != null) {
            dvrTimer.cancel();
            dvrTimer.purge();
            dvrTimer = null;
        }

        dvrTimer = new Timer();
        TimerTask dvrResetTask = new TimerTask() {
            @Override
            public void run() {
                Runnable runnable;
                if (camera.deviceInfo.settings.get("dvr_lock_status") != null && camera.deviceInfo.settings.get("dvr_lock_status").status.equals("1")) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_operation));
                        }
                    };
                    MultiCamApplication.runOnMainThread(runnable);

                    // Each view is awaited until ready, polled once a second on the timer thread,
                    // before it is stopped; the main thread removes it.
                    for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
                        while (!view.isReady()) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        view.stop();
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                groupLayout.removeCameraView(view);
                            }
                        });
                    }
                } else if (dvrMessageView == null || getContext() == null || dvrMessageView.getVisibility() != View.VISIBLE
                        || !dvrMessageView.getText().toString().equals(getContext().getString(StringRes.msg_dvr_operation))) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (dvrOverlayLayout != null && dvrOverlayLayout.getVisibility() == View.VISIBLE) {
                                dvrOverlayLayout.setVisibility(View.GONE);
                            }

                            for (CameraPreviewBase view : groupLayout.getCameraViewList()) {
                                if (view instanceof RemoteCameraView) {
                                    ((RemoteCameraView) view).dvrWaiting = false;
                                }
                            }
                        }
                    };
                    MultiCamApplication.runOnMainThread(runnable);
                }

                // Clearing the timer makes the next event 75 take the direct reload path.
                if (dvrTimer != null) {
                    dvrTimer.cancel();
                    dvrTimer.purge();
                    dvrTimer = null;
                }
                // With dvrPending cleared, a later startDvrWatcher run passes this camera to
                // startLiveStream instead of the DVR sequence.
                camera.dvrPending = false;
            }
        };

        dvrTimer.schedule(dvrResetTask, 30000L);
    }

    /**
     * -1 shows the charging icon, 0–25 empty, 26–50 level 1, 51–75 level 2, 76–100 full, and
     * anything else hides the icon. A value that isn't a number falls back to 100 and shows full.
     * Example: "60" gives level 2.
     */
    private void updateBatteryLevel(String batteryLevelStr) {
        if (batteryLevelStr == null) {
            return;
        }
        int batteryLevel = 100;
        try {
            batteryLevel = Integer.parseInt(batteryLevelStr);
        } catch (NumberFormatException e) {
        }
        if (batteryLevel == -1) {
            batteryIcon.setImageResource(DrawableRes.mc_status_battery_charge);
        } else if (batteryLevel >= 0 && batteryLevel <= 25) {
            batteryIcon.setImageResource(DrawableRes.mc_status_battery_empty);
        } else if (batteryLevel > 25 && batteryLevel <= 50) {
            batteryIcon.setImageResource(DrawableRes.mc_status_battery_level1);
        } else if (batteryLevel > 50 && batteryLevel <= 75) {
            batteryIcon.setImageResource(DrawableRes.mc_status_battery_level2);
        } else if (batteryLevel > 75 && batteryLevel <= 100) {
            batteryIcon.setImageResource(DrawableRes.mc_status_battery_full);
        } else {
            batteryIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The capture animation plays only when both photo_selftimer and photo_burst are "off" or
     * missing; a burst value of "3" skips it.
     */
    void playShutterAnimation(CameraDevice camera) {
        if (camera == null) {
            return;
        }
        SettingItem selftimer = camera.deviceInfo.settings.get("photo_selftimer");
        SettingItem burst = camera.deviceInfo.settings.get("photo_burst");
        boolean selftimerOff = selftimer != null ? selftimer.status.equals("off") : true;
        boolean burstOff = burst != null ? burst.status.equals("off") : true;
        if (selftimerOff && burstOff) {
            captureAnimation.play();
        }
    }

    /**
     * Turns a byte count into KB, MB or GB with one decimal, dividing by 1024 at each step:
     * "5368709120" gives 5,242,880 KB, then 5120 MB, then "5.0 GB". String.format uses the default
     * locale, so the decimal mark follows the device. Text that isn't a number hides the line;
     * photo-camera builds change nothing.
     */
    private void showFreeSpace(String freeBytes) {
        if (!AppConfig.photoCamera) {
            if (freeBytes != null) {
                try {
                    double kb = Double.parseDouble(freeBytes) / 1024.0;
                    String text;
                    if (kb < 1024.0) {
                        text = String.format("%.1f KB", Double.valueOf(kb));
                    } else {
                        double mb = kb / 1024.0;
                        text = mb < 1024.0 ? String.format("%.1f MB", Double.valueOf(mb))
                                : String.format("%.1f GB", Double.valueOf(mb / 1024.0));
                    }
                    remainingCountText.setText(text);
                    remainingCountText.setVisibility(View.VISIBLE);
                    remainingModeIcon.setImageResource(DrawableRes.mc_status_video);
                    remainingModeIcon.setVisibility(View.VISIBLE);
                    return;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            remainingCountText.setVisibility(View.GONE);
            remainingModeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Decides which VR buttons show for a remote camera in vrEnabled builds, then refreshes their
     * images. The video or photo fisheye setting is checked first. Without one, the camera's
     * fisheye_mode is used, or the stored vr_display_mode. The motion button follows the live
     * view's motion support.
     */
    private void updateVrButtons(CameraDevice camera) {
        if (AppConfig.vrEnabled && camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            HashMap<String, SettingItem> cmdMap = camera.deviceInfo.settings;
            int displayMode = GpsPrefs.getInt("vr_display_mode", 0);
            int fisheyeMode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
            // The nested labels end in cascading hides. break hideAll hides the mode, glass,
            // direction and control buttons. break hideGlass keeps the mode button and hides the
            // other three. break hideControl hides only the control button. break update skips all
            // hiding.
            update:
            if (cmdMap != null && camera != null) {
                boolean isVideo = camera.isVideoMode();
                boolean isPhoto = camera.isPhotoMode();
                boolean motion;
                if (camera.getLiveView() != null) {
                    motion = ((RemoteCameraView) camera.getLiveView()).getMotionSupport();
                } else {
                    motion = false;
                }
                hideControl:
                {
                    hideGlass:
                    {
                        hideAll:
                        {
                            if (isVideo && cmdMap.get("video_fisheye_mode") != null) {
                                // half_dewarp hides only the mode button; glass and direction
                                // follow the build flags, and control follows motion support.
                                if (camera.getVideoFisheyeMode().equals("half_dewarp")) {
                                    vrModeButton.setVisibility(View.GONE);
                                    glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                } else if (camera.getVideoFisheyeMode().equals("full_dewarp")) {
                                    vrModeButton.setVisibility(View.VISIBLE);
                                    if (fisheyeMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                                        glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                                    } else {
                                        glassButton.setVisibility(View.GONE);
                                    }
                                    if (fisheyeMode != GpsPrefs.CameraMode.MODE_NORMAL.ordinal()
                                            && fisheyeMode != GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()
                                            && fisheyeMode != GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
                                        camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                    } else {
                                        camDirectButton.setVisibility(View.GONE);
                                    }
                                    // In full_dewarp video, the stored NORMAL and
                                    // SEGMENTATION_4IN1 modes hide only the control button; other
                                    // stored modes leave it to motion support.
                                    if (fisheyeMode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()
                                            || fisheyeMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                                        break hideControl;
                                    }
                                } else if (camera.getVideoFisheyeMode().equals("single_fisheye")) {
                                    // single_fisheye shows the mode button only in singleFisheye
                                    // builds and hides glass, direction and control.
                                    vrModeButton.setVisibility(AppConfig.singleFisheye ? View.VISIBLE : View.GONE);
                                    break hideGlass;
                                } else if (camera.getVideoFisheyeMode().equals("fisheye_ball")) {
                                    vrModeButton.setVisibility(View.GONE);
                                    glassButton.setVisibility(View.GONE);
                                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                } else {
                                    // Any other video fisheye value hides all four buttons.
                                    break hideAll;
                                }
                            } else if (isPhoto && cmdMap.get("photo_fisheye_mode") != null) {
                                if (camera.getPhotoFisheyeMode().equals("half_dewarp")) {
                                    vrModeButton.setVisibility(View.GONE);
                                    glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                } else if (camera.getPhotoFisheyeMode().equals("full_dewarp")) {
                                    vrModeButton.setVisibility(View.VISIBLE);
                                    if (fisheyeMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                                        glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                                    } else {
                                        glassButton.setVisibility(View.GONE);
                                    }
                                    if (fisheyeMode != GpsPrefs.CameraMode.MODE_NORMAL.ordinal()
                                            && fisheyeMode != GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()
                                            && fisheyeMode != GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
                                        camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                    } else {
                                        camDirectButton.setVisibility(View.GONE);
                                    }
                                    // The photo branch also hides the control button for
                                    // SEGMENTATION_2IN1; the video branch above doesn't.
                                    if (fisheyeMode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()
                                            || fisheyeMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()
                                            || fisheyeMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
                                        break hideControl;
                                    }
                                } else if (camera.getPhotoFisheyeMode().equals("single_fisheye")) {
                                    vrModeButton.setVisibility(AppConfig.singleFisheye ? View.VISIBLE : View.GONE);
                                    break hideGlass;
                                } else if (camera.getPhotoFisheyeMode().equals("fisheye_ball")) {
                                    vrModeButton.setVisibility(View.GONE);
                                    glassButton.setVisibility(View.GONE);
                                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                                } else {
                                    break hideAll;
                                }
                            } else {
                                // With no mode-specific setting, a camera fisheye_mode of "normal"
                                // hides all. Without fisheye_mode, a stored vr_display_mode equal
                                // to LensMode.MODE_NORMAL does the same. Otherwise
                                // updateFisheyeDisplay decides.
                                if (cmdMap.get("fisheye_mode") != null
                                        ? camera.getFisheyeMode().equals("normal")
                                        : displayMode == GpsPrefs.LensMode.MODE_NORMAL.ordinal()) {
                                    break hideAll;
                                }
                                updateFisheyeDisplay(motion);
                                break update;
                            }
                            // The half_dewarp, fisheye_ball and non-hiding full_dewarp cases end
                            // here: the control button shows only with motion support.
                            updateVrControlVisibility(motion);
                            break update;
                        }
                        vrModeButton.setVisibility(View.GONE);
                    }
                    glassButton.setVisibility(View.GONE);
                    camDirectButton.setVisibility(View.GONE);
                }
                vrControlButton.setVisibility(View.GONE);
            }
            // The images are refreshed whichever branch ran, so a button shown here always carries
            // the current stored choice.
            updateVrButtonImages();
        }
    }

    /**
     * Shows a new instance through FragmentNavigator; animate is passed through unchanged.
     */
    public static void open(boolean animate) {
        FragmentNavigator.show(new LiveFragment2(), animate);
    }

    /**
     * Button set for the stored vr_fisheyes_mode when the camera has no mode-specific fisheye
     * setting. With fisheyeModeSwitch: 360 VR shows mode, glass and direction; ball shows mode and
     * direction; asteroid shows mode only; NORMAL and both segmentation modes show only the mode
     * button. Any other stored value returns without changes. Without the switch the mode button
     * is hidden; ball and 360 VR keep direction (and glass for 360 VR), and other modes hide
     * everything.
     */
    private void updateFisheyeDisplay(boolean motion) {
        int fisheyeMode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        if (AppConfig.fisheyeModeSwitch) {
            if (fisheyeMode != GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
                if (fisheyeMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                    vrModeButton.setVisibility(View.VISIBLE);
                    glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                    updateVrControlVisibility(motion);
                    return;
                }
                if (fisheyeMode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                    vrModeButton.setVisibility(View.VISIBLE);
                    glassButton.setVisibility(View.GONE);
                    camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                    updateVrControlVisibility(motion);
                    return;
                }
                if (fisheyeMode != GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                    if (fisheyeMode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
                        vrModeButton.setVisibility(View.VISIBLE);
                        glassButton.setVisibility(View.GONE);
                        camDirectButton.setVisibility(View.GONE);
                        updateVrControlVisibility(motion);
                        return;
                    }
                    if (fisheyeMode != GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
                        return;
                    }
                }
                // SEGMENTATION_4IN1 and SEGMENTATION_2IN1 land here: mode button shown, the rest
                // hidden below.
                vrModeButton.setVisibility(View.VISIBLE);
            } else {
                vrModeButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (fisheyeMode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                vrModeButton.setVisibility(View.GONE);
                glassButton.setVisibility(View.GONE);
                camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                updateVrControlVisibility(motion);
                return;
            }
            if (fisheyeMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                vrModeButton.setVisibility(View.GONE);
                glassButton.setVisibility(AppConfig.hideGlass ? View.GONE : View.VISIBLE);
                camDirectButton.setVisibility(AppConfig.hideCamDirection ? View.GONE : View.VISIBLE);
                updateVrControlVisibility(motion);
                return;
            }
            vrModeButton.setVisibility(View.GONE);
        }
        glassButton.setVisibility(View.GONE);
        camDirectButton.setVisibility(View.GONE);
        vrControlButton.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the map extras together. The map view turns INVISIBLE rather than GONE, so it
     * keeps its place in the layout.
     */
    private void updateBoardVisibility(boolean visible) {
        updateSpeedBoard(visible);
        locationInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mapButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mapView != null) {
            mapView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shown with NORMAL: full board visible and simple board gone. Shown with SIMPLE: full board
     * invisible and simple board visible. Hidden: full board invisible and simple board gone. A
     * stored value matching neither mode leaves both untouched when shown.
     */
    private void updateSpeedBoard(boolean visible) {
        int speedBoardMode = GpsPrefs.getInt("preview_live_board_mode", SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal());
        if (visible) {
            if (speedBoardMode == SpeedBoardMode.SPEED_BOARD_NORMAL.ordinal()) {
                speedDashboard.setVisibility(View.VISIBLE);
            } else {
                if (speedBoardMode == SpeedBoardMode.SPEED_BOARD_SIMPLE.ordinal()) {
                    speedDashboard.setVisibility(View.INVISIBLE);
                    simpleSpeedDashboard.setVisibility(View.VISIBLE);
                }
                return;
            }
        } else {
            speedDashboard.setVisibility(View.INVISIBLE);
        }
        simpleSpeedDashboard.setVisibility(View.GONE);
    }

    /**
     * The control button tracks motion support only; callers decide the other buttons first.
     */
    private void updateVrControlVisibility(boolean motion) {
        if (motion) {
            vrControlButton.setVisibility(View.VISIBLE);
        } else {
            vrControlButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the previews before the view goes away, so a later reloadCameras can add them to
        // a new layout.
        groupLayout.removeAllViews();
        if (mapController != null) {
            // Detaches location updates so onLocationChanged doesn't reach views of a destroyed
            // layout.
            mapController.setListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears the action bar title and hides both of its buttons; this screen draws its own
        // controls.
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();
        // Inflated with a null root, so layout_* attributes on the layout's root element are
        // ignored.
        View view = inflater.inflate(LayoutRes.mc_fragment_live, null);
        // bitmapCache comes from onCreate, which the fragment lifecycle runs before this method,
        // with a 1080×1920 base.
        bitmapCache.scaleView(view);
        groupLayout = (LiveGroupLayout) view.findViewById(ResourceIds.group_layout);
        quickSettingLayout = (QuickSettingLayout) view.findViewById(ResourceIds.quick_setting);
        quickSettingLayout.setListener(this);
        onlineLayout = (RelativeLayout) view.findViewById(ResourceIds.rl_online);
        offlineLayout = (RelativeLayout) view.findViewById(ResourceIds.rl_offline);
        controlLayout = (RelativeLayout) view.findViewById(ResourceIds.rl_ctrl);
        controlBgLayout = (RelativeLayout) view.findViewById(ResourceIds.rl_ctrl_bg);
        reconnectLayout = (LinearLayout) view.findViewById(ResourceIds.ll_reconnect);
        shortcutLayout = (LinearLayout) view.findViewById(ResourceIds.ll_shortcut);
        hideLayout = (LinearLayout) view.findViewById(ResourceIds.ll_hide);
        LinearLayout statusLayout = (LinearLayout) view.findViewById(ResourceIds.ll_status);
        // wifiButton is looked up only in wifi-setup builds; other builds leave it null, and every
        // later use is guarded by the same two flags.
        if (AppConfig.wifiSetup || AppConfig.wifiSetupLite) {
            wifiButton = (ImageView) view.findViewById(ResourceIds.img_wifi);
        }
        teachButton = (ImageView) view.findViewById(ResourceIds.img_teach);
        websiteButton = (ImageView) view.findViewById(ResourceIds.img_website);
        liveStreamOfflineIcon = (ImageView) view.findViewById(ResourceIds.img_live_stream_off_line);
        liveStreamOfflineText = (TextView) view.findViewById(ResourceIds.txt_live_stream_off_line);
        actionButton = (ImageView) view.findViewById(ResourceIds.img_action);
        folderButton = (ImageView) view.findViewById(ResourceIds.img_folder);
        modeButton = (ImageView) view.findViewById(ResourceIds.img_mode);
        addButton = (ImageView) view.findViewById(ResourceIds.img_add);
        mapButton = (ImageView) view.findViewById(ResourceIds.img_map);
        liveStreamOnlineIcon = (ImageView) view.findViewById(ResourceIds.img_live_stream_on_line);
        snapshotButton = (ImageView) view.findViewById(ResourceIds.img_snapshot);
        backlightButton = (ImageView) view.findViewById(ResourceIds.img_backlight);
        phoneRotateButton = (ImageView) view.findViewById(ResourceIds.img_phone_rotate);
        cameraRotateButton = (ImageView) view.findViewById(ResourceIds.img_camera_rotate);
        micButton = (ImageView) view.findViewById(ResourceIds.img_mic);
        hdrButton = (ImageView) view.findViewById(ResourceIds.img_hdr);
        sosButton = (ImageView) view.findViewById(ResourceIds.img_sos);
        videoCycleButton = (ImageView) view.findViewById(ResourceIds.img_video_cycle);
        sensorSensitivityButton = (ImageView) view.findViewById(ResourceIds.img_sensor_sensitivity);
        lockButton = (ImageView) view.findViewById(ResourceIds.img_lock);
        thumbView = (ImageView) view.findViewById(ResourceIds.img_thumb);
        fileProtectButton = (ImageView) view.findViewById(ResourceIds.img_file_protect);
        vrModeButton = (ImageView) view.findViewById(ResourceIds.img_vr_mode);
        camDirectButton = (ImageView) view.findViewById(ResourceIds.img_cam_direct);
        glassButton = (ImageView) view.findViewById(ResourceIds.img_glass);
        vrControlButton = (ImageView) view.findViewById(ResourceIds.img_vr_control);
        resolutionText = (TextView) view.findViewById(ResourceIds.txt_resolution);
        recordingStatusView = (RecordingStatusView) view.findViewById(ResourceIds.ui_record_status);
        liveStreamStatusView = (LiveStreamStatusView) view.findViewById(ResourceIds.ui_live_stream_status);
        sdcardIcon = (ImageView) view.findViewById(ResourceIds.img_sdcard);
        gpsIcon = (ImageView) view.findViewById(ResourceIds.img_gps);
        batteryIcon = (ImageView) view.findViewById(ResourceIds.img_battery);
        remainingModeIcon = (ImageView) view.findViewById(ResourceIds.img_remaingMode);
        remainingCountText = (TextView) view.findViewById(ResourceIds.txt_remainingcount);
        burstIcon = (ImageView) view.findViewById(ResourceIds.img_burst);
        burstText = (TextView) view.findViewById(ResourceIds.txt_burst);
        locationInfoView = (LocationInfoView) view.findViewById(ResourceIds.loc_info);
        backlightBg = (ImageView) view.findViewById(ResourceIds.img_back_light_bg);
        speedDashboard = (SpeedDashboard) view.findViewById(ResourceIds.speed_dashboard);
        simpleSpeedDashboard = (SimpleSpeedDashboard) view.findViewById(ResourceIds.small_speed_dashboard);
        captureAnimation = (FNCaptureAni) view.findViewById(ResourceIds.ani_take_photo);

        if (AppConfig.mapEnabled) {
            groupLayout.setOnMapModeClickListener(this);
        }
        // The drag listener goes on the panel and its main buttons; controlTouchListener lets a
        // tap still reach each button's click listener.
        controlLayout.setOnTouchListener(controlTouchListener);
        hideLayout.setOnTouchListener(controlTouchListener);
        actionButton.setOnTouchListener(controlTouchListener);
        folderButton.setOnTouchListener(controlTouchListener);
        modeButton.setOnTouchListener(controlTouchListener);
        reconnectLayout.setOnClickListener(liveClickListener);
        hideLayout.setOnClickListener(liveClickListener);
        if (AppConfig.wifiSetup || AppConfig.wifiSetupLite) {
            wifiButton.setOnClickListener(liveClickListener);
        }
        teachButton.setOnClickListener(liveClickListener);
        websiteButton.setOnClickListener(liveClickListener);
        liveStreamOfflineIcon.setOnClickListener(liveClickListener);
        actionButton.setOnClickListener(liveClickListener);
        folderButton.setOnClickListener(liveClickListener);
        modeButton.setOnClickListener(liveClickListener);
        addButton.setOnClickListener(liveClickListener);
        mapButton.setOnClickListener(liveClickListener);
        thumbView.setOnClickListener(liveClickListener);
        fileProtectButton.setOnClickListener(liveClickListener);
        liveStreamOnlineIcon.setOnClickListener(liveClickListener);
        snapshotButton.setOnClickListener(liveClickListener);
        backlightButton.setOnClickListener(liveClickListener);
        micButton.setOnClickListener(liveClickListener);
        hdrButton.setOnClickListener(liveClickListener);
        sosButton.setOnClickListener(liveClickListener);
        videoCycleButton.setOnClickListener(liveClickListener);
        sensorSensitivityButton.setOnClickListener(liveClickListener);
        phoneRotateButton.setOnClickListener(liveClickListener);
        cameraRotateButton.setOnClickListener(liveClickListener);
        // The resolution label is not tappable in wifiSetupLite builds.
        if (!AppConfig.wifiSetupLite) {
            resolutionText.setOnClickListener(liveClickListener);
        }
        vrModeButton.setOnClickListener(liveClickListener);
        camDirectButton.setOnClickListener(liveClickListener);
        glassButton.setOnClickListener(liveClickListener);
        vrControlButton.setOnClickListener(liveClickListener);
        backlightBg.setOnClickListener(liveClickListener);

        mapPreferences = MapPreferences.getInstance(getActivity().getApplication());
        // The speed unit is read before setupGps and setupMap so the simple board starts at 0 in
        // the right unit.
        speedUnit = mapPreferences.getInt(MapPreferences.MapPreferenceKey.SPEED_UNIT, 0);
        simpleSpeedDashboard.setSpeed(0.0f, speedUnit);
        setupGps();
        setupMap();

        if (AppConfig.liveStream || AppConfig.stationLiveStream) {
            initLiveStream();
        }

        // The app update check runs once per activity instance, tracked by the static
        // otaCheckedFor; rebuilding the view under the same activity skips it.
        if (AppConfig.appOta && otaCheckedFor != getActivity()) {
            otaCheckedFor = getActivity();
            new VersionChecker(getActivity()).check(getActivity(), otaCheckCallback);
        }

        if (AppConfig.wifiSetup || AppConfig.wifiSetupLite) {
            wifiButton.setVisibility(View.VISIBLE);
        }

        // DVR overlay
        if (AppConfig.dvrMode) {
            Context context = getContext();

            // The DVR overlay is built in code: a full-size LinearLayout centring one message
            // view, starting hidden.
            dvrOverlayLayout = new LinearLayout(context);
            dvrOverlayLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            dvrOverlayLayout.setGravity(Gravity.CENTER);
            dvrOverlayLayout.setVisibility(View.GONE);

            // Black rounded box with a 10 px corner radius and a 2 px white border behind the
            // message.
            GradientDrawable dialog = new GradientDrawable();
            dialog.setColor(ContextCompat.getColor(context, ColorRes.black));
            dialog.setCornerRadius(10.0f);
            dialog.setStroke(2, ContextCompat.getColor(context, ColorRes.white));

            dvrMessageView = new TextView(context);
            dvrMessageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            dvrMessageView.setText(context.getString(StringRes.msg_dvr_operation));
            dvrMessageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f);
            dvrMessageView.setTextColor(ContextCompat.getColor(context, ColorRes.white));
            dvrMessageView.setPadding(50, 50, 50, 50);
            dvrMessageView.setBackground(dialog);
            dvrOverlayLayout.addView(dvrMessageView);
            dvrOverlayLayout.bringToFront();

            // Disable click
            dvrOverlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // The overlay is attached only when the online layout's parent is a RelativeLayout;
            // otherwise it is built but never added to the screen.
            ViewParent parent = onlineLayout.getParent();
            if (parent != null && parent instanceof RelativeLayout) {
                ((RelativeLayout) parent).addView(dvrOverlayLayout);
            }
        }

        return view;
    }

    /**
     * Creates the folder if needed, then compares its free space with 4000 bytes per millisecond
     * of clip: 10000 ms needs 40,000,000 bytes.
     */
    public Boolean hasFreeSpace(String path, Long recordDuration) {
        File root = new File(path);

        if (!root.exists()) {
            root.mkdirs();
        }
        return root.getFreeSpace() >= recordDuration * 4000L;
    }

    @Override
    public void onLocationChanged(double lat, double lng, GpsData gpsData) {
        // Ignored unless the map is enabled and the isAdded() check passes.
        if (AppConfig.mapEnabled && isAdded()) {
            updateLocation(gpsData);
        }
    }

    /**
     * Handles camera events 21, 56, 200, 71–73, 74 and 75; every other code is ignored. Cases that
     * break out hand their Runnable to runOnMainThread at the end. The others return after doing
     * their own work, some of it directly on the calling thread.
     */
    @Override
    public void onCameraEvent(int event, final Object object) {
        Runnable runnable;
        switch (event) {
            case 21:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Event 21 plays the capture animation and refreshes the
                        // remaining-capacity line.
                        captureAnimation.play();
                        updateRemainingInfo();
                    }
                };
                break;
            case 56:
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Event 56 reads the object's text as a countdown: text that isn't a
                        // number becomes 0, and negative values are ignored.
                        if (object != null) {
                            int countdown = 0;
                            try {
                                countdown = Integer.parseInt(object.toString());
                            } catch (NumberFormatException e) {
                            }
                            if (countdown >= 0) {
                                captureAnimation.setCountdown(countdown);
                            }
                        }
                    }
                };
                break;
            case 200:
                // Event 200 re-arms the dim timer and, on a new thread, waits again for a ready
                // camera before rebuilding and restarting every remote preview on the main thread.
                scheduleScreenDim();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the shared flag makes this loop, and any loop started later,
                        // wait for a ready camera again.
                        stopRequested = false;
                        while (!stopRequested) {
                            for (CameraDevice camera : cameraList) {
                                if (camera.ensureReady(false)) {
                                    stopRequested = true;
                                }
                            }
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                for (CameraPreviewBase view : groupLayout.getCameraViewList()) {
                                    if (view instanceof RemoteCameraView) {
                                        ((RemoteCameraView) view).rebuildPlayer();
                                        view.start();
                                    }
                                }
                            }
                        });
                    }
                }).start();
                return;
            case 71:
            case 72:
            case 73: {
                // Events 71–73 cancel dimming for the length of an event clip. If the event folder
                // has room, dimming is re-armed once the clip time has passed: a 20000 ms clip
                // restarts the dim 20 s later. Without room, it is re-armed at once.
                updateEventRecordDuration();
                final Timer eventTimer = new Timer();
                resetScreenDim();
                TimerTask eventTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task cancels its own timer, which ends the timer's background
                        // thread.
                        eventTimer.cancel();
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                scheduleScreenDim();
                            }
                        });
                    }
                };
                SettingItem savePlaceItem = null;
                CameraDevice remoteCamera = null;
                // The save place comes from the last remote camera in CameraDevice.getAll().
                for (CameraDevice camera : CameraDevice.getAll()) {
                    if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        remoteCamera = camera;
                    }
                }
                if (remoteCamera != null) {
                    savePlaceItem = remoteCamera.deviceInfo.settings.get("se_saveplace");
                }
                String rootPath;
                if (savePlaceItem != null) {
                    if (savePlaceItem.status.equals("phone")) {
                        rootPath = MultiCamApplication.filesPath;
                    } else {
                        rootPath = MultiCamApplication.eventRecPath;
                    }
                } else if (Build.VERSION.SDK_INT >= 28) {
                    rootPath = MultiCamApplication.eventRecPath;
                } else {
                    rootPath = MultiCamApplication.eventRecPath;
                }
                if (hasFreeSpace(rootPath + "EventRec/", Long.valueOf(eventRecordingDurationMs))) {
                    eventTimer.schedule(eventTask, eventRecordingDurationMs);
                    return;
                }
                eventTimer.cancel();
                scheduleScreenDim();
                return;
            }
            case 74:
                // Event 74 shows the operation overlay and, per preview, stops it on a new thread
                // and removes it on the main thread. It does nothing in builds without the
                // overlay.
                if (dvrOverlayLayout != null) {
                    dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_operation));
                    dvrOverlayLayout.setVisibility(View.VISIBLE);
                    for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                view.stop();
                                MultiCamApplication.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        groupLayout.removeCameraView(view);
                                    }
                                });
                            }
                        }).start();
                    }
                }
                return;
            case 75:
                // Event 75 without a pending reset hides the overlay and reloads the cameras on
                // the main thread. Builds without the overlay do nothing.
                if (dvrTimer == null) {
                    if (dvrOverlayLayout != null) {
                        dvrOverlayLayout.setVisibility(View.GONE);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                reloadCameras();
                            }
                        };
                        break;
                    }
                    return;
                }
                // With a reset still pending, the cameras reload and the overlay stays with the
                // preparation message until scheduleDvrReset finishes.
                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadCameras();
                    }
                });
                dvrMessageView.setText(getContext().getString(StringRes.msg_dvr_preparation));
                return;
            default:
                return;
        }
        MultiCamApplication.runOnMainThread(runnable);
    }

    @Override
    public void onCameraViewClick(View view, int position) {
        Logger.d("LiveFragment", "onCameraViewClick: " + view + ", position: " + position);
        // Registered only while the panel is hidden; a tap on a preview shows the panel again and
        // resets its position.
        if (controlLayout.getVisibility() != View.VISIBLE) {
            updateControlPanel(true, true);
        }
    }

    @Override
    public void onMapModeClick(LiveGroupLayout.MapMode mode) {
        // Cycles the map size: MINI → HALF → FULL → MINI, with FULL going back to HALF in
        // photo-camera builds. Any other mode, such as MAP_HIDE, is kept. The result is stored and
        // applied, and the shortcuts are updated for the new size.
        if (mode == LiveGroupLayout.MapMode.MAP_HALF) {
            mode = LiveGroupLayout.MapMode.MAP_FULL;
        } else if (mode == LiveGroupLayout.MapMode.MAP_FULL) {
            if (!AppConfig.photoCamera) {
                mode = LiveGroupLayout.MapMode.MAP_MINI;
            } else {
                mode = LiveGroupLayout.MapMode.MAP_HALF;
            }
        } else if (mode == LiveGroupLayout.MapMode.MAP_MINI) {
            mode = LiveGroupLayout.MapMode.MAP_HALF;
        }
        GpsPrefs.putInt2("live_map_mode", mode.ordinal());
        groupLayout.setMapViewMode(mode);
        updateShortcutVisibility();
    }

    @Override
    public void onModeSelected(final CameraDevice.CameraMode mode, final String action) {
        for (CameraDevice camera : cameraList) {
            // Every camera is asked first; one false from ensureReady(true, mode) cancels the
            // whole change, including the stored default.
            if (!camera.ensureReady(true, mode)) {
                return;
            }
        }
        if (quickSettingLayout.isShown()) {
            quickSettingLayout.dismiss();
        }

        // The default is stored before the commands finish, so a later refresh starts from the
        // chosen mode even if a camera fails.
        GpsPrefs.putInt2("default_mode", mode.ordinal());
        for (final CameraDevice camera : cameraList) {
            final SettingItem modeItem = camera.deviceInfo.settings.get("mode");
            Thread thread;
            if (modeItem != null) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One thread per camera: cameras with a mode setting get setCaptureMode
                        // and report success for that item; cameras without one only trigger a
                        // general settings notice.
                        if (camera.setCaptureMode(mode, action, true).success) {
                            FragmentNavigator.notifySettingChanged(modeItem);
                        }
                    }
                });
            } else {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentNavigator.notifySettingsChanged();
                    }
                });
            }
            thread.start();
        }
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> connectedCameras) {
        // Brightness is restored and cameras reloaded first; the one-shot card-full skip is then
        // cleared for the new set of cameras.
        restoreBrightness();
        reloadCameras();
        cardFullSkipped = false;
        if (AppConfig.dvrMode) {
            // DVR builds restart the start-up sequence and mark every shown camera pending, so
            // startDvrWatcher, with the 3 s auto-exit delay, handles each one.
            startPreviewWhenReady();
            scheduleScreenDim();
            for (CameraDevice camera : cameraList) {
                camera.dvrPending = true;
            }
            startDvrWatcher(Boolean.valueOf(true));
            for (CameraDevice camera : cameraList) {
                // A storage check starts for each camera that has se_gsensor, saves to "phone" and
                // has a model other than "DR77Y". Each check covers all cameras, so two such
                // cameras start two checks that can each warn.
                if (camera.deviceInfo.settings.containsKey("se_gsensor") && camera.deviceInfo.settings.get("se_saveplace") != null && camera.deviceInfo.settings.get("se_saveplace").status.equals("phone") && !camera.deviceInfo.model.equals("DR77Y")) {
                    checkEventRecordSpace();
                }
            }
        }
    }

    @Override
    public void onLocationVisibilityChanged(boolean open) {
        // Forwards the visibility to the location view and, when both boards exist, shows or hides
        // the speed boards with their stored mode.
        if (locationInfoView != null) {
            locationInfoView.setLocationVisibility(open);
        }
        if (speedDashboard != null && simpleSpeedDashboard != null) {
            updateSpeedBoard(open);
        }
    }

    @Override
    public void onSettingsChanged(SettingItem... changedItems) {
        // Any changed item of type "map_setting" rebuilds the map once, however many map items
        // changed.
        for (SettingItem item : changedItems) {
            if (item != null && item.type.equals("map_setting")) {
                setupMap();
                break;
            }
        }

        if (quickSettingLayout.isShown()) {
            quickSettingLayout.dismiss();
        }

        // Every settings change closes the quick settings and redraws the whole screen.
        refreshUi();
    }

    @Override
    public void onMediaAdded(MediaFile mediaFile) {
        // The first shown camera whose last file equals the new media takes the thumbnail; if none
        // match, nothing changes.
        for (CameraDevice camera : cameraList) {
            MediaFile file = camera.getLastFile();
            if (file == null || !file.equals(mediaFile)) {
                continue;
            }
            thumbnailCamera = camera;
            thumbView.setImageBitmap(BitmapLoader.decodeFile(file.getLocalFile().getAbsolutePath()));
            Bitmap bitmap = BitmapLoader.decodeFile(file.getLocalFile().getAbsolutePath());
            if (AppConfig.mapEnabled && bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Map thumbnail size: images under 200 px on both sides are halved, larger ones
                // scaled to 20%. A 4000×3000 photo gives 800×600 and a 150×100 image gives 75×50.
                // Only photos get a map thumbnail.
                int thumbWidth = (int) ((width < 200 && height < 200) ? width * 0.5 : width * 0.2);
                int thumbHeight = (int) ((width < 200 && height < 200) ? height * 0.5 : height * 0.2);
                if (file.type == MediaFile.MediaType.TYPE_PHOTO) {
                    BitmapLoader.Thumbnail thumbnail = BitmapLoader.loadThumbnail(file.getLocalFile().getAbsolutePath(), thumbWidth, thumbHeight);
                    if (thumbnail != null) {
                        showMapThumbnail(thumbnail.bitmap);
                    }
                }
            }
            thumbView.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void onPause() {
        restoreBrightness();
        // Each preview leaves the layout at once and is stopped on its own thread, so onPause
        // doesn't wait for the stops.
        for (final CameraPreviewBase view : groupLayout.getCameraViewList()) {
            groupLayout.removeCameraView(view);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    view.stop();
                }
            }).start();
        }

        // Photo-camera builds also pause every shown camera.
        if (AppConfig.photoCamera) {
            for (CameraDevice camera : cameraList) {
                camera.pause();
            }
        }

        if (AppConfig.dvrMode) {
            // DVR builds cancel dimming and any pending DVR reset. They clear stopRequested so the
            // next onStart waits for a ready camera again, and disarm re-arming until onStart.
            resetScreenDim();
            stopRequested = false;
            screenOffArmed = false;
            if (dvrTimer != null) {
                dvrTimer.cancel();
                dvrTimer.purge();
                dvrTimer = null;
            }
        }
        super.onPause();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        storageManager = StorageManager.getInstance();
        // The 1080×1920 base given here is what scaleView works from in onCreateView and
        // reloadCameras.
        bitmapCache = new BitmapCache(getActivity(), 1080, 1920, 0);

        soundIds = new HashMap<>();
        // Up to 10 samples can play at once on the music stream. load returns each sample id at
        // once, and onDestroy releases the pool.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundIds.put("rec_start", soundPool.load(getActivity(), RawIds.mc_rec_start, 1));
        soundIds.put("rec_stop", soundPool.load(getActivity(), RawIds.mc_rec_stop, 1));
        soundIds.put("shutter", soundPool.load(getActivity(), RawIds.mc_shutter, 1));
    }

    @Override
    public void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect screen choice: builds without wifi setup, or an existing connection, get the
        // connect guide. A connection in progress gets the wifi screen with a null second
        // argument; otherwise the plain wifi screen.
        if (showConnectOnResume) {
            showConnectOnResume = false;

            if ((!AppConfig.wifiSetup && !AppConfig.wifiSetupLite) || ConnectionManager.getInstance(getActivity()).isConnected()) {
                CameraConnector.showConnectGuide(getActivity());
            } else if (ConnectionManager.getInstance(getActivity()).isConnecting()) {
                CameraConnector.showWifiConnect(getActivity(), null);
            } else {
                CameraConnector.showWifiConnect(getActivity());
            }
        }

        // Cameras are reloaded on every resume because onPause removed and stopped all previews.
        reloadCameras();

        // A single remote camera with video_free gets that value read again 1 s later on a worker
        // thread; on success, FragmentNavigator.notifySettingChanged is called with the item.
        if (cameraList.size() == 1) {
            final CameraDevice camera = cameraList.get(0);
            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                final SettingItem videoFree = camera.deviceInfo.settings.get("video_free");
                if (videoFree != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (camera.refreshSetting(videoFree).success) {
                                FragmentNavigator.notifySettingChanged(videoFree);
                            }
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new start clears the one-shot skip, so the first low-space check after onStart warns
        // without sending se_card_full.
        cardFullSkipped = false;
        // Re-arms dimming and restarts the DVR start-up sequence on each onStart().
        screenOffArmed = true;
        // DVR builds keep the screen on and run the start-up sequence without the 3 s auto-exit
        // delay. The storage checks start for the same cameras as in onCameraListChanged.
        if (AppConfig.dvrMode) {
            startPreviewWhenReady();
            scheduleScreenDim();
            keepScreenOn();
            startDvrWatcher(Boolean.valueOf(false));
            for (CameraDevice camera : cameraList) {
                if (camera.deviceInfo.settings.containsKey("se_gsensor") && camera.deviceInfo.settings.get("se_saveplace") != null && camera.deviceInfo.settings.get("se_saveplace").status.equals("phone") && !camera.deviceInfo.model.equals("DR77Y")) {
                    checkEventRecordSpace();
                }
            }
        }
    }

    @Override
    public void onMapClick() {
        // Expects mapView to have been built by setupMap.
        mapView.switchMapType();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation the panel keeps its visibility with its offset reset, and the shortcuts
        // follow the new orientation.
        updateControlPanel(controlLayout.getVisibility() == View.VISIBLE, true);
        updateShortcutVisibility();
    }

    @Override
    public void onBackPressed() {
        // Back first offers to stop a station stream that is on, then closes quick settings, and
        // only then leaves the screen.
        if (AppConfig.stationLiveStream && GpsPrefs.getRtmpEnable().equals("on")) {
            showStopBroadcastDialog();
        } else if (quickSettingLayout.isShown()) {
            quickSettingLayout.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Like restoreBrightness, but it also cancels the dim timer and never re-arms it.
     */
    public void resetScreenDim() {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        backlightBg.setVisibility(View.GONE);
        getActivity().getWindow().setAttributes(lp);
        if (screenOffTimer != null) {
            screenOffTimer.cancel();
            screenOffTimer.purge();
            screenOffTimer = null;
        }
    }

    /**
     * Reads se_recsec from the last remote camera in cameraList. "10 sec", "20 sec", "30 sec" and
     * "60 sec" map to milliseconds, so "20 sec" gives 20000. An unknown value, or no remote
     * camera, keeps the previous duration.
     */
    public void updateEventRecordDuration() {
        SettingItem recSec = null;
        for (CameraDevice camera : cameraList) {
            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                recSec = camera.deviceInfo.settings.get("se_recsec");
            }
        }
        if (recSec != null) {
            switch (recSec.status) {
                case "10 sec":
                    eventRecordingDurationMs = 10000L;
                    break;
                case "20 sec":
                    eventRecordingDurationMs = 20000L;
                    break;
                case "30 sec":
                    eventRecordingDurationMs = 30000L;
                    break;
                case "60 sec":
                    eventRecordingDurationMs = 60000L;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Reads app_powersave from the last remote camera in cameraList and maps it to milliseconds:
     * "2 min" gives 120000 and "off" gives 0. An unknown value, or no remote camera, keeps the
     * previous delay.
     */
    public void updatePowerSaveDelay() {
        SettingItem appPowerSave = null;
        for (CameraDevice camera : cameraList) {
            if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                appPowerSave = camera.deviceInfo.settings.get("app_powersave");
            }
        }
        if (appPowerSave != null) {
            switch (appPowerSave.status) {
                case "30 sec":
                    screenOffDelayMs = 30000L;
                    break;
                case "1 min":
                    screenOffDelayMs = 60000L;
                    break;
                case "2 min":
                    screenOffDelayMs = 120000L;
                    break;
                case "5 min":
                    screenOffDelayMs = 300000L;
                    break;
                case "10 min":
                    screenOffDelayMs = 600000L;
                    break;
                case "30 min":
                    screenOffDelayMs = 1800000L;
                    break;
                case "off":
                    screenOffDelayMs = 0L;
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Rebuilds the grid from CameraDevice.getAll(). It clears the list and the previews, and adds
     * up to four active cameras with their live views. It starts each preview whose camera is in
     * video or photo mode, and may raise the firmware or format-card reminder. It then redraws the
     * screen, pushes the default mode to cameras that differ and closes quick settings.
     */
    public void reloadCameras() {
        this.cameraList.clear();
        for (CameraPreviewBase cameraView : this.groupLayout.getCameraViewList()) {
            this.groupLayout.removeCameraView(cameraView);
        }
        ArrayList<CameraDevice> allCameras = CameraDevice.getAll();
        // The DVR overlay is hidden, and dimming reset, when the only camera left is the phone or
        // when no camera is left; otherwise it stays as it is.
        if (!AppConfig.dvrMode || allCameras.size() != 1 || allCameras.get(0).type != CameraDevice.CameraType.CAMERA_PHONE || this.dvrOverlayLayout == null || this.dvrOverlayLayout.getVisibility() != View.VISIBLE) {
            if (AppConfig.dvrMode && allCameras.size() == 0 && this.dvrOverlayLayout != null && this.dvrOverlayLayout.getVisibility() == View.VISIBLE) {
                this.dvrOverlayLayout.setVisibility(View.GONE);
                resetScreenDim();
            }
        } else {
            this.dvrOverlayLayout.setVisibility(View.GONE);
            resetScreenDim();
        }
        // Active cameras are counted across all devices, including those past the four-camera cap.
        int activeCount = 0;
        for (CameraDevice camera : allCameras) {
            if (camera.active) {
                activeCount++;
            }
        }
        for (CameraDevice camera : allCameras) {
            // The cap is checked before adding, so the grid stops at four: six active cameras show
            // the first four.
            if (this.cameraList.size() > 3) {
                break;
            }
            if (camera.active) {
                if (AppConfig.stationLiveStream) {
                    enableStationLiveStream(camera);
                }
                Context context = getContext();
                LiveStreamStatusView streamView = null;
                // The recording and stream status views are handed over only when exactly one
                // camera is active, so with several cameras no preview draws into them.
                RecordingStatusView recordingView = activeCount == 1 ? this.recordingStatusView : null;
                if (activeCount == 1) {
                    streamView = this.liveStreamStatusView;
                }
                CameraPreviewBase preview = (CameraPreviewBase) camera.createLiveView(context, recordingView, streamView);
                if (preview != null) {
                    // A view can have only one parent; a preview still inside an earlier layout is
                    // detached first, or addView would throw IllegalStateException.
                    View parentView = (View) preview.getParent();
                    if (parentView != null && (parentView instanceof ViewGroup)) {
                        ((ViewGroup) parentView).removeView(preview);
                    }
                    this.bitmapCache.scaleView(preview);
                    this.groupLayout.addCameraView(preview);
                    this.cameraList.add(camera);
                    // With a session, station builds mark the preview streaming from the stored
                    // switch; others mark it streaming only in STREAMING.
                    if (this.liveStreamSession != null) {
                        if (AppConfig.stationLiveStream) {
                            if (GpsPrefs.getRtmpEnable().equals("on")) {
                                preview.setLiveStreaming(true);
                            } else {
                                preview.setLiveStreaming(false);
                            }
                        } else {
                            switch (this.liveStreamSession.getState()) {
                                case STREAMING:
                                    preview.setLiveStreaming(true);
                                    break;
                                default:
                                    preview.setLiveStreaming(false);
                                    break;
                            }
                        }
                    }
                    // A camera in neither mode is still added to the grid and list but isn't
                    // started and gets no reminder checks.
                    if (!camera.isVideoMode() && !camera.isPhotoMode()) {
                        continue;
                    }
                    preview.start();
                    String version = camera.deviceInfo.fwVer;
                    // An outdated gx1Camera firmware shows its dialog and skips the direct format
                    // reminder, because that dialog's OK opens the reminder itself.
                    if (AppConfig.gx1Camera && version != null && isFirmwareOutdated(version)) {
                        showFirmwareUpdateDialog();
                        continue;
                    }
                    if (AppConfig.formatSdRemind && !formatRemindShown) {
                        formatRemindShown = true;
                        showFormatSdReminder();
                    }
                }
            }
        }
        // The mode is derived and stored in refreshUi before switchCameraMode reads default_mode
        // to pick cameras to change.
        refreshUi();
        switchCameraMode();
        if (this.quickSettingLayout.isShown()) {
            this.quickSettingLayout.dismiss();
        }
    }

    /**
     * Stored in "preview_live_board_mode" as an ordinal, so the order of these constants is part
     * of the saved data.
     */
    public enum SpeedBoardMode {
        SPEED_BOARD_NORMAL,
        SPEED_BOARD_SIMPLE
    }

    public enum FisheyeMode {
        MODE_360_VR,
        MODE_SEGMENTATION_4IN1,
        MODE_SEGMENTATION_3IN1,
        MODE_SEGMENTATION_2IN1,
        MODE_NORMAL_180,
        MODE_NORMAL_360,
        MODE_FISHEYES,
        MODE_FISHEYES_BALL,
        MODE_360_VR_DUAL_CAM,
        MODE_180_FRONT,
        MODE_180_BACK,
        MODE_CAR
    }
}
