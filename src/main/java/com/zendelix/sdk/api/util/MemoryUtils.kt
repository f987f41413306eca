package com.zendelix.sdk.api.util

import android.app.ActivityManager
import android.content.Context
import android.os.BatteryManager
import android.text.format.Formatter
import java.io.File

/**
 * Memory utility helper.
 *
 */

object MemoryUtils {

    /**
     * Returns the available internal memory size as string in readable format (e.g. 42 MB)
     *
     * @param context Application context
     */
    @JvmStatic
    fun getAvailableInternalMemorySize(context: Context): String {
        // Measures space on the volume that holds the app's private files directory, not external
        // storage.
        val file = File(context.filesDir.absoluteFile.toString())
        // usableSpace counts only the bytes this app may write, which can be less than the free
        // space on the volume.
        return formatSize(file.usableSpace, context)
    }

    /**
     * Returns the total internal memory size as string in readable format (e.g. 42 MB)
     *
     * @param context Application context
     */
    @JvmStatic
    fun getTotalInternalMemorySize(context: Context): String {
        val file = File(context.filesDir.absoluteFile.toString())
        return formatSize(file.totalSpace, context)
    }

    /**
     * Returns the total RAM size of the device as string in readable format (e.g. 42 MB)
     *
     * @param context Application context
     */
    @JvmStatic
    fun getTotalRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).totalMem, context)
    }

    /**
     * Returns the currently available RAM size of the device as string in readable format (e.g. 42 MB)
     *
     * @param context Application context
     */
    @JvmStatic
    fun getAvailableRAMSize(context: Context): String {
        return formatSize(getMemoryInfo(context).availMem, context)
    }

    /**
     * Returns the RAM usage threshold of the device, after which the system starts killing processes, as string in readable format (e.g. 42 MB)
     *
     * @param context Application context
     */
    @JvmStatic
    fun getRAMThreshold(context: Context): String {
        return formatSize(getMemoryInfo(context).threshold, context)
    }

    /**
     * Returns true if the system considers itself to currently be in a low memory situation.
     *
     * @param context Application context
     */
    @JvmStatic
    fun isRAMLow(context: Context): Boolean {
        return getMemoryInfo(context).lowMemory
    }

    /**
     * Returns the remaining battery capacity in percent (0–100)
     */
    @JvmStatic
    fun batteryInfo(context: Context): Int {
        // A missing battery service is reported as 0 percent.
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        return batteryManager?.run {
            getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } ?: 0
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // If the activity service is unavailable, a freshly constructed MemoryInfo with its
        // default field values is returned instead of failing.
        return ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
    }

    private fun formatSize(size: Long, context: Context): String {
        // Formatting is locale-dependent through the context, so the returned text suits display
        // only and should not be parsed.
        return Formatter.formatFileSize(context, size)
    }
}
