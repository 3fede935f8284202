/*
 * Sets the log level to 2, sends a message, then sets the level to 4, and checks which of those
 * steps were logged to Unity.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogLevelTest {
    @Rule
    public UnityHost host = new UnityHost();

    @Test
    public void levelFiltersWhatIsLogged() {
        host.initialize();
        // This message's own DEBUG line is still logged, since it comes before the new level
        // applies; level 2 is reported as INFO.
        host.send("SetLogLevel|2");
        // Under level 2 the DEBUG line for this message is filtered out.
        host.send("SetScanState|T");
        // Level 4 is expected to read as ERROR, and its INFO announcement must not reach Unity.
        host.send("SetLogLevel|4");

        assertTrue(host.logs().contains("DEBUG handleMessageFromUnity: 'SetLogLevel|2'"));
        assertTrue(host.logs().contains("INFO Setting log level to: INFO"));
        assertFalse(host.logs().contains("DEBUG handleMessageFromUnity: 'SetScanState|T'"));
        assertFalse(host.logs().contains("INFO Setting log level to: ERROR"));
    }
}
