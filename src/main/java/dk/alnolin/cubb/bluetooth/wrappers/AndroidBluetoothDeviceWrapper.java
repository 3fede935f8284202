/*
 * Groups what the bridge needs from one remote device: its name and address, its gatt connection
 * with the helper and send throttler that belong to it, and the lookup of characteristics to write
 * to.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;

import java.util.UUID;

/**
 * One remote device: its properties, its gatt and the throttler that writes to it.
 */
public interface AndroidBluetoothDeviceWrapper {
    BluetoothDevice getDevice();
    String getName();
    String getAddress();
    BluetoothGattHelper getBluetoothGattHelper();
    SendThrottler getSendThrottler();
    /**
     * The callback is a SerializingBluetoothGattCallback, so this connection's events reach the
     * bridge on that callback's handler thread.
     */
    void connectGatt(Context context, ConnectionOptions connectionOptions, SerializingBluetoothGattCallback callback);
    void closeGatt();
    void handleServicesDiscovered();
    BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceId, UUID characteristicUuid);
}
