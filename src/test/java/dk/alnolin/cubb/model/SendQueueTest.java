/*
 * Builds a SendQueue whose callbacks log each sent payload as text, and each replaced packet as
 * "dropped <id>", into one shared list. The tests then enqueue packets with chosen groups, flags
 * and IDs, and drain the queue to check the order of sends and drops. Every queue call goes
 * through UnityHost.onPluginThread, so the queue is only touched on the plug-in's handler thread.
 */
package dk.alnolin.cubb.model;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.cubb.unity.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SendQueueTest {
    /**
     * All packets go to this one characteristic, so the tests vary only group, flags and ID.
     */
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
    private final List<String> events = new ArrayList<>();
    private SendQueue queue;

    @Before
    public void createQueue() {
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                queue = new SendQueue(new SendQueue.SendQueueCallbacks() {
                    @Override
                    public void send(BluetoothGattCharacteristic gattCharacteristic, byte[] data) {
                        // Payloads are logged as their text, so "a2" in an expected list means the
                        // packet enqueued with data "a2".
                        events.add(new String(data));
                    }

                    @Override
                    public void onPacketReplaced(BluetoothGattCharacteristic gattCharacteristic, int packetID) {
                        // Drops are logged when the replacement is enqueued, which is why they
                        // come first in the expected lists: nothing is sent until drain calls
                        // onThrottlerQueueEmpty.
                        events.add("dropped " + packetID);
                    }

                    @Override
                    public void onContentAvailable() {
                    }
                });
            }
        });
    }

    private void enqueue(final String data, final int group, final int flags, final int packetID) {
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                queue.enqueuePacket(characteristic, data.getBytes(), group, flags, packetID);
            }
        });
    }

    private void drain() {
        UnityHost.onPluginThread(new Runnable() {
            @Override
            public void run() {
                // Ten calls are more than the at most six packets any test enqueues, so the queue
                // is emptied, and the expected lists show that the extra calls send nothing.
                for (int i = 0; i < 10; i++) queue.onThrottlerQueueEmpty();
            }
        });
    }

    @Test
    public void aGroupsNewestPacketIsReplacedInPlaceUnlessNonReplaceable() {
        enqueue("a1", 5, 0, 1);
        // Packets in NON_REPLACEMENT_GROUP don't replace each other, so b1 and b2 are both sent.
        enqueue("b1", SendQueue.NON_REPLACEMENT_GROUP, 0, 2);
        enqueue("b2", SendQueue.NON_REPLACEMENT_GROUP, 0, 3);
        // Group 5's newest packet, a1, is still queued, so a1 is reported dropped and a2 is sent
        // in its place, ahead of b1.
        enqueue("a2", 5, 0, 4);
        // c1 carries NON_REPLACEABLE_FLAG, so c2 is queued behind it instead of replacing it.
        enqueue("c1", 6, SendQueue.NON_REPLACEABLE_FLAG, 5);
        enqueue("c2", 6, 0, 6);
        drain();

        assertEquals(Arrays.asList("dropped 1", "a2", "b1", "b2", "c1", "c2"), events);
    }

    @Test
    public void doNotOvertakeDropsTheNewestOfTheGroupBehindAnOlderOne() {
        enqueue("a1", 5, 0, 1);
        enqueue("b", SendQueue.NON_REPLACEMENT_GROUP, 0, 2);
        // Alone in its group it can't overtake, so it is appended.
        enqueue("a2", 5, SendQueue.DO_NOT_OVERTAKE, 3);
        // a3 replaces a2 (ID 3), the newest of group 5, which had been appended after b; so a1
        // keeps its place, a3 goes out after b, and "dropped 3" is logged.
        enqueue("a3", 5, SendQueue.DO_NOT_OVERTAKE, 4);
        drain();

        assertEquals(Arrays.asList("dropped 3", "a1", "b", "a3"), events);
    }
}
