/*
 * Connects, sends three packets with the same fields to one characteristic without idling in
 * between, and checks that the middle one is reported dropped and that the latest write to the
 * GATT carries the third packet's data.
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
public class SendPacketTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void aPacketWaitingInItsGroupIsReplaced() {
        host.initialize();
        BluetoothGatt gatt = host.connect("00:00:00:00:00:01", "");
        // Each message adds the base64 data and then the fields 5 and 0; only the last field, the
        // packet ID that PacketDropped reports, differs.
        String to = "SendPacket|00:00:00:00:00:01|" + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC + "|";

        // All three arrive before the first write completes: the third replaces the second.
        CUBBNative.getInstance().handleMessageFromUnity(to + UnityHost.base64("one") + "|5|0|1");
        CUBBNative.getInstance().handleMessageFromUnity(to + UnityHost.base64("two") + "|5|0|2");
        CUBBNative.getInstance().handleMessageFromUnity(to + UnityHost.base64("three") + "|5|0|3");
        // One waitForPlugin after all three lets them reach the queue together.
        UnityHost.waitForPlugin();

        assertTrue(host.messages().contains("PacketDropped|00:00:00:00:00:01|" + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC + "|2"));
        // The GATT keeps only its latest write, so this shows that "three" went out after any
        // earlier packet.
        assertEquals("three", new String(shadowOf(gatt).getLatestWrittenBytes()));
    }
}
