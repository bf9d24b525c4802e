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

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.map.MapPreferences;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import lib.common.core.callback.DialogCallback;
import app.camera.util.ConnectionManager;
import lib.core.util.Logger;
import java.util.Calendar;

public class SettingDialog {

	public static boolean isShowing;
	private static String lastConnectedSsid;
	public boolean dvrUnlockRequested = false;
	private Activity activity;
	private ConnectionManager settingsManager;
	private MapPreferences appConfig;
	CameraDevice camera;
	private String hotSpotInfo;
	private String ssid, password;
	private String ssidCharset, passwordCharset;
	private String ssidMinLength, ssidMaxLength;
	private String passwordMinLength, passwordMaxLength;

	private String connectTypeTag;
	private Calendar calendar;
	private SettingItem preference;
	final DialogCallback listener = new SettingListener(this);

	public SettingDialog(Activity activity, SettingItem pref, CameraDevice camera) {
		this(activity, pref, camera, null, null, null, false, null, null, null, null, null, null, null, null, null, null);
	}

	public SettingDialog(Activity activity, SettingItem pref, CameraDevice camera,
						 String hotSpotInfo, String connectTypeTag, Calendar calendar) {
		this(activity, pref, camera, hotSpotInfo, null, null, false, null, null, null, null, null, null, null, null, connectTypeTag, calendar);
	}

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

	private SettingDialog(Activity activity, SettingItem pref, CameraDevice camera,
						  String hotSpotInfo, String ssid, String password, boolean allowEmptyPassword,
						  String ssidCharset, String passwordCharset,
						  String ssidMinLength, String ssidMaxLength,
						  String passwordMinLength, String passwordMaxLength,
						  String parentTag, String p2pPassword,
						  String connectTypeTag, Calendar calendar) {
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
		this.parentTag = parentTag;
		this.p2pPassword = p2pPassword;
		this.connectTypeTag = connectTypeTag;
		this.calendar = calendar;
	}

	/**
	 * Launches a system settings screen. The request code passed to startActivityForResult is
	 * settingType itself (0, 1 or 2), so the result handler can tell which screen returned. Any
	 * other settingType leaves the intent null; the launch then fails and only the log line runs.
	 */
	private void openSettings(int settingType, boolean forResult, CameraDevice connectTarget) {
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
				// pendingDevice is set before the launch so it is already in place when the result
				// comes back; it is skipped for plain launches and for activities other than
				// MainActivity.
				if (connectTarget != null && activity instanceof MainActivity)
					((MainActivity) activity).pendingDevice = connectTarget;
				activity.startActivityForResult(intent, settingType);
			} else {
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			// Only a failed launch of the tether settings activity falls back to the hotspot info
			// dialog; failures of the other screens are just logged.
			if (settingType == 1) {
				showHotSpotInfoDialog();
			}
			Log.e("SettingDialog", e.getMessage());
		}
	}

	private void showHotspotPageDialog(final boolean forResult) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setTitle(activity.getString(StringRes.fn_title_open_hotspot_page));
		dialog.setMessage(activity.getString(StringRes.fn_msg_open_hotspot_page), Gravity.CENTER);
		dialog.setPositiveButton(activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
			@Override
			public void onClick(MessageDialog dialog, int which) {
				// The camera is handed over only when a result is expected, so a plain launch
				// never sets pendingDevice.
				openSettings(0, forResult, forResult ? camera : null);

				if (AppConfig.liveMode || AppConfig.streamMode) {
					LiveFragment2.setKeepScreenAlive(true);
				} else if (AppConfig.mainConnectionUi)
					ConnectionMainFragment.show(true);
				else
					ConnectionFragment.show(true);
			}
		}, true);
		dialog.show();
	}

	private void showConnectTypeDialog(final MessageDialog dialog) {
		final String[] items = {activity.getString(StringRes.fn_item_specify_wifi),
								activity.getString(StringRes.fn_item_mobile_hotspot)};

		// -1 means nothing is chosen yet, so the negative button stays disabled until the user
		// picks an item.
		selectedIndex = -1;
		dialog.setSingleChoiceItems(items, selectedIndex, new MessageDialog.ButtonListener() {
			@Override
			public void onClick(MessageDialog dialog, int which) {
				selectedIndex = which;
				// Index 0 always maps to the Wi-Fi tag. Index 1 maps to the hot spot dialog tag on
				// API 23 and above, and to the hot spot tag below that.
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
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
	}

	private EditText ssidEdit;
	private EditText passwordEdit;
	private CheckBox rememberPasswordCheck;
	private String savedKey;
	private CheckBox rememberWifiCheck;
	private EditText hintEdit;
	private int selectedIndex;
	private boolean[] flags;
	private String parentTag;
	private String p2pPassword;
	private boolean allowEmptyPassword;

	/**
	 * The connectTypeTag parameter hides the field of the same name, and the text watchers below
	 * capture this parameter, not the field.
	 */
	private void setWifiStationDialog(final MessageDialog dialog, final String connectTypeTag) {
		// The fields are prefilled from the saved station preferences; with nothing saved both
		// start empty.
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
		// When the show-password box is checked the text is plain; otherwise it is masked. The box
		// starts unchecked, so the password starts masked.
		passwordEdit.setTransformationMethod(rememberPasswordCheck.isChecked() ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		textSSIDMsg.setVisibility(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi).isEmpty() ? View.GONE : View.VISIBLE);
		textSSIDMsg.setText(activity.getString(StringRes.fn_wifi_station_dialog_msg_forbidden_5g_wifi));

		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationAllowEmptyPassword : " + allowEmptyPassword);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitCharacter : " + ssidCharset);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitCharacter : " + passwordCharset);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMinLength : " + ssidMinLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationSSIDLimitMaxLength : " + ssidMaxLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMinLength : " + passwordMinLength);
		Logger.debug("SettingDialog", "setWifiStationDialog mWifiStationPasswordLimitMaxLength : " + passwordMaxLength);

		// This copy only feeds the initial button state. The watchers read the field through
		// SettingDialog.this, so they see later changes to it.
		final boolean allowEmptyPassword = this.allowEmptyPassword;

		boolean inputLimitOk = true, passwordInputLimitOk = true;
		// The length rule applies only when both bounds are present. A bound that is not a number
		// is logged, the hint is hidden, and the field counts as valid.
		if (ssidMinLength != null && !ssidMinLength.isEmpty() && ssidMaxLength != null && !ssidMaxLength.isEmpty()){
			try {

				int len = ssidEdit.getText().length();
				int min = Integer.valueOf(ssidMinLength);
				int max = Integer.valueOf(ssidMaxLength);

				textSSIDHint.setText(activity.getString(StringRes.fn_msg_camera_ssid_hint).replace("${LIMIT_LENGTH}", min + "-" + max));
				textSSIDHint.setVisibility(View.VISIBLE);

				// The filter only limits later edits. Text already set from the preferences can be
				// longer than max, which is why len > max is still checked.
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

		// Because && binds tighter than ||, an empty password passes when allowEmptyPassword is
		// set even if it is shorter than the minimum. With min 8, max 63 and allowEmptyPassword
		// true: length 0 passes, length 5 fails, length 10 passes. A non-null tag must also be at
		// least one character long.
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
				// The text is checked one char at a time against the allowed set. An empty piece
				// always passes, because every string contains "". An empty or null charset allows
				// everything.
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
					// setText fires this watcher again. On that pass every char is allowed, so
					// isContains stays false and the loop stops after one re-entry.
					ssidEdit.setText(output);
					MultiCamApplication.showToast(activity.getString(StringRes.fn_msg_input_not_support), Toast.LENGTH_SHORT);
				}

				// These checks repeat the setup checks because either field can break the limits.
				// The SSID and password watchers both recompute both results.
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
				// Same filtering as the SSID field, but against passwordCharset.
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
					// The reset fires this watcher once more with clean text, which ends the
					// re-entry.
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

				// The same enable rule as at setup is applied to the current lengths of both
				// fields.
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
}
