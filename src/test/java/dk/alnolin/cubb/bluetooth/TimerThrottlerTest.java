/*
 * Checks TimerThrottler's window of the last three send times over 100 ms.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimerThrottlerTest {

    @Test
    public void waitsUntilTheOldestSendLeavesTheWindow() {
        TimerThrottler throttler = new TimerThrottler(3, 100);
        throttler.registerSendTime(1000);
        throttler.registerSendTime(1010);
        assertTrue(throttler.calculateDelayAmount(1020) <= 0);

        throttler.registerSendTime(1020);
        // At 1050 the oldest send, 1000, leaves the window at 1100, a delay of 50. After 1100
        // replaces it, the oldest is 1010, which leaves at 1110, a delay of 10.
        assertEquals(50, throttler.calculateDelayAmount(1050));
        // The fourth send takes the place of the oldest.
        throttler.registerSendTime(1100);
        assertEquals(10, throttler.calculateDelayAmount(1100));
    }
}
