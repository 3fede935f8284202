/*
 * Makes a separate copy of a BLE GATT characteristic that carries over the original's service and
 * instance id where it can. If the object is Parcelable, it is written to a Parcel and read back.
 * Otherwise it is rebuilt with the public constructor, and hidden setters are called through
 * reflection. Either way, a copy left without a service gets the original's service. A failed
 * parcel copy throws, but a failed reflection call is only logged as a warning.
 */
package dk.alnolin.cubb.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.lang.reflect.Method;

public class DocumentedHacks {
    public static BluetoothGattCharacteristic cloneGattCharacteristicForWriting(BluetoothGattCharacteristic chr) {
        BluetoothGattCharacteristic clonedChr;

        LDSDKLogger.d("addCharacteristic: Creating clone of characteristic " + chr.getUuid());
        if (chr instanceof Parcelable) {
            // Clone by writing the characteristic to a Parcel and reading it back.
            LDSDKLogger.d("BTDeviceWrapper: cloning characteristic using method A.");
            try {
                Parcel p = Parcel.obtain();
                try {
                    p.writeValue(chr);
                    // Rewinds to the start so readValue reads the data just written rather than
                    // the empty end of the parcel.
                    p.setDataPosition(0);
                    // The class loader lets readValue rebuild the characteristic object, and the
                    // cast expects that same type back.
                    clonedChr = (BluetoothGattCharacteristic) p.readValue(BluetoothGattCharacteristic.class.getClassLoader());
                } finally {
                    // Returns the parcel to the pool even when writing or reading throws.
                    p.recycle();
                }
            } catch ( Throwable t ) {
                LDSDKLogger.e("cloneGattCharacteristicForWriting: could not clone characteristic: " + t);
                // A failed parcel copy is fatal, unlike the reflection route below, which only
                // warns.
                throw new RuntimeException("Could not clone characteristic", t);
            }
        } else {
            // Construct a new characteristic and copy the hidden fields via reflection.
            LDSDKLogger.d("BTDeviceWrapper: cloning characteristic using method B.");

            // The constructor copies only the uuid, properties and permissions, so the instance id
            // and service are set below.
            clonedChr = new BluetoothGattCharacteristic(chr.getUuid(),chr.getProperties(),chr.getPermissions());

            try {
                Method setInstanceIdMethod = BluetoothGattCharacteristic.class.getDeclaredMethod("setInstanceId", int.class);
                // The setter is not public, so access must be forced before invoke.
                setInstanceIdMethod.setAccessible(true);
                setInstanceIdMethod.invoke(clonedChr, chr.getInstanceId());
            } catch (Throwable t) {
                LDSDKLogger.w("cloneGattCharacteristicForWriting: Could not find or invoke setInstanceId(): " + t);
            }

            try {
                Method setServiceMethod = BluetoothGattCharacteristic.class.getDeclaredMethod("setService", BluetoothGattService.class);
                setServiceMethod.setAccessible(true);
                setServiceMethod.invoke(clonedChr, chr.getService());
            } catch (Throwable t) {
                LDSDKLogger.w("cloneGattCharacteristicForWriting: Could not find or invoke setService(): " + t);
            }
        }

        // Runs after either route whenever the copy still lacks a service, for example after a
        // parcel round trip that did not restore it.
        if ( clonedChr.getService() == null ) {
            LDSDKLogger.d("cloneGattCharacteristicForWriting: Fixing up clone's service...");
            try {
                Method setServiceMethod = BluetoothGattCharacteristic.class.getDeclaredMethod("setService", BluetoothGattService.class);
                setServiceMethod.setAccessible(true);
                setServiceMethod.invoke(clonedChr, chr.getService());
            } catch (Throwable t) {
                LDSDKLogger.w("addCharacteristic: Could not find or invoke setService(): " + t);
            }
        }

        LDSDKLogger.d("cloneGattCharacteristicForWriting: Original properties: service=" + chr.getService() + " instanceId: "+chr.getInstanceId() );
        // A distinct value of true confirms that a new object is returned, not the original.
        LDSDKLogger.d("cloneGattCharacteristicForWriting: Clone properties: service=" + clonedChr.getService() + " instanceId: "+clonedChr.getInstanceId()+" distinct: "+(clonedChr != chr) );

        return clonedChr;
    }


}
