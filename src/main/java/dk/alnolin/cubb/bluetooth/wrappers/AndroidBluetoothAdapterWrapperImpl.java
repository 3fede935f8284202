/*
 * Wraps the platform Bluetooth adapter for BLE scanning. The constructor fetches the adapter from
 * the system Bluetooth service, reports its initial state to the listener and registers a receiver
 * for adapter state broadcasts. startScan and stopScan drive the LE scanner and report discovery
 * on or off to the listener. Scan results and failures arrive through a SerializingScanCallback
 * built on the main handler and are forwarded to the same listener, so broadcasts, scan callbacks
 * and start/stop calls all feed one listener.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import dk.alnolin.cubb.bluetooth.SerializingScanCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayList;

/**
 * Scans for BLE devices and notifies a listener about scan results and adapter state changes.
 */
public class AndroidBluetoothAdapterWrapperImpl implements AndroidBluetoothAdapterWrapper {
    private static final String TAG = "ABTAW";

    /**
     * Application context rather than the caller's context; used for registering the broadcast
     * receiver and for permission checks.
     */
    private final Context applicationContext;
    /**
     * Null when the device has no Bluetooth adapter; startScan and stopScan test for this before
     * using it.
     */
    private final BluetoothAdapter adapter;
    private final AndroidBluetoothScanCallbackListener listener;

    /**
     * Written by startScan just before the listener is told scanning is about to start.
     */
    private volatile BluetoothLeScanner theScanner;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener != null) {
                final String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED: {
                        // -1 is the fallback when the broadcast carries no state extra, so only
                        // real states reach adapterStateChanged.
                        final int newState = intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE, -1);
                        Log.i(TAG, "broadcastReceiver: new state: " + newState + " / " + adapter.getState());
                        if (newState != -1) {
                            listener.adapterStateChanged(newState);
                        }
                        // Turning off counts as discovery stopped already, since a scan cannot
                        // continue while the adapter shuts down.
                        if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_TURNING_OFF) {
                            if (listener != null) {
                                listener.discoveryModeChanged(false);
                            }
                        }
                    }
                    break;


                    default: {
                        Log.w(TAG, "Unexpected broadcast: " + action);
                    }
                }
            }
        }
    };

    /**
     * The platform callback is wrapped in a SerializingScanCallback with the main handler; the
     * same instance is passed to both startScan and stopScan so the platform can match the stop to
     * the scan.
     */
    private final SerializingScanCallback scanCallback = new SerializingScanCallback(HandlerHelper.getMainHandler(), new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            ScanRecord scanRecord = result.getScanRecord();
            // A result without a scan record has no services to match, so it is ignored.
            if (scanRecord == null) {
                return;
            }
            if (listener != null) {
                listener.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
            } else {
                Log.i(TAG, "onScanResult: No listener.");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // SCAN_FAILED_ALREADY_STARTED means a scan with this callback is already running, so
            // discovery mode is left as it is; every other error code reports discovery off.
            if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                Log.i(TAG, "Bluetooth scanning already");
            } else {
                Log.e(TAG, "Bluetooth scanning failed: errorCode=" + errorCode);
                if (listener != null) {
                    listener.discoveryModeChanged(false);
                }
            }
        }
    });

    /**
     * @throws IllegalStateException if the Bluetooth system service is unavailable.
     */
    public AndroidBluetoothAdapterWrapperImpl(Context context, AndroidBluetoothScanCallbackListener listener) throws IllegalStateException {
        applicationContext = context.getApplicationContext();
        this.listener = listener;
        // getSystemService can return null, which is turned into the documented
        // IllegalStateException.
        BluetoothManager btManager = (BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            throw new IllegalStateException("getSystemService() returned null");
        }

        adapter = btManager.getAdapter();
        Log.i(TAG, "ctor: adapter=" + adapter);
        // Integer.MIN_VALUE stands in for "no adapter", as it is none of the BluetoothAdapter
        // state values; discovery always starts as off.
        if (adapter != null) {
            listener.initScanState(adapter.getState(), false);

        } else {
            listener.initScanState(Integer.MIN_VALUE, false);
        }
        subscribeToIntent(broadcastReceiver, BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    private void subscribeToIntent(final BroadcastReceiver receiver, final String action) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        applicationContext.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void startScan() {

        // There is no scanner without an adapter, and getBluetoothLeScanner returns null while
        // Bluetooth is off. The method then returns without notifying the listener.
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }

        // An empty filter list puts no filter on the scan, so every advertising device is
        // reported.
        ArrayList<ScanFilter> filters = new ArrayList<>();

        // Low latency scanning with results reported immediately
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();

        // Start the scan
        theScanner = scanner;
        // Called before the enabled check, so the listener hears this even when the scan is then
        // refused below.
        listener.aboutToStartScanning();

        // With Bluetooth disabled, discovery is reported off and no LE scan is started.
        if (!adapter.isEnabled()) {
            if (listener != null) {
                listener.discoveryModeChanged(false);
            }

        } else {

            // Stop classic discovery
            if (adapter.isDiscovering()) {
                LDSDKLogger.i("Cancelling classic BT discovery");
                try {
                    // Any exception here is logged and swallowed so that the LE scan below still
                    // starts.
                    adapter.cancelDiscovery();
                } catch (Exception e) {
                    LDSDKLogger.e("Cancelling classic BT discovery failed", e);
                }
            }

            if (listener != null) {
                // Discovery is reported on before startScan is called; a later failure is reported
                // back as off through onScanFailed.
                listener.discoveryModeChanged(true);
            }

            scanner.startScan(filters, settings, scanCallback);
        }
    }


    @Override
    public void stopScan() {

        // With no scanner (no adapter, or Bluetooth off), the listener is not told that discovery
        // stopped.
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            try{
                // Must be the same callback object passed to startScan for the platform to find
                // the scan to stop.
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // This can be thrown when Bluetooth is off; the exception is swallowed.
                Log.w(TAG, "[cubb][adapterWrapper] exception in stopScan", e);
            }
            if (listener != null) {
                listener.discoveryModeChanged(false);
            }
        }
    }

    private boolean isPermissionGranted() {
        // Before Android M (API 23) there are no runtime permissions, so the permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            return false;
        }
    }

    private boolean isBluetoothEnabledOnDevice() {
        if (!adapter.isEnabled()) {
            return false;
        }
        return true;
    }
}
