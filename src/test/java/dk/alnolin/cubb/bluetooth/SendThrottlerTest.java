/*
 * Exercises SendThrottler against a Robolectric gatt under the SoftAck, HardAck and NoAck
 * strategies. connect() builds the throttler on the plugin thread and wires the gatt callback so
 * that each completed write records its write type and then tells the throttler through
 * HandlerHelper. send() queues packets on the plugin thread. upward records the
 * sendPacketTransmitted reports, showing which packets count as delivered and in what order.
 */
package dk.alnolin.cubb.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;

import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.UnityHost;
import dk.alnolin.cubb.utils.HandlerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SendThrottlerTest {
    private static final int NO_RESPONSE = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    private static final int RESPONSE = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    private final BluetoothGattCharacteristic characteristic = UnityHost.gattService().getCharacteristic(UUID.fromString(UnityHost.CHARACTERISTIC));
    private final List<Integer> writeTypes = new ArrayList<>();
    private final List<String> upward = new ArrayList<>();
    private SendThrottler throttler;

    /** A connected gatt whose completed writes reach the throttler, as the bridge's callback does it. */
    private BluetoothGatt connect(final String options) {
        // The write type is logged before the throttler hears of the completion, so writeTypes
        // follows the order in which writes reached the gatt.
        final BluetoothGatt gatt = ShadowBluetoothDevice.newInstance("00:00:00:00:00:01").connectGatt(RuntimeEnvironment.getApplication(), false,
                new BluetoothGattCallback() {
                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                        writeTypes.add(written.getWriteType());
                        // The throttler learns of the completion through HandlerHelper's post, not
                        // on the callback's own thread.
                        HandlerHelper.post(new Runnable() {
                            @Override
                            public void run() {
                                throttler.onGattActionPerformed();
                            }
                        });
                    }
                });
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                throttler = new SendThrottler(gatt, new ConnectionOptions(options), UnityHost.recorder(IModel.IModelUpwardMessageSender.class, upward));
            }
        });
        return gatt;
    }

    private void send(final boolean acked, final int... seqNrs) {
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                for (int seqNr : seqNrs) {
                    // A negative number stands for an unacked packet, which carries no sequence
                    // number and is never reported upward.
                    if (seqNr < 0) throttler.sendUnacked(characteristic, new byte[]{1});
                    else throttler.sendAcked(characteristic, new byte[]{1}, seqNr, acked);
                }
            }
        });
    }

    private static String transmitted(int seqNr) {
        return "sendPacketTransmitted [00:00:00:00:00:01, " + UnityHost.SERVICE + ", " + UnityHost.CHARACTERISTIC + ", " + seqNr + "]";
    }

    @Test
    public void softAckWritesEveryFourthWithResponseAndThenReportsThePackets() {
        connect("sendStrategy=SoftAck");
        send(true, 1, 2, 3);
        assertEquals(Arrays.asList(NO_RESPONSE, NO_RESPONSE, NO_RESPONSE), writeTypes);
        assertEquals(0, upward.size());

        send(true, 4);
        assertEquals(RESPONSE, (int) writeTypes.get(3));
        assertEquals(Arrays.asList(transmitted(1), transmitted(2), transmitted(3), transmitted(4)), upward);
    }

    @Test
    public void hardAckWritesAllWithResponseAndAckedWritesAlwaysAre() {
        connect("sendStrategy=HardAck");
        // HardAck writes both packets with response. The second connect replaces throttler, and
        // under NoAck a sendAcked call with its flag false is still written with response and
        // reported.
        send(true, -1, 1);
        connect("sendStrategy=NoAck");
        send(false, 2);

        assertEquals(Arrays.asList(RESPONSE, RESPONSE, RESPONSE), writeTypes);
        assertEquals(Arrays.asList(transmitted(1), transmitted(2)), upward);
    }

    @Test
    public void noAckPacesFourWritesPerWindowAndReportsInOrder() {
        connect("sendStrategy=NoAck");
        // NoAck reports the first four at once; the fifth waits for the pacing window.
        send(true, 1, 2, 3, 4, 5);
        assertEquals(Arrays.asList(transmitted(1), transmitted(2), transmitted(3), transmitted(4)), upward);

        // 80 ms of main-looper time lets the delayed fifth write go out.
        shadowOf(HandlerHelper.getMainHandler().getLooper()).idleFor(Duration.ofMillis(80));
        assertEquals(transmitted(5), upward.get(4));
        assertEquals(Arrays.asList(NO_RESPONSE, NO_RESPONSE, NO_RESPONSE, NO_RESPONSE, NO_RESPONSE), writeTypes);
    }

    @Test
    public void aWriteTheStackRejectsIsNotReportedAndDoesNotHoldUpTheNext() {
        BluetoothGatt gatt = connect("sendStrategy=HardAck");
        // The stack refuses the first write as busy, so no callback fires: packet 1 leaves no
        // write type and no report, and packet 2 still goes out.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        send(true, 1);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        send(true, 2);

        assertEquals(Arrays.asList(RESPONSE), writeTypes);
        assertEquals(Arrays.asList(transmitted(2)), upward);
    }
}
