/*
 * Describes a billing backend as LiveData streams for purchase progress, subscription level and
 * each SKU's price and availability, plus calls that start purchases and reload data.
 */
package com.zendelix.showcase.purchase

import android.app.Activity
import androidx.lifecycle.LiveData

interface BillingManager {

    data class SkuData(val price: String?, val availability: Availability)

    enum class Availability {
        AVAILABLE,
        CURRENTLY_NOT_AVAILABLE,
        NOT_SUPPORTED,
        USER_NOT_LOGGED_IN
    }

    enum class ProductType {
        SUBSCRIPTION,
        IN_APP
    }

    enum class PurchaseState {
        PREPARING_PURCHASE,
        FINISHING_PURCHASE,
        IDLE
    }

    fun observePurchaseState(): LiveData<PurchaseState>

    fun observeAvailability(): LiveData<SubscriptionLevel>

    fun observeSku(sku: String, type: ProductType): LiveData<SkuData>

    fun launchPurchase(activity: Activity, sku: String, type: ProductType, token: String)

    /**
     * Variant that carries an originToken in addition to the purchase token.
     */
    fun launchPurchaseWithToken(activity: Activity, sku: String, token: String, type: ProductType, originToken: String)

    fun refresh()

}
