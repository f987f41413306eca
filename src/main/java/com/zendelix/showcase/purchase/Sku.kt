package com.zendelix.showcase.purchase

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import java.util.Locale

/**
 * Store ids are the raw value prefixed with the lowercased package name, so "pro" in package
 * "com.example.app" becomes "com.example.app.pro".
 */
enum class Sku(private val rawValue: String) {
    TOUR_1("tour.1"),
    BOOK_1("book.1"),
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proplus");

    /**
     * Get the String value of this enum that is prefixed with the application id of the current build variant.
     */
    fun getStoreId(context: Context): String = "${context.packageName.lowercase(Locale.ENGLISH)}.$rawValue"

    /**
     * Only SUBSCRIPTION_PRO and SUBSCRIPTION_PRO_PLUS resolve to SUBSCRIPTION; every other entry
     * is treated as IN_APP.
     */
    fun getProductType(context: Context) =
        if (isSubscription(context)) BillingManager.ProductType.SUBSCRIPTION else BillingManager.ProductType.IN_APP

    fun isSubscription(context: Context) =
        getSubscriptionStoreIds(context).contains(getStoreId(context))

    /**
     * Returns null for the non-subscription entries.
     */
    fun getSubscriptionLevel() =
        when (this) {
            SUBSCRIPTION_PRO -> SubscriptionLevel.PRO
            SUBSCRIPTION_PRO_PLUS -> SubscriptionLevel.PRO_PLUS
            else -> null
        }

    companion object {

        /**
         * Get a set of all subscription ids prefixed with the application id of the current build variant.
         *
         * @return Set of ids.
         */
        @JvmStatic
        fun getSubscriptionStoreIds(context: Context) = setOf(
            SUBSCRIPTION_PRO.getStoreId(context),
            SUBSCRIPTION_PRO_PLUS.getStoreId(context)
        )

        /**
         * PriceInfo names are not prefixed with the application id.
         *
         * @param priceInfo PriceInfo to check
         * @return matching Sku or null.
         */
        @JvmStatic
        fun fromPriceInfo(priceInfo: PriceInfo?): Sku? = fromName(priceInfo?.name)

        /**
         * Matches the unprefixed raw value, not the enum name or the store id; null or unknown
         * names give null.
         */
        @JvmStatic
        fun fromName(name: String?) = values().firstOrNull { it.rawValue == name }
    }
}
