package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

/**
 * Told by the adapter wrapper about adapter states, discovery and scan results.
 */
public interface AndroidBluetoothScanCallbackListener {
    void aboutToStartScanning();
    void initScanState(int scanState, boolean discoveryMode);
    void adapterStateChanged(int newAdapterState);
    void discoveryModeChanged(boolean discoveryMode);
    void onScanResult(BluetoothDevice btDevice, int rssi, ScanRecord scanRecord);
}
