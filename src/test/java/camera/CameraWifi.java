package camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.CameraConnector;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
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
     * The phone's own lenses in the host, a back and a front one, before the app starts.
     */
    public static void lenses() {
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * The phone leaves the camera at the end of a test: the app is closed first, so no screen
     * opens the connection screen that connects again, a connect under way is let end (one that
     * died half way no longer blocks the next), every camera is let go, so none of them dials the
     * next test's stand-in, and the stand-in stops.
     */
    public static void leave(CameraStandIn stand) throws Exception {
        try {
            if (MainActivity.instance != null) MainActivity.instance.finish();
            Field connecting = CameraConnector.class.getDeclaredField("connecting");
            connecting.setAccessible(true);
            for (int i = 0; i < 500 && (Boolean) connecting.get(null); i++) Thread.sleep(20);
            connecting.set(null, false);
            for (CameraDevice device : CameraDevice.getAll()) device.disconnectCamera(false);
        } finally {
            if (stand != null) stand.stop();
        }
    }

    /**
     * DhcpInfo's order: the first byte of the address is the lowest.
     */
    private static int toInt(InetAddress address) {
        byte[] b = address.getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
