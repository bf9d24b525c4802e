package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import lib.camera.connection.ConnectionManager;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Builds and drives the camera's setting dialogs: view and VR display modes, hotspot and Wi-Fi
 * station input, and the P2P password.
 */
public class SettingDialog {

    Activity activity;
    CameraDevice camera;
    private ConnectionManager settingsManager;

    /**
     * Current hotspot entry as "ssid|password", for example "cam|12345678"; rebuilt on every
     * keystroke in either field.
     */
    private String hotSpotInfo;

    private boolean allowEmptyPassword;
    private String ssidCharset, passwordCharset;
    /**
     * Kept as the raw strings from the camera's "wifi_station" setting, not parsed to numbers.
     */
    private String ssidMinLength, ssidMaxLength, passwordMinLength, passwordMaxLength;

    private EditText hintEdit;
    private CheckBox rememberWifiCheck;
    private EditText passwordEdit;
    private String p2pPassword;

    /**
     * Applies the stored VR settings to the view at the given position, or the ball view for a
     * fisheye_ball lens. Returns false when no branch applies or the position is unknown.
     */
    private boolean applyViewMode(CameraDevice camera, int displayType) {
        boolean set_result = false;
        int projectionValue = GpsPrefs.getInt("vr_display_mode", 0);
        final int directionValue = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        RemoteCameraView remoteCameraView = (RemoteCameraView) camera.getRemoteView();
        String front_string = camera.getFrontLensMode();
        String rear_string = camera.getRearLensMode();

        if (((front_string != null && camera.isFrontLensEnabled()) && front_string.equals("full_dewarp")) || (rear_string != null && camera.isRearLensEnabled() && rear_string.equals("full_dewarp"))) {
            // A full dewarp lens forces the full dewarp display mode
            projectionValue = GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal();
        }

        // Without lens info, or with a dewarp lens, the stored VR settings are applied
        if (displayType == GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            // Lens state is tested in order: no enabled lens reporting a mode, then a dewarp lens,
            // then fisheye_ball. A lens mode that matches none of these changes nothing and leaves
            // false.
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && (front_string.equals("half_dewarp") || front_string.equals("full_dewarp")))
                    || (camera.isRearLensEnabled() && (rear_string.equals("half_dewarp") || rear_string.equals("full_dewarp")))) {
                set_result = remoteCameraView.applyBottomSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && rear_string.equals("fisheye_ball")) || (camera.isFrontLensEnabled() && front_string.equals("fisheye_ball"))) {
                // A fisheye_ball lens ignores the stored direction and projection and uses the
                // player's fisheye mode with the ball projection.
                set_result = remoteCameraView.applyBottomSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        } else if (displayType == GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && (front_string.equals("half_dewarp") || front_string.equals("full_dewarp")))
                    || (camera.isRearLensEnabled() && (rear_string.equals("half_dewarp") || rear_string.equals("full_dewarp")))) {
                set_result = remoteCameraView.applyUpperSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && rear_string.equals("fisheye_ball")) || (camera.isFrontLensEnabled() && front_string.equals("fisheye_ball"))) {
                set_result = remoteCameraView.applyUpperSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        } else if (displayType == GpsPrefs.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            if (!((camera.isFrontLensEnabled() && front_string != null)
                    || (camera.isRearLensEnabled() && rear_string != null))
                    || (camera.isFrontLensEnabled() && (front_string.equals("half_dewarp") || front_string.equals("full_dewarp")))
                    || (camera.isRearLensEnabled() && (rear_string.equals("half_dewarp") || rear_string.equals("full_dewarp")))) {
                set_result = remoteCameraView.applyFrontSettings(activity, directionValue, projectionValue);
            } else if ((camera.isRearLensEnabled() && rear_string.equals("fisheye_ball")) || (camera.isFrontLensEnabled() && front_string.equals("fisheye_ball"))) {
                set_result = remoteCameraView.applyFrontSettings(activity, Player.fisheyeMode, GpsPrefs.LensMode.MODE_BALL.ordinal());
            }
        }
        return set_result;
    }

    /**
     * Switches the remote view to the given camera mode. The three VR and segmentation modes
     * return their own call's result. Normal, ball, asteroid and panorama fall through to apply
     * the player's VR settings. An unknown mode returns false without touching the view.
     */
    private boolean applyVrMode(RemoteCameraView remoteCameraView, int mode) {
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
            // Lens modes are not consulted for the normal view.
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
     * Fills the hotspot form from saved prefs and keeps the dialog's -2 button enabled only while
     * both fields are valid.
     */
    private void showHotSpotDialog(final MessageDialog messageDialog) {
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

        // Lets a tap anywhere on the row toggle the checkbox.
        llCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cbPassword.setChecked(!cbPassword.isChecked());
            }
        });

        cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text; unchecked masks it.
                if (b) {
                    ePassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ePassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        ivHotSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openSettings(1, false, null);
                    }
                });
            }
        });

        // SSID must be 1 to 32 characters; the password may be empty or 8 to 32 characters. The
        // saved values are checked here because the watchers only run when the text changes.
        boolean isSsidValid = ssid.length() > 0 && ssid.length() <= 32;
        boolean isPasswordValid = password.length() == 0 || (password.length() >= 8 && password.length() <= 32);

        messageDialog.getButton(-2).setEnabled(isSsidValid && isPasswordValid);

        eSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isSsidValid = s.toString().length() > 0 && s.toString().length() <= 32;
                // Each watcher reads the other field's current text so the button reflects both
                // fields.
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

        messageDialog.setCustomView(v);
    }


    private void showOpenWifiDialog(final boolean useHotspot) {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitleText(activity.getString(StringRes.fn_title_open_wifi_page));
        messageDialog.setMessage(activity.getString(StringRes.fn_msg_open_wifi_page), Gravity.CENTER);
        messageDialog.setButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int buttonId) {
                // The camera is passed only when the hotspot is used.
                openSettings(2, useHotspot, useHotspot ? camera : null);
                // Without the live or stream UI, the connection screen is shown so the user can
                // reconnect afterwards; otherwise the live screen keeps the display on.
                if (!(AppConfig.liveUiEnabled || AppConfig.streamUiEnabled)) {
                    if (AppConfig.mainConnectionUiEnabled) {
                        ConnectionMainFragment.show(true);

                    } else {
                        ConnectionFragment.show(true);
                    }

                } else {
                    LiveFragment2.setKeepScreenAlive(true);
                }
            }
        }, true);
        messageDialog.show();
    }


    /**
     * Reads SSID and password limits from the camera's "wifi_station" setting. A missing item or
     * flag leaves empty passwords disallowed.
     */
    private void loadWifiStationSettings() {
        String wifiSsidValue = null;
        String wifiPwdValue = null;
        String ssidLength = null;
        String pwdLength = null;

        SettingItem wifiStation = camera.info.settings.get("wifi_station");

        allowEmptyPassword = (wifiStation != null && wifiStation.enabled != null) ? wifiStation.enabled : false;

        String[] wifiLengthList_split = null;
        String[] wifiCharsetList_split = null;

        // two "min-max" length ranges separated by '|'
        String wifiLengthList = wifiStation != null ? wifiStation.group : null;
        // two allowed character sets separated by '|'
        String wifiCharsetList = wifiStation != null ? wifiStation.section : null;

        if (wifiLengthList != null && !wifiLengthList.isEmpty()) {
            // '|' is a regex metacharacter in split, so it is escaped. Trailing empty parts are
            // dropped, so "1-32|" yields one part and is rejected.
            wifiLengthList_split = wifiLengthList.split("\\|");
        }

        if (wifiCharsetList != null && !wifiCharsetList.isEmpty()) {
            wifiCharsetList_split = wifiCharsetList.split("\\|");
        }

        // Only exactly two parts are accepted, for example "1-32|8-63" gives "1-32" for the SSID
        // and "8-63" for the password.
        if (wifiLengthList_split != null && wifiLengthList_split.length == 2) {
            ssidLength = wifiLengthList_split[0];
            pwdLength = wifiLengthList_split[1];
        }

        if (wifiCharsetList_split != null && wifiCharsetList_split.length == 2) {
            wifiSsidValue = wifiCharsetList_split[0];
            wifiPwdValue = wifiCharsetList_split[1];
        }

        // When the range is missing or malformed, the SSID limits keep whatever values they held
        // before this call.
        if (ssidLength != null && !ssidLength.isEmpty() && ssidLength.split("-").length == 2) {
            try {
                // "1-32" gives a minimum of "1" and a maximum of "32".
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

        // Unlike the length limits, the charsets are always overwritten, becoming null when the
        // setting does not hold exactly two parts.
        ssidCharset = wifiSsidValue;
        passwordCharset = wifiPwdValue;
    }


    /**
     * Sets up the P2P password field from the camera's "p2p_password" setting: length limits,
     * allowed characters and whether an empty password is accepted.
     */
    private void showP2pPasswordDialog(final MessageDialog messageDialog) {
        final View v = LayoutInflater.from(activity).inflate(LayoutRes.mc_dialog_p2p_password, null);
        hintEdit = (EditText) v.findViewById(ResourceIds.ed_p2p_password);
        final TextView textViewHint = (TextView) v.findViewById(ResourceIds.txt_p2p_password_hint);
        final CheckBox cbPassword = (CheckBox) v.findViewById(ResourceIds.chk_show_p2p_password);


        SettingItem p2p_password = camera.info.settings.get("p2p_password");

        final boolean emptyPassword = (p2p_password != null && p2p_password.enabled != null) ? p2p_password.enabled : false;

        final String p2pLengthList = p2p_password != null ? p2p_password.group : null;
        final String p2pCtrlList = p2p_password != null ? p2p_password.section : null;


        // format: "min-max"
        final String[] p2pLengthList_split = (p2pLengthList != null ? p2pLengthList.split("-") : null);

        // Both bounds are null unless the setting splits into exactly two parts, for example
        // "8-16" gives "8" and "16".
        final String p2pLengthValue_min = (p2pLengthList_split != null && p2pLengthList_split.length == 2) ? p2pLengthList_split[0] : null;
        final String p2pLengthValue_max = (p2pLengthList_split != null && p2pLengthList_split.length == 2) ? p2pLengthList_split[1] : null;

        if (cbPassword.isChecked()) {
            hintEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            hintEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // With no usable length limits the hint is hidden and any password enables the button.
        boolean isPasswordValid = true;

        // check the current password against the length limits
        if (p2pLengthList != null && !p2pLengthList.isEmpty() && p2pLengthList_split.length == 2) {
            try {
                int editCount = hintEdit.getText().length();
                int limitCountMin = Integer.valueOf(p2pLengthValue_min);
                int limitCountMax = Integer.valueOf(p2pLengthValue_max);

                // The raw range text fills the hint, for example "8-16" in place of
                // ${LIMIT_LENGTH}.
                textViewHint.setText(activity.getString(StringRes.fn_dialog_p2p_msg_p2p_password_hint).replace("${LIMIT_LENGTH}", p2pLengthList));

                // limit input to the maximum length
                hintEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limitCountMax)});

                // Valid when empty and empty is allowed, or when the length is within min to max
                // inclusive; with "8-16", 0 to 7 characters are invalid unless empty is allowed.
                isPasswordValid = (emptyPassword && editCount == 0) || (editCount >= limitCountMin && editCount <= limitCountMax);

                textViewHint.setVisibility(View.VISIBLE);

            } catch (NumberFormatException e) {
                e.printStackTrace();
                textViewHint.setVisibility(View.GONE);
            }

        } else {

            textViewHint.setVisibility(View.GONE);
        }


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
                // Splits the text into one-character strings so each can be checked against the
                // allowed set. An empty set keeps every character.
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
                    // Setting the filtered text runs this watcher again; that pass finds no
                    // rejected characters, so it does not loop.
                    hintEdit.setText(showChars);

                    MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), 0);
                }

                // check password valid
                boolean isPasswordValid = true;

                // Length is read from the field, not from s, because the text may have just been
                // replaced with its filtered form.
                if (p2pLengthList != null && !p2pLengthList.isEmpty() && p2pLengthList_split.length == 2) {
                    try {
                        int editCount = hintEdit.getText().length();
                        int limitCountMin = Integer.valueOf(p2pLengthValue_min);
                        int limitCountMax = Integer.valueOf(p2pLengthValue_max);

                        isPasswordValid = (emptyPassword && editCount == 0) || (editCount >= limitCountMin && editCount <= limitCountMax);

                    } catch (NumberFormatException e) {
                        // If the bounds do not parse, the button is left enabled.
                        e.printStackTrace();
                    }
                }

                messageDialog.getButton(-2).setEnabled(isPasswordValid);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageDialog.setCustomView(v);
    }

    private void showHotSpotInfoDialog() {
        MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitleText(activity.getString(StringRes.fn_title_look_up_hotspot_info));
        messageDialog.setMessage(activity.getString(StringRes.fn_msg_look_up_hotspot_info), Gravity.CENTER);
        messageDialog.setButton(activity.getString(StringRes.fn_btn_ok), null, true);
        messageDialog.show();
    }

    /**
     * Opens the Wi-Fi station dialog with no preset values.
     */
    private void showSettingsDialog(MessageDialog messageDialog) {
        setWifiStationDialog(messageDialog, null);
    }
}
