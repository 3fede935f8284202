/*
 * Tests scanning end to end through UnityHost. A device that advertises during a scan is reported,
 * stopping the scan and then an adapter-off broadcast each change the scan state, and the device
 * is then reported gone. A second test builds the adapter wrapper with Bluetooth support off and
 * records its calls to the scan listener.
 */
package dk.alnolin.cubb.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void scanReportsDevicesAndFollowsTheAdapter() {
        host.initialize();
        host.send("SetScanState|T");
        UnityHost.advertise("00:00:00:00:00:01");
        // Stopping the scan reports NotScanning, but the device is only reported gone after the
        // adapter turns off.
        host.send("SetScanState|F");
        // The adapter change arrives as a system broadcast, delivered on the main looper, hence
        // the idle below.
        host.activity.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("ScanStateChanged|NotScanning", "ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning",
                "DeviceStateChanged|00:00:00:00:00:01|Visible|%|" + UnityHost.SERVICE + "|-60|AEA=",
                "ScanStateChanged|NotScanning", "ScanStateChanged|BluetoothDisabled", "DeviceDisappeared|00:00:00:00:00:01"),
                host.messages());
    }

    @Test
    public void withoutAnAdapterScanningIsLeftAlone() {
        // Turns Bluetooth support off before the wrapper is built, so it finds no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final List<String> calls = new ArrayList<>();
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                // The listener is a recorder, so each callback becomes a "method [arguments]"
                // string in calls.
                AndroidBluetoothAdapterWrapper adapter = new AndroidBluetoothAdapterWrapperImpl(host.activity, UnityHost.recorder(AndroidBluetoothScanCallbackListener.class, calls));
                adapter.startScan();
                adapter.stopScan();
            }
        });

        // Construction reports Integer.MIN_VALUE and false to initScanState, and startScan and
        // stopScan add no calls to the listener.
        assertEquals(Arrays.asList("initScanState [" + Integer.MIN_VALUE + ", false]"), calls);
    }
}
