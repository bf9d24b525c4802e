package camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The phone's side in the host: joined to the camera's Wi-Fi, where the camera (the stand-in on
 * this machine) is the gateway.
 */
public class CameraWifi {

    public static void join(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = toInt(loopback);
        dhcp.ipAddress = toInt(loopback);
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(loopback);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * DhcpInfo's order: the first byte of the address is the lowest.
     */
    private static int toInt(InetAddress address) {
        byte[] b = address.getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
