package com.zendelix.showcase.wear.senders

import android.content.Context
import com.zendelix.showcase.wear.handlers.WearDataProvider

/**
 * Started with the app: registers the Huawei watch sender on the position and track stats models
 * and sends each model once, which also binds the models to the track recorder.
 */
object WearInitializer {
    private val models = mutableListOf<WearDataProvider>()

    @JvmStatic
    fun initialize(context: Context) {
        if (models.isNotEmpty()) return
        val sender = HarmonyModelSender(context.applicationContext, CommChannel())
        models += listOf(PositionModel(), TrackStatsModel())
        for (model in models) {
            model.addListener(sender)
            sender.send(model)
        }
    }
}
