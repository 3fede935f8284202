/*
 * Adapts Android's BluetoothGattCallback to a BluetoothGattCallbackWithData. The system can call
 * these methods on a thread other than the bridge's own, so each override captures its arguments
 * and posts a Runnable to the handler. The wrapped callback therefore sees every event on the
 * handler's thread, in the order the posts were queued. Notifications from both
 * onCharacteristicChanged forms pass through the three-argument form. The two-argument form first
 * copies the value.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

/**
 * Hands the gatt callbacks on to a BluetoothGattCallbackWithData on the handler's thread.
 */
public class SerializingBluetoothGattCallback extends BluetoothGattCallback {
    /**
     * Every forwarded call runs on this handler's looper thread, one at a time.
     */
    private final Handler handler;
    private final BluetoothGattCallbackWithData callback;

    public SerializingBluetoothGattCallback(Handler handler, BluetoothGattCallbackWithData callback) {
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * The arguments are final so that the anonymous Runnable can capture them; newState is passed
     * on as the interface's toState.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onServicesDiscovered(gatt, status);
            }
        });
    }

    /**
     * Below Android 13 only this form is called; the characteristic's value is copied now, since
     * the next notification overwrites it.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        // The clone gives the posted Runnable an array of its own, which later notifications
        // cannot change before it runs. A null value is passed on as null.
        onCharacteristicChanged(gatt, characteristic, value == null ? null : value.clone());
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        // Both forms end here. The value is handed to the Runnable as received, with no further
        // copy.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMtuChanged(gatt, mtu, status);
            }
        });
    }
}
