/*
 * Drives a Model on the plug-in's handler thread through adapter and discovery events, recording
 * each call it makes to its upward sender. It then checks that a scan state is sent only when it
 * changes, and that a visible device that isn't connected is reported gone once Bluetooth becomes
 * unavailable.
 */
package dk.alnolin.cubb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void adapterAndDiscoveryMapToScanStatesPublishedOnChange() {
        final List<String> calls = new ArrayList<>();
        // The Model is built and driven inside onPluginThread, so it runs on the plug-in's thread,
        // and any exception thrown there is rethrown here and fails the test.
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                Model model = new Model(UnityHost.recorder(IModel.IModelUpwardMessageSender.class, calls));
                // An adapter that is on but not discovering gives the first state, NotScanning.
                model.initScanState(BluetoothAdapter.STATE_ON, false);
                model.aboutToStartScanning();
                model.discoveryModeChanged(true);
                // The repeated call keeps the state at Scanning, so nothing is sent between
                // Scanning and BluetoothDisabled.
                model.discoveryModeChanged(true);
                model.updateDeviceProperties(ShadowBluetoothDevice.newInstance("00:00:00:00:00:01"), DeviceVisibilityState.Visible,
                        UUID.fromString(UnityHost.SERVICE), -60, null);
                // TURNING_OFF maps to BluetoothDisabled, and ON again while discovery is still on
                // maps back to Scanning.
                model.adapterStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
                model.adapterStateChanged(BluetoothAdapter.STATE_ON);
                // Integer.MIN_VALUE is what the adapter wrapper reports when Bluetooth isn't
                // supported (see ScanTest), and it maps to BluetoothUnavailable.
                model.adapterStateChanged(Integer.MIN_VALUE);
            }
        });

        // Only scan-state messages are kept, so device messages in between don't disturb the
        // ordered comparison.
        List<String> states = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("sendAdapterStateChanged")) states.add(call);
        }
        assertEquals(Arrays.asList("sendAdapterStateChanged [NotScanning]", "sendAdapterStateChanged [TurningOnScanning]",
                "sendAdapterStateChanged [Scanning]", "sendAdapterStateChanged [BluetoothDisabled]",
                "sendAdapterStateChanged [Scanning]", "sendAdapterStateChanged [BluetoothUnavailable]"), states);
        // Without Bluetooth, devices that aren't connected are forgotten.
        assertTrue(calls.contains("sendDeviceDisappeared [00:00:00:00:00:01]"));
    }
}
