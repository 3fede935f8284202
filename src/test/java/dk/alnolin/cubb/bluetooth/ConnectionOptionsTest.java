/*
 * Checks how ConnectionOptions parses semicolon-separated key=value pairs and what it falls back
 * to.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionOptionsTest {

    @Test
    public void parsesEachOption() {
        // TRUE in capitals still sets autoConnect, and high maps to CONNECTION_PRIORITY_HIGH. The
        // unknown key other is ignored, even though its value holds a second equals sign.
        ConnectionOptions options = new ConnectionOptions("autoConnect=TRUE;sendStrategy=HardAck;connectionPriority=high;other=a=b");

        assertTrue(options.autoConnect);
        assertEquals(SendStrategy.HardAck, options.sendStrategy);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, (int) options.connectionPriority);
    }

    @Test
    public void unknownValuesKeepTheStrategyAndClearThePriority() {
        // A later pair overrides an earlier one. An unknown priority clears it to null, but an
        // unknown strategy keeps the last valid one; the empty entries change nothing.
        ConnectionOptions options = new ConnectionOptions("sendStrategy=NoAck;sendStrategy=Fast;connectionPriority=low;connectionPriority=turbo;;");
        assertEquals(SendStrategy.NoAck, options.sendStrategy);
        assertNull(options.connectionPriority);

        // A key without a value acts like an unknown value: the strategy stays and the priority
        // becomes null.
        ConnectionOptions missing = new ConnectionOptions("sendStrategy=NoAck;sendStrategy;connectionPriority");
        assertEquals(SendStrategy.NoAck, missing.sendStrategy);
        assertNull(missing.connectionPriority);

        // A null string gives the defaults.
        ConnectionOptions defaults = new ConnectionOptions(null);
        assertFalse(defaults.autoConnect);
        assertEquals(SendStrategy.SoftAck, defaults.sendStrategy);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_BALANCED, (int) defaults.connectionPriority);
    }
}
