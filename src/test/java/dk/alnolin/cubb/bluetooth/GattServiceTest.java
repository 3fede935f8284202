/*
 * Checks that GattService.create reads services from the GattServices JSON array into a map keyed
 * by UUID, dropping entries it cannot use.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattServiceTest {
    private static final String S1 = "00000001-0000-1000-8000-00805f9b34fb";
    private static final String S2 = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String C1 = "00000011-0000-1000-8000-00805f9b34fb";
    private static final String C2 = "00000012-0000-1000-8000-00805f9b34fb";

    @Test
    public void badEntriesAreSkipped() {
        // Dropped: the number 5, S1 without a Characteristics array, and the service whose UUID is
        // bad. Of S2's three characteristics, only C2, which has both a valid UUID and a
        // NotifyValue, ends up in getCharacteristics().
        Map<UUID, GattService> services = GattService.create("{\"GattServices\":[5,{\"Uuid\":\"" + S1 + "\"},{\"Uuid\":\"bad\",\"Characteristics\":[]},"
                + "{\"Uuid\":\"" + S2 + "\",\"Characteristics\":[{\"Uuid\":\"" + C1 + "\"},{\"Uuid\":\"bad\",\"NotifyValue\":true},{\"Uuid\":\"" + C2 + "\",\"NotifyValue\":true}]}]}");

        assertEquals(1, services.size());
        GattService service = services.get(UUID.fromString(S2));
        assertEquals(1, service.getCharacteristics().length);
        assertTrue(service.getCharacteristic(UUID.fromString(C2)).getNotifyValue());
        // Input that is not JSON yields an empty map, not an exception.
        assertTrue(GattService.create("not json").isEmpty());
    }
}
