/*
 * Keeps an in-memory table of Bluetooth devices keyed by address. Each entry tracks visibility,
 * connection state and advertised properties, and while connected it holds a send queue wired to
 * the device's send throttler. Scan results come in through update, which creates or refreshes an
 * entry and reports it upward only when something changed. onTicked, run periodically by the
 * model, marks entries invisible one second after their last sighting. It also forgets
 * disconnected entries unseen for sixty seconds and reports each one as disappeared. Most entry
 * points call CUBBNative.assertSerialAccess, so they expect to run where that check passes.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class DeviceDatabase {
    /**
     * Keyed by the address from getAddress. Entries are added only by update and removed only by
     * forgetDevices.
     */
    private final HashMap<String, DeviceEntry> devices = new HashMap<>();
    private final IModel.IModelUpwardMessageSender upwardComm;
    
    public DeviceDatabase(IModel.IModelUpwardMessageSender upwardComm) {
        this.upwardComm = upwardComm;
    }

    /**
     * An inner (non-static) class, so each entry can reach upwardComm when it creates its wrapper
     * and reports dropped packets.
     */
    public class DeviceEntry {
        /**
         * An entry stays Visible for 1000 ms after its last Visible sighting, and a disconnected
         * entry is kept for 60000 ms. Both limits are measured from lastSeen.
         */
        public static final long EXISTENCE_THRESHOLD_MILLIS = 60000; // 60 seconds
        public static final long VISIBILITY_THRESHOLD_MILLIS = 1000;

        public final String id;
        private BluetoothDevice bluetoothDevice;
        private DeviceConnectionState connectivity;
        private DeviceVisibilityState visibility;
        /**
         * Wall-clock time of the last Visible update. It starts at 0, so an entry that is never
         * seen Visible counts as stale on the first tick.
         */
        private long lastSeen;
        private String name;
        private UUID serviceGUID;
        private int rssi;
        /**
         * Non-null only while connectivity is Connected. It is recreated on each move into
         * Connected, so queued data does not survive a reconnect.
         */
        private SendQueue sendQueue;
        /**
         * Replaced whenever a different BluetoothDevice arrives, and null until the first update
         * with a non-null device. getSendThrottler and the Connected branch of update need it set.
         */
        private AndroidBluetoothDeviceWrapper wrapper;
        private final SendQueue.SendQueueCallbacks callbacks = new Callbacks();
        private byte[] manuData;

        private DeviceEntry(String id) {
            this.id = id;
            connectivity = DeviceConnectionState.Disconnected;
            visibility = DeviceVisibilityState.Invisible;
            lastSeen = 0;
            sendQueue = null;
        }

        public AndroidBluetoothDeviceWrapper getWrapper() { return wrapper; }

        public SendThrottler getSendThrottler() { return wrapper.getSendThrottler(); }

        DeviceVisibilityState getVisibility() {
            return visibility;
        }

        DeviceConnectionState getConnectivity() {
            return connectivity;
        }

        String getName() { return name; }
        UUID getServiceGUID() { return serviceGUID; }
        int getRssi() { return rssi; }
        byte[] getManuData() { return manuData; }

        /**
         * Is the given device seen so recently that it should be considered visible in the UI?
         * @return true if visible
         */
        public boolean wasSeenVeryRecently() {
            CUBBNative.assertSerialAccess();
            // Example: if the device was last seen at t=10000, this stays true until t=11000 and
            // is false from t=11001.
            return lastSeen >= System.currentTimeMillis() - VISIBILITY_THRESHOLD_MILLIS;
        }

        public SendQueue getSendQueue() {
            return sendQueue;
        }

        /**
         * Has the given device been noticed at all recently, regardless of which connectivity state it's in?
         * @return true if remembered
         */
        public boolean wasSeenSomewhatRecently() {
            CUBBNative.assertSerialAccess();
            return lastSeen >= System.currentTimeMillis() - EXISTENCE_THRESHOLD_MILLIS;
        }

        /**
         * Returns whether visibility actually changed, so the caller publishes only on a real
         * transition. It leaves lastSeen untouched.
         */
        private boolean markAsInvisible() {
            if (visibility != DeviceVisibilityState.Invisible) {
                visibility = DeviceVisibilityState.Invisible;
                return true;
            }
            return false;
        }

        /**
         * Name, service GUID, device and manufacturer data change only when the new value is
         * non-null and different. Visibility and rssi are always compared and overwritten. The
         * result tells the caller whether to publish. Only a Visible sighting refreshes lastSeen,
         * so Invisible updates do not keep an entry alive.
         */
        boolean update(BluetoothDevice newBluetoothDevice, String newName, UUID newServiceGUID, DeviceVisibilityState newVisibility, int newRssi, byte[] newManuData) {
            CUBBNative.assertSerialAccess();
            boolean publish = false;
            if (newVisibility == DeviceVisibilityState.Visible) {
                lastSeen = System.currentTimeMillis();
            }
            if (newBluetoothDevice != null && !Objects.equals(newBluetoothDevice, bluetoothDevice)) {
                bluetoothDevice = newBluetoothDevice;
                publish = true;
                // A new device object forces the state to Disconnected before the wrapper is
                // replaced, which drops a connected entry's queue. On a fresh entry the state is
                // already Disconnected, so this call changes nothing and never touches the
                // still-null wrapper.
                update(DeviceConnectionState.Disconnected);
                wrapper = new AndroidBluetoothDeviceWrapperImpl(newBluetoothDevice, new BluetoothGattHelper(), upwardComm);
            }
            if (newName != null && !Objects.equals(newName, name)) {
                name = newName;
                publish = true;
            }
            if (newServiceGUID != null && !Objects.equals(newServiceGUID, serviceGUID)) {
                serviceGUID = newServiceGUID;
                publish = true;
            }
            if (newVisibility != visibility) {
                visibility = newVisibility;
                publish = true;
            }
            if (newRssi != rssi) {
                rssi = newRssi;
                publish = true;
            }
            // Arrays.equals compares contents, so the same payload arriving in a new array does
            // not trigger a publish.
            if (newManuData != null && !Arrays.equals(newManuData, manuData)) {
                manuData = newManuData;
                publish = true;
            }
            return publish;
        }

        /**
         * Update the connectivity state of this device entry.
         * @param newState The new state.
         * @return true if changed, or false if it equalled the previous state. On change, a new send queue is created when connected, or dropped otherwise.
         */
        boolean update(DeviceConnectionState newState) {
            CUBBNative.assertSerialAccess();
            boolean publish = false;
            if (newState != connectivity) {
                connectivity = newState;
                publish = true;
            }
            if (publish) {
                // Only Connected gets a queue, and the throttler is made to listen to it. Every
                // other state clears the queue.
                switch (connectivity) {
                    case Connected:
                        sendQueue = new SendQueue(callbacks);
                        wrapper.getSendThrottler().setListener(sendQueue);
                        break;
                    default:
                        sendQueue = null;
                        break;
                }
            }
            return publish;
        }

        public void setNoAckParameters(int maxPacketsPerWindow, int windowSizeMillis) {
            getSendThrottler().setNoAckParameters(maxPacketsPerWindow, windowSizeMillis);
        }

        /**
         * Connects the send queue to this entry's throttler and to the upper layer. It reads the
         * entry's current wrapper on each call, so it follows any wrapper replacement.
         */
        private class Callbacks implements SendQueue.SendQueueCallbacks {

            @Override
            public void send(BluetoothGattCharacteristic characteristic, byte[] content) {
                CUBBNative.assertSerialAccess();
                LDSDKLogger.d("DeviceEntry: Sending " + content.length + " bytes");
                getWrapper().getSendThrottler().sendUnacked(characteristic, content);
            }

            @Override
            public void onContentAvailable() {
                CUBBNative.assertSerialAccess();
                SendThrottler sendThrottler = wrapper.getSendThrottler();
                if (sendThrottler != null) {
                    sendThrottler.onContentAvailable();
                }
            }

            @Override
            public void onPacketReplaced(BluetoothGattCharacteristic characteristic, int packetID) {
                CUBBNative.assertSerialAccess();
                // Reports the replaced packet upward with the device id and the service and
                // characteristic UUIDs taken from the characteristic.
                upwardComm.sendPacketDropped(id, characteristic.getService().getUuid(), characteristic.getUuid(), packetID);
            }
        }
    }

    /**
     * A new address creates an entry and always publishes, even when the entry update finds no
     * change. The name is read from the BluetoothDevice each time, so a null name keeps the stored
     * one.
     */
    public void update(BluetoothDevice bluetoothDevice, final DeviceVisibilityState newVisibility, final UUID serviceGUID, int rssi, byte[] manuData) {
        CUBBNative.assertSerialAccess();
        final String deviceId = bluetoothDevice.getAddress();
        String name = bluetoothDevice.getName();
        boolean publish = false;
        DeviceEntry entry = devices.get(deviceId);
        if (entry == null) {
            entry = new DeviceEntry(deviceId);
            devices.put(deviceId, entry);
            publish = true;
        }
        publish |= entry.update(bluetoothDevice, name, serviceGUID, newVisibility, rssi, manuData);
        if (publish) {
           publishDeviceUpdate(entry);
        }
    }

    private void publishDeviceUpdate(DeviceEntry entry) {
        upwardComm.sendDeviceStateChanged(entry.id, entry.getVisibility(), entry.getName(), entry.getServiceGUID(), entry.getRssi(), entry.getManuData());
    }

    void onTicked() {
        // Collects entries first and removes them afterwards, because removing from the HashMap
        // while iterating its values would throw ConcurrentModificationException.
        ArrayList<DeviceEntry> removed = new ArrayList<>();
        for (DeviceEntry entry : devices.values()) {
            checkEntryForTransition(removed, entry);
        }
        forgetDevices(removed);
    }

    /**
     * One entry can do both in one tick: a Visible, disconnected entry unseen for 60 s is first
     * published as invisible, then queued for removal. Only Disconnected entries are forgotten;
     * entries in other states are kept however old they are.
     */
    private void checkEntryForTransition(ArrayList<DeviceEntry> disappearedDevicesToBeForgotten, DeviceEntry entry) {
        if (entry.getVisibility() == DeviceVisibilityState.Visible && !entry.wasSeenVeryRecently()) {
            LDSDKLogger.d("[cubb][deviceDatabase] tick: -> invisible");
            if (entry.markAsInvisible()) {
                publishDeviceUpdate(entry);
            }
        }
        if (entry.getConnectivity() == DeviceConnectionState.Disconnected && !entry.wasSeenSomewhatRecently()) {
            LDSDKLogger.d("[cubb][deviceDatabase] tick: -> disappeared");
            disappearedDevicesToBeForgotten.add(entry);
        }
    }

    /**
     * Returns a copy rather than a view, so forgetDevices can remove from the map while it
     * iterates the result.
     */
    private Collection<DeviceEntry> nonConnectedDevices() {
        ArrayList<DeviceEntry> result = new ArrayList<>(devices.size());
        for (DeviceEntry entry : devices.values()) {
            if (entry.getConnectivity() == DeviceConnectionState.Disconnected) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Forget about any devices which aren't connected.
     */
    void forgetAllNonconnectedDevices() {
        forgetDevices(nonConnectedDevices());
    }

    /**
     * Removes the given devices from the database and notifies the upper layer that they went away.
     * @param disconnectedDevicesToBeForgotten List of devices to remove from the database.
     */
    private void forgetDevices(Collection<DeviceEntry> disconnectedDevicesToBeForgotten) {
        LDSDKLogger.d("[deviceDatabase] Forgetting about " + disconnectedDevicesToBeForgotten.size() + " devices");
        for (DeviceEntry entry : disconnectedDevicesToBeForgotten) {
            upwardComm.sendDeviceDisappeared(entry.id);
            devices.remove(entry.id);
        }
    }

    DeviceEntry getDeviceEntryByID(String id) {
        return devices.get(id);
    }
}
