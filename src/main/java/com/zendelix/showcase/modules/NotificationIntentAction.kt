/*
 * Fills in the track recorder's notification builder. It sets a small icon read from the
 * fragment's arguments and a content intent that opens the "track_recorder" menu item.
 */
package com.zendelix.showcase.modules

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderService

internal class NotificationIntentAction(private val fragment: TrackRecorderModuleFragment, private val service: TrackRecorderService) : (NotificationCompat.Builder) -> Unit {
    override operator fun invoke(builder: NotificationCompat.Builder) {
        applyNotification(builder)
    }

    fun applyNotification(notificationBuilder: NotificationCompat.Builder) {
        // Prefer the selected menu icon, fall back to the regular one
        val icon = fragment.arguments?.run {
            // The regular icon is the default for the selected key. With neither key, or with no
            // arguments at all, the icon ends up 0.
            getInt("module_menu_item_icon_selected",
                fragment.arguments?.getInt("module_menu_item_icon") ?: 0)
        } ?: 0
        // 0 is treated as "no icon", so in that case the builder's small icon is left unchanged.
        if (icon != 0) {
            notificationBuilder.setSmallIcon(icon)
        }
        notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 0, IntentFactory.createMenuItemIntent(service, "track_recorder"), PendingIntent.FLAG_UPDATE_CURRENT))
    }
}
