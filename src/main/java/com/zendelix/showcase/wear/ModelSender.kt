package com.zendelix.showcase.wear

import com.zendelix.showcase.wear.handlers.WearDataProvider

/**
 * Receives a provider's model whenever the provider notifies its listeners, and sends it on to a watch.
 */
abstract class ModelSender {
    open fun sendModel(model: WearDataProvider) {
        send(model)
    }

    open fun send(model: WearDataProvider) {
    }
}
