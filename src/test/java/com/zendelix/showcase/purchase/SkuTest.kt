/*
 * Verifies how Sku entries map to store product ids, product types and subscription levels, and
 * how ids and short names resolve back to entries. A subscription's store id is the package name
 * with a suffix, so the expected id is built from the context rather than hard-coded.
 */
package com.zendelix.showcase.purchase

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SkuTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun subscriptionsAreStoreIdsUnderThePackageAndMapToTheirLevel() {
        // With a package name p, the expected store id is "p.proplus".
        assertEquals("${context.packageName}.proplus", Sku.SUBSCRIPTION_PRO_PLUS.getStoreId(context))
        assertTrue(Sku.SUBSCRIPTION_PRO.isSubscription(context))
        assertEquals(BillingManager.ProductType.SUBSCRIPTION, Sku.SUBSCRIPTION_PRO.getProductType(context))
        assertFalse(Sku.TOUR_1.isSubscription(context))
        assertEquals(BillingManager.ProductType.IN_APP, Sku.TOUR_1.getProductType(context))
        // A book is not a subscription, so it has no subscription level.
        assertNull(Sku.BOOK_1.getSubscriptionLevel())
    }

    @Test
    fun onlyProAndProPlusIdsResolveToAProduct() {
        assertEquals(Sku.SUBSCRIPTION_PRO, SubscriptionLevel.fromId(SubscriptionLevel.PRO.id))
        assertEquals(Sku.SUBSCRIPTION_PRO_PLUS, SubscriptionLevel.fromId("2017"))
        // A level id with no subscription product behind it yields null rather than an exception.
        assertNull(SubscriptionLevel.fromId(SubscriptionLevel.AV_TOPO.id))
        assertEquals(Sku.SUBSCRIPTION_PRO, Sku.fromName("pro"))
        // fromName accepts the short name only, and a full dotted store id resolves to null.
        assertNull(Sku.fromName("com.zendelix.erzgebirge.pro"))
    }
}
