/*
 * Checks that before Initialize the plug-in sends Unity neither logs nor messages, and that after
 * it a scan reports the advertised service and a failed handler call is logged as an error.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void knownServicesAreReportedAndLogsReachUnity() {
        // Sent before Initialize; neither this nor the advertisement below reaches Unity, so the
        // log list is still empty.
        host.send("SetScanState|T");
        UnityHost.advertise("00:00:00:00:00:01");
        assertEquals(Collections.emptyList(), host.logs());

        host.initialize();
        UnityHost.advertise("00:00:00:00:00:02");
        // A malformed size is caught and logged with its exception, as an error.
        host.send("RequestMtuSize|00:00:00:00:00:02|large");

        // Nothing mentions the device at ...01, which advertised before Initialize, and the scan
        // states start over once Initialize has run.
        assertEquals(Arrays.asList("ScanStateChanged|NotScanning", "ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning",
                "DeviceStateChanged|00:00:00:00:00:02|Visible|%|" + UnityHost.SERVICE + "|-60|AEA="), host.messages());
        assertTrue(host.logs().contains("DEBUG handleMessageFromUnity: 'RequestMtuSize|00:00:00:00:00:02|large'"));
        // "large" can't be read as a size, so the call to requestMtuSize fails; the DEBUG line
        // shows that the message reached the handler first.
        assertTrue(host.logs().contains("ERROR Failed to invoke requestMtuSize method"));
    }
}
