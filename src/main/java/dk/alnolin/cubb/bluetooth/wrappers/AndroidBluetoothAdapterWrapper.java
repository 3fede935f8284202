/*
 * Puts starting and stopping a scan behind two methods.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

public interface AndroidBluetoothAdapterWrapper {
    void startScan();
    void stopScan();
}
