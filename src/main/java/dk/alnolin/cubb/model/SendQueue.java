package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothGattCharacteristic;

import dk.alnolin.cubb.bluetooth.SendThrottlerListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public class SendQueue implements SendThrottlerListener
{
	/**
	 * Group 0 never replaces anything and is always appended. The flags are bit masks and may be
	 * combined (value 3).
	 */
	public static final int NON_REPLACEMENT_GROUP = 0;
	public static final int NON_REPLACEABLE_FLAG = 1;
	public static final int DO_NOT_OVERTAKE = 2;

	private final SendQueueCallbacks callbacks;
	private final Deque<Item> items = new ArrayDeque<>();

	public SendQueue(SendQueueCallbacks callbacks)
	{
		CUBBNative.assertSerialAccess();
		LDSDKLogger.i("SendQueue ctor");
		this.callbacks = callbacks;
	}

	public void enqueuePacket(BluetoothGattCharacteristic gattCharacteristic, byte[] data, int group, int flags, int packetID)
	{
		CUBBNative.assertSerialAccess();
		doEnqueuePacket(gattCharacteristic, data, group, flags, packetID);
		// Fired after a replacement as well as an append.
		callbacks.onContentAvailable();
	}

	private void doEnqueuePacket(
		BluetoothGattCharacteristic gattCharacteristic,
		byte[] data,
		int group,
		int flags,
		int packetID)
	{
		final Item itemToReplace = whereToPutPacket(group, flags);
		if(itemToReplace != null)
		{
			// Captured before replaceContents overwrites them, so the callback reports the dropped
			// packet rather than the new one.
			final BluetoothGattCharacteristic replacedGattCharacteristic = itemToReplace.gattCharacteristic;
			final int replacedPacketID = itemToReplace.packetID;
			// The new packet takes over the old item's queue position, so it may be sent ahead of
			// packets enqueued later than the one it replaces.
			itemToReplace.replaceContents(gattCharacteristic, data, group, flags, packetID);
			callbacks.onPacketReplaced(replacedGattCharacteristic, replacedPacketID);
		}
		else
			items.addLast(new Item(gattCharacteristic, data, group, flags, packetID));
	}

	/**
	 * @return null if no item of the group matched, if the matching item has NON_REPLACEABLE_FLAG,
	 * or if flags contain DO_NOT_OVERTAKE (the matching item is then removed, and reported through
	 * onPacketReplaced, when an older item of the same group is still queued). Else the matching
	 * item to replace.
	 */
	private Item whereToPutPacket(int group, int flags)
	{
		if(group == NON_REPLACEMENT_GROUP)
			return null;

		// Only the newest item of the group is considered. If it is non-replaceable, older items
		// of the group are never tried.
		final Iterator<Item> iterator = items.descendingIterator(); // Iterate backwards, newest first

		final Item matchingItem;
		{
			Item tempItem = null;
			while(iterator.hasNext())
			{
				final Item item = iterator.next();
				if(item.getGroup() == group)
				{
					tempItem = item;
					break;
				}
			}
			matchingItem = tempItem;
		}

		if(matchingItem == null)
			return null;

		if(matchingItem.isNonReplaceable())
			return null;

		// The incoming packet's own flag decides here, while only the queued item's
		// NON_REPLACEABLE_FLAG was checked above. The scan resumes past the newest match to look
		// for an older item of the same group. Example: queue A1(g5), B(g0), A2(g5) plus A3(g5,
		// DO_NOT_OVERTAKE) gives A1, B, A3.
		final boolean containsDoNotOvertakePacket = (flags & DO_NOT_OVERTAKE) != 0;
		if(containsDoNotOvertakePacket)
		{
			boolean removeMatching = false;
			while(iterator.hasNext())
			{
				if(iterator.next().getGroup() == group)
				{
					removeMatching = true;
					break;
				}
			}

			if(removeMatching)
			{
				items.removeLastOccurrence(matchingItem);
				callbacks.onPacketReplaced(matchingItem.gattCharacteristic, matchingItem.packetID);
			}

			return null;
		}
		else
			return matchingItem;
	}

	@Override
	public void onThrottlerQueueEmpty()
	{
		CUBBNative.assertSerialAccess();
		// Sends at most one item per empty-throttler notification. An empty queue does nothing.
		final Item item = items.pollFirst();
		if(item != null)
			callbacks.send(item.getGattCharacteristic(), item.getData());
	}

	private class Item
	{
		private BluetoothGattCharacteristic gattCharacteristic;
		private byte[] data;
		private int group;
		private int flags;
		private int packetID;

		/**
		 * Constructor
		 *
		 * @param gattCharacteristic 	{@link BluetoothGattCharacteristic} Gatt characteristics
		 * @param data					byte[] Packet data
		 */
		private Item(BluetoothGattCharacteristic gattCharacteristic, byte[] data, int group, int flags, int packetID)
		{
			this.gattCharacteristic = gattCharacteristic;
			this.data = data;
			this.group = group;
			this.flags = flags;
			this.packetID = packetID;
		}

		/**
		 * @return gattCharacteristic {@link BluetoothGattCharacteristic} Gatt characteristic
		 */
		public BluetoothGattCharacteristic getGattCharacteristic()
		{
			return gattCharacteristic;
		}

		/**
		 * @return byte[] Data stored in item
		 */
		public byte[] getData()
		{
			return data;
		}

		public int getGroup()
		{
			return group;
		}

		public boolean isNonReplaceable()
		{
			return (flags & NON_REPLACEABLE_FLAG) != 0;
		}

		public void replaceContents(BluetoothGattCharacteristic gattCharacteristic, byte[] data, int group, int flags, int packetID)
		{
			this.gattCharacteristic = gattCharacteristic;
			this.data = data;
			this.group = group;
			this.flags = flags;
			this.packetID = packetID;
		}
	}

	public interface SendQueueCallbacks
	{
		/**
		 * Sends data taken from the queue
		 *
		 * @param gattCharacteristic The GATT Characteristic which this data should be sent on.
		 * @param data               the data to send
		 */
		void send(BluetoothGattCharacteristic gattCharacteristic, byte[] data);

		/**
		 * Invoked if a queued packet has been replaced and will no longer be sent
		 *
		 * @param packetID packetID to drop
		 */
		void onPacketReplaced(BluetoothGattCharacteristic gattCharacteristic, int packetID);

		/**
		 * Invoked if new content has been added to the send queue.
		 */
		void onContentAvailable();
	}
}
