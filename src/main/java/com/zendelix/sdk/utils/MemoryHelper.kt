/*
 * Reports device resources: storage on the volume that holds the app's files directory, RAM
 * figures from the activity manager, and the battery level. Sizes come back either as raw byte
 * counts or as text from the platform's file-size formatter for the context's locale.
 */
package com.zendelix.sdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File
import kotlin.jvm.JvmStatic

@Suppress("unused")
internal object MemoryHelper {

    @JvmStatic
    fun getFormattedAvailableInternalMemorySize(context: Context): String {
        // usableSpace counts the bytes this app may still write on that volume, which can be less
        // than the volume's free space.
        val path = File(context.filesDir.absoluteFile.toString())
        val availableBlocks = path.usableSpace

        return formatSize(availableBlocks, context)
    }

    @JvmStatic
    fun getFormattedTotalInternalMemorySize(context: Context): String {
        val path = File(context.filesDir.absoluteFile.toString())
        val totalBlocks = path.totalSpace

        return formatSize(totalBlocks, context)
    }

    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): Long {
        val path = File(context.filesDir.absoluteFile.toString())

        return path.usableSpace
    }

    @JvmStatic
    fun getTotalInternalMemorySize(context: Context): Long {
        val path = File(context.filesDir.absoluteFile.toString())
        return path.totalSpace
    }

    @JvmStatic
    fun isLowStorage(context: Context): Boolean {
        // The share of total space, in percent, at or below which storage counts as low.
        val lowStorageThreshold = 3.0f
        val availableBlocks = getAvailableInternalMemorySize(context)
        val totalBlocks = getTotalInternalMemorySize(context)

        // For 1.5 GB free of 64 GB the share is about 2.3 percent, so the result is true. A total
        // of 0 gives infinity or NaN, so the result is false.
        return if (availableBlocks.toFloat() * 100 / totalBlocks <= lowStorageThreshold) {
            return true
        } else {
            false
        }
    }

    @JvmStatic
    fun getTotalRAMSize(context: Context): String {
        val memoryInfo = getMemoryInfo(context)

        return formatSize(memoryInfo.totalMem, context)
    }

    @JvmStatic
    fun getAvailableRAMSize(context: Context): String {
        val memoryInfo = getMemoryInfo(context)

        return formatSize(memoryInfo.availMem, context)
    }

    @JvmStatic
    fun getRAMThreshold(context: Context): String {
        val memoryInfo = getMemoryInfo(context)

        // The threshold is the free-memory level at which the system treats memory as low, the
        // same mark that sets isRAMLow.
        return formatSize(memoryInfo.threshold, context)
    }

    @JvmStatic
    fun isRAMLow(context: Context): Boolean {
        val memoryInfo = getMemoryInfo(context)

        return memoryInfo.lowMemory
    }

    @JvmStatic
    fun batteryInfo(context: Context): Int {
        // Battery charge as a percentage, or 0 when the battery service is not available.
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager?
        return bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        // If the activity manager is missing, the MemoryInfo is returned unfilled, so its numbers
        // read 0 and lowMemory reads false.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(memoryInfo)

        return memoryInfo
    }

    private fun formatSize(size: Long, context: Context): String {
        return Formatter.formatFileSize(context, size)
    }
}
