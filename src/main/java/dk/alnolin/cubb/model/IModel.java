/*
 * Defines the contract between the Bluetooth layer and the device model. Scan and adapter events
 * and device property and connectivity updates flow in through IModel. IModelUpwardMessageSender
 * carries the resulting state changes, packet events, errors and log lines back up.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface IModel {
    /**
     * Called right before scanning is started.
     */
    void aboutToStartScanning();
    void initScanState(int lastSeenAdapterState, boolean lastSeenDiscoveryMode);
    void adapterStateChanged(int newState);
    void discoveryModeChanged(boolean newState);
    void updateDeviceProperties(BluetoothDevice bluetoothDevice, DeviceVisibilityState visibility, UUID serviceGUID, int rssi, byte[] manuData);
    /**
     * exceptionDescription may be null. Model still reports upward when it is non-null, even if
     * the state did not change.
     */
    void updateDeviceConnectivity(DeviceDatabase.DeviceEntry entry, DeviceConnectionState newState, String exceptionDescription);

    DeviceDatabase.DeviceEntry getDeviceEntryByID(String id);

    /**
     * DeviceDatabase, Model and UnityCustomLogger all send through this interface.
     */
    public interface IModelUpwardMessageSender {
        void sendPacketDropped(String id, UUID service, UUID characteristic, int packetID);
        void sendPacketTransmitted(String id, UUID service, UUID characteristic, int packetID);
        void sendReceivedPacket(String id, UUID service, UUID characteristic, byte[] data);
        void sendAdapterStateChanged(AdapterScanState newState);
        void sendError(String error);
        void sendDeviceDisappeared(String deviceId);
        /**
         * DeviceDatabase sends the full set of current properties here, not just the ones that
         * changed.
         */
        void sendDeviceStateChanged(String deviceId, DeviceVisibilityState newVisibility, String deviceName, UUID serviceGUID, int rssi, byte[] manuData);
        void sendDeviceConnectionStateChanged(String deviceID, DeviceConnectionState newState, String exceptionDescription);
        void sendLogMessage(String message, String level);
        void sendMtuSizeChanged(String deviceID, int mtuSize);
    }
}
