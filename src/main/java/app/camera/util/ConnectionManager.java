package app.camera.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's side of the camera link: its Wi-Fi addresses and hotspot state, read from the
 * system.
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    private final Context context;
    private final WifiManager wifiManager;

    private ConnectionManager(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ConnectionManager(context);
        }
        return instance;
    }

    /**
     * Whether the phone runs its own hotspot (read through the hidden WifiManager call; false when
     * it cannot be read).
     */
    public boolean isApEnabled() {
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The phone's IPv4 address on its hotspot interface, or null.
     */
    public String getApAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (!name.startsWith("ap") && !name.startsWith("swlan") && !name.equals("wlan1")) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return null;
    }

    /**
     * The phone's address on the Wi-Fi network it joined.
     */
    public String getWifiAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return Formatter.formatIpAddress(info != null ? info.getIpAddress() : 0);
    }

    /**
     * The joined network's gateway: a camera that runs the access point is the gateway. Null when
     * not on Wi-Fi.
     */
    public String getGatewayAddress() {
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return dhcp != null && dhcp.gateway != 0 ? Formatter.formatIpAddress(dhcp.gateway) : null;
    }

    /**
     * The phone has joined a Wi-Fi network (it has a gateway there).
     */
    public boolean isConnected() {
        return getGatewayAddress() != null;
    }

    /**
     * The phone is still joining a Wi-Fi network.
     */
    public boolean isConnecting() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && SupplicantState.isHandshakeState(info.getSupplicantState());
    }

    /**
     * The phone is in a Wi-Fi Direct group: a p2p interface has an IPv4 address.
     */
    public boolean isP2pConnected() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().startsWith("p2p")) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces readable
        }
        return false;
    }

    public String getDeviceName() {
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        return name != null ? name : Build.MODEL;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * The name of the Wi-Fi network the phone joined, without quotes; null when on none.
     */
    public String getCurrentSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
            return null;
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    /**
     * The phone's hotspot configuration (name and password), or null when it cannot be read.
     */
    public WifiConfiguration getApConfiguration() {
        try {
            return wifiManager.getWifiApConfiguration();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns the phone's hotspot on or off with the given configuration, through the hidden
     * WifiManager call; false when the system does not offer it or refuses.
     */
    public boolean setApEnabled(WifiConfiguration configuration, boolean enabled) {
        try {
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, configuration, enabled);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The networks the phone remembers; empty when it will not tell.
     */
    public List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        return networks != null ? networks : new ArrayList<WifiConfiguration>();
    }

    /**
     * Remembers the network and joins it. security: 0 open, 1 WPA/WPA2 with the password, 2 WEP
     * with the password as key 0. Returns the network id, or -1 when the phone refused it.
     */
    public int addNetwork(String ssid, String password, int security) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        if (security == 1 && password != null && !password.isEmpty()) {
            configuration.preSharedKey = "\"" + password + "\"";
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (security == 2 && password != null && !password.isEmpty()) {
            configuration.wepKeys[0] = "\"" + password + "\"";
            configuration.wepTxKeyIndex = 0;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(configuration);
        if (networkId != -1)
            wifiManager.enableNetwork(networkId, true);
        return networkId;
    }
}
