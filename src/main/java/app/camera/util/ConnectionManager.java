package app.camera.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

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
}
