/*
 * Connects with HardAck and sends one packet that asks to be told when it is transmitted, then
 * checks that the last message reports ID 7 for that characteristic.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketTransmittedTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void anAcknowledgedWriteIsReported() {
        host.initialize();
        host.connect("00:00:00:00:00:01", "sendStrategy=HardAck");
        host.send("SendPacketNotifyOnDataTransmitted|00:00:00:00:00:01|" + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC
                + "|" + UnityHost.base64("data") + "|7|F");

        // It is the last message because the report arrives before send returns from its
        // waitForPlugin.
        assertEquals("PacketTransmitted|00:00:00:00:00:01|" + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC + "|7",
                host.messages().get(host.messages().size() - 1));
    }
}
