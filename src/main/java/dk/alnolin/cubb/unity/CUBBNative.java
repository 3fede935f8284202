/*
 * Routes pipe-separated text commands from Unity to the Bluetooth LE model and adapter, and turns
 * model events back into pipe-separated messages passed to UnityPlayer.UnitySendMessage. Incoming
 * messages are posted to the main handler, split into fields, and dispatched by their first field
 * to scan control, log level, connect, disconnect, send and MTU handling. Device commands look the
 * device up in the model by ID and report failures as Error messages. GATT callbacks for each
 * connection and scan results from the adapter wrapper feed the model, whose upward events reach
 * ModelUpwardMessageSender and are serialized by MessageToUnity. setApplication must run before
 * any scan or connect command, since the adapter wrapper and the connect context come from it.
 */
package dk.alnolin.cubb.unity;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import dk.alnolin.cubb.bluetooth.BluetoothGattCallbackWithData;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.GattService;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.logging.UnityCustomLogger;
import dk.alnolin.cubb.model.AdapterScanState;
import dk.alnolin.cubb.model.DeviceConnectionState;
import dk.alnolin.cubb.model.DeviceDatabase;
import dk.alnolin.cubb.model.DeviceVisibilityState;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.model.Model;
import dk.alnolin.cubb.model.SendQueue;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * Bridge between the Unity side and the native Bluetooth model.
 *
 * There is just one instance available. Use {@link CUBBNative#getInstance()} to access.
 *
 * Use {@link #setApplication(Application)} to provide the application and set up the adapter wrapper.
 *
 * Messages from Unity are passed to {@link #handleMessageFromUnity(String)}; messages to Unity
 * are sent through {@code UnityPlayer.UnitySendMessage}.
 */
public class CUBBNative {

    private static final String TAG = "CUBBNative";

    /**
     * The instance getInstance returns, and the one whose sender assertSerialAccess reports errors
     * through.
     */
    private static final CUBBNative INSTANCE = new CUBBNative();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private AndroidBluetoothAdapterWrapper adapterWrapper;
    private Application application;
    /**
     * Declared before model because fields initialize in textual order and the Model constructor
     * receives this sender. As an inner class it sends through this instance's send method.
     */
    private final IModel.IModelUpwardMessageSender modelEventHandler = new ModelUpwardMessageSender();
    private final Model model = new Model(modelEventHandler);

    /**
     * Returns the singleton instance of this class.
     */
    public static CUBBNative getInstance() {
        return INSTANCE;
    }

    /**
     * Checks that the caller runs on the main handler's looper; logs and reports an error otherwise.
     */
    public static void assertSerialAccess() {
        final Thread curThread = Thread.currentThread();
        final Looper curLooper = Looper.myLooper();
        // Compares the calling thread's looper with the main handler's looper. A thread without a
        // looper gets null here and fails the check.
        final boolean ok = curLooper == HandlerHelper.getMainHandler().getLooper();
        if (!ok) {
            final String msg = "Code path is not running in correct handler (current thread: " + curThread + "/" + curThread.getClass().getName() + "; current looper: " + curLooper + ")";
            LDSDKLogger.e(msg);
            try {
                throw new Exception();
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                // The problem is logged and also sent to Unity as an Error message. Nothing is
                // thrown, so the caller carries on after a failed check.
                INSTANCE.modelEventHandler.sendError(msg);
            }
        }
    }

    /**
     * Returns the {@link Application} object that has been provided to
     * {@link #setApplication(Application)}.
     */
    public Application getApplication() {
        return this.application;
    }

    /**
     * Provide the {@link Application} object.
     *
     * @param application The application context
     */
    public void setApplication(final Application application) {
        this.application = application;
        // The adapter wrapper is built only on the first call. Later calls replace the application
        // but keep the first wrapper and its scan listener.
        if (this.adapterWrapper == null) {
            this.adapterWrapper = new AndroidBluetoothAdapterWrapperImpl(this.application, new ScanCallbackListener());
		}
    }

    /**
     * Entry point for messages from Unity; handling is posted to the main handler.
     */
    public void handleMessageFromUnity(final String message) {
        // Returns at once. The message is handled later on the main handler, the looper that
        // assertSerialAccess expects model work to run on.
        HandlerHelper.post(new Runnable() {
            @Override
            public void run() {
                doHandleMessageFromUnity(message);
            }
        });
    }

    private void doHandleMessageFromUnity(String message) {
        assertSerialAccess();
        LDSDKLogger.d("handleMessageFromUnity: '" + message + "'");
        // A negative limit keeps trailing empty fields, so "A|" splits into ["A", ""] and
        // positions stay fixed. With the default limit it would become just ["A"].
        final String[] parts = message.split("\\|", Integer.MIN_VALUE);
        if (parts.length < 1) return;
        evaluateMessage(parts, parts[0]);
    }

    /**
     * Evaluate one message from Unity.
     *
     * @param parts        The components of the received message
     * @param messageType  The message type (first component)
     */
    private void evaluateMessage(String[] parts, String messageType) {
        // Each case reads its fields by fixed position after the type. A message with too few
        // fields throws ArrayIndexOutOfBoundsException, and a bad number or bad Base64 also
        // throws. Among the cases, only RequestMtuSize catches exceptions.
        switch (messageType) {
            case "Initialize":
                // Field 1 sets the services that scan results are matched against. From this
                // point, log output is also forwarded to Unity as Log messages.
                DiscoveryFilters.setServices(GattService.create(parts[1]));
                LDSDKLogger.getInstance().addCustomLogger(new UnityCustomLogger(modelEventHandler));
                break;
            case "SetScanState": {
                // Only the exact text "T" starts a scan. "F", "true" or an empty field all stop
                // it.
                boolean state = parseBool(parts[1]);
                if (state)
                    adapterWrapper.startScan();
                else
                    adapterWrapper.stopScan();
                break;
            }
            case "SetLogLevel": {
                // A non-numeric level throws NumberFormatException from parseInt.
                final LDSDKLogger.LoggerLevel loggerLevel = LDSDKLogger.LoggerLevel.fromInteger(Integer.parseInt(/*Logger level as string, eg "3"*/parts[1]));
                LDSDKLogger.getInstance().setLogLevel(loggerLevel);
                LDSDKLogger.i("Setting log level to: " + LDSDKLogger.getInstance().getLoggerLevel());
                break;
            }
            case "ConnectToDevice": {
                final String deviceID = /*Device ID*/parts[1];
                // Field 2 is Base64 of UTF-8 text and is decoded before ConnectionOptions parses
                // it. An unknown device ID gives a null entry, which connectToDevice reports as an
                // error.
                final String connectionOptions = /*ConnectionOptions as string*/parseString(parts[2]);
                DeviceDatabase.DeviceEntry devInfo = model.getDeviceEntryByID(deviceID);
                connectToDevice(deviceID, devInfo, new ConnectionOptions(connectionOptions));
                break;
            }
            case "DisconnectFromDevice": {
                String deviceID = parts[1];
                disconnectFromDevice(deviceID);
                break;
            }
            case "SendPacket": {
                String deviceID = parts[1];
                UUID serviceUUID = parseUUID(parts[2]);
                UUID characteristicUUID = parseUUID(parts[3]);
                // Layout: SendPacket|deviceID|serviceUUID|characteristicUUID|base64
                // data|group|flags|packetID, eight fields in all.
                byte[] bytes = parseBytes(parts[4]);
                // parseInt throws on a non-numeric group, flags or packet ID, so such a message
                // stops here before the UUID check.
                int group = parseInt(parts[5]);
                int flags = parseInt(parts[6]);
                int packetID = parseInt(parts[7]);
                // parseUUID returns null for malformed text, so a bad UUID becomes an Error
                // message instead of an exception.
                if (serviceUUID == null || characteristicUUID == null) {
                    modelEventHandler.sendError("SendPacket: bad UUID: " + serviceUUID + " / " + characteristicUUID);
                } else {
                    sendPacket(deviceID, serviceUUID, characteristicUUID, bytes, group, flags, packetID);
                }
                break;
            }
            case "SendPacketNotifyOnDataTransmitted": {
                String deviceID = parts[1];
                UUID serviceUUID = parseUUID(parts[2]);
                UUID characteristicUUID = parseUUID(parts[3]);
                // The fields are deviceID, service, characteristic, Base64 data, ID and no-ack
                // flag. The ID and the flag go to the throttler with the packet.
                byte[] bytes = parseBytes(parts[4]);
                int id = parseInt(parts[5]);
                boolean noAck = parseBool(parts[6]);
                if (serviceUUID == null || characteristicUUID == null) {
                    modelEventHandler.sendError("SendPacket: bad UUID: " + serviceUUID + " / " + characteristicUUID);
                } else {
                    sendPacketWithAck(deviceID, serviceUUID, characteristicUUID, bytes, id, noAck);
                }
                break;
            }
            case "SetNoAckParameters": {
                String deviceID = parts[1];
                int maxPacketsPerWindow = parseInt(parts[2]);
                int windowSizeMillis = parseInt(parts[3]);
                DeviceDatabase.DeviceEntry devInfo = model.getDeviceEntryByID(deviceID);
                if (devInfo == null) {
                    modelEventHandler.sendError("Attempt to setNoAckParameters on unknown device: " + deviceID);
                } else {
                    // The values are stored as received, with no range check here.
                    devInfo.setNoAckParameters(maxPacketsPerWindow, windowSizeMillis);
                }
                break;
            }
            case "RequestMtuSize":
                try {
                    String deviceID = parts[1];
                    int mtuSize = parseInt(parts[2]);
                    DeviceDatabase.DeviceEntry info = model.getDeviceEntryByID(deviceID);
                    // Without a known device or a GATT object there is nothing to ask. Only a log
                    // entry is written, and Unity gets no Error message.
                    if (info != null && info.getWrapper().getBluetoothGattHelper().getBluetoothGatt() != null) {
						// requestMtu only starts the exchange, and a false result means it could
						// not be started. The negotiated size arrives later through onMtuChanged,
						// which sends MtuSizeChanged to Unity.
						boolean result = info.getWrapper().getBluetoothGattHelper().getBluetoothGatt().requestMtu(mtuSize);
						if (!result) {
							LDSDKLogger.e("Failed requesting MTU Size: " + mtuSize + " for device: " + deviceID);
						} else {
							LDSDKLogger.i("Requesting MTU Size: " + mtuSize + " for device: " + deviceID);
						}
					} else {
						LDSDKLogger.e("RequestMTUSize : device entry or bluetoothGatt objects null");
					}
                } catch (Exception exception) {
                    LDSDKLogger.e("Failed to invoke requestMtuSize method", exception);
                }
                break;
            default:
                // Unknown types go only to the Android log, not to Unity.
                Log.e(TAG, "Invalid message type: " + messageType);
        }
    }

    /**
     * Connect to a device. Reports an error if the device is unknown.
     *
     * @param deviceID    The device ID
     * @param deviceEntry The device entry, or {@code null} if unknown
     * @param options     Connection options
     */
    private void connectToDevice(final String deviceID, final DeviceDatabase.DeviceEntry deviceEntry, final ConnectionOptions options) {
        assertSerialAccess();
        if (deviceEntry != null) {
            final AndroidBluetoothDeviceWrapper device = deviceEntry.getWrapper();
            if (device != null) {
                // The entry is set to Connecting before connectGatt, so Unity sees the attempt
                // before any GATT callback arrives.
                model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connecting, null);
                // The callback is built with the main handler, the same looper assertSerialAccess
                // checks. Each callback method closes over deviceID, deviceEntry, device and
                // options for this attempt.
                final SerializingBluetoothGattCallback gattCallback = new SerializingBluetoothGattCallback(HandlerHelper.getMainHandler(), new BluetoothGattCallbackWithData() {

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int toState) {
						LDSDKLogger.i("onConnectionStateChange for " + deviceID + ": status=" + status + "/newState=" + toState);
						DeviceConnectionState ble_newState;
						// STATE_CONNECTED still reports Connecting, because Connected is recorded
						// only after service discovery succeeds in onServicesDiscovered. Both
						// DISCONNECTED and DISCONNECTING report Disconnected and close the GATT.
						switch (toState) {
							case BluetoothProfile.STATE_DISCONNECTED:
								ble_newState = DeviceConnectionState.Disconnected;
								device.closeGatt();
								break;
							case BluetoothProfile.STATE_CONNECTED:
								ble_newState = DeviceConnectionState.Connecting;
								LDSDKLogger.i("Connected to device");
								if (options.connectionPriority != null) {
									// The parsed option's priority is requested; null means an
									// unrecognised one, and nothing is requested then.
									LDSDKLogger.i("Setting priority of BT connection to " + options.connectionPriority + ". Result: " + gatt.requestConnectionPriority(options.connectionPriority));
								}
								boolean isInitiationToDiscoverServicesSuccessful;
								// Service discovery starts as soon as the link is up, and its
								// outcome arrives in onServicesDiscovered.
								isInitiationToDiscoverServicesSuccessful = gatt.discoverServices();
								if (!isInitiationToDiscoverServicesSuccessful) { // if failed initiating
									LDSDKLogger.e("Gatt discoverServices initiation failed");
									modelEventHandler.sendError("Gatt discoverServices initiation failed on device " + deviceID + "; disconnecting");
									// After this disconnect request, the model update below still
									// records Connecting for this callback.
									disconnectFromDevice(deviceID);
								}
								break;
							case BluetoothProfile.STATE_CONNECTING:
								ble_newState = DeviceConnectionState.Connecting;
								break;
							case BluetoothProfile.STATE_DISCONNECTING:
								ble_newState = DeviceConnectionState.Disconnected;
								device.closeGatt();
								break;
							default:
								LDSDKLogger.e("Unhandled gatt connection state: " + toState);
								// Unknown states return before the model update, so the model
								// keeps its previous state.
								return;
						}
						// Any non-zero status is attached as text. Status 0 gives no error, while
						// status 8 gives "Error code: 8".
						final String error = status == 0 ? null : "Error code: " + status;
						model.updateDeviceConnectivity(deviceEntry, ble_newState, error);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            LDSDKLogger.e("Gatt discoverServices failed");
                            modelEventHandler.sendError("Gatt discoverServices failed on device " + deviceID + "; disconnecting");
                            disconnectFromDevice(deviceID);
                            return;
                        }
                        // The wrapper handles the discovered services before the state becomes
                        // Connected, so that work is done before Unity receives Connected.
                        deviceEntry.getWrapper().handleServicesDiscovered();
                        model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connected, null);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
                        // Incoming notification data is forwarded as ReceivedPacket, tagged with
                        // the characteristic's service UUID and its own UUID.
                        modelEventHandler.sendReceivedPacket(deviceID, characteristic.getService().getUuid(), characteristic.getUuid(), data);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // Each completed write is reported to the device's send throttler. The
                        // status is not checked, so a failed write counts the same as a successful
                        // one.
                        deviceEntry.getWrapper().getSendThrottler().onGattActionPerformed();
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        deviceEntry.getWrapper().getSendThrottler().onGattActionPerformed();
                    }

                    @Override
                    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                        // The MTU is reported whatever the status value is.
                        modelEventHandler.sendMtuSizeChanged(deviceID, mtu);
                    }
                });
                Log.d("CUBB", "Calling connectGatt");
                // connectGatt needs setApplication to have run first. Without an application, this
                // dereference throws NullPointerException.
                device.connectGatt(application.getApplicationContext(), options, gattCallback);
            } else {
                modelEventHandler.sendError("Connect requested for unknown device: " + deviceID);
            }
        } else {
            // Both a missing entry and a missing wrapper produce the same error text.
            modelEventHandler.sendError("Connect requested for unknown device: " + deviceID);
        }
    }

    /**
     * Disconnect from a device. Fails if the device is unknown.
     *
     * @param deviceID The device ID
     */
    private void disconnectFromDevice(String deviceID) {
        assertSerialAccess();
        DeviceDatabase.DeviceEntry devInfo = model.getDeviceEntryByID(deviceID);
        // Looks the device up again by ID. Also called from the GATT callbacks when service
        // discovery fails.
        disconnectFromDevice(deviceID, devInfo);
    }

    /**
     * Disconnect from a device. Fails if the device is unknown.
     *
     * @param deviceID  The device ID
     * @param devInfo   The device entry, or {@code null} if unknown
     */
    private void disconnectFromDevice(String deviceID, DeviceDatabase.DeviceEntry devInfo) {
        if (devInfo != null) {
            final AndroidBluetoothDeviceWrapper device = devInfo.getWrapper();
            if (device != null) {
                // The model is not updated here. Disconnected is recorded when
                // onConnectionStateChange reports the new state, and that callback also closes the
                // GATT.
                device.getBluetoothGattHelper().disconnect();
                return;
            }
        }
        modelEventHandler.sendError("Disconnect requested for unknown device: " + deviceID);
    }

    private void sendPacket(String deviceID, UUID serviceUUID, UUID characteristicUUID, byte[] packet, int group, int flags, int packetID) {
        assertSerialAccess();
        DeviceDatabase.DeviceEntry devInfo = model.getDeviceEntryByID(deviceID);
        if (devInfo != null) {
            final AndroidBluetoothDeviceWrapper device = devInfo.getWrapper();
            if (device != null) {
                SendQueue sq = devInfo.getSendQueue();
                // A null send queue is treated as not connected, and nothing is queued.
                if (sq == null) {
                    modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
                    return;
                }
                // A null characteristic from the wrapper is reported as unknown, and the packet is
                // dropped with an Error message.
                final BluetoothGattCharacteristic characteristic = device.getGattCharacteristicForWriting(serviceUUID, characteristicUUID);
                if (characteristic == null) {
                    modelEventHandler.sendError("Cannot send packet: unknown characteristic " + serviceUUID + " / " + characteristicUUID + " for device " + deviceID);
                    return;
                }
                // The packet is queued, not written directly. group, flags and packetID are passed
                // through unchanged.
                sq.enqueuePacket(characteristic, packet, group, flags, packetID);
                return;
            }
        }
        modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
    }

    private void sendPacketWithAck(String deviceID, UUID serviceUUID, UUID characteristicUUID, byte[] packet, int id, boolean noAck) {
        assertSerialAccess();
        DeviceDatabase.DeviceEntry devInfo = model.getDeviceEntryByID(deviceID);
        if (devInfo != null) {
            final AndroidBluetoothDeviceWrapper device = devInfo.getWrapper();
            if (device != null) {
                // Acked sends go through the send throttler instead of the send queue. A null
                // throttler is treated as not connected.
                SendThrottler st = devInfo.getSendThrottler();
                if (st == null) {
                    modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
                    return;
                }
                final BluetoothGattCharacteristic characteristic = device.getGattCharacteristicForWriting(serviceUUID, characteristicUUID);
                if (characteristic == null) {
                    modelEventHandler.sendError("Cannot send packet: unknown characteristic " + serviceUUID + " / " + characteristicUUID + " for device " + deviceID);
                    return;
                }
                // id and noAck are passed to the throttler unchanged.
                st.sendAcked(characteristic, packet, id, noAck);
                return;
            }
        }
        modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
    }

    private static final String GAME_OBJECT_NAME = "CUBBNativeMessageReceiver";
    /**
     * UnitySendMessage calls the method named OnMessageReceived on the GameObject named above.
     * Every native-to-Unity message takes this one route.
     */
    private static final String N2U_METHOD_NAME = "OnMessageReceived";

    private Method sendMessageMethod;

    private void init() {
        try {
            // UnityPlayer is found by reflection, so this class compiles without the Unity
            // classes. The Method is cached in sendMessageMethod after the first lookup.
            Class<?> playerCls = Class.forName("com.unity3d.player.UnityPlayer");
            sendMessageMethod = playerCls.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + e.toString());
            // invokeMethod calls init outside its try, so a missing UnityPlayer reaches the caller
            // of send instead of being logged and ignored.
            throw new RuntimeException("Failed to initialize UnityInvoker", e);
        }
    }

    private void send(MessageToUnity msg) {
        invokeMethod(N2U_METHOD_NAME, msg.serialize());
    }

    private void invokeMethod(String target, String message) {
        if (sendMessageMethod == null)
            this.init();

        try {
            // The static method gets null as its receiver, and a null message becomes an empty
            // string. Invocation failures are only logged, so that message is lost.
            sendMessageMethod.invoke(null, GAME_OBJECT_NAME, target, message != null ? message : "");
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke Unity method " + target + ": " + e.toString());
        }
    }

    private boolean parseBool(String s) {
        // The comparison is case-sensitive, so "t" gives false.
        return s.equals("T");
    }

    private int parseInt(String s) {
        return Integer.parseInt(s);
    }

    private byte[] parseBytes(String s) {
        // Malformed Base64 throws IllegalArgumentException to the calling case.
        return Base64.decode(s, Base64.DEFAULT);
    }

    private String parseString(String s) {
        // Decodes the Base64, then reads the bytes as UTF-8. This mirrors
        // MessageToUnity.addString.
        return new String(Base64.decode(s, Base64.DEFAULT), UTF8);
    }

    private UUID parseUUID(String s) {
        try {
            // Any parse failure, including null input, yields null, which the SendPacket cases
            // check.
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Class for handling inter-module communication from native to Unity side.
     */
    class ModelUpwardMessageSender implements IModel.IModelUpwardMessageSender {

        /**
         * Each method builds one pipe-separated message whose first field is its type. IDs, enum
         * names and numbers go as plain text, and strings and bytes go as Base64. For example,
         * sendMtuSizeChanged("A1", 185) sends "MtuSizeChanged|A1|185".
         */
        @Override
        public void sendError(String error) {
            // A null error is sent as the "%" marker.
            send(new MessageToUnity("Error").addString(error));
        }

        @Override
        public void sendAdapterStateChanged(AdapterScanState newState) {
            send(new MessageToUnity("ScanStateChanged").addID(newState.name()));
        }

        @Override
        public void sendDeviceStateChanged(String deviceID,
                                           DeviceVisibilityState newState,
                                           String deviceName,
                                           UUID radioCoreUUID,
                                           int rssi,
                                           byte[] mf) {
            // The field order is ID, visibility name, Base64 device name, UUID text, RSSI, then
            // Base64 manufacturer data or "%" when it is null.
            send(new MessageToUnity("DeviceStateChanged")
                    .addID(deviceID)
                    .addID(newState.name())
                    .addString(deviceName)
                    .addID(radioCoreUUID.toString())
                    .addInt(rssi)
                    .addBytes(mf));
        }

        @Override
        public void sendDeviceDisappeared(String deviceID) {
            send(new MessageToUnity("DeviceDisappeared")
                    .addID(deviceID));
        }

        @Override
        public void sendDeviceConnectionStateChanged(String deviceID,
                                                     DeviceConnectionState newState,
                                                     String error) {
            // A null error, as used for status 0, is sent as "%".
            send(new MessageToUnity("DeviceConnectionStateChanged")
                    .addID(deviceID)
                    .addID(newState.name())
                    .addString(error));
        }

        @Override
        public void sendReceivedPacket(String deviceID, UUID serviceUUID, UUID characteristicUUID, byte[] packet) {
            send(new MessageToUnity("ReceivedPacket")
                    .addID(deviceID)
                    .addID(serviceUUID.toString())
                    .addID(characteristicUUID.toString())
                    .addBytes(packet));
        }

        @Override
        public void sendPacketTransmitted(String deviceID, UUID serviceUUID, UUID characteristicUUID, int id) {
            send(new MessageToUnity("PacketTransmitted")
                    .addID(deviceID)
                    .addID(serviceUUID.toString())
                    .addID(characteristicUUID.toString())
                    .addInt(id));
        }

        @Override
        public void sendPacketDropped(String deviceID, UUID serviceUUID, UUID characteristicUUID, int id) {
            send(new MessageToUnity("PacketDropped")
                    .addID(deviceID)
                    .addID(serviceUUID.toString())
                    .addID(characteristicUUID.toString())
                    .addInt(id));
        }

        @Override
        public void sendLogMessage(String message, String level) {
            // The level comes before the message, and each is Base64-encoded.
            send(new MessageToUnity("Log").addString(level).addString(message));
        }

        @Override
        public void sendMtuSizeChanged(String deviceID, int mtuSize) {
            send(new MessageToUnity("MtuSizeChanged")
                    .addID(deviceID)
                    .addInt(mtuSize));
        }
    }

    /**
     * Handles bluetooth events from the scanner
     */
    private class ScanCallbackListener implements AndroidBluetoothScanCallbackListener {

        private static final int LEGO_MANUFACTURER_ID = 919;

        @Override
        public void aboutToStartScanning() {
            model.aboutToStartScanning();
        }

        @Override
        public void initScanState(int scanState, boolean discoveryMode) {
            model.initScanState(scanState, discoveryMode);
        }

        @Override
        public void adapterStateChanged(int newAdapterState) {
            model.adapterStateChanged(newAdapterState);
        }

        @Override
        public void discoveryModeChanged(boolean discoveryMode) {
            model.discoveryModeChanged(discoveryMode);
        }

        @Override
        public void onScanResult(BluetoothDevice btDevice, int rssi, ScanRecord scanRecord) {
            // getServiceUuids returns null when the advertisement lists no service UUIDs, and such
            // results are ignored.
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            if (serviceUuids != null)
                for (ParcelUuid serviceUuid : serviceUuids) {
                    final UUID uuid = serviceUuid.getUuid();
                    // Only the first recognized service is reported. The loop returns after it, so
                    // a device advertising two recognized services yields one update.
                    if (DiscoveryFilters.isRecognizedService(uuid)) {
                        onInterestingScanResult(btDevice, rssi, scanRecord, uuid);
                        return;
                    }
                }
        }

        private void onInterestingScanResult(BluetoothDevice btDevice, int rssi, ScanRecord scanRecord, UUID serviceUUID) {
            // This is null when the advertisement carries no manufacturer data for this ID.
            byte[] mf = scanRecord.getManufacturerSpecificData(LEGO_MANUFACTURER_ID);
            model.updateDeviceProperties(btDevice, DeviceVisibilityState.Visible, serviceUUID, rssi, mf);
        }
    }
}
