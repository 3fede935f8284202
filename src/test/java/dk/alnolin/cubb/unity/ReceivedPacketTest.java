/*
 * Connects, has the device notify a new value on the characteristic, and checks that Unity
 * receives it as a ReceivedPacket message carrying the base64-encoded value.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReceivedPacketTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void notificationsReachUnity() {
        host.initialize();
        BluetoothGatt gatt = host.connect("00:00:00:00:00:01", "");
        // Looked up on the GATT, where connect made the service from gattService() available.
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(UnityHost.SERVICE))
                .getCharacteristic(UUID.fromString(UnityHost.CHARACTERISTIC));

        // The device notifies a new value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, "news".getBytes());
        // waitForPlugin lets the plug-in's handler thread finish before the messages are read.
        UnityHost.waitForPlugin();

        assertTrue(host.messages().contains("ReceivedPacket|00:00:00:00:00:01|" + UnityHost.SERVICE + "|"
                + UnityHost.CHARACTERISTIC + "|" + UnityHost.base64("news")));
    }
}
