/*
 * Wraps one BluetoothDevice together with the BluetoothGattHelper that holds its GATT connection.
 * connectGatt opens the connection, stores the gatt in the helper and creates a SendThrottler for
 * it. After service discovery, handleServicesDiscovered indexes recognized characteristics into a
 * read map and a write map and enables notifications by writing each descriptor through that
 * throttler. getGattCharacteristicForWriting later looks up the write copies. connectGatt must run
 * before handleServicesDiscovered and closeGatt, because both use the throttler it creates.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.ArrayMap;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.DocumentedHacks;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Wrapper around an Android Bluetooth device - in other words its properties and its bluetooth gatt.
 */
public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    private final BluetoothDevice bluetoothDevice;
    private final BluetoothGattHelper bluetoothGattHelper;
    /**
     * Null until connectGatt runs; each connectGatt call replaces it with a throttler bound to the
     * new gatt.
     */
    private SendThrottler sendThrottler;

    /**
     * Service UUID to characteristic UUID to characteristic; this map holds the platform objects,
     * while characteristicsForWriting holds per-characteristic clones under the same keys.
     */
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForReading = new ArrayMap<>();
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForWriting = new ArrayMap<>();
    private final IModel.IModelUpwardMessageSender upwardMessageSender;


    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice bluetoothDevice, BluetoothGattHelper bluetoothGattHelper, IModel.IModelUpwardMessageSender upwardMessageSender) {
        CUBBNative.assertSerialAccess();
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGattHelper = bluetoothGattHelper;
        this.upwardMessageSender = upwardMessageSender;
    }


    @Override
    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    /**
     * @return name of the Bluetooth device.
     */
    @Override
    public String getName() {
        return bluetoothDevice.getName();
    }

    /**
     * @return bluetooth address of the device.
     */
    @Override
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * @return helper class giving better signatures for the BluetoothGatt instance.
     */
    @Override
    public BluetoothGattHelper getBluetoothGattHelper() {
        return bluetoothGattHelper;
    }

    /**
     * @return instance of SendThrottler, non null if connectGatt() has been called.
     */
    @Override
    public SendThrottler getSendThrottler() {
        CUBBNative.assertSerialAccess();
        return sendThrottler;
    }

    /**
     * Connects the Android side to the device.
     */
    @Override
    public void connectGatt(Context context, ConnectionOptions connectionOptions, SerializingBluetoothGattCallback callback) {
        CUBBNative.assertSerialAccess();
        // An existing gatt only causes a warning; the connection is still opened and replaces the
        // one held by the helper.
        if (bluetoothGattHelper.getBluetoothGatt() != null) {
            LDSDKLogger.w("connectGatt: already connected - gatt != null");
        }
        // autoConnect comes from the options; connection and GATT events go to the supplied
        // serializing callback.
        BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(context, connectionOptions.autoConnect, callback);
        bluetoothGattHelper.setBluetoothGatt(bluetoothGatt);

        // A new throttler is created for every connection, bound to that gatt, the options and the
        // upward sender.
        sendThrottler = new SendThrottler(bluetoothGatt, connectionOptions, upwardMessageSender);
        sendThrottler.Connected(true);
    }

    /**
     * Closes the bluetooth connection of the device
     */
    @Override
    public void closeGatt() {
        // sendThrottler is used without a null check, so closeGatt expects connectGatt to have run
        // first.
        if (bluetoothGattHelper != null) {
            bluetoothGattHelper.closeGatt();
        }

        sendThrottler.Connected(false);
    }

    /**
     * Call when {@link BluetoothGattCallback#onServicesDiscovered} has
     * been notified, to prepare this instance for being addressed as a LEGO SMART Device.
     */
    @Override
    public void handleServicesDiscovered() {
        CUBBNative.assertSerialAccess();
        List<BluetoothGattService> servicesList = bluetoothGattHelper.getServices();
        // An empty service list is only logged; the characteristic maps are left as they were.
        if (servicesList.size() == 0) {
            LDSDKLogger.e("Device has no services: " + getAddress());
        } else {
            int notifiableCount = 0;
            for (BluetoothGattService service : servicesList) {
                // Only services and characteristics recognized by DiscoveryFilters are indexed or
                // subscribed; everything else is ignored.
                if (DiscoveryFilters.isRecognizedService(service.getUuid())) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (DiscoveryFilters.isRecognizedCharacteristic(characteristic.getUuid())) {

                            // Index both properties for reading and properties for writing for use
                            // when using them. On Android you need to construct the GATT packet
                            // yourself, depending on client code possibly converting byte[] to float etc.
                            addCharacteristic(service.getUuid(), characteristic);

                            // Since we index them, let's also just start subscribing to them.
                            // For those characteristics well known in the protocol that are only
                            // sent depending on mode etc, it doesn't do any harm.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                // Only characteristics with the NOTIFY bit are subscribed:
                                // properties 0x12 (READ 0x02 | NOTIFY 0x10) pass the test, while
                                // 0x08 (WRITE) or indicate-only 0x20 do not.
                                enableNotifications(characteristic);
                                notifiableCount++;
                            }
                        }
                    }
                }
            }

            LDSDKLogger.i("Subscribed to " + notifiableCount + " GATT characteristics on " + getAddress());
            // A zero count is reported even when characteristics were indexed, because none of
            // them could notify.
            if (notifiableCount == 0) {
                LDSDKLogger.e("Device has no known GATT characteristics: " + getAddress());
            }
        }
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        setCharacteristicNotification(characteristic, true);
        LDSDKLogger.i("Enabled notifications on characteristic " + characteristic.getUuid());
    }

    /*
       * Sets notification on and off on a specific Characteristics
       *
       */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The gatt is null if connectGatt has not run, in which case nothing is enabled and only
        // an error is logged.
        BluetoothGatt gatt = bluetoothGattHelper.getBluetoothGatt();
        if (gatt != null) {
            // The two UUIDs listed in isOADNonNotifyingCharacteristic get neither the local enable
            // nor the descriptor write.
            if (isOADNonNotifyingCharacteristic(characteristic)) {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s will not be set", characteristic.getUuid()));
            } else {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s set to %b", characteristic.getUuid(), enabled));
                // The local call only routes notifications to the callback; the remote device is
                // switched on by the descriptor write that follows.
                gatt.setCharacteristicNotification(characteristic, enabled);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothGattHelper.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

                byte[] enableDisableNotificationValue;
                if (enabled) {
                    enableDisableNotificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else {
                    enableDisableNotificationValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                // The descriptor write goes through the throttler created by connectGatt instead
                // of the gatt directly, which is another reason this needs connectGatt to have
                // run.
                sendThrottler.send(descriptor, enableDisableNotificationValue);
            }
        } else {
            LDSDKLogger.e("Could not set CharacteristicNotification since BluetoothGatt was null!");

        }
    }

    private boolean isOADNonNotifyingCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The list is rebuilt on every call, and contains compares UUIDs by value.
        List<UUID> uuids = Arrays.asList(
                UUID.fromString("F000FFC3-0451-4000-B000-000000000000"),
                UUID.fromString("F000FFC4-0451-4000-B000-000000000000"));
        return uuids.contains(characteristic.getUuid());
    }

    private void addCharacteristic(UUID serviceId, BluetoothGattCharacteristic characteristic) {

        // Inner maps are created lazily per service; a second characteristic with the same UUID in
        // one service replaces the first in both maps.
        ArrayMap<UUID, BluetoothGattCharacteristic> forReading = characteristicsForReading.get(serviceId);
        if (forReading == null) {
            characteristicsForReading.put(serviceId, (forReading = new ArrayMap<UUID, BluetoothGattCharacteristic>()));
        }
        forReading.put(characteristic.getUuid(), characteristic);

        // Each write entry is a separate clone made from the characteristic, so writes never go
        // through the object held in the read map.
        BluetoothGattCharacteristic forWriting = DocumentedHacks.cloneGattCharacteristicForWriting(characteristic);

        ArrayMap<UUID, BluetoothGattCharacteristic> forWritingArray = characteristicsForWriting.get(serviceId);
        if (forWritingArray == null) {
            characteristicsForWriting.put(serviceId, (forWritingArray = new ArrayMap<UUID, BluetoothGattCharacteristic>()));
        }
        forWritingArray.put(characteristic.getUuid(), forWriting);

    }

    @Override
    public BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceId, UUID characteristicUuid) {
        CUBBNative.assertSerialAccess();
        // Returns null when the service or characteristic is unknown, which includes every call
        // made before handleServicesDiscovered has indexed anything.
        ArrayMap<UUID, BluetoothGattCharacteristic> service = characteristicsForWriting.get(serviceId);
        if (service == null) {
            return null;
        }
        return service.get(characteristicUuid);
    }

}
