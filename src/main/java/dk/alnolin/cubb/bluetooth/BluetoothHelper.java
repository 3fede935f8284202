/*
 * Finds a characteristic in a service by UUID and turns a characteristic property bitmask into the
 * names of its set flags. The Properties constants are ordered so that each ordinal equals the bit
 * position of the matching Android property flag, and the bitmask conversion depends on that
 * order.
 */
package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class BluetoothHelper
{
    /**
     * Scans the service's characteristics in order and returns the first one whose UUID matches,
     * or null if none matches.
     */
    public static BluetoothGattCharacteristic create(UUID uuid, BluetoothGattService service) {
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (uuid.equals(characteristic.getUuid())) {
                return characteristic;
            }
        }

        return null;
    }

    public static List<String> arrayOfStringsFromCharacteristicProperties(int characteristicProperties) {
        List<Properties> propertiesList = new ArrayList<>();
        for (Properties property : Properties.values()) {
            // Bit n maps to the constant with ordinal n. For example, 0x12 sets bits 1 and 4,
            // which gives PROPERTY_READ and PROPERTY_NOTIFY. Bits above 7 have no constant and are
            // ignored.
            if ((characteristicProperties & (1 << property.ordinal())) != 0) {
                propertiesList.add(property);
            }
        }

        List<String> result = new ArrayList<>();

        // EnumSet.copyOf throws on an empty collection, which is why the size is checked first; an
        // input of 0 returns an empty list.
        if (propertiesList.size() > 0) {
            for (Properties p : EnumSet.copyOf(propertiesList)) {
                result.add(p.name());
            }
        }

        return result;
    }

    /**
     * Reordering these constants would change which bit each name is read from.
     */
    public enum Properties {
        PROPERTY_BROADCAST,
        PROPERTY_READ,
        PROPERTY_WRITE_NO_RESPONSE,
        PROPERTY_WRITE,
        PROPERTY_NOTIFY,
        PROPERTY_INDICATE,
        PROPERTY_SIGNED_WRITE,
        PROPERTY_EXTENDED_PROPS
    }

    /**
     * The ordinals follow the bit positions of Android's permission flags, and UNUSED fills bit 3
     * so that the write permissions start at bit 4.
     */
    public enum Permissions {
        PERMISSION_READ,
        PERMISSION_READ_ENCRYPTED,
        PERMISSION_READ_ENCRYPTED_MITM,
        UNUSED,
        PERMISSION_WRITE,
        PERMISSION_WRITE_ENCRYPTED,
        PERMISSION_WRITE_ENCRYPTED_MITM,
        PERMISSION_WRITE_SIGNED,
        PERMISSION_WRITE_SIGNED_MITM
    }
}
