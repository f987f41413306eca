/*
 * Maps subscription level ids to their store SKU.
 */
package com.zendelix.showcase.purchase

/**
 * Subscription levels and their ids.
 */
enum class SubscriptionLevel(val id: String) {
    PRO("2016"),
    PRO_PLUS("2017"),
    AV_TOPO("23771137");

    companion object {

        /**
         * Only the PRO and PRO_PLUS ids map to a Sku; AV_TOPO's id and any unknown id give null.
         */
        fun fromId(id: String) =
            when (id) {
                PRO.id -> Sku.SUBSCRIPTION_PRO
                PRO_PLUS.id -> Sku.SUBSCRIPTION_PRO_PLUS
                else -> null
            }

    }
}
