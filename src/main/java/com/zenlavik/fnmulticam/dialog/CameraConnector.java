package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.Gravity;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import app.camera.util.ConnectionManager;

/**
 * Connects the camera on the phone's Wi-Fi network and registers it as a camera device, and opens
 * the dialogs that lead the user to the right network.
 */
public class CameraConnector {
    private static boolean connecting = false;

    /**
     * Connects the camera whose access point the phone joined. Without a network the user is asked
     * to open the Wi-Fi settings.
     */
    public static void connect(final Activity activity) {
        RemoteCameraHandler camera = reachable(activity);
        if (camera == null)
            showWifiConnect(activity);
        else
            connectCamera(activity, camera);
    }

    /**
     * The camera whose access point the phone joined, as a device not yet connected; null without
     * a network.
     */
    public static RemoteCameraHandler reachable(Context context) {
        String address = ConnectionManager.getInstance(context).getGatewayAddress();
        if (address == null)
            return null;
        String ssid = null;
        String mac = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info != null) {
            ssid = info.getSSID();
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1)
                ssid = ssid.substring(1, ssid.length() - 1);
            else
                ssid = null;
            mac = info.getBSSID();
            if ("02:00:00:00:00:00".equals(mac))
                mac = null;
        }
        // A camera known by neither name nor mac is known by its address.
        return new RemoteCameraHandler(ssid, mac, ssid == null && mac == null ? address : null);
    }

    /**
     * Connects the camera whose network (ssid) the phone was set to join: at once when the phone
     * is on it, else the user is asked to choose it in the Wi-Fi settings.
     */
    public static void connectSsid(Activity activity, String ssid) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (info != null && ("\"" + ssid + "\"").equals(info.getSSID()))
            connect(activity);
        else
            showWifiConnect(activity, ssid);
    }

    /**
     * Connects the camera and loads its settings on a worker thread, behind a progress dialog. On
     * success it joins the device list; a failure is reported.
     */
    public static void connectCamera(final Activity activity, final CameraDevice camera) {
        synchronized (CameraConnector.class) {
            if (connecting)
                return;
            connecting = true;
        }
        ProgressHelper.show(activity, activity.getString(StringRes.fn_title_progressdialog), activity.getString(StringRes.fn_message_progressdialog));
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommandResult result = camera.connect();
                if (result.success)
                    result = camera.loadSettings();
                if (result.success) {
                    CameraDevice.add(camera);
                    if (camera instanceof RemoteCameraHandler)
                        ((RemoteCameraHandler) camera).saveToCache();
                } else {
                    camera.disconnectCamera(false);
                    ErrorReporter.report(result, 0);
                }
                ProgressHelper.dismiss();
                synchronized (CameraConnector.class) {
                    connecting = false;
                }
            }
        }).start();
    }

    /**
     * The camera stopped answering: the user may connect it again.
     */
    public static void reconnect(final Activity activity, final RemoteCameraHandler camera) {
        if (activity == null || activity.isFinishing())
            return;
        DialogHelper.show(activity, activity.getString(StringRes.title_not_connected), activity.getString(StringRes.mc_layout_reconnect),
                Gravity.CENTER, activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        connectCamera(activity, camera);
                    }
                }, activity.getString(StringRes.fn_btn_cancel), null);
    }

    /**
     * Asks to open the Wi-Fi settings, where the phone joins the camera's network.
     */
    public static void showConnectGuide(final Activity activity) {
        DialogHelper.show(activity, activity.getString(StringRes.fn_title_open_wifi_page), activity.getString(StringRes.fn_msg_ask_to_setting_connect),
                Gravity.CENTER, activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }, activity.getString(StringRes.fn_btn_cancel), null);
    }

    public static void showWifiConnect(Activity activity) {
        showWifiStation(activity, null);
    }

    /**
     * Asks to open the Wi-Fi settings, where the camera's network (ssid, when known) is chosen.
     */
    public static void showWifiConnect(Activity activity, String ssid) {
        showWifiStation(activity, ssid);
    }

    public static void showWifiStation(final Activity activity, String ssid) {
        String message = activity.getString(StringRes.fn_msg_open_wifi_page) + (ssid != null ? "\n" + ssid : "");
        DialogHelper.show(activity, activity.getString(StringRes.fn_title_open_wifi_page), message, Gravity.CENTER,
                activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }, activity.getString(StringRes.fn_btn_cancel), null);
    }

    public static void showHotspot(final Activity activity) {
        DialogHelper.show(activity, activity.getString(StringRes.fn_title_open_hotspot_page), activity.getString(StringRes.fn_msg_open_hotspot_page),
                Gravity.CENTER, activity.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                }, activity.getString(StringRes.fn_btn_cancel), null);
    }

    /**
     * Lets the user choose how the camera joins: another Wi-Fi network or the phone's hotspot.
     */
    public static void showConnectType(final Activity activity) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(activity.getString(StringRes.fn_title_camera_wifi_mode));
        dialog.setPositiveButton(activity.getString(StringRes.fn_item_specify_wifi), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                showWifiStation(activity, null);
            }
        }, true);
        dialog.setNegativeButton(activity.getString(StringRes.fn_item_mobile_hotspot), new MessageDialog.ButtonListener() {
            @Override
            public void onClick(MessageDialog dialog, int which) {
                showHotspot(activity);
            }
        }, true);
        dialog.show();
    }
}
