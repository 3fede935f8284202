/*
 * Holds one BluetoothGatt handle and wraps disconnect, close and service lookup so that each does
 * nothing harmful when no handle is set. A successful closeGatt clears the handle. After that,
 * disconnect and closeGatt do nothing and getServices returns an empty list until setBluetoothGatt
 * supplies a new handle.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BluetoothGattHelper
{
    public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt bluetoothGatt;

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    public void disconnect() {
        Log.i("GattHelper", "disconnect: bluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    public void closeGatt() {
        Log.i("GattHelper", "closeGatt: bluetoothGatt=" + bluetoothGatt);
        if (bluetoothGatt == null)
            return;

        try {
            LDSDKLogger.d("Closing BluetoothGatt");
            bluetoothGatt.close();
            // The handle is cleared only after close returns, so if close throws, the handle is
            // kept and a later closeGatt tries again.
            bluetoothGatt = null;
        } catch (Exception e) {
            LDSDKLogger.e("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
        }
    }

    public List<BluetoothGattService> getServices() {
        if (bluetoothGatt != null)
            return bluetoothGatt.getServices();

        // When no handle is set, this returns an empty list instead of null, so callers can
        // iterate without a null check.
        return Collections.emptyList();
    }
}
