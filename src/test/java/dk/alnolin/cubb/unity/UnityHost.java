/*
 * Hosts the plug-in for Robolectric tests as a JUnit rule. Before each test it turns Bluetooth on,
 * starts an activity, makes it Unity's current activity and gives the plug-in its application;
 * after the test it restores System.out. Printed output is copied into a buffer, and the readers
 * split it into Unity messages, keeping the bridge's Log messages apart and decoding them.
 * Messages go to CUBBNative, followed by waitForPlugin, so helpers return once the plug-in has run
 * what is due, and scans, connections and services are produced through Robolectric shadows.
 */
package dk.alnolin.cubb.unity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.utils.HandlerHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays Unity and the device for the tests: starts the plug-in as Unity does, sends it messages,
 * answers for the device, and reads what Unity receives from the UnityPlayer stand-in's output.
 */
public class UnityHost extends ExternalResource {

    /**
     * UUIDs of the service and its two characteristics, which SERVICES_JSON declares,
     * gattService() builds and advertise() advertises.
     */
    public static final String SERVICE = "00001623-1212-efde-1623-785feabcd123";
    public static final String CHARACTERISTIC = "00001624-1212-efde-1623-785feabcd123";
    public static final String SECOND_CHARACTERISTIC = "00001625-1212-efde-1623-785feabcd123";
    /**
     * The Initialize payload: CHARACTERISTIC has NotifyValue true and SECOND_CHARACTERISTIC false.
     */
    public static final String SERVICES_JSON = "{\"GattServices\":[{\"Uuid\":\"" + SERVICE + "\",\"Characteristics\":["
            + "{\"Uuid\":\"" + CHARACTERISTIC + "\",\"NotifyValue\":true},"
            + "{\"Uuid\":\"" + SECOND_CHARACTERISTIC + "\",\"NotifyValue\":false}]}]}";
    /**
     * The prefix under which the bridge's messages appear in the captured output; Log messages
     * share it and are told apart by their first field.
     */
    private static final String BRIDGE = "CUBBNativeMessageReceiver.OnMessageReceived";

    /**
     * Grows for the whole test, and every reader rescans it from the start, so results include all
     * messages since before().
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The System.out in place before the test, restored by after().
     */
    private PrintStream console;
    /**
     * Created in before(); tests use it to send broadcasts or to build objects that need a
     * context.
     */
    public Activity activity;

    /** Bluetooth on, Unity's activity, and the plug-in given the application. */
    @Override
    protected void before() {
        console = System.out;
        // Autoflush is on, so println output reaches the buffer at once and readers see lines
        // printed just before.
        System.setOut(new PrintStream(new Tee(console, output), true));
        // Enables the default adapter first, so the plug-in sees Bluetooth on from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.currentActivity is a static field, so each test's before() overwrites the
        // value left by the previous test.
        UnityPlayer.currentActivity = activity;
        CUBBNative.getInstance().setApplication(activity.getApplication());
    }

    @Override
    protected void after() {
        // Restores the console; the buffer is kept as it is and goes away with this rule instance.
        System.setOut(console);
    }

    public void send(String message) {
        CUBBNative.getInstance().handleMessageFromUnity(message);
        // Idles the plug-in's looper, so the message's effects are visible when send returns;
        // tests that need several messages queued together call handleMessageFromUnity directly
        // instead.
        waitForPlugin();
    }

    public void initialize() {
        send("Initialize|" + SERVICES_JSON);
    }

    /** Waits until the plug-in's handler thread has run all that is due. */
    public static void waitForPlugin() {
        // idle runs only tasks due at the current looper time; delayed tasks wait for idleFor,
        // which NoAckParametersTest uses.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idle();
    }

    /** Runs the code on the plug-in's handler thread, as the plug-in runs its own. */
    public static void onPluginThread(final Runnable code) {
        // Carries any throwable out of the posted code so it can be rethrown on the test's thread.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        HandlerHelper.post(new Runnable() {
            @Override
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        // The posted code runs during this idle, so failure is set before it is read below.
        waitForPlugin();
        // Errors, such as failed assertions, are rethrown as they are so JUnit reports them
        // unchanged; any other throwable is wrapped in a RuntimeException.
        if (failure.get() instanceof Error) throw (Error) failure.get();
        if (failure.get() != null) throw new RuntimeException(failure.get());
    }

    /** What the given game object's method received, in order. */
    public List<String> received(String gameObjectAndMethod) {
        // Matches lines of the form "UnitySendMessage <object.method>: <message>" and keeps the
        // message part.
        String prefix = "UnitySendMessage " + gameObjectAndMethod + ": ";
        List<String> result = new ArrayList<>();
        // The whole buffer is decoded and split on "\n" at each call, so the list is in print
        // order and includes every earlier line.
        for (String line : new String(output.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(prefix)) result.add(line.substring(prefix.length()));
        }
        return result;
    }

    /** The bridge's messages to Unity, its Log messages left out. */
    public List<String> messages() {
        List<String> result = new ArrayList<>();
        for (String message : received(BRIDGE)) {
            // Log messages are skipped here and read by logs() instead.
            if (!message.startsWith("Log|")) result.add(message);
        }
        return result;
    }

    /** The bridge's Log messages, decoded as "LEVEL text". */
    public List<String> logs() {
        List<String> result = new ArrayList<>();
        for (String message : received(BRIDGE)) {
            String[] parts = message.split("\\|");
            // A Log message is read as Log|level|text, with both fields base64-decoded and joined
            // by a space, giving strings such as "ERROR Failed to invoke requestMtuSize method".
            if (parts[0].equals("Log")) result.add(text(parts[1]) + " " + text(parts[2]));
        }
        return result;
    }

    /** The device advertises the service, with manufacturer data of id 919, to the running scan. */
    public static BluetoothDevice advertise(String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The shadow scanner holds the callbacks of the scans the plug-in has started; with no
        // scan running the loop does nothing, which lets InitializeTest advertise unseen.
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            // Every result has RSSI -60 and timestamp 0, which is why the tests expect -60 in
            // DeviceStateChanged.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, advertisement(SERVICE), -60, 0));
        }
        // Idled so the plug-in has handled the results before advertise returns.
        waitForPlugin();
        return device;
    }

    /** Scans, finds the device and connects to it; the device accepts and offers the service. */
    public BluetoothGatt connect(String address, String options) {
        // Scans and advertises first, so the plug-in knows the device before the connect request;
        // ConnectTest shows that an address never advertised is rejected.
        send("SetScanState|T");
        BluetoothDevice device = advertise(address);
        send("ConnectToDevice|" + address + "|" + base64(options));
        // The plug-in's connect request created this GATT; the shadow device keeps each one made,
        // and the first is taken.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so it is there for discovery
        // once the plug-in learns it is connected.
        shadowOf(gatt).addDiscoverableService(gattService());
        // Reports the connection through the GATT callback; waitForPlugin then lets the plug-in
        // finish connecting.
        shadowOf(gatt).notifyConnection(address);
        waitForPlugin();
        return gatt;
    }

    public static String base64(String text) {
        // NO_WRAP keeps the output on one line, with no newline to break a "|"-separated message
        // or the line split of the captured output.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String text(String base64) {
        // DEFAULT decoding also accepts the NO_WRAP form that base64 produces.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** Flags, the complete list of 128-bit service UUIDs, then manufacturer data 00 40 of id 919. */
    public static ScanRecord advertisement(String serviceUuid) {
        UUID uuid = UUID.fromString(serviceUuid);
        // Bytes 5 to 20 are filled by the loop below with the UUID's 16 bytes.
        byte[] bytes = {2, 0x01, 0x06, 17, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                5, (byte) 0xff, (byte) 0x97, 0x03, 0x00, 0x40};
        // Writes the UUID least significant byte first: the low 64 bits go to indexes 5 to 12 and
        // the high 64 bits to 13 to 20; for i = 0 the shift is 0, and the cast keeps the lowest
        // byte.
        for (int i = 0; i < 8; i++) {
            bytes[5 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            bytes[13 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        return ScanRecord.parseFromBytes(bytes);
    }

    /** The service with both characteristics, writable and notifying, each with its CCC descriptor. */
    public static BluetoothGattService gattService() {
        // Both characteristics get the same properties and a CCC descriptor, so either could be
        // written or notify; SERVICES_JSON marks only the first for notification.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{CHARACTERISTIC, SECOND_CHARACTERISTIC}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Uses the plug-in's own CCC descriptor UUID, so the plug-in finds this descriptor on
            // the characteristic.
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothGattHelper.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The system's permission dialog answers the pending request, one result for each name. */
    public static void answerPermissionRequest(Activity activity, int grantResult) {
        // Takes the next activity started for a result, which must be the permission request; if
        // none is pending, request is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all equal to grantResult; for example two names and
        // PERMISSION_GRANTED give two PERMISSION_GRANTED entries.
        int[] results = new int[names.length];
        Arrays.fill(results, grantResult);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Delivers the answer to the activity as the dialog's result, then idles the main looper
        // so the permission callbacks run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        shadowOf(getMainLooper()).idle();
    }

    /** An implementation of the interface that records each call as "method [arguments]". */
    public static <T> T recorder(Class<T> type, final List<String> calls) {
        // A dynamic proxy implements the interface, and every call on it lands in invoke below.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                // Object methods such as toString and equals run on the handler itself, so they
                // are not recorded.
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                // Arrays.deepToString prints the arguments as a list, so
                // initScanState(Integer.MIN_VALUE, false) is recorded as "initScanState
                // [-2147483648, false]"; with no arguments args is null and "name null" is
                // recorded.
                calls.add(method.getName() + " " + Arrays.deepToString(args));
                // Null is returned for every recorded method, so a method with a primitive return
                // type would make the proxy throw.
                return null;
            }
        }));
    }

    /** Writes to the console and keeps a copy. */
    private static class Tee extends OutputStream {
        /**
         * The console stream, written first; the second stream is the capture buffer.
         */
        private final OutputStream first;
        private final OutputStream second;

        Tee(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(int b) throws java.io.IOException {
            first.write(b);
            second.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws java.io.IOException {
            first.write(b, off, len);
            second.write(b, off, len);
        }
    }
}
