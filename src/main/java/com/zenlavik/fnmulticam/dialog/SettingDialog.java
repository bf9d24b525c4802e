/*
 * Builds a chain of modal dialogs for one camera setting or app preference, and applies the chosen
 * value. showDialog picks the dialog content from connectTypeTag, or from the SettingItem's type
 * when the tag is null, and adds an OK handler that applies the value on a new thread. Multi-step
 * flows (camera clock, Wi-Fi mode, P2P, RTMP live streaming) move forward by creating a fresh
 * SettingDialog with the next tag and the values gathered so far, so each step is its own
 * instance. Inside an instance, the builder helpers (setWifiStationDialog, addHotSpot,
 * addP2PConnect, addPasswordConnect, initConnectLimits) fill fields such as hotSpotInfo,
 * selectedIndex, the EditText references and the SSID/password limits, and the OK handler reads
 * them later. The static enabledFlag and lastConnectedSsid are shared by all instances.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.net.wifi.WifiConfiguration;
import android.text.Html;
import android.widget.RelativeLayout;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.stream.LiveStreamManager;
import com.zenlavik.fnmulticam.stream.LiveStreamTag;
import com.zenlavik.fnmulticam.map.MapPreferences;
import com.zenlavik.fnmulticam.map.MapUtil;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.live.LiveStreamState;
import com.zenlavik.fnmulticam.ui.pages.FwOtaDialog;
import com.zenlavik.fnmulticam.widget.FNSwitch;
import lib.common.core.callback.DialogCallback;
import core.lib.ota.app.AppOtaUpdater;
import app.camera.util.ConnectionManager;
import lib.core.util.Logger;

import java.util.Calendar;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public class SettingDialog {

    /**
     * Shared across all instances. It is set true once the live-stream chain has stored the
     * camera's Wi-Fi station credentials, and false when that station command fails; nothing in
     * this class reads it.
     */
    public static boolean enabledFlag;
    /**
     * SSID of the connected RemoteCameraHandler, captured after a successful live-stream setup.
     * The hotspot connect-check step later reconnects to it once the phone's access point is up.
     * Because it is static, it survives across the chained dialog instances.
     */
    private static String lastConnectedSsid;
    /**
     * Index of the chosen row in a single-choice list, or -1 before any choice. For plain settings
     * it indexes preference.options; inside addPasswordConnect it indexes the two connect-type
     * rows. The OK handler reads it back as an option index for single-choice and p2p_enable
     * values.
     */
    private int selectedIndex;
    /**
     * Checked state per option for the multi-choice list, parallel to preference.options. The OK
     * handler joins the checked options into a comma-separated value.
     */
    private boolean[] flags;
    /**
     * Stream key taken from the live-stream account. The RTMP flows copy it into hotSpotInfo just
     * before sending, so the camera receives the key rather than the Wi-Fi text that hotSpotInfo
     * held while the dialog was open.
     */
    private String savedKey;
    /**
     * Set only by setWifiStationDialog, together with the next three fields. They stay null in
     * instances whose content came from another builder, so the OK handler reads them only under
     * the Wi-Fi form tags whose content created them.
     */
    private CheckBox rememberWifiCheck;
    private CheckBox rememberPasswordCheck;
    private EditText passwordEdit;
    private EditText ssidEdit;
    /**
     * Set only by addP2PConnect; read by the OK handler under TAG_P2P_WIFI_CONNECT_PASSWORD.
     */
    private EditText hintEdit;
    /**
     * When set on an SQ_DVR build, showDialog sends dvr_lock before building the dialog. The
     * negative button, the back-cancel listener and several OK paths send dvr_unlock and raise
     * event 200. Chained format-confirmation steps copy the flag across so the next instance
     * releases the lock.
     */
    public boolean dvrUnlockRequested = false;
    /**
     * Callback handed to AppOtaUpdater for the app_ota entry; OtaCallback receives this instance.
     */
    final DialogCallback listener = new OtaCallback(this);
    /**
     * Controls the phone side of the connection: reads the current SSID and the access-point
     * configuration, toggles Wi-Fi or the hotspot, and adds saved networks.
     */
    private ConnectionManager settingsManager;
    /**
     * Map preferences store that receives the map type and speed unit when there is no camera.
     */
    private MapPreferences appConfig;
    Activity activity;
    /**
     * The setting being edited. The RTMP flows may replace it with the rtmp_stream_id or
     * rtmp_stream_id_facebook item that matches the live-stream type, which changes the branch the
     * OK handler takes.
     */
    private SettingItem preference;
    /**
     * Null for app-level preferences. The OK handler checks for null first and then handles only
     * local settings; most camera branches dereference it.
     */
    CameraDevice camera;
    /**
     * The pending value sent on OK. Its format depends on the dialog: "ssid|password" for the wifi
     * and hotspot forms, a comma list for multi-choice, one option string for single choice, or
     * MANUAL_SYNC/AUTOMATIC_SYNC in the clock flow. Chained constructors pass it forward, so later
     * steps still see the first step's choice.
     */
    private String hotSpotInfo;
    /**
     * Wi-Fi station credentials gathered by one step and carried by the constructors to the next.
     * They are checked against the limits and then sent as "ssid|password".
     */
    private String ssid;
    private String password;
    /**
     * Whether an empty station password passes validation; initConnectLimits reads it from the
     * wifi_station item's enabled flag.
     */
    private boolean allowEmptyPassword;
    /**
     * Allowed characters for the SSID and the password. Null or empty means any character passes.
     */
    private String ssidCharset;
    private String passwordCharset;
    /**
     * Length limits kept as strings and parsed with Integer.valueOf at each use.
     * Integer.valueOf(null) and non-numeric text both throw NumberFormatException, which the OK
     * handler's checks catch and treat as passing, so absent limits do not block there.
     */
    private String ssidMinLength;
    private String ssidMaxLength;
    private String passwordMinLength;
    private String passwordMaxLength;
    /**
     * Tag of the connection step that started a P2P flow, passed in as parentTag. After p2p_enable
     * succeeds it picks the follow-up dialog: TAG_WIFI_CONNECT_SET leads to P2P_MODE_ENABLE, and
     * TAG_HOT_SPOT_CONNECT_TYPE leads to TAG_ALL_HOTSPOT_SETTING.
     */
    private String tempTag;
    /**
     * P2P password, taken either from the stored value in the confirm step or from the password
     * form, and sent to the camera's p2p_password item.
     */
    private String p2pPassword;
    /**
     * Step marker for multi-dialog flows; null means a plain setting dialog. It is rewritten in
     * place by addPasswordConnect when a row is picked, and by the OK handler when a hotspot-set
     * step is normalised to TAG_HOT_SPOT_CONNECT_TYPE.
     */
    private String connectTypeTag;
    /**
     * Date chosen in the TAG_SET_DATE step. It is handed to the TAG_SET_TIME step, which adds the
     * time and formats the result.
     */
    private Calendar calendar;

	/**
	 * Plain setting dialog: every flow field is null or false, so the content comes from
	 * preference.type alone.
	 */
	public SettingDialog(Activity activity, SettingItem pref, CameraDevice camera) {
		this(activity, pref, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Flow-step dialog that carries only the value and the next tag. The SSID and password limits
	 * stay null here, so the OK checks let them pass unless initConnectLimits fills them in this
	 * instance.
	 */
	public SettingDialog(Activity activity, SettingItem pref, CameraDevice camera,
						 String hotSpotInfo, String connectTypeTag, Calendar calendar) {
		this(activity, pref, camera, hotSpotInfo, null, null, false, null, null, null, null, null, null, null, null, connectTypeTag, calendar);
	}

	/**
	 * Carries the gathered Wi-Fi credentials and limits into the next step, with no parent tag and
	 * no P2P password.
	 */
	public SettingDialog(
			Activity activity,
			SettingItem pref,
			CameraDevice camera,
			String hotSpotInfo,
			String ssid,
			String password,
			boolean allowEmptyPassword,
			String ssidCharset,
			String passwordCharset,
			String ssidMinLength,
			String ssidMaxLength,
			String passwordMinLength,
			String passwordMaxLength,
			String connectTypeTag,
			Calendar calendar) {
		this(activity, pref, camera, hotSpotInfo, ssid, password,
				allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, null, null, connectTypeTag, calendar);
	}

	/**
	 * Like the previous constructor, but keeps parentTag as tempTag, which the P2P flow needs to
	 * choose its follow-up dialog.
	 */
	public SettingDialog(Activity activity, SettingItem pref, CameraDevice camera,
						 String hotSpotInfo, String ssid, String password, boolean allowEmptyPassword,
						 String ssidCharset, String passwordCharset,
						 String ssidMinLength, String ssidMaxLength,
						 String passwordMinLength, String passwordMaxLength,
						 String parentTag,
						 String connectTypeTag, Calendar calendar) {
		this(activity, pref, camera, hotSpotInfo, ssid, password,
				allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, parentTag, null, connectTypeTag, calendar);
	}

	/**
	 * Target of all the other constructors. Apart from fetching the ConnectionManager and
	 * MapPreferences instances for the activity, it only stores its arguments, so nothing is shown
	 * until showDialog runs.
	 */
	private SettingDialog(Activity activity, SettingItem pref, CameraDevice camera,
						  String hotSpotInfo, String ssid, String password, boolean allowEmptyPassword,
						  String ssidCharset, String passwordCharset,
						  String ssidMinLength, String ssidMaxLength,
						  String passwordMinLength, String passwordMaxLength,
						  String parentTag, String p2pPassword,
						  String connectTypeTag, Calendar calendar) {
		// Both helpers are obtained per instance from their getInstance methods, and every chained
		// step repeats this.
		this.settingsManager = ConnectionManager.getInstance(activity);
		this.appConfig = MapPreferences.getInstance(activity);
		this.activity = activity;
		this.preference = pref;
		this.camera = camera;
		this.hotSpotInfo = hotSpotInfo;
		this.ssid = ssid;
		this.password = password;
		this.allowEmptyPassword = allowEmptyPassword;
		this.ssidCharset = ssidCharset;
		this.passwordCharset = passwordCharset;
		this.ssidMinLength = ssidMinLength;
		this.ssidMaxLength = ssidMaxLength;
		this.passwordMinLength = passwordMinLength;
		this.passwordMaxLength = passwordMaxLength;
		this.tempTag = parentTag;
		this.p2pPassword = p2pPassword;
		this.connectTypeTag = connectTypeTag;
		this.calendar = calendar;
	}

    /**
     * Show setting dialog
     */
    public void showDialog()
    {
        // showDialog builds one MessageDialog, shows it on the UI thread, and leaves the real work
        // to the OK handler's worker thread. A camera that fails ensureReady(true) gets no dialog
        // at all; a null camera (app preference) skips this check.
        if (camera != null && !camera.ensureReady(true)) {
            return;
        }
        // On builds with picture-in-picture support, the card_status item opens nothing.
        if (AppConfig.PIP_SUPPORTED && preference.type.equals("card_status")) {
            return;
        }
        // The DVR lock is sent on its own thread before the dialog exists, so the caller never
        // waits on the camera. The matching dvr_unlock comes when the dialog is dismissed or
        // applied.
        if (AppConfig.SQ_DVR && dvrUnlockRequested && camera.deviceInfo.settings.get("dvr_lock") != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    camera.setSetting(camera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                }
            }).start();
        }

        // Content is chosen in one chain: a non-null connectTypeTag decides it first, and
        // preference.type is consulted only when the tag is null.
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(preference.getTitle(activity));
        if (connectTypeTag != null) {
            if (connectTypeTag.equals("TAG_SET_DATE")) {
                // Date step: the calendar restarts at the current moment and the picker writes the
                // chosen day into it. The OK handler then opens the TAG_SET_TIME step with this
                // same calendar.
                calendar = Calendar.getInstance();
                dialog.setDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new MessageDialog.DateSetListener() {
                    @Override
                    public void onDateSet(MessageDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    }
                });
            } else if (connectTypeTag.equals("TAG_SET_TIME")) {
                // Time step: the calendar from the date step gets the current hour and minute as
                // picker defaults, with seconds fixed at 0. The picker sets only hour and minute,
                // so the formatted time always ends in ":00".
                Calendar m = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, m.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, m.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                dialog.setTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new MessageDialog.TimeSetListener() {
                    @Override
                    public void onTimeSet(MessageDialog dialog, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                    }
                });
            } else if (!connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                if (!connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                    if (connectTypeTag.equals("TAG_CHOOSE_CONNECT_TYPE")) {
                        // Limits are loaded from the camera's wifi_station item here, so the
                        // instances that later steps create inherit them through the constructors.
                        initConnectLimits();
                        addPasswordConnect(dialog);
                    } else if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                        // Phone-hotspot credential form; the OK handler normalises this tag to
                        // TAG_HOT_SPOT_CONNECT_TYPE before reading the credentials.
                        addHotSpot(dialog);
                    } else if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                        // Live-stream hotspot step: the preference becomes the RTMP item for the
                        // stream type, so the OK handler takes the RTMP branch. The hotspot form
                        // is added only when both the channel id and the stream key exist;
                        // otherwise the dialog shows just its title.
                        LiveStreamTag liveStreamTag = LiveStreamManager.getInstance(MultiCamApplication.getContext()).getTag("liveStreamTag");
                        if (liveStreamTag != null) {
                            String channelKey = liveStreamTag.getAccount().getChannelId();
                            String streamKey = liveStreamTag.getAccount().getStreamKey();
                            if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.YOUTUBE_LIVE) {
                                preference = camera.deviceInfo.settings.get("rtmp_stream_id");
                            } else if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.FACEBOOK_LIVE) {
                                preference = camera.deviceInfo.settings.get("rtmp_stream_id_facebook");
                            }
                            if (channelKey != null && streamKey != null) {
                                savedKey = streamKey;
                                addHotSpot(dialog);
                            }
                        }
                    } else if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_WIFI_CONNECT_SET")) {
                        // Plain Wi-Fi station form. addConnect passes a null key, so only the
                        // length rules gate the button.
                        addConnect(dialog);
                    } else if (connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                        // P2P password form; the OK handler reads the entered text from hintEdit.
                        addP2PConnect(dialog);
                    } else if (connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                        // The message-only steps below just ask for confirmation, and the OK
                        // handler acts on the same tag.
                        dialog.setMessage(activity.getString(StringRes.fn_title_use_last_p2p_password));
                    } else if (connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                        dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifiap));
                    } else if (connectTypeTag.equals("TAG_ALL_CLOSE")) {
                        dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifi));
                    } else if (connectTypeTag.equals("P2P_MODE_ENABLE")) {
                        dialog.setMessage(activity.getString(StringRes.fn_dialog_p2p_mode_enable));
                    } else if (connectTypeTag.equals("P2P_MODE_DISABLE")) {
                        dialog.setMessage(activity.getString(StringRes.fn_dialog_p2p_mode_disable));
                    } else if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                        // Live-stream Wi-Fi step. savedKey is passed to setWifiStationDialog as
                        // its tag argument, so the button also requires a stream key of at least
                        // one character.
                        LiveStreamTag liveStreamTag = LiveStreamManager.getInstance(MultiCamApplication.getContext()).getTag("liveStreamTag");
                        if (liveStreamTag != null) {
                            String channelKey = liveStreamTag.getAccount().getChannelId();
                            String streamKey = liveStreamTag.getAccount().getStreamKey();
                            if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.YOUTUBE_LIVE) {
                                preference = camera.deviceInfo.settings.get("rtmp_stream_id");
                            } else if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.FACEBOOK_LIVE) {
                                preference = camera.deviceInfo.settings.get("rtmp_stream_id_facebook");
                            }
                            if (channelKey != null && streamKey != null) {
                                // The preference swap above happens before the form is built, so
                                // the OK handler of this instance routes to the RTMP stream-id
                                // branch.
                                savedKey = streamKey;
                                setWifiStationDialog(dialog, savedKey);
                            }
                        }
                    } else if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_CHECK")) {
                        dialog.setMessage(activity.getString(StringRes.fn_live_stream_dialog_message_open_wifi));
                    } else if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                        dialog.setMessage(activity.getString(StringRes.fn_live_stream_dialog_message_open_hotspot));
                    } else if (connectTypeTag.equals("TAG_VIDEO_RESOLUTION_WITH_FORMAT") || connectTypeTag.equals("TAG_CAMERA_RESET_WITH_FORMAT")) {
                        // Both format-confirmation tags share the format-card message; the OK
                        // handler then sends the pending value together with the format.
                        dialog.setMessage(activity.getString(StringRes.fn_msg_camera_format_sd));
                    }
                } else {
                    dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifiap));
                }
            } else {
                dialog.setMessage(activity.getString(StringRes.fn_msg_change_to_wifi));
            }
        } else if (preference.type.equals("format")) {
            dialog.setMessage(activity.getString(StringRes.fn_msg_camera_format_sd));
        } else if (preference.type.equals("camera_reset")) {
            dialog.setMessage(activity.getString(StringRes.fn_msg_camera_reset));
        } else if (preference.type.equals("file_cache_clear")) {
            dialog.setMessage(activity.getString(StringRes.fn_msg_clear_cache));
        } else if (preference.type.equals("offlinemap")) {
            // The offline map is shown by MapUtil, and the method returns before any button or
            // show call, so no MessageDialog appears.
            MapUtil.showOfflineMap(false);
            return;
        } else if (preference.type.equals("app_about")) {
            dialog.setMessage(activity.getString(StringRes.fn_msg_about));
        } else if (preference.type.equals("app_licenses")) {
            // Fixed HTML license notice rendered by Html.fromHtml. This type and app_about get no
            // OK button below, only the negative button.
            dialog.setMessage(Html.fromHtml("<p style=\"margin-left:0cm; margin-right:0cm\"><span style=\"font-family:Arial,Helvetica,sans-serif\"><span style=\"font-size:12pt\"><span style=\"font-size:11.0pt\">This software uses code of FFmpeg (<a href=\"https://ffmpeg.org/\" style=\"color:#0563c1; text-decoration:underline\">https://ffmpeg.org/</a>).</span></span></span></p>\n\n\n\n<p style=\"margin-left:0cm; margin-right:0cm\"><span style=\"font-family:Arial,Helvetica,sans-serif\"><span style=\"font-size:12pt\"><span style=\"font-size:11.0pt\">FFmpeg is licensed under the Lesser GNU Lesser General Public License v 2.1. GNU Lesser General Public, Free Software Foundation, Inc., 51 Franklin Street, Fifth Floor, Boston, MA 02110-1301 USA and you can distribute it and/or modify it under the terms of such license, available via <a href=\"http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html\" style=\"color:#0563c1; text-decoration:underline\">http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html</a>.</span></span></span></p>\n\n\n\n<p style=\"margin-left:0cm; margin-right:0cm\"><span style=\"font-family:Arial,Helvetica,sans-serif\"><span style=\"font-size:12pt\"><span style=\"font-size:11.0pt\">FFmpeg is a trademark of Fabrice Bellard (originator of the FFmpeg project - FFmpeg project, <a href=\"https://ffmpeg.org/\" style=\"color:#0563c1; text-decoration:underline\">https://ffmpeg.org/</a>).</span></span></span></p>\n\n"));
        } else if (preference.type.equals("app_disclaimer")) {
            // The disclaimer is a separate fragment. Looking it up by tag keeps a second copy from
            // opening, and the MessageDialog built here is never shown (see the final show call).
            if (activity.getFragmentManager().findFragmentByTag("DisclaimerDialog") == null) {
                DisclaimerDialog fragment = new DisclaimerDialog();
                fragment.show(activity.getFragmentManager(), "DisclaimerDialog");
            }
        } else if (preference.type.equals("fw_ota")) {
            // Firmware and app updates run their own flows and return before any dialog buttons
            // are set.
            new FwOtaDialog();
            FwOtaDialog.check(activity, true);
            return;
        } else if (preference.type.equals("app_ota")) {
            AppOtaUpdater updater = new AppOtaUpdater(activity, listener);
            updater.start();
            return;
        }
        else if (preference.type.equals("driverid")) {
            // Driver ID free-text entry. hotSpotInfo starts as the current status, so pressing OK
            // without editing resends that status.
            View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_driverid_setting, null);
            final TextView txt = (TextView) view.findViewById(ResourceIds.txt);
            final EditText ed = (EditText) view.findViewById(ResourceIds.ed);
            hotSpotInfo = preference.status;
            ed.setText(hotSpotInfo == null ? "" : hotSpotInfo);

            // group holds a "min-max" length and section holds the allowed characters. Example
            // with group "4-10": min is 4 and max is 10, the hint shows "4-10" in place of
            // ${LIMIT_LENGTH}, LengthFilter(10) stops typing past 10 characters, and the button is
            // enabled only for 4 to 10 characters.
            final String limit = preference.group;
            final String charset = preference.section;
            if (limit != null && !limit.isEmpty()) {
                int length = ed.getText().length();
                try {
                    int min = Integer.valueOf(limit.split("-")[0]);
                    int max = Integer.valueOf(limit.split("-")[1]);
                    txt.setText(activity.getString(StringRes.fn_msg_camera_driverid).replace("${LIMIT_LENGTH}", limit));
                    txt.setVisibility(View.VISIBLE);
                    ed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled((length >= min && length <= max) ? true : false);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    txt.setVisibility(View.GONE);
                }
            } else {
                txt.setVisibility(View.GONE);
            }

            ed.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke rebuilds the text, keeping only characters found in charset;
                    // with no charset every character is kept.
                    String input = s.toString();
                    // split("") yields one-character strings. Any empty piece it produces passes
                    // contains(), so only real characters can be dropped.
                    String[] split = input.split("");
                    String edit = "";
                    boolean remove = false;
                    for (String sub : split) {
                        if (charset != null && !charset.isEmpty()) {
                            if (charset.contains(sub)) {
                                edit += sub;
                            } else {
                                remove = true;
                            }
                        } else {
                            edit += sub;
                        }
                    }
                    if (remove) {
                        // setText re-enters this watcher with the filtered text. That inner pass
                        // finds nothing to drop, so the recursion stops after one level and the
                        // outer call continues with the field already corrected.
                        ed.setText(edit);
                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }
                    // hotSpotInfo tracks the filtered text, which is what OK sends.
                    hotSpotInfo = edit;

                    // Validity is rechecked on every change; with "4-10", deleting down to 3
                    // characters disables the button again.
                    if (limit != null && !limit.isEmpty()) {
                        int length = ed.getText().length();
                        try {
                            int min = Integer.valueOf(limit.split("-")[0]);
                            int max = Integer.valueOf(limit.split("-")[1]);
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled((length >= min && length <= max) ? true : false);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            dialog.setView(view);
        }
        else if (preference.type.equals("rtmp_stream_id") || preference.type.equals("rtmp_stream_id_facebook")) {
            // Opening an RTMP stream-id setting leads to the connect-type choice instead of a text
            // field. The stream key is kept in savedKey, and the limits are loaded for the Wi-Fi
            // steps that follow.
            LiveStreamTag liveStreamTag = LiveStreamManager.getInstance(MultiCamApplication.getContext()).getTag("liveStreamTag");
            if (liveStreamTag != null) {
                String channelKey = liveStreamTag.getAccount().getChannelId();
                String streamKey = liveStreamTag.getAccount().getStreamKey();
                if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.YOUTUBE_LIVE) {
                    preference = camera.deviceInfo.settings.get("rtmp_stream_id");
                } else if (liveStreamTag.getType() == LiveStreamTag.LiveStreamType.FACEBOOK_LIVE) {
                    preference = camera.deviceInfo.settings.get("rtmp_stream_id_facebook");
                }
                if (channelKey != null && streamKey != null) {
                    savedKey = streamKey;
                    initConnectLimits();
                    addPasswordConnect(dialog);
                }
            }
        }
        else if (preference.type.equals("app_live_rtmp")) {
            LiveStreamTag liveStreamTag = LiveStreamManager.getInstance(MultiCamApplication.getContext()).getTag("liveStreamTag");
            if (liveStreamTag != null) {
                String channelKey = liveStreamTag.getAccount().getChannelId();
                String streamKey = liveStreamTag.getAccount().getStreamKey();
                if (channelKey != null && streamKey != null) {
                    savedKey = streamKey;
                    // The stream key is saved as the RTMP link before the connect-type choice, so
                    // it stays stored even if the user cancels a later step.
                    GpsPrefs.setRtmpLink(savedKey);
                    initConnectLimits();
                    addPasswordConnect(dialog);
                }
            }
        } else if (preference.type.equals("wifi")) {

            // Camera Wi-Fi form: SSID and password fields, a show-password checkbox and, on SQ_DVR
            // builds, a power-on-Wi-Fi switch.
            View layout = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_wifi_setting, null);
            final TextView txtPwd = (TextView) layout.findViewById(ResourceIds.txt_password_hint);
            final TextView txtSsid = (TextView) layout.findViewById(ResourceIds.txt_ssid_hint);
            final EditText edSsid = (EditText) layout.findViewById(ResourceIds.ed_ssid);
            final EditText edPwd = (EditText) layout.findViewById(ResourceIds.ed_password);
            final CheckBox ck = (CheckBox) layout.findViewById(ResourceIds.ck_password);
            LinearLayout ll = (LinearLayout) layout.findViewById(ResourceIds.ll_checkbox);

            SettingItem poweronWifi = camera.deviceInfo.settings.get("poweron_wifi");
            RelativeLayout layoutPoweron = (RelativeLayout) layout.findViewById(ResourceIds.llSwitch);
            final FNSwitch switchWifi = (FNSwitch) layout.findViewById(ResourceIds.swPoweronWifi);
            // The switch row is shown only on SQ_DVR builds whose camera reports poweron_wifi; its
            // checked state mirrors status "on".
            if (AppConfig.SQ_DVR && poweronWifi != null) {
                layoutPoweron.setVisibility(View.VISIBLE);
                switchWifi.setChecked(poweronWifi.status.equals("on"));
            }
            // Tapping the row flips the switch, which fires the listener attached next.
            layoutPoweron.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchWifi.setChecked(!switchWifi.isChecked());
                }
            });
            // The listener is attached even when the row stays hidden and poweronWifi is null.
            switchWifi.setOnCheckedChangeListener(new PoweronSwitchListener(this, poweronWifi));

            // Locked or phone-hotspot builds keep the SSID fixed; the hotspot builds also grey it
            // with the hint colour.
            if (AppConfig.SSID_LOCKED) {
                edSsid.setEnabled(false);
            } else if (AppConfig.PHONE_HOTSPOT || AppConfig.PHONE_HOTSPOT_ALT) {
                edSsid.setEnabled(false);
                edSsid.setTextColor(MultiCamApplication.getContext().getResources().getColor(ColorRes.mc_dialog_wifi_hint));
            }
            // group and section each hold an SSID part and a password part separated by '|'. With
            // group "1-32|8-63", ssidLength is "1-32" and pwdLength is "8-63". Any count other
            // than two parts leaves both null, and the charsets follow the same rule.
            final String limits = preference.group;
            final String charsets = preference.section;
            final String[] splitLimit = (limits != null && !limits.isEmpty()) ? limits.split("\\|") : null;
            final String[] splitCharset = (charsets != null && !charsets.isEmpty()) ? charsets.split("\\|") : null;
            final String ssidLength = splitLimit != null && splitLimit.length == 2 ? splitLimit[0] : null;
            final String pwdLength = splitLimit != null && splitLimit.length == 2 ? splitLimit[1] : null;
            final String ssidChars = splitCharset != null && splitCharset.length == 2 ? splitCharset[0] : null;
            final String pwdChars = splitCharset != null && splitCharset.length == 2 ? splitCharset[1] : null;
            // A two-part status "ssid|password" pre-fills both fields. Otherwise the SSID comes
            // from the phone's current network and the password starts empty.
            hotSpotInfo = preference.status;
            String[] hotSpotInfoList = hotSpotInfo != null ? hotSpotInfo.split("\\|") : new String[0];
            String tempSSID;
            if (hotSpotInfoList.length == 2) {
                tempSSID = hotSpotInfoList[0];
            } else {
                tempSSID = settingsManager.getCurrentSsid();
            }
            // A pre-filled SSID longer than the maximum is cleared, not cut: with "1-32", a
            // 40-character SSID becomes "". A non-numeric maximum clears it too, and a null SSID
            // becomes "".
            if (tempSSID != null) {
                if (ssidLength != null) {
                    try {
                        int length = tempSSID.length();
                        int max = Integer.valueOf(ssidLength.split("-")[1]);
                        if (length > max) {
                            tempSSID = "";
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        tempSSID = "";
                    }
                }
            } else {
                tempSSID = "";
            }
            String tempPwd = "";
            if (hotSpotInfoList.length == 2) {
                tempPwd = hotSpotInfoList[1];
            }
            // The password gets the same treatment: if it is longer than the maximum, or the
            // maximum cannot be parsed, it starts empty.
            if (pwdLength != null) {
                try {
                    int length = tempPwd.length();
                    int max = Integer.valueOf(pwdLength.split("-")[1]);
                    if (length > max) {
                        tempPwd = "";
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    tempPwd = "";
                }
            }

            // These setText calls run before the watchers are attached, so the pre-filled values
            // are not filtered. hotSpotInfo is set to match, so OK without edits sends them
            // unchanged.
            edSsid.setText(tempSSID);
            edPwd.setText(tempPwd);
            hotSpotInfo = tempSSID + "|" + tempPwd;

            // The checkbox row toggles the checkbox, and the checkbox switches the password
            // between plain and masked display.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ck.setChecked(!ck.isChecked());
                }
            });
            ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    edPwd.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                }
            });

            // Initial validity uses the pre-filled lengths. Example with "1-32|8-63": an SSID of 5
            // characters and a password of 4 give okSSID true and okPwd false, so the button
            // starts disabled.
            boolean okSSID = true;
            boolean okPwd = true;
            if (ssidLength != null && !ssidLength.isEmpty()) {
                int length = edSsid.getText().length();
                String[] split = ssidLength.split("-");
                // A range without exactly one '-' hides the hint and leaves that side valid.
                if (split.length == 2) {
                    try {
                        int min = Integer.valueOf(ssidLength.split("-")[0]);
                        int max = Integer.valueOf(ssidLength.split("-")[1]);
                        txtSsid.setText(activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", ssidLength));
                        // In phone-hotspot builds the SSID hint stays hidden, although the length
                        // filter and the check still apply.
                        if (AppConfig.PHONE_HOTSPOT || AppConfig.PHONE_HOTSPOT_ALT) {
                            txtSsid.setVisibility(View.GONE);
                        } else {
                            txtSsid.setVisibility(View.VISIBLE);
                        }
                        // LengthFilter blocks typing beyond the maximum; the minimum is enforced
                        // only through the button state.
                        edSsid.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                        okSSID = (length >= min && length <= max) ? true : false;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        txtSsid.setVisibility(View.GONE);
                    }
                } else {
                    txtSsid.setVisibility(View.GONE);
                }
            } else {
                txtSsid.setVisibility(View.GONE);
            }
            if (pwdLength != null && !pwdLength.isEmpty()) {
                int length = edPwd.getText().length();
                String[] split = pwdLength.split("-");
                if (split.length == 2) {
                    try {
                        int min = Integer.valueOf(pwdLength.split("-")[0]);
                        int max = Integer.valueOf(pwdLength.split("-")[1]);
                        txtPwd.setText(activity.getString(StringRes.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", pwdLength));
                        txtPwd.setVisibility(View.VISIBLE);
                        edPwd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                        okPwd = (length >= min && length <= max) ? true : false;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        txtPwd.setVisibility(View.GONE);
                    }
                } else {
                    txtPwd.setVisibility(View.GONE);
                }
            } else {
                txtPwd.setVisibility(View.GONE);
            }
            // The button is enabled only when both fields are within their ranges; a side without
            // limits counts as valid.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(okSSID && okPwd);


            edSsid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // SSID watcher: drops characters outside ssidChars, rebuilds hotSpotInfo from
                    // the filtered SSID and the current password, then rechecks both lengths,
                    // since either field can make the pair invalid.
                    String input = s.toString();
                    String[] split = input.split("");
                    String edit = "";
                    boolean remove = false;
                    for (String sub : split) {
                        if (ssidChars != null && !ssidChars.isEmpty()) {
                            if (ssidChars.contains(sub)) {
                                edit += sub;
                            } else {
                                remove = true;
                            }
                        } else {
                            edit += sub;
                        }
                    }
                    if (remove) {
                        edSsid.setText(edit);
                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }
                    // Kept as "ssid|password"; the wifi branch of the OK handler splits on '|' to
                    // recover both parts.
                    hotSpotInfo = edit + "|" + edPwd.getText().toString();

                    boolean okSSID = true;
                    boolean okPwd = true;
                    // Unlike the setup code, the range shape is tested inline here, so a malformed
                    // range is skipped instead of hiding a hint.
                    if (ssidLength != null && !ssidLength.isEmpty() && ssidLength.split("-").length == 2) {
                        int length = edSsid.getText().length();
                        try {
                            int min = Integer.valueOf(ssidLength.split("-")[0]);
                            int max = Integer.valueOf(ssidLength.split("-")[1]);
                            okSSID = (length >= min && length <= max) ? true : false;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pwdLength != null && !pwdLength.isEmpty() && pwdLength.split("-").length == 2) {
                        int length = edPwd.getText().length();
                        try {
                            int min = Integer.valueOf(pwdLength.split("-")[0]);
                            int max = Integer.valueOf(pwdLength.split("-")[1]);
                            okPwd = (length >= min && length <= max) ? true : false;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(okSSID && okPwd);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            edPwd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The password watcher mirrors the SSID watcher using pwdChars, and setText
                    // re-enters it once with the filtered text.
                    String input = s.toString();
                    String[] split = input.split("");
                    String edit = "";
                    boolean remove = false;
                    for (String sub : split) {
                        if (pwdChars != null && !pwdChars.isEmpty()) {
                            if (pwdChars.contains(sub)) {
                                edit += sub;
                            } else {
                                remove = true;
                            }
                        } else {
                            edit += sub;
                        }
                    }
                    if (remove) {
                        edPwd.setText(edit);
                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                    }
                    // The SSID part is read from its field, so any earlier SSID filtering is
                    // already reflected.
                    hotSpotInfo = edSsid.getText().toString() + "|" + edit;

                    boolean okSSID = true;
                    boolean okPwd = true;
                    if (ssidLength != null && !ssidLength.isEmpty() && ssidLength.split("-").length == 2) {
                        int length = edSsid.getText().length();
                        try {
                            int min = Integer.valueOf(ssidLength.split("-")[0]);
                            int max = Integer.valueOf(ssidLength.split("-")[1]);
                            okSSID = (length >= min && length <= max) ? true : false;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pwdLength != null && !pwdLength.isEmpty() && pwdLength.split("-").length == 2) {
                        int length = edPwd.getText().length();
                        try {
                            int min = Integer.valueOf(pwdLength.split("-")[0]);
                            int max = Integer.valueOf(pwdLength.split("-")[1]);
                            okPwd = (length >= min && length <= max) ? true : false;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(okSSID && okPwd);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            dialog.setView(layout);
        } else if (preference.options != null && preference.options.size() > 0 && preference.permission == SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE) {
            // Multi-choice: status is a comma list of option values. Options [a, b, c] with status
            // "a,c" give flags [true, false, true]; a null status leaves every option unchecked.
            flags = new boolean[preference.options.size()];

            ArrayList<String> status = preference.status != null ? new ArrayList<String>(Arrays.asList(preference.status.split(","))) : new ArrayList<String>();
            for (int i = 0; i < preference.options.size(); i++)
                flags[i] = status.contains(preference.options.get(i));

            dialog.setMultiChoiceItems(preference.getDisplayOptions(activity), flags, new MessageDialog.MultiChoiceListener() {
                @Override
                public void onItemChecked(MessageDialog dialog, int which, boolean checked) {
                    // Only the flags change here; the value is assembled when OK is pressed.
                    flags[which] = checked;
                    Logger.d("SettingDialog", "selectedItems: " + flags);
                }
            }, false);
        } else {
            // Neither list can be built without options, so the user gets a toast and no dialog.
            if (preference.options == null || preference.options.size() <= 0) {
                if (!preference.type.equals("offlinemap")) {
                    MultiCamApplication.showToastResource(StringRes.fn_msg_no_other_options, Toast.LENGTH_SHORT);
                }
                return;
            }
            // The current status preselects its option. If it matches none, selectedIndex stays -1
            // and the button starts disabled until a row is tapped.
            selectedIndex = -1;
            for (int i = 0; i < preference.options.size(); i++) {
                String s = preference.options.get(i);
                if (preference.status != null && preference.status.equals(s)) {
                    selectedIndex = i;
                    break;
                }
            }
            dialog.setSingleChoiceItems(preference.getDisplayOptions(activity), selectedIndex, new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog dialog, int which) {
                    // Any tap enables the button, including a tap on the preselected row.
                    selectedIndex = which;
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                }
            }, false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
        }
        // Every type except app_about and app_licenses gets an OK button whose handler shows a
        // progress dialog and applies the value on a new thread.
        if (!preference.type.equals("app_about") && !preference.type.equals("app_licenses")) {
            dialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                @Override
                public void onClick(MessageDialog dialog, int which) {
                    // The progress dialog is shown on the UI thread before the worker starts.
                    // Branches that chain to another dialog dismiss it in their posted runnable;
                    // the others fall through to the dismiss at the end of the worker.
                    ProgressHelper.show(activity, activity.getString(StringRes.fn_title_progressdialog), activity.getString(StringRes.fn_message_progressdialog));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A null hotSpotInfo means no text form supplied the value.
                            // Multi-choice joins the checked options, so flags [true, false, true]
                            // over [a, b, c] give "a,c"; single choice uses
                            // options[selectedIndex].
                            if (hotSpotInfo == null) {
                                if (preference.permission == SettingItem.Permission.PERMISSION_MULTIPLE_SETTABLE) {
                                    hotSpotInfo = "";
                                    for (int i = 0; i < flags.length; i++) {
                                        if (flags[i]) {
                                            hotSpotInfo += hotSpotInfo.equals("") ? preference.options.get(i) : "," + preference.options.get(i);
                                        }
                                    }
                                } else {
                                    hotSpotInfo = preference.options == null ? null : preference.options.get(selectedIndex);
                                }
                            }
                            // Without a camera only local preferences are handled. Each one writes
                            // the value, updates the item's status, logs, reports 1 on success or
                            // -100 on failure, and notifies listeners of the change.
                            if (camera == null) {
                                if (preference.type.equals("file_sort")) {
                                    StorageManager.FileSortOrder sort;
                                    boolean sorted = false;
                                    if (hotSpotInfo != null) {
                                        StorageManager storage = StorageManager.getInstance();
                                        // The value is the ordinal of the sort order: "1" selects
                                        // FileSortOrder.values()[1]. setSortOrder's result decides
                                        // success.
                                        sort = StorageManager.FileSortOrder.values()[Integer.parseInt(hotSpotInfo)];
                                        sorted = storage.setSortOrder(sort);
                                    } else {
                                        sort = null;
                                    }
                                    if (sorted) {
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " (" + sort + ") ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " (" + sort + ") ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("file_cache_clear")) {
                                    File file = new File(MultiCamApplication.cachePath);
                                    // Succeeds when the cache folder is absent or deleted and
                                    // GpsPrefs.clearGps also succeeds. The status then shows the
                                    // folder size read afterwards.
                                    if ((!file.exists() || StorageManager.getInstance().clearCache(file)) && GpsPrefs.clearGps()) {
                                        preference.setStatus("" + StorageManager.getInstance().getCacheSize(file));
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("vr_fisheyes")) {
                                    // VR display options are stored as integers under their own
                                    // keys, and putInt2's result decides success.
                                    if (hotSpotInfo != null && GpsPrefs.putInt2("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo))) {
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("vr_direction")) {
                                    if (hotSpotInfo != null && GpsPrefs.putInt2("vr_direction", Integer.parseInt(hotSpotInfo))) {
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("vr_glass")) {
                                    if (hotSpotInfo != null && GpsPrefs.putInt2("vr_settings", Integer.parseInt(hotSpotInfo))) {
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("vr_control")) {
                                    if (hotSpotInfo != null && GpsPrefs.putInt2("vr_control", Integer.parseInt(hotSpotInfo))) {
                                        preference.setStatus(hotSpotInfo);
                                        FragmentNavigator.notifySettingChanged(preference);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + "  ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("map_setting")) {
                                    if (hotSpotInfo != null) {
                                        // Map type and speed unit go to MapPreferences as
                                        // integers; only a null value counts as failure here.
                                        appConfig.putInt(MapPreferences.MapPreferenceKey.MAP_TYPE, Integer.parseInt(hotSpotInfo));
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + "  ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("speed_unit")) {
                                    if (hotSpotInfo != null) {
                                        appConfig.putInt(MapPreferences.MapPreferenceKey.SPEED_UNIT, Integer.parseInt(hotSpotInfo));
                                        preference.setStatus(hotSpotInfo);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + "  ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("app_p2p_domain_otus")) {
                                    if (hotSpotInfo != null) {
                                        // The chosen domain is stored as a boolean flag set to
                                        // true, and MainActivity then refreshes its P2P state.
                                        GpsPrefs.putBoolean2(hotSpotInfo, true);
                                        preference.setStatus(hotSpotInfo);
                                        MainActivity.instance.refreshP2p();
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                        ErrorReporter.report(1, 0);
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + "  ==> fail");
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else if (preference.type.equals("auto_reconnect")) {
                                    // auto_reconnect is applied through AppSettingsRegistry.
                                    // Listeners hear of it only when that call returns true, and
                                    // no result code is reported.
                                    if (AppSettingsRegistry.applySetting(preference, hotSpotInfo, true))
                                        FragmentNavigator.notifySettingChanged(preference);
                                }
                            } else if (preference.type.equals("camera_clock")) {
                                // Camera clock: MANUAL_SYNC leads to the date step and then the
                                // time step, and only the time step sends a time. AUTOMATIC_SYNC
                                // sends the phone's current time right away. hotSpotInfo keeps the
                                // original choice through the chained steps.
                                String dateTime;
                                if (connectTypeTag == null) {
                                    if (hotSpotInfo != null && hotSpotInfo.equals("MANUAL_SYNC")) {
                                        // The next step needs UI, so it is posted to the main
                                        // thread and the worker returns without reaching the final
                                        // dismiss.
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_SET_DATE", null)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    }
                                    if (hotSpotInfo != null && hotSpotInfo.equals("AUTOMATIC_SYNC")) {
                                        Calendar c = Calendar.getInstance();
                                        // Formats with "yyyy-MM-dd HH:mm:ss", the text the
                                        // camera's clock item receives.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        dateTime = sdf.format(c.getTimeInMillis());
                                    } else {
                                        // Any other choice sends a null time, which the log below
                                        // records as a failure.
                                        dateTime = null;
                                    }
                                } else {
                                    if (connectTypeTag.equals("TAG_SET_DATE")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                // The date step's calendar goes to the time step, so
                                                // the date the user picked survives into the final
                                                // timestamp.
                                                new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_SET_TIME", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    }
                                    if (connectTypeTag.equals("TAG_SET_TIME")) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // The calendar now holds the picked date and time, with
                                        // seconds at 0.
                                        dateTime = sdf.format(calendar.getTimeInMillis());
                                    } else {
                                        dateTime = null;
                                    }
                                }
                                // When the camera has a time_sync_way item, it is set to "auto"
                                // for AUTOMATIC_SYNC and "manual" otherwise before the clock is
                                // sent. If that command fails, the clock is not sent at all.
                                SettingItem clockWay = camera.deviceInfo.settings.get("time_sync_way");
                                CommandResult result;
                                if (clockWay != null) {
                                    String value = hotSpotInfo.equals("AUTOMATIC_SYNC") ? "auto" : "manual";
                                    result = camera.setSetting(clockWay, value, false, true);
                                    if (result.success) {
                                        Logger.d("SettingDialog", "set " + clockWay.type + ": auto ==> success");
                                    } else {
                                        Logger.d("SettingDialog", "set " + clockWay.type + ": manual ==> fail");
                                    }
                                } else {
                                    result = null;
                                }
                                if (result == null || result.success) {
                                    // The clock choice is saved locally before the camera command,
                                    // whatever that command returns.
                                    GpsPrefs.putString2("camera_clock", hotSpotInfo);
                                    CommandResult clockResult = camera.setSetting(preference, dateTime, true, true);
                                    if (dateTime != null && clockResult.success) {
                                        FragmentNavigator.notifySettingChanged(preference);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " (" + dateTime + ") ==> success");
                                    } else {
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " (" + dateTime + ") ==> fail");
                                    }
                                }
                            } else if (preference.type.equals("rtmp_stream_id") || preference.type.equals("rtmp_stream_id_facebook")) {
                                // RTMP stream-id flow. Tags set by the connect-type choice open
                                // the Wi-Fi or hotspot form; the form tags then validate the
                                // credentials and send the stream key, the station credentials and
                                // rtmp_enable, in that order.
                                if (connectTypeTag != null) {
                                    // TAG_WIFI_CONNECT_TYPE comes from the "specify Wi-Fi" row of
                                    // addPasswordConnect and leads to the live-stream Wi-Fi form.
                                    if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_WIFI_CONNECT_SET", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    }
                                    // The hotspot row on API 23 and above leads here, to the
                                    // live-stream hotspot form.
                                    if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_LIVE_STREAM_HOT_SPOT_SET", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    }
                                    // Only the three form tags apply settings. Among the other
                                    // tags only the hotspot connect-check acts; the rest do
                                    // nothing.
                                    if (!connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET") && !connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && !connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                        if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK")) {
                                            // Connect-check: the phone's Wi-Fi is turned off and
                                            // its access point on, each step skipped when it is
                                            // already in that state. The phone then reconnects to
                                            // the last camera SSID on the main thread. A missing
                                            // configuration or any failing toggle reports -100.
                                            WifiConfiguration configuration = settingsManager.getApConfiguration();
                                            if (configuration != null
                                                    && (!settingsManager.isWifiEnabled() || settingsManager.setWifiEnabled(false))
                                                    && (settingsManager.isApEnabled() || settingsManager.setApEnabled(configuration, true))) {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CameraConnector.connectSsid(activity, lastConnectedSsid);
                                                    }
                                                });
                                            } else {
                                                ErrorReporter.report(-100, 0);
                                            }
                                        }
                                    } else {
                                        // The hotspot-set step reloads the limits and is renamed,
                                        // so the code below treats it as the hotspot connect type.
                                        if (connectTypeTag.equals("TAG_LIVE_STREAM_HOT_SPOT_SET")) {
                                            ProgressHelper.dismiss();
                                            initConnectLimits();
                                            connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                        if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                            // Wi-Fi form: the credentials come from the edit
                                            // fields and are saved for next time when the remember
                                            // box is checked.
                                            ssid = ssidEdit.getText().toString();
                                            password = passwordEdit.getText().toString();
                                            if (rememberWifiCheck.isChecked()) {
                                                GpsPrefs.putString2("wifi_ssid", ssid);
                                                GpsPrefs.putString2("wifi_pwd", password);
                                            }
                                        } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                            // Below API 23 the credentials come from the phone's
                                            // access-point configuration. From 23 on they come
                                            // from the hotspot form's "ssid|password". The split
                                            // limit -1 keeps an empty password: "Cam|" gives
                                            // ["Cam", ""], where a plain split would give ["Cam"]
                                            // and fail the two-part check.
                                            if (Build.VERSION.SDK_INT < 23) {
                                                WifiConfiguration apconfig = settingsManager.getApConfiguration();
                                                if (apconfig != null) {
                                                    ssid = apconfig.SSID;
                                                    password = apconfig.preSharedKey;
                                                }
                                            } else {
                                                String[] infoList = hotSpotInfo.split("\\|", -1);
                                                ssid = infoList.length == 2 ? infoList[0] : null;
                                                password = infoList.length == 2 ? infoList[1] : null;
                                                if (ssid != null && password != null) {
                                                    GpsPrefs.putString2("hot_spot_ssid", ssid);
                                                    GpsPrefs.putString2("hot_spot_password", password);
                                                }
                                            }
                                        }
                                        // From here hotSpotInfo holds the stream key, which is the
                                        // value sent to the RTMP item.
                                        hotSpotInfo = savedKey;
                                        boolean passwordEmpty = allowEmptyPassword;
                                        // Validation: every SSID and password character must be in
                                        // its charset when one is set, and each length must lie in
                                        // its range. An empty password also passes when
                                        // allowEmptyPassword is set, so with limits 8-63, ""
                                        // passes only then. Null or unparsable limits pass.
                                        if (hotSpotInfo != null && ssid != null && password != null) {
                                            SettingItem station = camera.deviceInfo.settings.get("wifi_station");
                                            if (station != null) {
                                                boolean okSsidRule = true;
                                                if (ssidCharset != null && !ssidCharset.isEmpty()) {
                                                    for (String s : ssid.split("")) {
                                                        if (!ssidCharset.contains(s)) {
                                                            okSsidRule = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                boolean okSsidLength;
                                                try {
                                                    int ssidMinLengthInt = Integer.valueOf(ssidMinLength);
                                                    int ssidMaxLengthInt = Integer.valueOf(ssidMaxLength);
                                                    okSsidLength = ssid.length() >= ssidMinLengthInt && ssid.length() <= ssidMaxLengthInt;
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    okSsidLength = true;
                                                }
                                                boolean okPwdRule = true;
                                                if (passwordCharset != null && !passwordCharset.isEmpty()) {
                                                    for (String s : password.split("")) {
                                                        if (!passwordCharset.contains(s)) {
                                                            okPwdRule = false;
                                                            break;
                                                        }
                                                    }
                                                }
                                                boolean okPwdLength;
                                                try {
                                                    int passwordMinLengthInt = Integer.valueOf(passwordMinLength);
                                                    int passwordMaxLengthInt = Integer.valueOf(passwordMaxLength);
                                                    // && binds tighter than ||, so the empty-password
                                                    // allowance stands apart from the range test.
                                                    okPwdLength = (passwordEmpty && password.length() == 0) || (password.length() >= passwordMinLengthInt && password.length() <= passwordMaxLengthInt);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    okPwdLength = true;
                                                }

                                                if (okSsidLength && okPwdLength && okSsidRule && okPwdRule) {
                                                    // A recording camera gets report -30 and no
                                                    // commands. A camera that fails ensureReady gets
                                                    // nothing and no report.
                                                    if (camera.isRecording()) {
                                                        ErrorReporter.report(-30, 0);
                                                    } else if (camera.ensureReady(true)) {
                                                        // Live streaming needs video mode. If the camera has
                                                        // a mode item and is not already in video mode, it
                                                        // is switched to "video" first, and a failure stops
                                                        // the chain.
                                                        SettingItem mode = camera.deviceInfo.settings.get("mode");
                                                        boolean success;
                                                        if (mode != null) {
                                                            if (!camera.isVideoMode()) {
                                                                if (!camera.setSetting(mode, "video", false, true).success) {
                                                                    Logger.d("SettingDialog", "set " + mode.type + " ==> fail");
                                                                    success = false;
                                                                } else {
                                                                    Logger.d("SettingDialog", "set " + mode.type + " ==> success");
                                                                    success = true;
                                                                }
                                                            } else {
                                                                success = true;
                                                            }
                                                            if (success) {
                                                                SettingItem videoFisheyeSetting = camera.deviceInfo.settings.get("video_fisheye_mode");
                                                                SettingItem fisheyeSetting = camera.deviceInfo.settings.get("fisheye_mode");
                                                                // With the live_stream_degrees preference on and a
                                                                // fisheye item present, the loop sets full_dewarp or
                                                                // half_dewarp for each such option that differs from
                                                                // the current mode. success reflects the last
                                                                // command sent.
                                                                boolean fisheyeModeLiveStream = (videoFisheyeSetting != null || fisheyeSetting != null) && GpsPrefs.getBoolean("live_stream_degrees", false);
                                                                if (fisheyeModeLiveStream) {
                                                                    SettingItem setting = videoFisheyeSetting != null ? videoFisheyeSetting : fisheyeSetting;
                                                                    String fieldText = videoFisheyeSetting != null ? camera.getVideoFisheyeMode() : camera.getFisheyeMode();
                                                                    ArrayList<String> options = videoFisheyeSetting != null ? videoFisheyeSetting.options : fisheyeSetting.options;
                                                                    for (int i = 0; i < options.size(); i++) {
                                                                        if ("full_dewarp".equals(options.get(i)) && !"full_dewarp".equals(fieldText)) {
                                                                            success = camera.setSetting(setting, "full_dewarp", false, true).success;
                                                                        } else if ("half_dewarp".equals(options.get(i)) && !"half_dewarp".equals(fieldText)) {
                                                                            success = camera.setSetting(setting, "half_dewarp", false, true).success;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            success = true;
                                                        }
                                                        if (success) {
                                                            // Commands are chained so each runs only after the
                                                            // previous one succeeded: the stream key, then
                                                            // "ssid|password" on wifi_station, then rtmp_enable
                                                            // "on".
                                                            if (camera.setSetting(preference, hotSpotInfo, false, true).success) {
                                                                Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                                                if (camera.setSetting(station, ssid + "|" + password, false, true).success) {
                                                                    enabledFlag = true;
                                                                    // The camera is cast to RemoteCameraHandler here to
                                                                    // record its SSID for the later reconnect.
                                                                    lastConnectedSsid = ((RemoteCameraHandler) camera).ssid;
                                                                    Logger.d("SettingDialog", "set " + station.type + ": " + ssid + "|*** ==> success");
                                                                    SettingItem liveStreamStatus = camera.deviceInfo.settings.get("rtmp_enable");
                                                                    if (camera.setSetting(liveStreamStatus, "on", true, true).success) {
                                                                        Logger.d("SettingDialog", "set " + liveStreamStatus.type + " ==> success");
                                                                        // The next step is posted. The Wi-Fi path opens the
                                                                        // Wi-Fi connect-check message; the hotspot path
                                                                        // shows the hotspot-settings dialog on API 23 and
                                                                        // above, and the hotspot connect-check message below
                                                                        // that. Both mark a live-stream connection as
                                                                        // pending; any other tag returns without a dialog.
                                                                        MultiCamApplication.postToMainThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                SettingDialog settingDialog;
                                                                                if (connectTypeTag.equals("TAG_LIVE_STREAM_WIFI_CONNECT_SET")) {
                                                                                    LiveStreamState.connectionPending = true;
                                                                                    settingDialog = new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_WIFI_CONNECT_CHECK", calendar);
                                                                                } else {
                                                                                    if (!connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                                                        return;
                                                                                    }
                                                                                    LiveStreamState.connectionPending = true;
                                                                                    if (Build.VERSION.SDK_INT >= 23) {
                                                                                        showHotspotSettingDialog(false);
                                                                                        return;
                                                                                    }
                                                                                    settingDialog = new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_LIVE_STREAM_HOT_SPOT_CONNECT_CHECK", calendar);
                                                                                }
                                                                                settingDialog.showDialog();
                                                                            }
                                                                        });
                                                                    } else {
                                                                        Logger.d("SettingDialog", "set " + liveStreamStatus.type + " ==> fail");
                                                                    }
                                                                } else {
                                                                    enabledFlag = false;
                                                                    Logger.d("SettingDialog", "set " + station.type + ": " + ssid + "|*** ==> fail");
                                                                }
                                                            } else {
                                                                Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // When validation fails, the toast names the SSID
                                                    // range if the SSID failed, otherwise the password
                                                    // range, filling ${LIMIT_LENGTH} with "min-max".
                                                    if (okSsidLength && okSsidRule) {
                                                        if (okPwdLength && okPwdRule) {
                                                            ErrorReporter.report(-100, 0);
                                                        } else {
                                                            MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                        }
                                                    } else {
                                                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            } else {
                                                // A missing wifi_station item, missing credentials
                                                // or a null tag each report -100.
                                                ErrorReporter.report(-100, 0);
                                            }
                                        } else {
                                            ErrorReporter.report(-100, 0);
                                        }
                                    }
                                } else {
                                    ErrorReporter.report(-100, 0);
                                }
                            } else if (preference.type.equals("app_live_rtmp")) {
                                // app_live_rtmp flow: like the RTMP stream-id flow, but the camera
                                // receives the station credentials and then wifi_mode "station",
                                // and the phone-side switch tags are handled here as well.
                                CommandResult result;
                                if (connectTypeTag != null) {
                                    if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    } else if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                        // Same normalisation as in the stream-id branch: the
                                        // hotspot-set step becomes TAG_HOT_SPOT_CONNECT_TYPE once
                                        // the limits are reloaded.
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                            ProgressHelper.dismiss();
                                            initConnectLimits();
                                            connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                                            ssid = ssidEdit.getText().toString();
                                            password = passwordEdit.getText().toString();
                                            if (rememberWifiCheck.isChecked()) {
                                                GpsPrefs.putString2("wifi_ssid", ssid);
                                                GpsPrefs.putString2("wifi_pwd", password);
                                            }
                                        } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                            if (Build.VERSION.SDK_INT < 23) {
                                                WifiConfiguration apconfig = settingsManager.getApConfiguration();
                                                if (apconfig != null) {
                                                    ssid = apconfig.SSID;
                                                    password = apconfig.preSharedKey;
                                                }
                                            } else {
                                                String[] infoList = hotSpotInfo.split("\\|", -1);
                                                ssid = infoList.length == 2 ? infoList[0] : null;
                                                password = infoList.length == 2 ? infoList[1] : null;
                                                if (ssid != null && password != null) {
                                                    GpsPrefs.putString2("hot_spot_ssid", ssid);
                                                    GpsPrefs.putString2("hot_spot_password", password);
                                                }
                                            }
                                        }
                                        boolean passwordEmpty = allowEmptyPassword;
                                        SettingItem mode = null;
                                        SettingItem station = null;
                                        // wifi_mode is needed for the final switch, so
                                        // wifi_station is looked up only when it exists. A null
                                        // station leads to report -100.
                                        if (ssid != null && password != null) {
                                            mode = camera.deviceInfo.settings.get("wifi_mode");
                                            if (mode != null) {
                                                station = camera.deviceInfo.settings.get("wifi_station");
                                            }
                                        }
                                        if (station != null) {
                                            boolean okSsidRule = true;
                                            if (ssidCharset != null && !ssidCharset.isEmpty()) {
                                                for (String s : ssid.split("")) {
                                                    if (!ssidCharset.contains(s)) {
                                                        okSsidRule = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean okSsidLength;
                                            try {
                                                int ssidMinLengthInt = Integer.valueOf(ssidMinLength);
                                                int ssidMaxLengthInt = Integer.valueOf(ssidMaxLength);
                                                okSsidLength = ssid.length() >= ssidMinLengthInt && ssid.length() <= ssidMaxLengthInt;
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                okSsidLength = true;
                                            }
                                            boolean okPwdRule = true;
                                            if (passwordCharset != null && !passwordCharset.isEmpty()) {
                                                for (String s : password.split("")) {
                                                    if (!passwordCharset.contains(s)) {
                                                        okPwdRule = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean okPwdLength;
                                            try {
                                                int passwordMinLengthInt = Integer.valueOf(passwordMinLength);
                                                int passwordMaxLengthInt = Integer.valueOf(passwordMaxLength);
                                                okPwdLength = (passwordEmpty && password.length() == 0) || (password.length() >= passwordMinLengthInt && password.length() <= passwordMaxLengthInt);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                okPwdLength = true;
                                            }

                                            if (okSsidLength && okPwdLength && okSsidRule && okPwdRule) {
                                                // The credentials go first, so the camera has them
                                                // before it switches to station mode; the switch is
                                                // skipped if they were rejected.
                                                result = camera.setSetting(station, ssid + "|" + password, false, true);
                                                Logger.d("SettingDialog", "set " + station.type + ": " + ssid + "|*** ==> " + (result.success ? "success" : "fail"));
                                                if (result.success) {
                                                    result = camera.setSetting(mode, "station", false, true);
                                                    Logger.d("SettingDialog", "set " + mode.type + ": station ==> " + (result.success ? "success" : "fail"));
                                                }
                                            } else {
                                                // A synthetic failed result keeps the success
                                                // handling below from running.
                                                result = new CommandResult(false, -1);
                                                if (okSsidLength && okSsidRule) {
                                                    if (okPwdLength && okPwdRule) {
                                                        ErrorReporter.report(-100, 0);
                                                    } else {
                                                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                } else {
                                                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                }
                                            }
                                        } else {
                                            result = new CommandResult(false, -1);
                                            ErrorReporter.report(-100, 0);
                                        }
                                    } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                                        WifiConfiguration configuration = settingsManager.getApConfiguration();
                                        // Java binds && tighter than ||, so when the access point
                                        // cannot be turned off, or no configuration exists,
                                        // setWifiEnabled(true) is tried again on its own. A null
                                        // result skips the success handling below.
                                        if (configuration != null && settingsManager.setApEnabled(configuration, false) && settingsManager.setWifiEnabled(true) || settingsManager.setWifiEnabled(true)) {
                                            ConnectionFragment.requestReconnect(true);
                                            result = null;
                                        } else {
                                            result = new CommandResult(false, -1);
                                            ErrorReporter.report(-100, 0);
                                        }
                                    } else {
                                        if (connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                            WifiConfiguration configuration = settingsManager.getApConfiguration();
                                            // Wi-Fi off, then access point on. If either step
                                            // fails, the user is asked to open the hotspot
                                            // settings instead.
                                            if (configuration != null && settingsManager.setWifiEnabled(false) && settingsManager.setApEnabled(configuration, true)) {
                                                ConnectionFragment.requestReconnect(true);
                                            } else {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showHotspotSettingDialog(false);
                                                    }
                                                });
                                            }
                                        }
                                        result = null;
                                    }
                                } else {
                                    ErrorReporter.report(-100, 0);
                                    result = null;
                                }
                                // Decided before the success handling: a hotspot connection while
                                // the phone's Wi-Fi is still on means the phone still has to move
                                // to its hotspot.
                                boolean reTryHotSpot = connectTypeTag != null && connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && settingsManager.isWifiEnabled();

                                if (result != null && result.success) {
                                    // The camera's reply value tells how its Wi-Fi restarts.
                                    // reset_immediate and reset_after_disconnect drop the link
                                    // now. reset_after_camera_wifi_restart first sends
                                    // wifi_reconnect, drops the link only if that succeeds, and
                                    // its result replaces result.
                                    GpsPrefs.setRtmpEnable("on");
                                    if (result.value != null && (result.value.equals("reset_immediate") || result.value.equals("reset_after_disconnect"))) {
                                        camera.disconnectCamera(true);
                                    } else if (result.value != null && result.value.equals("reset_after_camera_wifi_restart")) {
                                        SettingItem reconnect = camera.deviceInfo.settings.get("wifi_reconnect");
                                        if (reconnect != null) {
                                            result = camera.setSetting(reconnect, "", false, true);
                                            Logger.d("SettingDialog", "set " + reconnect.type + " ==> " + (result.success ? "success" : "fail"));
                                            if (result.success) camera.disconnectCamera(true);
                                        }
                                    }
                                }

                                if (result != null && result.success) {
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                    // Success on the hotspot path with Wi-Fi still on chains to
                                    // the phone-side switch: the hotspot settings on API 23 and
                                    // above, the CHANGE_PHONE_WIFI_AP confirmation below.
                                    if (reTryHotSpot) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    showHotspotSettingDialog(false);
                                                } else {
                                                    new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI_AP", calendar)
                                                            .showDialog();
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            } else if (preference.type.equals("wifi")) {
                                // Camera Wi-Fi change, where hotSpotInfo is "ssid|password". The
                                // second split uses limit -1, so "Cam|" yields an empty password
                                // instead of an out-of-range index.
                                CommandResult result = camera.setSetting(preference, hotSpotInfo, false, true);
                                if (result.success) {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    final String newSsid = hotSpotInfo.split("\\|")[0];
                                    String newPassword = hotSpotInfo.split("\\|", -1)[1];
                                    boolean isReconnect;
                                    // Whether the phone must reconnect depends on the reply.
                                    // reset_immediate and reset_after_disconnect do.
                                    // reset_after_camera_wifi_restart does when a wifi_reconnect
                                    // item accepts the command, and a failed wifi_reconnect
                                    // dismisses the progress and ends without a report.
                                    if (result.value != null && (result.value.equals("reset_immediate") || result.value.equals("reset_after_disconnect"))) {
                                        isReconnect = true;
                                    } else if (result.value != null && result.value.equals("reset_after_camera_wifi_restart")) {
                                        SettingItem reconnect = camera.deviceInfo.settings.get("wifi_reconnect");
                                        if (reconnect != null) {
                                            result = camera.setSetting(reconnect, "", false, true);
                                            if (!result.success) {
                                                ProgressHelper.dismiss();
                                                return;
                                            }
                                            isReconnect = true;
                                        } else {
                                            isReconnect = false;
                                        }
                                    } else {
                                        isReconnect = false;
                                    }

                                    if (!isReconnect) {
                                        // Without a reconnect, the new network is added only if
                                        // the phone's current SSID is not in its saved list,
                                        // compared in the quoted form the platform uses, e.g.
                                        // "\"Cam\"". Report 3, 2 or 1 then follows the reply
                                        // value.
                                        String connectInfo = settingsManager.getCurrentSsid();
                                        Iterator<WifiConfiguration> iterator = settingsManager.getConfiguredNetworks().iterator();
                                        boolean found = false;
                                        while (iterator.hasNext()) {
                                            WifiConfiguration v = iterator.next();
                                            if (connectInfo != null && v.SSID.equals("\"" + connectInfo + "\"")) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            settingsManager.addNetwork(newSsid, newPassword, 1);
                                        }
                                        if (result.value != null && result.value.equals("reset_after_camera_wifi_restart")) {
                                            ErrorReporter.report(3, 0);
                                        } else if (result.value != null && result.value.equals("reset_after_camera_restart")) {
                                            ErrorReporter.report(2, 0);
                                        } else {
                                            ErrorReporter.report(1, 0);
                                        }
                                        FragmentNavigator.notifySettingChanged(preference);
                                    } else {
                                        // Reconnect: the camera link is dropped and, except on
                                        // SQ_DVR or AUTO_FORMAT builds, the new network is added.
                                        // addNetwork returning -1 leads to a prompt that opens the
                                        // system Wi-Fi settings; otherwise the handler's cached
                                        // SSID is updated and saved before the phone connects to
                                        // it.
                                        ErrorReporter.report(1, 0);
                                        camera.disconnectCamera(true);
                                        if (!AppConfig.SQ_DVR && !AppConfig.AUTO_FORMAT) {
                                            Runnable runnable;
                                            if (settingsManager.addNetwork(newSsid, newPassword, 1) != -1) {
                                                RemoteCameraHandler handler = (RemoteCameraHandler) camera;
                                                handler.ssid = newSsid;
                                                handler.ssid = newSsid;
                                                handler.saveToCache();
                                                runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CameraConnector.connectSsid(activity, newSsid);
                                                    }
                                                };
                                            } else {
                                                runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MessageDialog dialog = new MessageDialog(activity);
                                                        dialog.setTitle(activity.getString(StringRes.fn_title_camera_wifi));
                                                        dialog.setMessage(activity.getString(StringRes.fn_msg_ask_to_setting_connect));
                                                        dialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                                                            @Override
                                                            public void onClick(MessageDialog dialog, int which) {
                                                                activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                                                            }
                                                        }, true);
                                                        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), null, true);
                                                        dialog.show();
                                                    }
                                                };
                                            }
                                            MultiCamApplication.runOnMainThread(runnable);
                                        }
                                    }
                                    // SQ_DVR and AUTO_FORMAT builds show a warning dialog after
                                    // every successful Wi-Fi change, whether or not the phone
                                    // reconnects.
                                    if (AppConfig.SQ_DVR || AppConfig.AUTO_FORMAT) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageDialog dialog = new MessageDialog(activity);
                                                dialog.setTitle(activity.getString(StringRes.title_warning));
                                                dialog.setMessage(activity.getString(StringRes.msg_wifi_reset_immediate));
                                                dialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                                                    @Override
                                                    public void onClick(MessageDialog dialog, int which) {

                                                    }
                                                }, true);
                                                dialog.show();
                                            }
                                        });
                                    }
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                }
                            } else if (preference.type.equals("wifi_mode")) {
                                // Below API 23, phone-hotspot builds that choose "station" skip
                                // the connect-type choice and continue as a hotspot connection in
                                // this same pass.
                                if ((AppConfig.PHONE_HOTSPOT || AppConfig.PHONE_HOTSPOT_ALT) && Build.VERSION.SDK_INT < 23 && connectTypeTag == null && hotSpotInfo.equals("station")) {
                                    ProgressHelper.dismiss();
                                    initConnectLimits();
                                    connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                }
                                CommandResult result;
                                // A null tag is the first step. "ap" is sent straight away and
                                // tagged TAG_WIFI_MODE_AP_MODE for the follow-up below. "station"
                                // opens the connect-type choice, or the hotspot form directly on
                                // phone-hotspot builds at API 23 and above.
                                if (connectTypeTag == null) {
                                    if (hotSpotInfo == null) {
                                        result = new CommandResult(false, -1);
                                        ErrorReporter.report(-100, 0);
                                    } else if (hotSpotInfo.equals("ap")) {
                                        connectTypeTag = "TAG_WIFI_MODE_AP_MODE";
                                        result = camera.setSetting(preference, hotSpotInfo, false, true);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> " + (result.success ? "success" : "fail"));
                                    } else if (hotSpotInfo.equals("station")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                (((!AppConfig.PHONE_HOTSPOT && !AppConfig.PHONE_HOTSPOT_ALT) || Build.VERSION.SDK_INT < 23) ? new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar)
                                                        : new SettingDialog(activity, preference, camera, hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar)).showDialog();
                                            }
                                        });
                                        return;
                                    } else {
                                        result = null;
                                    }
                                } else if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                    // The Wi-Fi row leads to the station credential form, carrying
                                    // the limits loaded when the choice dialog was built.
                                    MultiCamApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressHelper.dismiss();
                                            new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_MODE_WIFI_CONNECT_SET", calendar)
                                                    .showDialog();
                                        }
                                    });
                                    return;
                                } else if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                    MultiCamApplication.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressHelper.dismiss();
                                            new SettingDialog(activity, preference, camera,
                                                    hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar)
                                                    .showDialog();
                                        }
                                    });
                                    return;
                                } else if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                    if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                        ProgressHelper.dismiss();
                                        initConnectLimits();
                                        connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                    }
                                    if (connectTypeTag.equals("TAG_WIFI_MODE_WIFI_CONNECT_SET")) {
                                        ssid = ssidEdit.getText().toString();
                                        password = passwordEdit.getText().toString();
                                        if (rememberWifiCheck.isChecked()) {
                                            GpsPrefs.putString2("wifi_ssid", ssidEdit.getText().toString());
                                            GpsPrefs.putString2("wifi_pwd", passwordEdit.getText().toString());
                                        }
                                    } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            String[] infoList = hotSpotInfo.split("\\|", -1);
                                            ssid = infoList.length == 2 ? infoList[0] : null;
                                            password = infoList.length == 2 ? infoList[1] : null;
                                            if (ssid != null && password != null) {
                                                GpsPrefs.putString2("hot_spot_ssid", ssid);
                                                GpsPrefs.putString2("hot_spot_password", password);
                                                // On API 23 and above, hotSpotInfo held the hotspot
                                                // form text. It is reset to "station" because
                                                // hotSpotInfo is what the wifi_mode item receives
                                                // below.
                                                hotSpotInfo = "station";
                                            }
                                        } else {
                                            // Below API 23, hotSpotInfo still holds the mode
                                            // chosen in the first step, so it needs no reset.
                                            WifiConfiguration apconfig = settingsManager.getApConfiguration();
                                            if (apconfig != null) {
                                                ssid = apconfig.SSID;
                                                password = apconfig.preSharedKey;
                                            }
                                        }
                                    }
                                    boolean passwordEmpty = allowEmptyPassword;
                                    SettingItem station = null;
                                    if (ssid != null && password != null) {
                                        station = camera.deviceInfo.settings.get("wifi_station");
                                    }
                                    if (station != null) {
                                        boolean okSsidRule = true;
                                        if (ssidCharset != null && !ssidCharset.isEmpty()) {
                                            for (String s : ssid.split("")) {
                                                if (!ssidCharset.contains(s)) {
                                                    okSsidRule = false;
                                                    break;
                                                }
                                            }
                                        }
                                        boolean okSsidLength;
                                        try {
                                            int ssidMinLengthInt = Integer.valueOf(ssidMinLength);
                                            int ssidMaxLengthInt = Integer.valueOf(ssidMaxLength);
                                            okSsidLength = ssid.length() >= ssidMinLengthInt && ssid.length() <= ssidMaxLengthInt;
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            okSsidLength = true;
                                        }
                                        boolean okPwdRule = true;
                                        if (passwordCharset != null && !passwordCharset.isEmpty()) {
                                            for (String s : password.split("")) {
                                                if (!passwordCharset.contains(s)) {
                                                    okPwdRule = false;
                                                    break;
                                                }
                                            }
                                        }
                                        boolean okPwdLength;
                                        try {
                                            int passwordMinLengthInt = Integer.valueOf(passwordMinLength);
                                            int passwordMaxLengthInt = Integer.valueOf(passwordMaxLength);
                                            okPwdLength = (passwordEmpty && password.length() == 0) || (password.length() >= passwordMinLengthInt && password.length() <= passwordMaxLengthInt);
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                            okPwdLength = true;
                                        }

                                        if (okSsidLength && okPwdLength && okSsidRule && okPwdRule) {
                                            result = camera.setSetting(station, ssid + "|" + password, false, true);
                                            Logger.d("SettingDialog", "set " + station.type + ": " + ssid + "|*** ==> " + (result.success ? "success" : "fail"));
                                            if (result.success) {
                                                result = camera.setSetting(preference, hotSpotInfo, false, true);
                                                Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> " + (result.success ? "success" : "fail"));
                                            }
                                        } else {
                                            result = new CommandResult(false, -1);
                                            if (okSsidLength && okSsidRule) {
                                                if (okPwdLength && okPwdRule) {
                                                    ErrorReporter.report(-100, 0);
                                                } else {
                                                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                }
                                            } else {
                                                MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                            }
                                        }
                                    } else {
                                        result = new CommandResult(false, -1);
                                        ErrorReporter.report(-100, 0);
                                    }
                                } else {
                                    // Switching the phone back to Wi-Fi: access point off and
                                    // Wi-Fi on, then reconnect after 1000 ms. Failing that, Wi-Fi
                                    // is turned on alone with the same delay. If even that fails,
                                    // the user is sent to the Wi-Fi settings.
                                    if (connectTypeTag.equals("CHANGE_PHONE_WIFI")) {
                                        WifiConfiguration configuration = settingsManager.getApConfiguration();
                                        if (configuration != null && settingsManager.setApEnabled(configuration, false) && settingsManager.setWifiEnabled(true)) {
                                            MultiCamApplication.postToMainThreadDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ConnectionFragment.requestReconnect(true);
                                                }
                                            }, 1000L);
                                        } else if (!settingsManager.setWifiEnabled(true)) {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showWifiSettingDialog(false);
                                                }
                                            });
                                        } else {
                                            MultiCamApplication.postToMainThreadDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ConnectionFragment.requestReconnect(true);
                                                }
                                            }, 1000L);
                                        }
                                    } else if (connectTypeTag.equals("CHANGE_PHONE_WIFI_AP")) {
                                        // From API 23 the phone hotspot is reached only through
                                        // the settings screen. Below that it is toggled directly,
                                        // with the settings screen as the fallback.
                                        if (Build.VERSION.SDK_INT >= 23) {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    showHotspotSettingDialog(true);
                                                }
                                            });
                                        } else {
                                            WifiConfiguration configuration = settingsManager.getApConfiguration();
                                            if (configuration != null && settingsManager.setWifiEnabled(false) && settingsManager.setApEnabled(configuration, true)) {
                                                ConnectionFragment.requestReconnect(true);
                                            } else {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showHotspotSettingDialog(true);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    result = null;
                                }
                                // Checked against the phone state after the commands. A camera
                                // moved to AP mode while the phone's access point is on needs a
                                // switch back to Wi-Fi; a hotspot connection while Wi-Fi is on
                                // needs a switch to the hotspot.
                                boolean reTryWifi = connectTypeTag != null && connectTypeTag.equals("TAG_WIFI_MODE_AP_MODE") && settingsManager.isApEnabled();
                                boolean reTryHotSpot = connectTypeTag != null && connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") && settingsManager.isWifiEnabled();

                                if (result != null && result.success) {
                                    if (result.value != null && (result.value.equals("reset_immediate") || result.value.equals("reset_after_disconnect"))) {
                                        camera.disconnectCamera(true);
                                    } else if (result.value != null && result.value.equals("reset_after_camera_wifi_restart")) {
                                        SettingItem reconnect = camera.deviceInfo.settings.get("wifi_reconnect");
                                        if (reconnect != null) {
                                            result = camera.setSetting(reconnect, "", false, true);
                                            Logger.d("SettingDialog", "set " + reconnect.type + " ==> " + (result.success ? "success" : "fail"));
                                            if (result.success) camera.disconnectCamera(true);
                                        }
                                    }
                                }

                                if (result != null && result.success) {
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                    // Non-hotspot builds ask first with the CHANGE_PHONE_WIFI_AP
                                    // step. Hotspot builds below API 23 turn Wi-Fi off and the AP
                                    // on, then connect the camera after 1000 ms; otherwise, or if
                                    // that toggle fails, they show the hotspot settings dialog.
                                    if (reTryHotSpot) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                if (!AppConfig.PHONE_HOTSPOT && !AppConfig.PHONE_HOTSPOT_ALT) {
                                                    new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI_AP", calendar)
                                                            .showDialog();
                                                } else {
                                                    if (Build.VERSION.SDK_INT < 23) {
                                                        WifiConfiguration configuration = settingsManager.getApConfiguration();
                                                        if (configuration != null && settingsManager.setWifiEnabled(false) && settingsManager.setApEnabled(configuration, true)) {
                                                            MultiCamApplication.postToMainThreadDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    CameraConnector.connectCamera(activity, camera);
                                                                }
                                                            }, 1000L);
                                                            return;
                                                        }
                                                    }
                                                    showHotspotSettingDialog(true);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                    // The reverse switch. Non-hotspot builds ask with
                                    // CHANGE_PHONE_WIFI. Hotspot builds turn the AP off and Wi-Fi
                                    // on and connect the camera after 1000 ms, falling back to the
                                    // Wi-Fi settings screen when Wi-Fi cannot be enabled.
                                    if (reTryWifi) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                if (!AppConfig.PHONE_HOTSPOT && !AppConfig.PHONE_HOTSPOT_ALT) {
                                                    new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "CHANGE_PHONE_WIFI", calendar)
                                                            .showDialog();
                                                } else {
                                                    WifiConfiguration configuration = settingsManager.getApConfiguration();
                                                    Runnable connect;
                                                    if (configuration != null && settingsManager.setApEnabled(configuration, false) && settingsManager.setWifiEnabled(true)) {
                                                        connect = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                CameraConnector.connectCamera(activity, camera);
                                                            }
                                                        };
                                                    } else {
                                                        if (!settingsManager.setWifiEnabled(true)) {
                                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showWifiSettingDialog(true);
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        connect = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                CameraConnector.connectCamera(activity, camera);
                                                            }
                                                        };
                                                    }
                                                    MultiCamApplication.postToMainThreadDelayed(connect, 1000L);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            } else if (preference.type.equals("p2p_enable")) {
                                // p2p_enable flow: choosing "on" leads to the connect-type choice,
                                // then the Wi-Fi or hotspot form, then the P2P password step, then
                                // the camera commands, and finally the phone-side network dialogs.
                                // "off" is sent directly.
                                CommandResult result;
                                if (connectTypeTag != null) {
                                    if (connectTypeTag.equals("TAG_WIFI_CONNECT_TYPE")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, "TAG_WIFI_CONNECT_SET", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    } else if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_DIALOG")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_WIFI_MODE_HOT_SPOT_SET", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    } else if (connectTypeTag.equals("TAG_WIFI_CONNECT_SET") || connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE") || connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                        if (connectTypeTag.equals("TAG_WIFI_MODE_HOT_SPOT_SET")) {
                                            ProgressHelper.dismiss();
                                            initConnectLimits();
                                            connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
                                        }
                                        // The stored P2P password and the current tag are captured
                                        // for the next step; the tag becomes that step's
                                        // parentTag, and so its tempTag.
                                        final String lastP2PPassword = GpsPrefs.getStringPref("p2p_password", null);
                                        final String lastConnectType = connectTypeTag;
                                        if (connectTypeTag.equals("TAG_WIFI_CONNECT_SET")) {
                                            ssid = ssidEdit.getText().toString();
                                            password = passwordEdit.getText().toString();
                                            if (rememberWifiCheck.isChecked()) {
                                                GpsPrefs.putString2("wifi_ssid", ssid);
                                                GpsPrefs.putString2("wifi_pwd", password);
                                            }
                                        } else if (connectTypeTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                String[] infoList = hotSpotInfo.split("\\|", -1);
                                                ssid = infoList.length == 2 ? infoList[0] : null;
                                                password = infoList.length == 2 ? infoList[1] : null;
                                                if (ssid != null && password != null) {
                                                    GpsPrefs.putString2("hot_spot_ssid", ssid);
                                                    GpsPrefs.putString2("hot_spot_password", password);
                                                }
                                                // On API 23 and above, hotSpotInfo carried the form
                                                // text. It becomes "on", the value p2p_enable
                                                // receives later.
                                                hotSpotInfo = "on";
                                            } else {
                                                WifiConfiguration apconfig = settingsManager.getApConfiguration();
                                                if (apconfig != null) {
                                                    ssid = apconfig.SSID;
                                                    password = apconfig.preSharedKey;
                                                }
                                            }
                                        }
                                        // With a stored P2P password, the user confirms reusing
                                        // it, and the negative button of that step opens the
                                        // password form instead. Without one, the password form
                                        // opens directly.
                                        if (lastP2PPassword != null) {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressHelper.dismiss();
                                                    new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, lastConnectType, lastP2PPassword, "TAG_P2P_PASSWORD_CHECK", calendar)
                                                            .showDialog();
                                                }
                                            });
                                            return;
                                        } else {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressHelper.dismiss();
                                                    new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, lastConnectType, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar)
                                                            .showDialog();
                                                }
                                            });
                                            return;
                                        }
                                    } else if (connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD") || connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                                        if (connectTypeTag.equals("TAG_P2P_WIFI_CONNECT_PASSWORD")) {
                                            // The confirm step already received the stored
                                            // password through the constructor, so only the form
                                            // step reads hintEdit.
                                            p2pPassword = hintEdit.getText().toString();
                                        }
                                        boolean passwordEmpty = allowEmptyPassword;
                                        SettingItem station = null;
                                        SettingItem pwd = null;
                                        // All three credentials plus the wifi_station and
                                        // p2p_password items are required; if any is missing, -100
                                        // is reported.
                                        if (ssid != null && password != null && p2pPassword != null) {
                                            station = camera.deviceInfo.settings.get("wifi_station");
                                            if (station != null) {
                                                pwd = camera.deviceInfo.settings.get("p2p_password");
                                            }
                                        }
                                        if (pwd != null) {
                                            boolean okSsidRule = true;
                                            if (ssidCharset != null && !ssidCharset.isEmpty()) {
                                                for (String s : ssid.split("")) {
                                                    if (!ssidCharset.contains(s)) {
                                                        okSsidRule = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean okSsidLength;
                                            try {
                                                int ssidMinLengthInt = Integer.valueOf(ssidMinLength);
                                                int ssidMaxLengthInt = Integer.valueOf(ssidMaxLength);
                                                okSsidLength = ssid.length() >= ssidMinLengthInt && ssid.length() <= ssidMaxLengthInt;
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                okSsidLength = true;
                                            }
                                            boolean okPwdRule = true;
                                            if (passwordCharset != null && !passwordCharset.isEmpty()) {
                                                for (String s : password.split("")) {
                                                    if (!passwordCharset.contains(s)) {
                                                        okPwdRule = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            boolean okPwdLength;
                                            try {
                                                int passwordMinLengthInt = Integer.valueOf(passwordMinLength);
                                                int passwordMaxLengthInt = Integer.valueOf(passwordMaxLength);
                                                okPwdLength = (passwordEmpty && password.length() == 0) || (password.length() >= passwordMinLengthInt && password.length() <= passwordMaxLengthInt);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                okPwdLength = true;
                                            }

                                            if (okSsidLength && okPwdLength && okSsidRule && okPwdRule) {
                                                String deviceId;
                                                String uid;
                                                String wifiSsid;
                                                String domainModel;
                                                SettingItem uidItem = null;
                                                SettingItem domainitemGlobal = null;
                                                SettingItem domainitemChina = null;
                                                SettingItem region = null;
                                                // The UID, domains and region are read only for a
                                                // RemoteCameraHandler, whose MAC and SSID also
                                                // identify the device in the saved P2P info.
                                                if (camera instanceof RemoteCameraHandler) {
                                                    uidItem = camera.deviceInfo.settings.get("p2p_uid");
                                                    domainitemGlobal = camera.deviceInfo.settings.get("p2p_domain_otus");
                                                    domainitemChina = camera.deviceInfo.settings.get("p2p_domain_otus_china");
                                                    region = camera.deviceInfo.settings.get("device_location");
                                                }
                                                if (uidItem != null && (domainitemGlobal != null || domainitemChina != null)) {
                                                    deviceId = ((RemoteCameraHandler) camera).mac;
                                                    uid = uidItem.status;
                                                    wifiSsid = ((RemoteCameraHandler) camera).ssid;
                                                    // The region decides which domain is tried first
                                                    if ((region == null || region.status.equals("global")) && domainitemGlobal != null) {
                                                        // The preferred domain comes first, and each domain
                                                        // is followed by ';'. With both domains and region
                                                        // global, the result is "G;C;", and split(";") drops
                                                        // the trailing empty piece, giving ["G", "C"].
                                                        domainModel = domainitemGlobal.status + ";" + (domainitemChina != null ? domainitemChina.status + ";" : "");
                                                    } else if ((region == null || region.status.equals("china")) && domainitemChina != null) {
                                                        domainModel = domainitemChina.status + ";" + (domainitemGlobal != null ? domainitemGlobal.status + ";" : "");
                                                    } else {
                                                        domainModel = null;
                                                    }
                                                } else {
                                                    uid = null;
                                                    domainModel = null;
                                                    deviceId = null;
                                                    wifiSsid = null;
                                                }
                                                // Three commands, each only after the previous one
                                                // succeeded: the station credentials, the P2P
                                                // password, then the p2p_enable value.
                                                CommandResult stationResult = camera.setSetting(station, ssid + "|" + password, false, true);
                                                Logger.d("SettingDialog", "set " + station.type + ": " + ssid + "|*** ==> " + (stationResult.success ? "success" : "fail"));
                                                if (stationResult.success) {
                                                    stationResult = camera.setSetting(pwd, p2pPassword, false, true);
                                                    Logger.d("SettingDialog", "set " + pwd.type + ": *** ==> " + (stationResult.success ? "success" : "fail"));
                                                }
                                                if (stationResult.success) {
                                                    stationResult = camera.setSetting(preference, hotSpotInfo, false, true);
                                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> " + (stationResult.success ? "success" : "fail"));
                                                    if (stationResult.success) {
                                                        // The password is saved once the camera accepted
                                                        // everything. P2P info is saved and refreshed only
                                                        // when all identifiers and a domain list exist.
                                                        GpsPrefs.putString2("p2p_password", p2pPassword);
                                                        if (deviceId != null && uid != null && wifiSsid != null && p2pPassword != null && domainModel != null) {
                                                            String[] domains = domainModel.split(";");
                                                            int count = 0;
                                                            for (String d : domains) {
                                                                // Only the first domain in the list is flagged true;
                                                                // the rest are stored as false.
                                                                GpsPrefs.putBoolean2(d, count == 0);
                                                                count++;
                                                            }
                                                            GpsPrefs.saveP2pInfo(deviceId, uid, p2pPassword, wifiSsid, domainModel);
                                                            MainActivity.instance.refreshP2p();
                                                        }
                                                    }
                                                }
                                                result = stationResult;
                                            } else {
                                                result = new CommandResult(false, -1);
                                                if (okSsidLength && okSsidRule) {
                                                    if (okPwdLength && okPwdRule) {
                                                        ErrorReporter.report(-100, 0);
                                                    } else {
                                                        MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_password_error).replace("${LIMIT_LENGTH}", passwordMinLength + "-" + passwordMaxLength), Toast.LENGTH_SHORT);
                                                    }
                                                } else {
                                                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_wifi_station_ssid_error).replace("${LIMIT_LENGTH}", ssidMinLength + "-" + ssidMaxLength), Toast.LENGTH_SHORT);
                                                }
                                            }
                                        } else {
                                            result = new CommandResult(false, -1);
                                            ErrorReporter.report(-100, 0);
                                        }

                                    } else if (connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING") || connectTypeTag.equals("TAG_ALL_CLOSE")) {

                                        // After P2P is switched, the phone network is switched
                                        // too: TAG_ALL_HOTSPOT_SETTING moves to the access point
                                        // and TAG_ALL_CLOSE back to Wi-Fi. Each path ends in the
                                        // P2P_MODE_ENABLE or P2P_MODE_DISABLE message.
                                        final WifiConfiguration configuration = settingsManager.getApConfiguration();
                                        result = null;
                                        if (connectTypeTag.equals("TAG_ALL_HOTSPOT_SETTING")) {
                                            // Below API 23 the phone's Wi-Fi and AP are toggled
                                            // directly, skipping steps already in place. From 23
                                            // on, the user is sent to the tethering screen before
                                            // the enable message shows.
                                            if (Build.VERSION.SDK_INT < 23) {
                                                if (configuration != null && (!settingsManager.isWifiEnabled() || settingsManager.setWifiEnabled(false)) && (settingsManager.isApEnabled() || settingsManager.setApEnabled(configuration, true))) {
                                                    MultiCamApplication.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ProgressHelper.dismiss();
                                                            new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tempTag, p2pPassword, "P2P_MODE_ENABLE", calendar)
                                                                    .showDialog();
                                                        }
                                                    });
                                                    return;
                                                }
                                                result = new CommandResult(false, -1);
                                                ErrorReporter.report(-100, 0);
                                            } else {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressHelper.dismiss();
                                                        MessageDialog dialog = new MessageDialog(activity);
                                                        dialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
                                                        dialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
                                                        dialog.setNeutralButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                                                            @Override
                                                            public void onClick(MessageDialog dialog, int which) {
                                                                openSystemSettings(0, false, null);
                                                                new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tempTag, p2pPassword, "P2P_MODE_ENABLE", calendar)
                                                                        .showDialog();
                                                            }
                                                        }, true);
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        } else if (connectTypeTag.equals("TAG_ALL_CLOSE")) {
                                            // Access point off and Wi-Fi on. Otherwise Wi-Fi is
                                            // turned on alone and the message follows after 1000
                                            // ms. If even that fails, the Wi-Fi settings open for
                                            // a result, with this camera as the device to
                                            // reconnect.
                                            if (configuration != null && (!settingsManager.isApEnabled() || settingsManager.setApEnabled(configuration, false)) && (settingsManager.isWifiEnabled() || settingsManager.setWifiEnabled(true))) {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressHelper.dismiss();
                                                        new SettingDialog(activity, preference, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar)
                                                                .showDialog();
                                                    }
                                                });
                                                return;
                                            }
                                            if (settingsManager.setWifiEnabled(true)) {
                                                MultiCamApplication.postToMainThreadDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressHelper.dismiss();
                                                        new SettingDialog(activity, preference, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar)
                                                                .showDialog();
                                                    }
                                                }, 1000L);
                                            } else {
                                                MultiCamApplication.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressHelper.dismiss();
                                                        MessageDialog dialog = new MessageDialog(activity);
                                                        dialog.setTitle(activity.getString(StringRes.fn_title_open_wifi_page));
                                                        dialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
                                                        dialog.setNeutralButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                                                            @Override
                                                            public void onClick(MessageDialog dialog, int which) {
                                                                openSystemSettings(2, true, camera);
                                                                new SettingDialog(activity, preference, camera, hotSpotInfo, "P2P_MODE_DISABLE", calendar)
                                                                        .showDialog();
                                                            }
                                                        }, true);
                                                        dialog.show();
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        result = null;
                                    }
                                } else {
                                    // A null tag is the first step. A value equal to the current
                                    // status reports -105, "on" opens the connect-type choice, and
                                    // "off" is sent straight away.
                                    String settingValue = preference.options.get(selectedIndex);
                                    hotSpotInfo = settingValue;
                                    if (settingValue == null) {
                                        result = new CommandResult(false, -1);
                                        ErrorReporter.report(-100, 0);
                                    } else if (hotSpotInfo.equals(preference.status)) {
                                        result = new CommandResult(false, -1);
                                        ErrorReporter.report(-105, 0);
                                    } else if (hotSpotInfo.equals("on")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera,
                                                        hotSpotInfo, "TAG_CHOOSE_CONNECT_TYPE", calendar)
                                                        .showDialog();
                                            }
                                        });
                                        return;
                                    } else if (hotSpotInfo.equals("off")) {
                                        result = camera.setSetting(preference, hotSpotInfo, false, true);
                                        Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> " + (result.success ? "success" : "fail"));
                                    } else {
                                        result = null;
                                    }
                                }
                                // Same reply-value handling as the other Wi-Fi branches.
                                if (result != null && result.success) {
                                    if (result.value != null && (result.value.equals("reset_immediate") || result.value.equals("reset_after_disconnect"))) {
                                        camera.disconnectCamera(true);
                                    } else if (result.value != null && result.value.equals("reset_after_camera_wifi_restart")) {
                                        SettingItem reconnect = camera.deviceInfo.settings.get("wifi_reconnect");
                                        if (reconnect != null) {
                                            result = camera.setSetting(reconnect, "", false, true);
                                            Logger.d("SettingDialog", "set " + reconnect.type + " ==> " + (result.success ? "success" : "fail"));
                                            if (result.success) camera.disconnectCamera(true);
                                        }
                                    }
                                }

                                if (result != null && result.success) {
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                    // On success, "on" continues according to tempTag: the Wi-Fi
                                    // path shows P2P_MODE_ENABLE and the hotspot path
                                    // TAG_ALL_HOTSPOT_SETTING. Other values go to TAG_ALL_CLOSE.
                                    // The return skips the final dismiss because each runnable
                                    // dismisses.
                                    if (hotSpotInfo.equals("on")) {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                SettingDialog settingDialog;
                                                if (tempTag.equals("TAG_WIFI_CONNECT_SET")) {
                                                    settingDialog = new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tempTag, p2pPassword, "P2P_MODE_ENABLE", calendar);
                                                } else if (tempTag.equals("TAG_HOT_SPOT_CONNECT_TYPE")) {
                                                    settingDialog = new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tempTag, p2pPassword, "TAG_ALL_HOTSPOT_SETTING", calendar);
                                                } else {
                                                    return;
                                                }
                                                settingDialog.showDialog();
                                            }
                                        });
                                    } else {
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                new SettingDialog(activity, preference, camera, hotSpotInfo, "TAG_ALL_CLOSE", null)
                                                        .showDialog();
                                            }
                                        });
                                    }
                                    return;
                                }
                            } else if (preference.type.equals("app_live_mirror")) {
                                // Mirroring is applied to the live view and stored locally;
                                // nothing is sent to the camera. A value equal to the current
                                // status reports -105.
                                if (connectTypeTag == null) {
                                    hotSpotInfo = preference.options.get(selectedIndex);
                                    if (hotSpotInfo.equals(preference.status)) {
                                        // Selected same with current
                                        new CommandResult(false, -1);
                                        ErrorReporter.report(-105, 0);
                                    } else {
                                        RemoteCameraView cv = (RemoteCameraView) camera.getLiveView();
                                        if (hotSpotInfo.equals("on")) {
                                            cv.setMirror(true);
                                        } else if (hotSpotInfo.equals("off")) {
                                            cv.setMirror(false);
                                        }

                                        preference.setStatus(hotSpotInfo);
                                        GpsPrefs.putString2("live_stream_mirror", hotSpotInfo);
                                        MultiCamApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressHelper.dismiss();
                                                ErrorReporter.report(1, 0);
                                                FragmentNavigator.notifySettingChanged(preference);
                                            }
                                        });
                                    }
                                }
                            } else if (preference.type.equals("vr_fisheyes")) {
                                // With a camera, the VR choice is applied to the live view and
                                // also stored; success needs both.
                                RemoteCameraView cv = (RemoteCameraView) camera.getLiveView();
                                final boolean result = setVrFisheyes(cv, Integer.parseInt(hotSpotInfo));
                                if (hotSpotInfo != null && GpsPrefs.putInt2("vr_fisheyes_mode", Integer.parseInt(hotSpotInfo)) && result) {
                                    preference.setStatus(hotSpotInfo);
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                    ErrorReporter.report(-100, 0);
                                }
                            } else if (preference.type.equals("vr_direction")) {
                                RemoteCameraView cv = (RemoteCameraView) camera.getLiveView();
                                // setVrDirection reads its lens and stored values itself;
                                // displayType picks the bottom, upper or front placement.
                                final boolean result = setVrDirection(camera, Integer.parseInt(hotSpotInfo));
                                if (hotSpotInfo != null && GpsPrefs.putInt2("vr_direction", Integer.parseInt(hotSpotInfo)) && result) {
                                    preference.setStatus(hotSpotInfo);
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                    ErrorReporter.report(-100, 0);
                                }
                            } else if (preference.type.equals("vr_glass")) {
                                final boolean result = ((RemoteCameraView) camera.getLiveView()).applyVrSettings(Integer.parseInt(hotSpotInfo));
                                if (hotSpotInfo != null && GpsPrefs.putInt2("vr_settings", Integer.parseInt(hotSpotInfo)) && result) {
                                    preference.setStatus(hotSpotInfo);
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                    ErrorReporter.report(-100, 0);
                                }
                            } else if (preference.type.equals("vr_control")) {
                                final boolean result = ((RemoteCameraView) camera.getLiveView()).setVrControl(Integer.parseInt(hotSpotInfo));
                                if (hotSpotInfo != null && GpsPrefs.putInt2("vr_control", Integer.parseInt(hotSpotInfo)) && result) {
                                    preference.setStatus(hotSpotInfo);
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    ErrorReporter.report(1, 0);
                                    FragmentNavigator.notifySettingChanged(preference);
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                    ErrorReporter.report(-100, 0);
                                }
                            } else if (preference.type.equals("video_timelapse")) {
                                // Timer settings go to the camera's setCaptureMode instead
                                // of the camera's setSetting.
                                camera.setCaptureMode(CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE, hotSpotInfo, true);
                            } else if (preference.type.equals("photo_timelapse")) {
                                // Photo timelapse and self-timer go through setCaptureMode in the
                                // same way.
                                camera.setCaptureMode(CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE, hotSpotInfo, true);
                            } else if (preference.type.equals("photo_selftimer")) {
                                camera.setCaptureMode(CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER, hotSpotInfo, true);
                            } else if (preference.type.equals("pip_style") && AppConfig.PIP_SUPPORTED) {
                                // pip_style uses the flag pair (true, false), unlike the other
                                // commands; a refusal shows the rear-lens toast.
                                CommandResult result2 = camera.setSetting(preference, hotSpotInfo, true, false);
                                if (result2.success) {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    FragmentNavigator.notifySettingChanged(preference);
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_rear_lens_not_support), Toast.LENGTH_SHORT);
                                }
                            } else {
                                // On format-free cameras, a changed resolution or frame rate needs
                                // a format confirmation. The first pass opens
                                // TAG_VIDEO_RESOLUTION_WITH_FORMAT, whose message asks about
                                // formatting, and the second pass sends the value.
                                if (preference.type.equals("video_resolution") || preference.type.equals("back_video_resolution")
                                        || preference.type.equals("video_fps")) {
                                    SettingItem formatFree = camera.deviceInfo.settings.get("format_free_enable");
                                    if (formatFree != null && formatFree.status.equals("on") && !Objects.equals(preference.status, hotSpotInfo)) {
                                        if (connectTypeTag == null) {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressHelper.dismiss();
                                                    SettingDialog sd = new SettingDialog(activity, preference, camera,
                                                            hotSpotInfo, "TAG_VIDEO_RESOLUTION_WITH_FORMAT", null);
                                                    // The DVR unlock request is carried into the
                                                    // confirmation step, so that step releases the lock.
                                                    if (dvrUnlockRequested)
                                                        sd.dvrUnlockRequested = true;
                                                    sd.showDialog();
                                                }
                                            });
                                        } else if (connectTypeTag.equals("TAG_VIDEO_RESOLUTION_WITH_FORMAT")) {
                                            CommandResult sr = camera.setSetting(preference, hotSpotInfo, true, true);
                                            if (AppConfig.SQ_DVR && camera.deviceInfo.settings.get("dvr_unlock") != null && dvrUnlockRequested) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        camera.setSetting(camera.deviceInfo.settings.get("dvr_unlock"), "", false, false);
                                                    }
                                                }).start();
                                            }
                                            if (AppConfig.SQ_DVR && dvrUnlockRequested) {
                                                FragmentNavigator.notifyEvent(200, null);
                                            }
                                            // On AUTO_FORMAT builds the card is formatted right
                                            // after the setting; on other builds this step counts
                                            // as done.
                                            boolean advance = AppConfig.AUTO_FORMAT ? camera.setSetting(camera.deviceInfo.settings.get("format"), null, true, true).success : true;
                                            if (sr.success && advance) {
                                                Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                                // After a format, the free-space items are refreshed
                                                // and announced together with the changed setting;
                                                // video_free and photo_free are refreshed only in
                                                // their matching mode.
                                                camera.clearLastFile();
                                                ArrayList<SettingItem> settings = new ArrayList<>();
                                                settings.add(preference);
                                                SettingItem cameraFree = camera.deviceInfo.settings.get("camera_free");
                                                if (cameraFree != null) {
                                                    camera.refreshSetting(cameraFree);
                                                    settings.add(cameraFree);
                                                }
                                                if (camera.isVideoMode()) {
                                                    SettingItem videoFree = camera.deviceInfo.settings.get("video_free");
                                                    if (videoFree != null) {
                                                        camera.refreshSetting(videoFree);
                                                        settings.add(videoFree);
                                                    }
                                                }
                                                if (camera.isPhotoMode()) {
                                                    SettingItem photoFree = camera.deviceInfo.settings.get("photo_free");
                                                    if (photoFree != null) {
                                                        camera.refreshSetting(photoFree);
                                                        settings.add(photoFree);
                                                    }
                                                }
                                                if (AppConfig.RECORD_FORMAT_DATE) {
                                                    GpsPrefs.putLong2("format_sd_date", System.currentTimeMillis());
                                                }
                                                if (settings.size() > 0) {
                                                    FragmentNavigator.notifySettingsChanged(settings.toArray(new SettingItem[settings.size()]));
                                                }
                                            } else {
                                                Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                            }
                                        }
                                        // Any other tag on this path just dismisses and returns
                                        // without sending.
                                        ProgressHelper.dismiss();
                                        return;
                                    }
                                }
                                // camera_reset on AUTO_FORMAT format-free cameras needs the format
                                // confirmation when the frame rate or the rear resolution differs
                                // from its default. The fps test joins the default status, a space
                                // and the fn_item_fps string, then compares that with video_fps's
                                // status.
                                if (preference.type.equals("camera_reset") && AppConfig.AUTO_FORMAT) {
                                    SettingItem formatFree = camera.deviceInfo.settings.get("format_free_enable");
                                    if (formatFree != null && formatFree.status.equals("on")
                                            && camera.deviceInfo.settings.get("video_fps_default") != null
                                            && (!(camera.deviceInfo.settings.get("video_fps_default").status + " "
                                            + MultiCamApplication.getContext().getString(StringRes.fn_item_fps)).equals(camera.deviceInfo.settings.get("video_fps").status)
                                            || camera.deviceInfo.settings.get("back_video_resolution") != null
                                            && !camera.deviceInfo.settings.get("back_video_resolution_default").status.equals(camera.deviceInfo.settings.get("back_video_resolution").status))) {
                                        if (connectTypeTag == null) {
                                            MultiCamApplication.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressHelper.dismiss();
                                                    SettingDialog sd = new SettingDialog(activity, preference, camera,
                                                            hotSpotInfo, "TAG_CAMERA_RESET_WITH_FORMAT", null);
                                                    if (dvrUnlockRequested)
                                                        sd.dvrUnlockRequested = true;
                                                    sd.showDialog();
                                                }
                                            });
                                        } else if (connectTypeTag.equals("TAG_CAMERA_RESET_WITH_FORMAT")) {
                                            CommandResult sr = camera.setSetting(preference, hotSpotInfo, true, true);
                                            if (AppConfig.SQ_DVR && camera.deviceInfo.settings.get("dvr_unlock") != null && dvrUnlockRequested) {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        camera.setSetting(camera.deviceInfo.settings.get("dvr_unlock"), "", false, false);
                                                    }
                                                }).start();
                                            }
                                            if (AppConfig.SQ_DVR && dvrUnlockRequested) {
                                                FragmentNavigator.notifyEvent(200, null);
                                            }
                                            boolean advance = AppConfig.AUTO_FORMAT ? camera.setSetting(camera.deviceInfo.settings.get("format"), null, true, true).success : true;
                                            if (sr.success && advance) {
                                                camera.clearLastFile();
                                                ArrayList<SettingItem> settings = new ArrayList<>();
                                                settings.add(preference);
                                                SettingItem cameraFree = camera.deviceInfo.settings.get("camera_free");
                                                if (cameraFree != null) {
                                                    camera.refreshSetting(cameraFree);
                                                    settings.add(cameraFree);
                                                }
                                                if (camera.isVideoMode()) {
                                                    SettingItem videoFree = camera.deviceInfo.settings.get("video_free");
                                                    if (videoFree != null) {
                                                        camera.refreshSetting(videoFree);
                                                        settings.add(videoFree);
                                                    }
                                                }
                                                if (camera.isPhotoMode()) {
                                                    SettingItem photoFree = camera.deviceInfo.settings.get("photo_free");
                                                    if (photoFree != null) {
                                                        camera.refreshSetting(photoFree);
                                                        settings.add(photoFree);
                                                    }
                                                }
                                                if (AppConfig.RECORD_FORMAT_DATE) {
                                                    GpsPrefs.putLong2("format_sd_date", System.currentTimeMillis());
                                                }
                                                if (settings.size() > 0) {
                                                    FragmentNavigator.notifySettingsChanged(settings.toArray(new SettingItem[settings.size()]));
                                                }
                                                // reset_immediate drops both the camera link and the
                                                // phone's Wi-Fi connection. Otherwise the settings
                                                // are reloaded, and reset_after_camera_restart also
                                                // reports 2. The clock preference returns to
                                                // AUTOMATIC_SYNC.
                                                if (sr.value != null && sr.value.equals("reset_immediate")) {
                                                    camera.disconnectCamera(true);
                                                    settingsManager.getWifiManager().disconnect();
                                                } else {
                                                    if (sr.value != null && sr.value.equals("reset_after_camera_restart")) {
                                                        ErrorReporter.report(2, 0);
                                                    }
                                                    camera.loadSettings();
                                                    FragmentNavigator.notifySettingsReloaded();
                                                }
                                                GpsPrefs.putString2("camera_clock", "AUTOMATIC_SYNC");
                                            }
                                        }
                                        ProgressHelper.dismiss();
                                        return;
                                    }
                                }
                                // Default path for camera settings: send with flags (true, true),
                                // release any DVR lock, then apply the type-specific follow-ups.
                                CommandResult sr = camera.setSetting(preference, hotSpotInfo, true, true);
                                if (AppConfig.SQ_DVR && camera.deviceInfo.settings.get("dvr_unlock") != null && dvrUnlockRequested) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            camera.setSetting(camera.deviceInfo.settings.get("dvr_unlock"), "", false, false);
                                        }
                                    }).start();
                                }
                                if (AppConfig.SQ_DVR && dvrUnlockRequested) {
                                    FragmentNavigator.notifyEvent(200, null);
                                }
                                if (sr.success) {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> success");
                                    // A format shares the refresh sequence used after the format
                                    // confirmation steps.
                                    if (preference.type.equals("format")) {
                                        camera.clearLastFile();
                                        ArrayList<SettingItem> settings = new ArrayList<>();
                                        settings.add(preference);
                                        SettingItem cameraFree = camera.deviceInfo.settings.get("camera_free");
                                        if (cameraFree != null) {
                                            camera.refreshSetting(cameraFree);
                                            settings.add(cameraFree);
                                        }
                                        if (camera.isVideoMode()) {
                                            SettingItem videoFree = camera.deviceInfo.settings.get("video_free");
                                            if (videoFree != null) {
                                                camera.refreshSetting(videoFree);
                                                settings.add(videoFree);
                                            }
                                        }
                                        if (camera.isPhotoMode()) {
                                            SettingItem photoFree = camera.deviceInfo.settings.get("photo_free");
                                            if (photoFree != null) {
                                                camera.refreshSetting(photoFree);
                                                settings.add(photoFree);
                                            }
                                        }
                                        if (AppConfig.RECORD_FORMAT_DATE) {
                                            GpsPrefs.putLong2("format_sd_date", System.currentTimeMillis());
                                        }
                                        if (settings.size() > 0) {
                                            FragmentNavigator.notifySettingsChanged(settings.toArray(new SettingItem[settings.size()]));
                                        }
                                    } else if (preference.type.equals("camera_reset")) {
                                        if (sr.value != null && sr.value.equals("reset_immediate")) {
                                            camera.disconnectCamera(true);
                                            settingsManager.getWifiManager().disconnect();
                                        } else {
                                            if (sr.value != null && sr.value.equals("reset_after_camera_restart")) {
                                                ErrorReporter.report(2, 0);
                                            }
                                            camera.loadSettings();
                                            FragmentNavigator.notifySettingsReloaded();
                                        }
                                        GpsPrefs.putString2("camera_clock", "AUTOMATIC_SYNC");
                                    } else if (hotSpotInfo != null) {
                                        // Other settings are announced only when a value was sent.
                                        FragmentNavigator.notifySettingChanged(preference);
                                    }
                                } else {
                                    Logger.d("SettingDialog", "set " + preference.type + ": " + hotSpotInfo + " ==> fail");
                                }
                            }
                            // Reached by branches that did not return early; the chained-dialog
                            // branches dismiss in their own runnables.
                            ProgressHelper.dismiss();
                        }
                    }).start();
                }
            }, true);
        }

        dialog.setNegativeButton(activity.getString(StringRes.fn_btn_cancel), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                // On the P2P confirm step, declining to reuse the stored password opens the
                // password form, keeping tempTag as the parent.
                if (preference.type.equals("p2p_enable") && connectTypeTag != null && connectTypeTag.equals("TAG_P2P_PASSWORD_CHECK")) {
                    MultiCamApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressHelper.dismiss();
                            new SettingDialog(activity, preference, camera, hotSpotInfo, ssid, password, allowEmptyPassword, ssidCharset, passwordCharset, ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength, tempTag, "TAG_P2P_WIFI_CONNECT_PASSWORD", calendar)
                                    .showDialog();
                        }
                    });
                    return;
                }
                // Dismissing releases a pending DVR lock on its own thread and raises event 200.
                if (AppConfig.SQ_DVR && camera != null && camera.deviceInfo != null && camera.deviceInfo.settings.get("dvr_unlock") != null && dvrUnlockRequested) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            camera.setSetting(camera.deviceInfo.settings.get("dvr_unlock"), "", false, false);
                        }
                    }).start();
                }
                if (AppConfig.SQ_DVR && dvrUnlockRequested) {
                    FragmentNavigator.notifyEvent(200, null);
                }
            }
        }, true);
        // A back press or outside-touch cancel does the same DVR release as the negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (AppConfig.SQ_DVR && camera != null && camera.deviceInfo.settings.get("dvr_unlock") != null && dvrUnlockRequested) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            camera.setSetting(camera.deviceInfo.settings.get("dvr_unlock"), "", false, false);
                        }
                    }).start();
                }
                if (AppConfig.SQ_DVR && dvrUnlockRequested) {
                    FragmentNavigator.notifyEvent(200, null);
                }
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown on the UI thread; app_disclaimer is skipped because its own
                // fragment was opened instead.
                if (!preference.type.equals("app_disclaimer")) {
                    dialog.show();
                }
            }
        });

    }

	/**
	 * Opens a system settings screen: 0 is tethering through a launcher intent, 1 the tethering
	 * activity, 2 Wi-Fi. With forResult, the target camera is parked on MainActivity as
	 * pendingDevice and settingType becomes the request code. Any exception is logged, and for
	 * type 1 an info dialog tells the user where to find the hotspot details instead.
	 */
	private void openSystemSettings(int settingType, boolean forResult, CameraDevice connectTarget) {
		Intent intent = null;

		switch (settingType) {
			case 0: // tethering settings
				intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
				break;
			case 1: // tethering settings activity
				intent = new Intent();
				intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity"));
				break;
			case 2: // Wi-Fi settings
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				break;
			default:
				break;
		}

		try {
			if (forResult) {
				if (connectTarget != null && activity instanceof MainActivity)
					((MainActivity) activity).pendingDevice = connectTarget;
				activity.startActivityForResult(intent, settingType);
			} else {
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			if (settingType == 1) {
				showHotSpotInfoDialog();
			}
			Log.e("SettingDialog", e.getMessage());
		}
	}

	/**
	 * Asks the user to open the hotspot settings. OK opens the tethering screen (with this camera
	 * pending when forResult) and then moves the app to the live screen or the matching connection
	 * screen.
	 */
	private void showHotspotSettingDialog(final boolean forResult) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
		dialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
		dialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
			@Override
			public void onClick(MessageDialog dialog, int which) {
				openSystemSettings(0, forResult, forResult ? camera : null);

				if (AppConfig.liveUiEnabled || AppConfig.streamUiEnabled) {
					LiveFragment2.open(true);
				} else if (AppConfig.mainConnectionUiEnabled)
					ConnectionMainFragment.show(true);
				else
					ConnectionFragment.show(true);
			}
		}, true);
		dialog.show();
	}

	/**
	 * Two rows: "specify Wi-Fi" sets TAG_WIFI_CONNECT_TYPE, and "mobile hotspot" sets
	 * TAG_WIFI_MODE_HOT_SPOT_DIALOG on API 23 and above (one more dialog step) or
	 * TAG_HOT_SPOT_CONNECT_TYPE below. The tag field changes in this instance, so the OK handler
	 * branches on the row that was picked.
	 */
	private void addPasswordConnect(final MessageDialog dialog) {
		final String[] items = {activity.getString(StringRes.fn_item_specify_wifi),
								activity.getString(StringRes.fn_item_mobile_hotspot)};

		selectedIndex = -1;
		dialog.setSingleChoiceItems(items, selectedIndex, new MessageDialog.ButtonListener() {
			@Override
			public void onClick(MessageDialog dialog, int which) {
				selectedIndex = which;
				if (items.length == 2) {
					if(selectedIndex == 0) {
						connectTypeTag = "TAG_WIFI_CONNECT_TYPE";
					} else if(selectedIndex == 1) {
						if (Build.VERSION.SDK_INT >= 23) {
							connectTypeTag = "TAG_WIFI_MODE_HOT_SPOT_DIALOG";
						} else {
							connectTypeTag = "TAG_HOT_SPOT_CONNECT_TYPE";
						}
					}
				}
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
			}
		}, false);
		// No row is preselected, so the button starts disabled.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
	}

	/**
	 * The connectTypeTag parameter shadows the field. It carries the stream key from the
	 * live-stream step, or null from addConnect; when non-null, the button also needs it to be at
	 * least one character long.
	 */
	private void setWifiStationDialog(final MessageDialog dialog, final String connectTypeTag) {
		// The fields start with the last remembered credentials, and the remember box starts
		// checked, so they are saved again unless the user unchecks it.
		String ssid = GpsPrefs.getStringPref("wifi_ssid", "");
		String password = GpsPrefs.getStringPref("wifi_pwd", "");
		View layout = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_wifi_station, null);
		TextView textSSIDHint = (TextView) layout.findViewById(ResourceIds.txt_ssid_hint);
		TextView textSSIDMsg = (TextView) layout.findViewById(ResourceIds.txt_ssid_msg);
		TextView textPasswordHint = (TextView) layout.findViewById(ResourceIds.txt_password_hint);
		ssidEdit = (EditText) layout.findViewById(ResourceIds.ed_ssid);
		passwordEdit = (EditText) layout.findViewById(ResourceIds.ed_password);
		rememberPasswordCheck = (CheckBox) layout.findViewById(ResourceIds.chk_show_password);
		rememberWifiCheck = (CheckBox) layout.findViewById(ResourceIds.chk_remember_wifi);

		// show default settings
		rememberPasswordCheck.setChecked(false);
		rememberWifiCheck.setChecked(true);
		ssidEdit.setText(ssid);
		passwordEdit.setText(password);
		passwordEdit.setTransformationMethod(rememberPasswordCheck.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		// The 5 GHz note is hidden when its string resource is empty.
		textSSIDMsg.setVisibility(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi).isEmpty() ? View.GONE : View.VISIBLE);
		textSSIDMsg.setText(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi));

		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationAllowEmptyPassword : " + allowEmptyPassword);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + ssidCharset);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + passwordCharset);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + ssidMinLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + ssidMaxLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMinLength : " + passwordMinLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMaxLength : " + passwordMaxLength);

		// The initial check uses this local copy; the watchers read the field through
		// SettingDialog.this.
		final boolean allowEmptyPassword = this.allowEmptyPassword;

		boolean inputLimitOk = true, passwordInputLimitOk = true;
		// Limits apply only when both bounds are present. With "8" and "63", an 8-63 hint shows,
		// LengthFilter(63) stops typing beyond 63, and a 4-character value fails.
		if (ssidMinLength != null && !ssidMinLength.isEmpty() && ssidMaxLength != null && !ssidMaxLength.isEmpty()){
			try {

				int len = ssidEdit.getText().length();
				int min = Integer.valueOf(ssidMinLength);
				int max = Integer.valueOf(ssidMaxLength);

				textSSIDHint.setText(activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", min + "-" + max));
				textSSIDHint.setVisibility(View.VISIBLE);

				ssidEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});

				/* Check min & max value */
				if (len < min || len > max)
					inputLimitOk = false;

			} catch (NumberFormatException e) {
				e.printStackTrace();
				textSSIDHint.setVisibility(View.GONE);
			}
		}else{
			textSSIDHint.setVisibility(View.GONE);
		}

		if (passwordMinLength != null && !passwordMinLength.isEmpty() && passwordMaxLength != null && !passwordMaxLength.isEmpty()){

			try {
				int len = passwordEdit.getText().length();
				int min = Integer.valueOf(passwordMinLength);
				int max = Integer.valueOf(passwordMaxLength);

				textPasswordHint.setText(activity.getString(StringRes.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", min + "-" + max));
				textPasswordHint.setVisibility(View.VISIBLE);

				passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});

				/* Check min & max value */
				if (len < min || len > max)
					passwordInputLimitOk = false;

			} catch (NumberFormatException e) {
				e.printStackTrace();
				textPasswordHint.setVisibility(View.GONE);
			}
		}else{
			textPasswordHint.setVisibility(View.GONE);
		}

		// && binds tighter than ||, so the password passes when it is empty and empty is allowed,
		// or when it is within range. Example: an empty password, allowEmptyPassword true and an
		// SSID in range give an enabled button even with 8 as the minimum.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(
				(connectTypeTag == null) ? (inputLimitOk && (passwordEdit.getText().length() == 0 && allowEmptyPassword || passwordInputLimitOk)) :
						(inputLimitOk && (passwordEdit.getText().length() == 0 && allowEmptyPassword || passwordInputLimitOk) && connectTypeTag.length() >= 1));

		rememberPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				passwordEdit.setTransformationMethod(isChecked ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
			}
		});

		ssidEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// SSID watcher: drops characters outside ssidCharset. setText re-enters it once
				// with the clean text, and then both lengths are rechecked as at setup.
				String[] sl = s.toString().split("");
				String output = "";
				boolean isContains = false;
				for (String st: sl){
					if (ssidCharset != null && !ssidCharset.isEmpty()){
						if (!ssidCharset.contains(st)){
							isContains = true;
							continue;
						}
					}
					output += st;
				}

				if (isContains){
					ssidEdit.setText(output);
					MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
				}

				boolean inputLimitOk = true, passwordInputLimitOk = true;
				if (ssidMinLength != null && !ssidMinLength.isEmpty() && ssidMaxLength != null && !ssidMaxLength.isEmpty()){
					try {

						int len = ssidEdit.getText().length();
						int min = Integer.valueOf(ssidMinLength);
						int max = Integer.valueOf(ssidMaxLength);

						/* Check min & max value */
						if (len < min || len > max)
							inputLimitOk = false;

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				if (passwordMinLength != null && !passwordMinLength.isEmpty() && passwordMaxLength != null && !passwordMaxLength.isEmpty()){

					try {
						int len = passwordEdit.getText().length();
						int min = Integer.valueOf(passwordMinLength);
						int max = Integer.valueOf(passwordMaxLength);

						/* Check min & max value */
						if (len < min || len > max)
							passwordInputLimitOk = false;

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(
						(connectTypeTag == null) ? (inputLimitOk && (passwordEdit.getText().length() == 0 && SettingDialog.this.allowEmptyPassword || passwordInputLimitOk)) :
								(inputLimitOk && (passwordEdit.getText().length() == 0 && SettingDialog.this.allowEmptyPassword || passwordInputLimitOk) && connectTypeTag.length() >= 1));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordEdit.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The password watcher mirrors the SSID watcher, using passwordCharset.
				String[] sl = s.toString().split("");
				String output = "";
				boolean isContains = false;
				for (String st: sl){
					if (passwordCharset != null && !passwordCharset.isEmpty()){
						if (!passwordCharset.contains(st)){
							isContains = true;
							continue;
						}
					}
					output += st;
				}

				if (isContains){
					passwordEdit.setText(output);
					MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
				}

				boolean inputLimitOk = true, passwordInputLimitOk = true;
				if (ssidMinLength != null && !ssidMinLength.isEmpty() && ssidMaxLength != null && !ssidMaxLength.isEmpty()){
					try {

						int len = ssidEdit.getText().length();
						int min = Integer.valueOf(ssidMinLength);
						int max = Integer.valueOf(ssidMaxLength);

						/* Check min & max value */
						if (len < min || len > max)
							inputLimitOk = false;

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				if (passwordMinLength != null && !passwordMinLength.isEmpty() && passwordMaxLength != null && !passwordMaxLength.isEmpty()){

					try {
						int len = passwordEdit.getText().length();
						int min = Integer.valueOf(passwordMinLength);
						int max = Integer.valueOf(passwordMaxLength);

						/* Check min & max value */
						if (len < min || len > max)
							passwordInputLimitOk = false;

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(
						(connectTypeTag == null) ? (inputLimitOk && (passwordEdit.getText().length() == 0 && SettingDialog.this.allowEmptyPassword || passwordInputLimitOk)) :
								(inputLimitOk && (passwordEdit.getText().length() == 0 && SettingDialog.this.allowEmptyPassword || passwordInputLimitOk) && connectTypeTag.length() >= 1));

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		dialog.setView(layout);
	}

    /**
     * Applies the stored VR direction settings to the live view for one display position and
     * returns what the view reports; a position it does not match returns false.
     */
    private boolean setVrDirection(CameraDevice camera, int displayType) {
        boolean set_result = false;
        int projectionValue = GpsPrefs.getInt("vr_display_mode", 0);
        final int directionValue = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        // The live view is cast to RemoteCameraView, the type whose apply methods are called
        // below.
        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getLiveView();
        String front_string = camera.getFrontLensMode();
        String rear_string = camera.getRearLensMode();

        if (((front_string != null && camera.isFrontLensEnabled()) && front_string.equals("full_dewarp")) || (rear_string != null && camera.isRearLensEnabled() && rear_string.equals("full_dewarp"))) {
            // A full dewarp lens forces the full dewarp display mode
            projectionValue = GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal();
        }

        // Without lens info, or with a dewarp lens, the stored VR settings are applied
        if (displayType == GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            // The stored values apply when no enabled lens reports a mode, or when an enabled lens
            // is half_dewarp or full_dewarp. An enabled fisheye_ball lens uses Player.fisheyeMode
            // with the ball projection; any other case leaves the result false. The three position
            // branches repeat this test and differ only in the view method called.
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && ("half_dewarp".equals(front_string) || "full_dewarp".equals(front_string)))
                    || (camera.isRearLensEnabled() && ("half_dewarp".equals(rear_string) || "full_dewarp".equals(rear_string)))) {
                set_result = remoteCameraView.applyBottomSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && "fisheye_ball".equals(rear_string)) || (camera.isFrontLensEnabled() && "fisheye_ball".equals(front_string))) {
                set_result = remoteCameraView.applyBottomSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        } else if (displayType == GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && ("half_dewarp".equals(front_string) || "full_dewarp".equals(front_string)))
                    || (camera.isRearLensEnabled() && ("half_dewarp".equals(rear_string) || "full_dewarp".equals(rear_string)))) {
                set_result = remoteCameraView.applyUpperSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && "fisheye_ball".equals(rear_string)) || (camera.isFrontLensEnabled() && "fisheye_ball".equals(front_string))) {
                set_result = remoteCameraView.applyUpperSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        } else if (displayType == GpsPrefs.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && ("half_dewarp".equals(front_string) || "full_dewarp".equals(front_string)))
                    || (camera.isRearLensEnabled() && ("half_dewarp".equals(rear_string) || "full_dewarp".equals(rear_string)))) {
                set_result = remoteCameraView.applyFrontSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && "fisheye_ball".equals(rear_string)) || (camera.isFrontLensEnabled() && "fisheye_ball".equals(front_string))) {
                set_result = remoteCameraView.applyFrontSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        }
        return set_result;
    }

    /**
     * Applies a VR display mode, given as an ordinal of GpsPrefs.CameraMode, to the view, using
     * the stored direction and format values. 360 VR and the two segmentation modes return their
     * own call's result; normal, ball, asteroid and panorama finish with
     * applyVrSettings(Player.vrSettings); an unknown ordinal returns false. The lens modes come
     * from the camera field, not from a parameter.
     */
    private boolean setVrFisheyes(RemoteCameraView remoteCameraView, int mode) {
        int latitudeValue = GpsPrefs.getInt("vr_display_mode", 0);
        final int panoramaMode = GpsPrefs.getInt("vr_direction", 0);
        final int pFormat = GpsPrefs.getInt("vr_settings", 0);
        boolean set_result = false;
        String front_string = camera.getFrontLensMode();
        String rear_string = camera.getRearLensMode();

        // A full dewarp lens forces the full dewarp display mode
        if (((front_string != null && camera.isFrontLensEnabled()) && front_string.equals("full_dewarp")) || (rear_string != null && camera.isRearLensEnabled() && rear_string.equals("full_dewarp"))) {

            latitudeValue = GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal();
        }

        if (mode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
            remoteCameraView.setNormalView(1);

        } else if (mode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
            remoteCameraView.setVrView(panoramaMode, latitudeValue);
            return remoteCameraView.applyVrSettings(pFormat);

        } else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            remoteCameraView.setVrView(panoramaMode, latitudeValue);
            return remoteCameraView.setSegmentation4in1();

        } else if (mode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
            remoteCameraView.setBallView(panoramaMode, latitudeValue);

        } else if (mode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
            remoteCameraView.setAsteroidView(panoramaMode, latitudeValue);

        } else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
            remoteCameraView.setVrView(panoramaMode, latitudeValue);
            return remoteCameraView.setSegmentation2in1();

        } else if (mode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal()) {
            remoteCameraView.setPanoramaView(panoramaMode, latitudeValue);

        } else {
            return set_result;
        }
        set_result = remoteCameraView.applyVrSettings(Player.vrSettings);

        return set_result;
    }

    /**
     * Hotspot credential form, pre-filled from the saved hot_spot prefs. hotSpotInfo holds
     * "ssid|password" from the start, so OK without edits sends the saved pair.
     */
    private void addHotSpot(final MessageDialog messageDialog) {
        final View v = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_hot_spot_setting, null);
        final EditText eSsid = (EditText) v.findViewById(ResourceIds.ed_ssid);
        final EditText ePassword = (EditText) v.findViewById(ResourceIds.ed_password);
        final CheckBox cbPassword = (CheckBox) v.findViewById(ResourceIds.ck_password);
        final ImageView ivHotSpot = (ImageView) v.findViewById(ResourceIds.iv_hot_spot);
        final LinearLayout llCheckbox = (LinearLayout) v.findViewById(ResourceIds.ll_checkbox);

        String ssid = GpsPrefs.getStringPref("hot_spot_ssid", "");
        String password = GpsPrefs.getStringPref("hot_spot_password", "");

        eSsid.setText(ssid);
        ePassword.setText(password);

        hotSpotInfo = ssid + "|" + password;

        llCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbPassword.setChecked(!cbPassword.isChecked());
            }
        });

        cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ePassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ePassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        // The image opens the system tethering activity; if that cannot be started,
        // openSystemSettings shows the hotspot info dialog instead.
        ivHotSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openSystemSettings(1, false, null);
                    }
                });
            }
        });

        // These rules are fixed, not read from camera limits: an SSID of 1 to 32 characters and a
        // password that is empty or 8 to 32 characters. A 5-character password disables the
        // button, while an empty one keeps it enabled. -2 is DialogInterface.BUTTON_NEGATIVE, the
        // button the other forms gate.
        boolean isSsidValid = ssid.length() > 0 && ssid.length() <= 32;
        boolean isPasswordValid = password.length() == 0 || (password.length() >= 8 && password.length() <= 32);

        messageDialog.getButton(-2).setEnabled(isSsidValid && isPasswordValid);

        eSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rechecks both fields and rebuilds hotSpotInfo; this form filters no
                // characters.
                boolean isSsidValid = s.toString().length() > 0 && s.toString().length() <= 32;
                boolean isPasswordValid = ePassword.getText().toString().length() == 0 || (ePassword.getText().toString().length() >= 8 && ePassword.getText().toString().length() <= 32);

                messageDialog.getButton(-2).setEnabled(isSsidValid && isPasswordValid);

                hotSpotInfo = s.toString() + "|" + ePassword.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isSsidValid = eSsid.getText().toString().length() > 0 && eSsid.getText().toString().length() <= 32;
                boolean isPasswordValid = s.toString().length() == 0 || (s.toString().length() >= 8 && s.toString().length() <= 32);

                messageDialog.getButton(-2).setEnabled(isSsidValid && isPasswordValid);

                hotSpotInfo = eSsid.getText().toString() + "|" + s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageDialog.setView(v);
    }


    /**
     * Asks the user to open the Wi-Fi settings; with useHotspot, the screen opens for a result
     * with this camera pending. The app then moves to the live screen or the matching connection
     * screen.
     */
    private void showWifiSettingDialog(final boolean useHotspot) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitle(activity.getString(StringRes.fn_title_open_wifi_page));
        messageDialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
        messageDialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int buttonId) {
                openSystemSettings(2, useHotspot, useHotspot ? camera : null);
                if (!(AppConfig.liveUiEnabled || AppConfig.streamUiEnabled)) {
                    if (AppConfig.mainConnectionUiEnabled) {
                        ConnectionMainFragment.show(true);

                    } else {
                        ConnectionFragment.show(true);
                    }

                } else {
                    LiveFragment2.open(true);
                }
            }
        }, true);
        messageDialog.show();
    }


    /**
     * Loads the station limits from the camera's wifi_station item into the fields: group
     * "1-32|8-63" gives SSID 1/32 and password 8/63, and section "X|Y" gives the two charsets. It
     * reads camera.deviceInfo directly, so the camera must be non-null.
     */
    private void initConnectLimits() {
        String wifiSsidValue = null;
        String wifiPwdValue = null;
        String ssidLength = null;
        String pwdLength = null;

        SettingItem wifiStation = camera.deviceInfo.settings.get("wifi_station");

        // A missing item or a missing enabled flag means empty passwords are rejected.
        allowEmptyPassword = (wifiStation != null && wifiStation.enabled != null) ? wifiStation.enabled : false;

        String[] wifiLengthList_split = null;
        String[] wifiCharsetList_split = null;

        // two "min-max" length ranges separated by '|'
        String wifiLengthList = wifiStation != null ? wifiStation.group : null;
        // two allowed character sets separated by '|'
        String wifiCharsetList = wifiStation != null ? wifiStation.section : null;

        if (wifiLengthList != null && !wifiLengthList.isEmpty()) {
            wifiLengthList_split = wifiLengthList.split("\\|");
        }

        if (wifiCharsetList != null && !wifiCharsetList.isEmpty()) {
            wifiCharsetList_split = wifiCharsetList.split("\\|");
        }

        if (wifiLengthList_split != null && wifiLengthList_split.length == 2) {
            ssidLength = wifiLengthList_split[0];
            pwdLength = wifiLengthList_split[1];
        }

        if (wifiCharsetList_split != null && wifiCharsetList_split.length == 2) {
            wifiSsidValue = wifiCharsetList_split[0];
            wifiPwdValue = wifiCharsetList_split[1];
        }

        // Each length pair changes only when its part has exactly two pieces around '-'; otherwise
        // the values from the constructor stay.
        if (ssidLength != null && !ssidLength.isEmpty() && ssidLength.split("-").length == 2) {
            try {
                ssidMinLength = ssidLength.split("-")[0];
                ssidMaxLength = ssidLength.split("-")[1];

            } catch (NumberFormatException e) {
                e.printStackTrace();
                ssidMinLength = null;
                ssidMaxLength = null;
            }
        }

        if (pwdLength != null && !pwdLength.isEmpty() && pwdLength.split("-").length == 2) {
            try {
                passwordMinLength = pwdLength.split("-")[0];
                passwordMaxLength = pwdLength.split("-")[1];

            } catch (NumberFormatException e) {
                e.printStackTrace();
                passwordMinLength = null;
                passwordMaxLength = null;
            }
        }

        // The charsets are always replaced, with null when the item gives no two-part section.
        ssidCharset = wifiSsidValue;
        passwordCharset = wifiPwdValue;
    }


    /**
     * P2P password form driven by the camera's p2p_password item: group is a single "min-max",
     * section holds the allowed characters, and enabled allows an empty password. The button's
     * starting state uses the field's current length.
     */
    private void addP2PConnect(final MessageDialog messageDialog) {
        final View v = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_p2p_password, null);
        hintEdit = (EditText) v.findViewById(ResourceIds.ed_p2p_password);
        final TextView textViewHint = (TextView) v.findViewById(ResourceIds.txt_p2p_password_hint);
        final CheckBox cbPassword = (CheckBox) v.findViewById(ResourceIds.chk_show_p2p_password);


        SettingItem p2p_password = camera.deviceInfo.settings.get("p2p_password");

        final boolean emptyPassword = (p2p_password != null && p2p_password.enabled != null) ? p2p_password.enabled : false;

        final String p2pLengthList = p2p_password != null ? p2p_password.group : null;
        final String p2pCtrlList = p2p_password != null ? p2p_password.section : null;


        // format: "min-max"
        final String[] p2pLengthList_split = (p2pLengthList != null ? p2pLengthList.split("-") : null);

        final String p2pLengthValue_min = (p2pLengthList_split != null && p2pLengthList_split.length == 2) ? p2pLengthList_split[0] : null;
        final String p2pLengthValue_max = (p2pLengthList_split != null && p2pLengthList_split.length == 2) ? p2pLengthList_split[1] : null;

        if (cbPassword.isChecked()) {
            hintEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            hintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        boolean isPasswordValid = true;

        // check the current password against the length limits
        if (p2pLengthList != null && !p2pLengthList.isEmpty() && p2pLengthList_split.length == 2) {
            // The bounds are parsed at each check. With "6-12", LengthFilter(12) stops typing past
            // 12 characters, and 6 to 12 characters pass; an empty field passes only when empty is
            // allowed.
            try {
                int editCount = hintEdit.getText().length();
                int limitCountMin = Integer.valueOf(p2pLengthValue_min);
                int limitCountMax = Integer.valueOf(p2pLengthValue_max);

                textViewHint.setText(activity.getString(StringRes.fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", p2pLengthList));

                // limit input to the maximum length
                hintEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitCountMax)});

                isPasswordValid = (emptyPassword && editCount == 0) || (editCount >= limitCountMin && editCount <= limitCountMax);

                textViewHint.setVisibility(View.VISIBLE);

            } catch (NumberFormatException e) {
                e.printStackTrace();
                textViewHint.setVisibility(View.GONE);
            }

        } else {

            textViewHint.setVisibility(View.GONE);
        }


        // -2 is DialogInterface.BUTTON_NEGATIVE, the same button the other forms enable or
        // disable.
        messageDialog.getButton(-2).setEnabled(isPasswordValid);


        cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    hintEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    hintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });


        hintEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // drop characters that are not in the allowed set
                String showChars = "";
                boolean hasCtrlChar = false;
                // split("") gives single characters, and any empty piece passes contains(), so
                // only characters missing from p2pCtrlList are dropped.
                String[] charsList = s.toString().split("");

                for (String c : charsList) {
                    if (p2pCtrlList != null && !p2pCtrlList.isEmpty()) {
                        if (!p2pCtrlList.contains(c)) {
                            hasCtrlChar = true;

                        } else {
                            showChars += c;
                        }

                    } else {
                        showChars += c;
                    }
                }

                if (hasCtrlChar) {
                    // setText re-enters the watcher with the clean text. The toast duration 0 is
                    // Toast.LENGTH_SHORT.
                    hintEdit.setText(showChars);

                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), 0);
                }

                // check password valid
                boolean isPasswordValid = true;

                // After filtering, the length is read back from the field, so the check sees the
                // corrected text.
                if (p2pLengthList != null && !p2pLengthList.isEmpty() && p2pLengthList_split.length == 2) {
                    try {
                        int editCount = hintEdit.getText().length();
                        int limitCountMin = Integer.valueOf(p2pLengthValue_min);
                        int limitCountMax = Integer.valueOf(p2pLengthValue_max);

                        isPasswordValid = (emptyPassword && editCount == 0) || (editCount >= limitCountMin && editCount <= limitCountMax);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                messageDialog.getButton(-2).setEnabled(isPasswordValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageDialog.setView(v);
    }

    /**
     * Shown when the tethering activity cannot be opened, telling the user where to look up the
     * hotspot details.
     */
    private void showHotSpotInfoDialog() {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitle(activity.getString(StringRes.fn_title_look_up_hotspot_info));
        messageDialog.setMessage(activity.getString(StringRes.fn_msg_look_up_hotspot_info), Gravity.CENTER);
        messageDialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), null, true);
        messageDialog.show();
    }

    /**
     * Wi-Fi station form without a stream key, so only the length rules gate its button.
     */
    private void addConnect(MessageDialog messageDialog) {
        setWifiStationDialog(messageDialog, null);
    }
}
