/*
 * Callback for acting on a purchase request from a fragment with a billing manager.
 */
package com.zendelix.showcase.purchase

import com.zendelix.showcase.framework.BaseFragment

interface PurchaseHandler {

    fun onPurchaseRequested(fragment: BaseFragment, billingManager: BillingManager)

}
