/*
 * Keeps one ongoing navigation notification under id 10 up to date as route course events arrive,
 * and replaces it with an ending notice when the route goes away. onRouteCourseUpdated changes the
 * title, text and large icon of one long-lived builder whose tap target and pause action are set
 * once at construction. onRouteChanged posts a separately built notification with proceed and stop
 * actions under the same id. Both callbacks do nothing while NavigationSupport reports navigation
 * as disabled.
 */
package com.zendelix.showcase.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.extensions.flipHorizontally
import com.zendelix.showcase.framework.extensions.tint
import com.zendelix.showcase.trackrecorder.TrackRecorderService

class NavigationNotifier(applicationContext: Context) : RouteCourseManager.Listener {
    private val context: Context = applicationContext
    private val notificationManager = NotificationManagerCompat.from(applicationContext)
    /**
     * Built once and reused on every update. Each branch of onRouteCourseUpdated sets title, text
     * and large icon again, so no value from an earlier update is left showing.
     */
    private val notificationBuilder: NotificationCompat.Builder =
        NotificationCompat.Builder(
            /* context = */ applicationContext,
            /* channelId = */ applicationContext.getString(R.string.notification_channel_tracking_id)
        )
            .setSmallIcon(R.drawable.ic_stat_tracking)
            .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
            .setContentIntent(
                PendingIntent.getActivity(
                    /* context = */ applicationContext,
                    /* requestCode = */ 0,
                    /* intent = */ IntentFactory.createMenuItemIntent(applicationContext, "track_recorder"),
                    /* flags = */ PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .addAction(
                TrackRecorderService.notificationHelper.buildNotificationAction(
                    applicationContext,
                    R.drawable.ic_stop_24dp,
                    applicationContext.getString(R.string.tourplanner_pause),
                    TrackRecorderService.NotificationAction.PAUSE
                )
            )
    /**
     * Turns metre values into the distance strings shown as notification titles.
     */
    private val unitFormatter: FormatterFactory = FormatterFactory.FACTORY.create(context)

    /**
     * Only the change from a route to no route does anything here; starting or swapping a route
     * leaves the notification as it is.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationSupport.isNavigationEnabled(context)) {
            return
        }

        if (oldRoute != null && newRoute == null) {
            // Navigation has ended
            if (destinationReached) {
                // The analytics call runs only when the stored context is an Application instance.
                context.let {
                    if (it is Application) {
                        AnalyticsFacade.trackFeatureStart()
                    }
                }
            }

            // A fresh builder is used so the pause action of the live builder does not appear on
            // the ending notice, which offers proceed and stop instead.
            val builder = NotificationCompat.Builder(
                context,
                context.getString(R.string.notification_channel_tracking_id)
            )
                .setSmallIcon(R.drawable.ic_stat_tracking)
                .setContentTitle(
                    context.getString(if (destinationReached) NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID else NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID)
                )
                .setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                .setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        IntentFactory.createMenuItemIntent(context, "track_recorder"),
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .addAction(
                    TrackRecorderService.notificationHelper.buildNotificationAction(
                        context,
                        R.drawable.ic_stat_tracking,
                        context.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                        TrackRecorderService.NotificationAction.RETRIGGER_START
                    )
                )
                .addAction(
                    TrackRecorderService.notificationHelper.buildNotificationAction(
                        context,
                        R.drawable.ic_close_24dp,
                        context.getString(NavigationUtils.STOP_TEXT_RES_ID),
                        TrackRecorderService.NotificationAction.STOP
                    )
                )
            val notification = builder.build()
            // Same id as the live notification, so the ending notice replaces it rather than
            // appearing beside it.
            notificationManager.notify(10, notification)
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationSupport.isNavigationEnabled(context)) {
            return
        }

        if (routeCourse.onRoute) {
            // Picks the next crossing meant for on-screen output. Its sign gives the text and the
            // arrow icon.
            val upcomingCrossing = routeCourse.nextCrossing(OutputChannel.UI)
            val sign = upcomingCrossing?.crossing?.announcement?.sign
            // With no upcoming crossing, the title falls back to the remaining route distance. For
            // example, on the last stretch with 420 m left, it shows the formatted 420 m.
            val upcomingDistance = upcomingCrossing?.distance?.toDouble()
                ?: routeCourse.remainingDistance.toDouble()

            notificationBuilder.setContentTitle(
                NavigationUtils.formatDistance(
                    unitFormatter,
                    upcomingDistance
                )
            )
            // An empty string clears the previous turn's text when the crossing has no sign.
            notificationBuilder.setContentText(sign?.text ?: "")

            val drawableResource = NavigationUtils.drawableForSign(sign)

            // A resource id of 0 means no drawable exists for the sign. The icon is then cleared
            // so an old arrow is not kept.
            if (drawableResource != 0) {
                var largeIcon = BitmapFactory.decodeResource(context.resources, drawableResource)
                if (NavigationUtils.shouldFlipSign(sign)) {
                    // One drawable can serve mirrored turns by flipping it. In dark mode it is
                    // then tinted white so it stays visible.
                    largeIcon = largeIcon.flipHorizontally()
                }
                if (LayoutBuilder.isDarkMode(context)) {
                    largeIcon = largeIcon.tint(ContextCompat.getColor(context, R.color.oa_white))
                }
                notificationBuilder.setLargeIcon(largeIcon)
            } else {
                notificationBuilder.setLargeIcon(null)
            }

        } else {
            // Off the route, the title gives the distance back to the route rather than to a
            // crossing.
            notificationBuilder.setContentTitle(
                NavigationUtils.formatDistance(
                    unitFormatter,
                    routeCourse.locationMatch.distanceToRoute
                )
            )
            notificationBuilder.setContentText(context.getString(R.string.nav_dashboard_notonroute))

            notificationBuilder.setLargeIcon(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_clear_24dp
                )
            )
        }

        // Notifying with the same id replaces the current notification in place.
        notificationManager.notify(10, notificationBuilder.build())
    }
}
