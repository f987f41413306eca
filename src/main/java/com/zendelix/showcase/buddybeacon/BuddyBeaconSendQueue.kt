/*
 * Sends BuddyBeacon messages to the server either one at a time or as a batch of everything
 * queued. submit picks the path from the queue size and a counter of in-flight single or batch
 * sends, and falls back to a fresh message built from the last known location and the battery
 * level. Batches over 25 messages go out as a chain of requests, led by the newest message with
 * full device info. A successful send removes only the messages it carried and updates
 * lastSentTime, which a later successful location update resets to 0.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.os.BatteryManager
import com.zendelix.framework.LocationProvider
import com.zendelix.sdk.OAX
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage
import com.zendelix.sdk.objects.buddybeacon.DeviceInfo
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.extensions.toApiLocation
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

class BuddyBeaconSendQueue(
    val oax: OAX
) {
    /**
     * The list is only changed or copied while holding a lock on itself; equal messages are stored
     * once.
     */
    private val messageQueue = LinkedList<BuddyBeaconMessage>()
    /**
     * Counts requests from submitSinglePosition and submitQueue that have not finished;
     * submitLastUpdate is not counted.
     */
    private val pendingCount = AtomicInteger()

    /**
     * Set to the current time after a successful single or batch send, and set back to 0 after a
     * successful location update.
     */
    var lastSentTime: Long = 0

    fun enqueue(message: BuddyBeaconMessage?) {
        // A null message is ignored.
        message ?: return

        synchronized(messageQueue) {
            if (!messageQueue.contains(message)) {
                messageQueue.add(message)
            }
        }
    }

    private fun dequeue(message: BuddyBeaconMessage) {
        synchronized(messageQueue) { messageQueue.remove(message) }
    }

    private fun clearQueue() {
        synchronized(messageQueue) { messageQueue.clear() }
    }

    /**
     * Submits [message] on its own, or the whole queue when more messages are waiting
     * and at most one request is pending.
     * Without a [message], the queue is sent if it is not empty and at most one request
     * is pending, otherwise an update with the current location and device state.
     */
    suspend fun submit(
        message: BuddyBeaconMessage?,
        updateDeviceInfo: Boolean
    ): CommunityResult<Boolean>? {
        return if (message == null) {
            // Example: with three queued messages and one request in flight the queue is sent;
            // with two in flight a fresh location update goes out instead.
            if (messageQueue.size > 0 && pendingCount.get() <= 1) {
                submitQueue(updateDeviceInfo)
            } else {
                submitLastUpdate()
            }
        } else {
            // With a message given, the batch path needs at least two queued entries; otherwise
            // only the given message is sent.
            if (messageQueue.size > 1 && pendingCount.get() <= 1) {
                submitQueue(updateDeviceInfo)
            } else {
                submitSinglePosition(message)
            }
        }
    }

    private suspend fun submitSinglePosition(message: BuddyBeaconMessage): CommunityResult<Boolean>? {
        pendingCount.incrementAndGet()

        try {
            // Only a result whose data is exactly true counts as success; null or false leaves the
            // message queued.
            val result = oax.buddyBeacon().send(listOf(message)).coroutine.load()
            if (result?.data == true) {
                // Removes the message only if it was queued, so a message that was never queued is
                // sent without changing the queue.
                dequeue(message)
                lastSentTime = System.currentTimeMillis()
            }

            return result
        } finally {
            pendingCount.decrementAndGet()
        }
    }

    private suspend fun submitLastUpdate(): CommunityResult<Boolean>? {
        // The message is built fresh each time and never queued, so a failure is not retried here.
        val result = oax.buddyBeacon().send(listOf(buildCurrentMessage())).coroutine.load()
        if (result?.data == true) {
            lastSentTime = 0
        }
        return result
    }

    private fun buildCurrentMessage(): BuddyBeaconMessage {
        // Without a known location, point and accuracy are null and speed stays 0.0.
        val location = LocationProvider.getLastKnownLocation(oax.context)
        val messageBuilder = BuddyBeaconMessage.builder()
            .point(location?.toApiLocation())
            .accuracy(location?.accuracy?.toDouble())
            .deviceInfo(oax.buddyBeacon().createDeviceInfo())

        val batteryManager = oax.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Battery charge as a percentage, read through the system BatteryManager.
        val batteryPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        messageBuilder.batteryPercent(batteryPercent)

        var speed = 0.0
        if (location != null && location.hasSpeed()) {
            speed = location.speed.toDouble()
        }
        messageBuilder.speed(speed)

        messageBuilder.messageDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))
        // Both timestamps are set to the time of building.
        messageBuilder.expectNextDateTime(TimestampUtils.iso8601Timestamp(System.currentTimeMillis()))

        return messageBuilder.build()
    }

    private suspend fun submitQueue(updateDeviceInfo: Boolean): CommunityResult<Boolean>? {
        // Built once and reused for the leading message and for the external id given to every
        // later message.
        val deviceInfo = oax.buddyBeacon().createDeviceInfo()

        pendingCount.incrementAndGet()

        try {
            // Queues of more than 25 messages are split into chunks of 25,
            // which are chained as separate requests.
            val queued = synchronized(messageQueue) { ArrayList(messageQueue) }
            // Example with 60 queued: the newest is sent alone with full device info, and the
            // other 59 go out in chunks of 25, 25 and 9. With 25 or fewer, one request carries the
            // whole snapshot.
            val result: CommunityResult<Boolean>? = if (queued.size > 25) {
                // The last message stays queued until success; it goes first and alone, as the
                // only one with full device info.
                val lastMessage = queued[queued.size - 1]
                val message = lastMessage.newBuilder()
                    .deviceInfo(deviceInfo)
                    .build()

                val messageChunks = CollectionUtils.splitBy(queued.subList(0, queued.size - 1), 25)
                val secondaryChunks: MutableList<List<BuddyBeaconMessage>> =
                    ArrayList(messageChunks.size)
                for (messages in messageChunks) {
                    val secondaryMessages: MutableList<BuddyBeaconMessage> = ArrayList()
                    for (otherMessage in messages) {
                        // Messages after the first drop their expected next time and keep only the
                        // device's external id.
                        val secondaryMessage = otherMessage.newBuilder()
                            .expectNextDateTime(null)
                            .deviceInfo(
                                DeviceInfo.builder()
                                    .externalId(deviceInfo.externalId)
                                    .build()
                            )
                            .build()
                        secondaryMessages.add(secondaryMessage)
                    }
                    secondaryChunks.add(secondaryMessages)
                }

                // Each chunk is chained onto the previous request, and only the final chained
                // future is awaited below.
                var future = oax.buddyBeacon().send(listOf(message))
                for (secondaryMessages in secondaryChunks) {
                    future = chainOptional(future) { oax.buddyBeacon().send(secondaryMessages) }
                }
                future.coroutine.load()
            } else {
                oax.buddyBeacon().send(queued).coroutine.load()
            }

            if (result?.data == true) {
                // Removes only the sent messages, keeping those enqueued while the request was running.
                synchronized(messageQueue) { messageQueue.removeAll(queued) }
                lastSentTime = System.currentTimeMillis()

                // Follow up with an update carrying the current device info.
                if (updateDeviceInfo) {
                    // Its result is not returned; on success it also resets lastSentTime to 0,
                    // replacing the time set just above.
                    submitLastUpdate()
                }
            }

            return result
        } finally {
            // Runs on success, failure or exception, so the counter cannot stay raised and block
            // later batches.
            pendingCount.decrementAndGet()
        }
    }

}
