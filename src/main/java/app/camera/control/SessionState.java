package app.camera.control;

import java.util.HashMap;

import app.camera.util.BleClient;
import app.camera.util.SocketClient;

/**
 * The link a CameraControl runs on and what outlives one session: the token and the device info,
 * which a later session may reuse once.
 */
public class SessionState {
    final SocketClient socketClient;
    final BleClient bleClient;
    boolean reuse;
    int token = -1;
    HashMap<String, Object> deviceInfo;

    /**
     * A null bleClient selects the socket link.
     */
    public SessionState(SocketClient socketClient, BleClient bleClient) {
        this.socketClient = socketClient;
        this.bleClient = bleClient;
    }
}
