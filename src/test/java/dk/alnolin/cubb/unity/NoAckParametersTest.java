/*
 * Connects with the NoAck send strategy, sets the parameters 2 and 1000, and sends three packets.
 * It then advances the clock of the plug-in's looper to check that two packets are reported
 * transmitted at once, and the third only after a full 1000 ms.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import dk.alnolin.cubb.utils.HandlerHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoAckParametersTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void packetsArePacedToTheWindow() {
        host.initialize();
        host.connect("00:00:00:00:00:01", "sendStrategy=NoAck");
        // The clock starts near zero here; a phone's is far from it.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(Duration.ofSeconds(2));
        // With 2 and 1000, two packets go out at once and the third waits 1000 ms, as the
        // assertions below check.
        host.send("SetNoAckParameters|00:00:00:00:00:01|2|1000");
        for (int id = 1; id <= 3; id++) {
            // Sent without idling the looper between them, so all three arrive at the same clock
            // time.
            CUBBNative.getInstance().handleMessageFromUnity("SendPacketNotifyOnDataTransmitted|00:00:00:00:00:01|"
                    + UnityHost.SERVICE + "|" + UnityHost.CHARACTERISTIC + "|" + UnityHost.base64("data") + "|" + id + "|T");
        }
        // One waitForPlugin after the loop runs only what is due now, so the delayed third packet
        // stays queued.
        UnityHost.waitForPlugin();
        assertEquals("[1, 2]", transmitted().toString());

        // The third goes out when the first leaves the window.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("[1, 2]", transmitted().toString());
        // One more millisecond makes 1000, and the third is transmitted.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("[1, 2, 3]", transmitted().toString());
    }

    /**
     * Collects the packet ID (the last "|" field) of each PacketTransmitted message, in order.
     */
    private List<String> transmitted() {
        List<String> ids = new ArrayList<>();
        for (String message : host.messages()) {
            if (message.startsWith("PacketTransmitted|")) ids.add(message.substring(message.lastIndexOf('|') + 1));
        }
        return ids;
    }
}
