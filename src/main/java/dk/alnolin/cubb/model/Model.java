package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.UUID;

/**
 * Tracks adapter and discovery state and publishes the combined scan state when it changes. It
 * owns the device database, which is ticked every 3 seconds.
 */
public class Model implements IModel {

    /**
     * The first run is posted to the given handler; every later run is reposted through
     * HandlerHelper, 3000 ms apart.
     */
    private class PeriodicChecker implements Runnable {
        private static final int INTERVAL = 3000;

        public PeriodicChecker() {
        }

        public void start(Handler handler) {
            handler.postDelayed(this, INTERVAL);
        }

        @Override
        public void run() {
            // Catching here means one failing tick does not stop the repost below.
            try {
                onTicked();
            } catch (Exception e) {
                LDSDKLogger.e("PeriodicChecker encountered an error", e);
            }
            HandlerHelper.postDelayed(this, INTERVAL);
        }

        private void onTicked() {
            deviceDatabase.onTicked();
        }
    }

    private final IModelUpwardMessageSender upwardComm;
    private final DeviceDatabase deviceDatabase;
    private int lastAdapterState = BluetoothAdapter.STATE_OFF;
    private boolean lastDiscoveryMode = false;
    /**
     * Starts as null so the first computed state is always published.
     */
    private AdapterScanState lastPublishedState = null;

    public Model(IModelUpwardMessageSender upwardComm) {
        this.upwardComm = upwardComm;
        this.deviceDatabase = new DeviceDatabase(upwardComm);
        PeriodicChecker checker = new PeriodicChecker();
        checker.start(HandlerHelper.getMainHandler());
    }

    @Override
    public void aboutToStartScanning() {
        adapterScanStateChanged(AdapterScanState.TurningOnScanning);
    }

    @Override
    public void initScanState(int adapterState, boolean discoveryMode) {
        lastAdapterState = adapterState;
        lastDiscoveryMode = discoveryMode;
        updateAdapterState();
    }

    @Override
    public void adapterStateChanged(int newState) {
        this.lastAdapterState = newState;
        updateAdapterState();
    }

    @Override
    public void discoveryModeChanged(boolean newState) {
        this.lastDiscoveryMode = newState;
        updateAdapterState();
    }

    private void updateAdapterState() {
        AdapterScanState scanState = calculateAdapterScanState(lastAdapterState, lastDiscoveryMode);
        adapterScanStateChanged(scanState);
    }

    private void adapterScanStateChanged(AdapterScanState scanState) {
        if (scanState != lastPublishedState) {
            upwardComm.sendAdapterStateChanged(scanState);
            lastPublishedState = scanState;
        }

        // This runs on every call, not only on a change, so repeated disabled or unavailable
        // reports keep clearing non-connected devices.
        switch (scanState) {
            case BluetoothUnavailable:
            case BluetoothDisabled:
                // Without bluetooth, devices that aren't connected are dropped.
                deviceDatabase.forgetAllNonconnectedDevices();
                break;
        }
    }

    private AdapterScanState calculateAdapterScanState(int adapterState, boolean inDiscoveryMode) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_ON: // Adapter is on, and ready for use
                return inDiscoveryMode ? AdapterScanState.Scanning : AdapterScanState.NotScanning;

            case BluetoothAdapter.STATE_OFF: // Adapter is off.
            case BluetoothAdapter.STATE_TURNING_ON: // Local adapter is turning on. However local clients should wait for STATE_ON before attempting to use the adapter.
            case BluetoothAdapter.STATE_TURNING_OFF: // Local adapter is turning off. Local clients should immediately attempt graceful disconnection of any remote links.
                return AdapterScanState.BluetoothDisabled;

            // Integer.MIN_VALUE and STATE_CONNECTING are listed but map the same as any unknown
            // state.
            case Integer.MIN_VALUE:
            case BluetoothAdapter.STATE_CONNECTING:
            default: // Any other state (e.g. Adapter is connecting/disconnecting)
                return AdapterScanState.BluetoothUnavailable;
        }
    }

    public void updateDeviceProperties(BluetoothDevice bluetoothDevice, DeviceVisibilityState visibility, UUID serviceGUID, int rssi, byte[] manuData) {
        CUBBNative.assertSerialAccess();
        deviceDatabase.update(bluetoothDevice, visibility, serviceGUID, rssi, manuData);
    }

    public DeviceDatabase.DeviceEntry getDeviceEntryByID(String deviceId) {
        CUBBNative.assertSerialAccess();
        return deviceDatabase.getDeviceEntryByID(deviceId);
    }

    /**
     * Call this when we figure out that a device has connected/disconnected.
     * @param deviceEntry The DeviceEntry representing the device that changed.
     * @param newState The new connectivity state.
     */
    @Override
    public void updateDeviceConnectivity(DeviceDatabase.DeviceEntry deviceEntry, DeviceConnectionState newState, String exceptionDescription) {
        CUBBNative.assertSerialAccess();
        // A real change also creates or drops the entry's send queue.
        boolean changed = deviceEntry.update(newState);
        // we also want connectivity errors to be propagated back to the native layer
        if (changed || exceptionDescription != null) {
            upwardComm.sendDeviceConnectionStateChanged(deviceEntry.id, newState, exceptionDescription);
        }
    }

}
