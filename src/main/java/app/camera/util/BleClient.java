package app.camera.util;

import java.util.Collection;
import java.util.UUID;

/**
 * A Bluetooth LE GATT link to a camera. Calls block up to their timeout; status receives the GATT
 * status of a failed step. This host has no Bluetooth radio, so nothing implements it here and
 * cameras are reached over the socket link.
 */
public interface BleClient {

    interface Listener {
        void onDisconnected(BleClient client);
    }

    interface DataListener {
        void onDataReceived(BleClient client, UUID characteristic, byte[] value);
    }

    boolean isConnected();

    boolean connect(int mtu, long timeout);

    Collection<UUID> getServiceUuids();

    Collection<UUID> getCharacteristicUuids(UUID service);

    boolean setNotification(UUID service, UUID characteristic, boolean enable, long timeout, int[] status);

    /**
     * Returns the written value, or null when the write failed.
     */
    Object writeCharacteristic(UUID service, UUID characteristic, String value, long timeout, int[] status);

    byte[] readCharacteristic(UUID service, UUID characteristic, long timeout, int[] status);

    void disconnect();

    void setListener(Listener listener);

    void setDataListener(DataListener listener);
}
