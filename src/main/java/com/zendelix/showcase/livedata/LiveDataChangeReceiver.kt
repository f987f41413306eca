package com.zendelix.showcase.livedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zendelix.showcase.framework.DebugLog

import java.util.HashSet

/**
 * A [BroadcastReceiver] for [BroadcastLiveData] instances, which can hold references
 * to intents the live data already handled directly after changing itself, so it can
 * ignore that change later to prevent cycles or duplicate updates.
 */
class LiveDataChangeReceiver(private val liveData: BroadcastLiveData<*>) : BroadcastReceiver() {

    /**
     * A set of intents we expect to be sent to us after changing data.
     * Prevents unnecessary updates to our live data if we cause the update ourselves
     * and update it manually.
     */
    private val pendingIntents: MutableSet<Intent> = HashSet()

    /**
     * Check whether we should ignore this Intent.
     * @param [intent] The intent we are currently processing.
     * @param [remove] Whether to remove the intent if found.
     * @return true if [intent] matches one of the pending intents
     */
    private fun matchPendingIntent(intent: Intent, remove: Boolean): Boolean {
        // An iterator is used so a matched intent can be removed while looping without a
        // concurrent modification error.
        val iterator = pendingIntents.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            // filterEquals compares action, data, type, class and categories but not extras, so
            // intents differing only in extras count as the same.
            if (intent.filterEquals(next)) {
                if (remove) {
                    // Removing the match means each pending intent suppresses one broadcast only;
                    // a second identical broadcast reaches the live data.
                    iterator.remove()
                }

                return true
            }
        }

        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
            // Intents without an action are ignored entirely.
            intent.action?.let {

            // Debug logging
            DebugLog.logDebug(LiveDataChangeReceiver::class.java.name, "Received liveDataChanged action: " + it + ", data: " + intent.dataString)

            // Ignore unneeded/circular message
            if (matchPendingIntent(intent, true)) return

            // Trigger updated
            liveData.onIntentReceived(intent)
        }
    }
}
