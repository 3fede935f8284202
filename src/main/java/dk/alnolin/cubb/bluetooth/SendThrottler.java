package dk.alnolin.cubb.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * Serialises GATT writes: elements leave the FIFO queue one at a time, and the next one waits
 * until onGattActionPerformed reports that the previous write is done. Under NoAck a
 * TimerThrottler also paces sends. All entry points expect the serial thread checked by
 * CUBBNative.assertSerialAccess.
 */
public class SendThrottler
{
    private SendState sendState;
    private final Queue<QueueElement> queue = new LinkedList<>();
    private final BluetoothGatt bluetoothGatt;
    private SendThrottlerListener listener;
    private boolean gattWriteIsPending = false;
    private boolean connected = true;
    private final IModel.IModelUpwardMessageSender upwardMessageSender;
    private final SendStrategy sendStrategy;

    /// if there is a pending timer invocation in the handler's queue, set to true; this will avoid duplicating them
    private boolean timerIsRunning = false;

    /**
     * NoAck pacing defaults to at most 4 sends per 80 ms window. The 4 is also the SoftAck
     * threshold in isTimeForAck.
     */
    private static final int DEFAULT_WINDOW_SIZE_IN_MILLIS = 80;
    private static final int DEFAULT_PACKETS_PER_WINDOW = 4;

    public SendThrottler(BluetoothGatt bluetoothGatt, ConnectionOptions options, IModel.IModelUpwardMessageSender upwardMessageSender) {
        LDSDKLogger.d("SendThrottler ctor");
        CUBBNative.assertSerialAccess();
        this.bluetoothGatt = bluetoothGatt;
        this.upwardMessageSender = upwardMessageSender;
        this.sendStrategy = options.sendStrategy;
        // Only NoAck gets a timer; the other strategies are paced by write completions alone.
        TimerThrottler timerThrottlerForInitialSendState = sendStrategy == SendStrategy.NoAck ? new TimerThrottler(DEFAULT_PACKETS_PER_WINDOW, DEFAULT_WINDOW_SIZE_IN_MILLIS) : null;
        LDSDKLogger.i("DEBUG SendThrottler ctor: timerThrottler=" + timerThrottlerForInitialSendState);
        this.sendState = new SendState(sendStrategy, timerThrottlerForInitialSendState);
    }

    /**
     * While false, nothing is sent but the queue is kept. After it is set true again, sending
     * resumes only on the next enqueue, onContentAvailable or write completion.
     */
    public void Connected(boolean p_connected){
        LDSDKLogger.d("Connected : " + p_connected);
        connected = p_connected;
    }

    public void sendUnacked(BluetoothGattCharacteristic characteristic, byte[] data){
        CUBBNative.assertSerialAccess();
        Objects.requireNonNull(data, "data");
        enqueue(new UnackedCharacteristicQueueElement(characteristic, data));
    }
    /**
     * isSoftAck selects the element type. Soft-acked writes let SendState choose the write type,
     * and acked writes always use write with response.
     */
    public void sendAcked(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr, boolean isSoftAck) {
        CUBBNative.assertSerialAccess();
        Objects.requireNonNull(data, "data");

        CharacteristicQueueElement queueElement = isSoftAck
                ? new SoftAckedCharacteristicQueueElement(characteristic, data, seqNr)
                : new AckedCharacteristicQueueElement(characteristic, data, seqNr);

        enqueue(queueElement);
    }

    public void send(BluetoothGattDescriptor descriptor, byte[] data) {
        CUBBNative.assertSerialAccess();
        Objects.requireNonNull(data, "data");
        enqueue(new DescriptorQueueElement(descriptor, data));
    }

    private void enqueue(QueueElement queueElement)
    {
        Objects.requireNonNull(queueElement, "queueElement");
        queue.add(queueElement);
        sendSomethingIfPossible();
    }

    public void onContentAvailable() {
        CUBBNative.assertSerialAccess();
        LDSDKLogger.d("onContentAvailable");

        sendSomethingIfPossible();
    }

    public void onGattActionPerformed() {
        CUBBNative.assertSerialAccess();
        LDSDKLogger.d("onGattActionPerformed");

        // Cleared before the connected check, so a completion that arrives while disconnected does
        // not leave sending blocked after reconnect.
        gattWriteIsPending = false;

        if(!connected){
            LDSDKLogger.d("onGattActionPerformed - short circuited - not connected");
            return;
        }


        // Packet transmission is only signalled upwards after a write with response,
        // or right away with the NoAck strategy.
        if(sendState.lastSendWasWithResponse || sendStrategy == SendStrategy.NoAck) {
            LDSDKLogger.d("onGattActionPerformed: sending PacketTransmitted acks for " + sendState.pendingSequenceNumbers.size() + " packets");
            // Sequence numbers gathered over several writes without response are all reported here
            // at once, in send order.
            for (SequenceNumberedCharacteristicQueueElement pending : sendState.pendingSequenceNumbers)
                upwardMessageSender
                    .sendPacketTransmitted(bluetoothGatt.getDevice().getAddress(), pending.characteristic.getService().getUuid(), pending.characteristic.getUuid(), pending.seqNr);
            sendState.pendingSequenceNumbers.clear();
            sendState.lastSendWasWithResponse = false;
        }

        sendSomethingIfPossible();
    }

    /**
     * The checks run in a fixed order: connection, pending timer, in-flight write, empty queue,
     * then throttle delay. Because the timer check comes first, the listener hears of an empty
     * queue only when no timer is pending.
     */
    private void sendSomethingIfPossible()
    {
        if(!connected){
            LDSDKLogger.d("sendSomethingIfPossible - short circuited - not connected");
            return;
        }


        CUBBNative.assertSerialAccess();
        LDSDKLogger.d("sendSomethingIfPossible |q|=" + queue.size());
        if (timerIsRunning)
        {
            // if a timer is running then it will pick up whatever is in the queue, so we can skip sending anything now.
            // (it is possible that the timer is running even if the queue is empty.)
            LDSDKLogger.d("Send action blocked by throttle (timer is active)");
            return;
        }

        if (gattWriteIsPending)
        {
            // If there is an in-flight 'sendGattValue', then we must disallow any further sending.
            // This also goes, if we are sending packets in the "no ack" case.
            LDSDKLogger.d("Send action blocked by write being in progress)");
            return;
        }

        if (queue.isEmpty())
        {
            LDSDKLogger.d("SSIP: queue is empty");
            if (listener != null) listener.onThrottlerQueueEmpty();
            LDSDKLogger.d("SSIP: after notifying");
            return;
        }

        long currentTime = System.currentTimeMillis();
        TimerThrottler timerThrottler = sendState.timerThrottler;
        // -1 means there is no throttler, so the send goes out at once.
        long delayAmount = timerThrottler != null ? timerThrottler.calculateDelayAmount(currentTime) : -1;
        LDSDKLogger.d("DEBUG SendThrottler: delayAmount=" + delayAmount);

        if (delayAmount <= 0)
        {
            LDSDKLogger.d("Performing a send action");
            QueueElement elementToSend = queue.remove();
            if (timerThrottler != null) timerThrottler.registerSendTime(currentTime);
            // Set for every element type, including writes without response and descriptor writes,
            // so each one waits for onGattActionPerformed. A write the stack rejects gets no
            // completion, so it is dropped and holds nothing up.
            gattWriteIsPending = elementToSend.execute(bluetoothGatt, sendState);
        }
        else {
            LDSDKLogger.d("Send action blocked by throttle");
            // The flag keeps later calls from posting a second delayed task.
            timerIsRunning = true;
            HandlerHelper.postDelayed(delayedSendTask, delayAmount);
        }
    }

    private final Runnable delayedSendTask = new Runnable() {
        @Override public void run() {
            LDSDKLogger.d("Send throttler timer triggered");
            CUBBNative.assertSerialAccess();
            // Cleared before retrying, so sendSomethingIfPossible can post a new delay if the
            // window is still full.
            timerIsRunning = false;
            sendSomethingIfPossible();
        }
    };

    public void setListener(SendThrottlerListener listener) {
        CUBBNative.assertSerialAccess();
        this.listener = listener;
    }

    /**
     * Replaces the whole SendState, which also drops pending sequence numbers and resets the write
     * counter. It installs a timer for any strategy, not only NoAck.
     */
    public void setNoAckParameters(int maxPacketsPerWindow, int windowSizeMillis) {
        TimerThrottler timerThrottlerNew = new TimerThrottler(maxPacketsPerWindow, windowSizeMillis);
        this.sendState = new SendState(this.sendStrategy, timerThrottlerNew);
    }

    abstract static class QueueElement {
        public QueueElement() { }
        /**
         * Returns whether the stack accepted the write.
         */
        public abstract boolean execute(BluetoothGatt bluetoothGatt, SendState sendState);
    }

    private static class SoftAckedCharacteristicQueueElement extends SequenceNumberedCharacteristicQueueElement {
        private SoftAckedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr) {
            super(characteristic, data, seqNr);
        }

        @Override
        protected boolean alwaysUseWriteWithResponse() {
            return false;
        }

        @Override
        protected boolean isSoftAck() {
            return true;
        }
    }

    /**
     * Always a write with response, even under NoAck.
     */
    private static class AckedCharacteristicQueueElement extends SequenceNumberedCharacteristicQueueElement {
        private AckedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr) {
            super(characteristic, data, seqNr);
        }

        @Override
        protected boolean alwaysUseWriteWithResponse() {
            return true;
        }

        @Override
        protected boolean isSoftAck() {
            return false;
        }
    }

    private abstract static class SequenceNumberedCharacteristicQueueElement extends CharacteristicQueueElement {
        public final int seqNr;

        public SequenceNumberedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data, int seqNr) {
            super(characteristic, data);
            this.seqNr = seqNr;
        }

        @Override
        protected SequenceNumberedCharacteristicQueueElement sequenceNumberInfo() {
            // Null makes execute skip upward reporting, so a negative seqNr is never signalled.
            return seqNr >= 0 ? this : null;
        }
    }

    /**
     * Has no sequence number, so it is never reported upward, but it still counts toward the
     * SoftAck threshold.
     */
    private static class UnackedCharacteristicQueueElement extends CharacteristicQueueElement {
        private UnackedCharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data) {
            super(characteristic, data);
        }

        @Override
        protected boolean alwaysUseWriteWithResponse() {
            return false;
        }

        @Override
        protected boolean isSoftAck() {
            return false;
        }
    }

    private abstract static class CharacteristicQueueElement extends QueueElement {
        public final BluetoothGattCharacteristic characteristic;
        protected final byte[] data;

        public CharacteristicQueueElement(BluetoothGattCharacteristic characteristic, byte[] data) {
            super();
            this.characteristic = characteristic;
            this.data = data;
        }

        // Returns whether this element must always be sent as a write with response.
        // In certain send modes, this might be ignored (if the method returns false) and the time-scheme decides.
        protected abstract boolean alwaysUseWriteWithResponse();

        // returns whether this item is only "soft ack'ed", i.e. it is trusted that the write
        // has been acknowledged on the peripheral side.
        protected abstract boolean isSoftAck();

        protected SequenceNumberedCharacteristicQueueElement sequenceNumberInfo()
        {
            return null;
        }

        @Override
        public final boolean execute(BluetoothGatt bluetoothGatt, SendState sendState) {
            CUBBNative.assertSerialAccess();
            boolean useWriteWithResponse = alwaysUseWriteWithResponse();

            // If not already decided to use write with response, check whether it needs to be done now.
            if (!useWriteWithResponse) {
                // Under SoftAck, counts 1, 2 and 3 go without response. The fourth reaches 4, is
                // sent with response, and the counter returns to 0.
                sendState.bumpNonAckSendCounter();
                useWriteWithResponse = sendState.isTimeForAck();
            }

            int writeType
                = useWriteWithResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT // -> write with response
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE; // -> write without response

            // Both must be set before writeCharacteristic, which sends the characteristic's
            // current value and write type.
            characteristic.setValue(data);
            characteristic.setWriteType(writeType);
            boolean result = bluetoothGatt.writeCharacteristic(characteristic);
            LDSDKLogger.d("CUBB-ST: Written to characteristic: " + Arrays.toString(data) + " - result: " + result);
            // A rejected write is never sent, so it is neither counted as with response nor
            // reported as transmitted.
            if (!result)
                return false;

            // Only a write with response resets the counter and lets pending sequence numbers be
            // reported on completion.
            if (useWriteWithResponse)
            {
                sendState.lastSendWasWithResponse = true;
                sendState.resetNonAckSendCounter();
            }

            SequenceNumberedCharacteristicQueueElement sequenceNumbered = sequenceNumberInfo();
            // Add to the list of yet-to-be-signalled-back "transmitted packets".
            if (sequenceNumbered != null) {
                // Added even for writes without response. These wait here until a write with
                // response completes, or until any completion under NoAck.
                sendState.pendingSequenceNumbers.add(sequenceNumbered);
            }
            return true;
        }
    }

    /**
     * Carries no sequence number and never counts as a write with response. Under SoftAck, three
     * descriptor writes followed by one characteristic write send that characteristic write with
     * response.
     */
    private static class DescriptorQueueElement extends QueueElement {
        public final BluetoothGattDescriptor descriptor;
        protected final byte[] data;

        private DescriptorQueueElement(BluetoothGattDescriptor descriptor, byte[] data) {
            super();
            this.descriptor = descriptor;
            this.data = data;
        }

        @Override
        public boolean execute(BluetoothGatt bluetoothGatt, SendState sendState) {
            CUBBNative.assertSerialAccess();
            descriptor.setValue(data);
            boolean result = bluetoothGatt.writeDescriptor(descriptor);

            // Descriptor writes count like no-ack writes.
            sendState.bumpNonAckSendCounter();
            return result;
        }
    }

    /**
     * Per-connection send bookkeeping, replaced wholesale by setNoAckParameters. The counter
     * saturates at Integer.MAX_VALUE rather than wrapping.
     */
    static class SendState {
        // Number of writes without response since the last write with response.
        int nonAckSendCounter = 0;

        boolean lastSendWasWithResponse = false;

        List<SequenceNumberedCharacteristicQueueElement> pendingSequenceNumbers = new ArrayList<>();

        boolean softAckSendIsPending = false;

        private final TimerThrottler timerThrottler;
        private final SendStrategy sendStrategy;

        SendState(SendStrategy sendStrategy, TimerThrottler timerThrottler) {
            this.sendStrategy = sendStrategy;
            this.timerThrottler = timerThrottler;
        }

        /**
         * Counts a send that was not done with response.
         */
        public void bumpNonAckSendCounter() { CUBBNative.assertSerialAccess(); if (nonAckSendCounter < Integer.MAX_VALUE) nonAckSendCounter++; }

        public void resetNonAckSendCounter() {
            CUBBNative.assertSerialAccess();
            nonAckSendCounter = 0;
            softAckSendIsPending = false;
        }

        /**
         * returns a boolean indicating whether it is time to send an ACK/Response packet.
         */
        public boolean isTimeForAck() {
            CUBBNative.assertSerialAccess();
            // NoAck never forces a write with response, HardAck always does, and SoftAck forces
            // one once 4 writes without response have been counted.
            switch (sendStrategy)
            {
                case NoAck:
                    return false;
                case HardAck:
                    return true;
                default:
                    return nonAckSendCounter >= DEFAULT_PACKETS_PER_WINDOW;
            }
        }
    }
}
