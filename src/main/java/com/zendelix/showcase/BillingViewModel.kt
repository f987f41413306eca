/*
 * Satisfies BillingManager as an AndroidViewModel with no billing behind it: refresh and both
 * purchase launches do nothing, and the observe methods hand back LiveData that nothing here ever
 * sets a value on.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.purchase.BillingManager
import com.zendelix.showcase.purchase.SubscriptionLevel

/* dummy */
internal class BillingViewModel(application: Application) : AndroidViewModel(application), BillingManager {
    override fun refresh() {
        // no op
    }

    /**
     * Each call builds a new, empty LiveData, so observers are never notified and two calls never
     * share state.
     */
    override fun observePurchaseState(): LiveData<BillingManager.PurchaseState> = MutableLiveData<BillingManager.PurchaseState>()

    override fun observeSku(skuId: String, skuType: BillingManager.ProductType): LiveData<BillingManager.SkuData> = MutableLiveData<BillingManager.SkuData>()

    override fun observeAvailability(): LiveData<SubscriptionLevel> = SingleLiveEvent()

    override fun launchPurchase(activity: Activity, skuId: String, skuType: BillingManager.ProductType, id: String) {
        // no op
    }

    /**
     * Accepts the activity and product ids but starts no purchase flow and changes no state.
     */
    override fun launchPurchaseWithToken(activity: Activity, skuId: String, oldSkuId: String, skuType: BillingManager.ProductType, id: String) {
        // no op
    }
}
