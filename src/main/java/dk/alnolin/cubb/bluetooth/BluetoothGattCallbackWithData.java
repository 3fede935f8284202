/*
 * Declares the gatt events that SerializingBluetoothGattCallback forwards on its handler's thread,
 * with the same arguments as BluetoothGattCallback.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The gatt callbacks that the bridge handles; a changed characteristic comes with its value.
 */
public interface BluetoothGattCallbackWithData {
    void onConnectionStateChange(BluetoothGatt gatt, int status, int toState);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
    /**
     * The value comes as its own array, so implementers read data rather than the characteristic's
     * current value.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data);
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
