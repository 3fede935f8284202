/*
 * Connects, asks for an MTU of 185, and checks that Unity is told the MTU changed to that size.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MtuTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void theNegotiatedMtuIsReported() {
        host.initialize();
        host.connect("00:00:00:00:00:01", "");
        // The size is sent as decimal text; InitializeTest shows that a non-numeric size makes the
        // call fail instead.
        host.send("RequestMtuSize|00:00:00:00:00:01|185");

        assertTrue(host.messages().contains("MtuSizeChanged|00:00:00:00:00:01|185"));
    }
}
