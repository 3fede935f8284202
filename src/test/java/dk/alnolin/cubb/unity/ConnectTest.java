/*
 * Connects through UnityHost with a low connection priority, then asks to connect to an address
 * that was never advertised. It checks the connection states reported, the error for the unknown
 * device, and what the plug-in did to the GATT.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void connectsWithTheGivenPriorityAndSwitchesNotificationsOn() {
        host.initialize();
        // The options are sent base64-encoded, and "connectionPriority=low" is expected to become
        // CONNECTION_PRIORITY_LOW_POWER below.
        BluetoothGatt gatt = host.connect("00:00:00:00:00:01", "connectionPriority=low");
        host.send("ConnectToDevice|00:00:00:00:00:09|" + UnityHost.base64(""));

        // The first four messages come from starting the scan and the advertisement, so the
        // connection messages start at index 4; the trailing % is how a null field is serialized
        // (see MessageToUnityTest).
        assertEquals(Arrays.asList(
                "DeviceConnectionStateChanged|00:00:00:00:00:01|Connecting|%",
                "DeviceConnectionStateChanged|00:00:00:00:00:01|Connected|%",
                "Error|" + UnityHost.base64("Connect requested for unknown device: 00:00:00:00:00:09")),
                host.messages().subList(4, 7));
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt).getConnectionPriority());
        // The latest bytes written to the GATT are the notification-enable value, so notifications
        // were switched on while connecting.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(shadowOf(gatt).isConnected());
    }
}
