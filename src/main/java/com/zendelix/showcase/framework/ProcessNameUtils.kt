/*
 * Finds the name of the current process and tests it for the :sync and :lost suffixes that Android
 * gives to components declared with a private process name. getProcessName asks ActivityManager
 * first and falls back to /proc/<pid>/cmdline. It stores the first non-null answer in
 * cachedProcessName; a null answer is not stored, so the lookup is repeated on the next call.
 */
package com.zendelix.showcase.framework

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

object ProcessNameUtils {

    private var cachedProcessName: String? = null;

    @JvmStatic
    fun isSyncProcess(context: Context): Boolean {
        return getProcessName(context)?.endsWith(":sync") == true
    }

    @JvmStatic
    fun isLostProcess(context: Context): Boolean {
        return getProcessName(context)?.endsWith(":lost") == true
    }

    @JvmStatic
    fun getProcessName(context: Context): String? {
        if (cachedProcessName == null) {
            cachedProcessName = findProcessName(context) ?: readCmdlineProcessName()
        }
        return cachedProcessName
    }

    private fun findProcessName(context: Context): String? {
        val pid = Process.myPid()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        return try {
            // Takes the running app process whose pid equals this one. A null list, no match or a
            // SecurityException all yield null, which sends getProcessName to the cmdline
            // fallback.
            activityManager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
        } catch (t: SecurityException) {
            null
        }
    }

    private fun readCmdlineProcessName(): String? {
        var r: BufferedReader? = null
        try {
            r = BufferedReader(
                InputStreamReader(FileInputStream("/proc/" + Process.myPid() + "/cmdline"))
            )
            val sb = StringBuilder()
            var b: Int
            while (true) {
                // Stops at the first NUL, which ends the first argument in cmdline, or at end of
                // stream (-1), so the trailing argument bytes are never appended.
                b = r.read()
                if (b <= 0) break
                sb.append(b.toChar())
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            r?.close()
        }
    }

}
