package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.showcase.framework.extensions.observeForeverOnce
import com.zendelix.showcase.livedata.BasketDetailLoader
import com.zendelix.showcase.livedata.OoiDetailedEditor

/**
 * A ViewModel to load and update a Basket with a given ooiId.
 */
class BasketViewModel2(application: Application) : EditOoiViewModel<Basket, Basket.Builder>(application) {

    override fun createRepository(
        application: Application, ooiId: String?,
        savedInstanceState: Bundle?, initialArgs: Bundle?
    ): OoiDetailedEditor<Basket> {
        return BasketDetailLoader(application, ooiId, initialArgs)
    }

    /**
     * Update the Basket with the given ooiId.
     *
     * @param block
     * A lambda expression that takes a Basket.Builder and a Basket as parameters, where the
     * Builder represents a new Basket based on the existing Basket (obtained through the
     * `newBuilder()` method), and the existing Basket is passed as the second parameter to access
     * its current values. The lambda is used to set the new values of the Basket using the Builder
     * object.
     */
    override fun applyEdits(block: (Basket.Builder, Basket) -> Unit) {
        // Waits for the first non-null basket only once, so edits apply to the loaded basket and
        // not a later one.
        observeForeverOnce(repositoryLiveData) { it ->
            if (it == null) {
                return@observeForeverOnce
            }
            // The builder starts from the existing basket, so fields the block does not set keep
            // their current values.
            val builder = it.newBuilder()
            block(builder, it)
            // The edited basket is handed to the editor as a whole; a block that changes nothing
            // still sends a copy.
            repositoryLiveData.applyChanges(builder.build())
        }
    }
}
