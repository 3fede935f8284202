/*
 * Connects to one device with no options, sends DisconnectFromDevice for it, and checks that
 * Disconnected is the last message Unity gets and that the GATT was closed.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void disconnectsAndClosesTheGatt() {
        host.initialize();
        BluetoothGatt gatt = host.connect("00:00:00:00:00:01", "");
        host.send("DisconnectFromDevice|00:00:00:00:00:01");

        // Only the last message is checked, since connecting has already produced scan, device and
        // connection messages before it.
        assertEquals("DeviceConnectionStateChanged|00:00:00:00:00:01|Disconnected|%", host.messages().get(host.messages().size() - 1));
        assertTrue(shadowOf(gatt).isClosed());
    }
}
