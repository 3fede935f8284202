package dk.alnolin.cubb.model;

/**
 * The combined adapter and scan state that Unity receives as ScanStateChanged.
 */
public enum AdapterScanState {
    TurningOnScanning,
    Scanning,
    NotScanning,
    BluetoothDisabled,
    BluetoothUnavailable
}
