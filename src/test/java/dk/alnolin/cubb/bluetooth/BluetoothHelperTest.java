/*
 * Checks two static helpers of BluetoothHelper: turning a characteristic's property bits into the
 * names of their constants, and finding a characteristic by UUID in a gatt service.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothGattService;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    @Test
    public void propertyBitsGiveTheirNames() {
        // 0x12 is PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10), listed from the lowest bit up.
        // 0x100 matches no named property, so the list is empty.
        assertEquals(Arrays.asList("PROPERTY_READ", "PROPERTY_NOTIFY"), BluetoothHelper.arrayOfStringsFromCharacteristicProperties(0x12));
        assertEquals(Collections.emptyList(), BluetoothHelper.arrayOfStringsFromCharacteristicProperties(0x100));
    }

    @Test
    public void characteristicsAreLookedUpInTheService() {
        BluetoothGattService service = UnityHost.gattService();
        UUID uuid = UUID.fromString(UnityHost.SECOND_CHARACTERISTIC);

        assertSame(service.getCharacteristic(uuid), BluetoothHelper.create(uuid, service));
        // An unknown UUID yields null, not an exception.
        assertNull(BluetoothHelper.create(UUID.randomUUID(), service));
    }
}
