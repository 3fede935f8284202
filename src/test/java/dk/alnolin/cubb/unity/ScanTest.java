package dk.alnolin.cubb.unity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void scanReportsDevicesAndFollowsTheAdapter() {
        host.initialize();
        host.send("SetScanState|T");
        UnityHost.advertise("00:00:00:00:00:01");
        host.send("SetScanState|F");
        host.activity.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("ScanStateChanged|NotScanning", "ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning",
                "DeviceStateChanged|00:00:00:00:00:01|Visible|%|" + UnityHost.SERVICE + "|-60|AEA=",
                "ScanStateChanged|NotScanning", "ScanStateChanged|BluetoothDisabled", "DeviceDisappeared|00:00:00:00:00:01"),
                host.messages());
    }
}
